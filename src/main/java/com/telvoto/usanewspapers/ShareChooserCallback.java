/*
 * Passes the chooser model's choice events to the provider's own listener, which is read from the
 * provider field on each call rather than kept here.
 */
package com.telvoto.usanewspapers;

import android.content.Intent;

/**
 * The provider's listener on its share history: passes each chosen target on to the provider's
 * share history listener (it is registered only while one is set).
 */
final class ShareChooserCallback implements DataModelChangeListener {

	private final ShareActionProvider provider;

	ShareChooserCallback(ShareActionProvider provider) {
		this.provider = provider;
	}

	@Override
	public void onChoiceChanged(ActivityChooserModel model, Intent intent) {
		provider.shareHistoryListener.onShareTargetSelected(provider, intent);
	}
}
