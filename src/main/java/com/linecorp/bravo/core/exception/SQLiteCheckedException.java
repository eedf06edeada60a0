package com.linecorp.bravo.core.exception;

import java.text.MessageFormat;

/**
 * Checked, so callers must catch or declare it.
 */
public class SQLiteCheckedException extends Exception {

	private static final long serialVersionUID = 6014235057308811534L;

	public SQLiteCheckedException(String msg) {
		super(msg);
	}

	/**
	 * @param messageFormat a {@link MessageFormat} pattern
	 * @param msg the arguments for the pattern
	 */
	public SQLiteCheckedException(String messageFormat, Object... msg) {
		// A single-argument call binds to the String constructor and skips formatting. Here, "{0}"
		// placeholders are filled in and single quotes must be doubled.
		super(MessageFormat.format(messageFormat, msg));
	}
}
