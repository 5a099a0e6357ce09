package com.esri.arcgis.datastore.model.configstore;

import com.esri.arcgis.datastore.common.DataStoreException;
import com.esri.arcgis.datastore.common.DataStoreLogCode;
import com.esri.arcgis.datastore.common.DataStoreMachineStatus;
import com.esri.arcgis.datastore.model.backup.BackupStore.DataStoreBackupStoreInfo;
import com.esri.arcgis.datastore.model.logging.DataStoreLogHelper;
import com.esri.arcgis.datastore.model.miniostore.MinIOStoreConfiguration;
import com.esri.arcgis.datastore.model.miniostore.MinIOStoreConfigureOptions;
import com.esri.arcgis.datastore.util.DataStoreValidator;
import com.esri.arcgis.datastore.util.PathFinder;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.Logger;

import java.io.File;
import java.util.List;

/**
 * This class abstracts DataStoreConfigStore implementation, providing a
 * unified API to retrieve, update, and query configurations within
 * the configstore
 */
public class MinIOStoreConfigureStore implements DataStoreConfigStore {

  private DataStoreLocalConfiguration localConfiguration = null;
  private String dataDir = null;
  private String configFilePath = null;
  private MinIOStoreConfigureOptions configureOptions = null;
  private Object lock = new Object();
  private long lastModifiedTime = -1;
  private final static String CONFIG_FILE_NAME = "";

  /**
   * Empty constructor
   */
  public MinIOStoreConfigureStore() {
  }

  /**
   * Creates a new instance of MinIOStoreConfigureStore
   *
   * @param localConfig configuration contents
   */
  public MinIOStoreConfigureStore(DataStoreLocalConfiguration localConfig) {

    // Ensure a valid localConfig was passed in
    DataStoreValidator.checkForNull(localConfig);
    try {
      if (!localConfig.hasMinIOStore()) {
        DataStoreLocalConfiguration.LocalStoreConfigForMinIOStore storeConfig = DataStoreConfigStoreFactory.getMinIOStoreLocalConfig();
        localConfig.setMinIoObjectStore(storeConfig);
      }
    } catch(Exception e) {
      _getAdminLogger().log(Level.SEVERE, DataStoreLogCode.CONFIGSTORE_UPDATE_FAILED, e);
    }

    localConfiguration = localConfig;

    // Obtain the object store from the localConfig and load configureOptions from the
    // last persisted file
    DataStoreLocalConfiguration.LocalStoreConfigForMinIOStore localStore = localConfig.getMinIoObjectStore();
    if (localStore != null) {
      dataDir = localStore.getDBDataDir();
    } else {
      return;
    }
    if (dataDir != null) {
      configFilePath = PathFinder.getFullPath(dataDir, CONFIG_FILE_NAME);
    } else {
      return;
    }
    if (!new File(configFilePath).exists()) {
      return;
    }
    try {
      configureOptions = MinIOStoreConfigureOptions.readFromFile(configFilePath);
    } catch (Exception ex) {
      _getAdminLogger().log(Level.SEVERE, DataStoreLogCode.CONFIGSTORE_READ_FAILED.params(configFilePath), ex);
    }
  }

  /**
   * Update configure options object
   *
   * @param configureOptions the configureOptions to set
   */
  public void setConfigureOptions(MinIOStoreConfigureOptions configureOptions) {
    this.configureOptions = configureOptions;
  }

  /**
   * Get configure options object
   *
   * @return the configureOptions
   */
  public MinIOStoreConfigureOptions getConfigureOptions() {
    return configureOptions;
  }

  /**
   * Get the localStoreConfiguration object of the minio object store
   *
   * @return localConfig of type DataStoreLocalConfiguration for the minio
   * object store
   */
  @Override
  public DataStoreLocalConfiguration getLocalConfiguration() {
    return localConfiguration;
  }

  /**
   * Populates the localConfig member variable with the localConfig passed in
   *
   * @param localConfig DataStoreLocalConfiguration that will be set to the
   * localConfig member variable
   */
  @Override
  public void setLocalConfiguration(DataStoreLocalConfiguration localConfig) {
    localConfiguration = localConfig;
  }

  public void connect() {
  }

  /**
   * Disconnects the datastore; nothing to do here
   */
  @Override
  public void disconnect() {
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
  public void updateBackupStore(DataStoreBackupStoreInfo... backupStores) throws DataStoreException {
  }

  @Override
  public DataStoreBackupStoreInfo getBackupStoreByName(String name) throws DataStoreException {
    return null;
  }

  @Override
  public List<DataStoreBackupStoreInfo> listBackupStores() throws DataStoreException {
    return null;
  }

  public void refresh(boolean force) throws DataStoreException {
  }

  @Override
  public void refreshOfflineConfigurations() throws DataStoreException {
  }

  @Override
  public void updateDataStoreMachineStatus(String storeName, String machineName, DataStoreMachineStatus status) throws DataStoreException {
  }

  /**
   * Updates/persists configuration information to the configstore
   *
   * @throws com.esri.arcgis.datastore.common.DataStoreException
   */
  public void saveConfigureOptions() throws DataStoreException {

    DataStoreValidator.checkForNull(this.configureOptions);

    try {
      synchronized (lock) {
        MinIOStoreConfiguration configuration = this.configureOptions.getStoreConfig();
        configureOptions.setStoreConfig(configuration);
        configureOptions.setLastModified(System.currentTimeMillis());
        writeOptionsToFile();
      }
    } catch (Exception ex) {
      throw new DataStoreException(DataStoreLogCode.CONFIGSTORE_UPDATE_FAILED);
    }
  }

  /**
   * Updates/persists configuration information to the configstore
   *
   * @param configuration MinIOStoreConfiguration contents to be persisted to the
   *                      configstore
   * @throws DataStoreException
   */
  public void updateStoreConfiguration(MinIOStoreConfiguration configuration) throws DataStoreException {
    if (this.configureOptions == null) {
      return;
    }
    long timeMillis = System.currentTimeMillis();
    try {
      synchronized (lock) {
        configuration.setLastModified(timeMillis);
        configureOptions.setStoreConfig(configuration);
        configureOptions.setLastModified(timeMillis);

        writeOptionsToFile();
      }
    } catch (Exception e) {
      throw new DataStoreException(e);
    }
  }

  @Override
  public boolean isBigdataOnly() throws DataStoreException {
    try {
      DataStoreValidator.checkForNull(localConfiguration);
    } catch (Exception ex) {
      throw new DataStoreException(ex);
    }
    return localConfiguration.isBigdataOnly();
  }

  /**
   * Get the configstore configuration status
   *
   * @return true if the local configuration and configure options are present.
   * @throws com.esri.arcgis.datastore.common.DataStoreException
   */
  @Override
  public boolean isConfigured() throws DataStoreException {
    // We are configured when localConfiguration/configureOptions are present
    if (localConfiguration != null && configureOptions != null) {
      return true;
    }
    return false;
  }

  /**
   * Get the registration status for this object store
   *
   * @param dataStoreName the name of the data store
   * @param owningSystemType the type of the owning system
   * @return true if the object store has been registered.
   * @throws com.esri.arcgis.datastore.common.DataStoreException
   */
  @Override
  public boolean isRegistered(String dataStoreName, String owningSystemType) throws DataStoreException {

    // We are registered only if we are configured and it is true for the local store configuration
    if (!isConfigured()) {
      return false;
    }
    DataStoreLocalConfiguration.LocalStoreConfigForMinIOStore localNode = localConfiguration.getMinIoObjectStore();
    if (localNode == null) {
      return false;
    }
    if (!localNode.getDatastoreIsRegistered()) {
      return false;
    }
    // Finally, pull fields from configuration and insure they are valid
    MinIOStoreConfiguration config = configureOptions.getStoreConfig();
    if (config.getOwningSysAdminUrl() == null) {
      return false;
    }
    if (config.getOwningSysAdminUser() == null) {
      return false;
    }
    if (config.getOwningSysAdminPassword() == null) {
      return false;
    }
    if (config.getOwningSysAdminMachines() == null) {
      return false;
    }
    return true;
  }

  @Override
  public LogConfig getLogConfig(String storeName) throws DataStoreException {
    return null;
  }

  @Override
  public void putLogConfig(String storeName, LogConfig logConfig) throws DataStoreException {
  }

  /**
   * Get the MinIO store configuration.
   *
   * @return MinIOStoreConfiguration contents from the configstore
   */
  public MinIOStoreConfiguration getStoreConfiguration() throws DataStoreException {
    if (configureOptions != null) {
      return configureOptions.getStoreConfig();
    } else {
      return null;
    }
  }

  /**
   * Get the configstore last updated/persisted time in milliseconds
   *
   * @return Last updated configstore time in milliseconds
   */
  public Long getLastModified() throws DataStoreException {
    checkConfigured();
    return configureOptions.getLastModified();
  }

  /**
   * Supply access to the the configstore logger
   *
   * @return _getAdminLogger contents from the configstore
   */
  protected Logger _getAdminLogger() {
    return DataStoreLogHelper.getAdminLogger();
  }

  /**
   * Throws if this datastore is not configured
   *
   * @throws DataStoreException
   */
  private void checkConfigured() throws DataStoreException {
    if (configureOptions == null || localConfiguration == null) {
      throw new DataStoreException(DataStoreLogCode.MINIO_NODE_NOT_CONFIGURED);
    }
  }

  /**
   * write MinIO object store configure options to object store directory
   *
   * @throws java.lang.Exception
   */
  private void writeOptionsToFile() throws Exception {
    try {
      if (configureOptions.getLastModified() == null || configureOptions.getLastModified() < 0) {
        configureOptions.setLastModified(System.currentTimeMillis());
      }

      MinIOStoreConfigureOptions.writeToFile(configureOptions, configFilePath);
    } catch (Exception e) {
      throw e;
    }
  }
}
