/*
 * Declares the native functions of the test library and binds them in the static initializer, so
 * the binding runs before the first call from any test. Several Java methods share one C entry
 * point and differ only in how strings and arrays cross: charSet on the function, MarshalAs on a
 * parameter, returnType for the result, and In or Out for arrays. Point is the structure that move
 * edits in place. The callback and object-factory functions serve CallbackTest and InterfaceTest.
 */
package com.obrovan.jni;

import com.obrovan.jni.annotation.CharSet;
import com.obrovan.jni.annotation.FieldLayout;
import com.obrovan.jni.annotation.Function;
import com.obrovan.jni.annotation.ImportLibrary;
import com.obrovan.jni.annotation.In;
import com.obrovan.jni.annotation.LayoutKind;
import com.obrovan.jni.annotation.MarshalAs;
import com.obrovan.jni.annotation.NativeType;
import com.obrovan.jni.annotation.Out;
import com.obrovan.jni.annotation.StructLayout;

/**
 * The functions of the test native library, src/test/c, built with the stand-ins of stubs/.
 */
@ImportLibrary(libName = TestLib.PATH)
class TestLib extends CNativeLibrary {

	/**
	 * LibraryTest reuses this path for its MissingSymbol and NotStatic classes.
	 */
	static final String PATH = "target/test-classes/libcnativestest.so";

	static {
		// Runs once, on first use of TestLib, before any of the natives below can be called.
		bindMethodsOf(TestLib.class);
	}

	@StructLayout(layout = LayoutKind.Sequential)
	static class Point extends CStructure {
		int x;
		double y;
		/**
		 * Stored as one byte per char, so tag takes 4 bytes.
		 */
		@FieldLayout(charSet = CharSet.Ansi)
		char[] tag = new char[4];
	}

	@Function static native int add(int a, int b);
	@Function static native double scale(double x, double k);

	@Function(entryPoint = "units") static native int unitsAnsi(String s, int w);
	@Function(entryPoint = "units", charSet = CharSet.Unicode) static native int unitsUnicode(String s, int w);
	/**
	 * Sets the four-byte encoding on the parameter rather than on the whole function.
	 */
	@Function(entryPoint = "units") static native int unitsUnicode4(@MarshalAs(nativeType = NativeType.LPWStr4) String s, int w);
	@Function static native int bstr_bytes(@MarshalAs(nativeType = NativeType.BStr) String s);
	@Function(entryPoint = "echo") static native String echoAnsi(String s);
	@Function(entryPoint = "echo", charSet = CharSet.Unicode) static native String echoUnicode(String s);
	@Function(entryPoint = "echo", charSet = CharSet.Unicode4) static native String echoUnicode4(String s);
	/**
	 * The result is declared BStr as well, so it is converted back the same way it was sent.
	 */
	@Function(entryPoint = "echo", returnType = NativeType.BStr) static native String echoBStr(@MarshalAs(nativeType = NativeType.BStr) String s);
	@Function static native String greeting();

	@Function static native void bump(int[] a, int n);
	/**
	 * Same C function as bump, but the array is only copied out.
	 */
	@Function(entryPoint = "bump") static native void bumpOut(@Out int[] a, int n);
	/**
	 * Same C function as bump, but the array is only copied in.
	 */
	@Function(entryPoint = "bump") static native void bumpIn(@In int[] a, int n);
	@Function static native void move(Point p, int dx);

	@Function static native int apply(CCallback f, int n);
	@Function static native int with_string(CCallback f);
	@Function static native int on_thread(CCallback f);

	/**
	 * Returns the address of a native object as a long, which InterfaceTest wraps as a
	 * CNativeInterface.
	 */
	@Function static native long counter_new(int start);
	@Function static native long dispatch_new();
}
