package de.alnelio.freewifi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import stubs.server.FreeWifiServer;

/** Plays the Android system's part for the app: WiFi radio, network, location, and the bound service. */
@RunWith(RobolectricTestRunner.class)
public abstract class FWTestBase {
	static {
		// Runs once when the class loads, so every test finds the server listening on port 8081.
		try {
			FreeWifiServer.start(8081);
		} catch (Exception e) {
			// the stand-in web service runs already
		}
	}

	protected Application app;
	protected ShadowWifiManager wifi;
	protected ShadowConnectivityManager net;
	protected ShadowLocationManager loc;
	/** the location that the device reports while the app waits */
	protected Location here;
	protected FreeWifiService service;

	@Before
	public void setUpDevice() {
		app = RuntimeEnvironment.getApplication();
		wifi = shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE));
		net = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		loc = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		here = location(52.52, 13.405);
		loc.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
		network(false, false);
	}

	/** lets the app's threads that use the database end, also before the next test */
	@After
	public void settle() {
		// The names are matched against each thread's class, so only threads of those classes
		// count, not plain Threads running their code.
		await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName()
				.matches("de\\.alnelio\\.freewifi\\.(client\\..*|CheckAndSaveWifiThread|list\\.FreeWiFiActivity\\$.*)")));
	}

	protected static Location location(double lat, double lon) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		return l;
	}

	/** a row of the WiFi list as the user reads it */
	protected static String row(ListView list, int i) {
		// A new row view is built from the adapter, so it shows the adapter's data as it is now.
		View v = list.getAdapter().getView(i, null, list);
		return ((TextView) v.findViewById(R.id.wifi_name)).getText() + ": "
				+ ((TextView) v.findViewById(R.id.wifi_status)).getText();
	}

	protected static ScanResult ap(String ssid, String bssid, String capabilities, int level) {
		ScanResult sr = new ScanResult();
		sr.SSID = ssid;
		sr.BSSID = bssid;
		sr.capabilities = capabilities;
		sr.level = level;
		return sr;
	}

	protected void scan(ScanResult... results) {
		wifi.setScanResults(Arrays.asList(results));
		// The app only learns of new results through this broadcast.
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
	}

	/** the WiFi connection and the internet as the system reports them */
	protected void network(boolean wifiConnected, boolean online) {
		// The WiFi info is always available but connected only when wifiConnected is true.
		NetworkInfo w = ShadowNetworkInfo.newInstance(wifiConnected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, wifiConnected);
		NetworkInfo m = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, true);
		// Online with WiFi the WiFi is active, online without WiFi the mobile network, and offline
		// nothing.
		NetworkInfo active = online ? (wifiConnected ? w : m) : null;
		net.setActiveNetworkInfo(active); // null clears the network infos by type: set the WiFi's after it
		net.setNetworkInfo(ConnectivityManager.TYPE_WIFI, w);
		// Broadcasts go out only once a service exists; before that the state sits in the shadows
		// alone.
		if (service != null) {
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
					.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, online ? active : w));
			app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, w));
		}
	}

	/** the device is connected to this access point */
	protected void connectTo(ScanResult ap, int networkId, boolean online) {
		// The network id is reported as given, -1 included.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ap.SSID);
		shadowOf(info).setBSSID(ap.BSSID);
		shadowOf(info).setNetworkId(networkId);
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		wifi.setConnectionInfo(info);
		network(true, online);
	}

	/** creates the service as the system does and answers bindService with its binder */
	protected FreeWifiService startService() {
		service = Robolectric.setupService(FreeWifiService.class);
		// Makes bindService from the activities return this same service instance that the tests
		// inspect.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FreeWifiService.class),
				service.onBind(null));
		return service;
	}

	protected <T extends Activity> T start(Class<T> activity) {
		// Keeps a service already started, so the activity binds to the instance the test holds.
		if (service == null) {
			startService();
		}
		ActivityController<T> c = Robolectric.buildActivity(activity).setup();
		idle();
		return c.get();
	}

	/** runs what the app posted to the main thread, and reports the location */
	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		// A null location leaves the device without one; each report carries the current time.
		if (here != null) {
			here.setTime(System.currentTimeMillis());
			loc.simulateLocation(here);
			// Runs what the location update posted.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** idles until the condition holds, at most 20 seconds */
	protected void await(Callable<Boolean> condition) {
		try {
			// Polls every 20 ms with an idle in between; a condition already true returns at once.
			for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(20)) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out");
				}
				idle();
			}
			// One more idle runs what was posted when the condition became true.
			idle();
		} catch (Exception e) {
			// Only exceptions from the condition or sleep are wrapped; the timeout AssertionError
			// is an Error and passes through unchanged.
			throw new AssertionError(e);
		}
	}
}
