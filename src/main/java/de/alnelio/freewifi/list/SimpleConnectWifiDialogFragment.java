/*
 * Asks whether to connect to a chosen network, offering connect or change password. The network
 * comes from newInstance, is saved in onSaveInstanceState, and is restored at the start of
 * onCreateDialog when the fragment is recreated with the no-argument constructor. Connect calls
 * the FreeWiFiActivity service and shows a long toast naming the SSID if that call returns false.
 * Change password opens AddWifiDialogFragment for the same network.
 */
package de.alnelio.freewifi.list;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import de.alnelio.freewifi.FWScanResult;
import de.alnelio.freewifi.R;

public class SimpleConnectWifiDialogFragment extends DialogFragment {

    private FWScanResult scanResult;

    /**
     * Only used by newInstance; framework recreation goes through the public constructor and
     * relies on the saved bundle instead.
     */
    private SimpleConnectWifiDialogFragment(FWScanResult scanResult) {
        this.scanResult = scanResult;
    }

    public SimpleConnectWifiDialogFragment() {
    }

    public static SimpleConnectWifiDialogFragment newInstance(FWScanResult scanResult) {
        return (new SimpleConnectWifiDialogFragment(scanResult));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written so onCreateDialog can rebuild the network through FWScanResult.createFromBundle.
        scanResult.putToBundle(outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Must run before the builder below, which reads the SSID into the message.
        if (savedInstanceState != null) {
            scanResult = FWScanResult.createFromBundle(savedInstanceState);
        }
        return (new AlertDialog.Builder(getActivity())
                .setTitle(R.string.connect)
                .setMessage("Connect now to " + scanResult.getSsid() + "?")
                .setPositiveButton(R.string.connect,
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(
                                    android.content.DialogInterface dialog,
                                    int whichButton) {
                                // Casting getActivity to FreeWiFiActivity means this dialog must
                                // be hosted by that activity; the AlertDialog closes itself after
                                // the button handler returns.
                                if (!((FreeWiFiActivity) getActivity()).getService().connectFreeWifi(scanResult)) {
                                    Toast.makeText(getActivity(),
                                            String.format("Could not connect to %s",
                                                    scanResult.getSsid()),
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        })
                .setNegativeButton(R.string.changePass,
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(
                                    android.content.DialogInterface dialog,
                                    int whichButton) {
                                // asks for the new password, connects with it and shares it
                                AddWifiDialogFragment.newInstance(scanResult)
                                        .show(getActivity().getSupportFragmentManager(), "dialog");
                            }
                        }).create());
    }
}
