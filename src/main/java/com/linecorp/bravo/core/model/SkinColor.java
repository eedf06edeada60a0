/*
 * Three int color values describing a face's skin. They can be compared by value and moved through
 * a Parcel or Java serialization, and all zeros counts as transparent.
 */
package com.linecorp.bravo.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class SkinColor implements Parcelable, Serializable {
	public int color = 0;
	public int color1 = 0;
	public int color2 = 0;

	public SkinColor() {
	}

	public SkinColor(int color, int color1, int color2) {
		this.color = color;
		this.color1 = color1;
		this.color2 = color2;
	}

	/**
	 * Reads color, color1 and color2 in the same order that writeToParcel writes them.
	 */
	private SkinColor(Parcel in) {
		this.color = in.readInt();
		this.color1 = in.readInt();
		this.color2 = in.readInt();
	}

	/**
	 * Copy constructor. A null source leaves all three values at 0, which gives a transparent
	 * color.
	 */
	public SkinColor(SkinColor skinColor) {
		if (skinColor != null) {
			this.color = skinColor.color;
			this.color1 = skinColor.color1;
			this.color2 = skinColor.color2;
		}
	}

	/**
	 * Equal only when all three ints match; null or any non-SkinColor object gives false.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o != null && o instanceof SkinColor) {
			SkinColor skinColor = (SkinColor) o;
			result = (this.color == skinColor.color) && (this.color1 == skinColor.color1) && (this.color2 == skinColor.color2);
		}
		return result;
	}

	public static final Parcelable.Creator<SkinColor> CREATOR = new Parcelable.Creator<SkinColor>() {
		@Override
		public SkinColor createFromParcel(Parcel in) {
			return new SkinColor(in);
		}

		@Override
		public SkinColor[] newArray(int size) {
			return new SkinColor[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.color);
		dest.writeInt(this.color1);
		dest.writeInt(this.color2);
	}

	/**
	 * True only when all three values are 0, the state of a default-constructed instance.
	 */
	public boolean isTransparent() {
		return this.color == 0 && this.color1 == 0 && this.color2 == 0;
	}
}
