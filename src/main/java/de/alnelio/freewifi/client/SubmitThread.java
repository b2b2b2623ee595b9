/*
 * Uploads the locally stored wifis not yet sent, on its own thread. It starts the service's
 * location tracker when present and fills in missing coordinates. Each record is posted through
 * one Client, and accepted ones are marked as transmitted and counted in count.
 */
package de.alnelio.freewifi.client;

import android.location.Location;
import android.util.Log;

import de.alnelio.freewifi.FreeWifiService;
import de.alnelio.freewifi.db.WiFiOpenHelper;

public class SubmitThread extends Thread {

	private static final String TAG = "FWSubmitThread";
	private FreeWifiService service;
	public int count = 0;
	
	public SubmitThread(FreeWifiService service) {
		this.service = service;
	}
	
	@Override
	public void run() {
		Log.d(TAG, "Background task started. Reading db and sending free wifis to server ...");
		
		// Waits once, up to 5 seconds, for the tracker to appear before checking again.
		if(service == null || service.locTracker == null){
			try {
				synchronized (this){
					wait(5000);
				}
			} catch (InterruptedException e) {
				Log.w(TAG, "wait interrupted", e);
			}
		}
		boolean trackerNotAvailable = (service == null || service.locTracker == null);
		if(trackerNotAvailable){
			Log.i(TAG, "After wait still no location tracker");
		} else {
			service.locTracker.start();
		}

		FreeWifi[] freeWifis = WiFiOpenHelper.loadNotTransmitted(service);
		Client client = new Client(service);
		for (FreeWifi freeWifi : freeWifis) {
			Log.d(TAG, "Sending " + freeWifi.getBssid());
			// 0,0 stands for no location; if the tracker gives none either, the record is sent
			// with 0,0.
			if(!trackerNotAvailable && freeWifi.getLat() == 0 && freeWifi.getLon() == 0){
				Location loc = service.locTracker.getLocationWait(300, (60 * 1000));
				if(loc != null){
					freeWifi.setLat(loc.getLatitude());
					freeWifi.setLon(loc.getLongitude());
				}
			}
			boolean b = client.postFreeWifi(freeWifi);
			if(b){
				count++;
				// Only accepted posts are marked, so failed ones stay unmarked.
				WiFiOpenHelper.setTransmitted(service, freeWifi.getBssid(), freeWifi.getStatus());
			}
		}
		if(!trackerNotAvailable){
			service.locTracker.stop();
		}
	}

}
