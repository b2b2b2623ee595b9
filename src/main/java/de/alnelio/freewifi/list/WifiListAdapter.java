/*
 * Backs a list view of scanned networks, one row per FWScanResult, showing the SSID, a status
 * line, and BSSID with capabilities. The list is replaced wholesale by setWifis, and setWifiFree
 * marks one entry free in place; both call notifyDataSetChanged so the list redraws. Rows colour
 * free networks green and others white.
 */
package de.alnelio.freewifi.list;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.alnelio.freewifi.FWScanResult;
import de.alnelio.freewifi.R;

import java.util.List;

public class WifiListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<FWScanResult> wifis;

	public void setWifis(List<FWScanResult> wifis) {
      this.wifis = wifis;
      notifyDataSetChanged();
   }

	/**
	 * Set a network state to freeWifi
	 * 
	 * @param bssid BSSID of the network
	 */
	public void setWifiFree(String bssid) {
		  FWScanResult wifi;
		  // Stops at the first entry whose BSSID matches; an unknown BSSID changes nothing and
		  // triggers no redraw. Requires setWifis to have supplied a non-null list.
		  for (int i=0;i<wifis.size();i++) {
			wifi = wifis.get(i);
         if (wifi.getBssid().equals(bssid)) {
			wifi.isFree = true;
            notifyDataSetChanged();
			break;
         }
		}
	}
	
	public WifiListAdapter(Context c) {
      mInflater = LayoutInflater.from(c);
   }

	@Override
	public int getCount() {
      // Reports zero rows until setWifis supplies a list.
      if (wifis == null)
         return 0;
      return wifis.size();
   }

	@Override
	public Object getItem(int i) {
      return wifis.get(i);
   }

	@Override
	public long getItemId(int i) {
	    // The position doubles as the id, so ids are not tied to a network across setWifis calls.
	    return i;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
	    FWScanResult curWifi = null;

	    // Reuses a recycled row when one is given and inflates a new one only otherwise.
	    if (view == null)
			view = mInflater.inflate(R.layout.wifi_list_item, null);

		curWifi = wifis.get(position);

		if (curWifi != null) {
			TextView name = (TextView) view.findViewById(R.id.wifi_name);
			TextView description = (TextView) view
					.findViewById(R.id.wifi_description);

			String textName = curWifi.getSsid();
			if (curWifi.isFree) {
				name.setTextColor(Color.GREEN);
			} else {
				name.setTextColor(Color.WHITE);
			}
			name.setText(textName);

			TextView status = (TextView) view.findViewById(R.id.wifi_status);
			String textViewStatus = null;
			// Checks run in priority order: free, then locked, then checked with a failed connect,
			// then checked, else unchecked. For example, an open, checked network without
			// connectFailed that is connected reads "Checked, no free internet, connected".
			if (curWifi.isFree)
				textViewStatus = "Free";
			else if (!curWifi.isOpen())
				textViewStatus = "Locked, not shared";
			else if (curWifi.isChecked && curWifi.connectFailed)
				textViewStatus = "Checked, connect failed";
			else if (curWifi.isChecked)
				textViewStatus = "Checked, no free internet";
			else
				textViewStatus = "Unchecked";

			if (curWifi.isConnected) {
				textViewStatus += ", connected";
			}
			status.setText(textViewStatus);

			String textDescription = String.format("BSSID: %s %s",
               curWifi.getBssid(), curWifi.getCapabilities());

			description.setText(textDescription);
		}

		return view;
	}
}
