/*
 * AudioItem's parcel form is empty: writeToParcel adds nothing and createFromParcel reads nothing,
 * so unparcelling gives a new item with no data copied from the written one.
 */
package com.dalmeno.buildML2;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The audio item a playback status broadcast carries.
 */
public class AudioItem implements Parcelable {
	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem();
		}

		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
	}
}
