/*
 * A dialog that lets the user rename their own top-list entry. The change button checks the typed
 * name's length and that the service is online, then sends it through a Client. On success it
 * reruns TopListAsyncTask on the host StatsActivity so the new name shows, then closes. Any
 * failure writes its message into the dialog's error view and leaves the dialog open. The host
 * activity must be a MenuActivity for the service lookup and a StatsActivity for the refresh.
 */
package de.alnelio.freewifi.stats;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.alnelio.freewifi.FreeWifiService;
import de.alnelio.freewifi.MenuActivity;
import de.alnelio.freewifi.R;
import de.alnelio.freewifi.client.Client;
import de.alnelio.freewifi.client.TopListAsyncTask;

import java.util.HashMap;

public class ChangeNickDialogFragment extends DialogFragment {
	private static final String TAG = "FWChangeNickDialogFragment";
	
	/**
	 * Row map of the clicked top-list entry, handed in through newInstance.
	 */
	private HashMap<String, Object> itemData;

    public ChangeNickDialogFragment(HashMap<String, Object> itemData) {
        this.itemData = itemData;
    }
    
    /**
     * The framework recreates fragments through this empty constructor, and in that case itemData
     * stays null.
     */
    public ChangeNickDialogFragment() {
    }

    static ChangeNickDialogFragment newInstance(HashMap<String, Object> itemData) {
    	ChangeNickDialogFragment f = new ChangeNickDialogFragment(itemData);


        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().setTitle("Change Nickname");
        final View v = inflater.inflate(R.layout.change_nick_dialog, container, false);
        // The service is fetched once, when the view is built, and the click handler reuses that
        // reference.
        final FreeWifiService service = ((MenuActivity)getActivity()).getService();
        final TextView errorTextView = (TextView) v.findViewById(R.id.error);
        ((Button)v.findViewById(R.id.change_button)).setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				String nickname = ((EditText)v.findViewById(R.id.nickName)).getText().toString();
				// Names under three characters are refused, for example "ab", and the dialog stays
				// open showing the error.
				if(nickname==null || nickname.length()  < 3) {
					errorTextView.setText(R.string.too_short);
					return;
				}
				// Over-long names are cut down rather than refused, so a 35-character name is sent
				// as its first 30 characters.
				if(nickname.length() >30) {
					nickname = nickname.substring(0, 30);
				}
				if(!service.isOnline()) {
					errorTextView.setText(R.string.no_internet);
					return;
				}
				Client client = new Client(service);
				StringBuffer err = new StringBuffer();
				// On failure, changeNickdetails are reported through err, which is then shown as
				// the error text.
				if(!client.changeNickname(nickname, err)) {
					errorTextView.setText(err.toString());
					return;
				}
				// Reloads the list so the renamed row appears, before the dialog is closed.
				new TopListAsyncTask((StatsActivity) getActivity()).execute();
				dismiss();
			}
        });
        ((Button)v.findViewById(R.id.cancel_button)).setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				dismiss();
			}
        });
        return v;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
         dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
    }
}
