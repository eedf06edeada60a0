/*
 * Sticker rendering styles. Through the SerializedName values, Gson reads and writes each one as
 * its lowercase JSON string.
 */
package com.linecorp.bravo.core.type;

import com.google.gson.annotations.SerializedName;

public enum StickerType {
	@SerializedName("caricature")
	CARICATURE,
	@SerializedName("caricature_low")
	CARICATURE_LOW,
	@SerializedName("sketch")
	SKETCH,
	/**
	 * The JSON value is "real_ws", not the lowercase constant name.
	 */
	@SerializedName("real_ws")
	REAL_WS,
	@SerializedName("head_shot")
	HEAD_SHOT,
	@SerializedName("fixed_head_shot")
	FIXED_HEAD_SHOT

}
