/*
 * Binds static native methods of a library class to entry points in a shared library.
 * bindMethodsOf resolves the file name from the class's @ImportLibrary annotation. For each
 * declared native method annotated with @Function, it builds the per-parameter ParameterInfo list
 * and passes class, library name, entry point, convention and character-set code to the native
 * lateBinding. A synchronized map records one native library handle per library name.
 */
package com.obrovan.jni;

import com.obrovan.jni.annotation.CharSet;
import com.obrovan.jni.annotation.Function;
import com.obrovan.jni.annotation.ImportLibrary;
import com.obrovan.jni.annotation.In;
import com.obrovan.jni.annotation.MarshalAs;
import com.obrovan.jni.annotation.Out;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public abstract class CNativeLibrary {
	
	/**
	 * Maps a library file name to its native handle; getLibPeer returns 0 for an unknown name, and
	 * addLibPeer keeps the first handle stored for a name.
	 */
	private static Map <String, Long> libPeers = Collections.synchronizedMap(new Hashtable <String, Long>());
	
	static{
		CNativeLoader.loadJniRuntime();
	}
	
	private static long getLibPeer(String libName){
		if (libPeers.containsKey(libName))
			 return libPeers.get(libName).longValue();
		else
			return 0;
	}
	
	private static void addLibPeer(String libName, long peer){	
		if (!libPeers.containsKey(libName))
			libPeers.put(libName, new Long(peer));
			
	}

	protected CNativeLibrary(){
		
	}
	
	protected static void bindMethodsOf(java.lang.Class<?> cls){
		
		String libName = getLibName(cls);
		
		Method[] members = cls.getDeclaredMethods();
		
		for (int i=0; i < members.length; i++){
			if ((members[i].getModifiers() & Modifier.NATIVE) != 0){
				
				Function funct = members[i].getAnnotation(Function.class);
				Annotation[][] params = members[i].getParameterAnnotations();
				
					if (funct != null){
						
						if  ((members[i].getModifiers() & Modifier.STATIC)!=Modifier.STATIC ){
							throw new RuntimeException("Cannot bind \"" + members[i].getName() + "\"\n");
						}
						
						ParameterInfo pInfo;
						List<ParameterInfo> paramInfo = new ArrayList<ParameterInfo>();
						// @In or @Out alone restrict a parameter's direction, both or neither mean
						// input and output, and @MarshalAs replaces the default AsAny type.
						for ( int k = 0; k< params.length; k++ ){
							pInfo = new ParameterInfo();
							if (params[k] != null){
								boolean isIn = false;
								boolean isOut = false;
								for (int m = 0; m < params[k].length; m++) {
									if (params[k][m] instanceof In){
										isIn = true;
									}else if (params[k][m] instanceof Out){
										isOut = true;
									}else if (params[k][m] instanceof MarshalAs){
										pInfo.nativeType = ((MarshalAs) params[k][m]).nativeType();
									}
									if (!isIn && !isOut){
										pInfo.isInput =  true;
										pInfo.isOutput = true;
									}else {
										pInfo.isInput = isIn;
										pInfo.isOutput = isOut;
									}
											
								}
							}
						
							paramInfo.add(pInfo);
						}
						
						int convention = funct.convention().ordinal();
						String entry = funct.entryPoint();
						int encoding_type = 0;
						
						// native encoding code: 1 = Ansi, 2 = Unicode, 4 = any other
						if (funct.charSet()==CharSet.Ansi)
							encoding_type =1;
						else if (funct.charSet()==CharSet.Unicode)
							encoding_type =2;
						else
							encoding_type =4;
								
						lateBinding(cls, libName, entry, members[i], convention, paramInfo.toArray(), encoding_type );
						
						
						
					}
				
				
			}
			
		}
		
	}
	
	static String getLibName(java.lang.Class<?> cls){
		String libName = null;
		
		String osName = System.getProperty("os.name");
		
		ImportLibrary libAnno = cls.getAnnotation(ImportLibrary.class);
		
		if (libAnno == null)
			throw new IllegalArgumentException("Library interface must be annotated with the @" + ImportLibrary.class.getName() + " annotation");
		
		libName = libAnno.libName();
		libName += osName.indexOf("Windows") == -1 ? "" : ".dll";
		return libName;
	}
	
	private static native void lateBinding(java.lang.Class<?> cls, String libName, String entry, Method member, int convention, Object[] args, int encoding_type);
	
}
