// Stand-in for Google Play services (Maps): nothing is drawn, so the settings have no effect.
package com.google.android.gms.maps;

public class UiSettings {
	public void setAllGesturesEnabled(boolean enabled) {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}
}
