/*
 * Builds a device from a scene properties file, starts the service and the list screen, and prints
 * the status, the rows, the explanation and the footer that the user would see. Access points are
 * read in sorted key order. The one whose BSSID equals the connected property becomes the current
 * connection.
 */
package de.alnelio.freewifi;

import android.net.wifi.ScanResult;
import android.widget.ListView;
import android.widget.TextView;

import de.alnelio.freewifi.list.FreeWiFiActivity;

import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts FreeWiFi in the scene of -Dscene=FILE and prints its main screen (README: Run the app). */
public class Start extends FWTestBase {

	@Test
	public void run() throws Exception {
		Properties scene = new Properties();
		// Without -Dscene the example scene is read; it holds location as lat,lon, entries ap.* as
		// ssid,bssid,capabilities,level, and the keys connected and online.
		try (Reader r = new FileReader(System.getProperty("scene", "src/test/java/de/alnelio/freewifi/example.scene"))) {
			scene.load(r);
		}
		String[] l = scene.getProperty("location").split(",");
		here = location(Double.parseDouble(l[0]), Double.parseDouble(l[1]));
		List<ScanResult> aps = new ArrayList<>();
		for (String key : new TreeSet<>(scene.stringPropertyNames())) {
			if (key.startsWith("ap.")) {
				String[] a = scene.getProperty(key).split(",");
				aps.add(ap(a[0], a[1], a[2], Integer.parseInt(a[3])));
				if (a[1].equals(scene.getProperty("connected"))) {
					// The network id is the access point's position in the list, counted from 1.
					connectTo(aps.get(aps.size() - 1), aps.size(), true);
				}
			}
		}
		wifi.setScanResults(aps);
		startService();
		network(scene.getProperty("connected") != null, Boolean.parseBoolean(scene.getProperty("online")));
		ActivityController<FreeWiFiActivity> c = Robolectric.buildActivity(FreeWiFiActivity.class).setup();
		// settle waits for the app's background threads to end, so the screen is read after their
		// updates.
		settle();
		// the user comes back to the main screen, e.g. from the welcome screen
		c.pause().resume();
		settle();
		FreeWiFiActivity a = c.get();
		ListView list = a.findViewById(R.id.wifi_list);
		System.out.println("\n" + ((TextView) a.findViewById(R.id.status)).getText());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			System.out.println("  " + row(list, i));
		}
		System.out.println(((TextView) a.findViewById(R.id.explain)).getText());
		System.out.println(((TextView) a.findViewById(R.id.footer)).getText() + "\n");
	}
}
