package com.esri.arcgis.datastore.model.elasticsearch;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * Options of the spatiotemporal store on this machine: the node it reaches the cluster through
 * and the store configuration. They are kept as JSON, encrypted, in the options file of the
 * store's data folder.
 */
public class ConfigureOptions extends JSONObject {

  private static final String NODE_NAME = "nodeName";
  private static final String TRANSPORT_PORT = "transportPort";
  private static final String STORE_CONFIG = "storeConfig";

  /**
   * Parsing leaves storeConfig as a plain JSON object. It is replaced by a StoreConfiguration so
   * that the cast in getStoreConfig holds and comparisons use StoreConfiguration.equals.
   */
  public ConfigureOptions(String json) {
    super(json);
    JSONObject storeConfig = optJSONObject(STORE_CONFIG);
    if (storeConfig != null) {
      setStoreConfig(new StoreConfiguration(storeConfig.toString()));
    }
  }

  public String getNodeName() {
    return optString(NODE_NAME, null);
  }

  /**
   * Unlike the other getters this one has no default, so the port must be present.
   */
  public int getTransportPort() {
    return getInt(TRANSPORT_PORT);
  }

  /**
   * Returns null when the options hold no storeConfig.
   */
  public StoreConfiguration getStoreConfig() {
    return (StoreConfiguration) optJSONObject(STORE_CONFIG);
  }

  public void setStoreConfig(StoreConfiguration storeConfig) {
    put(STORE_CONFIG, storeConfig);
  }
}
