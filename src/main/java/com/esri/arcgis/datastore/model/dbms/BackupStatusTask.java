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
  
  BackupStatusTask(DataStoreAdminManagerForServer paramDataStoreAdminManagerForServer) {
    this.server = paramDataStoreAdminManagerForServer;
  }
  
  @Override
  public void run() {
    boolean bool = DataStoreAdminManager.g();
    try {
      RelationalDataStoreConfigStore localRelationalDataStoreConfigStore = this.server._getDataStoreConfigStore();
      Iterator localIterator = localRelationalDataStoreConfigStore.listDBBackupsByOrder(localRelationalDataStoreConfigStore.getLocalConfiguration().getStoreRelational().getDataStoreName(), DataStoreBackupCompartor.SortField.LAST_MODIFIED, false).iterator();
      
      while (localIterator.hasNext()) {
        DataStoreBackup localDataStoreBackup = (DataStoreBackup)localIterator.next();
        if ((localDataStoreBackup.getBackupStatus() == BackupStatus.BackupRunning) || 
          (localDataStoreBackup.getBackupStatus() == BackupStatus.BackupUploading)) {
          localDataStoreBackup.setBackupStatus(BackupStatus.BackupFailed);
        }
        localRelationalDataStoreConfigStore.updateDBBackup(localDataStoreBackup);
        if (bool)
          break;
      }
    } catch (Exception localException) {
      DataStoreLogHelper.getAdminLogger().log(Level.WARNING, DataStoreLogCode.CONFIGSTORE_UPDATE_FAILED, new String[] { localException.getMessage() });
    }
  }
}
