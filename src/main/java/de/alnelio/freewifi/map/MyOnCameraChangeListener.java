/*
 * Rebuilds the marker set on each camera move. Markers whose position has left the visible bounds
 * are dropped, then at most MAP_LIMIT free networks inside those bounds are loaded from the local
 * database, and a marker is added only for ids not already on the map. Markers live in a
 * SparseArray keyed by the network id cast to int, which prevents duplicates across moves and lets
 * out-of-view markers be removed from the map. Toasts warn when the limit was reached, or when
 * nothing was found and fewer than five networks are cached.
 */
package de.alnelio.freewifi.map;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.alnelio.freewifi.R;
import de.alnelio.freewifi.client.FreeWifi;
import de.alnelio.freewifi.db.WiFiOpenHelper;

/**
 *         This listener keeps the mapMarkers in sync with the visible region
 *         and loads the wifis in it from the db.
 */
public class MyOnCameraChangeListener implements GoogleMap.OnCameraChangeListener {

	private static final String TAG = "FWCameraListener";
	private GoogleMap map;
	private Context context;
	private static final int MAP_LIMIT = 700;
	/**
	 * The capacity is only an initial size, set above MAP_LIMIT.
	 */
	private SparseArray<Marker> mapMarkers = new SparseArray<>(MAP_LIMIT + 50);

	public MyOnCameraChangeListener(Context c, GoogleMap m) {
		context = c;
		map = m;
	}

	// TODO: limit size of array
	public void onCameraChange(CameraPosition cameraPosition) {

		LatLngBounds box = map.getProjection().getVisibleRegion().latLngBounds;
		Log.d(TAG, "Map bounds: " + box.toString());

		// remove markers that are out of visible range
		for (int i = mapMarkers.size() - 1; i >= 0; i--) {
			// The loop runs backward so deleting the current entry does not shift entries still to
			// be visited.
			Marker m = mapMarkers.valueAt(i);
			if (m != null) {
				if (!box.contains(m.getPosition())) {
					m.remove();
					// Deleting by key lets a later move re-add this network when it comes back
					// into view.
					mapMarkers.delete(mapMarkers.keyAt(i));
				}
			}
		}

		// add new markers for wifis in db

      FreeWifi[] wifis = WiFiOpenHelper.loadFreeWifiInBox(context, box, MAP_LIMIT, false);
      // Exactly MAP_LIMIT results is treated as a sign that the query was cut off.
      if (wifis.length == MAP_LIMIT) {
         Toast.makeText(context, "Only " + MAP_LIMIT + " wifis shown, zoom in to see all!",
                 Toast.LENGTH_SHORT).show();
	   } else if (wifis.length == 0) {
		   int cachedWifi = WiFiOpenHelper.getAmountCachedWifis(context);
		   // The download hint appears only when the whole cache holds fewer than 5 networks;
		   // otherwise the visible region is simply empty.
		   if (cachedWifi < 5) {
			   Toast.makeText(context, "No free wifis downloaded. Connect to Internet and restart FreeWifi.",
					   Toast.LENGTH_LONG).show();

		   }
	   }

      BitmapDescriptor bmp = BitmapDescriptorFactory.fromResource(R.drawable.wifi);
      Log.d(TAG, "Found " + wifis.length + " wifis in db");

      for (FreeWifi w : wifis) {
         // Networks that already have a marker keep it; the id is cast to int for the SparseArray
         // key.
         Marker m = mapMarkers.get((int) w.getId());
         if (m == null) {
            String time = "";
            // Networks without an update time get an empty "free since" snippet.
            if (w.getUpdated() != null)
               time = w.getUpdated().toLocaleString();
            m = map
                  .addMarker(new MarkerOptions()
                        .position(new LatLng(w.getLat(),
                              w.getLon()))
                        .title(w.getSsid())
                        .icon(bmp)
                        .snippet("free since: " + time));
            mapMarkers.put((int) w.getId(), m);
         }
      }
		Log.d(TAG, "mapMarkers size after adding: " + mapMarkers.size());
	}
}
