/*
 * Shows a dialog after a failed connection, letting the user retry the same network or enter a
 * password to connect and share it. The network arrives through newInstance, is written to the
 * state bundle in onSaveInstanceState, and is read back in onCreate when the fragment is recreated
 * through the no-argument constructor. Both buttons call the hosting FreeWiFiActivity's service.
 * On a false result they open a fresh copy of this dialog before dismissing the current one, so
 * the user can keep retrying until a call succeeds or the dialog is cancelled.
 */
package de.alnelio.freewifi.list;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.alnelio.freewifi.FWScanResult;
import de.alnelio.freewifi.R;

public class RetryDialogFragment extends DialogFragment {
    private static final String TAG = "FWRetryDialog";
    private FWScanResult scanResult;

    /**
     * Only reached through newInstance; the framework recreates the fragment with the public
     * constructor, which leaves scanResult to be restored from the saved bundle.
     */
    private RetryDialogFragment(FWScanResult scanResult) {
        this.scanResult = scanResult;
    }

    public RetryDialogFragment() {
    }

    public static RetryDialogFragment newInstance(FWScanResult scanResult) {
        return new RetryDialogFragment(scanResult);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only set on recreation; on first creation the value passed to newInstance is kept.
        if (savedInstanceState != null) {
            scanResult = FWScanResult.createFromBundle(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with FWScanResult.createFromBundle in onCreate, which rebuilds the network from
        // these entries.
        scanResult.putToBundle(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.retry_dialog, container,
                false);
        getDialog().setTitle(R.string.not_connected);

        TextView info = (TextView) v.findViewById(R.id.wifi_name);
        info.setText("Connection failed: " + scanResult.getSsid());

        Button connect = (Button) v.findViewById(R.id.retryB);
        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // getActivity is cast to FreeWiFiActivity, so this dialog must be shown from that
                // activity.
                if (!((FreeWiFiActivity) getActivity()).getService().connectFreeWifi(scanResult)) {
                    RetryDialogFragment df = RetryDialogFragment.newInstance(scanResult);
                    df.show(getActivity().getSupportFragmentManager(), "dialog");
                }
                // Dismissed in both outcomes; on failure the replacement dialog has already been
                // shown in its place.
                dismiss();
            }
        });

        Button connectAndShare = (Button) v.findViewById(R.id.connect_and_share_button);
        connectAndShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Looked up through the outer view v, because the click parameter here is the
                // clicked button, not the dialog layout.
                EditText passwdView = (EditText) v.findViewById(R.id.passwd);
                String passwd = passwdView.getText().toString();
                if (!((FreeWiFiActivity) getActivity()).getService().addFreeWifi(scanResult, passwd)) {
                    RetryDialogFragment df = RetryDialogFragment.newInstance(scanResult);
                    df.show(getActivity().getSupportFragmentManager(), "dialog");
                }
                dismiss();
            }
        });

        // An open network needs no password, so the password section is hidden.
        if (scanResult.isOpen()) {
            v.findViewById(R.id.change_password_layout).setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dismiss();
    }

}
