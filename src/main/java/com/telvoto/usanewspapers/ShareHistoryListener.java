/*
 * Callback contract; the source argument lets one listener tell several providers apart.
 */
package com.telvoto.usanewspapers;

import android.content.Intent;

/**
 * Told by a ShareActionProvider which share target was chosen.
 */
interface ShareHistoryListener {

	void onShareTargetSelected(ShareActionProvider source, Intent intent);
}
