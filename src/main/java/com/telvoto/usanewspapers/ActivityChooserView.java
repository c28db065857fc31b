/*
 * A two-button action view over an ActivityChooserModel. The first button shares at once with the
 * model's first entry. The second builds a fresh sub-menu through ShareActionProvider and shows it
 * in a popup anchored to the button. setDataModel and setProvider must be called before initialize
 * turns on the clicks and before refresh reads the model.
 */
package com.telvoto.usanewspapers;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuPopupHelper;
import com.actionbarsherlock.internal.view.menu.MenuPresenter;
import com.actionbarsherlock.view.SubMenu;

/**
 * The share provider's action view: a button that shares with the top-ranked target at once and
 * an expand button that opens the provider's sub-menu in a popup.
 */
final class ActivityChooserView extends LinearLayout implements View.OnClickListener, MenuPresenter.Callback {

	private final ImageButton defaultActivityButton;
	private final ImageButton expandButton;
	private ActivityChooserModel dataModel;
	private ShareActionProvider provider;

	ActivityChooserView(Context context) {
		super(context);
		defaultActivityButton = new ImageButton(context);
		expandButton = new ImageButton(context);
		addView(defaultActivityButton);
		addView(expandButton);
	}

	void setDataModel(ActivityChooserModel dataModel) {
		this.dataModel = dataModel;
	}

	void setExpandIcon(Drawable drawable) {
		expandButton.setImageDrawable(drawable);
	}

	void setProvider(ShareActionProvider provider) {
		this.provider = provider;
	}

	/** Shows the top-ranked target on the default button, which hides while there is none. */
	void refresh() {
		if (dataModel.getActivityCount() > 0) {
			defaultActivityButton.setImageDrawable(dataModel.getActivity(0).loadIcon(getContext().getPackageManager()));
			defaultActivityButton.setVisibility(VISIBLE);
		} else {
			defaultActivityButton.setVisibility(GONE);
		}
	}

	void initialize() {
		defaultActivityButton.setOnClickListener(this);
		expandButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (view == defaultActivityButton) {
			// Index 0 is recorded as a pick, which can reorder the model, so refresh runs after
			// the launch.
			Intent intent = dataModel.chooseActivity(0);
			getContext().startActivity(intent);
			refresh();
		} else {
			// Each click builds a new throwaway MenuBuilder and gives its empty-titled sub-menu to
			// the provider to fill; the cast below relies on that sub-menu being a MenuBuilder, as
			// MenuPopupHelper needs.
			SubMenu subMenu = new MenuBuilder(getContext()).addSubMenu("");
			provider.onPrepareSubMenu(subMenu);
			MenuPopupHelper popup = new MenuPopupHelper(getContext(), (MenuBuilder) subMenu, expandButton);
			// With this view as the callback, onCloseMenu can refresh the default button after a
			// pick in the popup.
			popup.setCallback(this);
			popup.show();
		}
	}

	// A choice in the popup may change the top-ranked target.
	@Override
	public void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing) {
		refresh();
	}

	@Override
	public boolean onOpenSubMenu(MenuBuilder subMenu) {
		// Returning false leaves the opening of nested sub-menus unhandled here.
		return false;
	}
}
