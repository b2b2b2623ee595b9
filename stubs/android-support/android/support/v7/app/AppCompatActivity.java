// Stands in for the Android support library; the framework Activity does the real work.
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.app.FragmentManager;

public class AppCompatActivity extends Activity {
	public FragmentManager getSupportFragmentManager() {
		return new FragmentManager(this);
	}
}
