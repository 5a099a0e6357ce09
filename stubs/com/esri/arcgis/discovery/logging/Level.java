// Stand-in for the maker's log level type: the levels called, each mapped to the JDK's logging.
package com.esri.arcgis.discovery.logging;

public final class Level {

	public static final Level SEVERE = new Level(java.util.logging.Level.SEVERE);
	public static final Level WARNING = new Level(java.util.logging.Level.WARNING);
	public static final Level INFO = new Level(java.util.logging.Level.INFO);

	final java.util.logging.Level jdkLevel;

	private Level(java.util.logging.Level jdkLevel) {
		this.jdkLevel = jdkLevel;
	}
}
