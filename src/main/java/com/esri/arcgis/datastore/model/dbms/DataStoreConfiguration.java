package com.esri.arcgis.datastore.model.dbms;

import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * Configuration of a relational data store as its config store keeps it.
 */
public class DataStoreConfiguration extends JSONObject {

	public static final String NAME = "name";
	public static final String BACKUP_SCHEDULE = "backupSchedule";

	/** How the primary machine replicates to the standby. */
	public enum DataStoreReplicationMethod {
		NONE, ASYNC
	}

	public DataStoreConfiguration(String json) throws JSONException {
		super(json);
	}

	public String getName() {
		// Null when no name is kept.
		return this.optString(NAME, null);
	}

	/** The backup schedule as the JSON text of a DataStoreSchedule. */
	public String getBackupSchedule() {
		return this.optString(BACKUP_SCHEDULE, null);
	}

	public void setBackupSchedule(String backupSchedule) {
		// The text is kept as given; it is not checked to be a schedule.
		this.put(BACKUP_SCHEDULE, backupSchedule);
	}
}
