/*
 * An abstract helper for Wi-Fi security handling. newInstance returns ConfigurationSecuritiesOld
 * below SDK 8 and ConfigurationSecuritiesV8 otherwise. Callers then use the abstract methods to
 * read, display, set up and test network security.
 */
package de.alnelio.wifi;

import android.net.wifi.WifiConfiguration;

public abstract class ConfigurationSecurities {
	public static ConfigurationSecurities newInstance() {
		if (Version.SDK < 8) {
			return new ConfigurationSecuritiesOld();
		} else {
			return new ConfigurationSecuritiesV8();
		}
	}

	public abstract String getDisplaySecirityString(String security);

	public abstract String getScanResultSecurity(String capabilities);

	public abstract String getWifiConfigurationSecurity(WifiConfiguration wifiConfig);

	public abstract void setupSecurity(WifiConfiguration config, String security, String password);
	
	public abstract boolean isOpenNetwork(String security);
}
