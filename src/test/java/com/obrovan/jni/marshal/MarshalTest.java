/*
 * Checks Marshal copying arrays and structures to and from IntPtr storage, appending after
 * existing data, and sizeOf for structures, classes, primitives, boxed values and arrays. The
 * layout test covers default alignment, pack values, an explicit union and char arrays in three
 * encodings. The error test expects out-of-range copies, String members and badly declared
 * structures to throw.
 */
package com.obrovan.jni.marshal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.obrovan.jni.CStructure;
import com.obrovan.jni.IntPtr;
import com.obrovan.jni.annotation.CharSet;
import com.obrovan.jni.annotation.FieldLayout;
import com.obrovan.jni.annotation.LayoutKind;
import com.obrovan.jni.annotation.StructLayout;

import org.junit.Test;

public class MarshalTest {

	@StructLayout(layout = LayoutKind.Sequential)
	static class Record extends CStructure {
		int i;
		double d;
		boolean z;
		short s;
		long j;
		float f;
		byte b;
		char c;
		@FieldLayout(charSet = CharSet.Ansi)
		char[] ansi = new char[3];
		@FieldLayout(charSet = CharSet.Unicode)
		char[] unicode = new char[2];
	}

	/**
	 * The byte sits at 0 and the double aligns to 8, giving 8 + 8 = 16.
	 */
	@StructLayout(layout = LayoutKind.Sequential)
	static class Pack8 extends CStructure { byte b; double d; }

	/**
	 * With pack 4 the double starts at 4, giving 4 + 8 = 12.
	 */
	@StructLayout(layout = LayoutKind.Sequential, pack = 4)
	static class Pack4 extends CStructure { byte b; double d; }

	/**
	 * With pack 1 nothing is padded, giving 1 + 8 = 9.
	 */
	@StructLayout(layout = LayoutKind.Sequential, pack = 1)
	static class Pack1 extends CStructure { byte b; double d; }

	/**
	 * A subclass of a structure class, which the error test expects construction to reject.
	 */
	static class Extended extends Pack8 { int extra; }

	/**
	 * Both fields take ordinal 0, so they overlap and the size is 4.
	 */
	@StructLayout(layout = LayoutKind.Explicit)
	static class Union extends CStructure {
		@FieldLayout(ordinal = 0)
		int i;
		@FieldLayout(ordinal = 0)
		float f;
	}

	@StructLayout(layout = LayoutKind.Sequential)
	static class Chars extends CStructure {
		@FieldLayout(charSet = CharSet.Ansi)
		char[] a = new char[4];
		@FieldLayout(charSet = CharSet.Unicode)
		char[] u = new char[4];
		@FieldLayout(charSet = CharSet.Unicode4)
		char[] u4 = new char[4];
	}

	@StructLayout(layout = LayoutKind.Sequential)
	static class WithString extends CStructure { String s; }

	/**
	 * The test expects pack 3 to be rejected, while 1, 4 and the default are accepted.
	 */
	@StructLayout(layout = LayoutKind.Sequential, pack = 3)
	static class BadPack extends CStructure { int i; }

	/**
	 * An ordinal is expected to be rejected outside an explicit layout.
	 */
	@StructLayout(layout = LayoutKind.Sequential)
	static class OrdinalInSequential extends CStructure { @FieldLayout(ordinal = 0) int i; }

	/**
	 * Ordinal 1 is skipped, which the test expects to be rejected.
	 */
	@StructLayout(layout = LayoutKind.Explicit)
	static class MissingOrdinal extends CStructure {
		@FieldLayout(ordinal = 0)
		int i;
		@FieldLayout(ordinal = 2)
		int k;
	}

	@Test
	public void copiesAndAppendsThroughIntPtr() {
		IntPtr p = new IntPtr();
		// Copies elements 1 and 2 of the source, so p holds 2 ints, 8 bytes, and toString shows
		// the first one, 2.
		Marshal.copy(new int[] { 1, 2, 3 }, 1, p, 2);
		int[] out = new int[2];
		Marshal.copy(p, out, 0, 2);
		assertArrayEquals(new int[] { 2, 3 }, out);
		assertEquals(8, p.dataSize());
		assertEquals("2", p.toString());

		Record r = new Record();
		r.i = -5;
		r.d = 2.5;
		r.z = true;
		r.s = 300;
		r.j = 1L << 40;
		r.f = 0.25f;
		r.b = -7;
		r.c = 'x';
		r.ansi = new char[] { 'a', 'b', 'c' };
		r.unicode = new char[] { '\u00e9', '\u20ac' };
		// Adds the record after the 8 bytes already in p.
		Marshal.append(r, p);
		assertEquals(8 + Marshal.sizeOf(r), p.dataSize());

		IntPtr q = new IntPtr();
		// q starts empty and receives just the record, so copying it back restores every field.
		Marshal.copy(r, q);
		Record back = new Record();
		Marshal.copy(q, back);
		assertEquals(-5, back.i);
		assertEquals(2.5, back.d, 0);
		assertEquals(true, back.z);
		assertEquals(300, back.s);
		assertEquals(1L << 40, back.j);
		assertEquals(0.25f, back.f, 0);
		assertEquals(-7, back.b);
		assertEquals('x', back.c);
		assertArrayEquals(r.ansi, back.ansi);
		assertArrayEquals(r.unicode, back.unicode);
	}

	@Test
	public void layoutRules() {
		assertEquals(16, Marshal.sizeOf(new Pack8()));
		assertEquals(12, Marshal.sizeOf(new Pack4()));
		assertEquals(9, Marshal.sizeOf(Pack1.class));

		Union u = new Union();
		assertEquals(4, Marshal.sizeOf(u));
		// Written as an int and read back through the overlapping float field, these bits give
		// 1.0f.
		u.i = 0x3F800000;
		IntPtr p = new IntPtr();
		Marshal.copy(u, p);
		Union v = new Union();
		Marshal.copy(p, v);
		assertEquals(1.0f, v.f, 0);

		// 1, 2 and 4 bytes a char
		assertEquals(4 + 8 + 16, Marshal.sizeOf(new Chars()));

		assertEquals(4, Marshal.sizeOf(int.class));
		// A boxed Integer is sized like an int.
		assertEquals(4, Marshal.sizeOf(Integer.valueOf(1)));
		// Three longs of 8 bytes each give 24.
		assertEquals(24, Marshal.sizeOf(new long[3]));
	}

	@Test
	public void errorsThrow() {
		// Holds one int, so only 4 bytes are readable.
		IntPtr p = new IntPtr(1);
		try {
			// Reading 2 ints needs 8 bytes, more than the 4 held.
			Marshal.copy(p, new int[2], 0, 2);
			fail("copy past dataSize");
		} catch (IndexOutOfBoundsException e) {
		}
		try {
			// Starting at index 1, two elements run past an array of length 2.
			Marshal.copy(new int[2], 1, p, 2);
			fail("copy past the array");
		} catch (ArrayIndexOutOfBoundsException e) {
		}
		try {
			// A String member has no fixed size in a structure.
			Marshal.sizeOf(new WithString());
			fail("String field");
		} catch (IllegalArgumentException e) {
		}
		try {
			Marshal.sizeOf("text");
			fail("sizeOf a String");
		} catch (IllegalArgumentException e) {
		}
		try {
			// Pack8 needs 16 bytes, but p holds only 4.
			Marshal.copy(p, new Pack8());
			fail("storage smaller than the structure");
		} catch (IndexOutOfBoundsException e) {
		}
		try {
			new Extended();
			fail("structure class extended by another");
		} catch (RuntimeException e) {
		}
		Class<?>[] bad = { BadPack.class, OrdinalInSequential.class, MissingOrdinal.class };
		for (Class<?> c : bad) {
			try {
				Marshal.sizeOf(c);
				fail(c.getSimpleName());
			} catch (IllegalArgumentException e) {
			}
		}
	}
}
