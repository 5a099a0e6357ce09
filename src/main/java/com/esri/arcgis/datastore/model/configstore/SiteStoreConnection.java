package com.esri.arcgis.datastore.model.configstore;

import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * Connection to the config store of the primary machine of a relational data
 * store: its host, database port and the administrator's credentials.
 */
public class SiteStoreConnection extends JSONObject {

	public static final String SERVER = "server";
	public static final String PORT = "port";
	public static final String USER_NAME = "userName";
	public static final String PASSWORD = "password";

	public SiteStoreConnection(String json) throws JSONException {
		super(json);
	}

	public String getServer() {
		// Each getter here returns null when its key is missing.
		return this.optString(SERVER, null);
	}

	public int getPort() {
		// -1 when the port is missing, so callers can tell a missing port from a real one.
		return this.optInt(PORT, -1);
	}

	public String getUserName() {
		return this.optString(USER_NAME, null);
	}

	public String getPassword() {
		return this.optString(PASSWORD, null);
	}
}
