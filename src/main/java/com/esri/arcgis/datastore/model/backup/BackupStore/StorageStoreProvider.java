package com.esri.arcgis.datastore.model.backup.BackupStore;

/**
 * Provider of the storage stores that backups are written to. A store that keeps no backup
 * storage of its own hands out one that provides none.
 */
public class StorageStoreProvider {
}
