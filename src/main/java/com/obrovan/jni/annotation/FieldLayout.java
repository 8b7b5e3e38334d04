package com.obrovan.jni.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 控制结构体字段在非托管内存中的布局方式。<br>
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface FieldLayout {
	
	/**
	 * 字段顺序index;小于0则按照字段声明顺序
	 */
	int ordinal() default -1;
	
	/**
	 * 作为结构成员转构时是否按值转构本字段
	 */
	boolean byValue() default true;
	
	/**
	 * 本字段的字符编码方式
	 */
	CharSet charSet() default CharSet.Ansi;
	
}
