package de.alnelio.freewifi.list;

import static org.junit.Assert.assertEquals;

import android.net.wifi.ScanResult;
import android.widget.ListView;
import android.widget.TextView;

import de.alnelio.freewifi.FWTestBase;
import de.alnelio.freewifi.R;
import de.alnelio.freewifi.client.FreeWifi;
import de.alnelio.freewifi.db.WiFiOpenHelper;

import org.junit.Test;

public class FreeWiFiActivityTest extends FWTestBase {

	private static String row(ListView list, int i) {
		android.view.View v = list.getAdapter().getView(i, null, list);
		return ((TextView) v.findViewById(R.id.wifi_name)).getText() + ": "
				+ ((TextView) v.findViewById(R.id.wifi_status)).getText();
	}

	@Test
	public void listsWifisInRangeWithMarks() {
		FreeWifi cached = new FreeWifi("Cafe", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", WiFiOpenHelper.FROM_SERVER);
		cached.setLat(52.53);
		cached.setLon(13.405);
		WiFiOpenHelper.addToDb(app, cached);
		ScanResult home = ap("Home", "66:77:88:99:aa:bb", "[WPA2-PSK-CCMP][ESS]", -40);
		wifi.setScanResults(java.util.Arrays.asList(ap("Cafe", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -70), home));
		connectTo(home, 3);
		FreeWiFiActivity a = start(FreeWiFiActivity.class);
		ListView list = a.findViewById(R.id.wifi_list);
		TextView footer = a.findViewById(R.id.footer);
		await(() -> list.getAdapter().getCount() == 2 && footer.getText().length() > 0);
		assertEquals("Home: Locked, not shared, connected", row(list, 0));
		assertEquals("Cafe: Free", row(list, 1));
		assertEquals("Nearest free WiFi: 1.1 km", footer.getText().toString());
	}
}
