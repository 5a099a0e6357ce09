package com.esri.arcgis.datastore.model.elasticsearch;

import com.esri.arcgis.datastore.util.DataStoreValidator;
import com.esri.arcgis.discovery.json.JSONObject;

import org.elasticsearch.action.admin.cluster.settings.ClusterUpdateSettingsResponse;
import org.elasticsearch.action.admin.cluster.state.ClusterStateRequest;
import org.elasticsearch.action.admin.cluster.state.ClusterStateResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.settings.Settings;

/**
 * Miscellaneous utility functions for talking to an Elasticsearch cluster.
 */
public class ElasticsearchClusterOperations {

  private static final int[] KEY = { 112, 60, 93, 56, 81 };

  private static final String[] STRINGS;

  static {
    String[] encoded = { "", "", "", "" };
    STRINGS = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      STRINGS[i] = decode(encoded[i]);
    }
  }

  // Reverses the XOR masking applied to the string table.
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      chars[i] = (char) (chars[i] ^ KEY[i % KEY.length]);
    }
    return new String(chars).intern();
  }

  /**
   * Returns the persistent and transient cluster settings, each serialized as JSON text.
   * @param elsClient the Elasticsearch client instance
   * @return Settings the cluster settings
   * @throws Exception if cluster settings call fails.
   */
  static public Settings getClusterSetting(Client elsClient) throws Exception {
    ClusterStateRequest clusterRequest = new ClusterStateRequest().routingTable(false).nodes(false);
    //get from the master node.
    clusterRequest.local(false);
    ClusterStateResponse clusterResponse = elsClient.admin().cluster().state(clusterRequest).actionGet();

    //get settings
    return Settings.settingsBuilder()
        .put(STRINGS[2], ElasticsearchUtil.SettingsToJSON(clusterResponse.getState().metaData().persistentSettings()).toString())
        .put(STRINGS[3], ElasticsearchUtil.SettingsToJSON(clusterResponse.getState().metaData().transientSettings()).toString()).build();
  }


  /**
   * Returns the cluster settings in a JSON object.
   * @param elsClient the Elasticsearch client instance
   * @return JSONObject the cluster settings represented as a JSON object
   * @throws Exception if cluster settings call fails.
   */
  static public JSONObject getClusterSettingAsJSON(Client elsClient) throws Exception {

    ClusterStateRequest clusterRequest = new ClusterStateRequest().routingTable(false).nodes(false);
    //get from the master node.
    clusterRequest.local(false);

    ClusterStateResponse clusterResponse = elsClient.admin().cluster().state(clusterRequest).actionGet();

    //get settings
    JSONObject persistent = ElasticsearchUtil.SettingsToJSON(clusterResponse.getState().metaData().persistentSettings());
    JSONObject transientSettings = ElasticsearchUtil.SettingsToJSON(clusterResponse.getState().metaData().transientSettings());
    JSONObject settings = new JSONObject();
    if (persistent != null)
      settings.put(STRINGS[0], persistent);
    if (transientSettings != null)
      settings.put(STRINGS[1], transientSettings);

    return settings;
  }

  /**
   * Updates one cluster setting and returns the update status.
   * @param elsClient the Elasticsearch client instance.
   * @param scope the scope for updating the setting, could be persistent or transient.
   * @param key the cluster key to update
   * @param value the cluster value to update
   * @return boolean true if the cluster setting was updated successfully.
   */
  static public boolean updateClusterSettings(Client elsClient, SettingUpdateScope scope, String key, String value) {
    // return if key is null
    if (key == null) {
      return false;
    }

    final Settings settings = Settings.settingsBuilder().put(key, value).build();

    if (scope.equals(SettingUpdateScope.SCOPE_PERSISTENT)) {
      ClusterUpdateSettingsResponse settingsUpdateResponse = elsClient.admin().cluster().prepareUpdateSettings().setPersistentSettings(settings).get();
      if (settingsUpdateResponse.getPersistentSettings().get(key) == null) {
        return false;
      }
      return settingsUpdateResponse.getPersistentSettings().get(key).equals(value);
    } else {
      ClusterUpdateSettingsResponse settingsUpdateResponse = elsClient.admin().cluster().prepareUpdateSettings().setTransientSettings(settings).get();
      if (settingsUpdateResponse.getTransientSettings().get(key) == null) {
        return false;
      }
      return settingsUpdateResponse.getTransientSettings().get(key).equals(value);
    }

  }

  /**
   * Gets the current master node in the Elasticsearch cluster.
   * @param elsClient the Elasticsearch client instance.
   * @return the current master node.
   */
  static public DiscoveryNode getCurrentMasterNode(Client elsClient) {
    DataStoreValidator.checkForNull(elsClient) ;
    ClusterStateRequest clusterRequest = new ClusterStateRequest();
    return elsClient.admin().cluster().state(clusterRequest).actionGet().getState().getNodes().getMasterNode();
  }

  /**
   * Gets the list of master capable nodes in the Elasticsearch cluster.
   * @param elsClient the Elasticsearch client instance.
   * @return ImmutableOpenMap of nodes by node id.
   */
  static public ImmutableOpenMap<String,DiscoveryNode> getMasterCandidateNodes(Client elsClient) {
    DataStoreValidator.checkForNull(elsClient);
    ClusterStateRequest clusterRequest = new ClusterStateRequest();
    return elsClient.admin().cluster().state(clusterRequest).actionGet().getState().getNodes().getMasterNodes();
  }

  /**
   * Gets the data nodes where indices can be created in the Elasticsearch cluster.
   * @param elsClient the Elasticsearch client instance.
   * @return ImmutableOpenMap of nodes by node id.
   */
  static public ImmutableOpenMap<String,DiscoveryNode> getDataNodes(Client elsClient) {
    DataStoreValidator.checkForNull(elsClient);
    ClusterStateRequest clusterRequest = new ClusterStateRequest();
    return elsClient.admin().cluster().state(clusterRequest).actionGet().getState().getNodes().getDataNodes();
  }
}
