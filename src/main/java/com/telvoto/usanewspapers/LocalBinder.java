/*
 * Binder that returns the Service it was built with. getService gives it as Service, so a client
 * casts it to the concrete type to reach that type's methods.
 */
package com.telvoto.usanewspapers;

import android.app.Service;
import android.os.Binder;

/**
 * The binder a service hands the clients that bind to it in the app's own process: it gives them
 * the service itself.
 */
final class LocalBinder extends Binder {
	private final Service service;

	LocalBinder(Service service) {
		this.service = service;
	}

	Service getService() {
		return service;
	}
}
