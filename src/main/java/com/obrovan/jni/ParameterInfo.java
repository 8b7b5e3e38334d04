/*
 * Per-parameter marshalling flags, direction and native type, defaulting to input, output and
 * AsAny.
 */
package com.obrovan.jni;

import com.obrovan.jni.annotation.NativeType;

class ParameterInfo{
	boolean isInput;
	boolean isOutput;
	NativeType nativeType;
	
	ParameterInfo(){
		this.isInput  =  true;
		this.isOutput =  true;
		this.nativeType=  NativeType.AsAny;
	}
}
