/*
 * Provides the shared options menu for the app's screens and starts or stops the service's
 * location tracker with the activity lifecycle. Subclasses supply the bound service through
 * getService. The static helpers let an activity that does not extend this class reuse the same
 * menu inflation and item routing.
 */
package de.alnelio.freewifi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import de.alnelio.freewifi.list.FreeWiFiActivity;
import de.alnelio.freewifi.map.FWMapActivity;
import de.alnelio.freewifi.stats.StatsActivity;

/**
 * Activity containing the options menu which can be used in all activities.
 */
public abstract class MenuActivity extends AppCompatActivity {
	private final static String TAG = "FWMenu";

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Delegates to the static helper so that both paths inflate the same menu.
		return handleCreateOptionMenu(menu, this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items the helper does not recognise fall through to the default handling.
		if (handleOptionsItemSelected(item, this))
			return true;

		return super.onOptionsItemSelected(item);
	}

	public static boolean handleCreateOptionMenu(Menu menu, AppCompatActivity activity) {
		// Inflate the menu; this adds items to the action bar if it is present.
		activity.getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}


	@Override
	protected void onResume() {
		super.onResume();

		// getService returns null until the service is bound; MyServiceConnection starts the
		// tracker itself once it connects.
		if (getService() != null)
			getService().locTracker.start();
	}


	@Override
	protected void onPause() {
		if (getService() != null)
			getService().locTracker.stop();
		else
			Log.w(TAG, "Service not found, can not stop location tracker");

		// The tracker is stopped before the superclass pause runs.
		super.onPause();
	}


	public void onServiceConnected() {
	}


	public static boolean handleOptionsItemSelected(MenuItem item, Context context) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		// Each known item starts its screen as a new activity from the given context.
		switch(id) {
			case R.id.List:
				context.startActivity(new Intent(context, FreeWiFiActivity.class));
				return true;
			case R.id.Map:
				context.startActivity(new Intent(context, FWMapActivity.class));
				return true;
			case R.id.Stats:
				context.startActivity(new Intent(context, StatsActivity.class));
				return true;
			case R.id.Info:
				context.startActivity(new Intent(context, InfoActivity.class));
				return true;
		}
		// Returning false lets the caller pass the item on to its own handling.
		return false;
	}


	public abstract FreeWifiService getService();

}
