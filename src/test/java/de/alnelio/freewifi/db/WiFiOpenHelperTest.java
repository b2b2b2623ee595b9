/*
 * Checks the database helper's queries: which rows count as not transmitted, which rows a box
 * query returns, in what order and how many, and the password lookup by BSSID. It also checks the
 * bit and checksum rules that generated ids must meet.
 */
package de.alnelio.freewifi.db;

import static de.alnelio.freewifi.db.WiFiOpenHelper.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import de.alnelio.ByteUtils;
import de.alnelio.freewifi.FWScanResult;
import de.alnelio.freewifi.FWTestBase;
import de.alnelio.freewifi.client.FreeWifi;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;
import java.util.zip.CRC32;

import org.junit.Test;

public class WiFiOpenHelperTest extends FWTestBase {

	private long add(String bssid, double lat, double lon, int status) {
		FreeWifi w = new FreeWifi("T", bssid, "[ESS]", status);
		w.setLat(lat);
		w.setLon(lon);
		return addToDb(app, w);
	}

	private static long[] bssids(FreeWifi[] ws) {
		return Arrays.stream(ws).mapToLong(FreeWifi::getBssid).toArray();
	}

	@Test
	public void notTransmittedQuery() {
		// Marks every row left by earlier setup as transmitted, so that only this test's rows
		// count.
		for (FreeWifi f : loadNotTransmitted(app)) {
			setTransmitted(app, f.getBssid(), f.getStatus());
		}
		assertTrue(allTransmitted(app));
		long id = add("02:00:00:00:db:01", 1, 1, NEVER_ASK);
		// This row already carries TRANSMITTED, so only the first row is reported.
		add("02:00:00:00:db:02", 1, 1, FROM_SERVER | TRANSMITTED);
		assertFalse(allTransmitted(app));
		assertArrayEquals(new long[] { 0x02000000db01L }, bssids(loadNotTransmitted(app)));
		setTransmitted(app, 0x02000000db01L, NEVER_ASK);
		assertTrue(allTransmitted(app));
		assertEquals(0, loadNotTransmitted(app).length);
		// setTransmitted adds the TRANSMITTED bit to the given status instead of replacing it.
		assertEquals(NEVER_ASK | TRANSMITTED, loadFreeWifiById(app, id)[0].getStatus());
	}

	@Test
	public void boxQueryExcludesOutsideAndUnprovenNearestFirst() {
		add("02:00:00:00:db:11", -33.95, 18.45, FROM_SERVER);
		add("02:00:00:00:db:12", -33.90, 18.40, NONE);
		add("02:00:00:00:db:13", -33.80, 18.40, FROM_SERVER);
		add("02:00:00:00:db:14", -33.91, 18.41, UNPRROOVED | FROM_SERVER);
		LatLngBounds box = new LatLngBounds(new LatLng(-34.0, 18.3), new LatLng(-33.82, 18.5));
		// db13 lies north of the box and db14 carries UNPRROOVED. That leaves db12, nearer the box
		// centre (-33.91, 18.4), then db11, and a limit of 1 keeps db12 alone.
		assertArrayEquals(new long[] { 0x02000000db12L, 0x02000000db11L }, bssids(loadFreeWifiInBox(app, box, 10, true)));
		assertArrayEquals(new long[] { 0x02000000db12L }, bssids(loadFreeWifiInBox(app, box, 1, true)));
	}

	@Test
	public void passwordQuery() {
		addToDb(app, new FWScanResult("P", "02:00:00:00:DB:21", "[WPA2-PSK-CCMP][ESS]"), "pw", null, NONE);
		// The BSSID was stored in upper case and is found in lower case; an unknown BSSID gives
		// null.
		assertEquals("pw", loadPassword(app, new FWScanResult("P", "02:00:00:00:db:21", null)));
		assertNull(loadPassword(app, new FWScanResult("P", "02:00:00:00:db:22", null)));
	}

	@Test
	public void iidsCarryTheChecksum() {
		for (UUID u : new UUID[] { UUID.fromString(loadIid(app)), randomFwUuid(), randomFwUuid() }) {
			long msb = u.getMostSignificantBits(), lsb = u.getLeastSignificantBits();
			CRC32 crc = new CRC32();
			crc.update(ByteBuffer.allocate(16).putLong(msb).putLong(lsb).array());
			// Each id must leave a CRC32 remainder of 3 modulo 1154, show 0x84000 under the mask
			// 0x8f000, and set bit 48 of its low half.
			assertEquals(3, crc.getValue() % 1154);
			assertEquals(0x84000L, msb & 0x8f000L);
			assertTrue((lsb & (1L << 48)) != 0);
		}
		// A second call must not change the array returned by the first.
		byte[] first = ByteUtils.longToBytes(1, 2);
		ByteUtils.longToBytes(3, 4);
		assertArrayEquals(ByteBuffer.allocate(16).putLong(1).putLong(2).array(), first);
	}
}
