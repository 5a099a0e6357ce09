/*
 * Keeps the configuration of a tile cache data store in three places: a TileCacheStore built from
 * admin credentials and a site identifier, a TileCacheConfigurationOptions object mirrored to a
 * file in the database data directory, and the machine-local DataStoreLocalConfiguration. Most
 * methods first build the TileCacheStore lazily through initializeStore, then either delegate to
 * it, or read from it while it is online and fall back to the options or the local configuration
 * when it is not. Setters for owner info and schedules write to the store and the options, then
 * save the options file, logging a save failure instead of throwing. Machine records form a JSON
 * array that is edited by rewriting it whole. Text constants for file names, property keys and log
 * messages come from a static string table decoded on first use.
 */
package com.esri.arcgis.datastore.model.configstore;

import com.esri.arcgis.datastore.common.DataStoreException;
import com.esri.arcgis.datastore.common.DataStoreLogCode;
import com.esri.arcgis.datastore.common.DataStoreMachineStatus;
import com.esri.arcgis.datastore.common.DataStoreSchedule;
import com.esri.arcgis.datastore.common.DataStoreStatus;
import com.esri.arcgis.datastore.model.backup.BackupStore.DataStoreBackupStoreInfo;
import com.esri.arcgis.datastore.model.backup.BackupStore.StorageStoreProvider;
import com.esri.arcgis.datastore.model.couchdb.CouchDBMachine;
import com.esri.arcgis.datastore.model.couchdb.DatabaseReplicationInfo;
import com.esri.arcgis.datastore.model.couchdb.TileCacheConfigurationOptions;
import com.esri.arcgis.datastore.model.couchdb.TileCacheOwningSysInfo;
import com.esri.arcgis.datastore.model.couchdb.TileCacheStore;
import com.esri.arcgis.datastore.model.logging.DataStoreLogHelper;
import com.esri.arcgis.datastore.util.DataStoreValidator;
import com.esri.arcgis.datastore.util.IPUtil;
import com.esri.arcgis.datastore.util.PathFinder;
import com.esri.arcgis.datastore.util.httpclient.RestResponse;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.security.Cryptographer;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Implements DataStoreConfigStore for the tile cache store; the backup store, storage provider and
 * upgrade operations are no-ops or return fixed values here.
 */
public class TileCacheDataStoreConfigStore implements DataStoreConfigStore{
  private static final Cryptographer cryptographer;

  /**
   * Machine-local settings; the tile cache section supplies the data directory, the data store
   * name and the last known statuses.
   */
  private DataStoreLocalConfiguration localConfiguration;
  /**
   * Set only by the constructor that reads the options file; the constructor taking options
   * directly leaves it null, yet the setters that save the options file still build their path
   * from it.
   */
  private String dbDataDir;
  /**
   * Options read from or saved to the file in the data directory; initializeStore reads its admin
   * credentials and primary machine from here, so it must be non-null before any lazily
   * initializing method runs.
   */
  private TileCacheConfigurationOptions configurationOptions;
  /**
   * Built by initializeStore, either from a constructor when both configurations are present or on
   * the first method that finds it null.
   */
  private TileCacheStore tileCacheStore;
  public static final String COUCHDB_CONFIGURATION_FILENAME = "";
  private Logger logger;
  private static final String encodedKeyA;
  private static final String encodedKeyB;
  private static final String encodedKeyC;
  /**
   * Raw table entries filled by the static block, indexed by the slot decryptString derives from
   * its id.
   */
  private static final String[] encodedStrings;
  /**
   * Per-slot cache of decoded text, the same length as the raw table; a null slot means that entry
   * has not been decoded yet.
   */
  private static final String[] decodedStrings;

  static {
    // Unpacks the string table: each chunk is length-prefixed and XOR-masked by position and key
    String[] decoded = new String[16];
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    // The first chunk has a fixed length; every later chunk length is read from the character that
    // follows the previous chunk.
    int chunkLength = 12;
    int position = -1;
    int key = 14;
    boolean lastPart = false;

    while(true) {
      position++;
      // position points at the first character of the current chunk, because it starts at -1 and
      // is incremented before each read.
      char[] chars = packed.substring(position, position + chunkLength).toCharArray();
      int index = 0;

      do {
        int mask;
        switch(index % 7) {
        case 0:
          mask = 14;
          break;
        case 1:
          mask = 88;
          break;
        case 2:
          mask = 4;
          break;
        case 3:
          mask = 53;
          break;
        case 4:
          mask = 40;
          break;
        case 5:
          mask = 34;
          break;
        default:
          mask = 61;
        }

        chars[index] = (char)(chars[index] ^ (key ^ mask));
        ++index;
      } while(index < chars.length);

      // Entries are interned so equal decoded constants share one String instance.
      decoded[count++] = (new String(chars)).intern();

      // Moves past the chunk; if more input remains, the character at the new position is the next
      // chunk's length and the loop goes on.
      if((position += chunkLength) < packedLength) {
        chunkLength = packed.charAt(position);
        continue;
      }

      // The loop runs over two packed inputs; after the second one is used up, the loop ends.
      if(lastPart) {
        break;
      }

      // Switches to the second packed input with its own first chunk length and key, and flags it
      // as the final pass.
      packed = "";
      packedLength = packed.length();
      chunkLength = 14;
      position = -1;
      key = 82;
      lastPart = true;
    }

    // Both arrays must be assigned before the first decryptString call below, because that method
    // reads them and would fail on a null array.
    encodedStrings = decoded;
    decodedStrings = new String[16];
    encodedKeyB = decryptString(-24865, 16495);
    encodedKeyC = decryptString(-24870, -284);
    encodedKeyA = decryptString(-24876, 25413);
    // Created once per class load; the Cryptographer instance is shared by every instance of this
    // class.
    cryptographer = new Cryptographer();
  }

  /**
   * Reads the options file from the tile cache data directory when that file exists; a read or
   * parse failure is logged as SEVERE and leaves the options null, so no store is built here.
   */
  public TileCacheDataStoreConfigStore(DataStoreLocalConfiguration localConfiguration) {
    this.logger = this._getAdminLogger();
    this.localConfiguration = localConfiguration;
    this.dbDataDir = this.localConfiguration.getStoreTileCache().getDBDataDir();
    if(this.dbDataDir != null) {
      // Uses the same table entry for the file name as isConfigured and the schedule setters.
      String fullPath = PathFinder.getFullPath(this.dbDataDir, decryptString(-24867, 3944));
      File configFile = new File(fullPath);
      if(configFile.exists()) {
        try {
          JSONObject configJson = TileCacheConfigurationOptions.readConfigurationFromFile(fullPath);
          this.configurationOptions = new TileCacheConfigurationOptions(configJson);
        } catch (Exception e) {
          this.logger.log(Level.SEVERE, DataStoreLogCode.CONFIGSTORE_READ_FAILED.params(fullPath), e);
        }
      }
    }

    // Without both configurations the store stays null; later calls to lazily initializing methods
    // then reach initializeStore, which needs the options to be non-null.
    if(this.localConfiguration != null && this.configurationOptions != null) {
      this.initializeStore();
    }

  }

  /**
   * Takes the options from the caller instead of the file and builds the store right away when
   * both arguments are non-null.
   */
  public TileCacheDataStoreConfigStore(DataStoreLocalConfiguration localConfiguration, TileCacheConfigurationOptions configurationDetails) {
    this.logger = this._getAdminLogger();
    this.localConfiguration = localConfiguration;
    this.configurationOptions = configurationDetails;
    if(this.localConfiguration != null && this.configurationOptions != null) {
      this.initializeStore();
    }

  }

  @Override
  public void disconnect() {
  }

  @Override
  public DataStoreLocalConfiguration getLocalConfiguration() {
    return this.localConfiguration;
  }

  @Override
  public void setLocalConfiguration(DataStoreLocalConfiguration localConfiguration) {
    this.localConfiguration = localConfiguration;
  }

  public TileCacheConfigurationOptions getCouchDBConfigurations() {
    return this.configurationOptions;
  }

  public void setCouchDBConfigurations(TileCacheConfigurationOptions configDetails) {
    this.configurationOptions = configDetails;
  }

  public TileCacheStore getTileCacheStore() {
    return this.tileCacheStore;
  }

  /**
   * Creates the store, then applies its secure configuration; any response code other than 200 is
   * turned into COUCHDB_REQUEST_FAILED carrying that code. The store must already exist, since
   * this method does not call initializeStore, and the flag argument is not read.
   */
  public void create(boolean skipDBCreation) throws DataStoreException {
    this.tileCacheStore.create();

    try {
      RestResponse restResponse = this.tileCacheStore.secureConfigureDB();
      if(200 != restResponse.getCode().intValue()) {
        this._getAdminLogger().debug(decryptString(-24874, -13180));
        throw new DataStoreException(DataStoreLogCode.COUCHDB_REQUEST_FAILED, restResponse.getCode());
      }
    } catch (DataStoreException e) {
      // Logs at debug level and rethrows, so both the bad-status path and any DataStoreException
      // from the call surface to the caller unchanged.
      this._getAdminLogger().debug(decryptString(-24873, 28330));
      throw e;
    }

  }

  /**
   * Exposes the secure configuration step alone, without the status check that create performs;
   * callers get the raw response.
   */
  public RestResponse secureConfigureDB() throws Exception {
    return this.tileCacheStore.secureConfigureDB();
  }

  @Override
  public void upgrade(String oldConfigureStoreRelease) throws DataStoreException {
  }

  public void setStorageStoreProvider(StorageStoreProvider storageStoreProvider) throws DataStoreException {
  }

  /**
   * Returns a fresh, unconfigured provider on every call; the matching setter ignores its
   * argument.
   */
  public StorageStoreProvider getStorageStoreProvider() throws DataStoreException {
    return new StorageStoreProvider();
  }

  @Override
  public void registerBackupStore(DataStoreBackupStoreInfo backupStore) throws DataStoreException {
  }

  @Override
  public void unregisterBackupStore(DataStoreBackupStoreInfo backupStore) throws DataStoreException {
  }

  @Override
  public void updateBackupStore(DataStoreBackupStoreInfo... backupStores) throws DataStoreException {
  }

  /**
   * Always null for this store type, so callers must handle a null result rather than a
   * missing-name exception.
   */
  @Override
  public DataStoreBackupStoreInfo getBackupStoreByName(String storeName) throws DataStoreException {
    return null;
  }

  @Override
  public List<DataStoreBackupStoreInfo> listBackupStores() throws DataStoreException {
    // Always null rather than an empty list.
    return null;
  }

  @Override
  public boolean isBigdataOnly() throws DataStoreException {
    try {
      // A null local configuration is reported as a DataStoreException wrapping the validator's
      // exception.
      DataStoreValidator.checkForNull(this.localConfiguration);
    } catch (Exception e) {
      throw new DataStoreException(e);
    }

    return this.localConfiguration.isBigdataOnly();
  }

  /**
   * Counts as configured only when the tile cache section exists, its last known local status says
   * configured, the data directory is non-empty, and the options file exists in that directory.
   * Any exception is printed and reported as false, so this method never throws in practice.
   */
  @Override
  public boolean isConfigured() throws DataStoreException {
    try {
      DataStoreValidator.checkForNull(this.localConfiguration);
      DataStoreLocalConfiguration.LocalStoreConfigForTileCache storeTileCache = this.localConfiguration.getStoreTileCache();
      if(storeTileCache == null) {
        return false;
      } else if(!storeTileCache.getLocalStoreLastKnownStatus().isConfigured()) {
        return false;
      } else {
        String dataDir = storeTileCache.getDBDataDir();

        if(dataDir != null && !dataDir.isEmpty()) {
          // Builds the file path by joining the directory, a separator constant and the options
          // file name from the same table entry the constructor uses.
          String configFilePath = dataDir + decryptString(-24866, 4351) + decryptString(-24867, 3944);
          return (new File(configFilePath)).exists();
        } else {
          return false;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Unlike most methods this one declares no exception; it still calls initializeStore, which
   * needs the options set.
   */
  public boolean isSiteStoreOnline() {
    if(this.tileCacheStore == null) {
      this.initializeStore();
    }

    return this.tileCacheStore.isOnline();
  }

  /**
   * Both arguments are ignored; registration means configured plus an owning-system record whose
   * admin URL, user, password and machine list are all non-null.
   */
  @Override
  public boolean isRegistered(String dataStoreName, String owningSystemType) throws DataStoreException {
    if(!this.isConfigured()) {
      return false;
    } else {
      // Reads the store directly without lazy initialization, so it relies on the store having
      // been built by a constructor or an earlier call.
      TileCacheOwningSysInfo owningSysInfo = this.tileCacheStore.getOwningSysInfo();

      if(owningSysInfo == null) {
        return false;
      } else if(owningSysInfo.getOwningSysAdminUrl() == null) {
        return false;
      } else if(owningSysInfo.getOwningSysAdminUser() == null) {
        return false;
      } else if(owningSysInfo.getOwningSysAdminPassword() == null) {
        return false;
      } else if(owningSysInfo.getOwningSysAdminMachines() == null) {
        return false;
      } else {
        return true;
      }
    }
  }

  protected Logger _getAdminLogger() {
    return DataStoreLogHelper.getAdminLogger();
  }

  /**
   * Prefers the live store's copy while it is online; otherwise returns the copy held in the
   * options, which may be older.
   */
  public TileCacheOwningSysInfo getOwningSysInfo() throws DataStoreException {
    if(null == this.tileCacheStore) {
      this.initializeStore();
    }

    if(this.tileCacheStore.isOnline()) {
      return this.tileCacheStore.getOwningSysInfo();
    }

    return this.configurationOptions.getOwningSysInfo();
  }

  /**
   * Updates the live store first, then the options and their file; a failed file write is only
   * logged, so the store and the file can end up differing.
   */
  public void setOwningSysInfo(TileCacheOwningSysInfo owningSysInfo) throws DataStoreException {
    if(null == this.tileCacheStore) {
      this.initializeStore();
    }

    this.tileCacheStore.setOwningSysInfo(owningSysInfo);
    this.configurationOptions.setOwningSysInfo(owningSysInfo);
    String fullPath = PathFinder.getFullPath(this.dbDataDir, decryptString(-24871, 4496));

    try {
      TileCacheConfigurationOptions.saveConfigurationToFile(fullPath, this.configurationOptions);
    } catch (Exception e) {
      this.logger.log(Level.SEVERE, DataStoreLogCode.CONFIGSTORE_UPDATE_FAILED, e);
    }

  }

  /**
   * Upserts a machine by host name, compared without case: each existing entry with a matching
   * host name is replaced in place, others are copied, and if none matched the machine is
   * appended. For example, entries a and B with a new machine named b give a, then the new b; with
   * no b present, the result is a, B, then b.
   */
  public void setStoreMachine(CouchDBMachine machine) throws DataStoreException {
    if(null == this.tileCacheStore) {
      this.initializeStore();
    }

    JSONArray storeMachines = this.getStoreMachines();
    boolean machineFound = false;
    JSONArray updMachines = null;
    if(storeMachines != null) {
      updMachines = new JSONArray();

      for(int i = 0; i < storeMachines.length(); ++i) {
        JSONObject jsonMachine = storeMachines.getJSONObject(i);
        // Each array element is rebuilt as a CouchDBMachine from its JSON text so host names can
        // be compared and the element stored back with the same type.
        CouchDBMachine couchDBMachine = new CouchDBMachine(jsonMachine.toString());

        if(machine.getHostname().equalsIgnoreCase(couchDBMachine.getHostname())) {
          updMachines.put(machine);
          machineFound = true;
        } else {
          updMachines.put(couchDBMachine);
        }
      }
    } else {
      // A missing list is treated as empty, so the new machine becomes the only entry.
      updMachines = new JSONArray();
    }

    if(!machineFound) {
      updMachines.put(machine);
    }

    // Writes the whole rebuilt array back; there is no per-entry update.
    this.setStoreMachines(updMachines);
  }

  /**
   * Returns the first entry whose host name equals the argument without regard to case, as a
   * CouchDBMachine, or null when the list is missing or has no match.
   */
  public JSONObject getStoreMachine(String machineName) throws DataStoreException {
    if(null == this.tileCacheStore) {
      this.initializeStore();
    }

    JSONArray storeMachines = this.getStoreMachines();
    if(storeMachines != null) {
      for(int i = 0; i < storeMachines.length(); ++i) {
        JSONObject jsonMachine = storeMachines.getJSONObject(i);
        CouchDBMachine couchDBMachine = new CouchDBMachine(jsonMachine.toString());

        if(couchDBMachine.getHostname().equalsIgnoreCase(machineName)) {
          return couchDBMachine;
        }
      }
    }

    return null;
  }

  public JSONArray getStoreMachines() throws DataStoreException {
    if(null == this.tileCacheStore) {
      this.initializeStore();
    }

    return this.tileCacheStore.getStoreMachines();
  }

  public void setStoreMachines(JSONArray storeMachines) throws DataStoreException {
    if(null == this.tileCacheStore) {
      this.initializeStore();
    }

    this.tileCacheStore.setStoreMachines(storeMachines);
  }

  /**
   * Removes every entry whose host name matches, ignoring case; a null or empty name, or a missing
   * list, leaves the store untouched.
   */
  public void unRegisterDataStoreMachine(String machineName) throws DataStoreException {
    if(machineName == null || machineName.isEmpty()) {
      return;
    }

    if(null == this.tileCacheStore) {
      this.initializeStore();
    }

    JSONArray storeMachines = this.getStoreMachines();

    if(storeMachines == null) {
      return;
    }

    JSONArray updMachines = new JSONArray();

    for(int i = 0; i < storeMachines.length(); ++i) {
      JSONObject jsonMachine = storeMachines.getJSONObject(i);
      CouchDBMachine couchDBMachine = new CouchDBMachine(jsonMachine.toString());

      if(!couchDBMachine.getHostname().equalsIgnoreCase(machineName)) {
        updMachines.put(couchDBMachine);
      }
    }

    // The filtered array replaces the stored one even when nothing was removed.
    this.setStoreMachines(updMachines);
  }

  /**
   * Fails with MACHINES_LIST_EMPTY when the machine is not listed, so this never adds a machine;
   * on success it stamps the current time in milliseconds and writes back through setStoreMachine.
   */
  public void setMachineStatus(String machineName, DataStoreMachineStatus dataStoreMachineStatus) throws DataStoreException {
    if(null == this.tileCacheStore) {
      this.initializeStore();
    }

    JSONObject couchDBMachineJSON = this.getStoreMachine(machineName);

    if(couchDBMachineJSON == null) {
      throw new DataStoreException(DataStoreLogCode.MACHINES_LIST_EMPTY);
    }

    // A copy is parsed from the returned JSON so the status and timestamp change on a separate
    // object before the upsert.
    CouchDBMachine couchDBMachine = new CouchDBMachine(couchDBMachineJSON.toString());
    couchDBMachine.setStatus(dataStoreMachineStatus);
    couchDBMachine.setLastModified(Calendar.getInstance().getTimeInMillis());
    this.setStoreMachine(couchDBMachine);
  }

  /**
   * Throws MACHINES_LIST_EMPTY for an unknown machine instead of returning a null status.
   */
  public DataStoreMachineStatus getMachineStatus(String machineName) throws DataStoreException {
    if(null == this.tileCacheStore) {
      this.initializeStore();
    }

    JSONObject jsonMachine = this.getStoreMachine(machineName);

    if(jsonMachine == null) {
      throw new DataStoreException(DataStoreLogCode.MACHINES_LIST_EMPTY);
    }

    CouchDBMachine couchDBMachine = new CouchDBMachine(jsonMachine.toString());
    return couchDBMachine.getStatus();
  }

  /**
   * Stores the enum constant's name in the store properties, creating the properties object when
   * none exists; getStoreStatus parses it back with valueOf, so the two must keep using name and
   * valueOf.
   */
  public void setStoreStatus(DataStoreStatus dataStoreStatus) throws DataStoreException {
    if(null == this.tileCacheStore) {
      this.initializeStore();
    }

    JSONObject jsonStoreProperties = this.tileCacheStore.getProperties();
    if(jsonStoreProperties == null) {
      jsonStoreProperties = new JSONObject();
    }

    jsonStoreProperties.put(decryptString(-24880, -6347), dataStoreStatus.name());
    this.tileCacheStore.setProperties(jsonStoreProperties);
  }

  /**
   * Falls back in order: the status property of the online store, then the local last known
   * status, then Unknown. A stored text that is no enum constant name makes valueOf throw
   * IllegalArgumentException.
   */
  public DataStoreStatus getStoreStatus() throws DataStoreException {
    if(null == this.tileCacheStore) {
      this.initializeStore();
    }

    if(null != this.tileCacheStore && this.tileCacheStore.isOnline()) {
      JSONObject storeProperties = this.tileCacheStore.getProperties();
      if(storeProperties != null) {
        String storeStatusStr = storeProperties.optString(decryptString(-24868, 18938), null);

        if(storeStatusStr != null && !storeStatusStr.isEmpty()) {
          return DataStoreStatus.valueOf(storeStatusStr);
        }
      }
    }

    if(this.localConfiguration != null) {
      DataStoreLocalConfiguration.LocalStoreConfigForTileCache storeLocalConfig = this.localConfiguration.getStoreTileCache();

      if(storeLocalConfig != null) {
        return storeLocalConfig.getDataStoreLastKnownStatus();
      }
    }

    return DataStoreStatus.Unknown;
  }

  /**
   * Writes the schedule object into the store properties, then into the options and their file;
   * the file write failure is logged, not thrown.
   */
  public void setBackupSchedule(DataStoreSchedule backupSchedule) throws DataStoreException {
    if(null == this.tileCacheStore) {
      this.initializeStore();
    }

    JSONObject jsonStoreProperties = this.tileCacheStore.getProperties();
    if(jsonStoreProperties == null) {
      jsonStoreProperties = new JSONObject();
    }

    jsonStoreProperties.put(decryptString(-24877, 10426), backupSchedule);
    this.tileCacheStore.setProperties(jsonStoreProperties);
    this.configurationOptions.setBackupSchedule(backupSchedule);
    String fullPath = PathFinder.getFullPath(this.dbDataDir, decryptString(-24867, 3944));

    try {
      TileCacheConfigurationOptions.saveConfigurationToFile(fullPath, this.configurationOptions);
    } catch (Exception e) {
      this.logger.log(Level.SEVERE, DataStoreLogCode.CONFIGSTORE_UPDATE_FAILED, e);
    }

  }

  /**
   * An online store with a non-empty schedule property wins and is parsed with the
   * DataStoreSchedule text constructor; otherwise the options copy is returned, which may be null.
   */
  public DataStoreSchedule getBackupSchedule() throws DataStoreException {
    if(null == this.tileCacheStore) {
      this.initializeStore();
    }

    if(null != this.tileCacheStore && this.tileCacheStore.isOnline()) {
      JSONObject storeProperties = this.tileCacheStore.getProperties();
      if(storeProperties != null) {
        String backupSchedStr = storeProperties.optString(decryptString(-24878, 19079), null);

        if(backupSchedStr != null && !backupSchedStr.isEmpty()) {
          return new DataStoreSchedule(backupSchedStr);
        }
      }
    }

    return this.configurationOptions.getBackupSchedule();
  }

  /**
   * Same write path as the backup schedule, to the maintenance property and the options'
   * maintenance field.
   */
  public void setMaintenanceSchedule(DataStoreSchedule dataStoreMaintenanceSchedule) throws DataStoreException {
    if(null == this.tileCacheStore) {
      this.initializeStore();
    }

    JSONObject jsonStoreProperties = this.tileCacheStore.getProperties();
    if(jsonStoreProperties == null) {
      jsonStoreProperties = new JSONObject();
    }

    jsonStoreProperties.put(decryptString(-24879, -31235), dataStoreMaintenanceSchedule);
    this.tileCacheStore.setProperties(jsonStoreProperties);
    this.configurationOptions.setMaintenanceSchedule(dataStoreMaintenanceSchedule);
    String fullPath = PathFinder.getFullPath(this.dbDataDir, decryptString(-24867, 3944));

    try {
      TileCacheConfigurationOptions.saveConfigurationToFile(fullPath, this.configurationOptions);
    } catch (Exception e) {
      this.logger.log(Level.SEVERE, DataStoreLogCode.CONFIGSTORE_UPDATE_FAILED, e);
    }

  }

  /**
   * Same read order as getBackupSchedule: the online store's property first, then the options
   * copy.
   */
  public DataStoreSchedule getMaintenanceSchedule() throws DataStoreException {
    if(null == this.tileCacheStore) {
      this.initializeStore();
    }

    if(null != this.tileCacheStore && this.tileCacheStore.isOnline()) {
      JSONObject storeProperties = this.tileCacheStore.getProperties();
      if(storeProperties != null) {
        String maintenanceSchedStr = storeProperties.optString(decryptString(-24875, 23251), null);

        if(maintenanceSchedStr != null && !maintenanceSchedStr.isEmpty()) {
          return new DataStoreSchedule(maintenanceSchedStr);
        }
      }
    }

    return this.configurationOptions.getMaintenanceSchedule();
  }

  @Override
  public LogConfig getLogConfig(String storeName) throws DataStoreException {
    if(null == this.tileCacheStore) {
      this.initializeStore();
    }

    return this.tileCacheStore.getLogConfig();
  }

  @Override
  public void putLogConfig(String storeName, LogConfig logConfig) throws DataStoreException {
    if(null == this.tileCacheStore) {
      this.initializeStore();
    }

    this.tileCacheStore.setLogConfig(logConfig);
  }

  /**
   * Returns the store's miscellaneous settings object as the store provides it.
   */
  public JSONObject getMiscSetting() throws DataStoreException {
    if(null == this.tileCacheStore) {
      this.initializeStore();
    }

    return this.tileCacheStore.getMiscSetting();
  }

  public void setMiscSetting(JSONObject data) throws DataStoreException {
    if(null == this.tileCacheStore) {
      this.initializeStore();
    }

    this.tileCacheStore.setMiscSetting(data);
  }

  /**
   * Passes through the store's last-modified value.
   */
  public Long getLastModified() throws DataStoreException {
    if(null == this.tileCacheStore) {
      this.initializeStore();
    }

    return this.tileCacheStore.getLastModified();
  }

  /**
   * Returns the store's whole configuration as one JSON object.
   */
  public JSONObject getConfigurationsAsJSON() throws DataStoreException {
    if(null == this.tileCacheStore) {
      this.initializeStore();
    }

    return this.tileCacheStore.getConfigurationsAsJSON();
  }

  /**
   * Registers the database through the store's user-database call.
   */
  public void registerDatabase(DatabaseReplicationInfo dbInfo) throws DataStoreException {
    if(null == this.tileCacheStore) {
      this.initializeStore();
    }

    this.tileCacheStore.registerUserDatabase(dbInfo);
  }

  public void unregisterDatabase(String dbName) throws DataStoreException {
    if(null == this.tileCacheStore) {
      this.initializeStore();
    }

    this.tileCacheStore.unregisterDatabase(dbName);
  }

  public DatabaseReplicationInfo getDatabase(String dbName) throws DataStoreException {
    if(null == this.tileCacheStore) {
      this.initializeStore();
    }

    return this.tileCacheStore.getUserDatabaseInfo(dbName);
  }

  /**
   * Lists the user's databases from all source machines; the overload below narrows by source
   * machine.
   */
  public ArrayList<DatabaseReplicationInfo> listUserDatabases(String userName) throws DataStoreException {
    if(null == this.tileCacheStore) {
      this.initializeStore();
    }

    return this.tileCacheStore.listUserDatabases(userName);
  }

  public ArrayList<DatabaseReplicationInfo> listUserDatabases(String userName, String sourceMachine) throws DataStoreException {
    if(null == this.tileCacheStore) {
      this.initializeStore();
    }

    return this.tileCacheStore.listUserDatabases(userName, sourceMachine);
  }

  /**
   * Has the store refresh the configurations it keeps for offline machines.
   */
  @Override
  public void refreshOfflineConfigurations() throws DataStoreException {
    if(null == this.tileCacheStore) {
      this.initializeStore();
    }

    this.tileCacheStore.refreshOfflineMachineConfigurations();
  }

  /**
   * The data store name is ignored. The local status is written and saved to disk first, and a
   * failure there is rethrown unchecked; the site store is updated second.
   */
  @Override
  public void updateDataStoreMachineStatus(String dataStoreName, String machineName, DataStoreMachineStatus machineStatus) throws DataStoreException {
    if(this.localConfiguration != null) {
      DataStoreLocalConfiguration.LocalStoreConfigForTileCache storeLocalConfig = this.localConfiguration.getStoreTileCache();

      try {
        if(storeLocalConfig != null) {
          storeLocalConfig.setLocalStoreLastKnownStatus(machineStatus);
          // The tile cache section is set back on the local configuration before the whole
          // configuration is written to disk.
          this.localConfiguration.setStoreTileCache(storeLocalConfig);
          DataStoreConfigStoreFactory.writeDataStoreLocalConfigToDisk(this.localConfiguration);
        }
      } catch (Exception e) {
        // rethrow lets a checked exception leave this method without wrapping, even though only
        // DataStoreException is declared.
        throw rethrow(e);
      }
    }

    try {
      this.setMachineStatus(machineName, machineStatus);
    } catch (Exception e) {
      // a missing machine entry must not fail the local status update
    }

  }

  /**
   * Builds the store client from the data store name, a site identifier and the admin credentials
   * in the options; it needs the options, the local configuration and its tile cache section to be
   * non-null.
   */
  private void initializeStore() {
    CouchDBMachine primaryMachine = this.configurationOptions.getPrimaryMachine();
    String siteId = null;
    // Without a primary machine, the local host identifier is used, as an IP address or a name
    // depending on the IPUtil setting; if that lookup fails, a fixed text from the table takes its
    // place.
    if(primaryMachine == null) {
      try {
        siteId = IPUtil.getLocalHostIdentifier(IPUtil.useIPAsHostIdentifier);
      } catch (Exception e) {
        siteId = decryptString(-24869, 22420);
      }
    } else {
      siteId = primaryMachine.getHostname();
    }

    DataStoreLocalConfiguration.LocalStoreConfigForTileCache storeTileCache = this.localConfiguration.getStoreTileCache();
    // The identifier is wrapped between a prefix from the table and the number 29081, with the
    // empty literal only forcing string concatenation.
    siteId = decryptString(-24872, -5412) + siteId + "" + 29081;
    this.tileCacheStore = new TileCacheStore(storeTileCache.getDataStoreName(), siteId, this.configurationOptions.getAdminUsername(), this.configurationOptions.getAdminPassword());
  }

  // Decodes and caches one entry of the string table; the key bytes seed a rolling XOR mask
  private static String decryptString(int id, int key) {
    // The xor with a constant sharing the id's high bits clears them, so the low 16 bits pick a
    // slot; for example, -24876 is 0xFFFF9ED4, and xor with 0xFFFF9EDC gives slot 8. The slot must
    // be below the table length of 16.
    int index = (id ^ 0xffff9edc) & 0xffff;
    // Decoding runs once per slot; later calls return the cached interned string.
    if(decodedStrings[index] == null) {
      char[] chars = encodedStrings[index].toCharArray();
      int seed;
      // The low byte of the entry's first character selects a seed from a 256-way lookup.
      switch(chars[0] & 0xff) {
      case 0:
        seed = 129;
        break;
      case 1:
        seed = 122;
        break;
      case 2:
        seed = 111;
        break;
      case 3:
        seed = 172;
        break;
      case 4:
        seed = 193;
        break;
      case 5:
        seed = 124;
        break;
      case 6:
        seed = 104;
        break;
      case 7:
        seed = 42;
        break;
      case 8:
        seed = 118;
        break;
      case 9:
        seed = 17;
        break;
      case 10:
        seed = 151;
        break;
      case 11:
        seed = 139;
        break;
      case 12:
        seed = 120;
        break;
      case 13:
        seed = 21;
        break;
      case 14:
        seed = 123;
        break;
      case 15:
        seed = 242;
        break;
      case 16:
        seed = 22;
        break;
      case 17:
        seed = 150;
        break;
      case 18:
        seed = 163;
        break;
      case 19:
        seed = 161;
        break;
      case 20:
        seed = 201;
        break;
      case 21:
        seed = 58;
        break;
      case 22:
        seed = 226;
        break;
      case 23:
        seed = 86;
        break;
      case 24:
        seed = 183;
        break;
      case 25:
        seed = 24;
        break;
      case 26:
        seed = 231;
        break;
      case 27:
        seed = 112;
        break;
      case 28:
        seed = 171;
        break;
      case 29:
        seed = 89;
        break;
      case 30:
        seed = 148;
        break;
      case 31:
        seed = 225;
        break;
      case 32:
        seed = 138;
        break;
      case 33:
        seed = 55;
        break;
      case 34:
        seed = 70;
        break;
      case 35:
        seed = 4;
        break;
      case 36:
        seed = 228;
        break;
      case 37:
        seed = 205;
        break;
      case 38:
        seed = 48;
        break;
      case 39:
        seed = 115;
        break;
      case 40:
        seed = 6;
        break;
      case 41:
        seed = 233;
        break;
      case 42:
        seed = 11;
        break;
      case 43:
        seed = 189;
        break;
      case 44:
        seed = 18;
        break;
      case 45:
        seed = 175;
        break;
      case 46:
        seed = 65;
        break;
      case 47:
        seed = 158;
        break;
      case 48:
        seed = 53;
        break;
      case 49:
        seed = 187;
        break;
      case 50:
        seed = 101;
        break;
      case 51:
        seed = 134;
        break;
      case 52:
        seed = 252;
        break;
      case 53:
        seed = 186;
        break;
      case 54:
        seed = 61;
        break;
      case 55:
        seed = 162;
        break;
      case 56:
        seed = 200;
        break;
      case 57:
        seed = 14;
        break;
      case 58:
        seed = 153;
        break;
      case 59:
        seed = 93;
        break;
      case 60:
        seed = 80;
        break;
      case 61:
        seed = 202;
        break;
      case 62:
        seed = 63;
        break;
      case 63:
        seed = 211;
        break;
      case 64:
        seed = 66;
        break;
      case 65:
        seed = 19;
        break;
      case 66:
        seed = 160;
        break;
      case 67:
        seed = 247;
        break;
      case 68:
        seed = 249;
        break;
      case 69:
        seed = 125;
        break;
      case 70:
        seed = 178;
        break;
      case 71:
        seed = 157;
        break;
      case 72:
        seed = 234;
        break;
      case 73:
        seed = 203;
        break;
      case 74:
        seed = 25;
        break;
      case 75:
        seed = 35;
        break;
      case 76:
        seed = 215;
        break;
      case 77:
        seed = 209;
        break;
      case 78:
        seed = 41;
        break;
      case 79:
        seed = 174;
        break;
      case 80:
        seed = 72;
        break;
      case 81:
        seed = 57;
        break;
      case 82:
        seed = 10;
        break;
      case 83:
        seed = 145;
        break;
      case 84:
        seed = 253;
        break;
      case 85:
        seed = 84;
        break;
      case 86:
        seed = 36;
        break;
      case 87:
        seed = 90;
        break;
      case 88:
        seed = 43;
        break;
      case 89:
        seed = 9;
        break;
      case 90:
        seed = 32;
        break;
      case 91:
        seed = 239;
        break;
      case 92:
        seed = 142;
        break;
      case 93:
        seed = 38;
        break;
      case 94:
        seed = 51;
        break;
      case 95:
        seed = 254;
        break;
      case 96:
        seed = 227;
        break;
      case 97:
        seed = 103;
        break;
      case 98:
        seed = 1;
        break;
      case 99:
        seed = 100;
        break;
      case 100:
        seed = 222;
        break;
      case 101:
        seed = 190;
        break;
      case 102:
        seed = 199;
        break;
      case 103:
        seed = 68;
        break;
      case 104:
        seed = 230;
        break;
      case 105:
        seed = 94;
        break;
      case 106:
        seed = 208;
        break;
      case 107:
        seed = 110;
        break;
      case 108:
        seed = 192;
        break;
      case 109:
        seed = 164;
        break;
      case 110:
        seed = 31;
        break;
      case 111:
        seed = 29;
        break;
      case 112:
        seed = 217;
        break;
      case 113:
        seed = 241;
        break;
      case 114:
        seed = 133;
        break;
      case 115:
        seed = 117;
        break;
      case 116:
        seed = 144;
        break;
      case 117:
        seed = 243;
        break;
      case 118:
        seed = 176;
        break;
      case 119:
        seed = 88;
        break;
      case 120:
        seed = 218;
        break;
      case 121:
        seed = 143;
        break;
      case 122:
        seed = 166;
        break;
      case 123:
        seed = 141;
        break;
      case 124:
        seed = 26;
        break;
      case 125:
        seed = 87;
        break;
      case 126:
        seed = 121;
        break;
      case 127:
        seed = 250;
        break;
      case 128:
        seed = 196;
        break;
      case 129:
        seed = 195;
        break;
      case 130:
        seed = 33;
        break;
      case 131:
        seed = 28;
        break;
      case 132:
        seed = 98;
        break;
      case 133:
        seed = 83;
        break;
      case 134:
        seed = 229;
        break;
      case 135:
        seed = 23;
        break;
      case 136:
        seed = 97;
        break;
      case 137:
        seed = 248;
        break;
      case 138:
        seed = 15;
        break;
      case 139:
        seed = 20;
        break;
      case 140:
        seed = 135;
        break;
      case 141:
        seed = 154;
        break;
      case 142:
        seed = 185;
        break;
      case 143:
        seed = 155;
        break;
      case 144:
        seed = 82;
        break;
      case 145:
        seed = 191;
        break;
      case 146:
        seed = 95;
        break;
      case 147:
        seed = 246;
        break;
      case 148:
        seed = 69;
        break;
      case 149:
        seed = 167;
        break;
      case 150:
        seed = 8;
        break;
      case 151:
        seed = 46;
        break;
      case 152:
        seed = 56;
        break;
      case 153:
        seed = 52;
        break;
      case 154:
        seed = 194;
        break;
      case 155:
        seed = 159;
        break;
      case 156:
        seed = 59;
        break;
      case 157:
        seed = 169;
        break;
      case 158:
        seed = 85;
        break;
      case 159:
        seed = 221;
        break;
      case 160:
        seed = 44;
        break;
      case 161:
        seed = 210;
        break;
      case 162:
        seed = 34;
        break;
      case 163:
        seed = 251;
        break;
      case 164:
        seed = 96;
        break;
      case 165:
        seed = 45;
        break;
      case 166:
        seed = 99;
        break;
      case 167:
        seed = 13;
        break;
      case 168:
        seed = 180;
        break;
      case 169:
        seed = 60;
        break;
      case 170:
        seed = 64;
        break;
      case 171:
        seed = 212;
        break;
      case 172:
        seed = 67;
        break;
      case 173:
        seed = 114;
        break;
      case 174:
        seed = 77;
        break;
      case 175:
        seed = 177;
        break;
      case 176:
        seed = 170;
        break;
      case 177:
        seed = 62;
        break;
      case 178:
        seed = 75;
        break;
      case 179:
        seed = 130;
        break;
      case 180:
        seed = 16;
        break;
      case 181:
        seed = 168;
        break;
      case 182:
        seed = 207;
        break;
      case 183:
        seed = 140;
        break;
      case 184:
        seed = 105;
        break;
      case 185:
        seed = 128;
        break;
      case 186:
        seed = 219;
        break;
      case 187:
        seed = 7;
        break;
      case 188:
        seed = 119;
        break;
      case 189:
        seed = 131;
        break;
      case 190:
        seed = 206;
        break;
      case 191:
        seed = 79;
        break;
      case 192:
        seed = 50;
        break;
      case 193:
        seed = 102;
        break;
      case 194:
        seed = 132;
        break;
      case 195:
        seed = 73;
        break;
      case 196:
        seed = 136;
        break;
      case 197:
        seed = 213;
        break;
      case 198:
        seed = 184;
        break;
      case 199:
        seed = 204;
        break;
      case 200:
        seed = 91;
        break;
      case 201:
        seed = 40;
        break;
      case 202:
        seed = 137;
        break;
      case 203:
        seed = 224;
        break;
      case 204:
        seed = 74;
        break;
      case 205:
        seed = 181;
        break;
      case 206:
        seed = 106;
        break;
      case 207:
        seed = 220;
        break;
      case 208:
        seed = 5;
        break;
      case 209:
        seed = 81;
        break;
      case 210:
        seed = 76;
        break;
      case 211:
        seed = 54;
        break;
      case 212:
        seed = 152;
        break;
      case 213:
        seed = 71;
        break;
      case 214:
        seed = 116;
        break;
      case 215:
        seed = 255;
        break;
      case 216:
        seed = 30;
        break;
      case 217:
        seed = 146;
        break;
      case 218:
        seed = 245;
        break;
      case 219:
        seed = 182;
        break;
      case 220:
        seed = 27;
        break;
      case 221:
        seed = 223;
        break;
      case 222:
        seed = 165;
        break;
      case 223:
        seed = 92;
        break;
      case 224:
        seed = 240;
        break;
      case 225:
        seed = 78;
        break;
      case 226:
        seed = 49;
        break;
      case 227:
        seed = 235;
        break;
      case 228:
        seed = 147;
        break;
      case 229:
        seed = 127;
        break;
      case 230:
        seed = 216;
        break;
      case 231:
        seed = 0;
        break;
      case 232:
        seed = 197;
        break;
      case 233:
        seed = 156;
        break;
      case 234:
        seed = 244;
        break;
      case 235:
        seed = 47;
        break;
      case 236:
        seed = 179;
        break;
      case 237:
        seed = 237;
        break;
      case 238:
        seed = 198;
        break;
      case 239:
        seed = 12;
        break;
      case 240:
        seed = 2;
        break;
      case 241:
        seed = 126;
        break;
      case 242:
        seed = 113;
        break;
      case 243:
        seed = 3;
        break;
      case 244:
        seed = 37;
        break;
      case 245:
        seed = 232;
        break;
      case 246:
        seed = 236;
        break;
      case 247:
        seed = 39;
        break;
      case 248:
        seed = 149;
        break;
      case 249:
        seed = 238;
        break;
      case 250:
        seed = 107;
        break;
      case 251:
        seed = 214;
        break;
      case 252:
        seed = 108;
        break;
      case 253:
        seed = 109;
        break;
      case 254:
        seed = 173;
        break;
      default:
        seed = 188;
      }

      // The key's low byte minus the seed, wrapped into 0 to 255, is the starting mask for even
      // positions; for key 16495, which is 0x406F, the low byte is 111, so a seed of 120 gives 111
      // - 120 + 256 = 247.
      int evenMask = (key & 0xff) - seed;
      if(evenMask < 0) {
        evenMask += 256;
      }

      // The key's second byte gives the odd-position mask the same way; for key -284, masked to
      // 0xFEE4, that byte is 254.
      int oddMask = ((key & 0xffff) >>> 8) - seed;
      if(oddMask < 0) {
        oddMask += 256;
      }

      for(int i = 0; i < chars.length; i++) {
        if(i % 2 == 0) {
          chars[i] = (char)(chars[i] ^ evenMask);
          // After each character the mask is rotated right by three bits within a byte and xored
          // with the decoded character, so each later mask depends on the text already decoded.
          evenMask = ((evenMask >>> 3 | evenMask << 5) ^ chars[i]) & 0xff;
        } else {
          chars[i] = (char)(chars[i] ^ oddMask);
          oddMask = ((oddMask >>> 3 | oddMask << 5) ^ chars[i]) & 0xff;
        }
      }

      decodedStrings[index] = (new String(chars)).intern();
    }

    return decodedStrings[index];
  }

  // Rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
    // The unchecked cast is erased, so the original throwable leaves unchanged; at the call site T
    // is inferred as RuntimeException, so the compiler asks for no catch or throws clause, and the
    // RuntimeException return type lets callers write throw rethrow(e), though it never returns.
    throw (T)throwable;
  }
}
