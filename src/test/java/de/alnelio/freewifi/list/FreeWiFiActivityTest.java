/*
 * Checks the main list screen. Rows for the WiFis in range are marked from the cache and the
 * current connection, and the footer gives the distance to the nearest cached free WiFi. Other
 * texts cover having no network and an empty cache.
 */
package de.alnelio.freewifi.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.wifi.ScanResult;
import android.widget.ListView;
import android.widget.TextView;

import de.alnelio.freewifi.FWTestBase;
import de.alnelio.freewifi.R;
import de.alnelio.freewifi.client.FreeWifi;
import de.alnelio.freewifi.db.WiFiOpenHelper;

import org.junit.Test;

public class FreeWiFiActivityTest extends FWTestBase {

	@Test
	public void listsWifisInRangeWithMarks() {
		FreeWifi cached = new FreeWifi("Cafe", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", WiFiOpenHelper.FROM_SERVER);
		cached.setLat(52.53);
		cached.setLon(13.405);
		WiFiOpenHelper.addToDb(app, cached);
		ScanResult home = ap("Home", "66:77:88:99:aa:bb", "[WPA2-PSK-CCMP][ESS]", -40);
		wifi.setScanResults(java.util.Arrays.asList(ap("Cafe", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -70), home));
		connectTo(home, 3, true);
		FreeWiFiActivity a = start(FreeWiFiActivity.class);
		ListView list = a.findViewById(R.id.wifi_list);
		TextView footer = a.findViewById(R.id.footer);
		// The cached free WiFi lies 0.01° north of the default position 52.52, 13.405, about 1.1
		// km away.
		await(() -> list.getAdapter().getCount() == 2 && footer.getText().length() > 0);
		// Home is not in the cache, so it shows as locked and not shared, followed by its
		// connection.
		assertEquals("Home: Locked, not shared, connected", row(list, 0));
		assertEquals("Cafe: Free", row(list, 1));
		assertEquals("Nearest free WiFi: 1.1 km", footer.getText().toString());
	}

	@Test
	public void explainsEmptyCacheWhenOffline() {
		startService();
		// Offline with nothing cached, the status shows the search text and the footer reports
		// that no free WiFi is known.
		network(false, false);
		FreeWiFiActivity a = start(FreeWiFiActivity.class);
		assertEquals(a.getString(R.string.status_wifi_search), ((TextView) a.findViewById(R.id.status)).getText().toString());
		assertTrue(((TextView) a.findViewById(R.id.explain)).getText().toString().startsWith("Now there are no free wifis"));
		TextView footer = a.findViewById(R.id.footer);
		await(() -> footer.getText().length() > 0);
		assertEquals(a.getString(R.string.no_free_wifi), footer.getText().toString());
	}
}
