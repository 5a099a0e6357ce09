package com.esri.arcgis.datastore.common;

import com.esri.arcgis.datastore.util.DataStoreTaskScheduler;

import java.util.concurrent.TimeUnit;

/**
 * Schedule of a data store task: the time of day of the first run and the
 * repeat frequency, as DataStoreTaskScheduler reads and writes them.
 */
public class DataStoreSchedule {

	/**
	 * Both stay null until set or parsed.
	 */
	private String startTime = null;
	private String frequency = null;

	public DataStoreSchedule() {
	}

	/**
	 * @param jsonExpression schedule JSON expression, as DataStoreTaskScheduler reads it
	 */
	public DataStoreSchedule(String jsonExpression) throws DataStoreException {
		// Parsed by the scheduler, and only the start time and frequency are taken from it.
		DataStoreSchedule schedule = new DataStoreTaskScheduler(jsonExpression).getSchedule();
		this.startTime = schedule.getStartTime();
		this.frequency = schedule.getFrequency();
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

	/**
	 * The frequency becomes the text the scheduler writes for the interval; the start time is left
	 * as it was.
	 */
	public void setFrequency(int interval, TimeUnit intervalUnit) throws DataStoreException {
		DataStoreTaskScheduler scheduler = new DataStoreTaskScheduler();
		scheduler.setFrequency(interval, intervalUnit);
		this.frequency = scheduler.getSchedule().getFrequency();
	}

	/** The schedule as its JSON expression. */
	public String getScheduleAsString() throws DataStoreException {
		// A new scheduler on every call, so this object holds nothing but the two strings.
		DataStoreTaskScheduler scheduler = new DataStoreTaskScheduler();
		scheduler.setSchedule(this);
		return scheduler.toString();
	}

	/** The JSON expression that DataStoreSchedule(String) reads, as a schedule is kept in a store's properties. */
	@Override
	public String toString() {
		try {
			return getScheduleAsString();
		} catch (DataStoreException e) {
			// toString cannot throw a checked exception, so a failure is wrapped with its cause.
			throw new IllegalStateException(e);
		}
	}
}
