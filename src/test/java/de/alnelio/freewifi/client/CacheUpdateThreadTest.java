/*
 * Checks the geographic cache and GeoCache's helpers. The first download around the device creates
 * a region, a periodic run refreshes that same region in place, and the helpers give distances at
 * 111 km per degree and pick the best region.
 */
package de.alnelio.freewifi.client;

import static org.junit.Assert.*;

import de.alnelio.freewifi.CacheUpdatePeriodicalRunnable;
import de.alnelio.freewifi.FWTestBase;
import de.alnelio.freewifi.db.GeoCache;
import de.alnelio.freewifi.db.WiFiOpenHelper;
import de.alnelio.freewifi.list.FreeWiFiActivity;
import java.util.Arrays;
import org.junit.Test;

public class CacheUpdateThreadTest extends FWTestBase {

	private static FreeWifi fw(String ssid, String bssid) {
		FreeWifi w = new FreeWifi(ssid, bssid, "[ESS]", 0);
		w.setLat(-33.9);
		w.setLon(18.4);
		return w;
	}

	private boolean cached(String ssid) {
		return Arrays.stream(WiFiOpenHelper.loadFreeWifiInBox(app, -33.92, 18.42, 50)).anyMatch(w -> ssid.equals(w.getSsid()));
	}

	private GeoCache[] caches() {
		return WiFiOpenHelper.loadGeoCacheForLocation(app, -33.92, 18.42);
	}

	@Test
	public void downloadsWideRegionThenRefreshesIt() {
		here = location(-33.92, 18.42);
		network(false, true);
		startService();
		assertTrue(new Client(service).postFreeWifi(fw("CacheA", "5a:7a:03:00:00:01")));
		start(FreeWiFiActivity.class);
		await(() -> caches().length > 0);
		assertTrue(cached("CacheA"));
		GeoCache g = caches()[0];
		assertEquals(6000, g.getMaxDistance(), 1);
		assertTrue(new Client(service).postFreeWifi(fw("CacheB", "5a:7a:03:00:00:02")));
		CacheUpdatePeriodicalRunnable r = new CacheUpdatePeriodicalRunnable(service);
		r.run();
		// The refresh reports one updated row, the newly posted CacheB, and keeps one region with
		// the same id.
		assertEquals(1, r.updatedRowsInLastExecution);
		assertTrue(cached("CacheB"));
		assertEquals(1, caches().length);
		assertEquals(g.getId(), caches()[0].getId());
	}

	@Test
	public void geoCacheDistancesAndBestMatch() {
		GeoCache a = new GeoCache(50, 52, 10, 14, null), b = new GeoCache(50.9, 51.1, 11.9, 12.1, null);
		double cos51 = Math.cos(Math.toRadians(51));
		// From (51, 12) the nearest border of box 50–52 by 10–14 is one degree of latitude, 111
		// km, since two degrees of longitude at 51° are about 140 km.
		assertEquals(111, a.getDistanceToBorder(51, 12), 1e-9);
		assertEquals(0.5 * cos51 * 111, a.getDistanceToBorder(51, 10.5), 1e-9);
		assertEquals(0, a.getDistanceToBorder(52, 12), 0);
		assertEquals(0, a.getDistanceToBorder(51, 9), 0);
		// The expected max distance is the larger extent: 4° of longitude at 51°, about 279 km,
		// beats the 222 km height, while a box 0.1° wide gets the 222 km height.
		assertEquals(4 * cos51 * 111, a.getMaxDistance(), 1e-9);
		assertEquals(222, new GeoCache(50, 52, 10, 10.1, null).getMaxDistance(), 1e-9);
		assertEquals(2, GeoCache.kmInLat(222), 1e-12);
		assertEquals(2, GeoCache.kmInLon(60, 111), 1e-9);
		assertEquals(55.5, GeoCache.lonInKm(60, 1), 1e-9);
		assertEquals(222, GeoCache.latInKm(2), 1e-9);
		// The box whose border lies farthest from the point wins: a at 111 km over b at about 7
		// km, b over a box whose edge passes through the point, and null when no box holds it.
		assertSame(a, CacheUpdateThread.bestMatchCache(51, 12, new GeoCache[] { b, a }));
		assertSame(a, CacheUpdateThread.bestMatchCache(51, 12, new GeoCache[] { a, b }));
		assertSame(b, CacheUpdateThread.bestMatchCache(51, 12, new GeoCache[] { b, new GeoCache(51, 53, 10, 14, null) }));
		assertNull(CacheUpdateThread.bestMatchCache(53, 12, new GeoCache[] { a, b }));
	}
}
