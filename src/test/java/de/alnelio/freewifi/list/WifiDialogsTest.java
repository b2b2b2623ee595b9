/*
 * Tests the dialogs opened by tapping a WiFi in FreeWiFiActivity's list: sharing a new password,
 * connecting with a password from the database, retrying after a failed add, and replacing a
 * stored password. connectAndAwaitSaved() reads the list that tap() sets, so tap() must run first.
 * config() throws unless a matching network is configured, so a bare call acts as an assertion.
 */
package de.alnelio.freewifi.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.widget.EditText;
import android.widget.ListView;

import de.alnelio.freewifi.FWScanResult;
import de.alnelio.freewifi.FWTestBase;
import de.alnelio.freewifi.R;
import de.alnelio.freewifi.db.WiFiOpenHelper;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class WifiDialogsTest extends FWTestBase {
	private static final String PSK = "[WPA2-PSK-CCMP][ESS]";
	private ListView list;

	private Dialog tap(ScanResult ap) {
		wifi.setScanResults(Arrays.asList(ap));
		list = start(FreeWiFiActivity.class).findViewById(R.id.wifi_list);
		// The list fills after start, so the click waits for its single row.
		await(() -> list.getAdapter().getCount() == 1);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		return ShadowDialog.getLatestDialog();
	}

	private ScanResult stored(String ssid, String bssid, String password) {
		ScanResult ap = ap(ssid, bssid, PSK, -50);
		WiFiOpenHelper.addToDb(app, new FWScanResult(ap), password, here, WiFiOpenHelper.FROM_SERVER | 1);
		return ap;
	}

	private WifiConfiguration config(String bssid, String password) {
		return service.wm.getConfiguredNetworks().stream()
				.filter(c -> bssid.equals(c.BSSID) && ("\"" + password + "\"").equals(c.preSharedKey)).findFirst()
				.orElseThrow(() -> new AssertionError("no network with " + password));
	}

	/** connects the device to the configured network and waits until the WiFi is saved with the password */
	private void connectAndAwaitSaved(ScanResult ap, String password) {
		// Connects with the network id of the configuration holding this password. It then waits
		// until the database has the password and the first row reads as free.
		connectTo(ap, config(ap.BSSID, password).networkId, true);
		await(() -> password.equals(WiFiOpenHelper.loadPassword(app, new FWScanResult(ap)))
				&& row(list, 0).startsWith(ap.SSID + ": Free"));
	}

	private static void type(Dialog d, String password) {
		((EditText) d.findViewById(R.id.passwd)).setText(password);
		d.findViewById(R.id.connect_and_share_button).performClick();
		assertFalse(d.isShowing());
	}

	@Test
	public void sharesWifiWithPassword() {
		ScanResult ap = ap("Home5", "02:00:00:00:05:01", PSK, -50);
		type(tap(ap), "secret55");
		connectAndAwaitSaved(ap, "secret55");
	}

	@Test
	public void connectsFreeWifiWithStoredPassword() {
		ScanResult ap = stored("Cafe7", "02:00:00:00:07:01", "pw7");
		Dialog d = tap(ap);
		d.findViewById(R.id.connectB).performClick();
		assertFalse(d.isShowing());
		// Connecting closes the dialog without opening another.
		assertEquals(d, ShadowDialog.getLatestDialog());
		config(ap.BSSID, "pw7");
	}

	@Test
	public void failedConnectOffersRetryAndNewPassword() {
		ScanResult ap = stored("Cafe7b", "02:00:00:00:07:02", "old7");
		wifi.setAddNetworkFailure();
		tap(ap).findViewById(R.id.connectB).performClick();
		Dialog retry = ShadowDialog.getLatestDialog();
		retry.findViewById(R.id.retryB).performClick();
		Dialog retry2 = ShadowDialog.getLatestDialog();
		// Retry closes its dialog and shows a new one.
		assertNotSame(retry, retry2);
		assertTrue(retry2.isShowing() && !retry.isShowing());
		// Clears by reflection the failure flag set above, so the network with the new password
		// can be added.
		ReflectionHelpers.setField(wifi, "returnAddNetworkFailure", false);
		type(retry2, "new7");
		connectAndAwaitSaved(ap, "new7");
	}

	@Test
	public void simpleConnectAsksForNewPassword() {
		ScanResult ap = stored("Cafe7c", "02:00:00:00:07:03", "old7c");
		FreeWiFiActivity a = start(FreeWiFiActivity.class);
		SimpleConnectWifiDialogFragment.newInstance(new FWScanResult(ap)).show(a.getSupportFragmentManager(), "dialog");
		// The negative button asks for a new password; idle() lets that dialog appear before
		// typing.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		type(ShadowDialog.getLatestDialog(), "new7c");
		config(ap.BSSID, "new7c");
	}
}
