/*
 * Checks that a successful connection to a saved WiFi is reported to the FreeWifiServer that
 * FWTestBase starts, by polling the tracks that server has recorded.
 */
package de.alnelio.freewifi;

import android.net.wifi.ScanResult;
import de.alnelio.freewifi.list.FreeWiFiActivity;
import java.util.Arrays;
import org.junit.Test;
import stubs.server.FreeWifiServer;

public class CheckAndSaveWifiThreadTest extends FWTestBase {

	@Test
	public void connectSuccessIsTracked() {
		here = location(-33.92, 18.42);
		ScanResult ap = ap("Track15", "5a:7a:15:00:00:01", "[WPA2-PSK-CCMP][ESS]", -50);
		wifi.setScanResults(Arrays.asList(ap));
		start(FreeWiFiActivity.class);
		service.addFreeWifi(new FWScanResult(ap), "secret15");
		connectTo(ap, 15, true);
		// The expected track holds the service's iid, the code "3", and the BSSID joined with the
		// connect result.
		String[] want = { service.getIid(), "3", ap.BSSID + ",true" };
		await(() -> Arrays.stream(FreeWifiServer.tracks.toArray(new String[0][])).anyMatch(t -> Arrays.equals(want, t)));
	}
}
