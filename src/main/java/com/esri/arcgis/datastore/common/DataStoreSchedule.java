package com.esri.arcgis.datastore.common;

/**
 * Schedule of a data store task: the time of day of the first run and the
 * repeat frequency, as DataStoreTaskScheduler reads and writes them.
 */
public class DataStoreSchedule {

	private String startTime = null;
	private String frequency = null;

	public DataStoreSchedule() {
	}

	public String getStartTime() {
		return this.startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getFrequency() {
		return this.frequency;
	}

	public void setFrequency(String frequency) {
		this.frequency = frequency;
	}
}
