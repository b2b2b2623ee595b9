package de.alnelio.freewifi;

import android.os.Binder;

/** Binder handed to the activities bound to the {@link FreeWifiService}, which runs in the same process. */
public class LocalBinder extends Binder {
	private final FreeWifiService service;

	public LocalBinder(FreeWifiService service) {
		this.service = service;
	}

	public FreeWifiService getService() {
		return service;
	}
}
