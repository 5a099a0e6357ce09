package com.esri.arcgis.datastore.model.dbms.machine;

import com.esri.arcgis.datastore.common.DataStoreMachineStatus;
import com.esri.arcgis.datastore.common.StoreMachineRole;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A machine of a data store as its config store keeps it: its name, role and status,
 * and the address and port its database is reached at.
 */
public class DataStoreMachineConfiguration extends JSONObject {

	public static final String STORE_MACHINE_NAME = "storeMachineName";
	public static final String ROLE = "role";
	public static final String STATUS = "status";
	public static final String MACHINE_ADDRESS = "machineAddress";
	public static final String PG_PORT = "pgPort";

	public DataStoreMachineConfiguration(String json) throws JSONException {
		super(json);
	}

	public String getStoreMachineName() {
		return this.optString(STORE_MACHINE_NAME, null);
	}

	public StoreMachineRole getRole() {
		// Callers compare roles with equals on the constant, since this can be null.
		return this.optEnum(StoreMachineRole.class, ROLE);
	}

	public void setRole(StoreMachineRole role) {
		// The role must not be null, since its name is what gets stored.
		this.put(ROLE, role.name());
	}

	public DataStoreMachineStatus getStatus() {
		// Unknown when no status is kept.
		return this.optEnum(DataStoreMachineStatus.class, STATUS, DataStoreMachineStatus.Unknown);
	}

	/** The address the machine is reached at; its name if none is kept. */
	public String getMachineAddress() {
		return this.optString(MACHINE_ADDRESS, getStoreMachineName());
	}

	/** The port of the machine's database, -1 if none is kept. */
	public int getPGPort() {
		return this.optInt(PG_PORT, -1);
	}
}
