// Stand-in for the maker's log settings of a store, which the config stores hand on.
package com.esri.arcgis.discovery.logging;

public class LogConfig {

	private String logLevel;
	private int maxLogFileAge, maxLogFileCount, maxLogFileSize;

	public String getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(String logLevel) {
		this.logLevel = logLevel;
	}

	public int getMaxLogFileAge() {
		return maxLogFileAge;
	}

	public void setMaxLogFileAge(int maxLogFileAge) {
		this.maxLogFileAge = maxLogFileAge;
	}

	public int getMaxLogFileCount() {
		return maxLogFileCount;
	}

	public void setMaxLogFileCount(int maxLogFileCount) {
		this.maxLogFileCount = maxLogFileCount;
	}

	public int getMaxLogFileSize() {
		return maxLogFileSize;
	}

	public void setMaxLogFileSize(int maxLogFileSize) {
		this.maxLogFileSize = maxLogFileSize;
	}
}
