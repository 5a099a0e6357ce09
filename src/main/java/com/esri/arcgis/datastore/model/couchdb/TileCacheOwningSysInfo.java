package com.esri.arcgis.datastore.model.couchdb;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The system that owns the tile cache store, kept as JSON: its admin URL, the admin's user name and
 * password, and its machines.
 */
public class TileCacheOwningSysInfo extends JSONObject {

  /**
   * The keys carry the owningSys prefix, so JSON read into this class must use these exact names.
   */
  private static final String ADMIN_URL = "owningSysAdminUrl";
  private static final String ADMIN_USER = "owningSysAdminUser";
  private static final String ADMIN_PASSWORD = "owningSysAdminPassword";
  private static final String ADMIN_MACHINES = "owningSysAdminMachines";

  public TileCacheOwningSysInfo(String json) throws JSONException {
    super(json);
  }

  public String getOwningSysAdminUrl() {
    return optString(ADMIN_URL, null);
  }

  public String getOwningSysAdminUser() {
    return optString(ADMIN_USER, null);
  }

  public String getOwningSysAdminPassword() {
    return optString(ADMIN_PASSWORD, null);
  }

  public JSONArray getOwningSysAdminMachines() {
    // Null when the key is missing or holds no array.
    return optJSONArray(ADMIN_MACHINES);
  }
}
