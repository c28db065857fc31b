/*
 * Shows one web page in a WebView under an action bar, starting from a packaged asset page named
 * by an intent extra, the saved WebView history, or a default page from a string resource.
 * onCreate wires the WebView clients, settings and first page; the lifecycle methods then pause
 * and resume the WebView and cookie syncing and report each step to LifecycleTracker and
 * Analytics. Page loads drive a spinner on the menu's refresh item, which exists only after
 * onCreateOptionsMenu runs. Mail and store links go to other apps, and the back key walks WebView
 * history before leaving the screen.
 */
package com.telvoto.usanewspapers;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website210333 extends SherlockActivity {

	/**
	 * Set from the layout in onCreate; onKeyDown and onSaveInstanceState use it without a null
	 * check, so they rely on onCreate having run first.
	 */
	WebView webView;
	/**
	 * Stays null until onCreateOptionsMenu finds the refresh item, so spinner calls made before
	 * the menu exists do nothing.
	 */
	private MenuItem refreshItem;

	protected final void showProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
		}
	}

	protected final void hideProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
	}

	@Override
	public void onBackPressed() {
		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}

	private int pendingIndex = -1;
	private static ResourceHelper resourceHelper = new ResourceHelper();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.website210333);
		Analytics.init(this);

		// -1 means the mode has not been loaded yet; onStart applies the loaded value again on
		// each start.
		if (actionBarMode == -1) {
			actionBarMode = ActionBarHelper.loadMode(this);
		}
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.configure(actionBar, false, resourceHelper.getIcon(this, "button_grid"));
			ActionBarHelper.applyMode(actionBar, actionBarMode);
		}
		// Must come before onPause and onResume, whose CookieSyncManager.getInstance calls throw
		// IllegalStateException without it.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				super.onGeolocationPermissionsShowPrompt(origin, callback);
				DialogHelper.askForLocation(Website210333.this, origin, callback);
			}
		});
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				hideProgress();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Mail and store links are handed to other apps here, and the WebView stops
				// loading them; when no app takes one, it goes on and shows its own page for it.
				// The spinner appears only for other URLs.
				try {
					if (url != null && url.startsWith("mailto:")) {
						startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
						view.stopLoading();
					} else if (url != null && url.startsWith("market://")) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						view.stopLoading();
					} else if (url != null && url.startsWith("http://play.google.com/store/apps/details?id=")) {
						String marketUrl = "market://details?id=" + url.substring("http://play.google.com/store/apps/details?id=".length());
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
						view.stopLoading();
					} else {
						showProgress();
					}
				} catch (ActivityNotFoundException e) {
					// No app takes the link: the WebView goes on loading it.
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load every link itself, which is why mail and
				// store links are caught in onPageStarted instead.
				return false;
			}
		});

		final WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLightTouchEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webSettings.setDomStorageEnabled(true);
		// ECLAIR_MR1 is API level 7, so plugins are switched on from API level 8 up.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webSettings.setPluginState(WebSettings.PluginState.ON);
		}
		// The single zoomEnabled flag drives zoom controls, pinch zoom, overview mode and wide
		// viewport together.
		webSettings.setBuiltInZoomControls(zoomEnabled);
		webSettings.setSupportZoom(zoomEnabled);
		webSettings.setLoadWithOverviewMode(zoomEnabled);
		webSettings.setUseWideViewPort(zoomEnabled);
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					// No app views it.
				}
			}
		});

		String url = "";
		final Intent intent = getIntent();
		if (intent != null) {
			url = intent.getStringExtra("com.telvoto.usanewspapers.NAVIGATION_PAGE");
		}
		// A missing, empty or rejected page falls back to the saved history or, on a fresh start,
		// to the default page in the string resource.
		if (url == null || url.equals("") || !Website210308.isAssetSubPath(url)) {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				url = getString(R.string.Website210333_webview_content);
				webView.loadUrl(url);
			}
		} else {
			url = "file:///android_asset/Website210333" + url;
			webView.loadUrl(url);
		}

		findViewById(R.id.contentLayout);
		final WebViewLoadState loadState = WebViewLoadState.NONE;
		LifecycleTracker.onCreate();
		AppInitializer.init(this);
	}

	int actionBarMode = -1;
	boolean debugFlag = false;

	boolean showProgressOnCreate = false;
	boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 0:
			// Dialog id 0 is built by DialogHelper, and onPrepareDialog hands the same id back to
			// DialogHelper before each showing; other ids go to the superclass.
			dialog = DialogHelper.createDialog(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		ActionBarHelper.addMenuItems(inflater, menu);
		refreshItem = menu.findItem(R.id.refresh);
		if (showProgressOnCreate) {
			showProgress();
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
		// The back key first steps back through WebView history; only with no history left does
		// the activity's default back handling run.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				webView.reload();
			}
			return true;
		default:
			// Other items go to ActionBarHelper first and reach the superclass only when it
			// returns false.
			if (ActionBarHelper.handleItem(this, item)) {
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
	}

	// Invokes a no-argument WebView method by name, ignoring any failure.
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				// getMethod finds only public methods, so a WebView without a public onPause or
				// onResume on the device just ends the call quietly.
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException ignore) {
				// No-op
			} catch (IllegalAccessException ignore) {
				// No-op
			} catch (InvocationTargetException ignore) {
				// No-op
			}
		}
	}

	@Override
	protected void onPause() {
		LifecycleTracker.recordPause();
		LifecycleTracker.flushPending();
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 0:
			DialogHelper.prepareDialog(dialog);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resume mirrors onPause in reverse: superclass first, then the WebView, cookie sync, and
		// LifecycleTracker last.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		LifecycleTracker.onResume(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// onCreate restores the WebView history when no usable page extra is given.
		super.onSaveInstanceState(outState);
		webView.saveState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		LifecycleTracker.onStart(this);
		// Reapplies the mode loaded in onCreate each time the screen becomes visible; every
		// instance reports the screen as "Website".
		ActionBarHelper.setMode(getSupportActionBar(), actionBarMode);
		Analytics.trackScreen(this, "Website");
	}

	@Override
	protected void onStop() {
		super.onStop();
		LifecycleTracker.onStop();
		Analytics.end(this);
	}

}
