/*
 * Tests FWMapActivity's map: markers for cached WiFis inside the visible region, yellow outlines
 * of the cached area, a 700-marker cap with a toast, and the camera restored in a new activity.
 * cache() writes WiFis to the database, map() fetches the GoogleMap from the fragment and titles()
 * lists marker titles in sorted order.
 */
package de.alnelio.freewifi.map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import de.alnelio.freewifi.FWTestBase;
import de.alnelio.freewifi.R;
import de.alnelio.freewifi.client.FreeWifi;
import de.alnelio.freewifi.db.GeoCache;
import de.alnelio.freewifi.db.WiFiOpenHelper;
import de.alnelio.freewifi.list.FreeWiFiActivity;
import java.util.Date;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class FWMapActivityTest extends FWTestBase {

	private void cache(String ssid, int n, double lat, double lon) {
		WiFiOpenHelper h = new WiFiOpenHelper(app);
		h.allocateDb();
		for (int i = 0; i < n; i++) {
			// BSSIDs differ by lat * 1000 + i, and positions step 0.0001 degrees north, so the 701
			// "Many" WiFis span latitude -60 to -59.93.
			h.saveWifiCache(app, new FreeWifi(ssid, 0x5a7a09000000L + (long) (lat * 1000) + i, "[ESS]", "", lat + i / 10000.0, lon, 0, null));
		}
		h.releaseDb();
	}

	private static GoogleMap map(FWMapActivity a) {
		GoogleMap[] m = new GoogleMap[1];
		((SupportMapFragment) a.getFragmentManager().findFragmentById(R.id.mapFragment)).getMapAsync(x -> m[0] = x);
		return m[0];
	}

	private static String titles(GoogleMap m) {
		return m.getMarkers().stream().map(x -> x.getTitle()).sorted().toList().toString();
	}

	@Test
	public void markersRegionsAndCamera() {
		cache("MapA1", 1, 10, 10);
		cache("MapA2", 1, 11, 11);
		cache("MapB", 1, 60, 100);
		cache("Many", 701, -60, -100);
		WiFiOpenHelper.saveGeoCache(app, new GeoCache(5, 15, 5, 15, new Date()));
		FreeWiFiActivity list = start(FreeWiFiActivity.class);
		// Clears earlier intents so the next started one is the map's.
		shadowOf(list).clearNextStartedActivities();
		list.findViewById(R.id.footer_layout).performClick();
		ActivityController<FWMapActivity> c = Robolectric.buildActivity(FWMapActivity.class,
				shadowOf(list).getNextStartedActivity()).setup();
		GoogleMap m = map(c.get());
		assertEquals("[MapA1, MapA2]", titles(m));
		List<PolylineOptions> p = m.getPolylines();
		assertEquals(2, p.size());
		// The cached box, 5 to 15 in latitude and longitude, comes as two halves meeting at
		// longitude 10.
		assertEquals("[LatLng(5.0, 10.0), LatLng(5.0, 5.0), LatLng(15.0, 5.0), LatLng(15.0, 10.0)]", p.get(0).getPoints().toString());
		assertEquals("[LatLng(5.0, 10.0), LatLng(5.0, 15.0), LatLng(15.0, 15.0), LatLng(15.0, 10.0)]", p.get(1).getPoints().toString());
		assertTrue(p.get(0).getColor() == Color.YELLOW && p.get(1).getColor() == Color.YELLOW);
		m.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(60, 100), 5));
		// The Projection gives half-spans of 90/2^zoom and 180/2^zoom. At zoom 5 around (60, 100)
		// that covers latitude 57.19 to 62.81 and longitude 94.4 to 105.6, so only MapB is in
		// view.
		assertEquals("[MapB]", titles(m));
		m.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-59.97, -100), 8));
		// At zoom 8 the half-spans are 0.35 and 0.70 degrees, so all 701 Many WiFis are in view
		// but only 700 markers appear.
		assertEquals(700, m.getMarkers().size());
		assertEquals("Only 700 wifis shown, zoom in to see all!", ShadowToast.getTextOfLatestToast());
		c.pause().stop().destroy();
		CameraPosition cp = map(Robolectric.buildActivity(FWMapActivity.class).setup().get()).getCameraPosition();
		// The float cast prints -59.97 whether the latitude came back as a float or a double.
		assertEquals("-59.97,-100.0,8.0", (float) cp.target.latitude + "," + cp.target.longitude + "," + cp.zoom);
	}
}
