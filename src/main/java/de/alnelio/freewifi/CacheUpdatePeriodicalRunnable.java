/*
 * A periodically scheduled task that gets a location fix, runs a cache update thread for that
 * position and waits for it to finish. It then records how many wifis were added, or -1 if any
 * step fails.
 */
package de.alnelio.freewifi;

import android.location.Location;
import android.util.Log;

import de.alnelio.freewifi.client.CacheUpdateThread;

public class CacheUpdatePeriodicalRunnable implements Runnable {
	private static final String TAG = "FWCacheUpdatePeriodical";
	private final FreeWifiService service;

	public int updatedRowsInLastExecution = 0;

	public CacheUpdatePeriodicalRunnable(FreeWifiService service) {
		this.service = service;
	}

	@Override
	public void run() {
		try {
			service.locTracker.start();
			Log.d(TAG, "locTracker started");
			// If the returned location is null, l.getLatitude() throws and the outer catch records
			// -1.
			Location l = service.locTracker.getLocationWait(30, 0);
			service.locTracker.stop();

			CacheUpdateThread t = new CacheUpdateThread(service, false, null);
			t.setLocation(new double[] { l.getLatitude(), l.getLongitude() });
			t.start();
			try {
				// join blocks until the update thread ends, so getAddedWifis is read only after
				// the update has finished.
				t.join();
				updatedRowsInLastExecution = t.getAddedWifis();
			} catch (Exception e) {
				Log.e(TAG, "Error during CacheUpdate t.join()", e);
				updatedRowsInLastExecution = -1;
			}
		} catch (Exception e) {
			updatedRowsInLastExecution = -1;
			Log.e(TAG, "Error ", e);
		}
	}
}
