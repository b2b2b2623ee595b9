package de.alnelio.freewifi;

import android.util.Log;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public class WaitingWifis {
	/**
	 * List of wifies from scan results which we are awaiting logged in
	 */
	public Set<WaitingWifi> wifis = new HashSet<WaitingWifis.WaitingWifi>();

	/**
	 * Returns the newest entry for the BSSID that is younger than 30 seconds, and removes it from
	 * the set. Entries 30 seconds or older are dropped whatever their BSSID.
	 */
	public WaitingWifi findWaitingWifi(String bssid) {
		Vector<WaitingWifi> toRemoves = new Vector<WaitingWifis.WaitingWifi>();
		long currentTime = new Date().getTime();
		WaitingWifi rst = null;
		for (WaitingWifi w : wifis) {
			if (currentTime - w.createdTime < 1000*30) { // remove wifi registrations older the 30 seconds
				if (w.scanResult.getBssid().equals(bssid)) {
					if (rst == null || rst.createdTime < w.createdTime) {
						toRemoves.add(w);
						rst = w;
					}
				}
			} else {
				Log.i("FWService", "Never got connect for: " + w.scanResult.getSsid() + ". Deleting from Queue.");
				toRemoves.add(w);
			}
		}
		// Removal happens after the loop, because removing from a HashSet while iterating it
		// throws ConcurrentModificationException.
		for (WaitingWifi w : toRemoves)
			wifis.remove(w);

		return rst;
	}

	public WaitingWifi findBssid(String bssid) {
		Vector<WaitingWifi> removes = new Vector<WaitingWifis.WaitingWifi>();
		long curTime = new Date().getTime();
		WaitingWifi rst = null;
		for (WaitingWifi w : wifis) {
			// 1000*60*5 = 300000 ms. A match is kept, not removed; only expired entries are
			// dropped.
			if (curTime - w.createdTime < 1000*60*5) { 			// remove after five minutes
				if (w.scanResult.getBssid().equals(bssid))
					rst = w;
			} else
				removes.add(w);
		}
		for (WaitingWifi w : removes)
			wifis.remove(w);
		return rst;
	}

	public void addConnectFailed(FWScanResult fwScanResult) {
		fwScanResult.connectFailed = true;
		WaitingWifi w = new WaitingWifi(fwScanResult, null, false);
		// 1000*60*4.5 = 270000 ms, so findBssid expires the entry after 300000 - 270000 = 30000
		// ms.
		w.createdTime -= 1000*60*4.5; // go back by 4 and half minutes
		wifis.add(w);
	}

	/**
	 * Holding data of a wifi which is awaiting to be logged in
	 */
	public static class WaitingWifi {

		public WaitingWifi(FWScanResult scanResult, String password,
				boolean initByUser) {
			this.scanResult = scanResult;
			this.password = password;
			createdTime = new Date().getTime();
			this.initByUser = initByUser;
		}

		public FWScanResult scanResult;
		public String password;
		/**
		 * user initialized the login process
		 */
		public boolean initByUser;
		/**
		 * unix timestamp (of date object) in milliseconds
		 */
		public long createdTime;
	}
}
