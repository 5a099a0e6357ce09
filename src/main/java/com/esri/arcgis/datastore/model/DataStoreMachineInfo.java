/*
 * A JSON object with four fixed keys: hostname, adminURL, platform and role, with the role stored
 * as the enum constant's name, such as "STANDBY".
 */
package com.esri.arcgis.datastore.model;

import com.esri.arcgis.datastore.common.StoreMachineRole;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A machine of a data store as the store's cluster reports it.
 */
public class DataStoreMachineInfo extends JSONObject {

	private static final String HOSTNAME = "hostname";
	private static final String ADMIN_URL = "adminURL";
	private static final String PLATFORM = "platform";
	private static final String ROLE = "role";

	public String getHostname() {
		// Returns null, not empty text, when no hostname has been put.
		return optString(HOSTNAME, null);
	}

	public void setHostname(String hostname) {
		put(HOSTNAME, hostname);
	}

	public void setAdminURL(String adminURL) {
		put(ADMIN_URL, adminURL);
	}

	public void setPlatform(String platform) {
		put(PLATFORM, platform);
	}

	public void setRole(StoreMachineRole role) {
		put(ROLE, role.toString());
	}
}
