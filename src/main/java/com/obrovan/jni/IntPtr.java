/*
 * Holds an int value backed by native storage: each constructor gets its handle from a native
 * initialize call, toString prints data, and finalize calls the native Release.
 */
package com.obrovan.jni;

public final class IntPtr{
	private int peer;
	private int data=0;
	private int pointer;
	private boolean toRelease=true;
    
	private native int initialize();
	static{
		CNativeLoader.loadJniRuntime();
	}
	
	private native int initialize(int val);
	
	private native void Release();
	public native int dataSize();

	public IntPtr(){
		peer=initialize();
	}
	
	public IntPtr(int val){
		peer=initialize(val);
	}
	
	
	public String toString(){ return String.valueOf(data);}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		Release();
	}
	
	
}
