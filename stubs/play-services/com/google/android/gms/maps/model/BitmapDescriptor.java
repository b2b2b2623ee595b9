// Stand-in for Google Play services (Maps): a marker icon; nothing is drawn, so it holds nothing.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
}
