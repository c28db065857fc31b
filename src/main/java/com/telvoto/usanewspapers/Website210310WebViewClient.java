/*
 * Follows each WebView load for Website210310. No URL is taken away from the WebView, so each one
 * reaches onPageStarted. There, mail and store links go to other apps and their load is stopped,
 * while any other URL, null included, shows the progress indicator. onPageFinished hides it again,
 * and both callbacks use the one activity passed in.
 */
package com.telvoto.usanewspapers;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Website210310's web view client: the refresh spinner shows while a page loads, and mail and store
 * links are handed to other apps. The WebView then stops loading them; when no app takes one, it
 * goes on and shows its own page for it.
 */
final class Website210310WebViewClient extends WebViewClient {

	final Website210310 website;

	Website210310WebViewClient(Website210310 website) {
		this.website = website;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		website.hideProgressIndicator();
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// Because stopLoading follows startActivity, a missing app makes the exception skip the
		// stop, and the indicator stays hidden for that link.
		try {
			if (url != null && url.startsWith("mailto:")) {
				website.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
				view.stopLoading();
			} else if (url != null && url.startsWith("market://")) {
				website.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				view.stopLoading();
			} else if (url != null && url.startsWith("http://play.google.com/store/apps/details?id=")) {
				String marketUrl = "market://details?id=" + url.substring("http://play.google.com/store/apps/details?id=".length());
				website.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
				view.stopLoading();
			} else {
				website.showProgressIndicator();
			}
		} catch (ActivityNotFoundException e) {
			// No app takes the link: the WebView goes on loading it.
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// False keeps every load in the WebView, which is what lets onPageStarted see mail and
		// store links at all.
		return false;
	}
}
