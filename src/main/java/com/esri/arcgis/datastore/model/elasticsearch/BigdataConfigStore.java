package com.esri.arcgis.datastore.model.elasticsearch;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.LogConfig;

import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.cluster.health.ClusterHealthStatus;
import org.elasticsearch.common.settings.Settings;

/**
 * Configuration of the spatiotemporal store kept in its own cluster, so that every machine of
 * the store reaches it through its transport client. One document of the configuration index
 * holds the store configuration, the log settings and the time shard allocation was last
 * turned off.
 */
public class BigdataConfigStore {

  private static final String INDEX_NAME = "datastore-configuration";
  private static final String TYPE_NAME = "configuration";
  private static final String DOCUMENT_ID = "store";
  // the configurations are kept as JSON text, so that an update replaces them whole
  private static final String STORE_CONFIG = "storeConfig";
  private static final String LOG_CONFIG = "logConfig";
  private static final String LAST_ALLOCATION_OFF_TIME = "lastAllocationOffTime";
  private static final String LOG_LEVEL = "logLevel";
  private static final String MAX_LOG_FILE_AGE = "maxLogFileAge";
  private static final String MAX_LOG_FILE_COUNT = "maxLogFileCount";
  private static final String MAX_LOG_FILE_SIZE = "maxLogFileSize";
  private static final String NUMBER_OF_SHARDS = "index.number_of_shards";
  private static final String NUMBER_OF_REPLICAS = "index.number_of_replicas";

  private Client client = null;

  public BigdataConfigStore(Client client) {
    this.client = client;
  }

  /**
   * @return true if the cluster answers and holds the configuration index.
   */
  public boolean isReadyToUse() {
    // Any error, such as an unreachable cluster, counts as not ready.
    try {
      return indexExists();
    } catch (Exception ex) {
      return false;
    }
  }

  public boolean isStoreConfigured() {
    JSONObject document = readDocument();
    return document != null && document.has(STORE_CONFIG);
  }

  public void create(StoreConfiguration storeConfig) {
    create(storeConfig, null, null);
  }

  /**
   * Creates the configuration index if it is missing, with the given numbers of shards and
   * replicas (the cluster's defaults where null), and saves the store configuration in it.
   */
  public void create(StoreConfiguration storeConfig, Integer numberOfShards, Integer numberOfReplicas) {
    // An existing index is kept with its own settings, so the shard and replica numbers are then
    // ignored.
    if (!indexExists()) {
      createIndex(numberOfShards, numberOfReplicas);
    }
    updateStoreConfiguration(storeConfig);
  }

  /**
   * Recreates the configuration index with the given numbers of shards and replicas, keeping its
   * content.
   */
  public void recreate(int numberOfShards, int numberOfReplicas) {
    JSONObject document = readDocument();
    // The document is read before the delete and held only in memory until it is indexed again.
    client.admin().indices().prepareDelete(INDEX_NAME).get();
    createIndex(numberOfShards, numberOfReplicas);
    if (document != null) {
      // Refreshed so that the document is visible to searches at once.
      client.prepareIndex(INDEX_NAME, TYPE_NAME, DOCUMENT_ID).setSource(document.toString()).setRefresh(true).get();
    }
  }

  /**
   * Recreates the configuration index, whose content cannot be read, from the given store
   * configuration.
   */
  public void recreate(StoreConfiguration storeConfig, int numberOfShards, int numberOfReplicas) {
    // Deleting an index that does not exist raises an error.
    if (indexExists()) {
      client.admin().indices().prepareDelete(INDEX_NAME).get();
    }
    create(storeConfig, numberOfShards, numberOfReplicas);
  }

  /**
   * @return the store configuration, null if none is saved.
   */
  public StoreConfiguration getStoreConfiguration() {
    JSONObject document = readDocument();
    if (document == null || !document.has(STORE_CONFIG)) {
      return null;
    }
    return new StoreConfiguration(document.getString(STORE_CONFIG));
  }

  public void updateStoreConfiguration(StoreConfiguration storeConfig) {
    updateDocument(STORE_CONFIG, storeConfig.toString());
  }

  /**
   * @return The number of milliseconds since January 1, 1970, 00:00:00 GMT when the store
   *         configuration was last modified; -1 if none is saved.
   */
  public long getLastModified() {
    StoreConfiguration storeConfig = getStoreConfiguration();
    return storeConfig == null ? -1 : storeConfig.getLastModified();
  }

  /**
   * @return the log settings, null if none are saved.
   */
  public LogConfig getLogConfig() {
    JSONObject document = readDocument();
    if (document == null || !document.has(LOG_CONFIG)) {
      return null;
    }
    JSONObject logJson = new JSONObject(document.getString(LOG_CONFIG));
    LogConfig logConfig = new LogConfig();
    logConfig.setLogLevel(logJson.optString(LOG_LEVEL, null));
    // The three limits are required and getInt throws when one is missing; the level alone may be
    // absent.
    logConfig.setMaxLogFileAge(logJson.getInt(MAX_LOG_FILE_AGE));
    logConfig.setMaxLogFileCount(logJson.getInt(MAX_LOG_FILE_COUNT));
    logConfig.setMaxLogFileSize(logJson.getInt(MAX_LOG_FILE_SIZE));
    return logConfig;
  }

  public void updateLogConfig(LogConfig logConfig) {
    JSONObject logJson = new JSONObject();
    logJson.put(LOG_LEVEL, logConfig.getLogLevel());
    logJson.put(MAX_LOG_FILE_AGE, logConfig.getMaxLogFileAge());
    logJson.put(MAX_LOG_FILE_COUNT, logConfig.getMaxLogFileCount());
    logJson.put(MAX_LOG_FILE_SIZE, logConfig.getMaxLogFileSize());
    updateDocument(LOG_CONFIG, logJson.toString());
  }

  /**
   * @return The number of milliseconds since January 1, 1970, 00:00:00 GMT when shard allocation
   *         was last turned off; -1 if never.
   */
  public long getLastAllocationOffTime() {
    JSONObject document = readDocument();
    // -1 when the index, the document or the field is missing.
    return document == null ? -1 : document.optLong(LAST_ALLOCATION_OFF_TIME, -1);
  }

  public void updateLastAllocationOffTime(long offTime) {
    updateDocument(LAST_ALLOCATION_OFF_TIME, offTime);
  }

  public ClusterHealthStatus getIndexHealth() {
    // This is the health of the configuration index only, not of the whole cluster.
    return client.admin().cluster().prepareHealth(INDEX_NAME).get().getStatus();
  }

  public int getNumOfShardsForConfigureStore() {
    return getIndexSetting(NUMBER_OF_SHARDS);
  }

  public int getNumOfReplicasForConfigureStore() {
    return getIndexSetting(NUMBER_OF_REPLICAS);
  }

  public void setNumOfReplicasForConfigureStore(int numberOfReplicas) {
    // Replicas can be changed on a live index, but the shard count is fixed when an index is
    // created, hence the recreate methods.
    client.admin().indices().prepareUpdateSettings(INDEX_NAME)
        .setSettings(Settings.settingsBuilder().put(NUMBER_OF_REPLICAS, numberOfReplicas)).get();
  }

  private boolean indexExists() {
    return client.admin().indices().prepareExists(INDEX_NAME).get().isExists();
  }

  private void createIndex(Integer numberOfShards, Integer numberOfReplicas) {
    Settings.Builder settings = Settings.settingsBuilder();
    if (numberOfShards != null) {
      settings.put(NUMBER_OF_SHARDS, numberOfShards);
    }
    if (numberOfReplicas != null) {
      settings.put(NUMBER_OF_REPLICAS, numberOfReplicas);
    }
    client.admin().indices().prepareCreate(INDEX_NAME).setSettings(settings).get();
  }

  private int getIndexSetting(String name) {
    // Settings come back as text. parseInt throws when the setting is absent.
    return Integer.parseInt(client.admin().indices().prepareGetSettings(INDEX_NAME).get().getSetting(INDEX_NAME, name));
  }

  private JSONObject readDocument() {
    // A missing index or document both give null, which every reader treats as nothing saved.
    if (!indexExists()) {
      return null;
    }
    GetResponse response = client.prepareGet(INDEX_NAME, TYPE_NAME, DOCUMENT_ID).get();
    return response.isExists() ? new JSONObject(response.getSourceAsString()) : null;
  }

  private void updateDocument(String field, Object value) {
    client.prepareUpdate(INDEX_NAME, TYPE_NAME, DOCUMENT_ID).setDoc(new JSONObject().put(field, value).toString())
        .setDocAsUpsert(true).setRefresh(true).get();
  }
}
