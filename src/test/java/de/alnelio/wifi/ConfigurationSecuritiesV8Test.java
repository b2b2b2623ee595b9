/*
 * Checks that ConfigurationSecuritiesV8 maps capability strings to WEP, PSK, EAP or OPEN, with
 * null counting as OPEN. It also checks that setupSecurity followed by
 * getWifiConfigurationSecurity gives back each type.
 */
package de.alnelio.wifi;

import static org.junit.Assert.assertEquals;

import android.net.wifi.WifiConfiguration;

import de.alnelio.freewifi.FWTestBase;

import org.junit.Test;

public class ConfigurationSecuritiesV8Test extends FWTestBase {

	@Test
	public void securitiesOfCapabilitiesAndConfigurations() {
		ConfigurationSecuritiesV8 s = new ConfigurationSecuritiesV8();
		String[][] caps = { { "[WEP][ESS]", "WEP" }, { "[WPA-PSK-TKIP][WPA2-PSK-CCMP][ESS]", "PSK" },
				{ "[WPA2-EAP-CCMP][ESS]", "EAP" }, { "[ESS]", "OPEN" }, { null, "OPEN" } };
		for (String[] c : caps) {
			assertEquals(c[0], c[1], s.getScanResultSecurity(c[0]));
		}
		String hex = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
		// A 10-digit hex WEP key and a 64-digit hex PSK are stored as given, while other passwords
		// get double quotes. EAP and OPEN leave preSharedKey null.
		String[][] keys = { { "WEP", "0123456789", "0123456789" }, { "WEP", "sec12", "\"sec12\"" }, { "PSK", hex, hex },
				{ "PSK", "secret12", "\"secret12\"" }, { "EAP", "x", null }, { "OPEN", null, null } };
		for (String[] k : keys) {
			WifiConfiguration c = new WifiConfiguration();
			s.setupSecurity(c, k[0], k[1]);
			assertEquals(k[1], k[0], s.getWifiConfigurationSecurity(c));
			assertEquals(k[1], k[2], "WEP".equals(k[0]) ? c.wepKeys[0] : c.preSharedKey);
		}
	}
}
