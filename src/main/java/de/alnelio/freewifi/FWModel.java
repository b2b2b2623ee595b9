/*
 * Holds the shared wifi state for the service and its activity, and controls when automatic
 * connection attempts may start. Broadcast handlers call connectivityAction and
 * networkStateChanged. These update internet availability, the readiness flag for open wifi checks
 * and the overall State, and push changes to a visible activity on its UI thread. Automatic checks
 * and user connects set automaticConnectBlocked and start a timer thread that may lift it;
 * successfullyChecked, connectErrorOpenWifiCheck and userConnectionTerminated lift it too. Scan
 * results are matched lazily: while the activity is hidden the list is marked out of sync and
 * rebuilt on the next getMatchedList.
 */
package de.alnelio.freewifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import de.alnelio.freewifi.db.FreeWiFiMatcherList;
import de.alnelio.wifi.Wifi;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * State for the FreeWiFi service and activity.
 */
public class FWModel {

  /**
   * Coarse status set by updateState: wifi off, connected to a wifi, or enabled but not connected.
   */
  public static enum State {CONNECTED_WIFI , WIFI_DISABLED, SEARCHING};

  private final static String TAG = "FWModel";
  /** Milliseconds to hold back new connection requests (e.g. auto-connect)
   * when user requests to connect to a particular wlan. */
  private static final int
    HUMAN_WIFI_CONNECT_EXCLUSIVE_TRY_TIMEOUT = 20000;

  /** Milliseconds to wait before removing the exclusive lock on an automatic
   * scan event like {@link FWModel#startCheckingWifi}. */
  private static final int OPEN_WIFI_CHECK_EXCLUSIVE_TRY_TIMEOUT = 5000;

  /**
   * Null until the first updateState call; until then getStateStringId returns the unknown status
   * string.
   */
  State state;

  /** Has the local matcher list been updated?
   */
  private boolean inSync;
  /**
   * Changed through setHasInternet, so that a switch to true starts transmitting free wifis.
   */
  private boolean hasInternet;

  /**
   * Maps a BSSID to the time in milliseconds at which it was marked; read by isRemindLater.
   */
  public HashMap<String, Long> remindLaterWifis;
  /**
   * Open wifis whose internet check or connect failed, filled by CheckAndSaveWifiThread and by
   * addConnectFailed.
   */
  public WaitingWifis checkedNonFreeOpenWifis;
  /**
   * Connections awaiting a check; isConnectedToUnfreeWifi looks here for entries younger than
   * 30000 ms.
   */
  WaitingWifis waitingWifis;

  FreeWiFiMatcherList matchedList;
  private FreeWifiService service;

  /** The wifi currently being checked, or null. */
  private FWScanResult currentlyCheckingWifi;
  /**
   * Target of a user-initiated connection, cleared by userConnectionTerminated when the BSSID
   * matches.
   */
  private FWScanResult currentlyConnectingWifi;

  /** Is FWService ready for the next open wifi check? */
  boolean readyForOpenWifiCheck;

  /** Blocks automatic connection attempts while a check or a user
   * initiated connection is in progress. */
  boolean automaticConnectBlocked;
  private WifiManager wm;

  public FWModel(WifiManager wifiManager, FreeWifiService freeWifiService) {
    service = freeWifiService;
    wm = wifiManager;
    checkedNonFreeOpenWifis = new WaitingWifis();
    waitingWifis = new WaitingWifis();
    remindLaterWifis = new HashMap<String, Long>();
    // Matched from the scan results available at construction; inSync is set to true, so the first
    // getMatchedList returns this list without rematching.
    matchedList = new FreeWiFiMatcherList(
        wifiManager.getScanResults(), freeWifiService);
    inSync = true;

    ConnectivityManager cm = (ConnectivityManager)
      freeWifiService.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = cm.getActiveNetworkInfo();
    // No active network counts as no internet.
    hasInternet = (null != info) && info.isConnected();
    WifiInfo wifiInfo = wifiManager.getConnectionInfo();

    readyForOpenWifiCheck = true;
    automaticConnectBlocked = false;

    // Any supplicant state other than the four idle ones listed means a connection is under way or
    // established, so the model starts as not ready for an open wifi check.
    if (null != wifiInfo && null != wifiInfo.getSupplicantState()) {
      SupplicantState sState = wifiInfo.getSupplicantState();
      // Other possible states:
      // ASSOCIATED, ASSOCIATING, COMPLETED, FOUR_WAY_HANDSHAKE, GROUP_HANDSHAKE, INVALID
      if (! (
            sState.equals(SupplicantState.DISCONNECTED) ||
            sState.equals(SupplicantState.DORMANT) ||
            sState.equals(SupplicantState.SCANNING) ||
            sState.equals(SupplicantState.UNINITIALIZED)
            )) {
        this.readyForOpenWifiCheck = false;
      }
    }
  }

  /** Indicate that this device has a working connection to the internet.
   */
  void setHasInternet(boolean hasInternet) {
    // Only a change is acted on, so transmission starts once for each switch from false to true.
    if (this.hasInternet != hasInternet) {
      Log.d(TAG, "hasInternet: " + hasInternet);
      this.hasInternet = hasInternet;
      if (hasInternet) {
        service.startTransmittingFreeWifi();
      }
    }
  }

  /** @return Does this device have a working connection to the internet? */
  boolean hasInternet() {
    return hasInternet;
  }

  /**
   * Derives the State from the WifiManager and the service. While connected it calls
   * onWifiConnected on every update, not only on a change, but the view is resynced only when the
   * State changed and an activity exists.
   */
  void updateState() {
    State old  = state;
    if (!wm.isWifiEnabled()) {
      state = State.WIFI_DISABLED;
    } else if (service.isConnected()) {
      WifiInfo wifiInfo = wm.getConnectionInfo();
      service.onWifiConnected(wifiInfo);

      state = State.CONNECTED_WIFI;
    } else {
      state = State.SEARCHING;
    }
    if (old != state && service.getActivity() != null) {
      Log.i(TAG, "state updated to " + state);
      syncViewWithService();
    }
  }

  /**
   * Maps the State to a status string resource; a null state falls through to the unknown string.
   */
  public int getStateStringId() {
    if (State.CONNECTED_WIFI == state) {
      return R.string.status_wifi_connected;
    } else if (State.SEARCHING == state) {
      return R.string.status_wifi_search;
    } else if (State.WIFI_DISABLED == state) {
      return R.string.status_wifi_off;
    }
    return R.string.status_unknown;
  }

  /** Checks whether {@code bssid} was put on the remind later list within the
   * last day; currently always reports false.
   */
  public boolean isRemindLater(String bssid) {
    if (remindLaterWifis.containsKey(bssid)) {
      // Age of the entry in milliseconds; 86400000 ms is 24 × 60 × 60 × 1000, one day.
      long diff = new Date().getTime() - remindLaterWifis.get(bssid);
      if (diff < 86400000L) {
        return false;
      }
    }
    return false;
  }

  /**
   * Return true if the connected wifi is known to be unfree and no recent
   * waiting entry exists for it.
   */
  public boolean isConnectedToUnfreeWifi() {

    // Reports unfree only if the service says so and no waiting entry for the connected BSSID was
    // created in the last 30000 ms, so a connection that is still being checked is not reported as
    // unfree.
    WifiInfo wifiInfo = wm.getConnectionInfo();
    boolean connectedToUnfreeNetwork = false;
    if (service.isConnected()) {
      WaitingWifis.WaitingWifi latestRegardingConnected = null;
      long now = (new Date()).getTime();
      for (WaitingWifis.WaitingWifi w : getWaitingWifis().wifis) {
        // Keeps the newest matching entry, although below it only matters whether any entry was
        // found.
        if (now - w.createdTime < 30000 &&
            w.scanResult.getBssid().equals(wifiInfo.getBSSID()) &&
            (latestRegardingConnected == null ||
              latestRegardingConnected.createdTime < w.createdTime)) {
          latestRegardingConnected = w;
        }
      }
      if (latestRegardingConnected == null &&
          service.isUnfreeNetwork(
            wifiInfo.getBSSID(), wifiInfo.getNetworkId())) {
        connectedToUnfreeNetwork = true;
      }
    }
    return connectedToUnfreeNetwork;
  }

  /**
   * Blocks automatic connects, records the wifi as the one being checked and marks the model not
   * ready. The helper thread sleeps 5000 ms, then lifts the block only if the wifi being checked
   * still has this bssid. If successfullyChecked or connectErrorOpenWifiCheck ran in the meantime,
   * they have already lifted it.
   */
  public synchronized void startCheckingWifi(
      final FWScanResult openAndNonFreeSR) {

    automaticConnectBlocked = true;
    new Thread() {
      @Override
      public void run() {
        try {
          sleep(OPEN_WIFI_CHECK_EXCLUSIVE_TRY_TIMEOUT);
        } catch (InterruptedException e) {
          Log.e(TAG, "", e);
        }
        if (currentlyCheckingWifi != null && currentlyCheckingWifi.bssid ==
            openAndNonFreeSR.bssid) {
          automaticConnectBlocked = false;
        }
      }
    }.start();
    currentlyCheckingWifi = openAndNonFreeSR;
    setReadyForOpenWifiCheck(false);
  }

  /**
   * Acts only when the value changes. Switching to not ready is always applied. Switching to ready
   * is skipped while automaticConnectBlocked is set. Otherwise a wifi still marked as being
   * checked is recorded as a failed connect and removed from the configured networks before the
   * flag is set.
   */
  private synchronized void setReadyForOpenWifiCheck(
      boolean readyForOpenWifiCheck) {
    if (this.readyForOpenWifiCheck && !readyForOpenWifiCheck) {
	    Log.d(TAG, "Switch to NOT READY for open wifi check");
      this.readyForOpenWifiCheck = readyForOpenWifiCheck;
      syncViewWithService();

    } else if (!this.readyForOpenWifiCheck && readyForOpenWifiCheck) {
	    Log.d(TAG, "Switch to READY for open wifi check, blocked? " +
          automaticConnectBlocked);

      if (!automaticConnectBlocked) {
        if (currentlyCheckingWifi != null) {
          checkedNonFreeOpenWifis.addConnectFailed(currentlyCheckingWifi);
          Wifi.removeWifiFromConfiguredNetworks(service, service.wm,
            currentlyCheckingWifi.bssid);
        }
        currentlyCheckingWifi  = null;
        this.readyForOpenWifiCheck = readyForOpenWifiCheck;
        syncViewWithService();
      }
    }
  }

  /**
   * Ends a check whichever result is passed in: it clears the checked wifi, marks the model ready
   * and lifts the block.
   */
  public synchronized void successfullyChecked(FWScanResult scanResult) {
    currentlyCheckingWifi  = null;
    readyForOpenWifiCheck = true;
    automaticConnectBlocked = false;
    syncViewWithService();
  }

  /**
   * Records the checked wifi as a failed connect; unlike setReadyForOpenWifiCheck, it neither
   * clears currentlyCheckingWifi nor removes the network.
   */
  public synchronized void connectErrorOpenWifiCheck(
      String bssid) {
    if (currentlyCheckingWifi != null) {
      checkedNonFreeOpenWifis.addConnectFailed(
        currentlyCheckingWifi);
    }
    readyForOpenWifiCheck = true;
    automaticConnectBlocked = false ;
    syncViewWithService();
  }

  /**
   * A user connect takes over: any automatic check in progress is dropped and its network removed.
   * Automatic connects stay blocked until userConnectionTerminated runs for this wifi. The timer
   * thread calls it after 20000 ms, and CheckAndSaveWifiThread may call it earlier.
   */
  public synchronized void userConnectionInitialized(final FWScanResult wifi) {
    if (null != currentlyCheckingWifi) {
      Wifi.removeWifiFromConfiguredNetworks(service, service.wm,
          currentlyCheckingWifi.bssid);
      currentlyCheckingWifi = null;
    }
    currentlyConnectingWifi = wifi;
    readyForOpenWifiCheck = false;
    automaticConnectBlocked = true;
    new Thread() {
      @Override
      public void run() {
        try {
          sleep(HUMAN_WIFI_CONNECT_EXCLUSIVE_TRY_TIMEOUT);
        } catch (InterruptedException e) {
          Log.e(TAG, "", e);
        }
        Log.d(TAG, "Thread: unlocking human wifi connect");
        userConnectionTerminated(wifi.bssid);
      }
    }.start();
  }

  /**
   * Does nothing unless the bssid belongs to the current user connection, so the timer of an
   * earlier connect leaves a newer one blocked.
   */
  public synchronized void userConnectionTerminated(String bssid) {
    if (currentlyConnectingWifi != null &&
        currentlyConnectingWifi.bssid == bssid) {
      automaticConnectBlocked = false;
      currentlyConnectingWifi = null;
      syncViewWithService();
    }
  }

  public void networkStateChanged(NetworkInfo.DetailedState detailedState) {
    switch (detailedState) {
      // Re-enable the configured networks once, but not in these states.
      case DISCONNECTED:
      case DISCONNECTING:
      case CONNECTED:
      case SCANNING:
        break;
      // Re-enables every configured network, without connecting to it, on the first state outside
      // the four listed above; it runs only while the service's mReenabled is false.
      default:
        if (!service.mReenabled) {
          service.mReenabled = true;
          List<WifiConfiguration> netsBefore = wm.getConfiguredNetworks();
          if (netsBefore != null) {
            for (WifiConfiguration wc : netsBefore) {
              wm.enableNetwork(wc.networkId, false);
            }
          }
        }
    }

    // Disconnected or idle states make the model ready for the next open wifi check, and
    // connecting states make it not ready. For example, OBTAINING_IPADDR sets not ready, and a
    // later DISCONNECTED sets ready unless automatic connects are blocked.
    switch (detailedState) {
      case DISCONNECTED:
      case DISCONNECTING:
      case SCANNING:
      case FAILED:
      case IDLE:
      case SUSPENDED:
        setReadyForOpenWifiCheck(true);
        break;
      case AUTHENTICATING:
      case CONNECTED:
      case CONNECTING:
      case OBTAINING_IPADDR:
        setReadyForOpenWifiCheck(false);
        break;
      default:
        Log.w(TAG, "Unknown DetailedState: " + detailedState);
        break;
    }
    // The State is recomputed for every event, whatever the detailed state was.
    updateState();

  }

  /**
   * A wifi that lost its connection without failing over triggers a state update and a new scan if
   * wifi is still enabled. Internet availability follows isConnected of the reported network on
   * every event, whether or not it is a wifi.
   */
  public void connectivityAction(NetworkInfo info) {
    if (!info.isConnected() && !info.isFailover() &&
        info.getType() == ConnectivityManager.TYPE_WIFI) {
      if (wm.isWifiEnabled()) {
        Log.i(TAG, "Detected loss of WiFi " +
            "connection, start scan...");
        updateState();
        service.startScan();
      }
    }
    setHasInternet(info.isConnected());
  }

  public boolean isReadyForOpenWifiCheck() {
    return readyForOpenWifiCheck;
  }

  public String getCurrentlyCheckingWifiName() {
    if (currentlyCheckingWifi != null) {
      return currentlyCheckingWifi.ssid;
    } else {
      return null;
    }
  }

  public String getCurrentlyConnectingWifiName() {
    if (currentlyConnectingWifi != null) {
      return currentlyConnectingWifi.ssid;
    } else {
      return null;
    }
  }

  /** mark wifiPoint with bssid as free in matchedList and repaint */
  public void wifiFree(String bssid) {
    // Stops at the first match; an unknown BSSID changes nothing and triggers no repaint.
    for (FWScanResult fr : matchedList.fWscanResults) {
      if (fr.bssid.equals(bssid)) {
        fr.isFree = true;
        updateVisibleWlans();
        break;
      }
    }
  }

  public WaitingWifis getWaitingWifis() {
    return waitingWifis;
  }

  public void setWaitingWifis(WaitingWifis waitingWifis) {
    this.waitingWifis = waitingWifis;
  }

  public void addWaitingWifi(FWScanResult scanResult, String password,
      boolean initByUser) {
    waitingWifis.wifis.add(new WaitingWifis.WaitingWifi(
          scanResult, password, initByUser));
  }

  /** A new scan was initiated or one was completed.
   * Update the local matched result list if the activity is visible,
   * otherwise mark it as out of sync.
   */
  public void updateScanResults() {
    // With no visible activity the list is only marked out of sync; getMatchedList rebuilds it on
    // demand.
    if ((service.getActivity() == null) ||
      !service.getActivity().isVisible()) {
        inSync = false;
      return;
    }
    inSync = true;
    List<ScanResult> sr = wm.getScanResults();
    if (sr != null) {
      // Strongest signal first, because comp passes rhs before lhs to compareSignalLevel.
      Collections.sort(sr, comp);
    }
    matchedList = new FreeWiFiMatcherList(sr,
        service);
    updateVisibleWlans();
  }

  /** @return Sorted and matched list of recently scanned APs. */
  public FreeWiFiMatcherList getMatchedList() {
    // When out of sync, updateScanResults rebuilds the list if the activity is visible; if it
    // returned early, the list is rebuilt just below without a repaint.
    if (!inSync) {
      updateScanResults();
    }
    if (!inSync) {
      // the activity is not visible: match the scan results without showing them
      List<ScanResult> sr = wm.getScanResults();
      if (sr != null) {
        Collections.sort(sr, comp);
      }
      matchedList = new FreeWiFiMatcherList(sr, service);
      inSync = true;
    }
    return matchedList;
  }

  /** Compare two ScanResults by signal strength. */
  private Comparator<ScanResult> comp = new Comparator<ScanResult>() {
    @Override
    public int compare(ScanResult lhs, ScanResult rhs) {
      return WifiManager.compareSignalLevel(rhs.level, lhs.level);
    }
  };


  /**
   * Both view helpers do nothing without a visible activity and post their work to the activity's
   * UI thread, because callers include the timer and check threads.
   */
  private void updateVisibleWlans() {
    if  ((service.getActivity() == null) ||
        !service.getActivity().isVisible()) {
      return;
    }
    service.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // matchedList is read when the Runnable runs, so a list assigned in the meantime is the
        // one shown.
        service.getActivity().updateVisibleWlans(matchedList);
      }
    });
  }

  private void syncViewWithService() {
    if  ((service.getActivity() == null) ||
        !service.getActivity().isVisible()) {
      return;
    }
    service.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        service.getActivity().syncViewWithService();
      }
    });
  }

  /** Allow automatic connection attempts again. */
  public void unblock() {
    // Lifts only the block; the readiness flag and the wifi being checked are left unchanged.
    automaticConnectBlocked = false;
  }
}
