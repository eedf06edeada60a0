/*
 * Start parameters passed between Android components as a Parcelable: a launch mode plus three
 * optional strings. Instances come from the two factory methods, or from CREATOR when read back
 * from a Parcel. mid, gid and stickerId start as null and are assigned directly by callers.
 */
package com.linecorp.bravo.core.model;

import android.os.Parcel;
import android.os.Parcelable;

public class LaunchParam implements Parcelable {
	public LaunchMode launchMode = LaunchMode.YCON_APP;
	public String mid;
	public String gid;
	public String stickerId;

	/**
	 * Each Parcel read goes through the private Parcel constructor, so fields are restored in the
	 * order writeToParcel wrote them.
	 */
	public static final Parcelable.Creator<LaunchParam> CREATOR = new Parcelable.Creator<LaunchParam>() {
		@Override
		public LaunchParam createFromParcel(Parcel in) {
			return new LaunchParam(in);
		}

		@Override
		public LaunchParam[] newArray(int size) {
			return new LaunchParam[size];
		}
	};

	private LaunchParam() {
	}

	/**
	 * Reads in the order writeToParcel writes: launchMode, mid, gid, stickerId. The two must change
	 * together.
	 */
	private LaunchParam(Parcel in) {
		launchMode = (LaunchMode) in.readSerializable();
		mid = in.readString();
		gid = in.readString();
		stickerId = in.readString();
	}

	public static LaunchParam buildFromYcon() {
		LaunchParam param = new LaunchParam();
		param.launchMode = LaunchMode.YCON_APP;
		return param;
	}

	public static LaunchParam buildFromMessenger() {
		LaunchParam param = new LaunchParam();
		param.launchMode = LaunchMode.FROM_MESSENGER;
		return param;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The enum goes through Java serialization, so a null launchMode is written and read back
		// as null.
		dest.writeSerializable(launchMode);
		dest.writeString(mid);
		dest.writeString(gid);
		dest.writeString(stickerId);
	}
}
