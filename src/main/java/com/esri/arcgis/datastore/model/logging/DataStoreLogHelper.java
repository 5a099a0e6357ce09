package com.esri.arcgis.datastore.model.logging;

import com.esri.arcgis.discovery.logging.Logger;

/**
 * Gives the loggers of the data store.
 */
public class DataStoreLogHelper {

	/**
	 * This is looked up once when the class loads, and every caller shares the same logger.
	 */
	private static final Logger adminLogger = Logger.getLogger("com.esri.arcgis.datastore.admin");

	public static Logger getAdminLogger() {
		return adminLogger;
	}
}
