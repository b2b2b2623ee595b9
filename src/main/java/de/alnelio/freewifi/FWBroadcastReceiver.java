/*
 * Forwards system broadcasts to the service's FWModel. A connectivity change passes its
 * NetworkInfo to connectivityAction, a wifi network state change passes its detailed state to
 * networkStateChanged, and any other intent is only logged.
 */
package de.alnelio.freewifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

final class FWBroadcastReceiver extends BroadcastReceiver {
  private static final String TAG = "FWReceiv";
  private final FreeWifiService s;

  FWBroadcastReceiver(FreeWifiService s) {
    this.s = s;
  }

  @Override
  public void onReceive(Context c, Intent intent) {
    if (ConnectivityManager.CONNECTIVITY_ACTION.equals(
          intent.getAction())) {
      NetworkInfo info = intent.getParcelableExtra(
          ConnectivityManager.EXTRA_NETWORK_INFO);
      // A connectivity broadcast that carries no network info is ignored.
      if (info != null) {
        Log.d("FWService",
            "Received CONNECTIVITY_ACTION. connected: " + info.isConnected() +
            ", type: " + info.getTypeName() +
            ", wifi enabled: " + s.wm.isWifiEnabled());
        s.fwModel.connectivityAction(info);
      }
    } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
      NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
      NetworkInfo.DetailedState detailedState = networkInfo.getDetailedState();
      Log.d(TAG, String.format("Wifi NETWORK_STATE_CHANGED_ACTION " +
        "state: %s" +
        ", Supplicant State: %s", detailedState, s.wm.getConnectionInfo().getSupplicantState()));
      // networkStateChanged ends with updateState, so the model's State is recomputed on every
      // wifi state change.
      s.fwModel.networkStateChanged(detailedState);
    } else {
      Log.e("FWService", "Received unexpected intent " + intent.toString());
    }
  }

}
