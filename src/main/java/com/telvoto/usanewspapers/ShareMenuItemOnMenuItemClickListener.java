/*
 * Turns a click on a share sub-menu item into a started activity, using the provider's context and
 * history file.
 */
package com.telvoto.usanewspapers;

import android.content.Intent;

import com.actionbarsherlock.view.MenuItem;

/**
 * Handles the provider's sub-menu items, whose ids are the targets' places in the share history
 * model: records the choice and starts the target with the share intent.
 */
final class ShareMenuItemOnMenuItemClickListener implements MenuItem.OnMenuItemClickListener {

	private final ShareActionProvider provider;

	ShareMenuItemOnMenuItemClickListener(ShareActionProvider provider) {
		this.provider = provider;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		ActivityChooserModel dataModel = ActivityChooserModel.get(provider.mContext, provider.historyFileName);
		// chooseActivity takes the item id as the target's index, so every sub-menu item must
		// carry its target's index as its id.
		Intent intent = dataModel.chooseActivity(item.getItemId());
		provider.mContext.startActivity(intent);
		return true;
	}
}
