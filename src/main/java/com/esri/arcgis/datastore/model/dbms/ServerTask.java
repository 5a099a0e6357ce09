package com.esri.arcgis.datastore.model.dbms;

class ServerTask implements Runnable {
  final DataStoreAdminManagerForServer server;
  
  ServerTask(DataStoreAdminManagerForServer paramDataStoreAdminManagerForServer) {
    this.server = paramDataStoreAdminManagerForServer;
  }
  
  @Override
  public void run() {
    try {
      this.server.h();
    } catch (Exception localException) {}
  }
}
