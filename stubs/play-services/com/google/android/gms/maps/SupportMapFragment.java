// Stand-in for Google Play services (Maps): a framework fragment holding one GoogleMap; it draws nothing.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	// A fragment declared in a layout must give a view; an empty one stands for the map.
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new View(inflater.getContext());
	}

	// Hands over the map at once; like the real map when first shown, it then reports its camera.
	public void getMapAsync(OnMapReadyCallback callback) {
		callback.onMapReady(map);
		map.reportCamera();
	}
}
