/*
 * With the native-library path property unset, IntPtr is expected to load its runtime, show its
 * held int as text and report 4 data bytes.
 */
package com.obrovan.jni;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IntPtrTest {

	@Test
	public void runtimeLoadsFromDefaultPlaceAndHoldsValue() {
		assertEquals(null, System.getProperty("com.obrovan.natives.libpath"));
		IntPtr p = new IntPtr(7);
		assertEquals("7", p.toString());
		assertEquals(4, p.dataSize());
		assertEquals("0", new IntPtr().toString());
	}
}
