/*
 * Base class for backup stores of the relational data store: subclasses supply creation,
 * validation, sharing checks and the storage store, and this class handles the registry work. Each
 * registry method fetches the relational config store from DataStoreConfigStoreFactory and throws
 * DATASTORE_NOT_CONFIGURED_ON_MACHINE when none exists. It then checks, updates or unregisters
 * backupStoreInfo among the registered stores. Because the constructor leaves backupStoreInfo
 * null, a subclass must set it before existed, makeDefault or drop run. makeDefault also copies
 * the store's location into the local relational configuration and writes that configuration to
 * disk.
 */
package com.esri.arcgis.datastore.model.backup.BackupStore.relational;

import com.esri.arcgis.datastore.common.DataStoreCommon;
import com.esri.arcgis.datastore.common.DataStoreException;
import com.esri.arcgis.datastore.common.DataStoreLogCode;
import com.esri.arcgis.datastore.model.backup.BackupSignature;
import com.esri.arcgis.datastore.model.backup.BackupStore.BackupStoreType;
import com.esri.arcgis.datastore.model.backup.BackupStore.DataStoreBackupStore;
import com.esri.arcgis.datastore.model.backup.BackupStore.DataStoreBackupStoreInfo;
import com.esri.arcgis.datastore.model.configstore.DataStoreConfigStoreFactory;
import com.esri.arcgis.datastore.model.configstore.DataStoreLocalConfiguration;
import com.esri.arcgis.datastore.model.configstore.RelationalDataStoreConfigStore;
import com.esri.arcgis.datastore.model.configstore.SiteStoreConnection;
import com.esri.arcgis.datastore.model.dbms.DataStoreAdminManager;
import com.esri.arcgis.datastore.model.logging.DataStoreLogHelper;
import com.esri.arcgis.datastore.model.storage.StorageStore;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;

import java.util.List;

public abstract class RelationalBackupStore implements DataStoreBackupStore {
    /**
     * Metadata of the store this object manages; every shared method dereferences it, so it must
     * be assigned before any of them is called.
     */
    protected DataStoreBackupStoreInfo backupStoreInfo;
    protected DataStoreAdminManager adminManager;
    /**
     * signBackupLocation calls getStorageStore when this is null and then reads this field, so an
     * implementation that does not assign it leaves the signer without a store.
     */
    protected StorageStore storageStore;

    private Logger logger;

    public RelationalBackupStore() {
        this.backupStoreInfo = null;
        this.storageStore = null;
        this.logger = DataStoreLogHelper.getAdminLogger();
    }

    @Override
    public abstract void create() throws DataStoreException;

    @Override
    public boolean existed() throws DataStoreException {
        // A store with no short name is looked up by its qualified name instead.
        String backupStoreName = this.backupStoreInfo.getName();
        if (backupStoreName == null || backupStoreName.isEmpty()) {
            backupStoreName = this.backupStoreInfo.getQualifiedName();
        }
        RelationalDataStoreConfigStore configStore = (RelationalDataStoreConfigStore)DataStoreConfigStoreFactory.getDataStoreConfigStore(DataStoreCommon.StoreType.relational, true);
        if (configStore == null) {
            throw new DataStoreException(DataStoreLogCode.DATASTORE_NOT_CONFIGURED_ON_MACHINE, DataStoreCommon.getUserFriendlyName(DataStoreCommon.StoreType.relational));
        }
        List<DataStoreBackupStoreInfo> backupStores = configStore.listBackupStores();
        for (final DataStoreBackupStoreInfo backupStore : backupStores) {
            // A match needs both the same backup type and a case-insensitive name match; "Backups"
            // matches a registered "backups" of the same type but not one of another type.
            if (backupStore.getType().equals(this.backupStoreInfo.getType())) {
                if (backupStoreName.equalsIgnoreCase(backupStore.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void makeDefault() throws DataStoreException {
        DataStoreBackupStoreInfo oldDefaultStore = null;
        RelationalDataStoreConfigStore configStore = (RelationalDataStoreConfigStore)DataStoreConfigStoreFactory.getDataStoreConfigStore(DataStoreCommon.StoreType.relational, true);
        if (configStore == null) {
            throw new DataStoreException(DataStoreLogCode.DATASTORE_NOT_CONFIGURED_ON_MACHINE, DataStoreCommon.getUserFriendlyName(DataStoreCommon.StoreType.relational));
        }
        // Every registered store is scanned, and if several carry the default flag the last one
        // seen is kept.
        for (final DataStoreBackupStoreInfo backupStore : configStore.listBackupStores()) {
            if (backupStore.isDefault()) {
                oldDefaultStore = backupStore;
            }
        }
        // The flag is set before the registry update so that the stored record already reads as
        // default.
        this.backupStoreInfo.setDefault(true);
        if (oldDefaultStore == null) {
            configStore.updateBackupStore(this.backupStoreInfo);
        }
        else {
            oldDefaultStore.setDefault(false);
            configStore.updateBackupStore(oldDefaultStore, this.backupStoreInfo);
        }
        final DataStoreLocalConfiguration localStoreConfig = configStore.getLocalConfiguration();
        final DataStoreLocalConfiguration.LocalStoreConfigForRelational relationalConfig = localStoreConfig.getStoreRelational();
        String backupDir = null;
        // File-system stores record their plain location, and every other type records its
        // qualified location.
        if (BackupStoreType.fs.equals(this.backupStoreInfo.getType())) {
            backupDir = this.backupStoreInfo.getLocation();
        }
        else {
            backupDir = this.backupStoreInfo.getQualifiedLocation();
        }
        relationalConfig.setBackupDir(backupDir, true);
        localStoreConfig.setStoreRelational(relationalConfig);
        // Without this write the new backup directory would exist only in memory and would be lost
        // for later readers of the on-disk configuration.
        DataStoreConfigStoreFactory.writeDataStoreLocalConfigToDisk(localStoreConfig);
    }

    @Override
    public void drop(final boolean deleteDefaultBackupStore) throws DataStoreException {
        RelationalDataStoreConfigStore configStore = (RelationalDataStoreConfigStore)DataStoreConfigStoreFactory.getDataStoreConfigStore(DataStoreCommon.StoreType.relational, true);
        if (configStore == null) {
            throw new DataStoreException(DataStoreLogCode.DATASTORE_NOT_CONFIGURED_ON_MACHINE, DataStoreCommon.getUserFriendlyName(DataStoreCommon.StoreType.relational));
        }
        // A default store is removed only when the caller passes true; otherwise it stays
        // registered and an error is raised.
        if (this.backupStoreInfo.isDefault() && !deleteDefaultBackupStore) {
            throw new DataStoreException(DataStoreLogCode.BACKUP_STORE_CANNOT_DELETE_DEFAULT_BACKUPSTORE);
        }
        configStore.unregisterBackupStore(this.backupStoreInfo);
    }

    @Override
    public abstract boolean isShared() throws DataStoreException;

    @Override
    public abstract void validate() throws DataStoreException;

    @Override
    public DataStoreBackupStoreInfo getMetadata() throws DataStoreException {
        return this.backupStoreInfo;
    }

    @Override
    public abstract StorageStore getStorageStore() throws DataStoreException;

    protected void signBackupLocation() throws DataStoreException {
        RelationalDataStoreConfigStore configStore = (RelationalDataStoreConfigStore)DataStoreConfigStoreFactory.getDataStoreConfigStore(DataStoreCommon.StoreType.relational, true);
        DataStoreLocalConfiguration localConfig = configStore.getLocalConfiguration();
        DataStoreLocalConfiguration.LocalStoreConfigForRelational relationalConfig = localConfig.getStoreRelational();
        SiteStoreConnection configStoreConnection = configStore.getSiteStoreConnection();
        // Failures from obtaining the storage store or from signing are only logged as warnings,
        // so callers carry on with an unsigned location; failures in the configuration lookups
        // above still propagate.
        try {
            if (this.storageStore == null) {
                this.getStorageStore();
            }
            BackupSignature dsBackupSignature = new BackupSignature();
            // The signature records the data store name from the local configuration and the admin
            // user of the site store connection.
            dsBackupSignature.setDatastoreName(relationalConfig.getDataStoreName());
            dsBackupSignature.setAdminUserName(configStoreConnection.getUserName());
            BackupSignature.signBackupStore(this.storageStore, dsBackupSignature);
        }
        catch (Exception e) {
            this.logger.log(Level.WARNING, DataStoreLogCode.DATASTORE_BACKUP_DIR_NOT_SIGNED.params(this.backupStoreInfo.getQualifiedLocation()), e);
        }
    }

    /**
     * state is static, so a value set here is seen through every instance and by getCount.
     */
    public static void setState(final int state) {
        RelationalBackupStore.state = state;
    }

    public static int getState() {
        return state;
    }

    /**
     * Returns 87 while state is zero and 0 for any other value.
     */
    public static int getCount() {
        if (getState() == 0) {
            return 87;
        }
        return 0;
    }

    static {
        // Runs once when the class is initialized, before any call can reach setState.
        if (getState() != 0) {
            setState(9);
        }
    }

    private static int state;

}
