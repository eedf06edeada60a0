package com.linecorp.bravo.infra.attribute;

/**
 * 
 * 요청이 거절시 콜백을 설정한다.
 * 
 * 
 */
public interface RejectionAware {

	/**
	 * 요청이 거절되었을 때 호출된다.
	 */
	void onRejected();
}
