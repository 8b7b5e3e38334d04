package com.obrovan.jni.annotation;

/**
 * 
 * 指定非托管函数的调用约定。
 *
 */
public enum CallingConvention {

	/**
	 * 被调用方从堆栈清理参数。
	 */
	Stdcall,

	/**
	 * 调用方清理堆栈。这样便可以更灵活地调用可变长度的参数列表方法 (vararg C 样式)。
	 */
	Cdecl;

}
