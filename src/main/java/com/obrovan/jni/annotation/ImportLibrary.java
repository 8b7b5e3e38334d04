package com.obrovan.jni.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 指定类所使用的本地库<br>
 * example 如下：<br>
 * <pre>
 * &#64;ImportLibrary(libName = "example.dll")
 * public class Main{
 * 	public static void main(String args[]){}
 * }
 * </pre>
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface ImportLibrary {
    
    // Has no default, so every use of this annotation must name the native library the class binds
    // to.
    String libName();

}
