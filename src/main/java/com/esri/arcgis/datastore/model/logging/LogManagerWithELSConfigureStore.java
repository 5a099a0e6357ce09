package com.esri.arcgis.datastore.model.logging;

import com.esri.arcgis.datastore.client.DataStoreAdminHTTPClient;
import com.esri.arcgis.datastore.common.DataStoreException;
import com.esri.arcgis.datastore.common.DataStoreLogCode;
import com.esri.arcgis.datastore.model.configstore.DataStoreLocalConfiguration;
import com.esri.arcgis.datastore.model.elasticsearch.BigdataConfigStore;
import com.esri.arcgis.datastore.model.elasticsearch.ElasticsearchDataItem;
import com.esri.arcgis.datastore.model.elasticsearch.ElasticsearchManager;
import com.esri.arcgis.datastore.model.elasticsearch.ElasticsearchUtil;
import com.esri.arcgis.datastore.model.elasticsearch.StoreConfiguration;
import com.esri.arcgis.datastore.model.machine.DataStoreMachineConfiguration;
import com.esri.arcgis.datastore.owingsys.OwningSysAdminClient;
import com.esri.arcgis.datastore.owingsys.OwningSysAdminClientMgr;
import com.esri.arcgis.datastore.util.DataStoreAdminTokenUtil;
import com.esri.arcgis.datastore.util.FileUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.impl.LogServiceMXBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LogManagerWithELSConfigureStore extends LogManager {
  private static final String[] strings = new String[2];
  
  @Override
  public boolean updateLogSettingsLocal(LogConfig newConfig) {
    boolean reconfigure = false;
    logger.debug(strings[0]);
    if (newConfig == null)
      return false; 
    LogConfig curCfg = null;
    try {
      DataStoreLocalConfiguration localConfig = _getDataStoreConfigStore().getLocalConfiguration();
      ElasticsearchManager mgr = new ElasticsearchManager(localConfig.getBigDataDir());
      BigdataConfigStore configStore = mgr.getBigdataConfigStore();
      LogConfig cfg = configStore.getLogConfig();
      if (cfg == null) {
        reconfigure = true;
      } else if (!newConfig.getLogLevel().equals(cfg.getLogLevel()) || newConfig
        .getMaxLogFileAge() != cfg.getMaxLogFileAge() || newConfig
        .getMaxLogFileCount() != cfg.getMaxLogFileCount() || newConfig
        .getMaxLogFileSize() != cfg.getMaxLogFileSize()) {
        reconfigure = true;
      } 
      if (reconfigure)
        configStore.updateLogConfig(newConfig); 
    } catch (Exception e) {
      DataStoreLogCode messageCode = DataStoreLogCode.LOGSETTING_SAVE_FAIL;
      logger.log(Level.WARNING, messageCode, new String[] { e.getLocalizedMessage() });
    } 
    LogServiceMXBean logService = DataStoreLogHelper.getLogServiceMXBean(null);
    if (logService != null) {
      curCfg = logService.getConfiguration();
      logService.configure(newConfig);
    } else {
      logger.log(Level.SEVERE, DataStoreLogCode.LOG_SERVICE_INACCESSIBLE, new String[0]);
    } 
    try {
      if (curCfg != null && !FileUtil.isSameDir(new File(curCfg.getLogDir()), new File(newConfig.getLogDir()))) {
      } 
    } catch (Exception e) {
      logger.log(Level.SEVERE, DataStoreLogCode.LOGSETTING_SAVE_FAIL, new String[] { e.getLocalizedMessage() });
    } 
    return false;
  }
  
  @Override
  public boolean refreshLogSettingsLocal() {
    LogConfig cfg = getLogConfig();
    try {
      OwningSysAdminClient dataStoreAdmin = _getOwningSysAdminClientForDataStore();
      if (dataStoreAdmin != null) {
        LogConfig remoteLogConfig = dataStoreAdmin.getLogSettingsLocal();
        if (remoteLogConfig != null) {
          if (!cfg.getLogLevel().equals(remoteLogConfig.getLogLevel())) {
            cfg.setLogLevel(remoteLogConfig.getLogLevel());
          } 
          if (cfg.getMaxLogFileAge() != remoteLogConfig.getMaxLogFileAge()) {
            cfg.setMaxLogFileAge(remoteLogConfig.getMaxLogFileAge());
          } 
          if (cfg.getMaxLogFileCount() != remoteLogConfig.getMaxLogFileCount()) {
            cfg.setMaxLogFileCount(remoteLogConfig.getMaxLogFileCount());
          } 
          if (cfg.getMaxLogFileSize() != remoteLogConfig.getMaxLogFileSize()) {
            cfg.setMaxLogFileSize(remoteLogConfig.getMaxLogFileSize());
          } 
        } 
      } 
    } catch (Exception e) {
      logger.debug(e.getMessage());
    } 
    updateLogSettingsLocal(cfg);
    return false;
  }
  
  @Override
  protected ArrayList<String> getMachineNames() throws DataStoreException {
    DataStoreLocalConfiguration localConfig = _getDataStoreConfigStore().getLocalConfiguration();
    ElasticsearchManager elasticsearchMgr = ElasticsearchManager.getInstance(localConfig.getBigDataDir());
    if (!elasticsearchMgr.isRegistered())
      return null; 
    List<ElasticsearchDataItem.ElasticsearchItemInfo.ElasticsearchNode> nodeList = elasticsearchMgr.listRegisteredNodes();
    ArrayList<String> list = new ArrayList<>();
    for (ElasticsearchDataItem.ElasticsearchItemInfo.ElasticsearchNode node : nodeList) {
      list.add(node.getNodeName());
    } 
    return list;
  }
  
  @Override
  protected DataStoreMachineConfiguration[] getAllDataStoreMachines() throws DataStoreException {
    DataStoreLocalConfiguration localConfig = _getDataStoreConfigStore().getLocalConfiguration();
    ElasticsearchManager manager = new ElasticsearchManager(localConfig.getBigDataDir());
    if (!manager.isRegistered())
      return null; 
    List<ElasticsearchDataItem.ElasticsearchItemInfo.ElasticsearchNode> nodeList = manager.listRegisteredNodes();
    List<DataStoreMachineConfiguration> allCfgs = ElasticsearchUtil.elasticsearchNodes2DataStoreMachineConfigurations(localConfig
        .getDataStoreName(), nodeList);
    return allCfgs.toArray(new DataStoreMachineConfiguration[0]);
  }
  
  @Override
  protected DataStoreAdminHTTPClient createAdminClientFor(String storeMachineNameTo) throws Exception {
    DataStoreMachineConfiguration[] machines = getAllDataStoreMachines();
    if (machines != null && machines.length > 0) {
      for (DataStoreMachineConfiguration machine : machines) {
        if (machine.getStoreMachineName().equalsIgnoreCase(storeMachineNameTo)) {
          String adminUrl = machine.getAdminUrl();
          DataStoreAdminHTTPClient dataStoreAdmin = new DataStoreAdminHTTPClient(adminUrl);
          ElasticsearchManager elasticsearchMgr = ElasticsearchManager.getInstance(_getDataStoreConfigStore().getLocalConfiguration().getBigDataDir());
          if (!elasticsearchMgr.isRegistered())
            return null; 
          StoreConfiguration dataStoreLocalConfig = elasticsearchMgr.getConfigureOptions().getStoreConfig();
          OwningSysAdminClient adminClient = OwningSysAdminClientMgr.getAdminClient(dataStoreLocalConfig
              .getOwningSysAdminUrl(), dataStoreLocalConfig
              .getOwningSysAdminUser(), dataStoreLocalConfig
              .getOwningSysAdminPassword());
          dataStoreAdmin.setServerToken(adminClient.getToken(strings[1], DataStoreAdminTokenUtil.ADMIN_REFERRER));
          dataStoreAdmin.setReferrer(DataStoreAdminTokenUtil.ADMIN_REFERRER);
          return dataStoreAdmin;
        } 
      } 
    } 
    return null;
  }
  @Override
  public void updateLogSettings(List<DataStoreMachineConfiguration> machineCfgList, LogConfig cfg) throws DataStoreException {
    updateLogSettingsLocal(cfg);
  }
  // The strings are stored XOR-encoded and decoded once when the class loads.
  static {
    String[] encoded = { "", "" };
    for (int index = 0; index < encoded.length; index++) {
      char[] chars = encoded[index].toCharArray();
      for (int i = 0; i < chars.length; i++)
        chars[i] = (char)(chars[i] ^ "\u0005\u0002F\u001e\u000b".charAt(i % 5)); 
      strings[index] = (new String(chars)).intern();
    } 
  }
}
