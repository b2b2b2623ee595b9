/*
 * Checks that every screen deriving from MenuActivity offers four menu entries, each starting the
 * screen at its index in the list. It also checks that the info screen shows the cache figures and
 * loads the terms page.
 */
package de.alnelio.freewifi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.webkit.WebView;
import android.widget.TextView;

import de.alnelio.freewifi.client.Client;
import de.alnelio.freewifi.client.FreeWifi;
import de.alnelio.freewifi.db.WiFiOpenHelper;
import de.alnelio.freewifi.list.FreeWiFiActivity;
import de.alnelio.freewifi.map.FWMapActivity;
import de.alnelio.freewifi.stats.StatsActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

public class MenuActivityTest extends FWTestBase {

	@Test
	public void menuOpensListMapStatsInfoFromEveryScreen() {
		List<Class<? extends MenuActivity>> screens = List.of(FreeWiFiActivity.class, FWMapActivity.class,
				StatsActivity.class, InfoActivity.class);
		for (Class<? extends MenuActivity> s : screens) {
			MenuActivity a = start(s);
			// Drops the starts queued during setup, so getNextStartedActivity returns the one the
			// selected item triggered.
			shadowOf(a).clearNextStartedActivities();
			Menu m = new RoboMenu(a);
			assertTrue(a.onCreateOptionsMenu(m));
			assertEquals(4, m.size());
			for (int i = 0; i < 4; i++) {
				assertTrue(a.onOptionsItemSelected(m.getItem(i)));
				// Item i must open screens[i], so the menu order matches the order of this list.
				assertEquals(s + " " + m.getItem(i).getTitle(), screens.get(i).getName(),
						shadowOf(a).getNextStartedActivity().getComponent().getClassName());
			}
		}
	}

	@Test
	public void infoShowsCacheFiguresAndTerms() {
		WiFiOpenHelper.addToDb(app, new FreeWifi("Info11", "0b:00:00:00:00:11", "[ESS]", 77));
		InfoActivity a = start(InfoActivity.class);
		String stats = ((TextView) a.findViewById(R.id.stats)).getText().toString();
		// The single cached WiFi of status 77 is expected to show as a count of 1 with type 77.
		assertTrue(stats, stats.contains("In cache: 1\t Typ:77.") && stats.contains("Total cached: "));
		assertEquals(Client.TERMS_URL, shadowOf((WebView) a.findViewById(R.id.terms)).getLastLoadedUrl());
	}
}
