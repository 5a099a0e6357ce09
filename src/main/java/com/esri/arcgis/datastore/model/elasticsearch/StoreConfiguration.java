/*
 * Wraps a JSON object as the configuration that the store's machines share. Getters give null, or
 * -1 for the modified time, when a key is absent, and setters put values straight into the object.
 * Schedules are kept as nested objects with a start time and a frequency, and each read rebuilds
 * them as a new DataStoreSchedule. Equality and hashing both work on a copy without the
 * last-modified time, so ElasticsearchManager only rewrites the local options when some other
 * value differs.
 */
package com.esri.arcgis.datastore.model.elasticsearch;

import com.esri.arcgis.datastore.common.DataStoreSchedule;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * Configuration of the spatiotemporal store shared by its machines: the cluster and its admin
 * account, the owning system it is registered with, and its schedules. It is kept as JSON, in the
 * local options file and in the configuration index of the cluster.
 */
public class StoreConfiguration extends JSONObject {

  /**
   * These strings are the key names in the stored JSON, so renaming one means configurations saved
   * earlier are no longer read under it.
   */
  private static final String CLUSTER_NAME = "clusterName";
  private static final String ADMIN_NAME = "adminName";
  private static final String ADMIN_PASSWORD = "adminPassword";
  private static final String LAST_MODIFIED = "lastModified";
  private static final String OWNING_SYS_ADMIN_URL = "owningSysAdminUrl";
  private static final String OWNING_SYS_ADMIN_USER = "owningSysAdminUser";
  private static final String OWNING_SYS_ADMIN_PASSWORD = "owningSysAdminPassword";
  private static final String OWNING_SYS_ADMIN_MACHINES = "owningSysAdminMachines";
  private static final String BACKUP_SCHEDULE = "backupSchedule";
  private static final String MAINTENANCE_SCHEDULE = "maintenanceSchedule";
  /**
   * These two keys sit inside each nested schedule object, not at the top level of the
   * configuration.
   */
  private static final String SCHEDULE_START_TIME = "startTime";
  private static final String SCHEDULE_FREQUENCY = "frequency";

  /**
   * ConfigureOptions builds one of these from the text of its nested storeConfig object.
   */
  public StoreConfiguration(String json) {
    super(json);
  }

  public String getClusterName() {
    return optString(CLUSTER_NAME, null);
  }

  public String getAdminName() {
    return optString(ADMIN_NAME, null);
  }

  public void setAdminName(String adminName) {
    put(ADMIN_NAME, adminName);
  }

  public String getAdminPassword() {
    return optString(ADMIN_PASSWORD, null);
  }

  public void setAdminPassword(String adminPassword) {
    put(ADMIN_PASSWORD, adminPassword);
  }

  /**
   * @return The number of milliseconds since January 1, 1970, 00:00:00 GMT; -1 if never set.
   */
  public long getLastModified() {
    return optLong(LAST_MODIFIED, -1);
  }

  public void setLastModified(long lastModified) {
    put(LAST_MODIFIED, lastModified);
  }

  public String getOwningSysAdminUrl() {
    return optString(OWNING_SYS_ADMIN_URL, null);
  }

  public String getOwningSysAdminUser() {
    return optString(OWNING_SYS_ADMIN_USER, null);
  }

  public String getOwningSysAdminPassword() {
    return optString(OWNING_SYS_ADMIN_PASSWORD, null);
  }

  public JSONArray getOwningSysAdminMachines() {
    return optJSONArray(OWNING_SYS_ADMIN_MACHINES);
  }

  public DataStoreSchedule getBackupSchedule() {
    return getSchedule(BACKUP_SCHEDULE);
  }

  public void setBackupSchedule(DataStoreSchedule backupSchedule) {
    putSchedule(BACKUP_SCHEDULE, backupSchedule);
  }

  public DataStoreSchedule getMaintenanceSchedule() {
    return getSchedule(MAINTENANCE_SCHEDULE);
  }

  public void setMaintenanceSchedule(DataStoreSchedule maintenanceSchedule) {
    putSchedule(MAINTENANCE_SCHEDULE, maintenanceSchedule);
  }

  /**
   * Each call returns a fresh object, so changing it changes nothing here until it is passed back
   * to a setter; a missing start time or frequency becomes null.
   */
  private DataStoreSchedule getSchedule(String key) {
    JSONObject scheduleJson = optJSONObject(key);
    if (scheduleJson == null) {
      return null;
    }
    DataStoreSchedule schedule = new DataStoreSchedule();
    schedule.setStartTime(scheduleJson.optString(SCHEDULE_START_TIME, null));
    schedule.setFrequency(scheduleJson.optString(SCHEDULE_FREQUENCY, null));
    return schedule;
  }

  /**
   * A null schedule removes the key, so the matching getter then returns null; otherwise the whole
   * nested object is replaced, never merged.
   */
  private void putSchedule(String key, DataStoreSchedule schedule) {
    if (schedule == null) {
      remove(key);
    } else {
      put(key, new JSONObject().put(SCHEDULE_START_TIME, schedule.getStartTime()).put(SCHEDULE_FREQUENCY, schedule.getFrequency()));
    }
  }

  /**
   * Two configurations are equal when they hold the same values, apart from the time they were last modified.
   */
  @Override
  public boolean equals(Object other) {
    // Both sides go through values(), so the lastModified of either side is ignored; an object
    // that is not a StoreConfiguration, even a plain JSONObject with the same content, never
    // compares equal.
    return other instanceof StoreConfiguration && values().similar(((StoreConfiguration) other).values());
  }

  @Override
  public int hashCode() {
    // Only the key names left after lastModified is removed feed the hash, never their values, so
    // configurations that differ only in values share a hash.
    return values().keySet().hashCode();
  }

  private JSONObject values() {
    // The text is parsed again so that removing the key touches a copy and not this object; for
    // example {"clusterName":"c","lastModified":5} and {"clusterName":"c","lastModified":9} both
    // become {"clusterName":"c"}.
    JSONObject values = new JSONObject(toString());
    values.remove(LAST_MODIFIED);
    return values;
  }
}
