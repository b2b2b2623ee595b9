/*
 * Runs in the background after a connection to a waiting wifi: it reports the connect to the
 * tracking client and tests open networks for working internet. Networks that pass are saved to
 * the database as free wifis. An open network that fails the check is recorded as checked non-free
 * and removed from the configured networks. Connections not started by the user are removed
 * afterwards too, and the shared FWModel is told that the check has ended.
 */
package de.alnelio.freewifi;

import android.net.wifi.WifiInfo;
import android.util.Log;

import de.alnelio.freewifi.client.Client;
import de.alnelio.freewifi.db.WiFiOpenHelper;

final class CheckAndSaveWifiThread extends Thread {
  static final String TAG = "FWCheckAndSaveThread";

	private final WaitingWifis.WaitingWifi found;
	private final FreeWifiService service;

	CheckAndSaveWifiThread(FreeWifiService s,
			WaitingWifis.WaitingWifi found) {
		this.service = s;
		this.found = found;
	}

	@Override
	public void run() {
		// Networks that are not open skip the internet check and keep this true, so they are saved
		// as well.
		boolean saveAsFreeWifi = true;
		Client.putTrackAsync(service, Client.TRACK_CONNECT_SUCCESS,
				found.scanResult.getBssid() + "," + found.initByUser);
    if (found.scanResult.isOpen()) {
      Log.d(TAG, "start checking internet");
      // isOnline is tested first, so the Client network check runs only when the service reports
      // being online.
      if (!service.isOnline() || !new Client(service).checkInternetConnection()) {
        saveAsFreeWifi = false;
        Log.d(TAG, "internet check failed or not online (" + service.isOnline() + ")");
        service.fwModel.checkedNonFreeOpenWifis.wifis.add(
            new WaitingWifis.WaitingWifi(found.scanResult, null, found.initByUser));
        // remove the currently connected wifi from the configured wifis
        removeWifiFromConfiguredNetworks();
      }
    } else {
      Log.d(TAG, "Not open (" + found.scanResult.isOpen() + ")");
    }
    if (saveAsFreeWifi) {
      Log.d(TAG, "new free wifi to save!");

      service.fwModel.wifiFree(found.scanResult.getBssid());

      // initial entry without location
      WiFiOpenHelper.addToDb(service, found.scanResult,
          found.password, null, WiFiOpenHelper.TRANSMITTED);
      // The result of this first wait is discarded; the location for the full entry comes from the
      // second call.
      service.locTracker.getLocationWait(0, 5000L);
      // full entry with location
      WiFiOpenHelper.addToDb(service, found.scanResult,
          found.password, service.locTracker.getLocationWait(0, 50000L), WiFiOpenHelper.NONE);
      service.setAllTransmitted(false);
    }
    if (!found.initByUser) {
      removeWifiFromConfiguredNetworks();
    } else {
      service.fwModel.userConnectionTerminated(found.scanResult.bssid);
    }
    // Reached on every path; it clears the model's checked wifi, marks it ready and lifts the
    // automatic connect block.
    service.fwModel.successfullyChecked(found.scanResult);
	}

  /**
   * Acts on whatever network is connected now, found by connection info rather than by found's
   * BSSID; a null connection info does nothing.
   */
  private void removeWifiFromConfiguredNetworks() {
    WifiInfo wifiInfo = service.wm.getConnectionInfo();
    if (wifiInfo != null) {
      service.wm.removeNetwork(wifiInfo.getNetworkId());
      service.wm.disconnect();
      service.wm.saveConfiguration();
    }
  }
}
