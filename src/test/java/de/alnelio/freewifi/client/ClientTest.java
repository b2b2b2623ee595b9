/*
 * Checks that the date transform reads an offset time and a Z time as the same instant, and that
 * the client returns false or null when a request fails.
 */
package de.alnelio.freewifi.client;

import static org.junit.Assert.*;

import de.alnelio.freewifi.FWTestBase;
import java.time.Instant;
import java.util.Date;
import java.util.TimeZone;
import org.junit.Test;
import org.simpleframework.xml.transform.Transform;

public class ClientTest extends FWTestBase {

	@Test
	@SuppressWarnings("unchecked")
	public void readsBothDateForms() throws Exception {
		TimeZone tz = TimeZone.getDefault();
		// A fixed default zone, restored in finally, keeps the result independent of the machine's
		// zone.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			Transform<Date> t = new MyMatcher().match(Date.class);
			Date utc10 = Date.from(Instant.parse("2015-03-01T10:00:00Z"));
			assertEquals(utc10, t.read("2015-03-01T11:00:00+0100"));
			assertEquals(utc10, t.read("2015-03-01T10:00:00Z"));
		} finally {
			TimeZone.setDefault(tz);
		}
	}

	@Test
	public void clientReportsFailedRequests() {
		Client c = new Client(startService());
		FreeWifi bad = new FreeWifi("Bad", "5a:7a:03:00:00:03", "[ESS]", 0);
		bad.setBssid(-1);
		assertFalse(c.postFreeWifi(bad));
		assertNull(c.getFreeWifi(-33.9, 18.4, 10, -1, null));
	}
}
