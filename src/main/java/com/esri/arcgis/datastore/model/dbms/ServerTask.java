package com.esri.arcgis.datastore.model.dbms;

import com.esri.arcgis.datastore.model.logging.DataStoreLogHelper;
import com.esri.arcgis.discovery.logging.Level;

class ServerTask implements Runnable {
  final DataStoreAdminManagerForServer server;
  
  ServerTask(DataStoreAdminManagerForServer paramDataStoreAdminManagerForServer) {
    this.server = paramDataStoreAdminManagerForServer;
  }
  
  @Override
  public void run() {
    try {
      this.server.h();
    } catch (Exception localException) {
      DataStoreLogHelper.getAdminLogger().log(Level.WARNING, localException.getMessage(), localException);
    }
  }
}
