/*
 * Runs a single call on the server admin manager as a background task and logs any exception it
 * throws as a warning, so the exception does not escape the thread.
 */
package com.esri.arcgis.datastore.model.dbms;

import com.esri.arcgis.datastore.model.logging.DataStoreLogHelper;
import com.esri.arcgis.discovery.logging.Level;

class ServerTask implements Runnable {
  final DataStoreAdminManagerForServer server;
  
  ServerTask(DataStoreAdminManagerForServer server) {
    this.server = server;
  }
  
  @Override
  public void run() {
    try {
      this.server.h();
    } catch (Exception e) {
      DataStoreLogHelper.getAdminLogger().log(Level.WARNING, e.getMessage(), e);
    }
  }
}
