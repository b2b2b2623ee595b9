/*
 * Asks whether to connect to a network already known as free and, on confirmation, has
 * FreeWifiService connect to it. The FWScanResult comes from newInstance or, after recreation,
 * from the saved Bundle. A failed connect opens RetryDialogFragment for the same network, and this
 * dialog closes whatever the outcome.
 */
package de.alnelio.freewifi.list;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import de.alnelio.freewifi.FWScanResult;
import de.alnelio.freewifi.FreeWifiService;
import de.alnelio.freewifi.R;

public class ConnectWifiDialogFragment extends DialogFragment {
	private static final String TAG = "FWConnectDialog";
	private FWScanResult scanResult;

	/**
	 * Private so callers go through newInstance; the public no-arg constructor serves framework
	 * recreation, after which onCreate restores scanResult.
	 */
	private ConnectWifiDialogFragment(FWScanResult sr) {
		scanResult = sr;
	}

	public ConnectWifiDialogFragment() {
	}

	public static ConnectWifiDialogFragment newInstance(FWScanResult sr) {
		ConnectWifiDialogFragment dialog = new ConnectWifiDialogFragment(sr);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			scanResult = FWScanResult.createFromBundle(savedInstanceState);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes the network into the Bundle that onCreate reads back after recreation.
		scanResult.putToBundle(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.connect_wifi_dialog, container,
				false);
		getDialog().setTitle(R.string.connect);

		((TextView) v.findViewById(R.id.conn_wifi_name)).setText("Connect now to "
				+ scanResult.getSsid() + "?");

		((Button) v.findViewById(R.id.connectB))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						final FreeWiFiActivity activity = (FreeWiFiActivity) getActivity();
						if (activity == null) {
							// fragment is no longer attached to an activity
							dismiss();
							return;
						}
						
						final FreeWifiService service = activity.getService();
						// getService returns null until the activity's service connection has been
						// established; the user is asked to restart and the dialog closes.
						if (service == null) {
							Toast.makeText(activity, 
									"Service not running, restart App an try again.", Toast.LENGTH_LONG).show();
							dismiss();
							return;
						}

						// connectFreeWifi reports success as a boolean; false hands the same
						// network to a retry dialog, shown through the activity's fragment manager
						// before this one is dismissed.
						boolean connected = service.connectFreeWifi(scanResult);

						if (!connected) {
							final RetryDialogFragment frag = RetryDialogFragment.newInstance(scanResult);
							frag.show(getActivity().getSupportFragmentManager(), "dialog");
						}

						dismiss();
					}
				});
		return v;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		dismiss();
	}
}
