/*
 * Sends every download the WebView starts to another app as a VIEW intent on its URL; user agent,
 * disposition, MIME type and length are ignored.
 */
package com.telvoto.usanewspapers;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

/**
 * Website210309's download listener: a download is opened by whatever app views its URL, and
 * nothing happens when no app does.
 */
final class Website210309DownloadListener implements DownloadListener {

	final Website210309 website;

	Website210309DownloadListener(Website210309 website) {
		this.website = website;
	}

	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		try {
			// The intent carries no MIME type, so the app is chosen by the URL alone.
			website.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			// No app views it.
		}
	}
}
