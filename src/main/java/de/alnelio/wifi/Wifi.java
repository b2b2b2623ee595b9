package de.alnelio.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

public final class Wifi {
	/** Removes the configured networks with the given BSSID and saves the configuration. */
	public static void removeWifiFromConfiguredNetworks(Context ctx, WifiManager wm, String bssid) {
		List<WifiConfiguration> configs = wm.getConfiguredNetworks();
		if (configs == null) {
			return; // WiFi is off: no configured networks to remove
		}
		for (WifiConfiguration config : configs) {
			// Case is ignored, so upper- and lower-case hex find the same entry; a configuration
			// with a null BSSID never matches.
			if (bssid.equalsIgnoreCase(config.BSSID)) {
				wm.removeNetwork(config.networkId);
			}
		}
		// Persists the removals; this also runs when nothing matched.
		wm.saveConfiguration();
	}

	/** Adds the WiFi as a new network, enables it and reconnects; true when the WifiManager accepted it. */
	public static boolean connectToNewNetwork(Context ctx, WifiManager wm, String ssid, String bssid,
			String capabilities, String password) {
		ConfigurationSecurities secs = ConfigurationSecurities.newInstance();
		WifiConfiguration config = new WifiConfiguration();
		// WifiConfiguration expects the SSID wrapped in double quotes, e.g. Cafe becomes "Cafe".
		config.SSID = "\"" + ssid + "\"";
		config.BSSID = bssid;
		secs.setupSecurity(config, secs.getScanResultSecurity(capabilities), password);

		// -1 means the WifiManager rejected the configuration, so nothing is enabled.
		int id = wm.addNetwork(config);
		if (id == -1) {
			return false;
		}
		if (!wm.enableNetwork(id, true)) {
			return false;
		}
		wm.reconnect();
		return true;
	}
}
