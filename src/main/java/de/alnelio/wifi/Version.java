package de.alnelio.wifi;

import android.os.Build;

/**
 * Holds the running device's SDK level, read once when the class loads.
 */
public class Version {
	/** SDK level of the device. */
	public static final int SDK = Build.VERSION.SDK_INT;
}
