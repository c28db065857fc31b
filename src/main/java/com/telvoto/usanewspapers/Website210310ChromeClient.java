/*
 * Answers a page's request for the location by running the base WebChromeClient handler first and
 * then passing the activity, the origin and the WebView's callback to DialogHelper.askForLocation.
 */
package com.telvoto.usanewspapers;

import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

/**
 * Website210310's chrome client: asks the user whether a page may have the location.
 */
final class Website210310ChromeClient extends WebChromeClient {

	final Website210310 website;

	Website210310ChromeClient(Website210310 website) {
		this.website = website;
	}

	@Override
	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		super.onGeolocationPermissionsShowPrompt(origin, callback);
		DialogHelper.askForLocation(website, origin, callback);
	}
}
