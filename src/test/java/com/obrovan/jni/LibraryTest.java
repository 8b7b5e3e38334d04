/*
 * Calls the test library through TestLib to check conversion of numbers, strings in several
 * encodings, int arrays in each direction and a structure. It then checks bindMethodsOf on four
 * broken classes: a library that cannot load, a symbol that is absent, a non-static native and a
 * class without @ImportLibrary.
 */
package com.obrovan.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.obrovan.jni.annotation.Function;
import com.obrovan.jni.annotation.ImportLibrary;

import org.junit.Test;

public class LibraryTest {

	/**
	 * Mixes one-, two- and four-byte UTF-8 characters so that each string encoding gives a
	 * different count.
	 */
	static final String TEXT = "a\uD83D\uDE00\u00e9";

	/**
	 * No static block here, so the failure shows up only when the test calls bindMethodsOf.
	 */
	@ImportLibrary(libName = "libcnatives-missing.so")
	static class MissingLibrary extends CNativeLibrary {
		@Function static native int add(int a, int b);
	}

	@ImportLibrary(libName = TestLib.PATH)
	static class MissingSymbol extends CNativeLibrary {
		@Function static native int no_such_function();
	}

	@ImportLibrary(libName = TestLib.PATH)
	static class NotStatic extends CNativeLibrary {
		@Function native int add(int a, int b);
	}

	static class NoImport extends CNativeLibrary {
		@Function static native int add(int a, int b);
	}

	@Test
	public void callsFunctionsOfTheTestLibrary() {
		assertEquals(5, TestLib.add(2, 3));
		assertEquals(7.5, TestLib.scale(2.5, 3), 0);

		// "a", a surrogate pair and an accented letter: 1 + 4 + 2 bytes, 1 + 2 + 1 units, 3 chars
		assertEquals(7, TestLib.unitsAnsi(TEXT, 1));
		// The second argument matches the code-unit width of the encoding tried: 1, 2 or 4 bytes.
		assertEquals(4, TestLib.unitsUnicode(TEXT, 2));
		assertEquals(3, TestLib.unitsUnicode4(TEXT, 4));
		// Four UTF-16 units of two bytes each give 8.
		assertEquals(8, TestLib.bstr_bytes(TEXT));
		assertEquals(TEXT, TestLib.echoAnsi(TEXT));
		assertEquals(TEXT, TestLib.echoUnicode(TEXT));
		assertEquals(TEXT, TestLib.echoUnicode4(TEXT));
		assertEquals(TEXT, TestLib.echoBStr(TEXT));
		assertEquals("h\u00e9llo", TestLib.greeting());

		int[] a = { 10, 20 };
		// bump changed {10, 20} into {11, 22}.
		TestLib.bump(a, 2);
		assertArrayEquals(new int[] { 11, 22 }, a);
		// With @Out the Java values are not sent in, so the result 1 and 2 does not depend on the
		// old 11 and 22.
		TestLib.bumpOut(a, 2);
		assertArrayEquals(new int[] { 1, 2 }, a);
		// With @In the native changes are not copied back, so a keeps 1 and 2.
		TestLib.bumpIn(a, 2);
		assertArrayEquals(new int[] { 1, 2 }, a);

		TestLib.Point p = new TestLib.Point();
		p.x = 1;
		p.y = 1.5;
		// The trailing 0 fills the fourth slot of the Ansi tag.
		p.tag = new char[] { 'a', 'b', 'c', 0 };
		TestLib.move(p, 4);
		assertEquals(5, p.x);
		assertEquals(3.0, p.y, 0);
		// Changes made on the native side to every field, the Ansi char array included, are copied
		// back into p.
		assertArrayEquals(new char[] { 'M', 'b', 'c', 0 }, p.tag);
	}

	@Test
	public void bindingErrors() {
		try {
			CNativeLibrary.bindMethodsOf(MissingLibrary.class);
			fail("missing library");
		} catch (UnsatisfiedLinkError e) {
			// The error names the library that failed to load.
			assertEquals(true, e.getMessage().contains("libcnatives-missing.so"));
		}
		try {
			CNativeLibrary.bindMethodsOf(MissingSymbol.class);
			fail("missing symbol");
		} catch (UnsatisfiedLinkError e) {
			// The error names the symbol that was not found.
			assertEquals(true, e.getMessage().contains("no_such_function"));
		}
		// As in CallbackTest, an IllegalArgumentException fails the test and only another
		// RuntimeException passes.
		try {
			CNativeLibrary.bindMethodsOf(NotStatic.class);
			fail("non-static native");
		} catch (IllegalArgumentException e) {
			fail("non-static native");
		} catch (RuntimeException e) {
		}
		try {
			// A class without @ImportLibrary is rejected with IllegalArgumentException.
			CNativeLibrary.bindMethodsOf(NoImport.class);
			fail("no @ImportLibrary");
		} catch (IllegalArgumentException e) {
		}
	}
}
