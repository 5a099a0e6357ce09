/*
 * Marks backups of the local relational data store that were left in a running or uploading state
 * as failed, and writes each listed backup back to the config store. Backups are listed by
 * last-modified time for the data store name held in the local configuration, and any exception
 * ends the pass and is logged as a warning with its message.
 */
package com.esri.arcgis.datastore.model.dbms;

import com.esri.arcgis.datastore.common.DataStoreLogCode;
import com.esri.arcgis.datastore.model.backup.BackupStatus;
import com.esri.arcgis.datastore.model.backup.DataStoreBackup;
import com.esri.arcgis.datastore.model.backup.DataStoreBackupCompartor;
import com.esri.arcgis.datastore.model.configstore.RelationalDataStoreConfigStore;
import com.esri.arcgis.datastore.model.logging.DataStoreLogHelper;
import com.esri.arcgis.discovery.logging.Level;

import java.util.Iterator;

class BackupStatusTask implements Runnable {
  final DataStoreAdminManagerForServer server;
  
  BackupStatusTask(DataStoreAdminManagerForServer server) {
    this.server = server;
  }
  
  @Override
  public void run() {
    boolean bool = DataStoreAdminManager.g();
    try {
      RelationalDataStoreConfigStore configStore = this.server._getDataStoreConfigStore();
      Iterator iterator = configStore.listDBBackupsByOrder(configStore.getLocalConfiguration().getStoreRelational().getDataStoreName(), DataStoreBackupCompartor.SortField.LAST_MODIFIED, false).iterator();
      
      while (iterator.hasNext()) {
        DataStoreBackup backup = (DataStoreBackup)iterator.next();
        // Only these two in-progress states are rewritten; other statuses pass through unchanged
        // but are still saved by the update below.
        if ((backup.getBackupStatus() == BackupStatus.BackupRunning) || 
          (backup.getBackupStatus() == BackupStatus.BackupUploading)) {
          backup.setBackupStatus(BackupStatus.BackupFailed);
        }
        configStore.updateDBBackup(backup);
        if (bool)
          break;
      }
    } catch (Exception e) {
      DataStoreLogHelper.getAdminLogger().log(Level.WARNING, DataStoreLogCode.CONFIGSTORE_UPDATE_FAILED, new String[] { e.getMessage() });
    }
  }
}
