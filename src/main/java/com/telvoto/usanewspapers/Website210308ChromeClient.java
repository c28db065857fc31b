/*
 * Hands a page's location request to DialogHelper.askForLocation, along with its origin and the
 * callback that must get the user's answer.
 */
package com.telvoto.usanewspapers;

import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

/**
 * Website210308's chrome client: asks the user whether a page may have the location.
 */
final class Website210308ChromeClient extends WebChromeClient {

	final Website210308 website;

	Website210308ChromeClient(Website210308 website) {
		this.website = website;
	}

	@Override
	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		// The superclass runs first, and the dialog then gives the answer through the callback.
		super.onGeolocationPermissionsShowPrompt(origin, callback);
		DialogHelper.askForLocation(website, origin, callback);
	}
}
