/*
 * Runs the service against simulated scans and connections. It checks that open WiFis are
 * configured one at a time, that free ones are saved and get the location once a fix arrives, that
 * one without internet is dropped and listed as non-free, and that saved WiFis upload once online.
 */
package de.alnelio.freewifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.widget.ListView;

import de.alnelio.freewifi.client.Client;
import de.alnelio.freewifi.client.FreeWifi;
import de.alnelio.freewifi.db.WiFiOpenHelper;
import de.alnelio.freewifi.list.FreeWiFiActivity;

import java.util.Arrays;

import org.junit.Test;

public class FreeWifiServiceTest extends FWTestBase {

	private WifiConfiguration config(String bssid) {
		return service.wm.getConfiguredNetworks().stream().filter(c -> bssid.equals(c.BSSID)).findFirst().orElse(null);
	}

	private FreeWifi saved(String bssid) {
		// Looks the WiFi up by its BSSID as a number, the hex digits without colons:
		// 02:00:00:00:04:01 becomes 0x020000000401.
		FreeWifi[] w = WiFiOpenHelper.loadFreeWifiByWhere(app, "bssid = ?+0",
				new String[] { "" + Long.parseLong(bssid.replace(":", ""), 16) }, null, null);
		return w.length > 0 ? w[0] : null;
	}

	@Test
	public void checksOpenWifisAndSavesFreeOnes() {
		ScanResult a = ap("OpenCafe", "02:00:00:00:04:01", "[ESS]", -40), b = ap("OpenBar", "02:00:00:00:04:02", "[ESS]", -60);
		ListView list = start(FreeWiFiActivity.class).findViewById(R.id.wifi_list);
		scan(a, b);
		// Only a is configured while its check is pending; b waits.
		await(() -> config(a.BSSID) != null);
		assertNull(config(b.BSSID));
		here = null; // no location fix yet
		connectTo(a, config(a.BSSID).networkId, true);
		await(() -> saved(a.BSSID) != null);
		// Saved before any fix, the WiFi's latitude is 0 until the location is filled in later.
		assertEquals(0, saved(a.BSSID).getLat(), 0);
		here = location(52.52, 13.405);
		await(() -> saved(a.BSSID).getLat() == 52.52 && service.fwModel.isReadyForOpenWifiCheck());
		network(false, false);
		scan(a, b);
		await(() -> config(b.BSSID) != null);
		// Connected but offline, b fails the check, so its configuration is removed and the list
		// marks it checked without free internet.
		connectTo(b, config(b.BSSID).networkId, false);
		await(() -> config(b.BSSID) == null && service.fwModel.isReadyForOpenWifiCheck());
		scan(a, b);
		await(() -> row(list, 1).startsWith("OpenBar: Checked, no free internet"));
		assertTrue(row(list, 0).startsWith("OpenCafe: Free"));
		assertNull(saved(b.BSSID));
	}

	@Test
	public void checksOpenWifisWhileListNotShown() {
		startService();
		ScanResult a = ap("OpenPark", "02:00:00:00:04:03", "[ESS]", -40);
		scan(a);
		await(() -> config(a.BSSID) != null);
	}

	@Test
	public void uploadsFreeWifisOnceOnline() {
		// Stored without a location, this WiFi stays not transmitted after a fix arrives while
		// offline, and is uploaded with that fix's coordinates once the network is up.
		WiFiOpenHelper.addToDb(app, new FWScanResult("Upload", "02:00:00:00:08:01", "[ESS]"), null, null, 0);
		here = location(48.137, 11.575);
		startService();
		idle();
		assertTrue(Arrays.stream(WiFiOpenHelper.loadNotTransmitted(app)).anyMatch(f -> f.getBssid() == 0x020000000801L));
		network(false, true);
		await(() -> WiFiOpenHelper.loadNotTransmitted(app).length == 0);
		assertTrue(new Client(service).getFreeWifi(48.137, 11.575, 0.1, 100, null).stream()
				.anyMatch(f -> f.getBssid() == 0x020000000801L && f.getLat() == 48.137 && f.getLon() == 11.575));
	}
}
