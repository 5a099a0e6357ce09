package com.esri.arcgis.datastore.model.dbms.machine;

import com.esri.arcgis.datastore.common.DataStoreMachineStatus;
import com.esri.arcgis.datastore.common.StoreMachineRole;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A machine of a data store as its config store keeps it: its name, role and status.
 */
public class DataStoreMachineConfiguration extends JSONObject {

	public static final String STORE_MACHINE_NAME = "storeMachineName";
	public static final String ROLE = "role";
	public static final String STATUS = "status";

	public DataStoreMachineConfiguration(String json) throws JSONException {
		super(json);
	}

	public String getStoreMachineName() {
		return this.optString(STORE_MACHINE_NAME, null);
	}

	public StoreMachineRole getRole() {
		return this.optEnum(StoreMachineRole.class, ROLE);
	}

	public DataStoreMachineStatus getStatus() {
		return this.optEnum(DataStoreMachineStatus.class, STATUS, DataStoreMachineStatus.Unknown);
	}
}
