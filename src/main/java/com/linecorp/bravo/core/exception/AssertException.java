/*
 * Unchecked exception used as a lightweight assertion: the static helpers throw it when a
 * condition fails, so callers need not declare it.
 */
package com.linecorp.bravo.core.exception;

public class AssertException extends RuntimeException {

	private static final long serialVersionUID = 3981783931654393096L;

	public AssertException(String detailMessage) {
		super(detailMessage);
	}

	public AssertException() {
		super();
	}

	public AssertException(Throwable throwable) {
		super(throwable);
	}
	
	/**
	 * Throws with no message when the condition is false.
	 */
	public static void assertTrue(boolean condition) {
		if (condition == false) {
			throw new AssertException();
		}
	}

	public static void assertNotNull(Object obj) {
		if (obj == null) throw new AssertException();
	}

	public static void assertNotNull(String message, Object obj) {
		if (obj == null) throw new AssertException(message);
	}
}
