package com.esri.arcgis.datastore.model.couchdb;

import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A user database of the tile cache store, kept as JSON in the store's configuration: its name,
 * the user it belongs to and the machine it is replicated from.
 */
public class DatabaseReplicationInfo extends JSONObject {

  private static final String DATABASE_NAME = "databaseName";
  private static final String USER_NAME = "userName";
  private static final String SOURCE_MACHINE = "sourceMachine";

  public DatabaseReplicationInfo(String json) throws JSONException {
    super(json);
  }

  public String getDatabaseName() {
    return optString(DATABASE_NAME, null);
  }

  public String getUserName() {
    return optString(USER_NAME, null);
  }

  public String getSourceMachine() {
    return optString(SOURCE_MACHINE, null);
  }
}
