/*
 * Builds an Android ContentValues from an array of key/value string pairs, taking index 0 as key
 * and index 1 as value.
 */
package de.alnelio;

import android.content.ContentValues;

public class Utils {

	public static ContentValues getCVfromArray(String[][] kv) {
		ContentValues cv = new ContentValues(kv.length);
		for (int i = 0; i < kv.length; i++) {
			cv.put(kv[i][0], kv[i][1]);
		}
		return cv;
	}

}
