package com.telvoto.usanewspapers;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

// Data struct for instance state.
class SlidingPanel$SavedState extends View.BaseSavedState {
    int isOpen;

    SlidingPanel$SavedState(Parcel parcel) {
        super(parcel);
        // Read order must match writeToParcel: superclass state first, then the open flag as an
        // int.
        this.isOpen = parcel.readInt();
    }

    @Override
    public void writeToParcel(Parcel parcel, int n) {
        super.writeToParcel(parcel, n);
        parcel.writeInt(this.isOpen);
    }

    public static final Parcelable.Creator CREATOR = new SavedStateCreator(); 
}
