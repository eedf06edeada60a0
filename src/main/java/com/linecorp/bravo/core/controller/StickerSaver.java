/*
 * Generates timestamped name strings for images saved while making a sticker. Each name joins a
 * URIType prefix, an identifier, and the time formatted to milliseconds as
 * "yyyy-MM-dd_HH-mm-ss.SSS", and some variants add an index. A new formatter is made on every
 * call, so no formatter state is shared between threads. Locale.ENGLISH keeps the date digits and
 * symbols independent of the device locale.
 */
package com.linecorp.bravo.core.controller;

import com.linecorp.bravo.core.model.StickerJson;
import com.linecorp.bravo.infra.LogTag;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.quatenex.android.commons.lang.LogObject;

public class StickerSaver {

	private static final LogObject LOG = LogTag.LOG_CORE;

	/**
	 * Each constant holds the prefix that starts a generated name.
	 */
	public enum URIType {

		FACE_BITMAP("face"),

		THUMB("thumb"),

		THUMB_SQUARE("thumbSquare"),

		END_JPG("endjpg"),

		;

		public String uri;

		private URIType(String uri) {
			this.uri = uri;
		}
	}

	/**
	 * FACE_BITMAP names use the json's stickerType and every other type uses its stickerId, giving
	 * "<prefix>_<type or id>_<timestamp>".
	 */
	public static String generateURI(Date date, URIType type, StickerJson json) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss.SSS", Locale.ENGLISH);
		StringBuilder sb = new StringBuilder(type.uri)
		.append('_')
		.append(type == URIType.FACE_BITMAP ? json.stickerType : json.stickerId)
		.append('_')
		.append(format.format(date))
		;

		return sb.toString();
	}
	
	/**
	 * Same as the three-argument form plus "_<stickerIndex>", unpadded, so index 2 ends in "_2".
	 */
	public static String generateURI(Date date, URIType type, StickerJson json, int stickerIndex) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss.SSS", Locale.ENGLISH);
		StringBuilder sb = new StringBuilder(type.uri)
		.append('_')
		.append(type == URIType.FACE_BITMAP ? json.stickerType : json.stickerId)
		.append('_')
		.append(format.format(date))
		.append('_')
		.append(stickerIndex)
		;

		return sb.toString();
	}
	
	/**
	 * The frame index is zero-padded to three digits, so 7 becomes "_f007". For thumbnails,
	 * "thumb_" follows the timestamp directly, giving "<timestamp>thumb__f007".
	 */
	public static String generateAnimationURI(Date date, URIType type, StickerJson json, int animationIndex, boolean isThumbnailImage) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss.SSS", Locale.ENGLISH);
		StringBuilder sb = new StringBuilder(type.uri)
		.append('_')
		.append(type == URIType.FACE_BITMAP ? json.stickerType : json.stickerId)
		.append('_')
		.append(format.format(date))
		.append(isThumbnailImage ? "thumb_" : "")
		.append("_f")
		.append(String.format("%03d", animationIndex))
		;

		return sb.toString();
	}
	
	/**
	 * Generate uri stamped with the current time.
	 *
	 * @param type the type
	 * @param stickerId the sticker id
	 * @return the uri
	 */
	public static String generateURI(URIType type, String stickerId) {
		// Same layout as the json-based form, but the id is taken as given and the time is the
		// moment of the call.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss.SSS", Locale.ENGLISH);
		Date date = new Date();

		StringBuilder sb = new StringBuilder(type.uri)
		.append('_')
		.append(stickerId)
		.append('_')
		.append(format.format(date))
		;

		return sb.toString();
	}
}
