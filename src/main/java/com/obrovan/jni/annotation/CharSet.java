package com.obrovan.jni.annotation;

/**
 * 
 * 控制与字符相关的字段以及参数如何被编组。
 *
 */
public enum CharSet {

	/**
	 * 将字符编组为 ANSI 字符。
	 */
	Ansi,

	/**
	 * 将字符编组为 Unicode 字符。
	 * 
	 */
	Unicode,

	/**
	 * 将字符编组为四字节长的 Unicode 字符。
	 * 
	 */
	Unicode4;

}
