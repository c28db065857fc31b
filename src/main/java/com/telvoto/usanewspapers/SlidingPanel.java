/*
 * Linear layout that reads its animation duration from styled XML attributes, falling back to 300
 * when the attribute is absent, and loads a fade animation. It keeps an open flag and an animation
 * listener bound to the panel. Its SavedState carries the open flag through a Parcel as an int.
 */
package com.telvoto.usanewspapers;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	// Animation related objects.
	private int animationDuration = 300;
	private boolean isOpen = false;
	private Animation fadeAnimation = null;
	
	Animation.AnimationListener animationListener = new SlidingPanelAnimationListener(this);

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Load the declared styleable attributes.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		
		// Load animation duration.
		animationDuration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);
		// Recycled once the only attribute has been read; the TypedArray must not be used after
		// this call.
		a.recycle();

		// Load animations.
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);

		String msg = "SlidingPanel construct isOpen: " + isOpen;
	}

	// Data struct for instance state.
	static class SavedState extends View.BaseSavedState {
		int isOpen;

		SavedState(Parcel parcel) {
			super(parcel);
			// Read after the superclass state, in the same order that writeToParcel writes it.
			this.isOpen = parcel.readInt();
		}

		@Override
		public void writeToParcel(Parcel parcel, int flags) {
			super.writeToParcel(parcel, flags);
			parcel.writeInt(this.isOpen);
		}

		/**
		 * Parcelable requires this static CREATOR so the framework can rebuild saved instances
		 * from a Parcel.
		 */
		public static final Parcelable.Creator CREATOR = new SavedStateCreator(); 
	}
}
