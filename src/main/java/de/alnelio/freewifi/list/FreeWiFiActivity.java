/*
 * Runs the main screen. It lists the wifi networks found by scans, marks the connected one, and
 * shows FreeWifiService's state in a status line and the nearest known free wifi in a footer.
 * onCreate starts and binds the service. MyServiceConnection then stores the service, sets
 * isServiceReady, and starts location tracking and a cache update. Work that needs the service,
 * such as syncViewWithService and the add-current-wifi and rating dialogs, returns early until
 * that flag is set, so it is called both from onResume and from onServiceConnected. Tapping a list
 * entry opens AddWifiDialogFragment for networks not marked free and ConnectWifiDialogFragment for
 * free ones.
 */
package de.alnelio.freewifi.list;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import de.alnelio.freewifi.FWScanResult;
import de.alnelio.freewifi.FreeWifiService;
import de.alnelio.freewifi.LocalBinder;
import de.alnelio.freewifi.MenuActivity;
import de.alnelio.freewifi.R;
import de.alnelio.freewifi.WelcomeActivity;
import de.alnelio.freewifi.client.FreeWifi;
import de.alnelio.freewifi.db.FreeWiFiMatcherList;
import de.alnelio.freewifi.db.GeoCache;
import de.alnelio.freewifi.db.WiFiOpenHelper;
import de.alnelio.freewifi.map.FWMapActivity;
import de.alnelio.wifi.ConfigurationSecurities;

import java.util.ArrayList;
import java.util.Date;

public class FreeWiFiActivity extends MenuActivity {
	private static final String WELCOME_SCREEN_SHOWN = "welcomeScreenShown";
	public static final String RATING_DIALOG_SHOWN = "ratingDialogShown";
	public static final String TAG_PREFIX = "FW";
	private static final String TAG = TAG_PREFIX + "Activity";
	/**
	 * Holds the bound service in mService; getService reads it, and it is null until
	 * onServiceConnected runs.
	 */
	private MyServiceConnection mConnection;
	/**
	 * True from onStart or onResume until onPause or onStop; syncViewWithService skips the status
	 * update while it is false.
	 */
	private boolean isVisible;
	private WifiListAdapter wifiListAdapter;
	/**
	 * Set only through setServiceReady, which onServiceConnected calls; it guards the status sync
	 * and both dialog checks.
	 */
	private boolean isServiceReady = false;
	/**
	 * Kept as a field so the No button's listener can dismiss the dialog it belongs to.
	 */
	AlertDialog alert;

	public boolean isVisible() {
		return isVisible;
	}

	public void setServiceReady(boolean isServiceReady) {
		this.isServiceReady = isServiceReady;
		if (isServiceReady) {
			syncViewWithService();
		}
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Override
	public void onCreate(Bundle savedInstanceState) {

		Log.w(TAG, "CREATE");

        // Only needs the WifiManager from the application context, so it can run before
        // super.onCreate and before the layout is set.
        triggerWifiScan();
        
		super.onCreate(savedInstanceState);

        // The permission request is asynchronous, with request code 12345; onCreate goes on
        // without waiting for the user's answer.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    12345);
        }

        setInstallTime();
		isVisible = false;
		setContentView(R.layout.main);
		TextView serviceStatus = (TextView) findViewById(R.id.status);
		ComponentName cn = new ComponentName(this.getPackageName(),
				FreeWifiService.class.getName());
		// Starting as well as binding keeps the service running after unbindService in onDestroy,
		// unless it stops itself; startService returns null when no such service exists.
		if (startService(new Intent().setComponent(cn)) == null) {
			Log.e(TAG, "could not start service");
		}

		Intent i = new Intent(this, FreeWifiService.class);
		mConnection = new MyServiceConnection(this);
		// BIND_AUTO_CREATE creates the service if needed; the binder arrives later in
		// MyServiceConnection.onServiceConnected, not here.
		boolean success = bindService(i, mConnection, Context.BIND_AUTO_CREATE);
		if (!success) {
			serviceStatus.setText(R.string.no_service);
		}
		
		ListView list = (ListView) findViewById(R.id.wifi_list);
		wifiListAdapter = new WifiListAdapter(this);
		list.setAdapter(wifiListAdapter);

		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FWScanResult sl = (FWScanResult) parent.getItemAtPosition(position);
				Log.i(TAG, "clicked: " + sl.toString());

				// Entries not marked free open the add dialog with a password field; free ones
				// only ask the user to confirm the connect.
				if (!sl.isFree) {
					DialogFragment dialog = AddWifiDialogFragment.newInstance(sl);
					dialog.show(getSupportFragmentManager(), "dialog");
				} else {
					DialogFragment dialog = ConnectWifiDialogFragment.newInstance(sl);
					dialog.show(getSupportFragmentManager(), "dialog");
				}
			}
		});
		
		findViewById(R.id.footer_layout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(FreeWiFiActivity.this, FWMapActivity.class);
				startActivity(i);
			}
		});
	}

	/**
	 * Records the first-run time once; later calls return early, so INSTALL_TIME_LONG keeps the
	 * original value used by the rating and add-wifi checks.
	 */
	private void setInstallTime() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		if(pref.contains("INSTALL_TIME_LONG")){
			return;
		}
		Editor e = pref.edit();
		Date install = new Date();
		e.putLong("INSTALL_TIME_LONG", install.getTime());
		e.commit();
	}

	/**
	 * Starts WelcomeActivity on each resume until WELCOME_SCREEN_SHOWN is true; this class only
	 * reads that preference.
	 */
	private void showWelcomeScreen() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		boolean shown = pref.getBoolean(WELCOME_SCREEN_SHOWN, false);
		if (Boolean.valueOf(shown)) {
			return;
		}

		startActivity(new Intent(this, WelcomeActivity.class));
	}

	/**
	 * Scan results arrive asynchronously; AddWifiDialogFragment calls this while holding its
	 * search lock so a result cannot arrive before it starts waiting.
	 */
	public void triggerWifiScan() {
		Log.d(TAG, "wifi scan triggered");
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifiManager.startScan();
	}

	@Override
	protected void onStart() {
		super.onStart();
		isVisible = true;
		
		Log.w(TAG, "Start");
		// Does nothing until the service is bound and ready.
		syncViewWithService();
		checkLocationProviders();
	}

	// check whether network-based providers are available,
	// to download the list of free wifis
	private void checkLocationProviders() {
		LocationManager service = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Without the network location provider, a non-cancelable dialog offers to open the system
		// location settings with request code 1; No just closes it.
		boolean enabled = service.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		
		if (!enabled) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("FreeWiFi needs your location to download free WiFis in your region.\n\nDo you want to enable location from WiFis now?")
					.setCancelable(false)
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS); 
									startActivityForResult(intent, 1);
								}
							})
					.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							alert.dismiss();
						}
					});
			alert = builder.create();

			alert.show();
		}

	}

	@Override
	protected void onResume() {
		Log.w(TAG, "Resume");
		super.onResume();
		isVisible = true;
		NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes the notification with id 0 once the user is looking at the list.
		nm.cancel(0);

		showWelcomeScreen();
		triggerWifiScan();
		handleGooglePlayService();
		syncViewWithService();
		checkShowRatingDialog();
		checkConnectedToUnfreeWifi();

		if (getService() != null) {
			// If the device is offline and fewer than 5 free wifis are cached, the explanation
			// text tells the user so.
			if (!getService().isOnline() && WiFiOpenHelper.getAmountCachedWifis(getService()) < 5) {
				((TextView)findViewById(R.id.explain)).setText(R.string.list_explain);
			}
			getService().fwModel.unblock();
		}
		
		resumeFooter();
	}

	private void resumeFooter() {
		if(getService() != null){
			new Thread(){
				@Override
				public void run() {
					super.run();
					// A blocking lookup, which is why this runs on its own thread; a null location
					// leaves the footer unchanged.
					Location loc = getService().locTracker.getLocationWait(10*60, 10000);
					if(loc == null){
						// no location available
						return;
					}
					
					final double dist = 15;//km
					// The box extends 15 km each way from the current position, about 30 km by 30
					// km; the longitude delta takes the latitude because a degree of longitude
					// shrinks toward the poles.
					double deltaLat = GeoCache.kmInLat(dist);
					double deltaLon = GeoCache.kmInLon(loc.getLatitude(), dist);
					
					LatLng northeast = new LatLng(loc.getLatitude()+deltaLat, loc.getLongitude()+deltaLon);
					LatLng southwest = new LatLng(loc.getLatitude()-deltaLat, loc.getLongitude()-deltaLon);
					LatLngBounds box = new LatLngBounds(southwest, northeast);
					
					// Only the first returned entry is measured; dist2FreeWifi stays -1 when the
					// box holds none.
					FreeWifi[] freeWifisInBox = WiFiOpenHelper.loadFreeWifiInBox(FreeWiFiActivity.this, box, 1, true);
					double dist2FreeWifi = -1;
					if(freeWifisInBox.length > 0){
						Location freeWifiLoc = new Location("GPS");
						freeWifiLoc.setLatitude(freeWifisInBox[0].getLat());
						freeWifiLoc.setLongitude(freeWifisInBox[0].getLon());
						float distance = loc.distanceTo(freeWifiLoc);
						
						// Location.distanceTo returns metres, converted here to km, e.g. 2345 m
						// becomes 2.345.
						dist2FreeWifi = distance/1000d;
					}
					
					final Resources res = getResources();
					final double distance = dist2FreeWifi;
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							TextView footer = (TextView)findViewById(R.id.footer);
							// Picks the unit: 2.345 is shown in km, 0.05 in m as 50, 0.004 as 10 m
							// because of the 10 m floor, and -1 as no free wifi.
							if(distance >= 0.1){
								footer.setText(String.format(res.getString(R.string.next_wifi), distance, "km"));
							}else if(distance < 0.1 && distance >= 0){
								double m = Math.max(distance*1000d, 10);
								footer.setText(String.format(res.getString(R.string.next_wifi), m, "m"));
							}else{
								footer.setText(R.string.no_free_wifi);
							}
						}
					});
				}
			}.start();
		}
	}

	/**
	 * Shows the Play Services error dialog, with request code 69, when one is available, otherwise
	 * a plain OK dialog; the result code is logged in every case.
	 */
	private void handleGooglePlayService() {
		// Check if Google Play Services is available

		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (result != ConnectionResult.SUCCESS) {
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(result, this, 69);
			if(dialog != null){
				dialog.show();
			}else{
				showOkDialogWithText(this, "Something went wrong. Please make sure that you have the Play Store installed and that you are connected to the internet. Contact developer with details if this persists.");
			}
		}
		Log.d("GooglePlayServicesUtil Check", "Result is: " + result);
	}

	public static void showOkDialogWithText(Context context, String text) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setMessage(text);
		builder.setCancelable(true);
		builder.setPositiveButton("OK", null);

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Offers the current network for sharing only when the service is ready and reports a
	 * connection to a non-free wifi, the welcome screen was seen, and the app was installed more
	 * than an hour ago.
	 */
	private void checkConnectedToUnfreeWifi() {
		if (!isServiceReady) {
			Log.d(TAG, "Service not ready, no dialog.");
			return;
		}
		
		boolean isConnToKnownWifi = getService().fwModel.isConnectedToUnfreeWifi();
		if (!isConnToKnownWifi) {
			return;
		}
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		boolean welcomeShown = pref.getBoolean(WELCOME_SCREEN_SHOWN, false);
		if(!Boolean.valueOf(welcomeShown)){
			return;
		}
		long install = pref.getLong("INSTALL_TIME_LONG", 0l);
		Date now = new Date();
		// 1 h delay: only if installation dates back longer than 1 h
		if(now.getTime()-install <= 1000*60*60){
			return;
		}
		
		// Non-add mode: the dialog shows Later and Never buttons and looks the network up again by
		// BSSID before connecting.
		AddWifiDialogFragment frag = AddWifiDialogFragment.newInstance(getService().getActiveWifiInfo());
		frag.show(getSupportFragmentManager(), "dialog");
	}

	private void checkShowRatingDialog() {
		if (!isServiceReady) {
			Log.d(TAG, "Service not ready, no dialog.");
			return;
		}
		
		if(!getService().isOnline()){
			return;
		}
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		Long date = pref.getLong(RATING_DIALOG_SHOWN, 0L);
		long install = pref.getLong("INSTALL_TIME_LONG", 0l);
		Date now = new Date();
		// 5*24*60*60*1000 = 432,000,000 ms fits in an int, so the product does not overflow.
		boolean longrunning = (now.getTime()-install) > 5*24*60*60*1000;
		// RATING_DIALOG_SHOWN defaults to 0, so with no stored time the dialog is due; a stored
		// time later than now postpones it.
		boolean rateDate = date < now.getTime();
		if (longrunning && rateDate) {
			DialogFragment dialog = new ShowRatingDialogFragment();
			dialog.show(getSupportFragmentManager(), "dialog");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		isVisible = false;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		isVisible = false;
	}
	
	@Override
	protected void onDestroy() {
		// Pairs with bindService in onCreate; the started service is not stopped here.
		unbindService(mConnection);
		super.onDestroy();
	}

	/**
	 * Status text priority: a network being connected, else one being checked, else the model's
	 * general state string.
	 */
	public void syncViewWithService() {
		Log.d(TAG, "sync called");
		if (!isServiceReady) {
			return;
		}
			
		if (!isVisible) {
			return;
		}
		Log.d(TAG, "sync executed");
		TextView status = (TextView) findViewById(R.id.status);

		// isServiceReady is only set after mService is assigned, so mService is non-null here.
		String connectingWifiName = mConnection.mService.fwModel.getCurrentlyConnectingWifiName();
		if (connectingWifiName != null) {
			status.setText("Connecting with \""+connectingWifiName+"\" ...");
		} else {
			connectingWifiName = mConnection.mService.fwModel.getCurrentlyCheckingWifiName();
			if (connectingWifiName == null) {
				String status2 = getResources().getString(mConnection.mService.fwModel.getStateStringId());
				status.setText(status2);
			} else {
				status.setText("Checking \""+connectingWifiName+"\" ...");
			}
		}
	}

	@Override
	public FreeWifiService getService() {
		return mConnection.mService;
	}
	
	/**
	 * Inner class, so it also reaches FreeWiFiActivity.this directly next to the activity field,
	 * which refers to the same instance.
	 */
	final class MyServiceConnection implements ServiceConnection {
		private FreeWiFiActivity activity;
		
		public MyServiceConnection(FreeWiFiActivity freeWiFiActivity) {
			this.activity = freeWiFiActivity;
		}

		public FreeWifiService mService;

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
    		// Assigned before setServiceReady, since that call runs syncViewWithService, which
    		// reads mService.
    		mService = ((LocalBinder) service).getService();
    		activity.setServiceReady(true);
    		mService.setActivity(activity);
    		
    		mService.locTracker.start();
    		
    		// Same offline check as onResume, with a literal message instead of the string
    		// resource.
    		if(!FreeWiFiActivity.this.getService().isOnline() && WiFiOpenHelper
    				.getAmountCachedWifis(FreeWiFiActivity.this.getService()) < 5){
    			((TextView)findViewById(R.id.explain))
    					.setText("Now there are no free wifis downloaded.\nPlease connect to the Internet so the " +
    							"closest free wifis to you can be downloaded.");
    		}
    		// download a fresh cache of nearby free wifis
    		mService.startCacheUpdateNow(activity, false, false);

    		// Repeats the onResume checks, which returned early if the service was not yet bound.
    		checkConnectedToUnfreeWifi();
    		checkShowRatingDialog();
    		triggerWifiScan();
    		resumeFooter();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Removes the activity reference from the service; mService itself is kept.
			mService.setActivity(null);
		}
	}

	/**
	 * A null or empty result clears the list; otherwise at most one entry, the first whose BSSID
	 * equals the connected network's, is flagged isConnected, and only when the supplicant state
	 * is COMPLETED.
	 */
	public void updateVisibleWlans(FreeWiFiMatcherList scanResults) {
		// mark the currently connected wifi and show the list
		if (scanResults != null && scanResults.fWscanResults.size() != 0) {
			ConfigurationSecurities.newInstance();
			
			WifiInfo currentWifi = mConnection.mService.getActiveWifiInfo();
			if (currentWifi != null && currentWifi.getBSSID() != null) {
				SupplicantState supplicant = currentWifi.getSupplicantState();
				if (SupplicantState.COMPLETED.equals(supplicant)) {
					// connected to a wifi - we do a lookup now for the entry that equals the known bssid		
					for (FWScanResult item: scanResults.fWscanResults) {
						if (item.getBssid().equals(currentWifi.getBSSID())) {
							item.isConnected = true;
							break;
						}
					}
				}
			}
			
			// Hands the whole list, flagged or not, to the adapter.
			wifiListAdapter.setWifis(scanResults.fWscanResults);
		} else {
			wifiListAdapter.setWifis(new ArrayList<FWScanResult>());
		}
	}
}
