/*
 * The two ways the app can be started, carried by LaunchParam.
 */
package com.linecorp.bravo.core.model;

public enum LaunchMode {
	YCON_APP, FROM_MESSENGER,
}
