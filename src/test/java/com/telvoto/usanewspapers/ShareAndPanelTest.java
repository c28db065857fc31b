/*
 * Tests ShareActionProvider and ActivityChooserModel with six fake share targets registered for a
 * plain-text ACTION_SEND. Choices are ranked by how often they were chosen and kept in the
 * share_history.xml history file. setUp clears the static ActivityChooserModel.lists so no model
 * from an earlier test carries over. prepare builds a fresh ActionBarSherlock sub-menu on each
 * call, so every call shows the ranking at that moment.
 */
package com.telvoto.usanewspapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuItemImpl;
import com.actionbarsherlock.view.SubMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareAndPanelTest {

	private Activity activity;
	private Intent share;
	private ShareActionProvider provider;

	@Before
	public void setUp() {
		ActivityChooserModel.lists.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Now playing");
		// Registers six targets, Target0 to Target5, in order. With no history yet they are listed
		// in that order.
		for (int i = 0; i < 6; i++) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = "com.example.share";
			info.activityInfo.name = "com.example.share.Target" + i;
			info.activityInfo.applicationInfo = new ApplicationInfo();
			info.activityInfo.applicationInfo.packageName = "com.example.share";
			info.nonLocalizedLabel = "Target " + i;
			shadowOf(activity.getPackageManager()).addResolveInfoForIntent(share, info);
		}
		provider = new ShareActionProvider(activity);
		provider.setShareHistoryFileName("share_history.xml");
		provider.setShareIntent(share);
	}

	/**
	 * Each call fills a new sub-menu from the provider, reflecting every choice made so far.
	 */
	private SubMenu prepare() {
		SubMenu subMenu = new MenuBuilder(activity).addSubMenu("Share");
		provider.onPrepareSubMenu(subMenu);
		return subMenu;
	}

	@Test
	public void subMenuListsTheTopFourThenSeeAllWithEveryTarget() {
		SubMenu subMenu = prepare();
		// Five items: the four top targets plus a "see all" entry whose own sub-menu lists all six
		// targets.
		assertEquals(5, subMenu.size());
		for (int i = 0; i < 4; i++) {
			assertEquals("Target " + i, subMenu.getItem(i).getTitle().toString());
		}
		assertEquals(activity.getString(R.string.activity_chooser_view_see_all), subMenu.getItem(4).getTitle().toString());
		SubMenu all = subMenu.getItem(4).getSubMenu();
		assertEquals(6, all.size());
		assertEquals("Target 5", all.getItem(5).getTitle().toString());
	}

	@Test
	public void choosingStartsTheTargetAndRanksItByHowOftenChosen() {
		((MenuItemImpl) prepare().getItem(4).getSubMenu().getItem(5)).invoke();
		// Choosing a target starts the share intent with only the component set, keeping its
		// action and text.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.example.share.Target5", started.getComponent().getClassName());
		assertEquals(Intent.ACTION_SEND, started.getAction());
		assertEquals("Now playing", started.getStringExtra(Intent.EXTRA_TEXT));
		// Target 2 comes fourth now; chosen twice, it passes Target 5, chosen once.
		((MenuItemImpl) prepare().getItem(3)).invoke();
		((MenuItemImpl) prepare().getItem(1)).invoke();
		// Target 5, chosen first, leads at once. Target 2 is then item 3, and choosing it ties the
		// two at one each with Target 5 still first, so item 1 is Target 2. Choosing it again
		// gives it two and puts it on top.
		assertEquals("Target 2", prepare().getItem(0).getTitle().toString());
		assertEquals("Target 5", prepare().getItem(1).getTitle().toString());

		// A new read of the history file ranks them the same.
		ActivityChooserModel.lists.clear();
		// A model built after the list is cleared has to read the history file, so the ranking
		// must have been written there.
		ActivityChooserModel fresh = ActivityChooserModel.get(activity, "share_history.xml");
		fresh.setIntent(share);
		assertEquals("com.example.share.Target2", fresh.getActivity(0).activityInfo.name);
		assertEquals("com.example.share.Target5", fresh.getActivity(1).activityInfo.name);
		// Target0 comes next because it was never chosen and keeps its registration order.
		assertEquals("com.example.share.Target0", fresh.getActivity(2).activityInfo.name);
	}

	@Test
	public void actionViewSharesWithTheTopTargetAndOpensTheSubMenu() {
		((MenuItemImpl) prepare().getItem(2)).invoke();
		// Choosing item 2 picks Target 2, which becomes the top target. Its start intent is taken
		// off here so the next read sees only the top button's.
		shadowOf(activity).getNextStartedActivity();
		ActivityChooserView view = (ActivityChooserView) provider.onCreateActionView();
		activity.setContentView(view);
		ImageButton top = (ImageButton) view.getChildAt(0);
		// Child 0 is the button that shares straight to the top target; child 1 opens the
		// sub-menu.
		ImageButton expand = (ImageButton) view.getChildAt(1);
		assertEquals(View.VISIBLE, top.getVisibility());
		assertNotNull(expand.getDrawable());
		top.performClick();
		assertEquals("com.example.share.Target2", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		expand.performClick();
		// The expand button pops up the provider's sub-menu: four targets and "see all".
		ListView list = (ListView) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
		// The popup lists the same five entries as the sub-menu, with Target 2 first.
		assertEquals(5, list.getAdapter().getCount());
		// Position 1 is Target0, the first never-chosen target after Target 2.
		list.performItemClick(null, 1, 1);
		assertEquals("com.example.share.Target0", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
