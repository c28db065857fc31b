/*
 * Makes a hidden SlidingPanel visible as soon as its animation starts; end and repeat do nothing,
 * so this listener never hides the panel.
 */
package com.telvoto.usanewspapers;

import android.view.View;
import android.view.animation.Animation;

/**
 * The SlidingPanel's animation listener: the panel fades in, so it shows from the animation's
 * start.
 */
final class SlidingPanelAnimationListener implements Animation.AnimationListener {

	private final SlidingPanel panel;

	SlidingPanelAnimationListener(SlidingPanel panel) {
		this.panel = panel;
	}

	@Override
	public void onAnimationStart(Animation animation) {
		panel.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
