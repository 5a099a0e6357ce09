/*
 * Keeps a tile cache backup store's entry in the tile cache configuration store: checking whether
 * a store of that name exists, unregistering it, making it the default and signing its location.
 * Each of these fetches the tile cache config store from the factory, and existed, drop and
 * makeDefault throw COUCHDB_IS_NOT_CONFIGURED when none is returned. Subclasses supply create,
 * validate, isShared and getStorageStore, and must set backupStoreInfo first, since every concrete
 * method reads it. A static LocalStoreConfig array is shared by all instances. When it is
 * non-null, existed and makeDefault stop scanning after the first listed store.
 */
package com.esri.arcgis.datastore.model.backup.BackupStore.tilecache;

import com.esri.arcgis.datastore.common.DataStoreCommon.StoreType;
import com.esri.arcgis.datastore.common.DataStoreException;
import com.esri.arcgis.datastore.common.DataStoreLogCode;
import com.esri.arcgis.datastore.model.backup.BackupSignature;
import com.esri.arcgis.datastore.model.backup.BackupStore.BackupStoreType;
import com.esri.arcgis.datastore.model.backup.BackupStore.DataStoreBackupStore;
import com.esri.arcgis.datastore.model.backup.BackupStore.DataStoreBackupStoreInfo;
import com.esri.arcgis.datastore.model.configstore.DataStoreConfigStoreFactory;
import com.esri.arcgis.datastore.model.configstore.DataStoreLocalConfiguration;
import com.esri.arcgis.datastore.model.configstore.DataStoreLocalConfiguration.LocalStoreConfig;
import com.esri.arcgis.datastore.model.configstore.DataStoreLocalConfiguration.LocalStoreConfigForTileCache;
import com.esri.arcgis.datastore.model.configstore.TileCacheDataStoreConfigStore;
import com.esri.arcgis.datastore.model.couchdb.CouchDBManager;
import com.esri.arcgis.datastore.model.couchdb.TileCacheConfigurationOptions;
import com.esri.arcgis.datastore.model.logging.DataStoreLogHelper;
import com.esri.arcgis.datastore.model.storage.StorageStore;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;

import java.util.List;

public abstract class TileCacheBackupStore implements DataStoreBackupStore {

  /**
   * Describes this backup store. getMetadata returns this same instance, so the default flag set
   * by makeDefault is visible to callers.
   */
  protected DataStoreBackupStoreInfo backupStoreInfo = null;
  protected CouchDBManager adminManager;
  protected StorageStore storageStore = null;
  private Logger logger = DataStoreLogHelper.getAdminLogger();

  /**
   * During class initialization the getter reads this field before it is assigned, sees null, and
   * so the field starts as null. Only setLocalStoreConfigs can make it non-null.
   */
  private static LocalStoreConfig[] localStoreConfigs = getLocalStoreConfigs() == null ? null : new LocalStoreConfig[3];

  public static void setLocalStoreConfigs(LocalStoreConfig[] localStoreConfigs) {
    TileCacheBackupStore.localStoreConfigs = localStoreConfigs;
  }

  public static LocalStoreConfig[] getLocalStoreConfigs() {
    return localStoreConfigs;
  }

  @Override
  public boolean existed() throws DataStoreException {
    LocalStoreConfig[] localConfigs = getLocalStoreConfigs();
    // A blank name falls back to the qualified name, so a store registered under its qualified
    // name still matches.
    String bsName = backupStoreInfo.getName();
    if (bsName == null || bsName.isEmpty()) {
      bsName = backupStoreInfo.getQualifiedName();
    }
    TileCacheDataStoreConfigStore tileCacheConfigStore = (TileCacheDataStoreConfigStore) DataStoreConfigStoreFactory.getDataStoreConfigStore(
        StoreType.tileCache, true);
    if (tileCacheConfigStore == null) {
      throw new DataStoreException(DataStoreLogCode.COUCHDB_IS_NOT_CONFIGURED);
    }
    List<DataStoreBackupStoreInfo> backupStores = tileCacheConfigStore.listBackupStores();
    for (DataStoreBackupStoreInfo backupStore : backupStores) {
      // Only backup stores of the same type are compared by name.
      if (backupStore.getType().equals(backupStoreInfo.getType())
          || localConfigs != null) {
        // The match ignores case. For example, a store named "Backup1" is found when the listed
        // entry is "BACKUP1".
        if (bsName.equalsIgnoreCase(backupStore.getName())) {
          return true;
        }
        if (localConfigs != null) {
          break;
        }
      }
      else {
        continue;
      }
    }
    return false;
  }

  @Override
  public abstract void create() throws DataStoreException;

  @Override
  public void drop(boolean dropIfDefault) throws DataStoreException {
    // Unregister from the configuration store .
    TileCacheDataStoreConfigStore tileCacheConfigStore = (TileCacheDataStoreConfigStore) DataStoreConfigStoreFactory.getDataStoreConfigStore(
        StoreType.tileCache, true);
    if (tileCacheConfigStore == null) {
      throw new DataStoreException(DataStoreLogCode.COUCHDB_IS_NOT_CONFIGURED);
    }
    // This check runs before unregistering, so a refused default store stays registered.
    if (backupStoreInfo.isDefault() && !dropIfDefault) {
      throw new DataStoreException(DataStoreLogCode.BACKUP_STORE_CANNOT_DELETE_DEFAULT_BACKUPSTORE);
    }
    tileCacheConfigStore.unregisterBackupStore(backupStoreInfo); // remove it from the configuration

  }

  @Override
  public void makeDefault() throws DataStoreException {
    LocalStoreConfig[] localConfigs = getLocalStoreConfigs();
    TileCacheDataStoreConfigStore tileCacheConfigStore = (TileCacheDataStoreConfigStore) DataStoreConfigStoreFactory
        .getDataStoreConfigStore(StoreType.tileCache, true);
    if (tileCacheConfigStore == null) {
      throw new DataStoreException(DataStoreLogCode.COUCHDB_IS_NOT_CONFIGURED);
    }

    List<DataStoreBackupStoreInfo> backupStoreInfoList = tileCacheConfigStore.listBackupStores();
    DataStoreBackupStoreInfo defaultBackupstoreInfo = null;
    for (DataStoreBackupStoreInfo bsInfo : backupStoreInfoList) {
      if (bsInfo.isDefault()) {
        defaultBackupstoreInfo = bsInfo;
      }
      // With the static configs set, only the first listed store is checked for the default flag.
      // A default further down the list is then not cleared.
      if (localConfigs != null) {
        break;
      }
    }
    backupStoreInfo.setDefault(true);

    // Update the configStore.
    if (defaultBackupstoreInfo == null) {
      tileCacheConfigStore.updateBackupStore(backupStoreInfo);
    }
    else {
      defaultBackupstoreInfo.setDefault(false);
      tileCacheConfigStore.updateBackupStore(defaultBackupstoreInfo, backupStoreInfo);
    }

    // Update the local configuration.
    DataStoreLocalConfiguration dataStoreLocalConf = tileCacheConfigStore.getLocalConfiguration();
    LocalStoreConfigForTileCache localStoreConfigForTileCache = dataStoreLocalConf.getStoreTileCache();
    // File-system stores record their plain location. Any other type records its qualified
    // location as the tile cache backup directory.
    String pathToSet = BackupStoreType.fs.equals(backupStoreInfo.getType())
        ? backupStoreInfo.getLocation()
        : backupStoreInfo.getQualifiedLocation();
    localStoreConfigForTileCache.setBackupDir(pathToSet, true);
    dataStoreLocalConf.setStoreTileCache(localStoreConfigForTileCache);
    // The change is persisted to disk as well as to the config store, so the local configuration
    // and the registered default agree.
    DataStoreConfigStoreFactory.writeDataStoreLocalConfigToDisk(dataStoreLocalConf);
  }

  @Override
  public abstract boolean isShared() throws DataStoreException;

  @Override
  public abstract void validate() throws DataStoreException;

  @Override
  public DataStoreBackupStoreInfo getMetadata() throws DataStoreException {
    // This is the field itself, not a copy.
    return backupStoreInfo;
  }

  @Override
  public abstract StorageStore getStorageStore() throws DataStoreException;

  /**
   * Signs the backup location with the data store name and the admin user name.
   * Failures while signing are logged as warnings.
   */
  protected void signBackupLocation() throws DataStoreException {
    // These lookups sit outside the try block, so failures here propagate instead of being logged.
    TileCacheDataStoreConfigStore tileCacheConfigStore = (TileCacheDataStoreConfigStore) DataStoreConfigStoreFactory
        .getDataStoreConfigStore(StoreType.tileCache, true);
    LocalStoreConfigForTileCache tileCacheStoreConf = tileCacheConfigStore.getLocalConfiguration().getStoreTileCache();
    TileCacheConfigurationOptions configDB = tileCacheConfigStore.getCouchDBConfigurations();
    try {
      if (storageStore == null) {
        // The return value is ignored, so this relies on the subclass implementation assigning the
        // storageStore field.
        getStorageStore();
      }
      BackupSignature signature = new BackupSignature();
      signature.setDatastoreName(tileCacheStoreConf.getDataStoreName());
      signature.setAdminUserName(configDB.getAdminUsername());
      BackupSignature.signBackupStore(storageStore, signature);
    }
    catch (Exception e) {
      logger.log(Level.WARNING, DataStoreLogCode.DATASTORE_BACKUP_DIR_NOT_SIGNED.params(
          backupStoreInfo.getQualifiedLocation()), e);
    }
  }

}
