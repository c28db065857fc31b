/*
 * Builds its list from SCREENS. Each class's manifest label becomes a row, and a tapped row's
 * position indexes back into SCREENS to start that activity. Titles are added in SCREENS order, so
 * rows and classes line up one to one.
 */
package com.telvoto.usanewspapers;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: lists its screens by their labels and opens the one that is tapped. The action
 * bar's home icon on every screen returns here.
 */
public class HomeActivity extends SherlockListActivity {

	/**
	 * The array order is the list order. A class the package manager does not find is listed by
	 * its simple class name instead of a label.
	 */
	static final Class<?>[] SCREENS = {
		Website210308.class, Website210309.class, Website210310.class, Website210330.class,
		Website210331.class, Website210333.class, Website210334.class, Radio62679.class, Radio62680.class };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PackageManager packageManager = getPackageManager();
		List<CharSequence> titles = new ArrayList<CharSequence>();
		for (Class<?> screen : SCREENS) {
			try {
				// loadLabel falls back to the application's label when the activity declares none.
				titles.add(packageManager.getActivityInfo(new ComponentName(this, screen), 0).loadLabel(packageManager));
			} catch (PackageManager.NameNotFoundException e) {
				titles.add(screen.getSimpleName());
			}
		}
		setListAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		// position equals the SCREENS index, because the adapter holds exactly one title per class
		// in the same order.
		startActivity(new Intent(this, SCREENS[position]));
	}
}
