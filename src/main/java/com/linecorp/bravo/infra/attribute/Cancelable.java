package com.linecorp.bravo.infra.attribute;

/**
 * Pairs an action with its state check; isCancelled reports whether cancel has taken effect.
 */
public interface Cancelable {

	/**
	 * 처리를 취소한다.
	 */
	void cancel();

	/**
	 * 취소되었는지 여부.
	 * 
	 * @return
	 */
	boolean isCancelled();
}
