/*
 * Stores Wi-Fi access points, a Meta table holding the installation id, and cached map rectangles
 * in one SQLite database, and maps rows to FreeWifi and GeoCache objects. All access goes through
 * one static SQLiteDatabase handle. allocateDb opens it for the first user and releaseDb closes it
 * for the last, and each static helper wraps its query between those two calls. BSSIDs are kept as
 * integers parsed from their hexadecimal text, and status is a set of bit flags tested in SQL with
 * "&". A schema upgrade drops every table but carries the installation id over into the rebuilt
 * Meta table.
 */
package de.alnelio.freewifi.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLngBounds;

import de.alnelio.ByteUtils;
import de.alnelio.Utils;
import de.alnelio.freewifi.FWScanResult;
import de.alnelio.freewifi.client.FreeWifi;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.zip.CRC32;

public class WiFiOpenHelper extends SQLiteOpenHelper {

	/**
	 * Number of current users of the shared database; read and changed only inside the class-level
	 * lock in allocateDb and releaseDb.
	 */
	private static Integer referenceCounter = 0;
	/**
	 * Set by onUpgrade to the old installation id and read by onCreate, which SQLiteOpenHelper
	 * calls on the same instance during the upgrade; it stays null on a fresh install, so a new id
	 * is generated.
	 */
	private String iidOnlyForUpdate = null;
	private static final String TAG = "FWOpenHelper";
	public static final String DATABASE_NAME = "FreeWiFi";
	/**
	 * Any version bump makes onUpgrade drop and recreate all tables, discarding cached wifis and
	 * geo caches.
	 */
	private static final int DATABASE_VERSION = 4;
	private static final String WIFI_TABLE_NAME = "WiFi";
	public static final String WIFI_STATUS = "status";
	private static final String WIFI_ID = "_id";
	private static final String WIFI_SSID = "ssid";
	private static final String WIFI_BSSID = "bssid";
	private static final String WIFI_CAPA = "capabilities";
	public static final String WIFI_LAT = "lat";
	public static final String WIFI_LON = "lon";
	private static final String WIFI_UPDATED = "updated";
	private static final String WIFI_PASSWD = "passwd";

	private static final String META_TABLE_NAME = "Meta";
	private static final String META_ID = "_id";
	private static final String META_NAME = "name";
	private static final String META_NAME_IID_KEY = "iid";
	private static final String META_VALUE = "value";
	private static final String META_UPDATED = "updated";
	
	private static final String GEO_CACHE_TABLE_NAME = "GeoCache";
	private static final String GEO_CACHE_ID = "_id";
	private static final String GEO_CACHE_LAT_MIN = "lat_min";
	private static final String GEO_CACHE_LAT_MAX = "lat_max";
	private static final String GEO_CACHE_LON_MIN = "lon_min";
	private static final String GEO_CACHE_LON_MAX = "lon_max";
	private static final String GEO_CACHE_updated = "updated";

	/**
	 * Status bit flags, combined with OR in the status column; e.g. a cached server entry stores
	 * FROM_SERVER | TRANSMITTED = 3. The SQL strings below test UNPRROOVED as the literal 8.
	 */
	public static final int NONE = 0;
	public static final int TRANSMITTED = 1;
	public static final int FROM_SERVER = 2;
	public static final int NEVER_ASK = 4;
	public static final int UNPRROOVED = 8;

	/**
	 * bssid is UNIQUE, so an insert with CONFLICT_REPLACE swaps out the existing row for the same
	 * access point instead of adding a second one.
	 */
	private static final String WIFI_TABLE_CREATE = "CREATE TABLE WiFi ("
			+ WIFI_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
			+ WIFI_SSID + " VARCHAR(40) NOT NULL, "
			+ WIFI_BSSID + " BIGINT NOT NULL UNIQUE, "
			+ WIFI_CAPA + " VARCHAR(50), " + WIFI_STATUS + " SHORT NOT NULL, "
			+ WIFI_LAT + " DOUBLE NOT NULL, " + WIFI_LON + " DOUBLE NOT NULL, "
			+ WIFI_PASSWD + " VARCHAR(40), " + WIFI_UPDATED
			+ " DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP)";

	
	private static final String GEO_CACHE_TABLE_CREATE = "CREATE TABLE "
			+ GEO_CACHE_TABLE_NAME + " ("
							+ GEO_CACHE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
							+ GEO_CACHE_LAT_MIN + " DOUBLE NOT NULL, "
							+ GEO_CACHE_LAT_MAX + " DOUBLE NOT NULL, "
							+ GEO_CACHE_LON_MIN + " DOUBLE NOT NULL, "
							+ GEO_CACHE_LON_MAX + " DOUBLE NOT NULL, "
							+ GEO_CACHE_updated
							+ " DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP)";

	private static final String META_TABLE_CREATE = "CREATE TABLE "
			+ META_TABLE_NAME + " (" + META_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " + META_NAME
			+ " VARCHAR(40) NOT NULL UNIQUE, " + META_VALUE + " VARCHAR(70), "
			+ META_UPDATED + " DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP)";

	/**
	 * Two statements in one string; onCreate splits them on ";" before running each.
	 */
	private static final String CREATE_INDEX = "CREATE INDEX status_index ON "
			+ WIFI_TABLE_NAME + "(" + WIFI_STATUS + "); CREATE INDEX "
			+ "name_index ON " + META_TABLE_NAME + "(" + META_NAME + ");";
	
	private static final String GEO_CREATE_INDEX = "CREATE INDEX "
			+ "lat_index ON " + GEO_CACHE_TABLE_NAME
			+ "(" + GEO_CACHE_LAT_MIN +", " + GEO_CACHE_LAT_MAX + "); " ;

	/**
	 * Shared by all instances and usable only while referenceCounter is above zero, so instance
	 * methods that touch it directly need the caller to hold an allocateDb.
	 */
	private static SQLiteDatabase database;

	public WiFiOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Tables are created first, then the indexes that refer to them.
		db.execSQL(WIFI_TABLE_CREATE);
		db.execSQL(META_TABLE_CREATE);
		db.execSQL(GEO_CACHE_TABLE_CREATE);
		for (String index : CREATE_INDEX.split(";")) {
			db.execSQL(index); // execSQL runs one statement
		}
		db.execSQL(GEO_CREATE_INDEX);
		UUID iid = null;
		if (iidOnlyForUpdate != null) {
			// keep the installation id from before the upgrade
			iid = UUID.fromString(iidOnlyForUpdate);
		} else {

			iid = randomFwUuid();
		}
		// The id is stored under the name "iid", which loadIid and onUpgrade look up.
		db.insert(META_TABLE_NAME, null, Utils.getCVfromArray(new String[][] {
				{ META_NAME, META_NAME_IID_KEY }, { META_VALUE, iid.toString() } }));
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
		String iid = "";
		// Reads the iid row before the Meta table is dropped below; with no row, iidOnlyForUpdate
		// stays null and onCreate generates a fresh id.
		Cursor iidCursor = db.query(false, META_TABLE_NAME,
				new String[] { META_VALUE }, "? = " + META_NAME,
				new String[] { META_NAME_IID_KEY }, null, null, null, null);
		if (iidCursor.moveToNext()) {
			iid = iidCursor.getString(0);
			iidOnlyForUpdate = iid;
		}
		iidCursor.close();

		db.execSQL("DROP TABLE IF EXISTS " + WIFI_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + META_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + GEO_CACHE_TABLE_NAME);
		// Rebuilds the schema on the same handle; onCreate picks up iidOnlyForUpdate set above.
		onCreate(db);

	}

	public static UUID randomFwUuid() {
		// check for CRC32
		CRC32 crc = new CRC32();

		boolean hasChecksum = false;

		UUID result = null;

		// Rejection sampling: each pass draws new random halves, applies the fixed bits, and keeps
		// the candidate only when the CRC32 of the bytes ByteUtils builds from both halves passes
		// the test below; the loop runs until one passes, so the number of passes is random.
		while (!hasChecksum) {

			Random rand = new Random();
			long lb = rand.nextLong();

			// force and clear fixed bits in the most significant half
			long msb = lb | 0x84000L;
			msb = msb & ~0xb000L;
			long lsb = rand.nextLong();

			// set a fixed bit in the least significant half
			lsb = lsb | (1L << 48);

			// accept only ids whose checksum matches
			crc.update(ByteUtils.longToBytes(msb, lsb));
			if (crc.getValue() % 1154 == 3) {
				hasChecksum = true;
				result = new UUID(msb, lsb);
			}
			// Without the reset, the next candidate's checksum would also cover the bytes of every
			// rejected one.
			crc.reset();
		}
		return result;
	}

	/**
	 * Only the caller that finds the count at 0 opens the database; later callers just raise the
	 * count.
	 */
	public void allocateDb() {
		synchronized (WiFiOpenHelper.class) {
			if (referenceCounter == 0) {
				boolean gotDatabase = false;
				while (!gotDatabase) {
					try {
						// A disk I/O failure gets one immediate retry; a second failure escapes as
						// RuntimeException, so the loop body never runs more than once.
						database = getWritableDatabase();
						gotDatabase = true;
					} catch (SQLiteDiskIOException e) {
						try {
							database = getWritableDatabase();
							gotDatabase = true;
						} catch (SQLiteDiskIOException ee) {
							throw new RuntimeException(
									"Tried 2 times to acces database. Memory full?",
									ee);
						}
					}
				}
			}
			referenceCounter++;
		}
	}

	/**
	 * Each call must pair with an earlier allocateDb; e.g. after two allocations, the first
	 * release leaves the count at 1 and only the second closes the shared handle.
	 */
	public void releaseDb() {
		synchronized (WiFiOpenHelper.class) {
			referenceCounter--;
			if (referenceCounter == 0) {
				database.close();

			} else if (referenceCounter > 0) {// never call close while other
												// users still hold the database
			} else {
				// A count below zero means more releases than allocations; it is only logged.
				Log.e(TAG, "Unexpected call to releaseDb, revcount: "
						+ referenceCounter);
			}
		}
	}

	/**
	 * Uses the shared handle without allocating, so the caller must hold an allocation. Returns
	 * the new row id, or -1 on SQLException.
	 */
	public long saveWifiCache(Context ctx, FreeWifi fr) {
		ContentValues values = contentValuesFromFreeWifi(fr);
		values.put(WIFI_STATUS, FROM_SERVER | TRANSMITTED); // cached wifis come from the server
		try {
			// REPLACE deletes the old row with the same bssid and inserts a new one, so its _id
			// changes.
			return database.insertWithOnConflict(WIFI_TABLE_NAME, null, values,
					SQLiteDatabase.CONFLICT_REPLACE);
		} catch (SQLException e) {
			Log.e(TAG, "Can not save wifi to db", e);
			return -1;
		}
	}

	/**
	 * Takes and releases its own reference around the insert, so it works whether or not a caller
	 * already holds one. Returns the row id, or -1 when the insert fails or throws; a negative id
	 * without an exception is also shown to the user.
	 */
	private static long saveWifi(Context ctx, ContentValues values) {
		WiFiOpenHelper myDb = new WiFiOpenHelper(ctx);

		myDb.allocateDb();
		long id = -1;
		try {
			id = database.insertWithOnConflict(WIFI_TABLE_NAME, null, values,
					SQLiteDatabase.CONFLICT_REPLACE);
			if (id < 0) {
				String message = "Could not save wifi to db: "
						+ values.toString();
				Log.e(TAG, message);
				Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
			}
		} catch (SQLException e) {
			Log.e(TAG, "Could not save wifi to db", e);
		} finally {
			myDb.releaseDb();
		}

		return id;
	}

	public static void deleteAllWifi(Context ctx) {
		WiFiOpenHelper myDb = new WiFiOpenHelper(ctx);
		myDb.allocateDb();
		try {
			// Both tables are emptied under one allocation; Meta and its installation id are kept.
			database.delete(WIFI_TABLE_NAME, null, null);
			database.delete(GEO_CACHE_TABLE_NAME, null, null);
		} catch (SQLException e) {
			Log.e(TAG, "Could not delete wifis", e);
		} finally {
			myDb.releaseDb();
		}
	}

	public static long addToDb(Context ctx, FWScanResult result, String pass,
			Location loc, int status) {
		ContentValues cv = new ContentValues();
		cv.put(WIFI_SSID, result.getSsid());
		// BSSID text like "00:00:00:00:01:0a" becomes "00000000010a", parsed in base 16 to 266,
		// the integer form every bssid lookup here uses.
		cv.put(WIFI_BSSID,
				"" + Long.valueOf(result.getBssid().replace(":", ""), 16));

		cv.put(WIFI_CAPA, result.getCapabilities());
		if (loc != null) {
			cv.put(WIFI_LAT, loc.getLatitude());
			cv.put(WIFI_LON, loc.getLongitude());

		} else {
			// Without a location the row gets 0.0/0.0, since lat and lon are NOT NULL.
			cv.put(WIFI_LAT, 0.0);
			cv.put(WIFI_LON, 0.0);
		}
		cv.put(WIFI_PASSWD, pass);
		cv.put(WIFI_STATUS, status);

		// updated is left out, so the column default CURRENT_TIMESTAMP fills it on insert.
		return saveWifi(ctx, cv);
	}

	public static long addToDb(Context ctx, FreeWifi fr) {
		ContentValues values = contentValuesFromFreeWifi(fr);

		return saveWifi(ctx, values);
	}

	/**
	 * Copies every column except _id; updated is set only when the FreeWifi has a date, otherwise
	 * the default applies. Timestamp.toString gives the form Timestamp.valueOf parses back in
	 * loadFreeWifiByWhere.
	 */
	private static ContentValues contentValuesFromFreeWifi(FreeWifi w) {
		ContentValues cv = new ContentValues();
		cv.put(WIFI_SSID, w.getSsid());
		cv.put(WIFI_BSSID, w.getBssid());
		cv.put(WIFI_CAPA, w.getCapabilities());
		cv.put(WIFI_LAT, w.getLat());
		cv.put(WIFI_LON, w.getLon());
		cv.put(WIFI_PASSWD, w.getPasswd());
		cv.put(WIFI_STATUS, w.getStatus());
		if (w.getUpdated() != null) {
			Timestamp ts = new Timestamp(w.getUpdated().getTime());
			cv.put(WIFI_UPDATED, ts.toString());
		}
		return cv;
	}

	private static ContentValues contentValuesFromGeoCache(GeoCache w) {
		ContentValues cv = new ContentValues();
		// An id of -1 or below means unsaved: leaving _id out lets AUTOINCREMENT assign one, while
		// a real id makes CONFLICT_REPLACE overwrite that row.
		if (w.getId() > -1)
			cv.put(GEO_CACHE_ID, w.getId());
		cv.put(GEO_CACHE_LAT_MIN, w.getLatMin());
		cv.put(GEO_CACHE_LAT_MAX, w.getLatMax());
		cv.put(GEO_CACHE_LON_MIN, w.getLonMin());
		cv.put(GEO_CACHE_LON_MAX, w.getLonMax());
		if (w.getSince() != null) {
			Timestamp ts = new Timestamp(w.getSince().getTime());
			cv.put(GEO_CACHE_updated, ts.toString());
		}
		return cv;
	}

	public static void setTransmitted(final Context ctx, final long bssid,
			int backup_status) {
		ContentValues cv = new ContentValues();
		// The whole status is replaced by backup_status with TRANSMITTED added, so callers pass
		// the row's current flags; e.g. backup_status 2 (FROM_SERVER) stores 3.
		Integer newstat = backup_status | TRANSMITTED;

		cv.put(WIFI_STATUS, newstat);

		int updated = 0;
		final WiFiOpenHelper myDb = new WiFiOpenHelper(ctx);
		myDb.allocateDb();
		try {

			// "?+0" turns the bound string into a number so it compares with the integer bssid
			// column.
			updated = database.update(WIFI_TABLE_NAME, cv, WIFI_BSSID + "= ?+0",
					new String[] { bssid + "" });
			// bssid is UNIQUE, so any result other than 1 means no row matched.
			if (updated != 1) {
				Log.e(TAG, "NO UPDATE for " + bssid + ", newstat: " + newstat);
			}
		} catch (SQLException e) {
			Log.e(TAG, "Could not update wifi status to db", e);
		} finally {
			myDb.releaseDb();
		}
	}

	/**
	 * True when no row lacks the TRANSMITTED bit, which includes an empty table.
	 */
	public static boolean allTransmitted(Context ctx) {
		WiFiOpenHelper myDb = new WiFiOpenHelper(ctx);
		boolean notTransmittedFound = false;
		Cursor c;
		String[] columns = new String[] { WIFI_ID, WIFI_STATUS };
		String[] witheres = new String[] { "" + TRANSMITTED };
		myDb.allocateDb();
		try {
			// SQLite binds & tighter than =, so this reads (status & 1) = 0 and matches rows not
			// yet transmitted.
			c = database.query(false, WIFI_TABLE_NAME, columns, WIFI_STATUS
					+ "& ? = 0", witheres, null, null, null, null);

			Log.d(TAG, "Found: " + c.getCount());
			notTransmittedFound = c.getCount() > 0;
			if (notTransmittedFound) {
				c.moveToFirst();
				String id = c.getString(0);
				String st = c.getString(1);

				Log.d(TAG,
						String.format("id and status of first found: %s, %s",
								id, st));
			}
			c.close();
		}finally{
			myDb.releaseDb();
		}
		return !notTransmittedFound;
	}

	public static FreeWifi[] loadNotTransmitted(Context ctx) {
		FreeWifi[] result;
		// Same filter as allTransmitted, returned as objects instead of a count.
		result = loadFreeWifiByWhere(ctx, WIFI_STATUS + "& ? = 0",
				new String[] { "" + TRANSMITTED }, null, null);
		return result;
	}

	public static FreeWifi[] loadFreeWifiById(Context ctx, long id) {
		FreeWifi[] result;
		result = loadFreeWifiByWhere(ctx, "?+0 = " + WIFI_ID,
				new String[] { "" + id }, null, null);
		return result;
	}

	public static FreeWifi[] loadFreeWifiInBox(Context ctx, double lat,
			double lon, double max_dist_in_km) {
		FreeWifi[] result;
		// Reads as (8) != (status & 8): unproven rows are skipped, and the rest are kept when
		// their box distance from the point is below the limit in km.
		result = loadFreeWifiByWhere(ctx, "?+0 != status & 8 AND "
				+ box(lat, lon) + " < " + max_dist_in_km,
				new String[] { "" + UNPRROOVED }, null, null);
		return result;
	}

	// SQL expression for the approximate distance in km from the given point
	public static String box(double lat, double lon) {
		// A degree of longitude shrinks by cos(lat), so the longitude difference is scaled to a
		// comparable length; at latitude 60 the factor is 0.5.
		String dlon = String.format(Locale.US, "(%1$f)",
				Math.cos(Math.toRadians(lat)));

		// Takes the larger of the two scaled degree differences times 111 km per degree; e.g. from
		// (60, 10), a row at (60.1, 10.3) gives max(0.1, 0.15)*111 = 16.65 km, so the region is a
		// square rather than a circle.
		String abs = String.format(Locale.US, "MAX(ABS(" + WIFI_LAT
				+ " - (%1$f)), ABS((" + WIFI_LON + " - (%2$f))* " + dlon
				+ " ) )*111", lat, lon);
		return abs;
	}

	public static FreeWifi[] loadFreeWifiInBox(Context ctx, LatLngBounds box,
			int limit, boolean orderByNearestTo) {
		// Strict bounds, so rows exactly on an edge are excluded; the first parameter feeds the
		// UNPRROOVED filter.
		String where = "?+0 != status & 8" + " AND " + WIFI_LAT
				+ " > ?" + " AND " + WIFI_LAT + " < ?" + " AND " + WIFI_LON
				+ " > ?" + " AND " + WIFI_LON + " < ?";
		FreeWifi[] result;
		String orderby = null;
		if (orderByNearestTo) {
			// Ordering uses the box distance from the centre of the bounds, nearest first.
			double lat = (box.southwest.latitude + box.northeast.latitude) / 2;
			double lon = (box.southwest.longitude + box.northeast.longitude) / 2;
			orderby = box(lat, lon) + " ASC";
		}
		result = loadFreeWifiByWhere(ctx, where, new String[] { "" + UNPRROOVED,
				box.southwest.latitude + "", box.northeast.latitude + "",
				box.southwest.longitude + "", box.northeast.longitude + "" },
				limit + "", orderby);
		return result;

	}

	/**
	 * where and whereParams go to SQLite unchanged; a null limit or orderby means no limit or the
	 * default order. The columns array fixes the cursor indices read below.
	 */
	public static FreeWifi[] loadFreeWifiByWhere(Context ctx, String where,
			String[] whereParams, String limit, String orderby) {
		WiFiOpenHelper myDb = new WiFiOpenHelper(ctx);
		FreeWifi[] result;
		String[] columns = new String[] { WIFI_SSID, WIFI_BSSID, WIFI_CAPA,
				WIFI_PASSWD, WIFI_LAT, WIFI_LON, WIFI_STATUS, WIFI_UPDATED,
				WIFI_ID };
		Cursor c;
		myDb.allocateDb();
		try {
			c = database.query(false, WIFI_TABLE_NAME, columns, where,
					whereParams, null, null, orderby, limit);
			// The array is sized from the row count, and each row fills one slot in cursor order.
			result = new FreeWifi[c.getCount()];
			int i = 0;
			while (c.moveToNext()) {
				Date date = null;
				try {
					// An unparsable updated value falls back to the current time instead of
					// failing the whole load.
					date = new Date(Timestamp.valueOf(c.getString(7)).getTime());
				} catch (IllegalArgumentException e) {
					Log.e(TAG, "Strange Timestamp Bug? ", e);
					date = new Date();
				}
				result[i] = new FreeWifi(c.getString(0), c.getLong(1),
						c.getString(2), c.getString(3), c.getDouble(4),
						c.getDouble(5), c.getInt(6), date);
				result[i].setId(c.getLong(8));
				i++;
			}
			c.close();
		} finally {
			myDb.releaseDb();
		}
		return result;
	}

	/**
	 * Returns the stored password for the scan result's BSSID, or null when no row exists or the
	 * column is null.
	 */
	public static String loadPassword(Context ctx, FWScanResult result2) {
		WiFiOpenHelper myDb = new WiFiOpenHelper(ctx);
		String pass = null;
		Cursor c;
		String[] columns = new String[] { WIFI_PASSWD };
		String[] whereParams = new String[] { ""
				+ Long.valueOf(result2.getBssid().replace(":", ""), 16) };
		myDb.allocateDb();
		try {
			c = database.query(false, WIFI_TABLE_NAME, columns,
					"?+0 = bssid", whereParams, null, null, null, null);

			Log.d(TAG, "Found: " + c.getCount());
			if (c.moveToNext()) {
				pass = c.getString(0);
			}
			c.close();
		} finally {
			myDb.releaseDb();
		}
		return pass;
	}

	/**
	 * Returns null if Meta has no iid row.
	 */
	public static String loadIid(Context ctx) {
		WiFiOpenHelper myDb = new WiFiOpenHelper(ctx);
		String iid = null;
		Cursor iidCursor;
		String[] columns = new String[] { META_VALUE };
		String[] whereParams = new String[] { META_NAME_IID_KEY };
		myDb.allocateDb();
		try {
			iidCursor = database.query(false, META_TABLE_NAME, columns,
					"? = " + META_NAME, whereParams, null, null, null, null);
			if (iidCursor.moveToNext()) {
				iid = iidCursor.getString(0);
			}
			iidCursor.close();
		} finally {
			myDb.releaseDb();
		}
		return iid;
	}

	/**
	 * Checks if bssid is in database
	 * 
	 * @param result
	 *            to check
	 * @return null if not in cache or in unproven status
	 */
	public ScanResult getPossibleMatchesForScanResult(ScanResult result) {

		// Uses the shared handle directly, so an allocateDb must be in effect. Only rows without
		// the UNPRROOVED bit match, and the same ScanResult object is returned when one is found.
		String[] bss = { "" + Long.valueOf(result.BSSID.replace(":", ""), 16) };
		String[] columns = new String[] { "bssid" };
		String wichWhere = "?+0 = bssid and 0 = status & 8";
		Cursor c = database.query(false, WIFI_TABLE_NAME, columns, wichWhere,
				bss, null, null, null, null);
		int cursorCount = c.getCount();

		c.close();
		if (cursorCount > 0)
			return result;
		else
			return null;

	}

	/**
	 * Unlike the method above, status is ignored and any row with this BSSID counts; it also
	 * relies on an active allocation. The bare "bssid=?" compares through the column's integer
	 * affinity.
	 */
	public boolean hasFreeWifiByBSSID(String bssid)
	{
		String[] bss = { "" + Long.valueOf(bssid.replace(":", ""), 16) };
		String sql = "SELECT _id FROM Wifi WHERE bssid=?";
		Cursor c = database.rawQuery(sql, bss);
		int cursorCount = c.getCount();
		c.close();
		if(cursorCount > 0) return true;
		return false;
	}
	
	public static void logCursor(Cursor cursor) {
		Log.d(TAG, "" + cursor.getCount());
	}

	/**
	 * Builds one line per distinct status value with its row count, then the sum of all counts.
	 */
	public static String getStats(Context ctx) {

		WiFiOpenHelper myDb = new WiFiOpenHelper(ctx);
		myDb.allocateDb();
		StringBuffer sb = new StringBuffer();
		sb.append("Table Wifi");
		sb.append("\n");
		try {
			String[] n = {};
			Cursor c = database
					.rawQuery(
							"SELECT COUNT(_id), status FROM Wifi GROUP BY status",
							n);
			int total = 0;
			while (c.moveToNext()) {
				int amount = c.getInt(0);
				total += amount;
				sb.append("In cache: " + amount + "\t Typ:" + c.getString(1)
						+ ".\n");
			}
			sb.append("Total cached: " + total);
			c.close();
		} finally {
			myDb.releaseDb();
		}
		return sb.toString();
	}
	

	/**
	 * COUNT without GROUP BY yields exactly one row, so the loop reads it once.
	 */
	public static int getAmountCachedWifis(Context ctx) {
		int result = 0;
		WiFiOpenHelper myDb = new WiFiOpenHelper(ctx);
		myDb.allocateDb();
		try {
			String[] n = {};
			Cursor c = database.rawQuery("SELECT COUNT(_id), status FROM Wifi",n);
			while (c.moveToNext()) {
				result = c.getInt(0);
			}
			c.close();
		} finally {
			myDb.releaseDb();
		}
		return result;
	}

	/**
	 * Finds cached rectangles that contain the point, bounds inclusive, so a point on a shared
	 * edge matches both rectangles.
	 */
	public static GeoCache[] loadGeoCacheForLocation(Context ctx, double lat,
			double lon) {
		GeoCache[] result;
		String where = "? >= lat_min AND ? <="
				+ " lat_max AND ? >= lon_min AND ? <= lon_max";
		result = loadGeoCacheByWhere(ctx, where,
				new String[] { "" + lat, "" + lat, "" + lon, "" + lon });
		return result;
	}

	public static GeoCache[] loadGeoCacheByWhere(Context ctx, String where,
			String[] whereParams) {
		WiFiOpenHelper myDb = new WiFiOpenHelper(ctx);
		GeoCache[] result;
		String[] columns = new String[] { GEO_CACHE_ID, GEO_CACHE_LAT_MIN,
				GEO_CACHE_LAT_MAX, GEO_CACHE_LON_MIN, GEO_CACHE_LON_MAX,
				GEO_CACHE_updated };
		Cursor c;
		myDb.allocateDb();
		try {

			// At most 100 rectangles are returned.
			c = database.query(false, GEO_CACHE_TABLE_NAME, columns, where,
					whereParams, null, null, null, "100");
			result = new GeoCache[c.getCount()];
			int i = 0;
			while (c.moveToNext()) {
				// Unlike the wifi loader, an unparsable updated value here throws out of the
				// method.
				GeoCache cache = new GeoCache(c.getDouble(1), c.getDouble(2),
						c.getDouble(3), c.getDouble(4),
						new Date(Timestamp.valueOf(c.getString(5)).getTime()));
				cache.setId(c.getLong(0));
				result[i] = cache;

				i++;
			}
			c.close();
		} finally {
			myDb.releaseDb();
		}
		return result;
	}

	public static GeoCache[] loadGeoCacheById(Context ctx, long id) {
		GeoCache[] result;
		result = loadGeoCacheByWhere(ctx, "?+0 = _id", new String[] { "" + id });
		return result;
	}

	/**
	 * Returns the row id, or -1 on failure; contentValuesFromGeoCache decides between a new row
	 * and an overwrite.
	 */
	public static long saveGeoCache(Context ctx, GeoCache cache) {
		ContentValues values = contentValuesFromGeoCache(cache);
		return saveGeoCache(ctx, values);
	}

	private static long saveGeoCache(Context ctx, ContentValues values) {
		WiFiOpenHelper myDb = new WiFiOpenHelper(ctx);

		myDb.allocateDb();
		long id = -1;
		try {
			id = database.insertWithOnConflict(GEO_CACHE_TABLE_NAME, null,
					values, SQLiteDatabase.CONFLICT_REPLACE);
			if (id < 0) {
				String message = "Could not save geo cache to db: "
						+ values.toString();
				Log.e(TAG, message);
			}
		} catch (SQLException e) {
			Log.e(TAG, "Could not save geo cache to db", e);
		} finally {
			myDb.releaseDb();
		}

		return id;
	}

	public static void deleteGeoCache(Context ctx, long id) {
		WiFiOpenHelper myDb = new WiFiOpenHelper(ctx);
		myDb.allocateDb();
		try {
			// The id bound as text compares with the INTEGER primary key through column affinity.
			database.delete(GEO_CACHE_TABLE_NAME, GEO_CACHE_ID + "= ?",
					new String[] { "" + id });
		} catch (SQLException e) {
			Log.e(TAG, "Could not delete geo cache", e);
		} finally {
			myDb.releaseDb();
		}
	}
}
