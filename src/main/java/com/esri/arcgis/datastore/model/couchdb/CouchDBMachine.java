package com.esri.arcgis.datastore.model.couchdb;

import com.esri.arcgis.datastore.common.DataStoreMachineStatus;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A machine of the tile cache store, kept as JSON in the store's machine list: its host name, its
 * status and the time the entry last changed.
 */
public class CouchDBMachine extends JSONObject {

  private static final String HOSTNAME = "hostname";
  private static final String STATUS = "status";
  private static final String LAST_MODIFIED = "lastModified";

  public CouchDBMachine(String json) throws JSONException {
    super(json);
  }

  public String getHostname() {
    return optString(HOSTNAME, null);
  }

  /** The machine's status, or null if none was set. */
  public DataStoreMachineStatus getStatus() {
    String status = optString(STATUS, null);
    // valueOf accepts only the exact name of an enum constant, case included; any other stored
    // text throws IllegalArgumentException.
    return status == null ? null : DataStoreMachineStatus.valueOf(status);
  }

  public void setStatus(DataStoreMachineStatus status) {
    // Kept under the constant's name so getStatus can read it back with valueOf; a null status
    // throws here.
    put(STATUS, status.name());
  }

  /** The time in milliseconds the entry last changed, 0 if never set. */
  public long getLastModified() {
    return optLong(LAST_MODIFIED);
  }

  public void setLastModified(long lastModified) {
    put(LAST_MODIFIED, lastModified);
  }
}
