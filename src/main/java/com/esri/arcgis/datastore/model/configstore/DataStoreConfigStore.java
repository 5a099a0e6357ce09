/*
 * Declares the contract for a configuration store: reading and replacing the local configuration,
 * recording a machine's status within a data store, registering and looking up backup stores,
 * keeping log configuration by name, and reporting setup state. Every method except the two
 * local-configuration accessors and disconnect declares DataStoreException.
 */
package com.esri.arcgis.datastore.model.configstore;

import com.esri.arcgis.datastore.common.DataStoreException;
import com.esri.arcgis.datastore.common.DataStoreMachineStatus;
import com.esri.arcgis.datastore.model.backup.BackupStore.DataStoreBackupStoreInfo;
import com.esri.arcgis.discovery.logging.LogConfig;

import java.util.List;

public abstract interface DataStoreConfigStore
{
  public abstract DataStoreLocalConfiguration getLocalConfiguration();

  public abstract void disconnect();

  public abstract void setLocalConfiguration(DataStoreLocalConfiguration localConfiguration);

  public abstract void updateDataStoreMachineStatus(String dataStoreName, String machineName,
      DataStoreMachineStatus machineStatus) throws DataStoreException;

  public abstract void upgrade(String version) throws DataStoreException;

  public abstract void registerBackupStore(DataStoreBackupStoreInfo backupStoreInfo)
      throws DataStoreException;

  public abstract void unregisterBackupStore(DataStoreBackupStoreInfo backupStoreInfo)
      throws DataStoreException;

  public abstract DataStoreBackupStoreInfo getBackupStoreByName(String name) throws DataStoreException;

  /**
   * Varargs lets callers pass any number of backup stores, or an array; passing none gives an
   * empty array.
   */
  public abstract void updateBackupStore(DataStoreBackupStoreInfo... backupStores) throws DataStoreException;

  public abstract List<DataStoreBackupStoreInfo> listBackupStores() throws DataStoreException;

  public abstract boolean isBigdataOnly() throws DataStoreException;

  public abstract boolean isConfigured() throws DataStoreException;

  /**
   * Registration is checked for a pair of data store name and machine name, not for either alone.
   */
  public abstract boolean isRegistered(String dataStoreName, String machineName) throws DataStoreException;

  public abstract void refreshOfflineConfigurations() throws DataStoreException;

  public abstract LogConfig getLogConfig(String name) throws DataStoreException;

  /**
   * Log configurations are keyed by the same name that getLogConfig takes.
   */
  public abstract void putLogConfig(String name, LogConfig logConfig) throws DataStoreException;
}
