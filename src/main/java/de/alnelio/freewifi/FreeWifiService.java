/*
 * Runs in the background to follow WiFi connectivity, scan results and network-state broadcasts,
 * and to act on them through FWModel. Each scan result list is handed to the model first. If the
 * model allows it, the service then starts a connect attempt to the first WiFi it marks for an
 * open-WiFi check. Connects started by the user or by that check are registered as waiting WiFis,
 * and onWifiConnected hands a matching one to a CheckAndSaveWifiThread. A single-thread scheduler
 * runs a cache update every hour, and SubmitThread sends untransmitted free WiFis once a network
 * is up. Other threads read and write the public fields, for example searchBssid and
 * lastScanResultSearch.
 */
package de.alnelio.freewifi;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import de.alnelio.freewifi.client.CacheUpdateThread;
import de.alnelio.freewifi.client.SubmitThread;
import de.alnelio.freewifi.db.WiFiOpenHelper;
import de.alnelio.freewifi.list.FreeWiFiActivity;
import de.alnelio.wifi.Wifi;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Background service: follows the WiFi state, checks open WiFis, connects to free ones and keeps the local cache of
 * free WiFis up to date.
 */
public class FreeWifiService extends Service {
	private static final String TAG = "FWService";
	/** minutes between two periodical cache updates */
	private static final long CACHE_UPDATE_PERIOD_MINUTES = 60;

	public FWModel fwModel;
	public WifiManager wm;
	public LocationTracker locTracker;
	/** versionName of the app, sent to the web service */
	public String version;
	/** true sends everything to the test server */
	public boolean isTest = false;
	/** BSSID that a thread waits for in the next scan results */
	public String searchBssid;
	/**
	 * Scan result whose BSSID matched searchBssid; it is set just before the waiting thread is
	 * woken.
	 */
	public ScanResult lastScanResultSearch;
	/** the configured networks have been enabled again */
	public boolean mReenabled = false;

	private final IBinder binder = new LocalBinder(this);
	private FreeWiFiActivity activity;
	private FWBroadcastReceiver receiver;
	private ScheduledExecutorService scheduler;
	/**
	 * Read and written only under the service lock, through startCacheUpdateNow and
	 * setCacheUpdateRunning.
	 */
	private boolean cacheUpdateRunning = false;
	/**
	 * False while the database still holds WiFis not yet sent; it is set to true when a
	 * SubmitThread starts, so a second call starts no second thread.
	 */
	private boolean allTransmitted;

	private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			onScanResults();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		locTracker = new LocationTracker(this);
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "no version", e);
		}
		fwModel = new FWModel(wm, this);
		// Loaded before the receivers and the scheduler start, so that the
		// startTransmittingFreeWifi call at the end of onCreate already sees it.
		allTransmitted = WiFiOpenHelper.allTransmitted(this);

		receiver = new FWBroadcastReceiver(this);
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		registerReceiver(receiver, filter);
		registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

		scheduler = Executors.newSingleThreadScheduledExecutor();
		// The first update runs after 60 minutes, not at once, and then every 60 minutes.
		scheduler.scheduleAtFixedRate(new CacheUpdatePeriodicalRunnable(this),
				CACHE_UPDATE_PERIOD_MINUTES, CACHE_UPDATE_PERIOD_MINUTES, TimeUnit.MINUTES);
		startTransmittingFreeWifi();
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		unregisterReceiver(scanReceiver);
		// shutdownNow also interrupts an update task that is still running.
		scheduler.shutdownNow();
		locTracker.stop();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public String getIid() {
		return WiFiOpenHelper.loadIid(this);
	}

	/**
	 * True for any connected network, mobile data included; isConnected checks the WiFi network
	 * only.
	 */
	public boolean isOnline() {
		NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public boolean isConnected() {
		NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}

	public WifiInfo getActiveWifiInfo() {
		return wm.getConnectionInfo();
	}

	public FreeWiFiActivity getActivity() {
		return activity;
	}

	public void setActivity(FreeWiFiActivity activity) {
		this.activity = activity;
	}

	public void startScan() {
		wm.startScan();
	}

	private void onScanResults() {
		// Copied to a local so that the same String object is compared and notified even if
		// another thread changes searchBssid meanwhile.
		String bssid = searchBssid;
		List<ScanResult> results = wm.getScanResults();
		if (bssid != null && results != null) {
			for (ScanResult sr : results) {
				if (bssid.equals(sr.BSSID)) {
					lastScanResultSearch = sr;
					// The waiting thread must wait on this very String instance; notifyAll needs
					// its monitor held.
					synchronized (bssid) {
						bssid.notifyAll();
					}
				}
			}
		}
		// The model is updated on every scan, whether or not a BSSID was searched.
		fwModel.updateScanResults();
		if (fwModel.isReadyForOpenWifiCheck() && !fwModel.automaticConnectBlocked) {
			for (FWScanResult sr : fwModel.getMatchedList().fWscanResults) {
				if (sr.isCheckOpenWifi()) {
					Log.d(TAG, "checking open wifi " + sr.getSsid());
					fwModel.startCheckingWifi(sr);
					// Registered with no password and as not user-started, so onWifiConnected can
					// find it once it connects.
					fwModel.addWaitingWifi(sr, null, false);
					if (!connect(sr, null)) {
						// Lets the model undo the check state of this BSSID when the connect
						// attempt cannot even be started.
						fwModel.connectErrorOpenWifiCheck(sr.getBssid());
					}
					// Only the first WiFi marked for checking is tried per scan; the others wait
					// for later scans.
					break;
				}
			}
		}
	}

	/** Starts the check of a WiFi that we were waiting for when it is connected. */
	void onWifiConnected(WifiInfo wifiInfo) {
		WaitingWifis.WaitingWifi found = fwModel.getWaitingWifis().findWaitingWifi(wifiInfo.getBSSID());
		if (found != null) {
			new CheckAndSaveWifiThread(this, found).start();
		}
	}

	/** Connects to a free WiFi with its stored password. */
	public boolean connectFreeWifi(FWScanResult scanResult) {
		return connectByUser(scanResult, WiFiOpenHelper.loadPassword(this, scanResult));
	}

	/** Connects to a WiFi with the password the user gave; it is saved as free on connecting. */
	public boolean addFreeWifi(FWScanResult scanResult, String password) {
		return connectByUser(scanResult, password);
	}

	private boolean connectByUser(FWScanResult scanResult, String password) {
		// The model learns about the user's choice before the WiFi is registered as waiting and
		// the connect starts.
		fwModel.userConnectionInitialized(scanResult);
		fwModel.addWaitingWifi(scanResult, password, true);
		return connect(scanResult, password);
	}

	private boolean connect(FWScanResult scanResult, String password) {
		return Wifi.connectToNewNetwork(this, wm, scanResult.getSsid(), scanResult.getBssid(),
				scanResult.getCapabilities(), password);
	}

	/** @return true if the connected network is configured but unknown to FreeWiFi and may be offered to share. */
	public boolean isUnfreeNetwork(String bssid, int networkId) {
		// -1 is the network id WifiInfo reports when no configured network is connected.
		if (networkId == -1) {
			return false;
		}
		WiFiOpenHelper helper = new WiFiOpenHelper(this);
		helper.allocateDb();
		try {
			return !helper.hasFreeWifiByBSSID(bssid) && !fwModel.isRemindLater(bssid);
		} finally {
			// The database is released even if the query throws.
			helper.releaseDb();
		}
	}

	public synchronized void startCacheUpdateNow(AppCompatActivity activity, boolean showFailToast,
			boolean forceRefresh) {
		// Returns early while the flag set through setCacheUpdateRunning is true, so updates never
		// overlap through this method.
		if (cacheUpdateRunning) {
			Log.d(TAG, "cache update already running");
			return;
		}
		CacheUpdateThread t = new CacheUpdateThread(this, showFailToast, activity);
		t.setForceRefresh(forceRefresh);
		t.start();
	}

	public synchronized void setCacheUpdateRunning(boolean cacheUpdateRunning) {
		this.cacheUpdateRunning = cacheUpdateRunning;
	}

	/** Sends the free WiFis not yet transmitted when online. */
	public synchronized void startTransmittingFreeWifi() {
		if (!allTransmitted && isOnline()) {
			allTransmitted = true;
			new SubmitThread(this).start();
		}
	}

	/**
	 * Setting it to false starts a new transmission at once if a network is up.
	 */
	public void setAllTransmitted(boolean allTransmitted) {
		this.allTransmitted = allTransmitted;
		startTransmittingFreeWifi();
	}
}
