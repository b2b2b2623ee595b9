/*
 * Translates between the security names OPEN, WEP, PSK and EAP, the capability strings of scan
 * results, WifiConfiguration objects and display labels. It also fills the key management and the
 * key of a WifiConfiguration for a chosen security.
 */
package de.alnelio.wifi;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.AuthAlgorithm;
import android.net.wifi.WifiConfiguration.KeyMgmt;

public class ConfigurationSecuritiesV8 extends ConfigurationSecurities {
	public static final String OPEN = "OPEN";
	public static final String WEP = "WEP";
	public static final String PSK = "PSK";
	public static final String EAP = "EAP";

	@Override
	public String getDisplaySecirityString(String security) {
		// Any other value, null included, is shown as "Open".
		if (WEP.equals(security)) {
			return "WEP";
		} else if (PSK.equals(security)) {
			return "WPA/WPA2 PSK";
		} else if (EAP.equals(security)) {
			return "802.1x EAP";
		}
		return "Open";
	}

	@Override
	public String getScanResultSecurity(String capabilities) {
		// a scan result made from a WifiInfo has no capabilities
		if (capabilities == null) {
			return OPEN;
		} else if (capabilities.contains(WEP)) {
			return WEP;
		} else if (capabilities.contains(PSK)) {
			return PSK;
		} else if (capabilities.contains(EAP)) {
			return EAP;
		}
		return OPEN;
	}

	@Override
	public String getWifiConfigurationSecurity(WifiConfiguration wifiConfig) {
		// PSK wins when both PSK and EAP bits are set; WEP is recognised only by a key in slot 0.
		if (wifiConfig.allowedKeyManagement.get(KeyMgmt.WPA_PSK)) {
			return PSK;
		} else if (wifiConfig.allowedKeyManagement.get(KeyMgmt.WPA_EAP)
				|| wifiConfig.allowedKeyManagement.get(KeyMgmt.IEEE8021X)) {
			return EAP;
		} else if (wifiConfig.wepKeys[0] != null) {
			return WEP;
		}
		return OPEN;
	}

	@Override
	public void setupSecurity(WifiConfiguration config, String security, String password) {
		// For WEP and PSK the password must not be null, because its matches method is called.
		if (WEP.equals(security)) {
			config.allowedKeyManagement.set(KeyMgmt.NONE);
			config.allowedAuthAlgorithms.set(AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms.set(AuthAlgorithm.SHARED);
			// hex keys of 40, 104 or 232 bits are taken as they are
			if (password.matches("[0-9A-Fa-f]{10}|[0-9A-Fa-f]{26}|[0-9A-Fa-f]{58}")) {
				config.wepKeys[0] = password;
			} else {
				// Any other key, for example abcde, is put in double quotes so that it is read as
				// an ASCII key.
				config.wepKeys[0] = "\"" + password + "\"";
			}
			// Slot 0 is the slot filled above and the one getWifiConfigurationSecurity tests.
			config.wepTxKeyIndex = 0;
		} else if (PSK.equals(security)) {
			config.allowedKeyManagement.set(KeyMgmt.WPA_PSK);
			// 64 hex digits are the raw key, anything else a passphrase
			if (password.matches("[0-9A-Fa-f]{64}")) {
				config.preSharedKey = password;
			} else {
				// For example secret123 becomes "secret123" with the quotes included.
				config.preSharedKey = "\"" + password + "\"";
			}
		} else if (EAP.equals(security)) {
			// No credentials are set for EAP, so the password is not used.
			config.allowedKeyManagement.set(KeyMgmt.WPA_EAP);
			config.allowedKeyManagement.set(KeyMgmt.IEEE8021X);
		} else {
			// Any other security string is set up as an open network.
			config.allowedKeyManagement.set(KeyMgmt.NONE);
		}
	}

	@Override
	public boolean isOpenNetwork(String security) {
		return OPEN.equals(security);
	}
}
