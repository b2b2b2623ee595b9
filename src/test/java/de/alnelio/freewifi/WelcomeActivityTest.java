/*
 * Checks the welcome screen. The list screen starts it on the first start until it is accepted,
 * and the back key moves the task to the back instead of closing it. A failed page load switches
 * between the local first steps page and the terms page.
 */
package de.alnelio.freewifi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import de.alnelio.freewifi.list.FreeWiFiActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WelcomeActivityTest extends FWTestBase {

	private static WebView web(WelcomeActivity w) {
		return w.findViewById(R.id.webView1);
	}

	@Test
	public void firstStartShowsWelcomeUntilAccepted() throws Exception {
		Intent i = shadowOf(start(FreeWiFiActivity.class)).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), i.getComponent().getClassName());
		WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class, i).setup().get();
		assertEquals("file:///android_asset/first_steps.html", shadowOf(web(w)).getLastLoadedUrl());
		// Fails the test if first_steps.html is missing from the assets.
		app.getAssets().open("first_steps.html").close();
		w.findViewById(R.id.acceptButton).performClick();
		assertTrue(w.isFinishing());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("welcomeScreenShown", false));
		// Once accepted, the stored welcomeScreenShown flag keeps the list from starting the
		// welcome screen again.
		assertNull(shadowOf(start(FreeWiFiActivity.class)).getNextStartedActivity());
	}

	@Test
	public void backKeepsWelcomeAndLoadErrorShowsTerms() {
		WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		w.onBackPressed();
		assertTrue(shadowOf(w).isTaskMovedToBack());
		assertFalse(w.isFinishing());
		WebView v = web(w);
		String terms = "http://welcome.example:8081/fw_ws/welcome_terms.html";
		// An error on the terms page falls back to the local page, and an error on the local page
		// loads the terms URL in its place.
		shadowOf(v).getWebViewClient().onReceivedError(v, -2, "no net", terms);
		assertEquals("file:///android_asset/first_steps.html", shadowOf(v).getLastLoadedUrl());
		shadowOf(v).getWebViewClient().onReceivedError(v, -2, "no net", "file:///android_asset/first_steps.html");
		assertEquals(terms, shadowOf(v).getLastLoadedUrl());
	}
}
