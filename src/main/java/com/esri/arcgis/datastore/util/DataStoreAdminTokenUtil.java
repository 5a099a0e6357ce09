package com.esri.arcgis.datastore.util;

/**
 * Admin tokens of the data store.
 */
public class DataStoreAdminTokenUtil {

	/** The referrer that the data store's admin requests are sent and their tokens asked for with. */
	public static final String ADMIN_REFERRER = "datastore-admin";
}
