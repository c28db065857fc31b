/*
 * Robolectric tests for the launcher and the Website screens. Each screen is built from an intent.
 * Its WebView, menu, back key, WebViewClient, download listener and WebChromeClient are then
 * driven through shadows, and the test checks which URL was loaded or which intent was started.
 * Every test shares the start and webView helpers. The loops over HomeActivity.SCREENS, or over
 * pairs of screen classes, run the same checks against several screens, so an entry added to
 * SCREENS is covered by the launcher and loading tests without changes here.
 */
package com.telvoto.usanewspapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {

	/**
	 * The extra is put only for a non-null page, so null gives a screen with no navigation page,
	 * which should load its default web address. setup() drives the activity through create,
	 * start, postCreate, resume and visible, so the WebView has already been given its first URL
	 * when this returns.
	 */
	private static <T extends Activity> T start(Class<T> screen, String page) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		if (page != null) {
			intent.putExtra("com.telvoto.usanewspapers.NAVIGATION_PAGE", page);
		}
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static WebView webView(Activity activity) {
		return (WebView) activity.findViewById(R.id.webView1);
	}

	@Test
	public void launcherListsTheScreensAndOpensEach() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = home.getListView();
		// The list shows one row per SCREENS entry, and the first row's text is expected to be
		// "Newspaper 210308".
		assertEquals(HomeActivity.SCREENS.length, list.getAdapter().getCount());
		assertEquals("Newspaper 210308", list.getAdapter().getItem(0).toString());
		for (int i = 0; i < HomeActivity.SCREENS.length; i++) {
			shadowOf(list).performItemClick(i);
			// getNextStartedActivity removes the intent it returns, so each pass sees only the
			// intent started by its own click, and row i must open SCREENS[i].
			Intent next = shadowOf(home).getNextStartedActivity();
			assertEquals(HomeActivity.SCREENS[i].getName(), next.getComponent().getClassName());
		}
	}

	@Test
	public void everyScreenLoadsItsPage() {
		for (Class<?> type : HomeActivity.SCREENS) {
			if (type.getSimpleName().startsWith("Website")) {
				Activity screen = start(type.asSubclass(Activity.class), null);
				assertEquals("http://www.example.com/" + type.getSimpleName() + "/", shadowOf(webView(screen)).getLastLoadedUrl());
			}
		}
	}

	@Test
	public void navigationPageLoadsFromTheAssetFolder() {
		assertEquals("file:///android_asset/Website210309/index.html",
			shadowOf(webView(start(Website210309.class, "/index.html"))).getLastLoadedUrl());
		assertEquals("file:///android_asset/Website210333/index.html",
			shadowOf(webView(start(Website210333.class, "/index.html"))).getLastLoadedUrl());
		// Both families refuse a path that climbs out of the folder.
		assertEquals("http://www.example.com/Website210310/",
			shadowOf(webView(start(Website210310.class, "/%2E%2E/secret.html"))).getLastLoadedUrl());
		// The first refused path spells the dots percent-encoded and this one spells them plainly.
		// Either way the screen falls back to its default URL instead of the asset.
		assertEquals("http://www.example.com/Website210330/",
			shadowOf(webView(start(Website210330.class, "/../secret.html"))).getLastLoadedUrl());
	}

	@Test
	public void refreshReloads() {
		Website210308 screen = start(Website210308.class, null);
		// clickMenuItem returns true only when the screen handles the item, and the refresh must
		// reload the WebView exactly once.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
		assertEquals(1, shadowOf(screen.webView).getReloadInvocations());
	}

	@Test
	public void backWalksTheWebViewHistoryFirst() {
		Website210330 screen = start(Website210330.class, null);
		// Two history entries make canGoBack true, so the back key should step the WebView back
		// once instead of finishing the activity.
		shadowOf(screen.webView).pushEntryToHistory("http://www.example.com/a");
		shadowOf(screen.webView).pushEntryToHistory("http://www.example.com/b");
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(screen.webView).getGoBackInvocations());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void mailAndStoreLinksAreHandedOn() {
		// The raw Class array is converted unchecked. Each pass starts a fresh screen and reads
		// its client from that screen's WebView.
		for (Class<? extends Activity> type : new Class[] { Website210308.class, Website210334.class }) {
			Activity screen = start(type, null);
			WebViewClient client = shadowOf(webView(screen)).getWebViewClient();
			// The client is called directly with a mailto URL, which the screen should hand on as
			// ACTION_SENDTO carrying the same address.
			client.onPageStarted(webView(screen), "mailto:desk@example.com", null);
			Intent mail = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_SENDTO, mail.getAction());
			assertEquals("mailto:desk@example.com", mail.getDataString());
			client.onPageStarted(webView(screen), "http://play.google.com/store/apps/details?id=com.example", null);
			assertEquals("market://details?id=com.example", shadowOf(screen).getNextStartedActivity().getDataString());
			// Other store pages are no app's details: the WebView shows them.
			client.onPageStarted(webView(screen), "http://play.google.com/store/apps/developer?id=Example+News", null);
			client.onPageStarted(webView(screen), "http://play.google.com/store/apps/", null);
			// The queue is empty after the market intent was taken, so null proves that neither
			// the developer page nor the bare store path started anything.
			assertNull(shadowOf(screen).getNextStartedActivity());
		}
	}

	@Test
	public void linksAndDownloadsThatNoAppTakesLeaveTheScreenRunning() {
		// With checkActivities on, starting an intent that no activity resolves throws
		// ActivityNotFoundException. The test passes only if the mail, market and download
		// hand-offs neither throw out of these calls nor finish the screen.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		for (Class<? extends Activity> type : new Class[] { Website210309.class, Website210331.class }) {
			Activity screen = start(type, null);
			WebViewClient client = shadowOf(webView(screen)).getWebViewClient();
			client.onPageStarted(webView(screen), "mailto:desk@example.com", null);
			client.onPageStarted(webView(screen), "market://details?id=com.example", null);
			// The download has an empty user agent and content disposition and a length of 1000
			// bytes.
			shadowOf(webView(screen)).getDownloadListener()
				.onDownloadStart("http://www.example.com/paper.pdf", "", "", "application/pdf", 1000);
			assertFalse(screen.isFinishing());
		}
	}

	@Test
	public void aPageGetsTheLocationOnlyWhenTheUserAllowsIt() {
		for (Class<? extends Activity> type : new Class[] { Website210310.class, Website210333.class }) {
			Activity screen = start(type, null);
			// answers records allow and then retain for each time the callback is invoked, in call
			// order.
			final List<Boolean> answers = new ArrayList<Boolean>();
			GeolocationPermissions.Callback callback = new GeolocationPermissions.Callback() {
				@Override
				public void invoke(String origin, boolean allow, boolean retain) {
					assertEquals("http://www.example.com", origin);
					answers.add(allow);
					answers.add(retain);
				}
			};
			webView(screen).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://www.example.com", callback);
			// Nothing may be answered until the user presses a dialog button.
			assertTrue(answers.isEmpty());
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			// Idling the main looper runs any work the click posted, so the answer reaches the
			// callback before the next prompt opens.
			shadowOf(Looper.getMainLooper()).idle();
			// The second prompt opens a new dialog, and getLatestDialog returns that one rather
			// than the one already answered.
			webView(screen).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://www.example.com", callback);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// Each answer holds for that one request.
			assertEquals(Arrays.asList(false, false, true, false), answers);
		}
	}

	@Test
	public void noNetworkShowsDialogZero() {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
			.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline before the screen is created.
		shadowOf(manager).setActiveNetworkInfo(null);
		// The dialog is raised while setup runs, so it is already showing when start returns.
		start(Website210331.class, null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		assertEquals("No connection", shadowOf(dialog).getTitle().toString());
	}

	@Test
	public void homeReturnsToTheLauncher() {
		Website210308 screen = start(Website210308.class, null);
		// android.R.id.home is the action bar's home item, which should be handled and should
		// start HomeActivity.
		assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
		assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
