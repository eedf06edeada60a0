/*
 * Unchecked wrapper that carries any Throwable as its cause, or carries none.
 */
package com.linecorp.bravo.infra.exception;

public class ThrowableException extends RuntimeException {

	private static final long serialVersionUID = -6811373232070052165L;

	public ThrowableException() {
	}

	public ThrowableException(Throwable throwable) {
		super(throwable);
	}
}
