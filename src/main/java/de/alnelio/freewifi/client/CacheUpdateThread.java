package de.alnelio.freewifi.client;

import android.location.Location;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import de.alnelio.freewifi.FreeWifiService;
import de.alnelio.freewifi.db.GeoCache;
import de.alnelio.freewifi.db.WiFiOpenHelper;

import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Background load of wifis from the server into the local cache around one location. The result is
 * read via getAddedWifis; -1 means failure.
 */
public class CacheUpdateThread extends Thread {

	/**
	 * In the same units as latitude/longitude. A location this close to a cache border triggers
	 * another refresh. New caches are also padded by this much around the position.
	 */
	private static final double MARGIN_OF_REGION = 0.1;
	/**
	 * Maximum wifis per server query. A result of exactly this size means more may exist in the
	 * region.
	 */
	private static final int LIMIT = 1000;
	/**
	 * When the stored count exceeds this, all cached wifis are deleted before loading.
	 */
	private static final int MAX_CACHED_WIFIS = 10000;

	// configuration
	private FreeWifiService service;
	private AppCompatActivity activity = null;
	private double[] location;
	private boolean forceRefresh;
	private boolean showFailToast = false;

	// result data
	private int addedWifis;

	private static final String TAG = "FWCacheUpdateThread";


	public CacheUpdateThread(FreeWifiService service, boolean showFailToast, AppCompatActivity activity) {
		this.service = service;
		this.showFailToast = showFailToast;
		this.activity = activity;
	}

	/**
	 * @param location array with latitude and longitude
	 */
	public void setLocation(double[] location) {
		this.location = location;
	}

	public void setForceRefresh(boolean forceRefresh) {
		this.forceRefresh = forceRefresh;
	}

	/**
	 * Loads cache for the given location: If none exist it initializes a cache in a big radius, if the location is
	 * to near of the border of an existing cache it refreshes the best matching cache again.
	 */
	public void run() {
		if (!service.isOnline()) {
			Log.i(TAG, "Not only -> stopped CacheUpdateThread");
			return;
		}

		// The finally block resets this flag on every return path and on exceptions.
		service.setCacheUpdateRunning(true);
		try {
		
			// get latitude / longitude
			double latitude;
			double longitude;
			if (location != null && location.length >= 2) {
				latitude = location[0];
				longitude = location[1];
			} else {
				Location loc = service.locTracker.getLocationWait(60, 15000);	
				// No location at all: reports -1 and optionally shows a toast on the UI thread.
				if (loc == null){
					if (showFailToast && activity != null)
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(activity, "Can not load cache because no location is available", Toast.LENGTH_LONG).show();
							}
						});
					addedWifis = -1;
					service.setCacheUpdateRunning(false);
					return;
				}			
				latitude = loc.getLatitude();
				longitude = loc.getLongitude();
			}
			
			if (WiFiOpenHelper.getAmountCachedWifis(service) > MAX_CACHED_WIFIS) {
				Log.w(TAG, "Database reached limit of " + MAX_CACHED_WIFIS + " cached wifis. Reset ...");
				WiFiOpenHelper.deleteAllWifi(service);
			}
	
	
			// find best GeoCache
			GeoCache cache = bestMatchCache(latitude, longitude, WiFiOpenHelper.loadGeoCacheForLocation(service, latitude, longitude));
			
			// if refresh is needed
			if (cache != null) {
				// Null means the refresh failed. Execution then falls through to initCache.
				cache = refreshCache(cache);
				if (cache != null) {
					// Near the border: caches are looked up again, because the refresh may have
					// saved a new region, and the best match is refreshed too.
					if (cache.getDistanceToBorder(latitude, longitude) <= MARGIN_OF_REGION) {
						GeoCache nextCache = bestMatchCache(latitude, longitude, WiFiOpenHelper.loadGeoCacheForLocation(service, latitude, longitude));
						if (nextCache != null) {
							refreshCache(nextCache);
							service.setCacheUpdateRunning(false);
							addedWifis = cache.getCount();
							return;
						}
					} else {
						service.setCacheUpdateRunning(false);
						addedWifis = cache.getCount();
						return;
					}
				}
		
			}
			// Reached when no cache contains the location, when a refresh failed, or when no next
			// cache was found.
			GeoCache newCache = initCache(latitude, longitude);
			if (newCache != null) {
				addedWifis = newCache.getCount();
				service.setCacheUpdateRunning(false);
				return;
			}
			addedWifis = -1;
			service.setCacheUpdateRunning(false);
		} finally {
			service.setCacheUpdateRunning(false);
		}
	}


	GeoCache initCache(double latitude, double longitude) {
		Log.d(TAG, String.format(Locale.US, "Background Cache init started (%f,%f).", latitude, longitude));
		GeoCache cache = this.loadCache(latitude, longitude, 3000, null);
		if (cache != null) {
			// An empty result is not saved. run then reports -1.
			if (cache.getCount() > 0) {
				cache.setId(WiFiOpenHelper.saveGeoCache(service, cache));
				return cache;
			}
		}

		return null;
	}

	/**
	 * Refreshes cache and saves it to the database
	 * @return new cache
	 */
	GeoCache refreshCache(GeoCache cache) {
		Date resultTime = new Date();
		Log.d(TAG, String.format(Locale.US, "Background Cache refresh started (%f,%f,%f,%f).",
				cache.getLatMin(), cache.getLatMax(), cache.getLonMin(), cache.getLonMax()));
		GeoCache newCache = this.loadCacheRefresh(cache);
		if (newCache != null) {
			// With LIMIT reached, the old region is replaced by the bounds of the loaded wifis.
			// Otherwise the old bounds stay and only since is moved forward.
			if (newCache.getCount() >= LIMIT) {
				// limit was reached, so the old cache is replaced by the new one

				// delete all cached wifis which belong to the old cache
				WiFiOpenHelper.deleteGeoCache(service, cache.getId());

				newCache.setId(WiFiOpenHelper.saveGeoCache(service, newCache));
				cache = newCache;
			} else {
				// set the new date
				cache.setSince(newCache.getSince());

				// save the new date and count of the wifis to database
				WiFiOpenHelper.saveGeoCache(service, cache);
				cache.setCount(newCache.getCount());
			}

			return cache;
		} else {
			Log.e(TAG, "Can not refresh region");
			return null;
		}

	}

	/**
	 * Loads free wifis in a region around the position and saves found wifis into cached table
	 */
	private GeoCache loadCache(double lat, double lon, double radius, Date since) {
		// Taken before the query, so wifis that change during the request are fetched again on the
		// next refresh.
		Date resultTime = new Date();
		List<FreeWifi> freeWifis = new Client(service).getFreeWifi(lat, lon, radius, LIMIT, since);
		if (freeWifis == null)
			return null;

		// Inverse extremes, so the first saved wifi sets all four bounds. With none saved, the
		// margin step below defines the region.
		double minLat = 90;
		double maxLat = -90;
		double minLon = Double.MAX_VALUE;
		double maxLon = -Double.MAX_VALUE;
		int count = 0;

		WiFiOpenHelper dbHelper = new WiFiOpenHelper(service);
		dbHelper.allocateDb();
		try {
			for (FreeWifi wifi : freeWifis) {
				long saveResult = dbHelper.saveWifiCache(service, wifi);
				if (saveResult >= 0) { // saving wifi was successfull
					count++;
					minLat = Math.min(minLat, wifi.getLat());
					maxLat = Math.max(maxLat, wifi.getLat());
					minLon = Math.min(minLon, wifi.getLon());
					maxLon = Math.max(maxLon, wifi.getLon());
				}
			}

		} catch (Exception e) {
			Log.e(TAG, "Can not complete cache update", e);
		} finally {
			dbHelper.releaseDb();
		}

		// make sure new cache is bigger then position
		minLat = Math.min(minLat, lat - MARGIN_OF_REGION);
		maxLat = Math.max(maxLat, lat + MARGIN_OF_REGION);
		minLon = Math.min(minLon, lon - MARGIN_OF_REGION);
		maxLon = Math.max(maxLon, lon + MARGIN_OF_REGION);

		// make sure valid regions
		minLat = Math.max(-90, minLat);
		maxLat = Math.min(90, maxLat);

		Log.i(TAG, "Added " + count + " wifis to cache region (" + minLat + "," + minLon + ";" + maxLat + "," + maxLon + ")");

		// return new cache
		if (count == freeWifis.size()) {
			GeoCache newCache;
			// Below LIMIT, the server returned everything within the radius, so the full query box
			// counts as covered.
			if (freeWifis.size() < LIMIT) {
				// if limit was not reached the region of not loaded wifis is empty
				double latInM = GeoCache.kmInLat(radius);
				double lonInM = GeoCache.kmInLon(lat, radius);
				newCache = new GeoCache(Math.max(-90, lat - latInM), Math.min(90, lat + latInM), lon - lonInM, lon + lonInM, resultTime);
			} else {
				// we don't know if the region is empty, so we save the size of loaded cache
				// to allow querying only difference on refresh
				newCache = new GeoCache(minLat, maxLat, minLon, maxLon, resultTime);
			}
			newCache.setCount(count);
			Log.d(TAG, newCache.toString());
			return newCache;
		} else {
			return null;
		}
	}

	private GeoCache loadCacheRefresh(GeoCache oldCache) {
		Date resultTime = new Date();
		List<FreeWifi> freeWifis = new Client(service).getFreeWifiBox(
				oldCache.getLatMin(), oldCache.getLatMax(),
				oldCache.getLonMin(), oldCache.getLonMax(),
				LIMIT, oldCache.getSince());
		if (freeWifis == null)
			return null;
				

		double minLat = 90;
		double maxLat = -90;
		double minLon = Double.MAX_VALUE;
		double maxLon = -Double.MAX_VALUE;
		int count = 0;

		WiFiOpenHelper dbHelper = new WiFiOpenHelper(service);
		dbHelper.allocateDb();
		try {
			for (FreeWifi wifi : freeWifis) {
				long saveResult = dbHelper.saveWifiCache(service, wifi);
				if (saveResult >= 0) { // saving wifi was successfull
					count++;
					minLat = Math.min(minLat, wifi.getLat());
					maxLat = Math.max(maxLat, wifi.getLat());
					minLon = Math.min(minLon, wifi.getLon());
					maxLon = Math.max(maxLon, wifi.getLon());
				}
			}

		} catch (Exception e) {
			Log.e(TAG, "Can not complete cache update", e);
		} finally {
			dbHelper.releaseDb();
		}
		
		// make sure valid regions
		minLat = Math.max(-90, minLat);
		maxLat = Math.min(90, maxLat);

		Log.i(TAG, "Added " + count + " wifis to cache region (" + minLat + "," + minLon + ";" + maxLat + "," + maxLon + ")");

		// return new cache
		if (count == freeWifis.size()) {
			GeoCache newCache;
			if (freeWifis.size() < LIMIT) {
				// if limit was not reached the region of not loaded wifis is empty
				newCache = oldCache;
				oldCache.setSince(resultTime);
			} else {
				// we don't know if the region is empty, so we save the size of loaded cache
				newCache = new GeoCache(minLat, maxLat, minLon, maxLon, resultTime);
			}
			newCache.setCount(count);
			Log.d(TAG, newCache.toString());
			return newCache;
		} else {
			return null;
		}
	}


	/**
	 * Returns the cache where the location has the greatest distance to border
	 * @param lat Latitude
	 * @param lon Longitude
	 * @return null if no cache contains the location.
	 */
	static GeoCache bestMatchCache(double lat, double lon, GeoCache[] caches) {
		GeoCache bestMatchCache = null;
		// Starts at 0, so caches where the location lies on or outside the border never match.
		double bestMatchDist = 0;
		for (GeoCache cache : caches) {
			double dist = cache.getDistanceToBorder(lat, lon);
			if (dist > bestMatchDist) {
				bestMatchCache = cache;
				bestMatchDist = dist;
			}
		}
		return bestMatchCache;
	}


	/**
	 * Gets the count of wifis processed in the background
	 * @return -1 at error
	 */
	public int getAddedWifis() {
		return addedWifis;
	}


	public void setAddedWifis(int addedWifis) {
		this.addedWifis = addedWifis;
	}


}
