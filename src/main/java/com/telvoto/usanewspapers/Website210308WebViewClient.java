package com.telvoto.usanewspapers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Website210308's web view client: the refresh spinner shows while a page loads, and mail and store
 * links are handed to other apps.
 */
final class Website210308WebViewClient extends WebViewClient {

	final Website210308 website;

	Website210308WebViewClient(Website210308 website) {
		this.website = website;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		website.hideProgressIndicator();
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if (url != null && url.startsWith("mailto:")) {
			website.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
		} else if (url != null && url.startsWith("market://")) {
			website.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} else if (url != null && url.startsWith("http://play.google.com/store/apps/")) {
			String marketUrl = "market://details?id=" + url.substring("http://play.google.com/store/apps/details?id=".length());
			website.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
		} else {
			website.showProgressIndicator();
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return false;
	}
}
