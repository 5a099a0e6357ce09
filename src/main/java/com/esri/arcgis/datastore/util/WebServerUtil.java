package com.esri.arcgis.datastore.util;

import com.esri.arcgis.datastore.common.DataStoreException;

/**
 * Starts and stops the data store's administration web server through its scripts in the
 * installation's <code>bin</code> folder.
 */
public class WebServerUtil {

	public static final String START_SCRIPT = "startwebserver.sh";
	public static final String STOP_SCRIPT = "stopwebserver.sh";

	/**
	 * Blocks until the script ends, for up to ten minutes. Fails if the script exits with a
	 * non-zero code.
	 */
	public static void startServer() throws DataStoreException {
		AdminUtil.runInstallScript(START_SCRIPT);
	}

	public static void stopServer() throws DataStoreException {
		AdminUtil.runInstallScript(STOP_SCRIPT);
	}
}
