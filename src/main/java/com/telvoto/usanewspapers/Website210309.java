/*
 * Activity that shows web content in a single WebView and ties its lifecycle to tracking,
 * analytics and cookie sync helpers. onCreate resolves and applies the action bar mode and
 * configures the WebView with JavaScript, DOM storage, databases, zoom and a download listener. It
 * then chooses the content: an asset page named by the navigation extra, else the WebView state
 * saved by onSaveInstanceState, else the URL in a string resource. Pause and resume reach the
 * WebView by reflection and stop or start cookie syncing. The back key walks WebView history
 * first, and the refresh item reloads the page.
 */
package com.telvoto.usanewspapers;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website210309 extends SherlockActivity 
{
	/**
	 * Assigned in onCreate; onKeyDown and onSaveInstanceState use it without a null check, so they
	 * depend on onCreate having run.
	 */
	WebView webView;
	/**
	 * Static, so a single helper is shared by every instance of this activity.
	 */
	private static ResourceHelper actionIconFactory = new ResourceHelper();
	/**
	 * onCreate loads the mode only while it is still -1, and onStart reapplies whatever value it
	 * holds.
	 */
	int actionBarMode = -1; // -1 marks the mode as not yet loaded
	private int savedIndex = -1;

	boolean loadingFlag = false;
	// Activity indicator
	boolean showProgress = false;
	// Location information
	boolean geolocationEnabled = false;
	// Zoom control
	private boolean zoomEnabled = true;

	// Webview options menu progress indicator
	private MenuItem refreshMenuItem;

	//invoke webview method on version compatible webkit only
	private void invokeWebViewMethod(String methodName) {
		// Calls made before onCreate has set the view do nothing.
		if (webView != null) {
			try {
				// Looks up a public no-argument method by name; if the running WebView lacks it or
				// the call throws, the exception is caught and the caller gets no signal.
				Method method = WebView.class
						.getMethod (methodName);
				method.invoke (webView);
			} catch (NoSuchMethodException e) {

			} catch (IllegalAccessException e) {

			} catch (InvocationTargetException e) {

			}
		}

	}

	//Local page paths must stay below the asset folder
	static boolean isAssetSubPath(String path) {
		// Decoding first makes percent-encoded dots count, and the split accepts both slash and
		// backslash: "/a/%2E%2E/b.html" decodes to "/a/../b.html", yields a ".." segment and is
		// rejected, while "/a/b.html" passes.
		for (String segment : Uri.decode(path).split("[/\\\\]")) {
			if ("..".equals(segment)) {
				return false;
			}
		}
		return true;
	}

	//Show that something is happening on the webview
	protected final void showProgressIndicator() {
		// Null until onCreateOptionsMenu has found the refresh item, so earlier calls are dropped.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
		}	}

	//Restore the refresh option
	protected final void hideProgressIndicator() {
		if (refreshMenuItem != null) {
			// Clearing the action view brings back the item's own icon.
			refreshMenuItem.setActionView(null);
		}
	}

	@Override
	public void onBackPressed() {
		// The tracker is told before super, which may finish the activity.
		LifecycleTracker.onBackPressed (this);
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.website210309);

		Analytics.init (this);
		// Resolve the action bar mode if not set yet
		if(actionBarMode == -1){
			actionBarMode = ActionBarHelper.loadMode (this);
		}
		final ActionBar actionBar = getSupportActionBar();

		// getSupportActionBar returns null when the window has no action bar, and configuration is
		// then skipped.
		if(actionBar != null) {
			ActionBarHelper.configure (actionBar, false, actionIconFactory.getIcon(this, "button_grid"));
			ActionBarHelper.applyMode (actionBar, actionBarMode);
		}

		// CookieSyncManager.getInstance in onPause and onResume throws unless createInstance has
		// already run.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient (new Website210309ChromeClient(this));
		if (geolocationEnabled) {
				webView.getSettings ().setGeolocationEnabled (true);                	
		}
		webView.setWebViewClient(new Website210309WebViewClient(this));
		webView.getSettings().setJavaScriptEnabled (true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically (true);
		webView.getSettings().setLightTouchEnabled (true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database path sits under the app's data directory, built from the package name.
		webView.getSettings ().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// setPluginState exists from API level 8, one above ECLAIR_MR1.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) // No support in 2.1
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// Zooming control
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings ().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings ().setUseWideViewPort (zoomEnabled);
		//Handle file downloads
		webView.setDownloadListener (new Website210309DownloadListener(this));

		//Load local pages given extra configuration
		String pagePath = "";
		// getStringExtra returns null when the extra is absent and replaces the empty default,
		// which is why the check below tests both null and empty.
		Intent startingIntent = getIntent();
		if (startingIntent != null) {
			pagePath = startingIntent.getStringExtra ("com.telvoto.usanewspapers.NAVIGATION_PAGE");
		}
		// Load the resource
		if(pagePath != null && !pagePath.equals("") && isAssetSubPath(pagePath)) {
			webView.loadUrl ("file:///android_asset/Website210309" + pagePath);
		} else if (savedInstanceState != null) {
			// Restore the data
			webView.restoreState (savedInstanceState);
		} else {
			// Load the website
			webView.loadUrl (getString (R.string.Website210309_webview_content));
		}

		findViewById (R.id.contentLayout);
		WebViewLoadState loadState = WebViewLoadState.NONE;

		LifecycleTracker.onCreate();

		AppInitializer.init(this);

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Only id 0 is built here, by DialogHelper; any other id goes to the default Activity
		// handling, which returns null.
		switch(id) {
		case 0:
			dialog = DialogHelper.createDialog(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{

		// ActionBarHelper adds its own items to the same menu after the menu resource is inflated.
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		ActionBarHelper.addMenuItems (inflater, menu);

		// Kept so the progress indicator methods can swap its action view later.
		refreshMenuItem = menu.findItem(R.id.refresh);

		// If progress was requested before the menu existed, the indicator appears as soon as the
		// menu is built.
		if(showProgress) 
		{
			showProgressIndicator();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override     
	protected void onDestroy() {
		LifecycleTracker.onDestroyed();
		super.onDestroy();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed only when the WebView has history; otherwise the key goes to default
		// handling, which leaves the activity from the first page.
		boolean handled = false;

		//Move with back button if possible
		if(keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			handled = true;
		} else {
			handled = super.onKeyDown (keyCode, event);
		}

		return handled;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts true, so a refresh tap counts as handled even when webView is null.
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.refresh:
			if(webView != null)	
			{
				webView.reload();
			}
			break;
		default:
			// ActionBarHelper gets the first chance at other items, and super decides only when it
			// declines.
			if(!ActionBarHelper.handleItem(this, item)){
				handled = super.onOptionsItemSelected(item);
			}
			break;
		}
		return handled;
	}

	@Override
	protected void onPause() {
		// Tracking is recorded and flushed before super.onPause, then the WebView is paused and
		// cookie syncing stops until onResume.
		LifecycleTracker.recordPause();
		LifecycleTracker.flushPending();
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Managed dialogs are created once but prepared before each showing, so dialog 0 is
		// refreshed here every time.
		if (id == 0){
			DialogHelper.prepareDialog(dialog);
		}
	}

	/*
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() 
	{
		// The WebView resumes and cookie syncing restarts before the tracker is told.
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		LifecycleTracker.onResume(this);
	}    

	/**
	 * The activity's state and the WebView's are saved. onCreate restores the WebView's only when
	 * no local page extra applies.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The WebView writes its state into the same bundle that onCreate later receives.
		super.onSaveInstanceState(outState);
		// Save the webview's state
		webView.saveState(outState);                
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() 
	{
		// The mode resolved in onCreate is applied again on every start, not just the first.
		super.onStart();
		LifecycleTracker.onStart (this);
		// Update the actionbar mode
		ActionBarHelper.setMode(getSupportActionBar(), actionBarMode);
		// Track the activity
		Analytics.trackScreen (this, "Website");           

	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() 
	{
		// The tracker and analytics are notified only after super.onStop has run.
		super.onStop();
		LifecycleTracker.onStop();
		Analytics.end (this);            
	}

}
