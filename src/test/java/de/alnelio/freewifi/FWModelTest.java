/*
 * Drives the app model directly through its callbacks and reads its fields. One test covers how
 * WaitingWifis keeps and expires entries per BSSID. The other covers how FWModel's readiness for
 * an open WiFi check follows network states, a running check and a connection the user starts.
 */
package de.alnelio.freewifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.NetworkInfo.DetailedState;

import de.alnelio.wifi.Wifi;

import org.junit.Test;

public class FWModelTest extends FWTestBase {

	/**
	 * Backdates createdTime by age milliseconds so that expiry is tested without sleeping; the
	 * entry is appended to the list directly.
	 */
	private static WaitingWifis.WaitingWifi add(WaitingWifis ws, String bssid, long age) {
		WaitingWifis.WaitingWifi w = new WaitingWifis.WaitingWifi(new FWScanResult("W", bssid, "[ESS]"), null, false);
		w.createdTime -= age;
		ws.wifis.add(w);
		return w;
	}

	@Test
	public void waitingWifisExpire() {
		WaitingWifis ws = new WaitingWifis();
		WaitingWifis.WaitingWifi old = add(ws, "a", 31000), newest = add(ws, "a", 1000), other = add(ws, "b", 0);
		add(ws, "a", 2000);
		add(ws, "x", 31000);
		// findWaitingWifi("a") is expected to return the 1000 ms entry over the 2000 ms one, and
		// to take it and the expired 31000 ms entry out of the list while other BSSIDs stay.
		assertSame(newest, ws.findWaitingWifi("a"));
		assertFalse(ws.wifis.contains(old) || ws.wifis.contains(newest));
		assertTrue(ws.wifis.contains(other));
		add(ws, "x", 31000);
		// A 31 s old entry is not returned, so the waiting limit lies below 31 s.
		assertNull(ws.findWaitingWifi("x"));
		// findBssid still keeps a 290 s old entry but drops one at 310 s, a far longer limit.
		WaitingWifis.WaitingWifi kept = add(ws, "c", 290000), gone = add(ws, "d", 310000);
		assertSame(kept, ws.findBssid("c"));
		assertNull(ws.findBssid("d"));
		assertFalse(ws.wifis.contains(gone));
		FWScanResult f = new FWScanResult("F", "e", "[ESS]");
		ws.addConnectFailed(f);
		assertTrue(f.connectFailed);
		WaitingWifis.WaitingWifi failed = ws.findBssid("e");
		assertNotNull(failed);
		// Once backdated by 31 s, a connect-failed entry is gone from findBssid, unlike the 290 s
		// plain entry.
		failed.createdTime -= 31000;
		assertNull(ws.findBssid("e"));
	}

	@Test
	public void readyForOpenWifiCheckFollowsNetworkStates() {
		connectTo(ap("Home", "02:00:00:00:0f:00", "[ESS]", -50), 7, true);
		FWModel m = startService().fwModel;
		assertFalse(m.isReadyForOpenWifiCheck());
		for (DetailedState s : new DetailedState[] { DetailedState.DISCONNECTED, DetailedState.DISCONNECTING,
				DetailedState.SCANNING, DetailedState.FAILED, DetailedState.IDLE, DetailedState.SUSPENDED }) {
			// Passing through CONNECTING first makes each listed state a change away from a busy
			// state.
			m.networkStateChanged(DetailedState.CONNECTING);
			m.networkStateChanged(s);
			assertTrue(s.name(), m.isReadyForOpenWifiCheck());
		}
		m.networkStateChanged(DetailedState.BLOCKED);
		assertTrue(m.isReadyForOpenWifiCheck());
		for (DetailedState s : new DetailedState[] { DetailedState.AUTHENTICATING, DetailedState.CONNECTED,
				DetailedState.CONNECTING, DetailedState.OBTAINING_IPADDR }) {
			m.networkStateChanged(DetailedState.DISCONNECTED);
			m.networkStateChanged(s);
			assertFalse(s.name(), m.isReadyForOpenWifiCheck());
		}
		FWScanResult sr = new FWScanResult("Open", "02:00:00:00:0f:01", "[ESS]");
		// While a started check runs, the first disconnect leaves the model blocked until unblock.
		// The next disconnect marks the WiFi failed, records it as checked non-free and removes
		// its configured network.
		Wifi.connectToNewNetwork(app, service.wm, sr.getSsid(), sr.getBssid(), "[ESS]", null);
		m.startCheckingWifi(sr);
		m.networkStateChanged(DetailedState.DISCONNECTED);
		assertFalse(m.isReadyForOpenWifiCheck());
		m.unblock();
		m.networkStateChanged(DetailedState.DISCONNECTED);
		assertTrue(m.isReadyForOpenWifiCheck() && sr.connectFailed);
		assertNotNull(m.checkedNonFreeOpenWifis.findBssid(sr.getBssid()));
		assertTrue(service.wm.getConfiguredNetworks().isEmpty());
		FWScanResult sr2 = new FWScanResult("Open2", "02:00:00:00:0f:02", "[ESS]");
		m.startCheckingWifi(sr2);
		assertFalse(m.isReadyForOpenWifiCheck());
		m.connectErrorOpenWifiCheck(sr2.getBssid());
		assertTrue(m.isReadyForOpenWifiCheck() && sr2.connectFailed && !m.automaticConnectBlocked);
		assertNotNull(m.checkedNonFreeOpenWifis.findBssid(sr2.getBssid()));
		FWScanResult mine = new FWScanResult("Mine", "02:00:00:00:0f:03", "[ESS]");
		// A connection the user starts blocks automatic connects and names the WiFi until it ends
		// for that BSSID.
		m.userConnectionInitialized(mine);
		assertEquals("Mine", m.getCurrentlyConnectingWifiName());
		assertTrue(m.automaticConnectBlocked && !m.isReadyForOpenWifiCheck());
		m.userConnectionTerminated(mine.bssid);
		assertNull(m.getCurrentlyConnectingWifiName());
		assertFalse(m.automaticConnectBlocked);
	}
}
