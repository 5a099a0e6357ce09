package com.esri.arcgis.datastore.model.configstore;

/**
 * Helpers over the config stores of the data stores.
 */
public class DataStoreConfigStoreUtil {

	/** Whether the health check runs, as the local configuration of the config store's machine says. */
	public static boolean getHealthcheckIsEnabled(DataStoreConfigStore configStore) {
		// This is the config store's own copy of the local configuration. For a cached store it
		// may be older than the file on disk.
		return configStore.getLocalConfiguration().getHealthcheckIsEnabled();
	}
}
