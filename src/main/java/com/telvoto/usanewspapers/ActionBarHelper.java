/*
 * Static helpers that every screen calls to set up the shared action bar. configure turns on the
 * home button and the up arrow. loadMode reads the display-option bits from a resource, and
 * applyMode or setMode applies them without touching the up flag. addMenuItems and handleItem pair
 * up in a screen's menu callbacks: the first inflates the common items, the second sends the home
 * icon or the common item back to HomeActivity.
 */
package com.telvoto.usanewspapers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * The action bar that every screen shares. Its mode is the bar's display options (home, title,
 * logo), a setting of the app; the home icon and the common menu item return to the screen list.
 */
final class ActionBarHelper {

	/**
	 * No instances; every member is static.
	 */
	private ActionBarHelper() {
	}

	static int loadMode(Context context) {
		return context.getResources().getInteger(R.integer.action_bar_mode);
	}

	static void configure(ActionBar actionBar, boolean homeAsUp, Drawable icon) {
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
		if (icon != null) {
			actionBar.setIcon(icon);
		}
	}

	// The home-as-up flag is left as configure set it.
	static void applyMode(ActionBar actionBar, int mode) {
		// The mask lets every display bit except home-as-up be replaced by mode; e.g. mode
		// DISPLAY_SHOW_HOME|DISPLAY_SHOW_TITLE turns those two on and every other bit but
		// home-as-up off.
		actionBar.setDisplayOptions(mode, ~ActionBar.DISPLAY_HOME_AS_UP);
	}

	static void setMode(ActionBar actionBar, int mode) {
		// A screen without an action bar passes null, and the call is then skipped.
		if (actionBar != null) {
			applyMode(actionBar, mode);
		}
	}

	static void addMenuItems(MenuInflater inflater, Menu menu) {
		inflater.inflate(R.menu.common_menu, menu);
	}

	/** Returns true when the item was one of the common ones and has been handled. */
	static boolean handleItem(Activity activity, MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home || id == R.id.home_screen) {
			Intent intent = new Intent(activity, HomeActivity.class);
			// CLEAR_TOP finishes the screens above an existing HomeActivity in the task instead of
			// stacking a second copy of it.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
			return true;
		}
		return false;
	}

	/** The title that the bar shows in this mode: the screen's own, or else the app's name. */
	static String getTitle(Activity activity, int mode) {
		if ((mode & ActionBar.DISPLAY_SHOW_TITLE) != 0) {
			return activity.getTitle().toString();
		}
		return activity.getString(R.string.app_name);
	}
}
