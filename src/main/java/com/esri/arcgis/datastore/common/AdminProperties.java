package com.esri.arcgis.datastore.common;

import com.esri.arcgis.datastore.util.PathFinder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings of the data store's administration, read from <code>admin.properties</code> in the
 * configuration folder. The file is read on each call, so a changed setting is seen at once.
 */
public class AdminProperties {

	public static final String FILE_NAME = "admin.properties";

	/** The value of the setting, or null if the file or the setting is missing. */
	public static String get(String key) {
		// A fresh Properties object each call. Nothing is cached, so every lookup opens and reads
		// the file again.
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(PathFinder.getFullPath(PathFinder.getSysETCDir(), FILE_NAME))) {
			properties.load(in);
		} catch (IOException e) {
			return null;
		}
		return properties.getProperty(key);
	}
}
