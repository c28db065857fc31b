package com.telvoto.usanewspapers;

/**
 * The SlidingPanel's declared attributes; index 0 is its animation duration.
 */
final class SlidingPanelStyleable {

	static int[] SlidingPanel = R.styleable.SlidingPanel;

	private SlidingPanelStyleable() {
	}
}
