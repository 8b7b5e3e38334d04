package com.obrovan.jni.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 控制类的实例数据在内存中的物理布局。<br>
 * 
 * <p>
 * 使用 Sequential 布局时，类的结构成员按照声明字段的顺序逐个地放置到非托管内存中，字段之间可能存在填充；
 * 可以使用 pack 控制这些类成员在内存中的对齐方式。<br>
 * <pre>
 * &#64;StructLayout(layout=LayoutKind.Sequential)
 * public class Bean3 {
 * 	...
 * }
 * </pre>
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface StructLayout {

	/**
	 * 控制类成员的对齐字节数，默认 8。<br>
	 * 按一字节对齐意味着字段之间不存在填充（即，它们被紧挨着放置）。<br>
	 */
	int pack() default 8;
	
	/**
	 * 类成员的布局方式。<br>
	 */
	LayoutKind layout();
	
}
