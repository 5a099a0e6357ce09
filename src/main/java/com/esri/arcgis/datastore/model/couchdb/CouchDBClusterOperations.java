package com.esri.arcgis.datastore.model.couchdb;

import com.esri.arcgis.datastore.common.DataStoreException;
import com.esri.arcgis.datastore.common.DataStoreLogCode;
import com.esri.arcgis.datastore.common.DataStoreProperties;
import com.esri.arcgis.datastore.util.StringUtil;
import com.esri.arcgis.datastore.util.httpclient.RestResponse;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * Helper class performs various CouchDB cluster related operations.
 */
public class CouchDBClusterOperations {

  private static final int CLUSTER_SIZE_DEFAULT = 2;

  private static final String[] encodedStrings;
  private static final String[] decodedCache;

  // Builds the encrypted string table from two length-prefixed blobs, each chunk XOR-masked with a blob key.
  static {
    String[] decoded = new String[64];
    int count = 0;
    String blob = "";
    int blobLength = "".length();
    int chunkLength = 8;
    int position = -1;
    int key = 60;
    boolean secondBlob = false;
    while (true) {
      position++;
      char[] chars = blob.substring(position, position + chunkLength).toCharArray();
      int index = 0;
      do {
        int mask;
        switch (index % 7) {
          case 0: mask = 91; break;
          case 1: mask = 112; break;
          case 2: mask = 49; break;
          case 3: mask = 112; break;
          case 4: mask = 120; break;
          case 5: mask = 108; break;
          default: mask = 16; break;
        }
        chars[index] = (char) (chars[index] ^ (key ^ mask));
        index++;
      } while (index < chars.length);
      decoded[count++] = new String(chars).intern();
      if ((position += chunkLength) < blobLength) {
        chunkLength = blob.charAt(position);
        continue;
      }
      if (secondBlob) {
        break;
      }
      secondBlob = true;
      blob = "";
      blobLength = "".length();
      chunkLength = 15;
      position = -1;
      key = 122;
    }
    encodedStrings = decoded;
    decodedCache = new String[64];
  }

  public static boolean getCouchRunningStatus(String couchdbHost, int port) {
    try {
      String url = decodeString(-27631, -28776) + couchdbHost + "" + Integer.toString(port);
      CouchDBRestClient client = new CouchDBRestClient(url);

      RestResponse response = client.doGet("");

      RestResponse.assertRestResponse(response);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public static boolean getCouchRunningStatus(String couchdbHost) {
    try {
      String url = decodeString(-27631, -28776) + couchdbHost + "" + CouchDBManager.COUCHDB_PORT;
      CouchDBRestClient client = new CouchDBRestClient(url);

      RestResponse response = client.doGet("");
      
      RestResponse.assertRestResponse(response);
      return true;
            
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Sends a restart request to the CouchDB node.
   * 
   * @param couchDBHost CouchDB host name or IP.
   * @param port CouchDB port number.
   * @param adminUserName CouchDB admin user name.
   * @param adminPassword CouchDB admin password.
   * @param useHTTPS Whether to connect over HTTPS.
   * @return True if the request has been successfully sent; otherwise false. Success is determined by the response message which can either be {@code true} or {@code false}.
   * @throws Exception
   */
  public boolean restartCouch(String couchDBHost, int port, String adminUserName, String adminPassword,
      boolean useHTTPS) throws Exception {
    try {
      if (null == couchDBHost || couchDBHost.isEmpty())
        couchDBHost = decodeString(-27599, -18230);
      String node = decodeString(-27624, 22930);
      String url = decodeString(-27631, -28776) + couchDBHost + "" + port;
      if(useHTTPS) 
        url = decodeString(-27628, -17692) + couchDBHost + "" + port;
      
      CouchDBRestClient client = CouchDBRestClientFactory.getInstance(url, adminUserName,
          adminPassword);

      RestResponse response = client.doPost(node, (JSONObject) null);

      RestResponse.assertRestResponse(response);

      if (response.has(decodeString(-27646, -16632))) {
        return response.getBoolean(decodeString(-27585, -17162));
      }
    } catch (Exception e) {
      throw e;
    }
    return false;
  }

  /**
   * Obtains the list of running tasks registered on the server. The function returns an empty list if the response is not a list of tasks.
   * 
   * @param couchDBHost CouchDB host name or IP.
   * @param port CouchDB port number.
   * @param adminUser CouchDB administrator user name.
   * @param adminPassword CouchDB administrator password.
   * @param taskTypeFilter Filter based on task type. Ignored if it is null.
   * @param useHTTPS Whether to connect over HTTPS.
   * @return A list of active tasks currently registered with the server.
   * @throws Exception  
   */
  public static JSONArray listActiveTasks(String couchDBHost, int port, String adminUser, String adminPassword,
      String taskTypeFilter, boolean useHTTPS) throws Exception {

    JSONArray resultFiltered = null;

    if (null == couchDBHost || couchDBHost.isEmpty()) {
      couchDBHost = decodeString(-27599, -18230);
    }
    String siteUrl = decodeString(-27590, 4641);
    String url = decodeString(-27631, -28776) + couchDBHost + "" + port;
    if(useHTTPS) 
      url = decodeString(-27628, -17692) + couchDBHost + "" + port;

    try {
      CouchDBRestClient client = CouchDBRestClientFactory.getInstance(url, adminUser,
          adminPassword);
      RestResponse response = client.doGet(siteUrl);

      RestResponse.assertRestResponse(response);

      if (response.resultIsJSONArray()) {
        JSONArray result = response.getResultArray();

        if (null == taskTypeFilter) {
          resultFiltered = result;
        }
        else // filter by task type
        {
          JSONArray tempResult = new JSONArray();
          for (int i = 0; i < result.length(); i++) {
            JSONObject element = result.getJSONObject(i);

            if (element.has(decodeString(-27619, 234))) {
              String typeVal = element.getString(decodeString(-27588, -4461));
              if (taskTypeFilter.equalsIgnoreCase(typeVal))
                tempResult.put(element);
            }
          }
          resultFiltered = tempResult;
        }
      } else
        resultFiltered = new JSONArray();// empty list
    } catch (Exception e) {
      throw new DataStoreException(DataStoreLogCode.COUCHDB_LIST_TASKS_FAILED, e);
    }

    return resultFiltered;
  }

  public static String getConfigurationState(String couchDBHost, String adminUserName, String adminPassword, Integer numOfNodes,
      boolean useHTTPS) throws Exception {
    if (null == couchDBHost || couchDBHost.isEmpty()) {
      couchDBHost = decodeString(-27599, -18230);
    }
    String siteUrl = decodeString(-27605, -7398);
    String url = decodeString(-27631, -28776) + couchDBHost + "" + CouchDBManager.COUCHDB_PORT;
    if(useHTTPS) 
      url = decodeString(-27628, -17692) + couchDBHost + "" + 29081;
      
    CouchDBRestClient client = CouchDBRestClientFactory.getInstance(url, adminUserName,
        adminPassword);
    RestResponse response = client.doGet(siteUrl);

    RestResponse.assertRestResponse(response);

    return response.optString(decodeString(-27638, 25803), decodeString(-27623, -13197));
  }

  /**
   * Queries the node configuration for the number of replicas. If it is not configured, the number of replicas is defaulted to 2.
   * 
   * @param couchDBHost CouchDB host name or IP.
   * @param adminUserName CouchDB admin user name.
   * @param adminPassword CouchDB admin password.
   * @param useHTTPS Whether to connect over HTTPS.
   * @return Returns the number of replicas.
   * @throws Exception if couchDBHost is either null or empty or the REST API encountered an error.
   */
  public static Integer getClusterN(String couchDBHost, String adminUserName, String adminPassword,
      boolean useHTTPS) throws Exception {
    int n = CLUSTER_SIZE_DEFAULT;
    try {
      if (null == couchDBHost || couchDBHost.isEmpty())
        throw new DataStoreException(DataStoreLogCode.GENERIC_INVALID_PARAM, decodeString(-27609, 4231));

      // make sure the hostName is in uppercase
      couchDBHost = StringUtil.normalize(couchDBHost, StringUtil.UPPER);

      String siteUrl = decodeString(-27600, -25315) + couchDBHost + decodeString(-27593, 3216);
      String url = decodeString(-27631, -28776) + couchDBHost + "" + CouchDBManager.COUCHDB_PORT;
      if(useHTTPS) 
        url = decodeString(-27628, -17692) + couchDBHost + "" + 29081;

      CouchDBRestClient client = CouchDBRestClientFactory.getInstance(url, adminUserName,
          adminPassword);
      RestResponse response = client.doGet(siteUrl);

      RestResponse.assertRestResponse(response);
      if (response.has("")) {
        n = Integer.parseInt(response.getString(""));
      }
    } catch (Exception e) {
      throw e;
    }

    return Integer.valueOf(n);
  }
  
  /**
   * Sets up the CouchDB server as a standalone node.
   * 
   * @param couchDBHost CouchDB host name.
   * @param couchDBPort CouchDB port number.
   * @param adminUserName CouchDB admin user name.
   * @param adminPassword CouchDB admin password.
   * @param useHTTPS Whether the default port is the HTTPS one.
   * @throws Exception
   */
  public static void configureAsSingleNode(String couchDBHost, Integer couchDBPort, String adminUserName, String adminPassword,
      boolean useHTTPS) throws Exception {
    if (null == couchDBHost || couchDBHost.isEmpty())
      couchDBHost = decodeString(-27599, -18230);
    String uri = decodeString(-27605, -7398);
    if (null == couchDBPort) {
      if(useHTTPS) 
        couchDBPort = 29081;
      else
        couchDBPort = CouchDBManager.COUCHDB_PORT;
    }

    CouchDBRestClient client = CouchDBRestClientFactory.getInstance(
        decodeString(-27631, -28776) + couchDBHost + "" + couchDBPort, adminUserName, adminPassword);
    JSONObject postData = new JSONObject();

    postData.put(decodeString(-27586, -30243), decodeString(-27647, 14694));
    postData.put(decodeString(-27594, 2435), adminUserName);
    postData.put(decodeString(-27606, -17515), adminPassword);
    if (DataStoreProperties.IPV6_ONLY) {
      postData.put(decodeString(-27648, 10867), decodeString(-27617, 27719));
    } else {
      postData.put(decodeString(-27648, 10867), decodeString(-27629, -10668));
    }
    postData.put(decodeString(-27603, -11174), couchDBPort);
    postData.put(decodeString(-27626, 21541), true);

    RestResponse response = client.doPost(uri, postData);

    RestResponse.assertRestResponse(response);
  }  

  /**
   * Initializes a cluster of nodes on this CouchDB server. If the cluster setup is already in a finished state, this function returns without doing anything.
   * 
   * @param couchDBHost CouchDB host name.
   * @param adminUserName CouchDB administrator user name.
   * @param adminPassword CouchDB administrator password.
   * @param numOfNodes Number of nodes to add to cluster.
   * @param useHTTPS Whether to connect over HTTPS.
   * @throws Exception if the request failed.
   */
  public static void enableCluster(String couchDBHost, String adminUserName, String adminPassword, Integer numOfNodes,
      boolean useHTTPS) throws Exception {
    if (couchDBHost == null || couchDBHost.isEmpty())
      couchDBHost = decodeString(-27599, -18230);
    if (numOfNodes == null)
      numOfNodes = CLUSTER_SIZE_DEFAULT + 1;

    String siteUrl = decodeString(-27605, -7398);
    String url = decodeString(-27631, -28776) + couchDBHost + "" + CouchDBManager.COUCHDB_PORT;
    if(useHTTPS) 
      url = decodeString(-27628, -17692) + couchDBHost + "" + 29081;

    CouchDBRestClient client = CouchDBRestClientFactory.getInstance(url, adminUserName,
        adminPassword);
    RestResponse response = client.doGet(siteUrl);

    RestResponse.assertRestResponse(response);
    String state = response.optString(decodeString(-27638, 25803), decodeString(-27623, -13197));

    if (state != null && state.equalsIgnoreCase(decodeString(-27636, -5005))) {
      return;
    }

    if (state != null && state.equalsIgnoreCase(decodeString(-27598, -2801))) {
      return;
    }

    // proceed with enable cluster
    JSONObject postData = new JSONObject();
    postData.put(decodeString(-27594, 2435), adminUserName);
    postData.put(decodeString(-27606, -17515), adminPassword);
    if (DataStoreProperties.IPV6_ONLY) {
      postData.put(decodeString(-27648, 10867), decodeString(-27617, 27719));
    } else {
      postData.put(decodeString(-27648, 10867), decodeString(-27629, -10668));
    }
    postData.put(decodeString(-27603, -11174), CouchDBManager.COUCHDB_PORT);
    postData.put(decodeString(-27645, -32629), numOfNodes);
    postData.put(decodeString(-27586, -30243), decodeString(-27640, 10381));

    response = client.doPost(siteUrl, postData);

    RestResponse.assertRestResponse(response);
  }  

  /**
   * Initializes the cluster of nodes on this CouchDB server. The cluster is enabled first when its setup has not finished yet, and then finished
   * unless it is already in the finished state.
   * 
   * @param couchDBHost CouchDB host name.
   * @param adminUserName CouchDB administrator user name.
   * @param adminPassword CouchDB administrator password.
   * @param numOfNodes Number of nodes to add to cluster.
   * @param useHTTPS Whether to connect over HTTPS.
   */
  public static void configureCluster(String couchDBHost, String adminUserName, String adminPassword, Integer numOfNodes,
      boolean useHTTPS) throws Exception {
    if (couchDBHost == null || couchDBHost.isEmpty())
      couchDBHost = decodeString(-27599, -18230);
    if (numOfNodes == null)
      numOfNodes = CLUSTER_SIZE_DEFAULT + 1;

    String siteUrl = decodeString(-27605, -7398);

    String url = decodeString(-27631, -28776) + couchDBHost + "" + CouchDBManager.COUCHDB_PORT;
    if(useHTTPS) 
      url = decodeString(-27628, -17692) + couchDBHost + "" + 29081;

    CouchDBRestClient client = CouchDBRestClientFactory.getInstance(url, adminUserName,
        adminPassword);
    RestResponse response = client.doGet(siteUrl);

    RestResponse.assertRestResponse(response);
    String state = response.optString(decodeString(-27638, 25803), decodeString(-27623, -13197));

    JSONObject postData = new JSONObject();
    postData.put(decodeString(-27594, 2435), adminUserName);
    postData.put(decodeString(-27606, -17515), adminPassword);
    if (DataStoreProperties.IPV6_ONLY) {
      postData.put(decodeString(-27648, 10867), decodeString(-27617, 27719));
    } else {
      postData.put(decodeString(-27648, 10867), decodeString(-27629, -10668));
    }
    postData.put(decodeString(-27603, -11174), CouchDBManager.COUCHDB_PORT);
    postData.put(decodeString(-27645, -32629), numOfNodes);
    
    if (state == null || (!state.equalsIgnoreCase(decodeString(-27636, -5005))
        && !state.equalsIgnoreCase(decodeString(-27598, -2801)))) {
      postData.put(decodeString(-27586, -30243), decodeString(-27640, 10381));

      response = client.doPost(siteUrl, postData);

      RestResponse.assertRestResponse(response);
    }
    if (state == null || !state.equalsIgnoreCase(decodeString(-27598, -2801))) {
      JSONObject finishData = new JSONObject();
      finishData.put(decodeString(-27586, -30243), decodeString(-27620, 17526));
      
      response = client.doPost(siteUrl, finishData);

      RestResponse.assertRestResponse(response);
    }
  }
  
  /**
   * Prepares the joining node when its setup has not finished yet, then asks the coordinating node to add it to the cluster.
   * 
   * @param datastoreName Name of the data store.
   * @param coordinatorHost Coordinating CouchDB host name.
   * @param couchDBHost CouchDB host name of the joining node.
   * @param adminUserName CouchDB admin user name.
   * @param adminPassword CouchDB admin password.
   * @param numOfNodes Number of nodes in the cluster.
   * @param useHTTPS Whether to connect over HTTPS.
   */
  public static void addNodesToCluster(String datastoreName, String coordinatorHost, String couchDBHost, String adminUserName, String adminPassword, Integer numOfNodes,
      boolean useHTTPS) throws Exception {
    if (couchDBHost == null || couchDBHost.isEmpty())
      couchDBHost = decodeString(-27639, 13805);
    if (numOfNodes == null)
      numOfNodes = CLUSTER_SIZE_DEFAULT + 1;

    String siteUrl = decodeString(-27597, -4593);
    String url = decodeString(-27625, -24051) + couchDBHost + "" + CouchDBManager.COUCHDB_PORT;
    if(useHTTPS) 
      url = decodeString(-27616, 18637) + couchDBHost + "" + 29081;
    
    CouchDBRestClient client = CouchDBRestClientFactory.getInstance(url, adminUserName,
        adminPassword);
    RestResponse response = client.doGet(siteUrl);

    RestResponse.assertRestResponse(response);

    String state = response.optString(decodeString(-27604, 26194), decodeString(-27589, 2034));
    
    if (state == null || (!state.equalsIgnoreCase(decodeString(-27618, -27538))
        && !state.equalsIgnoreCase(decodeString(-27592, 20063)))) {
 
      JSONObject  postData = new JSONObject();

      postData.put(decodeString(-27635, -15287), adminUserName);
      postData.put(decodeString(-27630, 30653), adminPassword);
      if (DataStoreProperties.IPV6_ONLY) {
        postData.put(decodeString(-27633, -23709), decodeString(-27607, -14049));
      } else {
        postData.put(decodeString(-27648, 10867), decodeString(-27612, 14954));
      }
      postData.put(decodeString(-27611, -7979), CouchDBManager.COUCHDB_PORT);
      postData.put(decodeString(-27615, -15357), numOfNodes);
      postData.put(decodeString(-27637, -31256), decodeString(-27587, -16960));
      
      response = client.doPost(siteUrl, postData);

      RestResponse.assertRestResponse(response);
    }
    
    url = decodeString(-27631, -28776) + coordinatorHost + "" + CouchDBManager.COUCHDB_PORT;
    if(useHTTPS) 
      url = decodeString(-27628, -17692) + coordinatorHost + "" + 29081;
    
    client = CouchDBRestClientFactory.getInstance(url, adminUserName,
        adminPassword);

    JSONObject  postData = new JSONObject();
    
    postData.put(decodeString(-27586, -30243), decodeString(-27640, 10381));
    postData.put(decodeString(-27594, 2435), adminUserName);
    postData.put(decodeString(-27606, -17515), adminPassword);
    if (DataStoreProperties.IPV6_ONLY) {
      postData.put(decodeString(-27648, 10867), decodeString(-27617, 27719));
    } else {
      postData.put(decodeString(-27648, 10867), decodeString(-27629, -10668));
    }
    postData.put(decodeString(-27603, -11174), CouchDBManager.COUCHDB_PORT);
    postData.put(decodeString(-27645, -32629), numOfNodes);
    postData.put(decodeString(-27627, 12101), couchDBHost);
    postData.put(decodeString(-27632, -21812), adminUserName);
    postData.put(decodeString(-27601, -27050), adminPassword);
    postData.put(decodeString(-27634, 2589), false);      
    
    response = client.doPost(siteUrl, postData);

    RestResponse.assertRestResponse(response);
    
    postData = new JSONObject();
    postData.put(decodeString(-27586, -30243), decodeString(-27621, -27456));
    postData.put(decodeString(-27594, 2435), adminUserName);
    postData.put(decodeString(-27606, -17515), adminPassword);
    postData.put(decodeString(-27610, 23522), couchDBHost);
    postData.put(decodeString(-27603, -11174), CouchDBManager.COUCHDB_PORT);
    postData.put(decodeString(-27626, 21541), false);      
    
    response = client.doPost(siteUrl, postData);

    RestResponse.assertRestResponse(response);
    
  }
  
  /**
   * Gets the list of all nodes known to the cluster.
   * 
   * @param couchDBHost CouchDB host name or IP address.
   * @param adminUserName CouchDB admin user name.
   * @param adminPassword CouchDB admin password.
   * @param useHTTPS Whether to connect over HTTPS.
   * @return List of cluster nodes.
   * @throws Exception 
   */
  public static JSONArray listAllNodes(String couchDBHost, String adminUserName, String adminPassword,boolean useHTTPS) throws Exception {
    if (couchDBHost == null || couchDBHost.isEmpty())
      couchDBHost = decodeString(-27599, -18230);

    JSONArray allNodes = new JSONArray();// empty list

    String siteUrl = decodeString(-27641, -24866);
    
    String url = decodeString(-27631, -28776) + couchDBHost + "" + CouchDBManager.COUCHDB_PORT;
    if(useHTTPS) 
      url = decodeString(-27628, -17692) + couchDBHost + "" + 29081;

    CouchDBRestClient client = CouchDBRestClientFactory.getInstance(url, adminUserName,
        adminPassword);
    RestResponse response = client.doGet(siteUrl);

    RestResponse.assertRestResponse(response);

    if (response.has(decodeString(-27596, 25951)) && (response.getJSONArray(decodeString(-27591, -5323)) != null) )
    {
      allNodes = response.getJSONArray(decodeString(-27591, -5323));
    }
       
    //return all_nodes list
    JSONArray uniqueNodes = new JSONArray();
    if (allNodes.length() > 0){ // anything

      for(int i = 0; i < allNodes.length(); i ++) {
        
        String currentValue = allNodes.getString(i);
        // strip the 8 character node prefix and keep the host part in uppercase
        if(currentValue.startsWith(decodeString(-27622, -6838)))
          currentValue = StringUtil.normalize(currentValue.substring(8),StringUtil.UPPER);
                
        uniqueNodes.put(currentValue);
      }
    }
    
    return uniqueNodes;
  }

  /**
   * Gets the list of nodes in the cluster.
   * 
   * @param couchDBHost CouchDB host name or IP address.
   * @param adminUserName CouchDB admin user name.
   * @param adminPassword CouchDB admin password.
   * @param useHTTPS Whether to connect over HTTPS.
   * @return List of cluster nodes.
   * @throws Exception 
   */
  public static JSONArray listClusterNodes(String couchDBHost, String adminUserName, String adminPassword,boolean useHTTPS) throws Exception {
    if (couchDBHost == null || couchDBHost.isEmpty())
      couchDBHost = decodeString(-27599, -18230);

    JSONArray clusterNodes = new JSONArray();// empty list

    String siteUrl = decodeString(-27595, 12945);
    
    String url = decodeString(-27631, -28776) + couchDBHost + "" + CouchDBManager.COUCHDB_PORT;
    if(useHTTPS) 
      url = decodeString(-27628, -17692) + couchDBHost + "" + 29081;

    CouchDBRestClient client = CouchDBRestClientFactory.getInstance(url, adminUserName,
        adminPassword);
    RestResponse response = client.doGet(siteUrl);

    RestResponse.assertRestResponse(response);

    if (response.has(decodeString(-27644, -12243)) && (response.getJSONArray(decodeString(-27614, -6976)) != null) )
    {
      clusterNodes = response.getJSONArray(decodeString(-27614, -6976));
    }
       
    //return clusterNodes list
    JSONArray uniqueNodes = new JSONArray();
    if (clusterNodes.length() > 0){ // anything

      for(int i = 0; i < clusterNodes.length(); i ++) {
        
        String currentValue = clusterNodes.getString(i);
        // strip the 8 character node prefix and keep the host part in uppercase
        if(currentValue.startsWith(decodeString(-27602, 30149)))
          currentValue = StringUtil.normalize(currentValue.substring(8),StringUtil.UPPER);
                
        uniqueNodes.put(currentValue);
      }
    }
    
    return uniqueNodes;
  }
    
  /**
   * Removes the node of the given machine from the cluster.
   * 
   * @param machineName Name of the machine whose node is removed.
   * @param adminUserName CouchDB admin user name.
   * @param adminPassword CouchDB admin password.
   * @throws Exception
   */
  public static void removeNodeFromCluster(String machineName, String adminUserName, String adminPassword) throws Exception {

    String url = decodeString(-27608, 23185);
    String nodeUrl = decodeString(-27642, 27397) + machineName.toUpperCase();
    
    CouchDBRestClient client = CouchDBRestClientFactory.getInstance(url, adminUserName,
        adminPassword);

    RestResponse response = client.doGet(nodeUrl);

    RestResponse.assertRestResponse(response);
    String revision = response.optString(decodeString(-27643, 28731), null);
    if (revision != null) {
      response = client.doDelete(nodeUrl + decodeString(-27613, -27055) + revision);
      RestResponse.assertRestResponse(response);
    }
    
  }  
  
  // Decrypts and caches an entry of the string table; seed0 selects the entry, seed1 holds the two byte keys.
  private static String decodeString(int seed0, int seed1){
    int index = (seed0 ^ 0xFFFF9420) & 0xFFFF;
    if (decodedCache[index] == null){
      char[] chars = encodedStrings[index].toCharArray();
      int seed;
      switch (chars[0] & 0xFF){
        case 0: seed = 118; break;
        case 1: seed = 163; break;
        case 2: seed = 90; break;
        case 3: seed = 164; break;
        case 4: seed = 13; break;
        case 5: seed = 20; break;
        case 6: seed = 21; break;
        case 7: seed = 91; break;
        case 8: seed = 166; break;
        case 9: seed = 72; break;
        case 10: seed = 200; break;
        case 11: seed = 155; break;
        case 12: seed = 4; break;
        case 13: seed = 43; break;
        case 14: seed = 84; break;
        case 15: seed = 68; break;
        case 16: seed = 40; break;
        case 17: seed = 144; break;
        case 18: seed = 77; break;
        case 19: seed = 104; break;
        case 20: seed = 237; break;
        case 21: seed = 245; break;
        case 22: seed = 230; break;
        case 23: seed = 94; break;
        case 24: seed = 66; break;
        case 25: seed = 231; break;
        case 26: seed = 188; break;
        case 27: seed = 53; break;
        case 28: seed = 238; break;
        case 29: seed = 180; break;
        case 30: seed = 130; break;
        case 31: seed = 242; break;
        case 32: seed = 110; break;
        case 33: seed = 114; break;
        case 34: seed = 204; break;
        case 35: seed = 112; break;
        case 36: seed = 250; break;
        case 37: seed = 95; break;
        case 38: seed = 5; break;
        case 39: seed = 57; break;
        case 40: seed = 234; break;
        case 41: seed = 59; break;
        case 42: seed = 48; break;
        case 43: seed = 173; break;
        case 44: seed = 85; break;
        case 45: seed = 143; break;
        case 46: seed = 99; break;
        case 47: seed = 2; break;
        case 48: seed = 192; break;
        case 49: seed = 109; break;
        case 50: seed = 137; break;
        case 51: seed = 202; break;
        case 52: seed = 131; break;
        case 53: seed = 74; break;
        case 54: seed = 101; break;
        case 55: seed = 207; break;
        case 56: seed = 65; break;
        case 57: seed = 239; break;
        case 58: seed = 218; break;
        case 59: seed = 175; break;
        case 60: seed = 70; break;
        case 61: seed = 215; break;
        case 62: seed = 46; break;
        case 63: seed = 209; break;
        case 64: seed = 17; break;
        case 65: seed = 203; break;
        case 66: seed = 106; break;
        case 67: seed = 247; break;
        case 68: seed = 32; break;
        case 69: seed = 223; break;
        case 70: seed = 24; break;
        case 71: seed = 241; break;
        case 72: seed = 34; break;
        case 73: seed = 44; break;
        case 74: seed = 170; break;
        case 75: seed = 37; break;
        case 76: seed = 127; break;
        case 77: seed = 181; break;
        case 78: seed = 45; break;
        case 79: seed = 189; break;
        case 80: seed = 23; break;
        case 81: seed = 147; break;
        case 82: seed = 12; break;
        case 83: seed = 33; break;
        case 84: seed = 255; break;
        case 85: seed = 217; break;
        case 86: seed = 132; break;
        case 87: seed = 169; break;
        case 88: seed = 198; break;
        case 89: seed = 195; break;
        case 90: seed = 38; break;
        case 91: seed = 36; break;
        case 92: seed = 134; break;
        case 93: seed = 199; break;
        case 94: seed = 102; break;
        case 95: seed = 73; break;
        case 96: seed = 39; break;
        case 97: seed = 196; break;
        case 98: seed = 210; break;
        case 99: seed = 184; break;
        case 100: seed = 161; break;
        case 101: seed = 49; break;
        case 102: seed = 214; break;
        case 103: seed = 193; break;
        case 104: seed = 89; break;
        case 105: seed = 123; break;
        case 106: seed = 236; break;
        case 107: seed = 178; break;
        case 108: seed = 141; break;
        case 109: seed = 105; break;
        case 110: seed = 29; break;
        case 111: seed = 111; break;
        case 112: seed = 133; break;
        case 113: seed = 216; break;
        case 114: seed = 51; break;
        case 115: seed = 31; break;
        case 116: seed = 69; break;
        case 117: seed = 81; break;
        case 118: seed = 128; break;
        case 119: seed = 117; break;
        case 120: seed = 60; break;
        case 121: seed = 71; break;
        case 122: seed = 8; break;
        case 123: seed = 120; break;
        case 124: seed = 177; break;
        case 125: seed = 171; break;
        case 126: seed = 115; break;
        case 127: seed = 160; break;
        case 128: seed = 47; break;
        case 129: seed = 213; break;
        case 130: seed = 121; break;
        case 131: seed = 244; break;
        case 132: seed = 25; break;
        case 133: seed = 224; break;
        case 134: seed = 35; break;
        case 135: seed = 208; break;
        case 136: seed = 140; break;
        case 137: seed = 67; break;
        case 138: seed = 96; break;
        case 139: seed = 76; break;
        case 140: seed = 78; break;
        case 141: seed = 62; break;
        case 142: seed = 52; break;
        case 143: seed = 0; break;
        case 144: seed = 11; break;
        case 145: seed = 10; break;
        case 146: seed = 220; break;
        case 147: seed = 197; break;
        case 148: seed = 201; break;
        case 149: seed = 157; break;
        case 150: seed = 61; break;
        case 151: seed = 27; break;
        case 152: seed = 26; break;
        case 153: seed = 186; break;
        case 154: seed = 233; break;
        case 155: seed = 246; break;
        case 156: seed = 235; break;
        case 157: seed = 64; break;
        case 158: seed = 119; break;
        case 159: seed = 100; break;
        case 160: seed = 139; break;
        case 161: seed = 190; break;
        case 162: seed = 151; break;
        case 163: seed = 156; break;
        case 164: seed = 28; break;
        case 165: seed = 135; break;
        case 166: seed = 7; break;
        case 167: seed = 15; break;
        case 168: seed = 6; break;
        case 169: seed = 41; break;
        case 170: seed = 149; break;
        case 171: seed = 152; break;
        case 172: seed = 219; break;
        case 173: seed = 252; break;
        case 174: seed = 248; break;
        case 175: seed = 122; break;
        case 176: seed = 154; break;
        case 177: seed = 211; break;
        case 178: seed = 229; break;
        case 179: seed = 58; break;
        case 180: seed = 136; break;
        case 181: seed = 240; break;
        case 182: seed = 174; break;
        case 183: seed = 162; break;
        case 184: seed = 107; break;
        case 185: seed = 93; break;
        case 186: seed = 50; break;
        case 187: seed = 153; break;
        case 188: seed = 108; break;
        case 189: seed = 142; break;
        case 190: seed = 159; break;
        case 191: seed = 176; break;
        case 192: seed = 232; break;
        case 193: seed = 124; break;
        case 194: seed = 56; break;
        case 195: seed = 92; break;
        case 196: seed = 254; break;
        case 197: seed = 253; break;
        case 198: seed = 42; break;
        case 199: seed = 182; break;
        case 200: seed = 129; break;
        case 201: seed = 228; break;
        case 202: seed = 146; break;
        case 203: seed = 63; break;
        case 204: seed = 222; break;
        case 205: seed = 158; break;
        case 206: seed = 205; break;
        case 207: seed = 116; break;
        case 208: seed = 14; break;
        case 209: seed = 54; break;
        case 210: seed = 86; break;
        case 211: seed = 183; break;
        case 212: seed = 172; break;
        case 213: seed = 19; break;
        case 214: seed = 165; break;
        case 215: seed = 167; break;
        case 216: seed = 251; break;
        case 217: seed = 22; break;
        case 218: seed = 226; break;
        case 219: seed = 194; break;
        case 220: seed = 88; break;
        case 221: seed = 150; break;
        case 222: seed = 145; break;
        case 223: seed = 225; break;
        case 224: seed = 103; break;
        case 225: seed = 126; break;
        case 226: seed = 80; break;
        case 227: seed = 227; break;
        case 228: seed = 1; break;
        case 229: seed = 79; break;
        case 230: seed = 179; break;
        case 231: seed = 16; break;
        case 232: seed = 98; break;
        case 233: seed = 185; break;
        case 234: seed = 82; break;
        case 235: seed = 187; break;
        case 236: seed = 212; break;
        case 237: seed = 3; break;
        case 238: seed = 18; break;
        case 239: seed = 9; break;
        case 240: seed = 125; break;
        case 241: seed = 191; break;
        case 242: seed = 138; break;
        case 243: seed = 75; break;
        case 244: seed = 113; break;
        case 245: seed = 148; break;
        case 246: seed = 168; break;
        case 247: seed = 206; break;
        case 248: seed = 243; break;
        case 249: seed = 97; break;
        case 250: seed = 55; break;
        case 251: seed = 87; break;
        case 252: seed = 221; break;
        case 253: seed = 30; break;
        case 254: seed = 83; break;
        default: seed = 249; break;
      }
      // even characters use the low key byte, odd characters the high key byte
      seed0 = (seed1 & 0xFF) - seed;
      if (seed0 < 0) seed0 += 0x100;
      seed1 = ((seed1 & 0xFFFF) >>> 8) - seed;
      if (seed1 < 0) seed1 += 0x100;
      for (int charIndex = 0; charIndex < chars.length; charIndex++){
        if ((charIndex % 2) == 0){
          chars[charIndex] ^= seed0;
          seed0 = (chars[charIndex] ^ (((seed0 << 5) | (seed0 >>> 3)) & 0xFF)) & 255;
        } else {
          chars[charIndex] ^= seed1;
          seed1 = (chars[charIndex] ^ (((seed1 << 5) | (seed1 >>> 3)) & 0xFF)) & 255;
        }
      }
      decodedCache[index] = new String(chars).intern();
    }
    return decodedCache[index];
  }  
}
