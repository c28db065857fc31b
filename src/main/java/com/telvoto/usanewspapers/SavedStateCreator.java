/*
 * Parcelable creator that rebuilds SlidingPanel.SavedState objects from parcels and makes arrays
 * of them for the framework's state restore.
 */
package com.telvoto.usanewspapers;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Makes a SlidingPanel.SavedState from a parcel.
 */
final class SavedStateCreator implements Parcelable.Creator {

	@Override
	public Object createFromParcel(Parcel parcel) {
		return new SlidingPanel.SavedState(parcel);
	}

	@Override
	public Object[] newArray(int size) {
		return new SlidingPanel.SavedState[size];
	}
}
