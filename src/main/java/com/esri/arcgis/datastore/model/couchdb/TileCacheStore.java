package com.esri.arcgis.datastore.model.couchdb;

import com.esri.arcgis.datastore.common.DataStoreException;
import com.esri.arcgis.datastore.common.DataStoreLogCode;
import com.esri.arcgis.datastore.util.httpclient.RestResponse;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.LogConfig;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Configuration of the tile cache store kept in CouchDB: one document per store in the
 * configuration database, holding the store's machines, properties, owning system, log settings,
 * other settings and user databases, and the time it last changed. While CouchDB cannot be
 * reached, machines set are kept here and written once it can be again.
 */
public class TileCacheStore {

  private static final String CONFIG_DATABASE = "tilecache_config";
  private static final String MACHINES = "machines";
  private static final String PROPERTIES = "properties";
  private static final String OWNING_SYS_INFO = "owningSysInfo";
  private static final String LOG_CONFIG = "logConfig";
  private static final String MISC_SETTING = "miscSetting";
  private static final String USER_DATABASES = "userDatabases";
  private static final String LAST_MODIFIED = "lastModified";

  private final String documentPath;
  private final String adminUsername;
  private final CouchDBRestClient client;
  /**
   * Machines set while CouchDB could not be reached, null when none are pending. Held only in
   * memory, so they are lost if this object is dropped before refreshOfflineMachineConfigurations
   * writes them.
   */
  private JSONArray offlineMachines = null;

  /**
   * @param dataStoreName name of the store, which names its document
   * @param siteUrl root URL of the CouchDB site
   */
  public TileCacheStore(String dataStoreName, String siteUrl, String adminUsername, String adminPassword) {
    // The name is URL-encoded so it stays one path segment: a store named "a/b" gets the path
    // tilecache_config/a%2Fb.
    this.documentPath = CONFIG_DATABASE + "/" + URLEncoder.encode(dataStoreName, StandardCharsets.UTF_8);
    this.adminUsername = adminUsername;
    this.client = new CouchDBRestClient(siteUrl, adminUsername, adminPassword);
  }

  /** Creates the configuration database and the store's document, where missing. */
  public void create() throws DataStoreException {
    try {
      // Only a 404 leads to creating the database; any other code leaves it as it is.
      if (this.client.doGet(CONFIG_DATABASE).getCode().intValue() == 404) {
        // A PUT without a body on a database path makes CouchDB create the database.
        this.client.doPut(CONFIG_DATABASE, (JSONObject) null);
      }
      if (this.client.doGet(this.documentPath).getCode().intValue() == 404) {
        JSONObject document = new JSONObject();
        // A new document holds only its creation time, so getLastModified returns a time from the
        // start.
        document.put(LAST_MODIFIED, System.currentTimeMillis());
        this.client.doPut(this.documentPath, document);
      }
    } catch (Exception e) {
      throw failed(e);
    }
  }

  /** Lets only the CouchDB admin read and write the configuration database. */
  public RestResponse secureConfigureDB() throws DataStoreException {
    JSONObject names = new JSONObject().put("names", new JSONArray().put(this.adminUsername));
    // The admin is the only admin and the only member, so other CouchDB users can neither read nor
    // write the database.
    JSONObject security = new JSONObject().put("admins", names).put("members", names);
    try {
      return this.client.doPut(CONFIG_DATABASE + "/_security", security);
    } catch (Exception e) {
      throw failed(e);
    }
  }

  public boolean isOnline() {
    try {
      // Online means the configuration database answers 200; a missing database or any exception
      // counts as offline.
      return this.client.doGet(CONFIG_DATABASE).getCode().intValue() == 200;
    } catch (Exception e) {
      return false;
    }
  }

  public TileCacheOwningSysInfo getOwningSysInfo() throws DataStoreException {
    JSONObject owningSysInfo = readDocument().optJSONObject(OWNING_SYS_INFO);
    return owningSysInfo == null ? null : new TileCacheOwningSysInfo(owningSysInfo.toString());
  }

  public void setOwningSysInfo(TileCacheOwningSysInfo owningSysInfo) throws DataStoreException {
    update(OWNING_SYS_INFO, owningSysInfo);
  }

  /** The store's machines; while CouchDB cannot be reached, the ones set since it could. */
  public JSONArray getStoreMachines() throws DataStoreException {
    // Pending machines are returned only while offline; once CouchDB answers, the stored list is
    // read even before the pending ones are merged.
    if (this.offlineMachines != null && !isOnline()) {
      return this.offlineMachines;
    }
    return readDocument().optJSONArray(MACHINES);
  }

  /** Writes the store's machines, or keeps them while CouchDB cannot be reached. */
  public void setStoreMachines(JSONArray machines) throws DataStoreException {
    if (!isOnline()) {
      // Each offline call replaces the pending list whole; merging with the stored list waits for
      // refreshOfflineMachineConfigurations.
      this.offlineMachines = machines;
      return;
    }
    update(MACHINES, machines);
    // Cleared only after the write, since update throws on a failed request and the pending list
    // then stays.
    this.offlineMachines = null;
  }

  /**
   * Writes the machines kept while CouchDB could not be reached, once it can: each replaces the
   * stored entry of its host unless that entry changed later; hosts only stored stay.
   */
  public void refreshOfflineMachineConfigurations() throws DataStoreException {
    if (this.offlineMachines == null || !isOnline()) {
      return;
    }
    JSONArray stored = readDocument().optJSONArray(MACHINES);
    JSONArray merged = new JSONArray();
    ArrayList<String> hosts = new ArrayList<>();
    for (int i = 0; i < this.offlineMachines.length(); i++) {
      CouchDBMachine machine = new CouchDBMachine(this.offlineMachines.getJSONObject(i).toString());
      CouchDBMachine current = findMachine(stored, machine.getHostname());
      // The stored entry wins only when strictly newer: with both at 1000 ms the pending entry is
      // written, with stored 1001 the stored one.
      merged.put(current != null && current.getLastModified() > machine.getLastModified() ? current : machine);
      // Hosts are recorded lower-cased, so the stored pass below matches them regardless of case,
      // like findMachine.
      hosts.add(machine.getHostname().toLowerCase());
    }
    for (int i = 0; stored != null && i < stored.length(); i++) {
      CouchDBMachine machine = new CouchDBMachine(stored.getJSONObject(i).toString());
      // Stored hosts absent from the pending list are kept, after the pending ones.
      if (!hosts.contains(machine.getHostname().toLowerCase())) {
        merged.put(machine);
      }
    }
    update(MACHINES, merged);
    // Cleared only once the merged list is written.
    this.offlineMachines = null;
  }

  public JSONObject getProperties() throws DataStoreException {
    return readDocument().optJSONObject(PROPERTIES);
  }

  public void setProperties(JSONObject properties) throws DataStoreException {
    update(PROPERTIES, properties);
  }

  public LogConfig getLogConfig() throws DataStoreException {
    JSONObject json = readDocument().optJSONObject(LOG_CONFIG);
    if (json == null) {
      return null;
    }
    LogConfig logConfig = new LogConfig();
    logConfig.setLogLevel(json.optString("logLevel", null));
    logConfig.setMaxLogFileAge(json.optInt("maxLogFileAge"));
    logConfig.setMaxLogFileCount(json.optInt("maxLogFileCount"));
    logConfig.setMaxLogFileSize(json.optInt("maxLogFileSize"));
    return logConfig;
  }

  public void setLogConfig(LogConfig logConfig) throws DataStoreException {
    JSONObject json = new JSONObject();
    json.put("logLevel", logConfig.getLogLevel());
    json.put("maxLogFileAge", logConfig.getMaxLogFileAge());
    json.put("maxLogFileCount", logConfig.getMaxLogFileCount());
    json.put("maxLogFileSize", logConfig.getMaxLogFileSize());
    update(LOG_CONFIG, json);
  }

  public JSONObject getMiscSetting() throws DataStoreException {
    return readDocument().optJSONObject(MISC_SETTING);
  }

  public void setMiscSetting(JSONObject miscSetting) throws DataStoreException {
    update(MISC_SETTING, miscSetting);
  }

  /** The time in milliseconds the configuration last changed, or null if it never did. */
  public Long getLastModified() throws DataStoreException {
    JSONObject document = readDocument();
    // Checked with has so a document without the field yields null rather than 0.
    return document.has(LAST_MODIFIED) ? Long.valueOf(document.getLong(LAST_MODIFIED)) : null;
  }

  /** The whole configuration, without CouchDB's own fields. */
  public JSONObject getConfigurationsAsJSON() throws DataStoreException {
    JSONObject document = readDocument();
    // Removed from this fresh read only; the stored document keeps them.
    document.remove("_id");
    document.remove("_rev");
    return document;
  }

  /** Registers the user database, replacing one of the same name. */
  public void registerUserDatabase(DatabaseReplicationInfo dbInfo) throws DataStoreException {
    // Reads, filters and writes the whole list; names compare exactly, case included, and the new
    // entry goes last.
    update(USER_DATABASES, userDatabasesWithout(dbInfo.getDatabaseName()).put(dbInfo));
  }

  public void unregisterDatabase(String dbName) throws DataStoreException {
    update(USER_DATABASES, userDatabasesWithout(dbName));
  }

  /** The user database of the name, or null if none is registered. */
  public DatabaseReplicationInfo getUserDatabaseInfo(String dbName) throws DataStoreException {
    for (DatabaseReplicationInfo dbInfo : listUserDatabases(null, null)) {
      // Names compare exactly, case included; the first match wins.
      if (Objects.equals(dbName, dbInfo.getDatabaseName())) {
        return dbInfo;
      }
    }
    return null;
  }

  public ArrayList<DatabaseReplicationInfo> listUserDatabases(String userName) throws DataStoreException {
    return listUserDatabases(userName, null);
  }

  /** The user's databases replicated from the machine; a null user or machine matches any. */
  public ArrayList<DatabaseReplicationInfo> listUserDatabases(String userName, String sourceMachine) throws DataStoreException {
    ArrayList<DatabaseReplicationInfo> list = new ArrayList<>();
    JSONArray databases = readDocument().optJSONArray(USER_DATABASES);
    for (int i = 0; databases != null && i < databases.length(); i++) {
      DatabaseReplicationInfo dbInfo = new DatabaseReplicationInfo(databases.getJSONObject(i).toString());
      // User names compare with case, source machines without.
      if ((userName == null || userName.equals(dbInfo.getUserName()))
          && (sourceMachine == null || sourceMachine.equalsIgnoreCase(dbInfo.getSourceMachine()))) {
        list.add(dbInfo);
      }
    }
    return list;
  }

  private JSONArray userDatabasesWithout(String dbName) throws DataStoreException {
    JSONArray databases = new JSONArray();
    for (DatabaseReplicationInfo dbInfo : listUserDatabases(null, null)) {
      if (!Objects.equals(dbName, dbInfo.getDatabaseName())) {
        databases.put(dbInfo);
      }
    }
    return databases;
  }

  private static CouchDBMachine findMachine(JSONArray machines, String hostname) {
    for (int i = 0; machines != null && i < machines.length(); i++) {
      CouchDBMachine machine = new CouchDBMachine(machines.getJSONObject(i).toString());
      if (hostname.equalsIgnoreCase(machine.getHostname())) {
        return machine;
      }
    }
    return null;
  }

  /** The store's document, empty if it was not created. */
  private JSONObject readDocument() throws DataStoreException {
    try {
      RestResponse response = this.client.doGet(this.documentPath);
      // A 404 yields an empty object, so every field reads as missing and the first update creates
      // the document.
      return response.getCode().intValue() == 404 ? new JSONObject() : response;
    } catch (Exception e) {
      throw failed(e);
    }
  }

  /** Sets the value under the key in the store's document, or removes the key for null. */
  private void update(String key, Object value) throws DataStoreException {
    // The document read here carries CouchDB's _rev, which the PUT sends back; CouchDB takes the
    // write only if no other write came in between.
    JSONObject document = readDocument();
    document.put(key, value);
    // Every update stamps the whole document, so lastModified changes whichever key was set.
    document.put(LAST_MODIFIED, System.currentTimeMillis());
    try {
      this.client.doPut(this.documentPath, document);
    } catch (Exception e) {
      throw failed(e);
    }
  }

  private static DataStoreException failed(Exception e) {
    return new DataStoreException(DataStoreLogCode.COUCHDB_REQUEST_FAILED.params(e.getMessage()).message(), e);
  }
}
