package com.esri.arcgis.datastore.util;

import com.esri.arcgis.datastore.common.DataStoreException;
import com.esri.arcgis.datastore.common.DataStoreLogCode;

/**
 * Checks of the values that data store operations are given.
 */
public class DataStoreValidator {

	public static void checkForNull(Object... values) throws DataStoreException {
		for (int i = 0; i < values.length; i++) {
			if (values[i] == null)
				throw new DataStoreException(DataStoreLogCode.GENERIC_INVALID_PARAM, "Argument " + (i + 1) + " is null.");
		}
	}

	public static boolean validatePositiveLong(long value) {
		return value >= 0;
	}
}
