/*
 * Unchecked exception, with an optional cause or message, separate from the JVM's
 * OutOfMemoryError.
 */
package com.linecorp.bravo.infra.exception;

public class OutOfMemoryException extends RuntimeException {

	private static final long serialVersionUID = -1071885467437965091L;

	public OutOfMemoryException() {
	}

	public OutOfMemoryException(Throwable throwable) {
		super(throwable);
	}

	public OutOfMemoryException(String detailMessage) {
		super(detailMessage);
	}
}
