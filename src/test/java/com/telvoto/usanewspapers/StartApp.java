/*
 * Opens HomeActivity visibly under Robolectric and prints its title, the number of screens it
 * lists, and for each entry the short class name of the activity its click starts.
 */
package com.telvoto.usanewspapers;

import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host: runs the launcher under Robolectric and prints what it lists.
 * Left out of the test run; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
		ListView list = home.getListView();
		System.out.println(home.getTitle() + ": " + list.getAdapter().getCount() + " screens");
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Reading the started activity removes it from the queue, so each pass prints only the
			// intent from its own click.
			shadowOf(list).performItemClick(i);
			System.out.println("  " + list.getAdapter().getItem(i) + " -> "
				+ shadowOf(home).getNextStartedActivity().getComponent().getShortClassName());
		}
	}
}
