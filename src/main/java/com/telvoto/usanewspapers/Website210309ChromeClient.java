package com.telvoto.usanewspapers;

import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

/**
 * Website210309's chrome client: asks the user whether a page may have the location.
 */
final class Website210309ChromeClient extends WebChromeClient {

	final Website210309 website;

	Website210309ChromeClient(Website210309 website) {
		this.website = website;
	}

	@Override
	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		// The superclass handler runs first; the user's choice then reaches the page through the
		// callback.
		super.onGeolocationPermissionsShowPrompt(origin, callback);
		DialogHelper.askForLocation(website, origin, callback);
	}
}
