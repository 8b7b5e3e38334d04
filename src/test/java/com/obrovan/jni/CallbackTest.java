/*
 * Checks that CCallback subclasses reach C as callable functions and that the CCallback
 * constructor rejects malformed subclasses. The first test drives the test library's apply,
 * on_thread and with_string with int and String arguments, releases a callback twice and lets a
 * callback throw. The second test expects construction to fail when a subclass lacks exactly one
 * @Function instance method.
 */
package com.obrovan.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.obrovan.jni.annotation.Function;

import org.junit.Test;

public class CallbackTest {

	static class Fold extends CCallback {
		@Function
		int f(int r, int i) {
			// apply(fold, 3) is expected to give 123, which matches folding 1, 2 and 3 from 0:
			// 0*10+1=1, 1*10+2=12, 12*10+3=123.
			return r * 10 + i;
		}
	}

	static class Length extends CCallback {
		/**
		 * Keeps the converted string that C passed, so the test can compare it after the call.
		 */
		String seen;

		@Function
		int f(String s) {
			seen = s;
			return s.length();
		}
	}

	static class Throwing extends CCallback {
		@Function
		int f(int r, int i) {
			// Fails on purpose, so the test can see what C gets back when the Java method throws.
			throw new IllegalStateException("thrown in a callback");
		}
	}

	static class NoMethod extends CCallback {
		/**
		 * Its only method is static, so no instance method qualifies.
		 */
		static void f() {
		}
	}

	/**
	 * Two annotated instance methods leave the callback ambiguous.
	 */
	static class TwoMethods extends CCallback {
		@Function
		void f() {
		}

		@Function
		void g() {
		}
	}

	static class NotAnnotated extends CCallback {
		void f() {
		}
	}

	@Test
	public void cCallsTheJavaMethod() {
		Fold fold = new Fold();
		assertEquals(123, TestLib.apply(fold, 3));
		assertEquals(222, TestLib.on_thread(fold));
		Length length = new Length();
		assertEquals(8, TestLib.with_string(length));
		assertEquals("callback", length.seen);
		fold.release();
		// Releasing a second time is expected not to throw.
		fold.release();
		// printed and cleared, and 0 reaches C
		assertEquals(0, TestLib.apply(new Throwing(), 1));
	}

	@Test
	public void constructorChecks() {
		try {
			new NoMethod();
			fail("no non-static method");
		} catch (IllegalArgumentException e) {
		}
		try {
			new TwoMethods();
			fail("two non-static methods");
		} catch (IllegalArgumentException e) {
		}
		// IllegalArgumentException is caught first and fails the test, so only another
		// RuntimeException passes.
		try {
			new NotAnnotated();
			fail("no @Function");
		} catch (IllegalArgumentException e) {
			fail("no @Function");
		} catch (RuntimeException e) {
		}
	}
}
