package com.esri.arcgis.datastore.model.opensearch;

import com.esri.arcgis.datastore.common.DataStoreException;
import com.esri.arcgis.datastore.util.DataStoreValidator;
import com.esri.arcgis.datastore.util.httpclient.RestResponse;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * OpenSearch index operations
 */
public class OpensearchIndexOperations {

    // per-position mask used when splitting the encoded string table
    private static final int[] CHUNK_MASK = {33, 30, 59, 111, 48, 23, 118};

    // substitution table selecting the initial key of an encoded string from its first character
    private static final int[] KEY_TABLE = {
            106, 34, 97, 174, 226, 108, 10, 241, 247, 238,
            26, 239, 233, 176, 110, 158, 140, 23, 215, 87,
            90, 116, 157, 171, 8, 177, 101, 227, 111, 36,
            136, 51, 214, 43, 219, 231, 196, 74, 202, 195,
            151, 234, 119, 244, 209, 1, 94, 4, 150, 107,
            197, 96, 117, 27, 25, 254, 161, 57, 131, 9,
            67, 66, 225, 127, 52, 155, 186, 120, 193, 245,
            139, 190, 240, 198, 164, 133, 76, 81, 49, 137,
            91, 141, 115, 221, 20, 172, 55, 180, 83, 35,
            60, 212, 75, 125, 175, 179, 79, 220, 100, 206,
            251, 162, 50, 32, 73, 192, 38, 56, 248, 103,
            59, 185, 41, 14, 194, 19, 184, 93, 173, 178,
            187, 181, 54, 199, 109, 15, 170, 189, 84, 230,
            40, 152, 205, 24, 201, 145, 68, 3, 143, 69,
            246, 146, 0, 216, 144, 86, 47, 48, 200, 228,
            223, 242, 235, 11, 118, 78, 204, 45, 218, 229,
            237, 166, 148, 53, 31, 72, 88, 18, 99, 169,
            132, 222, 29, 98, 135, 28, 163, 30, 92, 253,
            208, 147, 46, 250, 236, 77, 252, 21, 123, 130,
            191, 95, 89, 65, 12, 64, 160, 112, 82, 5,
            71, 128, 183, 63, 154, 156, 188, 16, 210, 159,
            105, 6, 124, 62, 255, 168, 126, 232, 44, 138,
            33, 249, 85, 102, 104, 113, 149, 37, 80, 153,
            58, 22, 13, 2, 17, 129, 70, 167, 224, 213,
            134, 165, 122, 207, 121, 42, 61, 203, 7, 39,
            211, 243, 114, 217, 182, 142
    };

    private static final String[] ENCODED;
    private static final String[] DECODED;

    static {
        String[] strings = new String[88];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int chunkLength = 8;
        int position = -1;
        int key = 111;
        boolean secondBlock = false;
        // the table is stored as two length-prefixed blocks, each masked with its own key
        while (true) {
            position++;
            strings[count++] = unmask(data.substring(position, position + chunkLength), key);
            position += chunkLength;
            if (position < dataLength) {
                chunkLength = data.charAt(position);
            } else if (!secondBlock) {
                data = "";
                dataLength = data.length();
                chunkLength = 22;
                position = -1;
                key = 25;
                secondBlock = true;
            } else {
                break;
            }
        }
        ENCODED = strings;
        DECODED = new String[88];
    }

    /**
     * create an index without any settings
     *
     * @param osClient  OpensearchRestClient
     * @param indexName index name
     * @throws Exception if an error occurs
     */
    public static void createIndex(OpensearchRestClient osClient, String indexName) throws Exception {
        DataStoreValidator.checkForNull(osClient, indexName);

        RestResponse response = osClient.doPut("" + indexName, new JSONObject());
        RestResponse.assertRestResponse(response);
    }

    /**
     * create an index, set mapping and settings
     *
     * @param osClient OpensearchRestClient
     * @param index    index
     * @param mappings index mappings
     * @param settings index settings
     * @param alias    index aliases
     * @throws DataStoreException if an error occurs
     */
    public static void createIndex(OpensearchRestClient osClient, String index, JSONObject mappings, JSONObject settings, JSONObject alias) throws DataStoreException {
        DataStoreValidator.checkForNull(osClient, index);
        String endpoint = "" + index;
        JSONObject body = new JSONObject();

        if (settings != null) {
            body.put(decode(32180, -10146), settings);
        }
        if (mappings != null) {
            body.put(decode(32140, 29809), mappings);
        }
        if (alias != null) {
            body.put(decode(32162, -20303), alias);
        }
        try {
            RestResponse response = osClient.doPut(endpoint, body);
            RestResponse.assertRestResponse(response);
        } catch (Exception e) {
            throw new DataStoreException(e);
        }
    }

    /**
     * make an index readonly or writable
     *
     * @param osClient  OpensearchRestClient
     * @param indexName index name
     * @param readonly  true if index is readonly, false to enable write
     * @throws Exception if an error occurs
     */
    public static void makeIndexReadonly(OpensearchRestClient osClient, String indexName, boolean readonly) throws Exception {
        DataStoreValidator.checkForNull(osClient, indexName);
        JSONObject settings = new JSONObject();
        settings.put(decode(32169, 29969), readonly);
        updateIndexSettings(osClient, indexName, settings);
    }

    /**
     * add an alias to an index
     *
     * @param osClient  OpensearchRestClient
     * @param indexName index
     * @param alias     alias
     * @throws Exception if an error occurs
     */
    public static void addAlias(OpensearchRestClient osClient, String indexName, String alias) throws Exception {
        DataStoreValidator.checkForNull(osClient, indexName, alias);
        JSONObject add = new JSONObject();
        add.put(decode(32184, -1610), indexName);
        add.put(decode(32243, -7985), alias);
        JSONObject parent = new JSONObject();
        parent.put(decode(32188, 18909), add);
        JSONArray batchActions = new JSONArray();
        batchActions.put(parent);
        JSONObject aliasBody = new JSONObject();
        aliasBody.put(decode(32164, -4169), batchActions);

        RestResponse response = osClient.doPost(decode(32143, 9263), aliasBody);
        RestResponse.assertRestResponse(response);
    }


    /**
     * delete an alias
     *
     * @param osClient  OpensearchRestClient
     * @param indexName index
     * @param alias     alias
     * @throws Exception if an error occurs
     */
    public static void deleteAlias(OpensearchRestClient osClient, String indexName, String alias) throws Exception {
        DataStoreValidator.checkForNull(osClient, indexName, alias);
        String aliasEndpoint = "" + indexName + decode(32255, 15735) + alias;
        RestResponse response = osClient.doDelete(aliasEndpoint, new JSONObject());
        RestResponse.assertRestResponse(response);
    }


    /**
     * adds a JSON document to an index
     *
     * @param osClient  OpensearchRestClient
     * @param indexName index name
     * @param typeName  type
     * @param source    the json document is to be indexed, with other parameters with regards to indexing.
     * @param docID     document Id
     * @return Document Id
     * @throws Exception if an error occurs
     */
    public static String indexDocument(OpensearchRestClient osClient, String indexName, String typeName, JSONObject source, String docID) throws Exception {
        DataStoreValidator.checkForNull(osClient, indexName, typeName);
        String path = "" + indexName + "" + typeName;
        RestResponse response;
        if (docID == null || docID.isEmpty()) {
            response = osClient.doPost(path, source);
        } else {
            response = osClient.doPut(path + "" + docID, source);
        }
        RestResponse.assertRestResponse(response);
        return response.optString(decode(32229, -21871), null);
    }

    /**
     * Checks if a document exists in an index
     *
     * @param osClient  OpensearchRestClient
     * @param indexName index name
     * @param typeName  type
     * @param docID     doc id
     * @return true if found otherwise false
     */
    public static boolean documentExists(OpensearchRestClient osClient, String indexName, String typeName, String docID) {
        boolean found = false;
        try {
            DataStoreValidator.checkForNull(osClient, indexName, typeName, docID);
            JSONObject result = getDocument(osClient, indexName, typeName, docID);
            if (result == null || !result.has(decode(32174, 2441))) {
                return found;
            }
            found = result.getBoolean(decode(32227, -196));
        } catch (Exception ignored) {
        }

        return found;
    }


    /**
     * updates an existing JSON document in an index, or adds it if it does not exist
     *
     * @param osClient  OpensearchRestClient
     * @param indexName index name
     * @param typeName  type
     * @param source    the json document is to be indexed, with other parameters with regards to indexing.
     * @param docID     document Id
     * @return Document Id
     * @throws Exception if an error occurs
     */
    public static String addOrUpdateDocument(OpensearchRestClient osClient, String indexName, String typeName, JSONObject source, String docID) throws Exception {
        DataStoreValidator.checkForNull(osClient, indexName, typeName);
        if (documentExists(osClient, indexName, typeName, docID)) {
            RestResponse response = osClient.doPost("" + indexName + decode(32249, 2731) + docID, source);
            RestResponse.assertRestResponse(response);
            return response.optString(decode(32161, 2613), null);
        } else {
            return indexDocument(osClient, indexName, typeName, source, docID);
        }
    }


    /**
     * get a document in an index
     *
     * @param osClient  OpensearchRestClient
     * @param indexName index name
     * @param typeName  type
     * @param docID     document Id
     * @return the document, or null if the response has none
     * @throws Exception if an error occurs
     */
    public static JSONObject getDocument(OpensearchRestClient osClient, String indexName, String typeName, String docID) throws Exception {
        DataStoreValidator.checkForNull(osClient, indexName, typeName, docID);
        RestResponse response = osClient.doGet("" + indexName + "" + typeName + "" + docID);
        RestResponse.assertRestResponse(response);
        return response.optJSONObject(decode(32134, -16552));
    }

    /**
     * list all doc ids of an index
     *
     * @param osClient  OpensearchRestClient
     * @param indexName index name
     * @param typeName  type
     * @return the doc ids, or null if there are none
     * @throws Exception if an error occurs
     */
    public static String[] listAllDocIDs(OpensearchRestClient osClient, String indexName, String typeName) throws Exception {
        RestResponse response = osClient.doGet("" + indexName + decode(32166, -27495), new JSONObject(decode(32187, -1960)));
        RestResponse.assertRestResponse(response);
        if (!response.has(decode(32247, 23787)))
            return null;

        int totalHits = response.getJSONObject(decode(32179, -22557)).getJSONObject(decode(32181, 18423)).getInt(decode(32144, -31373));
        if (totalHits == 0)
            return null;
        JSONArray array = response.getJSONObject(decode(32179, -22557)).getJSONArray(decode(32179, -22557));

        if (array == null)
            return null;
        String[] list = new String[array.length()];

        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            list[i] = object.getString(decode(32161, 2613));
        }
        return list;
    }


    /**
     * checks if an index exists
     *
     * @param restClient OpensearchRestClient
     * @param indexName  index name
     * @return true if index existed, otherwise false
     */
    public static boolean indexExisted(OpensearchRestClient restClient, String indexName) {
        String endpoint = "" + indexName;
        try {
            RestResponse response = restClient.doGet(endpoint, false);
            RestResponse.assertRestResponse(response);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * list all available indices
     *
     * @param restClient OpensearchRestClient
     * @return an array of all available indices.
     * @throws Exception if an error occurs
     */
    public static JSONArray listIndices(OpensearchRestClient restClient) throws Exception {
        JSONArray names = new JSONArray();
        RestResponse response = restClient.doGet(decode(32248, -17514));
        RestResponse.assertRestResponse(response);
        if (!response.has(decode(32160, -21480)))
            return names;

        JSONObject data = response.getJSONObject(decode(32165, 2097));

        if (!data.has(decode(32168, 21551)))
            return names;

        JSONArray indexNames = data.getJSONObject(decode(32168, 21551)).names();
        if (indexNames != null && indexNames.length() >= 1)
            return indexNames;
        return names;
    }

    /**
     * delete an index
     * @param restClient OpensearchRestClient
     * @param indexName  the index to be deleted
     * @throws Exception if an error occurs
     */
    public static void deleteIndex(OpensearchRestClient restClient, String indexName)
            throws Exception {
        RestResponse response = restClient.doDelete("" + indexName);
        RestResponse.assertRestResponse(response);
    }

    /**
     * List details for an index
     *
     * @param restClient OpensearchRestClient
     * @param indexName  the index to look for
     * @return json of details for an index
     * @throws Exception if an error occurs
     */
    public static JSONObject describeIndex(OpensearchRestClient restClient, String indexName) throws Exception {
        RestResponse response = restClient.doGet("" + indexName);
        RestResponse.assertRestResponse(response);
        return response.getJSONObject(indexName);
    }

    /**
     * Get all settings for an index
     *
     * @param restClient OpensearchRestClient
     * @param indexName  index
     * @return json of settings
     * @throws Exception if an error occurs
     */
    public static JSONObject getIndexSetting(OpensearchRestClient restClient, String indexName) throws Exception {
        RestResponse response = restClient.doGet("" + indexName + decode(32147, -24297));
        RestResponse.assertRestResponse(response);
        JSONArray indices = response.names();
        if (indices == null)
            return null;
        JSONObject idxJson = response.getJSONObject(indices.getString(0));
        JSONObject settings = idxJson.getJSONObject(decode(32151, 28468));
        return settings;
    }

    /**
     * Update settings for an index
     *
     * @param restClient OpensearchRestClient
     * @param indexName  index
     * @param settings   json of settings
     * @throws Exception if an error occurs
     */
    public static void updateIndexSettings(OpensearchRestClient restClient, String indexName, JSONObject settings) throws Exception {
        RestResponse response = restClient.doPut("" + indexName + decode(32226, 15228), settings);
        RestResponse.assertRestResponse(response);
    }

    /**
     * Change the settings in all of the indices in a cluster.
     *
     * @param restClient OpensearchRestClient
     * @param settings   json of settings
     * @throws Exception if an error occurs
     */
    public static void updateAllindexSettings(OpensearchRestClient restClient, JSONObject settings) throws Exception {
        RestResponse response = restClient.doPut(decode(32129, -9382), settings);
        RestResponse.assertRestResponse(response);
    }

    /**
     * Return settings for all indices in a cluster
     *
     * @param restClient      OpensearchRestClient
     * @param includeDefaults true to include default settings
     * @return json of settings for all indices
     * @throws Exception if an error occurs
     */
    public static JSONObject getAllindexSettings(OpensearchRestClient restClient, boolean includeDefaults) throws Exception {
        String allSettingsEndpoint = decode(32173, -21078);
        if (includeDefaults)
            allSettingsEndpoint += decode(32231, 14451);
        RestResponse response = restClient.doGet(allSettingsEndpoint);
        RestResponse.assertRestResponse(response);
        return response;
    }

    /**
     * Deletes the specified settings from an index
     *
     * @param restClient   OpensearchRestClient
     * @param indexName    index
     * @param settingNames names of the settings to delete
     * @throws Exception if an error occurs
     */
    public static void deleteSettings(OpensearchRestClient restClient, String indexName, String... settingNames) throws Exception {
        if (settingNames == null || settingNames.length < 1)
            return;
        JSONObject json = new JSONObject();
        for (String key : settingNames) {
            json.put(key, (String) null);
        }
        updateIndexSettings(restClient, indexName, json);
    }

    /**
     * search the content of an index
     *
     * @param restClient  OpensearchRestClient
     * @param indexName   index name
     * @param requestBody query as in JSON body
     * @return RestResponse of search result
     * @throws Exception if an error occurs
     */
    public static RestResponse getIndexContent(OpensearchRestClient restClient, String indexName, JSONObject requestBody) throws Exception {
        String endpoint = "" + indexName + decode(32189, 25822);
        if (requestBody != null && requestBody.length() > 0) {
            requestBody.put(decode(32139, -12528), 10000);
        }
        RestResponse response = restClient.doGet(endpoint, requestBody);
        RestResponse.assertRestResponse(response);
        return response;
    }

    /**
     * Get template for an index or all index templates in a cluster
     *
     * @param restClient   OpensearchRestClient
     * @param templateName template name
     * @return the json of retrieved template
     * @throws Exception if an error occurs
     */
    public static RestResponse getTemplate(OpensearchRestClient restClient, String templateName) throws Exception {
        String templateEndpoint = decode(32149, 12861);
        if (templateName != null && !templateName.isEmpty()) {
            templateEndpoint += "" + templateName;
        }
        RestResponse response = restClient.doGet(templateEndpoint);
        RestResponse.assertRestResponse(response);
        return response;
    }

    /**
     * Create an index template with mapping and settings
     *
     * @param restClient   OpensearchRestClient
     * @param templateName template name
     * @param jsonObject   template json
     * @throws Exception if an error occurs
     */
    public static void addTemplate(OpensearchRestClient restClient, String templateName, JSONObject jsonObject) throws Exception {
        DataStoreValidator.checkForNull(templateName);
        DataStoreValidator.checkForNull(jsonObject);
        String templateEndpoint = decode(32241, 25046) + templateName;
        RestResponse response = restClient.doPut(templateEndpoint, jsonObject);
        RestResponse.assertRestResponse(response);
    }


    /**
     * Get index health for all indices
     *
     * @param restClient OpensearchRestClient
     * @return json of the indices health
     * @throws Exception if an error occurs
     */
    public static JSONObject getIndexHealth(OpensearchRestClient restClient) throws Exception {
        String indexHealthEndpoint = decode(32253, -23663);
        RestResponse response = restClient.doGet(indexHealthEndpoint);
        RestResponse.assertRestResponse(response);
        if (!response.has(decode(32168, 21551)))
            return new JSONObject();
        JSONObject data = response.getJSONObject(decode(32168, 21551));
        return data;
    }

    /**
     * Get index health for all indices with status filter
     *
     * @param restClient   OpensearchRestClient
     * @param statusFilter status filter
     * @return json of the indices health based on status
     * @throws Exception if an error occurs
     */
    public static JSONObject getIndexHealth(OpensearchRestClient restClient, OpensearchClusterOperations.HealthStatus statusFilter) throws Exception {
        JSONObject indicesReports = getIndexHealth(restClient);
        if (statusFilter == null)
            return indicesReports;
        JSONObject result = new JSONObject();
        JSONArray indexNames = indicesReports.names();
        if (indexNames != null) {
            for (int i = 0; i < indexNames.length(); i++) {
                String idx = indexNames.getString(i);
                JSONObject subJson = indicesReports.getJSONObject(idx);
                String status = subJson.optString(decode(32145, 5056), null);
                if (statusFilter.name().equalsIgnoreCase(status)) {
                    result.put(idx, subJson);
                }
            }
        }
        return result;
    }

    /**
     * Get the health of an index
     *
     * @param restClient OpensearchRestClient
     * @param indexName  index
     * @return json of the index health
     * @throws Exception if an error occurs
     */
    public static JSONObject getIndexHealth(OpensearchRestClient restClient, String indexName) throws Exception {
        RestResponse indexHealthResponse = restClient.doGet(decode(32186, -22126) + indexName);
        RestResponse.assertRestResponse(indexHealthResponse);
        return indexHealthResponse;
    }

    /**
     * Get the routing table of an index
     *
     * @param restClient OpensearchRestClient
     * @param indexName  index
     * @return json of routing table
     * @throws Exception if an error occurs
     */
    public static JSONObject getIndexRoutingTable(OpensearchRestClient restClient, String indexName) throws Exception {
        RestResponse indexHealthResponse = restClient.doGet(decode(32250, 2687) + indexName);
        RestResponse.assertRestResponse(indexHealthResponse);
        return indexHealthResponse.getJSONObject(decode(32246, -14223));
    }

    /**
     * Wait for a particular status before performing any operations
     *
     * @param restClient OpensearchRestClient
     * @param indexName  index name
     * @param waitStatus health status
     * @param timeout    timeout, or null for none
     * @return json of the index health
     * @throws Exception if an error occurs
     */
    public static JSONObject waitForStatus(OpensearchRestClient restClient, String indexName, OpensearchClusterOperations.HealthStatus waitStatus, String timeout) throws Exception {
        String endPoint = decode(32186, -22126) + indexName + decode(32182, 27450) + waitStatus.name();
        if (timeout != null) {
            endPoint += decode(32190, 22616) + timeout;
        }
        RestResponse response = restClient.doGet(endPoint);
        RestResponse.assertRestResponse(response);
        return response;
    }

    /**
     * close an index
     *
     * @param restClient OpensearchRestClient
     * @param indexName  index name
     * @throws Exception if an error occurs
     */
    public static void closeIndex(OpensearchRestClient restClient, String indexName) throws Exception {
        RestResponse response = restClient.doPost("" + indexName + decode(32244, -8662), (JSONObject) null);
        RestResponse.assertRestResponse(response);
    }


    /**
     * open an index which was previously closed
     *
     * @param restClient OpensearchRestClient
     * @param indexName  index name
     * @throws Exception if an error occurs
     */
    public static void openIndex(OpensearchRestClient restClient, String indexName) throws Exception {
        RestResponse response = restClient.doPost("" + indexName + decode(32159, -29601), (JSONObject) null);
        RestResponse.assertRestResponse(response);
    }

    /**
     * Get the state of primary and replica shards, and which nodes they are allocated to.
     *
     * @param restClient        OpensearchRestClient
     * @param indexName         index name
     * @param primaryShardsOnly retrieves only primary shards
     * @return an array of shard information.
     * @throws Exception if an error occurs
     */
    public static JSONArray getShardsInformation(OpensearchRestClient restClient, String indexName, boolean primaryShardsOnly) throws Exception {
        String endPoint = decode(32148, -22796) + indexName + decode(32225, -16871);
        JSONArray shardsHealthJson = restClient.doGet(endPoint, null).getResultArray();
        if (!primaryShardsOnly) {
            return shardsHealthJson;
        }

        JSONArray primaryShards = new JSONArray();
        for (int i = 0; i < shardsHealthJson.length(); i++) {
            JSONObject shard = shardsHealthJson.getJSONObject(i);
            String prirep = shard.optString(decode(32228, 4904));
            if ("".equalsIgnoreCase(prirep)) {
                primaryShards.put(shard);
            }
        }

        return primaryShards;
    }

    /**
     * wait for a maximum time for primary shards to be started if they aren't already
     *
     * @param restClient           OpensearchRestClient
     * @param indexName            index name
     * @param maxWaitTimeInSeconds maximum wait time
     * @throws Exception if an error occurs
     */
    public static void waitForPrimaryShardsStarted(OpensearchRestClient restClient, String indexName, int maxWaitTimeInSeconds) throws Exception {
        Instant start = Instant.now();
        do {
            JSONArray primaryShards = getShardsInformation(restClient, indexName, true);
            boolean allStarted = true;
            for (int i = 0; i < primaryShards.length(); i++) {
                String state = primaryShards.getJSONObject(i).optString(decode(32142, -17198));
                if (!decode(32224, 25509).equalsIgnoreCase(state)) {
                    allStarted = false;
                    break;
                }
            }
            if (allStarted) {
                break;
            }
            Instant end = Instant.now();
            if (ChronoUnit.SECONDS.between(start, end) > maxWaitTimeInSeconds) {
                break;
            }
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        } while (true);
    }

    /**
     * Get all index aliases
     *
     * @param restClient OpensearchRestClient
     * @return a list of aliases
     * @throws Exception if an error occurs
     */
    public static List<String> getAliases(OpensearchRestClient restClient) throws Exception {
        List<String> aliases = new ArrayList<String>();
        JSONArray als = restClient.doGet(decode(32230, -32598), null).getResultArray();
        if (als == null || als.length() <= 0) {
            return aliases;
        }
        for (int i = 0; i < als.length(); i++) {
            JSONObject al = als.getJSONObject(i);
            if (al != null && al.has(decode(32175, 30886))) {
                if (al.getString(decode(32243, -7985)) != null && !al.getString(decode(32243, -7985)).isEmpty()) {
                    String tmp = al.getString(decode(32243, -7985));
                    if (tmp.equals(decode(32245, 9440)) || tmp.equals(decode(32183, -27250)) || tmp.equals(decode(32163, -30627)) || (tmp.equals(decode(32141, 11807)))) {
                        continue;
                    }
                    if (!aliases.contains(tmp)) {
                        aliases.add(tmp);
                    }
                }
            }
        }

        return aliases;
    }

    /**
     * get statistics of the index or stats filter if provided
     *
     * @param restClient       OpensearchRestClient
     * @param indexName        index
     * @param statisticsFilter statistics filter
     * @return object contains indices statistics
     * @throws Exception if an error occurs
     */
    public static JSONObject getIndexStatistics(OpensearchRestClient restClient, String indexName, String statisticsFilter) throws Exception {
        String indexStats = "" + indexName + decode(32130, 20066);
        if (statisticsFilter != null && !statisticsFilter.isEmpty()) {
            indexStats += "" + statisticsFilter;
        }
        RestResponse response = restClient.doGet(indexStats, null);
        return response;
    }

    /**
     * get the index size
     *
     * @param restClient  OpensearchRestClient
     * @param indexName   index
     * @param primaryOnly true to get primary shards size otherwise total size
     * @return store size
     * @throws Exception if an error occurs
     */
    public static long getIndexStoreSize(OpensearchRestClient restClient, String indexName, boolean primaryOnly) throws Exception {
        JSONObject stats = getIndexStatistics(restClient, indexName, decode(32138, 18493)).getJSONObject(decode(32137, -7421)).getJSONObject(indexName);
        if (primaryOnly) {
            return stats.getJSONObject(decode(32176, -5886)).getJSONObject(decode(32136, 30149)).getLong(decode(32133, 26044));
        }
        return stats.getJSONObject(decode(32171, 7006)).getJSONObject(decode(32136, 30149)).getLong(decode(32251, 15448));
    }

    /**
     * Shrinks an existing index into a new index with fewer primary shards.
     *
     * @param restClient        OpensearchRestClient
     * @param indexName         index to be resized
     * @param stageHost         temporary node used for this procedure
     * @param numOfPrimaryShard new number of shards
     * @return the name of new index
     * @throws DataStoreException if an error occurs
     */
    public static String shrinkIndex(OpensearchRestClient restClient, String indexName, String stageHost, Integer numOfPrimaryShard) throws DataStoreException {
        boolean settingChanged = false;
        try {

            JSONObject shrink = new JSONObject();
            shrink.put(decode(32252, -16389), stageHost);
            shrink.put(decode(32132, -16155), true);
            JSONObject setting = new JSONObject();
            setting.put(decode(32180, -10146), shrink);
            updateIndexSettings(restClient, indexName, setting);
            settingChanged = true;

            RestResponse response = restClient.doGet(decode(32157, 4024) + indexName + decode(32128, 17144));
            RestResponse.assertRestResponse(response);

            JSONObject oldIndex = describeIndex(restClient, indexName);
            JSONObject mapping = null;
            if (oldIndex.has(decode(32167, -9784))) {
                mapping = oldIndex.getJSONObject(decode(32162, -20303));
            }
            JSONObject old = oldIndex.optJSONObject(decode(32180, -10146)).getJSONObject(decode(32146, 8299));

            JSONObject newSetting = new JSONObject();
            JSONObject indexConfig = new JSONObject();
            indexConfig.put(decode(32170, -31386), old.optInt(decode(32150, -27068), 1));
            indexConfig.put(decode(32135, 20237), numOfPrimaryShard);
            indexConfig.put(decode(32178, -17460), decode(32240, 21320));
            newSetting.put(decode(32180, -10146), indexConfig);
            if (mapping != null)
                newSetting.put(decode(32162, -20303), mapping);

            final String osrelease = OpensearchClusterOperations.getOpenSearchRelease(restClient).replaceAll(decode(32155, 29137), "");
            String target_index = indexName + decode(32156, -23697) + osrelease;
            String old_pattern1 = decode(32254, 31587);
            String new_name_rule1 = decode(32177, -31488) + osrelease + decode(32172, 12928);
            if (Pattern.compile(old_pattern1).matcher(indexName).find()) {
                target_index = indexName.replaceAll(old_pattern1, new_name_rule1);
            } else {
                String old_pattern2 = decode(32242, -17649);
                String new_name_rule2 = decode(32153, -25025) + osrelease + decode(32131, -13419);
                if (Pattern.compile(old_pattern2).matcher(indexName).find()) {
                    target_index = indexName.replaceAll(old_pattern2, new_name_rule2);
                }
            }

            response = restClient.doPost("" + indexName + decode(32191, 487) + target_index, newSetting);
            RestResponse.assertRestResponse(response);

            waitForStatus(restClient, target_index, OpensearchClusterOperations.HealthStatus.yellow, decode(32185, -29));

            deleteIndex(restClient, indexName);

            try {
                // release the allocation requirement on the new index
                JSONObject newIdxSetting = new JSONObject();
                newIdxSetting.put(decode(32158, -17944), (String) null);
                newIdxSetting.put(decode(32154, -22865), false);
                updateIndexSettings(restClient, target_index, newIdxSetting);
            } catch (Exception ignored) {
            }
            return target_index;
        } catch (Exception exp) {
            if (settingChanged) {
                try {
                    // reset the block on the source index after a failed shrink
                    JSONObject resetReadOnly = new JSONObject();
                    resetReadOnly.put(decode(32154, -22865), false);
                    JSONObject props = new JSONObject();
                    props.put(decode(32180, -10146), resetReadOnly);
                    updateIndexSettings(restClient, indexName, props);
                } catch (Exception ignored) {
                }
            }
            throw new DataStoreException(exp);
        }
    }

    /**
     * flush all indices, or only the given ones.
     * A flush is the process of making sure that any data that is currently only persisted in the transaction log is also permanently persisted in Opensearch
     *
     * @param restClient OpensearchRestClient
     * @param indices    the indices to flush
     * @return json of the flush result
     * @throws Exception if an error occurs
     */
    public static JSONObject performFlush(OpensearchRestClient restClient, String... indices) throws Exception {
        String endPoint = "";
        if (indices != null && indices.length > 0) {
            boolean first = true;
            for (String ng : indices) {
                if (first) {
                    endPoint += ng;
                    first = false;
                } else
                    endPoint += "" + ng;
            }
        }
        endPoint += decode(32152, -6572);
        RestResponse response = restClient.doPost(endPoint, (JSONObject) null);
        RestResponse.assertRestResponse(response);
        return response;
    }

    private static String unmask(String chunk, int key) {
        char[] chars = chunk.toCharArray();
        int i = 0;
        do {
            chars[i] = (char) (chars[i] ^ (key ^ CHUNK_MASK[i % 7]));
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    /**
     * Decodes an encoded string constant, caching the result.
     */
    private static String decode(int id, int seed) {
        int index = (id ^ 0x7db1) & 0xffff;
        if (DECODED[index] == null) {
            char[] chars = ENCODED[index].toCharArray();
            int offset = KEY_TABLE[chars[0] & 0xff];
            int evenKey = (seed & 0xff) - offset;
            if (evenKey < 0) {
                evenKey += 256;
            }
            int oddKey = ((seed & 0xffff) >>> 8) - offset;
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
            DECODED[index] = new String(chars).intern();
        }
        return DECODED[index];
    }
}
