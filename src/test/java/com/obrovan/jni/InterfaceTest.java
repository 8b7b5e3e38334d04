/*
 * Drives CNativeInterface against two native objects that the test library creates. Counter calls
 * vtable slots by ordinal and checks reference counts and a copy sharing one object. Automation
 * calls members by dispatch name or id, converts double and String values, and expects a
 * RuntimeException carrying the HRESULT when a name does not resolve.
 */
package com.obrovan.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.obrovan.jni.annotation.InterfaceFunction;

import org.junit.Test;

public class InterfaceTest {

	static class Counter extends CNativeInterface {
		Counter(long peer) {
			// Binds the ordinal-annotated natives to the native object at peer.
			bindMethodsOf(peer, 0);
		}

		Counter(Counter other) {
			// The copy works on the same native object: after c reached 15, shared.add(3) gives
			// 18.
			super(other);
		}

		@InterfaceFunction(ordinal = 1) public native int addRef();
		@InterfaceFunction(ordinal = 2) public native int release();
		@InterfaceFunction(ordinal = 3) public native int add(int v);
	}

	static class Automation extends CNativeInterface {
		Automation(long peer) {
			bindMethodsOf(peer, 0);
		}

		@InterfaceFunction(ordinal = 1) public native int addRef();
		@InterfaceFunction(ordinal = 2) public native int release();
		/**
		 * Resolved by member name, unlike the ordinal slots above.
		 */
		@InterfaceFunction(dispName = "add") public native double add(int a, double b);
		/**
		 * Resolved by dispatch id rather than by name.
		 */
		@InterfaceFunction(dispId = 2) public native String concat(String a, String b);
		/**
		 * No member of this name exists on the native object, which the test relies on.
		 */
		@InterfaceFunction(dispName = "Missing") public native int missing();
	}

	@Test
	public void callsVtableSlots() {
		Counter c = new Counter(TestLib.counter_new(10));
		assertEquals(15, c.add(5));
		// From a count of 1, addRef gives 2 and release brings it back to 1.
		assertEquals(2, c.addRef());
		assertEquals(1, c.release());
		Counter shared = new Counter(c);
		assertEquals(18, shared.add(3));
		// Expecting 1 here fits the copy having taken its own reference, which this release drops.
		assertEquals(1, c.release());
	}

	@Test
	public void callsIDispatchMembers() {
		Automation a = new Automation(TestLib.dispatch_new());
		assertEquals(3.5, a.add(1, 2.5), 0);
		assertEquals("h\u00e9llo", a.concat("h\u00e9", "llo"));
		try {
			a.missing();
			fail("unknown dispName");
		} catch (RuntimeException e) {
			// The message carries the failing HRESULT in hexadecimal.
			assertEquals("HRESULT 0x80020006", e.getMessage());
		}
	}
}
