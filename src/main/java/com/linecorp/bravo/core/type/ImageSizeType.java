/*
 * Marks whether an image is the thumbnail or original size.
 */
package com.linecorp.bravo.core.type;

public enum ImageSizeType {
	THUMB, ORG;


	public boolean isThumb() {
		// Compares constant names, so the result is true only for THUMB.
		return name().equals(THUMB.name());
	}

}
