/*
 * Callback told once a load ends whether it succeeded.
 */
package com.linecorp.bravo.infra.attribute;

public interface OnLoadCompleteListener {
	void onLoadComplete(boolean success);
}
