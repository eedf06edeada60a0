package com.linecorp.bravo.infra.attribute;

/**
 * Model-View-Controller 패턴 객체를 설정한다.
 * 
 * @param <M>
 * @param <V>
 * @param <C>
 * 
 */
public interface MVCAccessible<M, V, C> {

	/**
	 * @return
	 * 
	 *         &nbsp;
	 * 
	 *         business logic object
	 */
	C getController();

	/**
	 * @return
	 * 
	 *         &nbsp;
	 * 
	 *         data access object
	 */
	M getModel();

	/**
	 * @return
	 * 
	 *         &nbsp;
	 * 
	 *         view layer object
	 */
	V getView();
}
