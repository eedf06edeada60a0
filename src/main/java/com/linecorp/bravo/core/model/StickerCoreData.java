/*
 * Identifies a sticker by id and lazily parses its sticker json and animation frame json from the
 * assets, caching the result in a transient field. getStickerJson, getStickerType and hasFaceMask
 * reparse whenever the json or its frame data is missing, for instance after Java deserialization
 * or releaseDeserializeStickerJson. The per-face accessors read the cached field directly, so the
 * json must be loaded before they are called. Equality and hash use only stickerId.
 */
package com.linecorp.bravo.core.model;

import android.text.TextUtils;
import android.util.Log;

import com.linecorp.bravo.core.controller.JsonResourceParser;
import com.linecorp.bravo.core.controller.StickerResourceFactory;
import com.linecorp.bravo.core.controller.StickerResourceName;
import com.linecorp.bravo.core.type.StickerType;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import junit.framework.Assert;

public class StickerCoreData implements Serializable {
	// Not serialized: its android.graphics.Point fields are not Serializable, and after a parcel it
	// is parsed again from the assets.
	private transient StickerJson stickerJson; // asset 폴더에 있는 데이터

	public String stickerId;
	public String thumbnailImage;
	/**
	 * Set to the same object as stickerJson after each successful parse, and likewise not
	 * serialized.
	 */
	public transient Object tempParsedStickerJson;
	public StickerType stickerType;
	public int faceCount = 1; // 기본값은 1

	public StickerCoreData() {
	}

	public StickerCoreData(String stickerId) {
		this.stickerId = stickerId;
	}

	public StickerCoreData(String stickerId, String thumbId) {
		this.stickerId = stickerId;
		this.thumbnailImage = thumbId;
	}

	/**
	 * Returns false when either asset fails to open or parse with an IOException; a frame failure
	 * also discards the sticker json that was already parsed. A null parse result leaves the
	 * previously cached json in place.
	 */
	public boolean parsingDownloadStickerJson(boolean needToLoadFrame) {
		JsonResourceParser<StickerJson> parser = new JsonResourceParser<StickerJson>(StickerJson.class);
		String stickerJsonPath;
		InputStream is;
		try {
			stickerJsonPath = StickerResourceName.getMyStickerJsonFile(this.stickerId);
			is = StickerResourceFactory.getAssetInputStream(stickerJsonPath);
			parser.runWithInputStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		StickerJson stickerJson = parser.getJsonListContainer();

		JsonResourceParser<StickerFrameJson> frameParser = new JsonResourceParser<StickerFrameJson>(StickerFrameJson.class);
		String stickerFramesJsonPath;
		try {
			stickerFramesJsonPath = StickerResourceName.getMyAnimationStickerFramesJsonFile(this.stickerId);
			is = StickerResourceFactory.getAssetInputStream(stickerFramesJsonPath);
			frameParser.runWithInputStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		StickerFrameJson stickerFramesJson = frameParser.getJsonListContainer();

		// When the asset copy parses without faces, the same name is parsed again as a file path,
		// and that result replaces it.
		if (stickerJson != null && stickerJson.faces == null) {
			stickerJsonPath = StickerResourceName.getMyStickerJsonFile(this.stickerId);
			parser.runWithFilePath(stickerJsonPath);
			stickerJson = parser.getJsonListContainer();
		}

		// The attached frame json is the marker that deserializeDownloadStickerJsonIfNeccesary
		// checks, so if frames parse to null, the next access parses everything again.
		if (stickerJson != null && stickerFramesJson != null) {
			stickerJson.stickerFrameJson = stickerFramesJson;
		}

		if (stickerJson != null) {
			this.tempParsedStickerJson = stickerJson;
			this.stickerJson = stickerJson;
		}
		return stickerJson != null;
	}

	/**
	 * Throws AssertionFailedError instead of returning null when parsing leaves no json.
	 */
	public StickerJson getStickerJson() throws IOException {
		deserializeDownloadStickerJsonIfNeccesary();
		Assert.assertNotNull(stickerJson);
		return stickerJson;
	}

	/**
	 * Returns true whenever it returns, whatever the parse produced, so callers must check the
	 * json themselves.
	 */
	public boolean deserializeDownloadStickerJsonIfNeccesary() throws IOException {
		if (stickerJson == null || stickerJson.stickerFrameJson == null) {
			parsingDownloadStickerJson(false);
		}
		return true;
	}

	public void releaseDeserializeStickerJson() {
		stickerJson = null;
	}

	/**
	 * Falls back to the stored stickerType field when parsing leaves no json.
	 */
	public StickerType getStickerType() throws IOException {
		deserializeDownloadStickerJsonIfNeccesary();
		return stickerJson != null ? stickerJson.stickerType : stickerType;
	}

	/**
	 * Returns 0 when no json is cached and does not trigger parsing. A value of 0 means no outline
	 * to needToNoLineCaricature.
	 */
	public int getOutlineColor(int index) {
		return stickerJson != null ? stickerJson.getFaceJson(index).outlineColor : 0;
	}

	/**
	 * Unlike getOutlineColor, this requires the cached json and fails the assertion without it.
	 */
	public float getBoarderThickness(int index) {
		Assert.assertNotNull(stickerJson);
		return stickerJson.getFaceJson(index).borderThickness;
	}

	/**
	 * Reads the cached json without loading it, so it must already be parsed.
	 */
	public int getSkinLuminosity(int index) {
		return stickerJson.getFaceJson(index).skinLuminosity;
	}

	/**
	 * Falls back to the faceCount field, default 1, when the json or its faces list is missing.
	 */
	public int getFaceCount() {
		return stickerJson != null && stickerJson.faces != null ? stickerJson.getFaceCount() : this.faceCount;
	}

	public String getFixShapeName(int index) {
		return stickerJson.getFaceJson(index).fixedShape;
	}

	/**
	 * Writes into the cached json, so the color is lost once the json is released or parsed again.
	 */
	public void setSkinColor(SkinColor skinColor, int index) {
		stickerJson.setSkinColor(skinColor, index);
	}

	/**
	 * For example, outline color 0, or no cached json, gives false; any non-zero color gives true.
	 */
	public boolean needToNoLineCaricature(int index) {
		return getOutlineColor(index) != 0;
	}

	/**
	 * An IOException is logged and treated as not a head shot.
	 */
	public boolean isHeadShot() {
		try {
			return getStickerType() == StickerType.HEAD_SHOT ? true : false;
		} catch (IOException e) {
			Log.e("", e.getMessage(), e);
		}
		return false;
	}

	public boolean isFixedHeadShot() {
		try {
			return getStickerType() == StickerType.FIXED_HEAD_SHOT ? true : false;
		} catch (IOException e) {
			Log.e("", e.getMessage(), e);
		}
		return false;
	}

	public String getThumbnailImageUrl() {
		return this.thumbnailImage;
	}

	/**
	 * Two instances with the same stickerId are equal whatever their other fields hold;
	 * TextUtils.equals also treats two null ids as equal.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o != null && o instanceof StickerCoreData) {
			StickerCoreData data = (StickerCoreData) o;
			result = TextUtils.equals(this.stickerId, data.stickerId);
		}
		return result;
	}

	@Override
	public int hashCode() {
		return stickerId != null ? stickerId.hashCode() : 0;
	}

	/**
	 * Reports true when the json still cannot be loaded.
	 */
	public boolean hasFaceMask() {
		if (this.stickerJson == null) {
			try {
				deserializeDownloadStickerJsonIfNeccesary();
			} catch (IOException e) {
				Log.e("", e.getMessage(), e);
			}
		}
		if (this.stickerJson == null) {
			return true;
		}
		return this.stickerJson.faceMask;
	}
}
