package com.esri.arcgis.datastore.util;

import com.esri.arcgis.discovery.util.Args;

/**
 * Checks of the values that data store operations are given.
 */
public class DataStoreValidator {

	/** @throws IllegalArgumentException if a value is null */
	public static void checkForNull(Object... values) {
		Args.checkForNull(values);
	}

	/**
	 * True for zero as well as for positive values; false only for negatives.
	 */
	public static boolean validatePositiveLong(long value) {
		return value >= 0;
	}
}
