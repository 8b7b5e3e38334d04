package com.obrovan.jni.annotation;

/**
 * 
 * 指定非托管数据类型用于特定编组安排。
 *
 */
public enum NativeType {

	/**
	 * 根据对象的实际类型转换。
	 * 
	 */
	AsAny,
	
	/**
	 * const wchar_t* （只读，Unicode）
	 */
	LPCWStr,

	/**
	 * 四字节字符的只读 Unicode 字符串
	 */
	LPCWStr4,

	/**
	 * const char* （只读，ANSI）
	 */
	LPCStr,

	/**
	 * wchar_t* （Unicode）
	 */
	LPWStr,

	/**
	 * 四字节字符的 Unicode 字符串
	 */
	LPWStr4,

	/**
	 * char* （ANSI）
	 */
	LPStr,

	/**
	 * BSTR （Unicode）
	 */
	BStr,

	/**
	 * The deprecated constants below stay declared so existing annotations compile, and their
	 * position keeps ordinal values unchanged.
	 */
	@Deprecated
	Bool,
	
	@Deprecated
	I1,

	@Deprecated
	I2,

	@Deprecated
	I4,

	@Deprecated
	I8,
	
	@Deprecated
	R4,

	@Deprecated
	R8,

	/**
	 * 平台相关大小的整数。 此值在 64 位系统上是 8 字节，在 32 位系统上是 4 字节。
	 */
	@Deprecated
	SysInt

	
;
	
}
