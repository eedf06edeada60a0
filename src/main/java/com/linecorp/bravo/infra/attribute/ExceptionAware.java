package com.linecorp.bravo.infra.attribute;

/**
 * 
 * 예외처리를 설정한다.
 * 
 * 
 */
public interface ExceptionAware {

	/**
	 * 예외를 설정한다.
	 * 
	 * @param exception
	 */
	void setException(Exception exception);
}
