/*
 * Base for Java proxies of native interface objects reached through a native pointer.
 * bindMethodsOf stores the pointer and the calling thread's id. It then passes each public native
 * method annotated with @InterfaceFunction to lateBinding, with its dispatch name, dispatch id,
 * ordinal, convention, ParameterInfo list and character-set code. Subclasses supply reference
 * counting through addRef and release: the copying constructor shares another proxy's pointer and
 * calls addRef, and finalize calls release while the pointer is non-zero.
 */
package com.obrovan.jni;

import com.obrovan.jni.annotation.CharSet;
import com.obrovan.jni.annotation.In;
import com.obrovan.jni.annotation.InterfaceFunction;
import com.obrovan.jni.annotation.MarshalAs;
import com.obrovan.jni.annotation.Out;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public abstract class CNativeInterface {
	
	
	private long peer;
	private long threadID;
	
	static{
		CNativeLoader.loadJniRuntime();
	}
	
	public abstract int release();
	protected abstract int addRef();

	protected CNativeInterface(){
		this.peer=0;
		this.threadID = 0;
	}
	
	/**
	 * The new proxy shares obj's native pointer, so addRef balances the release that each proxy
	 * triggers from finalize.
	 */
	public CNativeInterface(CNativeInterface obj){
		bindMethodsOf(obj.peer, obj.threadID);
		addRef();
		
		
	} 
	
	public void bindMethodsOf(long peerVal, long threadNO){
		
		this.peer = peerVal;
		this.threadID = Thread.currentThread().getId();

		// getMethods returns public methods, inherited ones included, so native methods declared
		// in a superclass are bound too; native methods without @InterfaceFunction are skipped.
		Method[] members = this.getClass().getMethods();
		
		for (int i=0; i < members.length; i++){
			if ((members[i].getModifiers() & Modifier.NATIVE) != 0){
				
				InterfaceFunction funct = members[i].getAnnotation(InterfaceFunction.class);
				Annotation[][] params = members[i].getParameterAnnotations();
				
					if (funct != null){
						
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
						String dispName = funct.dispName();
						int dispID = funct.dispId();
						int encoding_type = 0;
						int ordinal = funct.ordinal();
						
						// native encoding code: 1 = Ansi, 2 = Unicode, 4 = any other
						if (funct.charSet()==CharSet.Ansi)
							encoding_type =1;
						else if (funct.charSet()==CharSet.Unicode)
							encoding_type =2;
						else
							encoding_type =4;
								
						lateBinding(dispName, dispID, ordinal, members[i], convention, paramInfo.toArray(), encoding_type);
						
					}
				
				
			}
			
		}
			
		
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		
		if (this.peer != 0){
			System.out.println("Release: " + this.peer);
			release();
		}
			
		peer=0;
    }
	
	protected long getPeer() {
		return peer;
	}
	protected void setPeer(long peer) {
		this.peer = peer;
	}
	
	
	private native void lateBinding(String dispName, int dispID, int ordinal, Method member, int convention, Object[] args, int encoding_type);
	
}
