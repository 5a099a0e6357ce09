/*
 * Holds one queue store's configuration in memory and mirrors it to a file in the data directory
 * named by the local configuration's queue-store section. The constructor and refresh resolve that
 * file's path and load it if it exists. Setters for the log and maintenance settings change the
 * in-memory object first, then write it back. isConfigured, isRegistered and getLastModified read
 * only the in-memory state; they never touch the file.
 */
package com.esri.arcgis.datastore.model.configstore;

import com.esri.arcgis.datastore.common.DataStoreException;
import com.esri.arcgis.datastore.common.DataStoreLogCode;
import com.esri.arcgis.datastore.common.DataStoreMachineStatus;
import com.esri.arcgis.datastore.common.DataStoreSchedule;
import com.esri.arcgis.datastore.model.backup.BackupStore.DataStoreBackupStoreInfo;
import com.esri.arcgis.datastore.model.dbms.machine.DataStoreMachineConfiguration;
import com.esri.arcgis.datastore.model.logging.DataStoreLogHelper;
import com.esri.arcgis.datastore.model.rabbitmq.QueueStoreConfiguration;
import com.esri.arcgis.datastore.util.DataStoreValidator;
import com.esri.arcgis.datastore.util.PathFinder;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This class abstracts DataStoreConfigStore implementation, providing a
 * unified API to retrieve, update, and query configurations within
 * the configstore
 */
public class QueueStoreConfigStore implements DataStoreConfigStore {

  /**
   * Supplies the data directory, and together with configuration decides whether this store counts
   * as configured.
   */
  private DataStoreLocalConfiguration localConfiguration = null;
  private String dataDir = null;
  /**
   * Stays null unless both the queue-store section and its data directory exist; it is set by the
   * constructor and by refresh.
   */
  private String configFilePath = null;
  /**
   * Stays null until a file is read or a caller sets it; most accessors below dereference it
   * directly.
   */
  private QueueStoreConfiguration configuration = null;
  /**
   * Only saveConfigureOptions holds this monitor while writing.
   */
  private Object lock = new Object();

  /**
   * Empty constructor
   */
  public QueueStoreConfigStore() {
  }

  /**
   * Creates a new instance of QueueStoreConfigStore
   *
   * @param localConfig configuration contents
   */
  public QueueStoreConfigStore(DataStoreLocalConfiguration localConfig) {

    // Ensure a valid localConfig was passed in
    DataStoreValidator.checkForNull(localConfig);
    // A missing queue-store section is filled from factory defaults. A failure here is only
    // logged, so construction continues and the null checks below decide how far loading gets.
    try {
      if (!localConfig.hasStoreQueue()) {
        DataStoreLocalConfiguration.LocalStoreConfigForQueueStore storeConfig = DataStoreConfigStoreFactory.getQueueStoreLocalConfig();
        localConfig.setStoreQueue(storeConfig);
      }
    } catch(Exception e) {
      _getAdminLogger().log(Level.SEVERE, DataStoreLogCode.CONFIGSTORE_UPDATE_FAILED, e);
    }

    // Assigned before the early returns, so getLocalConfiguration works even when no file is
    // loaded.
    localConfiguration = localConfig;
    // Obtain the queue store from the localConfig and load the configuration from the
    // last persisted file
    DataStoreLocalConfiguration.LocalStoreConfigForQueueStore localStore = localConfig.getStoreQueue();
    // Each early return from here on leaves configuration null, so isConfigured reports false.
    if (localStore != null) {
      dataDir = localStore.getDBDataDir();
    } else {
      return;
    }
    if (dataDir != null) {
      configFilePath = PathFinder.getFullPath(dataDir, QueueStoreConfiguration.QUEUE_STORE_CONFIG_FILE);
    } else {
      return;
    }
    if (!new File(configFilePath).exists()) {
      return;
    }
    try {
      // A read failure is logged, not thrown, which leaves an instance that exists but is
      // unconfigured.
      configuration = QueueStoreConfiguration.readConfigurationFromFile(configFilePath);
    } catch (Exception ex) {
      _getAdminLogger().log(Level.SEVERE, DataStoreLogCode.CONFIGSTORE_READ_FAILED.params(configFilePath), ex);
    }
  }

  /**
   * Update configure options object
   *
   * @param configureOptions the configureOptions to set
   */
  public void setConfiguration(QueueStoreConfiguration configureOptions) {
    this.configuration = configureOptions;
  }

  /**
   * Get configure options object
   *
   * @return the configureOptions
   */
  public QueueStoreConfiguration getConfigurations() throws DataStoreException {
    // May return null when nothing has been loaded or set.
    return this.configuration;
  }

  /**
   * Throws if this datastore is not configured
   *
   * @throws DataStoreException
   */
  private void checkConfigured() throws DataStoreException {
    // Both objects are required; the error code used is OBJS_NODE_NOT_CONFIGURED.
    if (configuration == null || localConfiguration == null) {
      throw new DataStoreException(DataStoreLogCode.OBJS_NODE_NOT_CONFIGURED);
    }
  }

  /**
   * write queue store configuration to the queue store directory
   *
   * @throws java.lang.Exception
   */
  private void persistConfiguration() throws Exception {
    try {
      // Only a null or negative timestamp is replaced with the current time, so -1 becomes now,
      // while an existing positive value is written unchanged.
      if (configuration.getLastModified() == null || configuration.getLastModified() < 0) {
        configuration.setLastModified(System.currentTimeMillis());
      }

      QueueStoreConfiguration.persistConfigurationToFile(configuration, configFilePath);
    } catch (Exception e) {
      // Rethrown unchanged; the callers in this class wrap it in a DataStoreException that carries
      // only the message.
      throw e;
    }
  }

  public Long getLastModified() throws DataStoreException {
    // Throws rather than returning null when either configuration object is missing.
    checkConfigured();
    return configuration.getLastModified();
  }

  public void updateConfiguration(QueueStoreConfiguration configuration) throws DataStoreException {
     // The field is replaced before the save, so the new object stays in memory even if the write
     // fails.
     this.configuration = configuration;
    saveConfigureOptions();
  }

  /**
   * Updates/persists configuration information to the configstore
   *
   * @throws com.esri.arcgis.datastore.common.DataStoreException
   */
  public void saveConfigureOptions() throws DataStoreException {

    // Runs outside the try, so its failure propagates as is rather than as
    // CONFIGSTORE_UPDATE_FAILED.
    DataStoreValidator.checkForNull(this.configuration);

    try {
      synchronized (lock) {
        // Writes the object as it stands, without persistConfiguration's fill-in of a missing
        // timestamp.
        QueueStoreConfiguration.persistConfigurationToFile(configuration, configFilePath);
      }
    } catch (Exception ex) {
      // The original exception is not attached as a cause.
      throw new DataStoreException(DataStoreLogCode.CONFIGSTORE_UPDATE_FAILED);
    }
  }

  public void refresh(boolean force) throws DataStoreException {
    // Repeats the constructor's path resolution, but requires localConfiguration to be set and
    // throws on a read failure instead of logging it.
    DataStoreLocalConfiguration.LocalStoreConfigForQueueStore localStore = localConfiguration.getStoreQueue();
    if (localStore != null) {
      dataDir = localStore.getDBDataDir();
    } else {
      return;
    }
    if (dataDir != null) {
      configFilePath = PathFinder.getFullPath(dataDir, QueueStoreConfiguration.QUEUE_STORE_CONFIG_FILE);
    } else {
      return;
    }
    if (!new File(configFilePath).exists()) {
      // A missing file keeps whatever configuration is already in memory.
      return;
    }
    try {
      configuration = QueueStoreConfiguration.readConfigurationFromFile(configFilePath);
    } catch (Exception ex) {
      throw new DataStoreException(ex);
    }
  }

  /**
   * Static and always returns null.
   */
  public static ArrayList<DataStoreMachineConfiguration> listObjectStoreMachines() throws DataStoreException {
    return null;
  }

  @Override
  public DataStoreLocalConfiguration getLocalConfiguration() {
    return localConfiguration;
  }

  @Override
  public void disconnect() {
  }

  @Override
  public void setLocalConfiguration(DataStoreLocalConfiguration localConfig) {
    localConfiguration = localConfig;
  }

  @Override
  public void updateDataStoreMachineStatus(String storeName, String machineName, DataStoreMachineStatus status) throws DataStoreException {
  }

  @Override
  public void upgrade(String oldConfigureStoreRelease) throws DataStoreException {
  }

  @Override
  public void registerBackupStore(DataStoreBackupStoreInfo backupStore) throws DataStoreException {
  }

  @Override
  public void unregisterBackupStore(DataStoreBackupStoreInfo backupStore) throws DataStoreException {
  }

  @Override
  public DataStoreBackupStoreInfo getBackupStoreByName(String name) throws DataStoreException {
    return null;
  }

  @Override
  public void updateBackupStore(DataStoreBackupStoreInfo... backupStores) throws DataStoreException {
  }

  @Override
  public List<DataStoreBackupStoreInfo> listBackupStores() throws DataStoreException {
    return null;
  }

  @Override
  public boolean isBigdataOnly() throws DataStoreException {
    try {
      DataStoreValidator.checkForNull(localConfiguration);
    } catch (Exception ex) {
      throw new DataStoreException(ex);
    }
    // Reached only when the null check above passes.
    return localConfiguration.isBigdataOnly();
  }

  /**
   * Get the registration status for this queue store
   *
   * @return true if the queue store has been registered.
   * @throws com.esri.arcgis.datastore.common.DataStoreException
   */
  @Override
  public boolean isRegistered(String dataStoreName, String owningSystemType) throws DataStoreException {

    // We are registered only if we are configured and it is true for the local store configuration
    if (!isConfigured()) {
      // Registration is checked in order: configured, then a queue-store section whose registered
      // flag is true, then the owning-system fields.
      return false;
    }
    DataStoreLocalConfiguration.LocalStoreConfigForQueueStore localNode = localConfiguration.getStoreQueue();
    if (localNode == null) {
      return false;
    }
    if (!localNode.getDatastoreIsRegistered()) {
      return false;
    }
    // Finally, pull fields from configuration and insure they are valid
    if (configuration.getOwningSysAdminUrl() == null) {
      return false;
    }
    // All four owning-system fields must be non-null; their values are not checked further.
    if (configuration.getOwningSysAdminUser() == null) {
      return false;
    }
    if (configuration.getOwningSysAdminPassword() == null) {
      return false;
    }
    if (configuration.getOwningSysAdminMachines() == null) {
      return false;
    }
    return true;
  }

  /**
   * Get the configstore configuration status
   *
   * @return true if the local configuration and configuration are present.
   * @throws com.esri.arcgis.datastore.common.DataStoreException
   */
  @Override
  public boolean isConfigured() throws DataStoreException {
    // We are configured when localConfiguration/configuration are present
    if (localConfiguration != null && configuration != null) {
      return true;
    }
    return false;
  }

  @Override
  public void refreshOfflineConfigurations() throws DataStoreException {
  }

  @Override
  public LogConfig getLogConfig(String storeName) throws DataStoreException {
    // Reads from memory rather than the file, and storeName is not consulted; configuration must
    // already be set.
    return configuration.getLogSetting();
  }

  @Override
  public void putLogConfig(String storeName, LogConfig logConfig) throws DataStoreException {
    // Memory is changed before the write, so if persisting fails, memory holds the new setting
    // while the file keeps the old one.
    configuration.setLogSetting(logConfig);
    try {
      persistConfiguration();
    } catch (Exception e) {
      throw new DataStoreException(e.getMessage());
    }
  }

  public void setMaintenanceSchedule(DataStoreSchedule schedule) throws DataStoreException {
    // Same pattern as putLogConfig: change in memory, then persist with any failure's message
    // wrapped.
    configuration.setMaintenanceSchedule(schedule);

    try {
      persistConfiguration();
    } catch (Exception e) {
      throw new DataStoreException(e.getMessage());
    }
  }
  
  public DataStoreSchedule getMaintenanceSchedule() throws DataStoreException {
    // Returns the in-memory value; configuration must be set.
    return configuration.getMaintenanceSchedule();
  }
  
  public void setLogConfigSettings(LogConfig logConfig) throws DataStoreException {
    // Same pattern as putLogConfig, without a store name.
    configuration.setLogSetting(logConfig);

    try {
      persistConfiguration();
    } catch (Exception e) {
      throw new DataStoreException(e.getMessage());
    }
  }

  /**
   * Supply access to the the configstore logger
   *
   * @return _getAdminLogger contents from the configstore
   */
  protected Logger _getAdminLogger() {
    // Protected, so a subclass can supply a different logger.
    return DataStoreLogHelper.getAdminLogger();
  }
}
