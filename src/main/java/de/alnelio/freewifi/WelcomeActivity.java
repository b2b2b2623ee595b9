/*
 * Shows a first-run welcome page in a WebView and records acceptance in the default shared
 * preferences. The accept button stays disabled until the page has drawn. Pressing it sets
 * "welcomeScreenShown" to true and closes the activity. If a page fails to load, the view switches
 * to the server's terms page, unless that page is the one that failed.
 */
package de.alnelio.freewifi;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Picture;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public class WelcomeActivity extends AppCompatActivity {
	private static final String TAG = "FWWelcome";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		setContentView(R.layout.welcome);

		final Button acceptB = (Button) findViewById(R.id.acceptButton);
		// Stays disabled until onNewPicture below enables it, so acceptance is only possible once
		// content is visible.
		acceptB.setEnabled(false);
		final WelcomeActivity welcomeActivity = this;
		acceptB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(welcomeActivity);
				SharedPreferences.Editor prefEditor = settings.edit();
				prefEditor.putBoolean("welcomeScreenShown", true);
				// commit writes the flag synchronously, before finish closes the activity.
				prefEditor.commit();

				welcomeActivity.finish();
			}
		});

		WebView webV = (WebView) this.findViewById(R.id.webView1);
		webV.setBackgroundColor(Color.parseColor("#ff000000"));
		webV.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				// Activity.setProgress expects a range of 0 to 10000, while the WebView reports 0
				// to 100. For example, 50 becomes 5000.
				welcomeActivity.setProgress(newProgress*100);
			}
		});
		webV.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
				// show the terms from the server, unless they failed to load themselves
				String terms = "http://welcome.example:8081/fw_ws/welcome_terms.html";
				// Without this check, a failing terms page would trigger another load of itself on
				// each error.
				if (!terms.equals(failingUrl)) {
					view.loadUrl(terms);
				}
			}
		});
		
		// accept is possible once the page has been drawn
		webV.setPictureListener(new WebView.PictureListener() {
			@Override
			public void onNewPicture(WebView view, Picture picture) {
				acceptB.setEnabled(true);
			}
		});
		// The local asset loads first; the error handler above supplies the fallback.
		webV.loadUrl("file:///android_asset/first_steps.html");
	}

	@Override
	public void onBackPressed() {
		// Back moves the whole task to the background instead of finishing, so the screen cannot
		// be dismissed without accepting.
		moveTaskToBack(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

}
