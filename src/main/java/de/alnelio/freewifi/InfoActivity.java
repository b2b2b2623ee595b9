/*
 * Shows the statistics of the local cache and a web page with the terms, while staying bound to
 * FreeWifiService for as long as the activity exists.
 */
package de.alnelio.freewifi;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import de.alnelio.freewifi.client.Client;
import de.alnelio.freewifi.db.WiFiOpenHelper;

/** Shows the figures of the local cache and the terms of FreeWiFi. */
public class InfoActivity extends MenuActivity {
	private static final String TAG = "FWInfoActivity";
	private MyServiceConnection mConnection;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);
		mConnection = new MyServiceConnection();
		mConnection.setActivity(this);
		// Binding creates the service if it is not running yet; the activity cannot work without
		// it.
		if (!bindService(new Intent(this, FreeWifiService.class), mConnection, BIND_AUTO_CREATE)) {
			throw new RuntimeException("Can not bind to service");
		}
		((TextView) findViewById(R.id.stats)).setText(WiFiOpenHelper.getStats(this));
		((WebView) findViewById(R.id.terms)).loadUrl(Client.TERMS_URL);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the bind in onCreate; it must run once for each successful bind.
		unbindService(mConnection);
		super.onDestroy();
	}

	@Override
	public FreeWifiService getService() {
		return mConnection.mService;
	}
}
