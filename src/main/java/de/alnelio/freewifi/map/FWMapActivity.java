/*
 * Shows a map of free networks, draws the geographic boxes already queried into the local
 * database, and remembers the camera position between visits. onCreate binds to FreeWifiService
 * and asks the map fragment for its map asynchronously. onMapReady then attaches a
 * MyOnCameraChangeListener to load markers for the visible region, requests fine location
 * permission if needed, paints the boxes and restores the saved camera. onPause writes the camera
 * target and zoom to default shared preferences under LAST_POS_ keys, which onMapReady reads on
 * the next start, and onDestroy releases the binding made in onCreate.
 */
package de.alnelio.freewifi.map;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import de.alnelio.freewifi.FreeWifiService;
import de.alnelio.freewifi.MenuActivity;
import de.alnelio.freewifi.MyServiceConnection;
import de.alnelio.freewifi.R;
import de.alnelio.freewifi.db.GeoCache;
import de.alnelio.freewifi.db.WiFiOpenHelper;

import java.util.List;

public class FWMapActivity extends MenuActivity implements OnMapReadyCallback {
	private static final String TAG = "FWMapActivity";
   /**
    * Created and bound in onCreate and read by getService.
    */
   MyServiceConnection mConnection;
   GoogleMap mMap;
   private MyOnCameraChangeListener cameraListener;
   /**
    * Prefix for the LAT, LON and ZOOM preference keys shared by onMapReady and onPause.
    */
   public static final String LAST_POSITION = "LAST_POS_";

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.map);
	   mConnection = new MyServiceConnection();
	   mConnection.setActivity(this);
      Intent intent = new Intent(this, FreeWifiService.class);
      // A failed bind aborts the activity with an exception instead of running without the
      // service.
      if (!this.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
         throw new RuntimeException("Can not bind to service");
      }
    	setupMapIfNeeded();
	}

	private void setupMapIfNeeded() {
		// Requests the map only until one has arrived; onResume calls this again, but once mMap is
		// set no further request is made.
		if (mMap == null) {
			((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.mapFragment)).getMapAsync(this);
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		if (mMap == null) {
			// Check if we were successful in obtaining the map.
			Log.e(TAG,"Can not start MapActivity because SupportMapFragment.getMap() returns null.");
			finish();
			return;
		}

		// The listener keeps this map and reloads markers on each camera move, including the
		// moveCamera at the end of this method.
		cameraListener = new MyOnCameraChangeListener(this, mMap);
		mMap.setOnCameraChangeListener(cameraListener);

		UiSettings settings = mMap.getUiSettings();
		settings.setAllGesturesEnabled(true);
		settings.setZoomControlsEnabled(true);

		mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

		// Without the permission, the location layer is enabled later in
		// onRequestPermissionsResult if the user grants it; 12345 only has to match the code
		// checked there.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			mMap.setMyLocationEnabled(true);
		} else {
			ActivityCompat
					.requestPermissions(
							this,
							new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
							12345);
		}

		// add known queried boxes from db
		GeoCache[] boxes = WiFiOpenHelper.loadGeoCacheByWhere(this, null, null);
		GeoCache box;
		double xOffset;
		for (GeoCache aBox:boxes) {
			box = aBox;
			Log.d(TAG, "Painting Polyline: " + box.toString());
			// Each box is outlined as two yellow brackets that meet in the middle of its top and
			// bottom edges. Example: lonMin 10 and lonMax 12 give xOffset 1; the first line runs
			// from longitude 11 to 10 along latMin, up the west side, then back to 11 along
			// latMax, and the second mirrors it on the east side through 12.
			xOffset = (box.getLonMax() - box.getLonMin()) / 2;
			Log.d(TAG, "" + xOffset);
			mMap.addPolyline(new PolylineOptions()
					.add(new LatLng(box.getLatMin(), box.getLonMin() + xOffset))
					.add(new LatLng(box.getLatMin(), box.getLonMin()))
					.add(new LatLng(box.getLatMax(), box.getLonMin()))
					.add(new LatLng(box.getLatMax(), box.getLonMin() + xOffset))
					.width(3).geodesic(false).color(Color.YELLOW));
			mMap.addPolyline(new PolylineOptions()
					.add(new LatLng(box.getLatMin(), box.getLonMax() - xOffset))
					.add(new LatLng(box.getLatMin(), box.getLonMax()))
					.add(new LatLng(box.getLatMax(), box.getLonMax()))
					.add(new LatLng(box.getLatMax(), box.getLonMax() - xOffset))
					.width(3).geodesic(false).color(Color.YELLOW));
		}

		SharedPreferences settings1 = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Only the LAT key is tested; LON falls back to 0 and zoom to 5 if they are missing.
		if (settings1.contains(LAST_POSITION + "LAT")) {
			LatLng p = new LatLng(settings1.getFloat(LAST_POSITION + "LAT",
					(float) 0.0), settings1.getFloat(LAST_POSITION + "LON",
					(float) 0.0));
			float zoom = settings1.getFloat(LAST_POSITION + "ZOOM", (float) 5);
			Log.d(TAG,
					"Found last position, moving camera to: " + p.toString()
							+ " zoom: " + zoom);
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(p, zoom));
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// grantResults[0] is read only after confirming exactly one permission, the fine location
		// one, was reported for this request code.
		if (requestCode == 12345 && permissions.length == 1
				&& Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0])
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			mMap.setMyLocationEnabled(true);
		}
	}

   @Override
   protected void onResume() {
      super.onResume();
	   setupMapIfNeeded();
   }


   @Override
   protected void onPause() {
      super.onPause();
      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
      // store current camera location on pause
      CameraPosition camPos = mMap == null ? null : mMap.getCameraPosition(); // the map may not be ready yet
      if (camPos != null) {
         Log.d(TAG, "Write position: " + (float)camPos.target.latitude + " " + (float)camPos.target.longitude);
         SharedPreferences.Editor editor = settings.edit();
         // Stored as floats, so coordinates keep only about seven significant digits.
         editor.putFloat(LAST_POSITION+"LAT", (float)camPos.target.latitude);
         editor.putFloat(LAST_POSITION+"LON", (float)camPos.target.longitude);
         editor.putFloat(LAST_POSITION+"ZOOM",camPos.zoom);
         editor.commit();
      }
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // Pairs with the bindService call in onCreate.
      this.unbindService(mConnection);
   }

   @Override
   public void onServiceConnected() {
      super.onServiceConnected();
      // Runs once the bound service is available, so the connectivity check can use it.
      if (!getService().isOnline())
         Toast.makeText(this, "Internet connection needed for reliable Map!", Toast.LENGTH_SHORT).show();
   }

   @Override
   public FreeWifiService getService() {
	      return mConnection.mService;
	   }
}
