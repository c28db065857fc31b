package com.telvoto.usanewspapers;

import android.content.Intent;

/**
 * Told by an ActivityChooserModel when a share target is chosen.
 */
interface DataModelChangeListener {

	/** The intent is the share intent aimed at the chosen target. */
	void onChoiceChanged(ActivityChooserModel model, Intent intent);
}
