package com.obrovan.jni.annotation;

/**
 * 
 * 控制类的实例数据在内存中的物理布局。<br>
 */
public enum LayoutKind {

	/**
	 * 在显式布局中，可以控制每个字段的物理位置。<br>
	 */
	Explicit,
	
	/**
	 * 类的成员按它们出现的顺序连续排列。
	 */
	Sequential;

}
