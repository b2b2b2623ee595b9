/*
 * Tests the prompts FreeWiFiActivity shows on start: an offer to share the connected WiFi's
 * password, a rating request and a request to turn on network location. Each case writes the
 * default preferences through prefs(), starts the activity and works the latest dialog. It then
 * checks the stored rating time, the started intent, the configured networks or a toast.
 */
package de.alnelio.freewifi.list;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import de.alnelio.freewifi.FWTestBase;
import de.alnelio.freewifi.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PromptsTest extends FWTestBase {
	/**
	 * Both are milliseconds held as long, so 365 * DAY = 31,536,000,000 does not overflow int.
	 */
	private static final long HOUR = 3600000L, DAY = 24 * HOUR;

	/**
	 * The install time is stored installedAgo before now, while ratingAt is stored as an absolute
	 * time. commit() writes at once, so the next started activity reads these values.
	 */
	private SharedPreferences prefs(boolean welcome, long installedAgo, long ratingAt) {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);
		p.edit().putBoolean("welcomeScreenShown", welcome).putLong("INSTALL_TIME_LONG", System.currentTimeMillis() - installedAgo)
				.putLong(FreeWiFiActivity.RATING_DIALOG_SHOWN, ratingAt).commit();
		return p;
	}

	/**
	 * getLatestDialog returns the last dialog of the whole test. So assertSame with an earlier
	 * dialog means this start showed none.
	 */
	private Dialog dialogOnStart() {
		start(FreeWiFiActivity.class);
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * The stored time must be now + span within 10 seconds; for span 2 * DAY that is about now +
	 * 172,800,000.
	 */
	private void assertRatingIn(SharedPreferences p, long span) {
		assertEquals(System.currentTimeMillis() + span, p.getLong(FreeWiFiActivity.RATING_DIALOG_SHOWN, 0), 10000);
	}

	@Test
	public void offersToShareConnectedWifiAndConnectsAfterScan() {
		prefs(true, 2 * HOUR, 0);
		ScanResult office = ap("Office6", "06:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -50);
		connectTo(office, 7, true);
		Dialog d = dialogOnStart();
		assertEquals(View.VISIBLE, d.findViewById(R.id.never_button).getVisibility());
		((EditText) d.findViewById(R.id.passwd)).setText("secret6");
		d.findViewById(R.id.connect_and_share_button).performClick();
		assertFalse(d.isShowing());
		// Waits until a thread whose class name starts with AddWifiDialogFragment's sleeps with a
		// timeout, so the scan below reaches it while it waits.
		await(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getState() == Thread.State.TIMED_WAITING
				&& t.getClass().getName().startsWith(AddWifiDialogFragment.class.getName())));
		scan(office);
		// preSharedKey holds the passphrase in double quotes.
		await(() -> service.wm.getConfiguredNetworks().stream().anyMatch(c -> office.BSSID.equals(c.BSSID)
				&& "\"secret6\"".equals(c.preSharedKey)));
		assertSame(d, dialogOnStart());
	}

	@Test
	public void shareOfferOnlyForUnknownConfiguredWifiUntilNever() {
		ScanResult home = ap("Home6", "06:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -50);
		connectTo(home, 8, true);
		// Each of the next three starts misses one condition and shows no offer: the welcome
		// screen not yet shown, an install only half an hour ago, or network id -1.
		prefs(false, 2 * HOUR, 0);
		assertNull(dialogOnStart());
		prefs(true, HOUR / 2, 0);
		assertNull(dialogOnStart());
		prefs(true, 2 * HOUR, 0);
		connectTo(home, -1, true);
		assertNull(dialogOnStart());
		connectTo(home, 8, true);
		Dialog d = dialogOnStart();
		d.findViewById(R.id.never_button).performClick();
		assertFalse(d.isShowing());
		assertSame(d, dialogOnStart());
	}

	@Test
	public void ratingAfterFiveDaysOnlineOpensStore() {
		SharedPreferences p = prefs(true, 6 * DAY, 0);
		network(false, true);
		dialogOnStart().findViewById(R.id.rate_now_button).performClick();
		assertEquals(Uri.parse("market://details?id=de.alnelio.freewifi"), shadowOf(app).getNextStartedActivity().getData());
		assertRatingIn(p, 365 * DAY);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void ratingConditionsAndChoices() {
		// Four days since install, a rating time an hour ahead and no connection each keep the
		// rating prompt away.
		SharedPreferences p = prefs(true, 4 * DAY, 0);
		network(false, true);
		assertNull(dialogOnStart());
		prefs(true, 6 * DAY, System.currentTimeMillis() + HOUR);
		assertNull(dialogOnStart());
		network(false, false);
		prefs(true, 6 * DAY, 0);
		assertNull(dialogOnStart());
		network(false, true);
		// Later postpones the prompt by two days and never by 365 days. Back postpones it by one
		// day, once idle() has run the cancel.
		dialogOnStart().findViewById(R.id.later_button).performClick();
		assertRatingIn(p, 2 * DAY);
		prefs(true, 6 * DAY, 0);
		dialogOnStart().findViewById(R.id.never_button).performClick();
		assertRatingIn(p, 365 * DAY);
		prefs(true, 6 * DAY, 0);
		dialogOnStart().onBackPressed();
		idle();
		assertRatingIn(p, DAY);
		// With checkActivities(true), starting an intent that nothing resolves throws, so the
		// market link fails. The web page opens once a browser resolves it, and without the
		// browser a toast reports the failure.
		shadowOf(app).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=de.alnelio.freewifi"));
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "browser";
		ri.activityInfo.name = "Browser";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, ri);
		prefs(true, 6 * DAY, 0);
		dialogOnStart().findViewById(R.id.rate_now_button).performClick();
		assertEquals(web.getData(), shadowOf(app).getNextStartedActivity().getData());
		shadowOf(app.getPackageManager()).removeResolveInfosForIntent(web, "browser");
		prefs(true, 6 * DAY, 0);
		dialogOnStart().findViewById(R.id.rate_now_button).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not open Android market"));
		assertRatingIn(p, 365 * DAY);
	}

	@Test
	public void asksToTurnOnNetworkLocationWhenOff() {
		prefs(true, 0, 0);
		start(FreeWiFiActivity.class);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// With the network provider off, the alert's positive button opens the location source
		// settings.
		loc.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		FreeWiFiActivity a = start(FreeWiFiActivity.class);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
	}
}
