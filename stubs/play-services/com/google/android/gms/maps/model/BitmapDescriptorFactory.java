// Stand-in for Google Play services (Maps): makes marker icons.
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {
	/**
	 * Ignores the id; the real factory throws until the maps library is initialized.
	 */
	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor();
	}
}
