/*
 * Tests StatsActivity's top-ten list and its nickname dialog. WiFis are posted for the test's
 * installation id and for a rival, then the list is opened and the test's own row found. Nicknames
 * that are too short, sent offline, already taken and finally valid are then tried.
 */
package de.alnelio.freewifi.stats;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import de.alnelio.freewifi.FWTestBase;
import de.alnelio.freewifi.R;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class StatsActivityTest extends FWTestBase {

	/**
	 * Each n gives a different BSSID, and the service must answer 202.
	 */
	private static void post(String iid, int n) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://freewifi.example:8081/fw_ws/w/freeWifi").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("iid=" + iid + "&v=1&ssid=S&bssid=5a7a1000000" + n
				+ "&passwd=&capabilities=[ESS]&lat=-33.9&lon=18.4&status=0").getBytes());
		assertEquals(202, c.getResponseCode());
	}

	private static Map<?, ?> item(ListView list, int i) {
		return (Map<?, ?>) list.getItemAtPosition(i);
	}

	private int own(ListView list, String iid) {
		// Row 0 is skipped, and -1 means the id is not listed.
		for (int i = 1; i < list.getCount(); i++) {
			if (iid.equals(item(list, i).get("IID"))) {
				return i;
			}
		}
		return -1;
	}

	private String change(Dialog d, String nick) {
		((EditText) d.findViewById(R.id.nickName)).setText(nick);
		d.findViewById(R.id.change_button).performClick();
		return ((TextView) d.findViewById(R.id.error)).getText().toString();
	}

	@Test
	public void topTenAndChangeNickname() throws Exception {
		network(false, true);
		// The default nick is "User-" plus the id's first eight characters. The rival's id is "rv"
		// plus six characters, so its nick is rival itself, and the lowercase attempt later is
		// refused as taken.
		String iid = startService().getIid(), rival = "User-rv" + iid.substring(0, 6);
		for (int n = 0; n < 6; n++) {
			post(iid, n);
		}
		post(rival.substring(5), 9);
		ListView list = start(StatsActivity.class).findViewById(R.id.top_list);
		await(() -> list.getVisibility() == View.VISIBLE);
		int own = own(list, iid);
		// The list holds row 0 plus at most ten entries.
		assertTrue(list.getCount() <= 11 && own > 0);
		assertEquals(6, item(list, own).get("AMOU"));
		assertEquals("User-" + iid.substring(0, 8), item(list, own).get("NICK"));
		for (int i = 1; i < list.getCount(); i++) {
			// Only the test's own row gets the edit icon.
			assertEquals(i == own ? R.drawable.ic_menu_edit : R.drawable.transparent_pixel, item(list, i).get("ICON"));
		}
		list.performItemClick(list.getAdapter().getView(own, null, list), own, own);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.too_short), change(d, "ab"));
		network(false, false);
		assertEquals(app.getString(R.string.no_internet), change(d, "Okay"));
		network(false, true);
		assertEquals("Nickname " + rival.toLowerCase() + " is already taken.", change(d, rival.toLowerCase()));
		String nick = "N" + iid.substring(0, 8);
		change(d, nick);
		assertFalse(d.isShowing());
		await(() -> own(list, iid) > 0 && nick.equals(item(list, own(list, iid)).get("NICK")));
	}
}
