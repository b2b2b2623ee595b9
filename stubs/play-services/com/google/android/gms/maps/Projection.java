// Stand-in for Google Play services (Maps): derives the visible region from the camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public class Projection {
	private final CameraPosition camera;

	Projection(CameraPosition camera) {
		this.camera = camera;
	}

	// Half-height 90/2^zoom degrees of latitude, half-width 180/2^zoom of longitude, clamped to the globe.
	public VisibleRegion getVisibleRegion() {
		double scale = Math.pow(2, camera.zoom);
		double halfLat = 90 / scale;
		double halfLon = 180 / scale;
		LatLng t = camera.target;
		LatLng southwest = new LatLng(Math.max(t.latitude - halfLat, -90), Math.max(t.longitude - halfLon, -180));
		LatLng northeast = new LatLng(Math.min(t.latitude + halfLat, 90), Math.min(t.longitude + halfLon, 180));
		return new VisibleRegion(new LatLngBounds(southwest, northeast));
	}
}
