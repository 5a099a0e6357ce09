package com.esri.arcgis.datastore.model.elasticsearch;

import com.esri.arcgis.datastore.common.DataStoreException;
import com.esri.arcgis.datastore.util.DataStoreValidator;
import com.esri.arcgis.datastore.util.Utilities;
import com.esri.arcgis.datastore.util.httpclient.RestResponse;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ElasticsearchIndexOperations {

  // per-position masks used to unpack the packed string table
  private static final int[] SEGMENT_MASKS = {58, 92, 30, 119, 101, 95, 7};

  // shift table selected by the first character of a packed string
  private static final int[] DECODE_SHIFTS = {
      26, 144, 32, 4, 229, 164, 33, 168, 134, 29, 14, 194, 31, 45, 193, 235,
      76, 7, 99, 244, 155, 223, 50, 221, 215, 117, 83, 89, 94, 21, 184, 85,
      47, 173, 170, 112, 73, 15, 253, 0, 19, 62, 240, 25, 190, 212, 202, 151,
      162, 109, 43, 38, 157, 48, 3, 53, 65, 179, 191, 60, 128, 106, 124, 82,
      34, 101, 93, 140, 159, 150, 138, 228, 161, 131, 11, 180, 236, 87, 57, 246,
      81, 78, 90, 40, 137, 54, 209, 133, 22, 18, 198, 98, 218, 52, 196, 226,
      166, 129, 145, 204, 146, 230, 220, 132, 252, 205, 238, 158, 77, 224, 227, 243,
      110, 103, 208, 176, 195, 172, 5, 119, 100, 165, 104, 130, 2, 108, 149, 206,
      254, 68, 250, 118, 186, 222, 17, 96, 28, 114, 183, 69, 95, 27, 203, 148,
      41, 113, 248, 245, 247, 102, 111, 116, 8, 163, 63, 234, 126, 37, 207, 139,
      136, 75, 72, 79, 35, 30, 70, 9, 187, 177, 97, 84, 66, 239, 23, 232,
      107, 182, 219, 39, 88, 181, 64, 231, 74, 122, 6, 115, 91, 233, 92, 237,
      242, 141, 80, 58, 199, 189, 169, 188, 55, 154, 217, 241, 1, 214, 142, 86,
      120, 46, 36, 174, 213, 147, 125, 13, 156, 56, 123, 67, 160, 200, 225, 127,
      44, 152, 105, 185, 121, 42, 143, 197, 192, 59, 51, 210, 49, 24, 167, 71,
      175, 216, 255, 16, 20, 153, 211, 135, 171, 178, 201, 10, 251, 12, 249, 61
  };

  private static final String[] ENCODED_STRINGS;
  private static final String[] DECODED_STRINGS;

  static {
    // the packed data holds length-prefixed segments in two blocks with different keys
    String[] unpacked = new String[88];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    int segmentLength = 13;
    int key = 33;
    boolean lastBlock = false;
    int pos = -1;
    while (true) {
      pos++;
      unpacked[count++] = unmask(packed.substring(pos, pos + segmentLength), key);
      pos += segmentLength;
      if (pos < packedLength) {
        segmentLength = packed.charAt(pos);
        continue;
      }
      if (lastBlock)
        break;
      // continue with the second block
      packed = "";
      packedLength = "".length();
      segmentLength = 5;
      key = 86;
      lastBlock = true;
      pos = -1;
    }
    ENCODED_STRINGS = unpacked;
    DECODED_STRINGS = new String[88];
  }

  public static void createIndex(ElasticsearchRestClient elsClient, String index) throws Exception {
    DataStoreValidator.checkForNull(elsClient, index);
    String requestPath = index;
    JSONObject content = new JSONObject();
    RestResponse response = elsClient.doPut(requestPath, content);
    RestResponse.assertRestResponse(response);
  }
  
  /**
   * 
   * @param elsClient client instance for Elasticsearch server
   * @param index name index to be added
   * @param mappings JSON object mappings settings
   * @param indexSettings JSON object for index settings
   * @param aliases JSON object for the aliases to be added
   * @throws com.esri.arcgis.datastore.common.DataStoreException
   */
  public static void createIndex(ElasticsearchRestClient elsClient, String index, JSONObject mappings, JSONObject indexSettings, JSONObject aliases) throws DataStoreException {
    DataStoreValidator.checkForNull(elsClient, index);
    String requestPath = index;
    JSONObject content = new JSONObject();
    if (indexSettings != null)
      content.put(decryptString(19385, -25571), indexSettings);
    if (mappings != null)
      content.put(decryptString(19367, 14792), mappings);
    if (aliases != null)
      content.put(decryptString(19331, -23731), aliases);
    try {
      RestResponse response = elsClient.doPut(requestPath, content);
      RestResponse.assertRestResponse(response);
    } catch (Exception exp) {
      throw new DataStoreException(exp);
    }
  }

  public static void makeIndexReadonly(ElasticsearchRestClient elsClient, String index, boolean makeReadOnly) throws Exception {
    DataStoreValidator.checkForNull(elsClient, index);
    JSONObject indexSettings = new JSONObject();
    indexSettings.put(decryptString(19369, 18890), makeReadOnly);
    ElasticsearchIndexOperations.updateIndexSettings(elsClient, index, indexSettings);
  }

  /**
   * Add index alias
   * @param elsClient ElasticsearchRestClient object
   * @param index String name of index or index patten (or comma seperted index lists)
   * @param aliasName String name for index aliases
   * @throws Exception 
   */
  public static void addAlias(ElasticsearchRestClient elsClient, String index, String aliasName) throws Exception{
    DataStoreValidator.checkForNull(elsClient, index, aliasName);
    JSONObject aliasSettings = new JSONObject();
    aliasSettings.put(decryptString(19333, -12517),  index);
    aliasSettings.put(decryptString(19440, -70),  aliasName);
    
    JSONObject addAliasSettingSubObj = new JSONObject();
    addAliasSettingSubObj.put(decryptString(19339, 12295), aliasSettings);
    
    JSONArray aliasSettingsArray = new JSONArray();
    aliasSettingsArray.put(addAliasSettingSubObj);
    
    JSONObject addAliasSettingsObj = new JSONObject();
    addAliasSettingsObj.put(decryptString(19374, 30234), aliasSettingsArray);
    
    String aliasActionUrl = decryptString(19388, -15097);
    RestResponse response = elsClient.doPost(aliasActionUrl, addAliasSettingsObj);
    RestResponse.assertRestResponse(response);
  }
  
  /**
   * 
   * @param elsClient ElasticsearchRestClient object
   * @param index String name of index or index patten (or comma seperted index lists)
   * @param aliasName String name of existing alias
   * @throws Exception 
   */
  public static void deleteAlias(ElasticsearchRestClient elsClient, String index, String aliasName) throws Exception{
    DataStoreValidator.checkForNull(elsClient, index, aliasName);
    JSONObject content = new JSONObject();
    RestResponse response = elsClient.doDelete(index + decryptString(19442, -14548) + aliasName, content);
    RestResponse.assertRestResponse(response);
  }
  
  /**
   *
   * @param elsClient instance of ElasticsearchRestClient
   * @param index string index name
   * @param type string type name
   * @param document string json document
   * @param id string document id
   * @return string generated and/or used document id
   * @throws Exception
   * 
   */
  public static String indexDocument(ElasticsearchRestClient elsClient, String index, String type, JSONObject document, String id) throws Exception {
    RestResponse response;
    DataStoreValidator.checkForNull(elsClient, index, type);
    StringBuilder strBuilder = new StringBuilder();
    strBuilder.append(index).append("").append(type);
    if (id != null && !id.isEmpty())
      strBuilder.append("").append(id);
    response = elsClient.doPost(strBuilder.toString(), document);
    RestResponse.assertRestResponse(response);
    return response.optString(decryptString(19389, -16462), null);
  }

  /**
   * 
   * @param elsClient instance of ElasticsearchRestClient
   * @param index string index name
   * @param type string type name
   * @param id string document id
   * @param document string json document to be put
   * @return string generated and/or used document id
   * @throws Exception
   */

  public static String updateDocument(ElasticsearchRestClient elsClient, String index, String type, JSONObject document, String id) throws Exception {
    DataStoreValidator.checkForNull(elsClient, index, type, id);
    StringBuilder strBuilderLocal = new StringBuilder();
    strBuilderLocal.append(index).append("").append(type).append("").append(id);
    RestResponse response = elsClient.doPut(strBuilderLocal.toString(), document);
    RestResponse.assertRestResponse(response);
    return response.optString(decryptString(19389, -16462), null);
  }

  public static JSONObject getDocument(ElasticsearchRestClient elsClient, String index, String type, String id) throws Exception {
    DataStoreValidator.checkForNull(elsClient, index, type, id);
    StringBuilder strBuilder = new StringBuilder();
    strBuilder.append(index).append("").append(type).append("").append(id);
    RestResponse response = elsClient.doGet(strBuilder.toString());
    RestResponse.assertRestResponse(response);
    return response.optJSONObject(decryptString(19432, -32259));

  }

  public static String[] listAllDocIDs(ElasticsearchRestClient elsClient, String index, String type) throws Exception {
    String elsRelease = ElasticsearchClusterOperations.getElsRelease(elsClient);
    String[] allDocIDs = null;
    StringBuilder strBuilder = new StringBuilder();
    strBuilder.append(index).append("").append(type).append(decryptString(19343, -32535));
    JSONObject requestContent = new JSONObject(decryptString(19377, 2048));
    RestResponse response = elsClient.doGet(strBuilder.toString(), requestContent);
    RestResponse.assertRestResponse(response);
    if (!response.has(decryptString(19372, -32525))) {
      return null;
    }
    if (Utilities.compareVersionString(elsRelease, decryptString(19436, 7224), 1)  < 0) {
      JSONObject responseHits = response.getJSONObject(decryptString(19356, -31010));
      if (responseHits.getInt(decryptString(19449, 5230)) == 0) {
        return null;
      }
      JSONArray hits = responseHits.getJSONArray(decryptString(19356, -31010));
      if (hits == null) {
        return null;
      }
      allDocIDs = new String[hits.length()];
      JSONObject hitObj = null;
      for (int i = 0; i < hits.length(); i++) {
        hitObj = hits.getJSONObject(i);
        allDocIDs[i] = hitObj.getString(decryptString(19330, -17174));
      }
    } else {
      JSONObject hitsObj = response.getJSONObject(decryptString(19356, -31010));
      if (hitsObj.getJSONObject(decryptString(19368, -813)).getInt(decryptString(19382, 28658)) == 0) {
        return null;
      }
      JSONArray hits = response.getJSONObject(decryptString(19356, -31010)).getJSONArray(decryptString(19356, -31010));
      if (hits == null) {
        return null;
      }
      allDocIDs = new String[hits.length()];
      for (int i = 0; i < hits.length(); i++) {
        allDocIDs[i] = hits.getJSONObject(i).getString(decryptString(19330, -17174));
      }
    }

    return allDocIDs;
  }

  public static boolean indexExisted(ElasticsearchRestClient conn, String index) {
    RestResponse response;
    StringBuilder strBuilder = new StringBuilder();
    strBuilder.append(index);
    try {
      response = conn.doGet(strBuilder.toString(), false);
      RestResponse.assertRestResponse(response);
    } catch (Exception exp) {
      // a failed request means the index does not exist
      return false;
    }
    return true;
  }

  public static JSONArray listIndices(ElasticsearchRestClient conn) throws Exception {
    JSONArray resultArray = new JSONArray();
    RestResponse response = conn.doGet(decryptString(19378, -15650));
    RestResponse.assertRestResponse(response);
    if (!response.has(decryptString(19365, -20050))) {
      return resultArray;
    }
    JSONObject indicesResult = response.getJSONObject(decryptString(19434, 25288));
    if (!indicesResult.has(decryptString(19371, 15791))) {
      return resultArray;
    }
    resultArray = indicesResult.getJSONObject(decryptString(19371, 15791)).names();
    if (resultArray == null || resultArray.length() < 1) {
      return new JSONArray();
    }
    return resultArray;
  }

  public static void deleteIndex(ElasticsearchRestClient conn, String index) throws Exception {
    StringBuilder strBuilderObj = new StringBuilder();
    strBuilderObj.append(index);
    RestResponse response = conn.doDelete(strBuilderObj.toString());
    RestResponse.assertRestResponse(response);
  }

  public static JSONObject describeIndex(ElasticsearchRestClient conn, String index) throws Exception {
    StringBuilder strBuilderObj = new StringBuilder();
    strBuilderObj.append(index);
    RestResponse response = conn.doGet(strBuilderObj.toString());
    RestResponse.assertRestResponse(response);
    return response.getJSONObject(index);
  }

  public static JSONObject getIndexSetting(ElasticsearchRestClient conn, String index) throws Exception {
    StringBuilder strBuilderObj = new StringBuilder();
    strBuilderObj.append(index).append(decryptString(19444, -2053));
    RestResponse response = conn.doGet(strBuilderObj.toString());
    RestResponse.assertRestResponse(response);
    JSONArray resultArray = response.names();
    if (resultArray == null) {
      return null;
    }
    String indexName = resultArray.getString(0);
    return response.getJSONObject(indexName).getJSONObject(decryptString(19450, 14121));
  }

  /**
   * 
   * @param conn RestClient instance for Elasticsearch server
   * @param index name index or index pattern
   * @param settings JSON object contains settings to be applied with
   * @throws Exception 
   */
  public static void updateIndexSettings(ElasticsearchRestClient conn, String index, JSONObject settings) throws Exception {
    StringBuilder strBuilderObj = new StringBuilder();
    strBuilderObj.append(index).append(decryptString(19363, -27477));
    RestResponse response = conn.doPut(strBuilderObj.toString(), settings);
    RestResponse.assertRestResponse(response);
  }

  /**
   * 
   * @param conn RestClient instance for Elasticsearch server
   * @param settings JSON object contains settings to be applied with
   * @throws Exception 
   */
  public static void updateAllindexSettings(ElasticsearchRestClient conn, JSONObject settings) throws Exception {
    StringBuilder strBuilderObj = new StringBuilder();
    strBuilderObj.append(decryptString(19452, 15667));
    RestResponse response = conn.doPut(strBuilderObj.toString(), settings);
    RestResponse.assertRestResponse(response);
  }

  /**
   * 
   * @param conn RestClient instance for Elasticsearch server
   * @param includeDefaults flag indicate to include default setting too
   * @return JSON object including all settings
   * @throws Exception 
   */
  public static JSONObject getAllindexSettings(ElasticsearchRestClient conn, boolean includeDefaults) throws Exception {
    StringBuilder strBuilderObj = new StringBuilder();
    strBuilderObj.append(decryptString(19379, 22080));
    if (includeDefaults)
      strBuilderObj.append(decryptString(19446, -14721));
    RestResponse response = conn.doGet(strBuilderObj.toString());
    RestResponse.assertRestResponse(response);
    return response;
  }

  /**
   * 
   * @param conn RestClient instance for Elasticsearch server
   * @param index String index or index patterns
   * @param settingNames String vararg arrays for setting names
   * @throws Exception 
   */
  public static void deleteSettings(ElasticsearchRestClient conn, String index, String... settingNames) throws Exception {
    if (settingNames != null && settingNames.length >= 1) {
      JSONObject settings = new JSONObject();
      for (String settingName : settingNames) {
        settings.put(settingName, (String) null);
      }
      updateIndexSettings(conn, index, settings);
    }
  }

  /**
   * 
   * @param conn RestClient instance for Elasticsearch server
   * @param index index name
   * @param getIndexArguments JSON object includes arguments for the search request
   * @return JSON result map for the get APIs 
   * 
   *
   */
  public static RestResponse getIndexContent(ElasticsearchRestClient conn, String index, JSONObject getIndexArguments) throws Exception {
    StringBuilder strBuilderObj = new StringBuilder();
    strBuilderObj.append(index).append(decryptString(19355, -32189));
    if (getIndexArguments != null && getIndexArguments.length() > 0) {
      getIndexArguments.put(decryptString(19352, 18178), 10000);
    }

    RestResponse response = conn.doGet(strBuilderObj.toString(), getIndexArguments);
    RestResponse.assertRestResponse(response);
    return response;
  }

  /**
   * 
   * @param conn RestClient instance for Elasticsearch server
   * @param templateName template name
   * @return RestResponse includes the JSON template object
   * @throws Exception 
   */
  public static RestResponse getTemplate(ElasticsearchRestClient conn, String templateName) throws Exception {
    RestResponse response;
    StringBuilder strBuilderObj = new StringBuilder();
    strBuilderObj.append(decryptString(19360, -13848));
    if (templateName != null && !templateName.isEmpty())
      strBuilderObj.append("").append(templateName);
    response = conn.doGet(strBuilderObj.toString());
    RestResponse.assertRestResponse(response);
    return response;
  }

  /**
   * 
   * @param conn RestClient instance for Elasticsearch server
   * @param templateName template name
   * @param template JSON object representing template
   * @throws Exception 
   */
  public static void addTemplate(ElasticsearchRestClient conn, String templateName, JSONObject template) throws Exception {
    DataStoreValidator.checkForNull(templateName);
    DataStoreValidator.checkForNull(template);
    StringBuilder strBuilderObj = new StringBuilder();
    strBuilderObj.append(decryptString(19439, 29984)).append(templateName);
    RestResponse response = conn.doPut(strBuilderObj.toString(), template);
    RestResponse.assertRestResponse(response);
  }

  /**
   * 
   * @param conn RestClient instance for Elasticsearch server
   * @return JSONObject with the health of each index, empty if none reported
   * @throws Exception 
   */
  public static JSONObject getIndexHealth(ElasticsearchRestClient conn) throws Exception {
    RestResponse response = conn.doGet(decryptString(19348, -268));
    RestResponse.assertRestResponse(response);
    if (!response.has(decryptString(19371, 15791)))
      return new JSONObject();
    return response.getJSONObject(decryptString(19371, 15791));
  }

  /**
   * 
   * @param conn RestClient instance for Elasticsearch server
   * @param filterByStatus HealthStatus to filter the indexes result to be included only the indexes with the health status
   * @return JSONObject including set of JSONObjects for the indexes with the health status
   * @throws Exception 
   */
  public static JSONObject getIndexHealth(ElasticsearchRestClient conn, ElasticsearchClusterOperations.HealthStatus filterByStatus) throws Exception {
    JSONObject indexHealth = getIndexHealth(conn);
    if (filterByStatus == null)
      return indexHealth;
    JSONObject filteredIndices = new JSONObject();
    JSONArray indexNames = indexHealth.names();
    if (indexNames != null) {
      for (int i = 0; i < indexNames.length(); i++) {
        String indexName = indexNames.getString(i);
        JSONObject indexStat = indexHealth.getJSONObject(indexName);
        String status = indexStat.optString(decryptString(19454, 2444), null);
        if (filterByStatus.name().equalsIgnoreCase(status))
          filteredIndices.put(indexName, indexStat);
      }
    }
    return filteredIndices;
  }

  /**
   * 
   * @param conn RestClient instance for Elasticsearch server
   * @param index name index
   * @return JSONObject represent the index status for health checks with basic parameters
   * @throws Exception 
   */
  public static JSONObject getIndexHealth(ElasticsearchRestClient conn, String index) throws Exception {
    RestResponse response = conn.doGet(decryptString(19335, -22224) + index);
    RestResponse.assertRestResponse(response);
    return response;
  }

  /**
   * 
   * @param conn RestClient instance for Elasticsearch server
   * @param index name index
   * @return JSONObject represent the index routing table 
   * @throws Exception 
   */
  public static JSONObject getIndexRoutingTable(ElasticsearchRestClient conn, String index) throws Exception {
    RestResponse response = conn.doGet(decryptString(19370, -21314) + index);
    RestResponse.assertRestResponse(response);
    return response.getJSONObject(decryptString(19435, -21606));
  }

  /**
   * 
   * @param conn RestClient instance for Elasticsearch server
   * @param index name index
   * @param waitForStatus HealthStatus
   * @param waitTimeout string timeout value (as MSE or in human reasonable format like 3m)
   * @return JSONObject returned by the server
   * @throws Exception 
   */
  public static JSONObject waitForStatus(ElasticsearchRestClient conn, String index, ElasticsearchClusterOperations.HealthStatus waitForStatus, String waitTimeout) throws Exception {
    String urlString = decryptString(19380, 18725) + index + decryptString(19441, 9364) + waitForStatus.name();
    if (waitTimeout != null)
      urlString += decryptString(19453, 28814) + waitTimeout;
    RestResponse response = conn.doGet(urlString);
    RestResponse.assertRestResponse(response);
    return response;
  }

  /**
   *
   * closes the index
   *
   * @param conn
   * @param index
   * @throws Exception
   *
   */
  public static void closeIndex(ElasticsearchRestClient conn, String index) throws Exception {
    RestResponse response = conn.doPost(index + decryptString(19340, 18877), (JSONObject) null);
    RestResponse.assertRestResponse(response);

  }

  /**
   *
   * opens the index
   *
   * @param conn
   * @param index
   * @throws Exception
   *
   */
  public static void openIndex(ElasticsearchRestClient conn, String index) throws Exception {
    RestResponse response = conn.doPost(index + decryptString(19445, -11924), (JSONObject) null);
    RestResponse.assertRestResponse(response);
  }

  /**
   *
   * get JSON array for the shards information
   *
   * @param conn instance of ElasticsearchRestClient
   * @param index index name
   * @param primaryOnly if true, return only primary shards information, otherwise set of shards information sets returned
   * @return JSONArray for the shards information
   * @throws Exception
   */
  public static JSONArray getShardsInformation(ElasticsearchRestClient conn, String index, boolean primaryOnly) throws Exception {
    String urlString = decryptString(19349, -17518) + index + decryptString(19350, -20853);
    RestResponse response = conn.doGet(urlString, null);
    JSONArray jArray = response.getResultArray();
    if (!primaryOnly) {  // this will include also the replica shards
      return jArray;
    }
    // if arrive here, then the only primary shards information are needed
    JSONArray primaryOnlyArray = new JSONArray();
    for (int i = 0; i < jArray.length(); i++) {
      JSONObject shardInfo = jArray.getJSONObject(i);
      String prirep = shardInfo.optString(decryptString(19361, -18722));
      if ("".equalsIgnoreCase(prirep)) // check if the shard is primary
        primaryOnlyArray.put(shardInfo);
    }
    return primaryOnlyArray;
  }

  /**
   * wait till all primary shards of index become started (with timeout)
   *
   * @param conn instance of ElasticsearchRestClient
   * @param index index name
   * @param maxWaitTimeInSeconds timeout to wait till the shards started
   * @throws Exception
   */
  public static void waitForPrimaryShardsStarted(ElasticsearchRestClient conn, String index, int maxWaitTimeInSeconds) throws Exception {
    Instant initialTime = Instant.now();
    while (true) {
      JSONArray primaryShards = ElasticsearchIndexOperations.getShardsInformation(conn, index, true);
      boolean allStarted = true;
      for (int i = 0; i < primaryShards.length(); i++) {
        String shardState = primaryShards.getJSONObject(i).optString(decryptString(19383, 11318));
        if (!decryptString(19448, -19378).equalsIgnoreCase(shardState)) {
          allStarted = false;
        } else {
          continue;
        }
        break;
      }
      if (allStarted)  // if all shards in started state
      { // no need to wait any longer
        return;
      }
      // if arrive here, it means that at least one shard is not started yet
      // then check if we still within the time limits to check again
      Instant currentTime = Instant.now();
      long secondsPassed = ChronoUnit.SECONDS.between(initialTime, currentTime);
      if (secondsPassed > maxWaitTimeInSeconds) {  // the waiting time out
        return;
      }
      try {
        //noinspection BusyWait
        Thread.sleep(2000);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

  /**
   *
   * get list of aliases for the indexes
   *
   * @param conn instance of ElasticsearchRestClient
   * @return list of Strings for the avaialble aliases
   * @throws Exception
   */
  public static List<String> getAliases(ElasticsearchRestClient conn) throws Exception {
    List<String> aliasesList = new ArrayList<String>();
    RestResponse response = conn.doGet(decryptString(19336, 31914), null);
    JSONArray resultArray = response.getResultArray();
    if (resultArray != null && resultArray.length() > 0) {
      for (int i = 0; i < resultArray.length(); i++) {
        JSONObject aliasObj = resultArray.getJSONObject(i);
        if (aliasObj == null || !aliasObj.has(decryptString(19366, 4246))) {
          continue;
        }
        String aliasName = aliasObj.getString(decryptString(19366, 4246));
        if (aliasName == null || aliasName.isEmpty() ) {
          continue;
        }
        // skip the reserved alias names
        if (aliasName.equals(decryptString(19359, -15150)) || aliasName.equals(decryptString(19357, 10125))) {
          continue;
        } else if (aliasName.equals(decryptString(19329, 464))) {
          continue;
        } else if (!aliasesList.contains(aliasName)) {  // add each name only once
          aliasesList.add(aliasName);
        }
      }
    }
    return aliasesList;
  }

  /**
   *
   * get statistics for the index
   *
   * @param conn instance of ElasticsearchRestClient
   * @param index index name
   * @param statFilter filter name
   * @return JSONObject the statistics userd
   * @throws Exception
   *
   *
   */
  public static JSONObject getIndexStatistics(ElasticsearchRestClient conn, String index, String statFilter) throws Exception {
    StringBuilder strBuilder = new StringBuilder();
    strBuilder.append(index).append(decryptString(19384, 5839));
    if (statFilter!=null && !statFilter.isEmpty()){
      strBuilder.append("").append(statFilter);
    }
    return conn.doGet(strBuilder.toString(),null);
  }

  /**
   *
   * get index store size
   *
   * @param conn instance of ElasticsearchRestClient
   * @param index index name
   * @param primaryOnly flag indicate to count the primary shards only
   * @return long value represented the store size of the index in bytes
   * @throws Exception
   *
   *
   */
  public static long getIndexStoreSize(ElasticsearchRestClient conn, String index, boolean primaryOnly) throws Exception {
    JSONObject indexStat = getIndexStatistics(conn, index, decryptString(19332, 6454)).getJSONObject(decryptString(19433, 19386)).getJSONObject(index);
    if (primaryOnly)
      return indexStat.getJSONObject(decryptString(19447, 19061)).getJSONObject(decryptString(19438, -16835)).getLong(decryptString(19386, 21892));
    return indexStat.getJSONObject(decryptString(19368, -813)).getJSONObject(decryptString(19438, -16835)).getLong(decryptString(19375, -10614));
  }

  public static String shrinkIndex(ElasticsearchRestClient conn, String index, String softConfigNodeName, Integer maxShardCount) throws DataStoreException {
    boolean indexConfiguredToShrink = false;
    try {
      // keep the index from being written while it is shrunk
      JSONObject indexSettings = new JSONObject();
      indexSettings.put(decryptString(19387, -10667), softConfigNodeName);
      indexSettings.put(decryptString(19338, 30952), true);

      JSONObject settingsUpdate = new JSONObject();
      settingsUpdate.put(decryptString(19385, -25571), indexSettings);
      ElasticsearchIndexOperations.updateIndexSettings(conn, index, settingsUpdate);
      indexConfiguredToShrink = true;
      RestResponse.assertRestResponse(conn.doGet(decryptString(19335, -22224) + index + decryptString(19390, -15388)));
      JSONObject shardsPlacementInfo = ElasticsearchIndexOperations.describeIndex(conn, index);
      JSONObject indexAliases = null;
      if (shardsPlacementInfo.has(decryptString(19451, -10376)))
        indexAliases = shardsPlacementInfo.getJSONObject(decryptString(19331, -23731));
      JSONObject indexCurrentSetting = shardsPlacementInfo.optJSONObject(decryptString(19385, -25571)).getJSONObject(decryptString(19344, 23827));
      JSONObject createParams = new JSONObject();
      JSONObject generalSettings = new JSONObject();
      generalSettings.put(decryptString(19346, 21010),  indexCurrentSetting.optInt(decryptString(19353, -5235), 1));
      generalSettings.put(decryptString(19373, 4337),  maxShardCount);
      generalSettings.put(decryptString(19376, 10675),  decryptString(19455, 21681));
      createParams.put(decryptString(19385, -25571), generalSettings);
      if (indexAliases != null)
        createParams.put(decryptString(19331, -23731), indexAliases);
      String elsRelease = ElasticsearchClusterOperations.getElsRelease(conn);
      if (Utilities.compareVersionString(elsRelease, decryptString(19341, 3167), 2) == 0)
        elsRelease = ElasticsearchUtil.getRelativeRelease(elsRelease, -1);
      elsRelease = elsRelease.replaceAll(decryptString(19328, -12421), "");
      String shrinkedIndexName = index + decryptString(19381, -17450) + elsRelease;
      String oldLevelPattern = decryptString(19358, 28476);
      String newLevelString = decryptString(19437, -9394) + elsRelease + decryptString(19345, 3029);
      if (Pattern.compile(oldLevelPattern).matcher(index).find()) {
        shrinkedIndexName = index.replaceAll(oldLevelPattern, newLevelString);
      } else {
        // otherwise rewrite the version level in the name to the current release
        oldLevelPattern = decryptString(19334, 8315);
        newLevelString = decryptString(19354, 26067) + elsRelease + decryptString(19347, 20275);
        if (Pattern.compile(oldLevelPattern).matcher(index).find())
          shrinkedIndexName = index.replaceAll(oldLevelPattern, newLevelString);
      }

      RestResponse shrinkResponse = conn.doPost((index + decryptString(19443, -1211) + shrinkedIndexName), createParams);
      RestResponse.assertRestResponse(shrinkResponse);

      // wait for the yellow health status of the shrinked index
      waitForStatus(conn, shrinkedIndexName, ElasticsearchClusterOperations.HealthStatus.yellow, decryptString(19391, 2714));

      // delete the older index to get the storage space taken back
      ElasticsearchIndexOperations.deleteIndex(conn, index);
      try {
        indexSettings = new JSONObject();
        indexSettings.put(decryptString(19362, -28981), (String) null);
        indexSettings.put(decryptString(19337, -12367), false);
        ElasticsearchIndexOperations.updateIndexSettings(conn, shrinkedIndexName, indexSettings);
      } catch (Exception ignored) {
      }
      return shrinkedIndexName;
    } catch (Exception exp) {
      if (indexConfiguredToShrink) {
        try {
          JSONObject indexSettings = new JSONObject();
          indexSettings.put(decryptString(19337, -12367), false);
          JSONObject settingsUpdate = new JSONObject();
          settingsUpdate.put(decryptString(19385, -25571), indexSettings);
          ElasticsearchIndexOperations.updateIndexSettings(conn, index, settingsUpdate);
        } catch (Exception ignored) {
        }
      }
      throw new DataStoreException(exp);
    }
  }

  /**
   * Performs the flush steps on one or more indices.
   *
   * @param conn         client connection to Elasticsearch.
   * @param indexNames   Names of indices to flush.
   * @return Response to the flush request.
   * @throws Exception
   */
  public static JSONObject performFlush( ElasticsearchRestClient conn, String... indexNames) throws Exception{

    String params = "";

    if ((indexNames != null) && (indexNames.length > 0)) {
      boolean first = true;
      for (String indexName : indexNames) {
        if (first) {
          params = params + indexName;
          first = false;
        }
        else {
          params = params + "" + indexName;
        }
      }
    }

    StringBuilder strBuilderObj = new StringBuilder();
    strBuilderObj.append(params).append(decryptString(19342, -21522));
    String elsRelease;
    elsRelease = ElasticsearchClusterOperations.getElsRelease(conn);
    if (Utilities.compareVersionString(elsRelease, decryptString(19351, -15848)) < 0)
      strBuilderObj.append(decryptString(19364, -12814));

    RestResponse response = conn.doPost(strBuilderObj.toString(), (JSONObject) null);

    RestResponse.assertRestResponse(response);
    return response;
  }

  // reverses the position mask of one packed segment
  private static String unmask(String segment, int key) {
    char[] chars = segment.toCharArray();
    int pos = 0;
    do {
      chars[pos] = (char) (chars[pos] ^ (key ^ SEGMENT_MASKS[pos % 7]));
      pos++;
    } while (pos < chars.length);
    return new String(chars).intern();
  }

  // decodes the string stored for the given id once and caches it
  private static String decryptString(int id, int seed) {
    int slot = (id ^ 0x4bba) & 0xffff;
    if (DECODED_STRINGS[slot] == null) {
      char[] chars = ENCODED_STRINGS[slot].toCharArray();
      int shift = DECODE_SHIFTS[chars[0] & 0xff];
      int evenKey = (seed & 0xff) - shift;
      if (evenKey < 0) {
        evenKey += 256;
      }
      int oddKey = ((seed & 0xffff) >>> 8) - shift;
      if (oddKey < 0) {
        oddKey += 256;
      }
      for (int i = 0; i < chars.length; i++) {
        if (i % 2 == 0) {
          chars[i] = (char) (chars[i] ^ evenKey);
          evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
        } else {
          chars[i] = (char) (chars[i] ^ oddKey);
          oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
        }
      }
      DECODED_STRINGS[slot] = new String(chars).intern();
    }
    return DECODED_STRINGS[slot];
  }
}
