package de.alnelio.freewifi;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

/**
 * On connect it keeps the local service, starts its location tracker and then notifies the
 * activity given to setActivity, if any.
 */
public class MyServiceConnection implements ServiceConnection {
	private static final String TAG = "FWServiceCon";
	public FreeWifiService mService;

	private MenuActivity activity;

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		Log.i(TAG, "connected service");
		// The service runs in our own process, so its binder can be
		// cast to the local binder class to access the service directly.
		mService = ((LocalBinder) service).getService();

		// start tracking locations
		mService.locTracker.start();

		if (activity != null)
			activity.onServiceConnected();
	}

	/**
	 * Can be null; then only the tracker is started on connect.
	 */
	public void setActivity(MenuActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0) {
	}
}
