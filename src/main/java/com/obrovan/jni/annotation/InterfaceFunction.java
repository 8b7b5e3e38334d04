package com.obrovan.jni.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记接口方法的调度名称、调度 ID、顺序及调用方式。<br>
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface InterfaceFunction {

	/**
	 * 调度名称
	 */
	String dispName() default "";
	
	/**
	 * 调度 ID
	 */
	int dispId() default -1;

	/**
	 * 排序
	 */
	int ordinal() default -1;
	
	/**
	 * 指定方法的调用约定
	 */
	CallingConvention convention() default CallingConvention.Cdecl;
	
	/**
	 * 控制与字符相关的字段以及参数如何被编组
	 */
	CharSet charSet() default CharSet.Ansi;
	
}
