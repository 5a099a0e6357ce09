package com.esri.arcgis.datastore.util;

import java.io.File;

/**
 * Finds the folders of the data store installation. The install folder is
 * given by the system property <code>datastore.home</code> (by default the
 * working folder); its <code>etc</code> folder holds the configuration.
 */
public class PathFinder {

	public static final String HOME_PROPERTY = "datastore.home";

	public static String getFullPath(String dir, String name) {
		return new File(dir, name).getPath();
	}

	public static String getSysETCDir() {
		// The property is read on every call, so changing it moves every path at once:
		// datastore.home=/opt/ds gives /opt/ds/etc.
		return getFullPath(System.getProperty(HOME_PROPERTY, System.getProperty("user.dir")), "etc");
	}
}
