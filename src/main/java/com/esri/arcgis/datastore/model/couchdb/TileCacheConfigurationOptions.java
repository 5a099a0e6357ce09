package com.esri.arcgis.datastore.model.couchdb;

import com.esri.arcgis.datastore.common.DataStoreException;
import com.esri.arcgis.datastore.common.DataStoreSchedule;
import com.esri.arcgis.datastore.util.FileUtil;
import com.esri.arcgis.datastore.util.Utilities;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.security.Cryptographer;

/**
 * Options of the tile cache store kept in the configuration file of its data folder: the CouchDB
 * admin's user name and password, the primary machine, the owning system and the schedules. The
 * file holds the options' JSON encrypted, since it holds passwords.
 */
public class TileCacheConfigurationOptions extends JSONObject {

  private static final String ADMIN_USERNAME = "adminUsername";
  private static final String ADMIN_PASSWORD = "adminPassword";
  private static final String PRIMARY_MACHINE = "primaryMachine";
  private static final String OWNING_SYS_INFO = "owningSysInfo";
  private static final String BACKUP_SCHEDULE = "backupSchedule";
  private static final String MAINTENANCE_SCHEDULE = "maintenanceSchedule";

  public TileCacheConfigurationOptions(JSONObject options) throws JSONException {
    // Copied through its JSON text, so later changes to the argument do not reach these options.
    super(options.toString());
  }

  /** Reads the options from the file, decrypting them. */
  public static JSONObject readConfigurationFromFile(String filePath) throws Exception {
    // The file must hold what saveConfigurationToFile wrote; its content is parsed as JSON only
    // after decrypting.
    return new JSONObject(new Cryptographer().decrypt(FileUtil.readFileAsString(filePath)));
  }

  /** Writes the options to the file encrypted, replacing what it held. */
  public static void saveConfigurationToFile(String filePath, TileCacheConfigurationOptions options) throws Exception {
    Utilities.writeString(new Cryptographer().encrypt(options.toString()), filePath, true);
  }

  public String getAdminUsername() {
    return optString(ADMIN_USERNAME, null);
  }

  public String getAdminPassword() {
    return optString(ADMIN_PASSWORD, null);
  }

  /** The machine the store was created on, or null if none is set. */
  public CouchDBMachine getPrimaryMachine() {
    JSONObject machine = optJSONObject(PRIMARY_MACHINE);
    // A copy made from the stored JSON; changes to it are kept only by passing it to
    // setPrimaryMachine.
    return machine == null ? null : new CouchDBMachine(machine.toString());
  }

  public void setPrimaryMachine(CouchDBMachine primaryMachine) {
    put(PRIMARY_MACHINE, primaryMachine);
  }

  public TileCacheOwningSysInfo getOwningSysInfo() {
    JSONObject owningSysInfo = optJSONObject(OWNING_SYS_INFO);
    // A copy as well; changes are kept only through setOwningSysInfo.
    return owningSysInfo == null ? null : new TileCacheOwningSysInfo(owningSysInfo.toString());
  }

  public void setOwningSysInfo(TileCacheOwningSysInfo owningSysInfo) {
    put(OWNING_SYS_INFO, owningSysInfo);
  }

  public DataStoreSchedule getBackupSchedule() throws DataStoreException {
    return getSchedule(BACKUP_SCHEDULE);
  }

  public void setBackupSchedule(DataStoreSchedule backupSchedule) throws DataStoreException {
    // Kept as the schedule's string form, which getSchedule parses back through the
    // DataStoreSchedule constructor; a null schedule throws.
    put(BACKUP_SCHEDULE, backupSchedule.getScheduleAsString());
  }

  public DataStoreSchedule getMaintenanceSchedule() throws DataStoreException {
    return getSchedule(MAINTENANCE_SCHEDULE);
  }

  public void setMaintenanceSchedule(DataStoreSchedule maintenanceSchedule) throws DataStoreException {
    // Same string form as the backup schedule; a null schedule throws.
    put(MAINTENANCE_SCHEDULE, maintenanceSchedule.getScheduleAsString());
  }

  /** The schedule kept as its JSON expression under the key, or null if none is kept. */
  private DataStoreSchedule getSchedule(String key) throws DataStoreException {
    String schedule = optString(key, null);
    return schedule == null ? null : new DataStoreSchedule(schedule);
  }
}
