/*
 * Asks the user whether to rate the app and stores a future timestamp in milliseconds under the
 * default shared preference key ratingDialogShown. Every choice calls setProperty with now plus a
 * delay: two days for later, one year for never and for rate now, and one day when the dialog is
 * cancelled. Rate now first tries the store app's market URI and falls back to the web store page,
 * showing a toast when neither can be opened. setProperty both commits the value and dismisses the
 * dialog.
 */
package de.alnelio.freewifi.list;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import de.alnelio.freewifi.R;

import java.util.Date;

public class ShowRatingDialogFragment extends DialogFragment {

    private static final String TAG = "FWAddWifiDialogFragment";
    private boolean addFreeMode;

    public ShowRatingDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * start the activity, tolerating a missing target activity
     *
     * @param intent the intent to start
     * @return true if an activity for the intent could be started
     */
    private boolean myStartActivity(Intent intent) {
        // startActivity throws ActivityNotFoundException when no installed app handles the intent;
        // turning that into false lets the caller try another URI.
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * save the time into the ratingDialogShown property and close the dialog
     * @param timeToShow time in milliseconds when the dialog may show again
     */
    private void setProperty(long timeToShow) {
        // Default shared preferences, so any code reading ratingDialogShown from the same
        // preference file sees this value.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor ed = sp.edit();
        ed.putLong("ratingDialogShown", timeToShow);
        // commit writes synchronously before the dialog is dismissed; its boolean result is not
        // checked here.
        ed.commit();
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.show_rating_dialog,
                container, false);
        getDialog().setTitle("Rate FreeWiFi?");

        Button later = (Button) view.findViewById(R.id.later_button);
        later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Date d = new Date();
                // now + 2 days
                long two_days = 1000 * 60 * 60 * 24 * 2;
                // 2 * 24 * 60 * 60 * 1000 = 172,800,000 ms, which fits in an int, so the int
                // product widens to long without loss.
                long timeToShow = d.getTime() + two_days;
                setProperty(timeToShow);
                dismiss();
            }
        });
        Button never = (Button) view.findViewById(R.id.never_button);
        never.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Date d = new Date();
                // The L suffix makes the product long: 365 days is 31,536,000,000 ms, far beyond
                // the int maximum of about 2.1 billion.
                long one_year = 1000L * 60 * 60 * 24 * 365;
                long timeToShow = d.getTime() + one_year;
                setProperty(timeToShow);
                dismiss();
            }
        });

        Button rateNow = (Button)view.findViewById(R.id.rate_now_button);
        rateNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://details?id=de.alnelio.freewifi"));
                // The market scheme is tried first; the same Intent is reused with a new data URI
                // for the fallback.
                if (!myStartActivity(i)) {
                    // no market installed on this phone? retry with the web link
                    i.setData(Uri.parse("https://play.google.com/store/apps/details?id=de.alnelio.freewifi"));
                    if (!myStartActivity(i)) {
                        Toast.makeText(getActivity(), "Could not open Android market," +
                                " please install the market app.", Toast.LENGTH_SHORT).show();
                    }
                }
                // The one-year delay is stored whether or not a store page could be opened.
                Date d = new Date();
                long one_year = 1000L * 60 * 60 * 24 * 365;
                long timeToShow = d.getTime() + one_year;
                setProperty(timeToShow);
                dismiss();
            }
        });


        return (view);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling, for example with back or a touch outside the dialog, postpones by one day:
        // 86,400,000 ms, which fits in an int.
        Date d = new Date();
        // now + 1 day
        long one_day = 1000 * 60 * 60 * 24;
        long timeToShow = d.getTime() + one_day;
        setProperty(timeToShow);
        dismiss();
    }

}
