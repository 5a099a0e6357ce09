package com.esri.arcgis.datastore.model.backup.BackupStore;

import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A backup store registered with a config store, known by its name.
 */
public class DataStoreBackupStoreInfo extends JSONObject {

	public static final String NAME = "name";

	public DataStoreBackupStoreInfo(String json) throws JSONException {
		super(json);
	}

	public String getName() {
		// Null when the JSON has no name. A config store matches backup stores by this value.
		return this.optString(NAME, null);
	}
}
