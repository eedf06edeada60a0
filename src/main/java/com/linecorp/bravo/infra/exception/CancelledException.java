package com.linecorp.bravo.infra.exception;

/**
 * 작업이 취소되었을때 발생하는 예외.
 * 
 * 
 */
public class CancelledException extends RuntimeException {

	/**
	 * A fixed serialVersionUID keeps serialized instances compatible when this class is
	 * recompiled.
	 */
	private static final long serialVersionUID = -1840496048571146054L;
}
