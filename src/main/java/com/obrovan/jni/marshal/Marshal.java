package com.obrovan.jni.marshal;

import com.obrovan.jni.CNativeLoader;
import com.obrovan.jni.CStructure;
import com.obrovan.jni.IntPtr;

/**
 * 提供一组用于与非托管代码交互的方法。<br>
 * 
 * 主要负责托管对象类型与非托管类型的相互转换<br>
 *
 */
public final class Marshal {
	
	static {
		// Runs once, when the class is first initialized, so the native runtime is loaded before
		// any of the native methods declared here can be linked and called. If loading fails,
		// the loader reports it, and each native method here then throws UnsatisfiedLinkError.
		CNativeLoader.loadJniRuntime();
	}
	
	/**
	 * unable to construct the marshal
	 */
	private Marshal() {
		
	}
	
	/**
	 * 返回用非托管方法分配的托管对象等效项的大小。
	 * 
	 * @param t
	 * @return
	 */
	public static native int sizeOf(Class<?> t);
	
	/**
	 * 返回用非托管方法分配的托管对象等效项的大小。
	 * 
	 * @param obj
	 * @return
	 */
	public static native int sizeOf(Object obj);
	
	/**
	 * 将结构体数据追加到非托管内存指针；
	 * @param obj
	 * @param ptr
	 */
	public static native void append(CStructure obj, IntPtr ptr);
	
	/**
	 * 将指定布尔数组中的数据复制到非托管内存指针。
	 * 
	 * @param source
	 *            要从其中复制数据的数组。
	 * @param startIndex
	 *            源数组中要从中开始复制的偏移量（基于零）。
	 * @param destination
	 *            要将数据复制到的非托管指针。
	 * @param length
	 *            要复制到非托管指针的数组元素数。
	 */
	public static native void copy(boolean[] source, int startIndex, IntPtr destination, int length);

	/**
	 * 将指定 8 位整数数组中的数据复制到非托管内存指针。
	 * 
	 * @param source
	 *            要从其中复制数据的数组。
	 * @param startIndex
	 *            源数组中要从中开始复制的偏移量（基于零）。
	 * @param destination
	 *            要将数据复制到的非托管指针。
	 * @param length
	 *            要复制到非托管指针的数组元素数。
	 */
	public static native void copy(byte[] source, int startIndex, IntPtr destination, int length);

	/**
	 * 将指定 Unicode 字符数组中的数据复制到非托管内存指针。
	 * 
	 * @param source
	 *            要从其中复制数据的数组。
	 * @param startIndex
	 *            源数组中要从中开始复制的偏移量（基于零）。
	 * @param destination
	 *            要将数据复制到的非托管指针。
	 * @param length
	 *            要复制到非托管指针的数组的字符数。
	 */
	public static native void copy(char[] source, int startIndex, IntPtr destination, int length);

	/**
	 * 将指定的单精度浮点数数组中的数据复制到非托管内存指针。
	 * 
	 * @param source
	 *            要从其中复制数据的数组。
	 * @param startIndex
	 *            源数组中要从中开始复制的偏移量（基于零）。
	 * @param destination
	 *            要将数据复制到的非托管指针。
	 * @param length
	 *            要复制到非托管指针的数组元素数。
	 */
	public static native void copy(float[] source, int startIndex, IntPtr destination, int length);

	/**
	 * 将指定的双精度浮点数数组中的数据复制到非托管内存指针。
	 * 
	 * @param source
	 *            要从其中复制数据的数组。
	 * @param startIndex
	 *            源数组中要从中开始复制的偏移量（基于零）。
	 * @param destination
	 *            要将数据复制到的非托管指针。
	 * @param length
	 *            要复制到非托管指针的数组元素数。
	 */
	public static native void copy(double[] source, int startIndex, IntPtr destination, int length);

	/**
	 * 将指定的 32 位带符号整数数组中的数据复制到非托管内存指针。
	 * 
	 * @param source
	 *            要从其中复制数据的数组。
	 * @param startIndex
	 *            源数组中要从中开始复制的偏移量（基于零）。
	 * @param destination
	 *            要将数据复制到的非托管指针。
	 * @param length
	 *            要复制到非托管指针的数组元素数。
	 */
	public static native void copy(int[] source, int startIndex, IntPtr destination, int length);

	/**
	 * 将指定的 64 位带符号整数数组中的数据复制到非托管内存指针。
	 * 
	 * @param source
	 *            要从其中复制数据的数组。
	 * @param startIndex
	 *            源数组中要从中开始复制的偏移量（基于零）。
	 * @param destination
	 *            要将数据复制到的非托管指针。
	 * @param length
	 *            要复制到非托管指针的数组元素数。
	 */
	public static native void copy(long[] source, int startIndex, IntPtr destination, int length);

	/**
	 * 将托管对象中的数据复制到非托管内存指针
	 * 
	 * @param source
	 *            要从中复制数据的托管对象。
	 * @param destination
	 *            要将数据复制到的非托管指针。
	 */
	public static native void copy(CStructure source, IntPtr destination);

	/**
	 * 将指定非托管内存指针中的数据复制到结构体。<br>
	 * 
	 * @param source
	 *            指向要从中复制数据的非托管内存指针。
	 * @param destination
	 *            要将数据复制到的结构体。
	 */
	public native static void copy(IntPtr source, CStructure destination);
	
	/**
	 * 将指定非托管内存指针中的数据复制到布尔数组
	 * 
	 * @param source
	 *            指向要从中复制到数组的非托管内存指针。
	 * @param destination
	 *            要将数据复制到的数组。
	 * @param startIndex
	 *            目标数组中的偏移量（基于零），从该偏移量开始放置复制的数据。
	 * @param length
	 *            要复制到数组中的元素数。
	 */
	public static native void copy(IntPtr source, boolean[] destination, int startIndex, int length);

	/**
	 * 将指定非托管内存指针中的数据复制到 8 位整数数组
	 * 
	 * @param source
	 *            指向要从中复制到数组的非托管内存指针。
	 * @param destination
	 *            要将数据复制到的数组。
	 * @param startIndex
	 *            目标数组中的偏移量（基于零），从该偏移量开始放置复制的数据。
	 * @param length
	 *            要复制到数组中的元素数。
	 */
	public static native void copy(IntPtr source, byte[] destination, int startIndex, int length);

	/**
	 * 将指定非托管内存指针中的数据复制到 Unicode 字符数组
	 * 
	 * @param source
	 *            指向要从中复制到数组的非托管内存指针。
	 * @param destination
	 *            要将数据复制到的数组。
	 * @param startIndex
	 *            目标数组中的偏移量（基于零），从该偏移量开始放置复制的数据。
	 * @param length
	 *            要复制到数组中的字符数。
	 */
	public static native void copy(IntPtr source, char[] destination, int startIndex, int length);

	/**
	 * 将指定非托管内存指针中的数据复制到 16 位整数数组<br>
	 * @param source
	 *            指向要从中复制到数组的非托管内存指针。
	 * @param destination
	 *            要将数据复制到的数组。
	 * @param startIndex
	 *            目标数组中的偏移量（基于零），从该偏移量开始放置复制的数据。
	 * @param length
	 *            要复制到数组中的元素数。
	 */
	public static native void copy(IntPtr source, short[] destination, int startIndex, int length);

	/**
	 * 将指定非托管内存指针中的数据复制到单精度浮点数数组
	 * 
	 * @param source
	 *            指向要从中复制到数组的非托管内存指针。
	 * @param destination
	 *            要将数据复制到的数组。
	 * @param startIndex
	 *            目标数组中的偏移量（基于零），从该偏移量开始放置复制的数据。
	 * @param length
	 *            要复制到数组中的元素数。
	 */
	public static native void copy(IntPtr source, float[] destination, int startIndex, int length);

	/**
	 * 将指定非托管内存指针中的数据复制到双精度浮点数数组
	 * 
	 * @param source
	 *            指向要从中复制到数组的非托管内存指针。
	 * @param destination
	 *            要将数据复制到的数组。
	 * @param startIndex
	 *            目标数组中的偏移量（基于零），从该偏移量开始放置复制的数据。
	 * @param length
	 *            要复制到数组中的元素数。
	 */
	public static native void copy(IntPtr source, double[] destination, int startIndex, int length);

	/**
	 * 将指定非托管内存指针中的数据复制到 32 位带符号整数数组
	 * 
	 * @param source
	 *            指向要从中复制到数组的非托管内存指针。
	 * @param destination
	 *            要将数据复制到的数组。
	 * @param startIndex
	 *            目标数组中的偏移量（基于零），从该偏移量开始放置复制的数据。
	 * @param length
	 *            要复制到数组中的元素数。
	 */
	public static native void copy(IntPtr source, int[] destination, int startIndex, int length);

	/**
	 * 将指定非托管内存指针中的数据复制到 64 位带符号整数数组
	 * 
	 * @param source
	 *            指向要从中复制到数组的非托管内存指针。
	 * @param destination
	 *            要将数据复制到的数组。
	 * @param startIndex
	 *            目标数组中的偏移量（基于零），从该偏移量开始放置复制的数据。
	 * @param length
	 *            要复制到数组中的元素数。
	 */
	public static native void copy(IntPtr source, long[] destination, int startIndex, int length);
	
    /**
     * 将托管对象中的数据复制到非托管内存指针
     * @param source 要从中复制数据的托管对象
     * @param destination 要将数据复制到的非托管指针
     */
	public native static void copy(Object source, IntPtr destination);
	
}
