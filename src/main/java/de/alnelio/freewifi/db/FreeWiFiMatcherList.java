/*
 * Wraps raw scan results as FWScanResult entries, skipping ad-hoc networks. For each entry it sets
 * isFree when the database helper finds a match, and copies checked and connect-failed state from
 * the service's model. The database is opened once before the loop and released in a finally
 * block.
 */
package de.alnelio.freewifi.db;

import android.net.wifi.ScanResult;

import de.alnelio.freewifi.FWScanResult;
import de.alnelio.freewifi.FreeWifiService;
import de.alnelio.freewifi.WaitingWifis;

import java.util.List;
import java.util.Vector;

/** Wrapper around the scan results that marks which of them may be free and which were already checked. */
public class FreeWiFiMatcherList {
	public List<FWScanResult> fWscanResults;


	public FreeWiFiMatcherList(List<ScanResult> scanResults, FreeWifiService service) {
        if (scanResults == null) {
            // A null input gives an empty list without opening the database.
            fWscanResults = new Vector<FWScanResult>(0);
            return;
        }
		fWscanResults = new Vector<FWScanResult>(scanResults.size());
		WiFiOpenHelper helper = new WiFiOpenHelper(service);
		helper.allocateDb();
		try {
			for ( ScanResult s : scanResults ) {
                if (s.capabilities != null && s.capabilities.contains("IBSS")) {
                    // ad-hoc (IBSS) networks are skipped
                    continue;
                }
				FWScanResult fwResult = new FWScanResult(s);
				fWscanResults.add(fwResult);
				// look if it can be free:
				ScanResult m = helper.getPossibleMatchesForScanResult(s);
				if (m != null)
					fwResult.isFree = true;
                // Without a model, isChecked and connectFailed keep their defaults.
                if (service.fwModel != null) {
                    WaitingWifis.WaitingWifi v = service.fwModel.checkedNonFreeOpenWifis.findBssid(s.BSSID);
                    if (v != null) {
                        fwResult.isChecked = true;
                        fwResult.connectFailed = v.scanResult.connectFailed;;
                    }
                }

			}
			
		} finally {
			helper.releaseDb();	
		}

	}
	
	/**
	 * Positions index the filtered list, so they can differ from the original scanResults after
	 * skipped IBSS entries.
	 */
	public FWScanResult get(int position) {
		return fWscanResults.get(position);
	}

}
