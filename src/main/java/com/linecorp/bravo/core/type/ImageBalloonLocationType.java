/*
 * Gson maps JSON values to balloon placement constants.
 */
package com.linecorp.bravo.core.type;

import com.google.gson.annotations.SerializedName;

public enum ImageBalloonLocationType {
	@SerializedName("front")
	FRONT,
	@SerializedName("back")
	BACK,
	/**
	 * The JSON string "null" maps to NULL, unlike a JSON null.
	 */
	@SerializedName("null")
	NULL
}
