package com.obrovan.jni.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 使托管方法的定义对非托管的指定函数可发现。
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Function {
	
	/**
	 * 函数入口点
	 */
	String entryPoint() default "";
	
	/**
	 * 指定函数的调用约定
	 */
	CallingConvention convention() default CallingConvention.Cdecl;
	
	/**
	 * 控制与字符相关的字段以及参数如何被编组
	 */
	CharSet charSet() default CharSet.Ansi;
	
	/**
	 * 返回值的原生类型
	 */
	NativeType returnType() default NativeType.AsAny;
	
}
