/*
 * Asks for the password of a wifi network and passes both to FreeWifiService to add the network as
 * free. Which newInstance builds the dialog fixes its mode, and the saved Bundle keeps that mode
 * across recreation. A tapped scan-list entry is added directly. The currently connected network
 * also gets Later and Never buttons, and before it is added, a background thread finds it again
 * through a fresh scan. The service comes from the hosting FreeWiFiActivity through a cast, so the
 * dialog can only be shown from that activity.
 */
package de.alnelio.freewifi.list;

import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.alnelio.freewifi.FWScanResult;
import de.alnelio.freewifi.FreeWifiService;
import de.alnelio.freewifi.R;
import de.alnelio.freewifi.client.FreeWifi;
import de.alnelio.freewifi.db.WiFiOpenHelper;

import java.util.Date;

public class AddWifiDialogFragment extends DialogFragment {
	private static final String TAG = "FWAddWifiDialogFragment";
	
	/**
	 * Network the dialog acts on; the constructor sets it on first creation, and onCreate sets it
	 * from the saved Bundle after recreation.
	 */
	private FWScanResult scanResult;
	/**
	 * True when built from a scan-list entry, false when offering the currently connected network;
	 * it selects the title, the visible buttons and the connect path.
	 */
	private boolean addFreeMode;
	
	public AddWifiDialogFragment(FWScanResult scanResult){
		this.scanResult = scanResult;
	}
	
	/**
	 * Used when the system recreates the fragment; onCreate then fills both fields from the saved
	 * state.
	 */
	public AddWifiDialogFragment() {
		super();
	}

	static AddWifiDialogFragment newInstance(FWScanResult sr) {
		AddWifiDialogFragment frag = new AddWifiDialogFragment(sr);
		frag.addFreeMode = true;
		return frag;
	}

	/**
	 * WifiInfo carries no capabilities, so the FWScanResult gets null for them; the connect path
	 * later builds a new result from a matching scan entry.
	 */
	static AddWifiDialogFragment newInstance(WifiInfo wifiInfo) {
		AddWifiDialogFragment frag = new AddWifiDialogFragment(
				new FWScanResult(wifiInfo.getSSID(), wifiInfo.getBSSID(), null));
		frag.addFreeMode = false;
		return frag;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState != null){
			scanResult = FWScanResult.createFromBundle(savedInstanceState);
			// The key must match the one written in onSaveInstanceState.
			addFreeMode = savedInstanceState.getBoolean("adddf.addFreeMode");
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		scanResult.putToBundle(outState);
		outState.putBoolean("adddf.addFreeMode", addFreeMode);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.add_free_wifi_dialog, container, false);

		// Read once when the view is built; the click handlers use this captured reference, so a
		// null here stays null for the life of the view.
		final FreeWifiService service = ((FreeWiFiActivity)getActivity()).getService();
		
		if(addFreeMode){
			getDialog().setTitle(R.string.add_free_wifi);
			v.findViewById(R.id.later_button).setVisibility(View.GONE);
			v.findViewById(R.id.never_button).setVisibility(View.GONE);
		}else{
			getDialog().setTitle(R.string.free_current_wifi);
			((Button) v.findViewById(R.id.later_button)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Records the time the user chose Later, keyed by BSSID, in the service's
					// remindLaterWifis map.
					service.fwModel.remindLaterWifis.put(scanResult.getBssid(), new Date().getTime());
					dismiss();
				}
			});
			((Button) v.findViewById(R.id.never_button)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Stores the network in the local database through WiFiOpenHelper, passing the
					// fixed value 13 as the last constructor argument.
					FreeWifi freeWifi = new FreeWifi(scanResult.getSsid(), scanResult.getBssid(), scanResult.getCapabilities(), 13);
					WiFiOpenHelper.addToDb(getActivity(), freeWifi);
					dismiss();
				}
			});
		}
		
		((TextView)v.findViewById(R.id.wifi_name)).setText(scanResult.getSsid());
		
		final Button b = ((Button) v.findViewById(R.id.connect_and_share_button));

		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final	String password = ((EditText)	v.findViewById(R.id.passwd))
						.getText().toString();

				final FreeWiFiActivity activity = (FreeWiFiActivity) getActivity();
				if (service == null) {
					Toast.makeText(getActivity(), 
							"Can not find background service, try restart the app.", Toast.LENGTH_SHORT).show();
					return;
				}
				
				if (addFreeMode) {
					// addFreeWifi returns whether the connection succeeded; on failure the dialog
					// stays open so another password can be tried.
					boolean connected = service.addFreeWifi(scanResult, password);
					if (!connected) {
						Toast.makeText(getActivity(), 
								"Can not connect, try different password.", Toast.LENGTH_SHORT).show();
					} else {
						dismiss();
					}
				}else{
					// Waits for a scan, so it runs off the UI thread; the dialog is dismissed
					// right after start, and the thread keeps using the activity and service
					// captured above.
					final Thread t = new Thread(){
						@Override
						public void run() {
							// Clears any result from an earlier search so only one found from now
							// on counts, then publishes the BSSID to look for, which is also the
							// object locked and waited on.
							service.lastScanResultSearch = null;
							service.searchBssid = scanResult.getBssid();
							synchronized (service.searchBssid) {
								// triggered while the lock is held, so the scan results can not notify before the wait
								activity.triggerWifiScan();
								try {
									Log.d(TAG, "Wait for scan results");
									if (service.lastScanResultSearch == null) { // a scan may have found it before the lock
										// Waits at most 60000 ms, one minute, for a notify on the
										// same object; an interrupt ends in the catch below.
										service.searchBssid.wait(60000);
									}
									// Gives up if nothing arrived in time or the result belongs to
									// a different access point.
									if (service.lastScanResultSearch == null
											|| !scanResult.getBssid().equals(service.lastScanResultSearch.BSSID)) {
										Log.w(TAG, "Not connected to "
												+ scanResult.getSsid()
												+ " anymore. Can not do connect.");
										service.searchBssid = null;
										return;
									}
								
									// Built from the matching scan entry instead of the
									// WifiInfo-based result, whose capabilities are null.
									boolean connected = service.addFreeWifi(new FWScanResult(service.lastScanResultSearch), password);
									if (!connected) {
										// Toasts must be shown on the UI thread, so the failure
										// message is posted there.
										activity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(activity, 
														"Can not connect, try different password.", Toast.LENGTH_SHORT).show();
											}
										});
									}
									service.searchBssid = null;
								} catch (InterruptedException e) {
									Log.e(TAG, "can not connect to network", e);
								}
							}
						}
					};
					t.start();
					dismiss();
				}
			}
		});
		
		return v;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling, for example with back or a tap outside, also removes the fragment.
		dismiss();
	}
}
