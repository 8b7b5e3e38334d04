/*
 * Wraps a single Java instance method as a native callback. The constructor reflects over the
 * concrete subclass and requires exactly one non-static declared method, annotated with @Function.
 * It turns each parameter's annotations into a ParameterInfo and passes them, with the convention
 * and character-set code, to createCallback, whose native handle is kept in peer. release frees
 * that handle, and finalize calls release as a fallback.
 */
package com.obrovan.jni;

import com.obrovan.jni.annotation.CharSet;
import com.obrovan.jni.annotation.Function;
import com.obrovan.jni.annotation.In;
import com.obrovan.jni.annotation.MarshalAs;
import com.obrovan.jni.annotation.Out;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;


public abstract class CCallback {	
	
	private Object mthObj;
	private long peer;

	static{
		CNativeLoader.loadJniRuntime();
	}

	/**
	 * Counts the non-static methods the concrete subclass declares. Zero, or more than one, throws
	 * IllegalArgumentException, so static helpers are allowed but a second instance method is not.
	 */
	public CCallback() {
		
		Method[] members = getClass().getDeclaredMethods();
		Method member = null;
		int nonStaticCount = 0;
		
		for (int i = 0; i < members.length; i++) {
			if (member == null && (members[i].getModifiers() & Modifier.STATIC) == 0) {
				member = members[i];
			}
			
			if ((members[i].getModifiers() & Modifier.STATIC) == 0)
				nonStaticCount++;
		}

		peer=0;
		
		if (member == null) {
			throw new IllegalArgumentException("Callback function object can be created only with a non-static method");
		}
		if (nonStaticCount > 1)
			throw new IllegalArgumentException ("Callback object can have only one non-static method");
		
		if ((member.getModifiers() & Modifier.STATIC)== Modifier.STATIC){
			throw new IllegalArgumentException("Callback function object can be created only with a non-static method");
		}else if (member != null){
			
			Function funct = member.getAnnotation(Function.class);
			if (funct == null)
				throw new RuntimeException("Callback Method should be annotated with @Function");
			
			ParameterInfo pInfo;
			Annotation[][] params = member.getParameterAnnotations();
			List<ParameterInfo> paramInfo = new ArrayList<ParameterInfo>();
			
			// @In alone gives input only and @Out alone gives output only; both or neither give
			// input and output. @MarshalAs sets the native type, otherwise AsAny stays, and a
			// parameter with no annotations keeps both defaults.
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
		
			// The convention goes to native code as its enum ordinal, so reordering that enum
			// changes the value native code receives.
			int convention = funct.convention().ordinal();
			int encoding_type = 0;

			// native encoding code: 1 = Ansi, 2 = Unicode, 4 = any other
			if (funct.charSet()==CharSet.Ansi)
				encoding_type =1;
			else if (funct.charSet()==CharSet.Unicode)
				encoding_type =2;
				else
					encoding_type =4;
			
			peer = createCallback(member, convention, paramInfo.toArray(), encoding_type);
		}else
			return;
		
	}
	
	private long getPeer(){
		return peer;
	} 
	
	private native long createCallback(Method member, int convention, Object[] args, int encoding_type);

	private native void destroyCallback(long peer);
	
	/**
	 * Zeroing peer after destroyCallback means a second call, such as the one from finalize, skips
	 * the native destroy.
	 */
	public void release() {
		
		if (peer != 0){
			destroyCallback(peer);
			peer = 0;
		}
		
		mthObj = null;
		
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		release();	
    }

}
