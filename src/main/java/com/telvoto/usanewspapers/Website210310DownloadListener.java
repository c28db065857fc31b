/*
 * Turns each WebView download into an ACTION_VIEW intent for its URL, started from Website210310.
 * The user agent, content disposition, MIME type and length go unused, and a missing viewer app is
 * swallowed.
 */
package com.telvoto.usanewspapers;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

/**
 * Website210310's download listener: a download is opened by whatever app views its URL, and
 * nothing happens when no app does.
 */
final class Website210310DownloadListener implements DownloadListener {

	final Website210310 website;

	Website210310DownloadListener(Website210310 website) {
		this.website = website;
	}

	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		try {
			website.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			// No app views it.
		}
	}
}
