// Stands in for the Android support library; the activity's framework fragments are used.
package android.support.v4.app;

import android.app.Fragment;
import android.support.v7.app.AppCompatActivity;

public class FragmentManager {
	final AppCompatActivity activity;

	public FragmentManager(AppCompatActivity activity) {
		this.activity = activity;
	}

	// fragments declared in layouts live in the framework's fragment manager
	public Fragment findFragmentById(int id) {
		return activity.getFragmentManager().findFragmentById(id);
	}
}
