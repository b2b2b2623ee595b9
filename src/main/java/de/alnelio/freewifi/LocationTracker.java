package de.alnelio.freewifi;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Tracks the location of the device with the enabled location providers and lets background threads wait for a fix.
 */
public class LocationTracker implements LocationListener {
	private static final String TAG = "FWLocationTracker";
	private final LocationManager lm;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Location location;
	/** time in milliseconds when the newest fix arrived */
	private long locationTime;

	public LocationTracker(Context context) {
		lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Requests location updates from all enabled providers; may be called from any thread. */
	public void start() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (String provider : lm.getProviders(true)) {
					lm.requestLocationUpdates(provider, 0, 0, LocationTracker.this);
				}
			}
		});
	}

	/** Removes the location updates; may be called from any thread. */
	public void stop() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				lm.removeUpdates(LocationTracker.this);
			}
		});
	}

	/**
	 * @param maxAgeSeconds the newest fix is returned when it is at most this old
	 * @param timeoutMillis else wait this long for a newer fix (0: no wait)
	 * @return the fix or null if none came in time
	 */
	public synchronized Location getLocationWait(int maxAgeSeconds, long timeoutMillis) {
		long now = System.currentTimeMillis();
		long end = now + timeoutMillis;
		long oldest = now - maxAgeSeconds * 1000L;
		try {
			while (location == null || locationTime < oldest) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return null;
				}
				wait(left);
			}
		} catch (InterruptedException e) {
			Log.w(TAG, "wait for location interrupted", e);
			return null;
		}
		return location;
	}

	@Override
	public synchronized void onLocationChanged(Location loc) {
		location = loc;
		locationTime = System.currentTimeMillis();
		notifyAll();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
