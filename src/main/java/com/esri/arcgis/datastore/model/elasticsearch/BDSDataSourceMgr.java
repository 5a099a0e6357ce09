package com.esri.arcgis.datastore.model.elasticsearch;

import com.esri.arcgis.bds.BDSClient;
import com.esri.arcgis.bds.ConnectionInfo;
import com.esri.arcgis.bds.DataSource;
import com.esri.arcgis.bds.RollingIndexStrategy;
import com.esri.arcgis.bds.elastic.HttpBDSClientFactory;
import com.esri.arcgis.datastore.common.AdminProperties;
import com.esri.arcgis.datastore.common.DataStoreException;
import com.esri.arcgis.datastore.common.DataStoreLogCode;
import com.esri.arcgis.datastore.model.logging.DataStoreLogHelper;
import com.esri.arcgis.datastore.util.Utilities;
import com.esri.arcgis.datastore.util.httpclient.RestResponse;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Manages BDS data sources and their system indices.
 */
public class BDSDataSourceMgr {

    public static final String ESRI_DS_DATA_PREFIX;

    public static final String ESRI_DS_OID_INDEX;

    public static final String ESRI_DS_METADATA_INDEX;

    public static final String ESRI_CENTRAL_METADATA_RELEASE;

    ConnectionInfo connectionInfo = null;

    BDSClient bdsClient = null;

    private Logger logger = DataStoreLogHelper.getAdminLogger();

    public BDSDataSourceMgr(ConnectionInfo bdsConnectionInfo) {
        connectionInfo = bdsConnectionInfo;
        bdsClient = HttpBDSClientFactory.getClient(connectionInfo);
    }

    //get all BDS data sources
    public DataSource[] getDataSources(){
        return bdsClient.getDataSources();
    }

    //get the rollingIndexStrategy of all BDS data sources
    public HashMap<String, String> getRollingIndexStrategies() {
        HashMap<String, String> dsToRollingIndexStrategy = new HashMap<String, String>();
        for (DataSource ds : bdsClient.getDataSources()) {
            dsToRollingIndexStrategy.put(ds.getName(), ((String)ds.getProperties().getOrDefault(
                    decodeString(12637, 25163), decodeString(12547, 13189))));
        }
        return dsToRollingIndexStrategy;
    }

    //get the current rolling index name
    public static String getCurrentRollingIndexName(String indexPrefix, String rollingIndexStrategy) {
        DateTimeFormatter formatter = null;
        RollingIndexStrategy currentRollingIndexStrategy = RollingIndexStrategy.getRollingIndexStrategy(rollingIndexStrategy);
        switch (currentRollingIndexStrategy) {
            case Hourly:
                formatter = DateTimeFormatter.ofPattern(decodeString(12591, -21546));
                break;
            case Daily:
                formatter = DateTimeFormatter.ofPattern(decodeString(12566, 32196));
                break;
            case Monthly:
                formatter = DateTimeFormatter.ofPattern(decodeString(12621, 1718));
                break;
            case Yearly:
                formatter = DateTimeFormatter.ofPattern(decodeString(12604, 14554));
                break;
            case Decade:
                formatter = DateTimeFormatter.ofPattern(decodeString(12604, 14554));
                break;
            case Century:
                formatter = DateTimeFormatter.ofPattern(decodeString(12766, -386));
                break;
            default:
                formatter = null;
                break;
        }
        if (formatter != null) {
            ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
            String now_str = now.format(formatter);
            if (currentRollingIndexStrategy.equals(RollingIndexStrategy.Century)) {
                now_str = now_str.substring(0, 2);
            } else if (currentRollingIndexStrategy.equals(RollingIndexStrategy.Decade)) {
                now_str = now_str.substring(0, 3);
            }
            indexPrefix += "" + now_str;
        }
        return indexPrefix;
    }

    public Map<String, String> getCurrentRollingIndices() {
        Map<String, String> currentRollingIdxMap = new HashMap<String, String>();
        for (DataSource dataSource : bdsClient.getDataSources()) {
            Map<String, Object> dataSourceProps = dataSource.getProperties();
            String currentRollingIndexName = getCurrentRollingIndexName(
                    (String) dataSourceProps.getOrDefault(decodeString(12648, 18121), dataSource.getName()),
                    (String) dataSourceProps.getOrDefault(decodeString(12637, 25163), decodeString(12765, 12248))
            );
            currentRollingIdxMap.put(dataSource.getName(), currentRollingIndexName);
        }
        return currentRollingIdxMap;
    }

    //get the index prefix of all BDS data sources
    public Map<String, String> getIndexPrefix() {
        Map<String, String> idxMap = new HashMap<String, String>();
        DataSource[] dataSources = bdsClient.getDataSources();
        for (DataSource dataSource : dataSources) {
            String indexPrefix = (String) dataSource.getProperties().getOrDefault(decodeString(12648, 18121), dataSource.getName());
            idxMap.put(dataSource.getName(), indexPrefix);
        }
        return idxMap;
    }

    //check if an index name is contained in the currentRollingIndexNames set
    public static boolean isCurrentRollingIndex(String indexName, Collection<String> currentRollingIndexNames) {
        for (String currentRollingIndexName : currentRollingIndexNames) {
            if (indexName.equals(currentRollingIndexName)) {
                return true;
            }
            // match the index name after rewriting it with the pattern
            String indexPattern = decodeString(12646, -15301);
            String replacement = decodeString(12622, -25129);
            Pattern pattern = Pattern.compile(indexPattern);
            Matcher matcher = pattern.matcher(indexName);
            if (matcher.find()) {
                String replacedIndexName = indexName.replaceAll(indexPattern, replacement);
                if (replacedIndexName.equals(currentRollingIndexName)) {
                    return true;
                }
            }
        }
        return false;
    }

    // get all indices of all BDS data sources
    public JSONObject listAllIndices(){
        JSONObject allDataSrcs = new JSONObject();
        for (DataSource ds : bdsClient.getDataSources()) {
            JSONArray dataSrcIndices = new JSONArray();
            String[] indexNames = ds.indices();
            if (indexNames != null) {
                for (String indexName : indexNames){
                    dataSrcIndices.put(indexName);
                }
            }
            allDataSrcs.put(ds.getName(), dataSrcIndices);
        }
        return allDataSrcs;
    }

    // create OID and metadata index for BDS
    public void createBDSSystemIndices(){
        bdsClient.createMetadataSystemIndex();
        bdsClient.createOidSystemIndex();
    }

    // list prior-107 BDS base indexes
    protected static List<String> listPrior107BDSBaseIndexes(ElasticsearchRestClient bdsHttpClient) throws DataStoreException {
        List<String> indices = new ArrayList<String>();
        String url = decodeString(12624, -18330);
        try {
            RestResponse resp = bdsHttpClient.doGet(url);
            if (resp.length() == 0) return indices;
            JSONArray indexNames = resp.names();
            if (indexNames == null) return indices;
            for (int i=0; i<indexNames.length(); i++) {
                indices.add(indexNames.getString(i));
            }
        } catch (Exception e) {
            throw new DataStoreException(e);
        }
        return indices;
    }

    // check if a metadata index is a full Prior107 base index
    protected static boolean isPrior107BDSBaseIndex(ElasticsearchRestClient bdsHttpClient, String indexName, String metadataTypeName) {
        // check if metadata index type exists
        String checkIfMetadataTypeExistUrl = "" + indexName + decodeString(12662, -8648) + metadataTypeName;
        try {
            RestResponse checkMetadataTypeResp = bdsHttpClient.doGet(checkIfMetadataTypeExistUrl);
            if (checkMetadataTypeResp.length() == 0) return false;
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    // check creation version of certain elasticsearch index
    public static String getIndexCreatedVersion(ElasticsearchRestClient bdsHttpClient, String indexName) throws DataStoreException {
        String url = "" + indexName + decodeString(12756, -13414);
        try {
            RestResponse resp = bdsHttpClient.doGet(url);
            if (resp.length() == 0) return null;

            JSONObject indexJson = resp.getJSONObject(indexName);
            if (indexJson == null) return null;

            JSONObject settingsJson = indexJson.getJSONObject(decodeString(12663, -31381));
            if (settingsJson == null) return null;

            JSONObject versionCreateJsonObj = settingsJson.getJSONObject(decodeString(12544, -23518)).getJSONObject(decodeString(12576, -21110));
            if (versionCreateJsonObj == null) return null;

            String versionCreate = versionCreateJsonObj.optString(decodeString(12617, -9817), null);
            return ElasticsearchUtil.formatNumberVersion(versionCreate);
        } catch (Exception e) {
            throw new DataStoreException(e);
        }
    }

    // get metadata index type name by index creation version
    public static String getBDSMetadataTypeName(String idxCreateVersion) {
        boolean isOlderVersion = Utilities.compareVersionString(idxCreateVersion, decodeString(12545, -29581)) < 0;
        String metadataTypeName = isOlderVersion ? decodeString(12761, 25502) : decodeString(12575, -26737);
        return metadataTypeName;
    }

    // get object id generator version of a prior-107 BDS base index
    public static Long getBDSObjectIDGeneratorVerForPrior107BaseIndex(ElasticsearchRestClient bdsHttpClient, String indexName, String metadataTypeName) throws DataStoreException {
        // check if metadata index type exists
        if (!isPrior107BDSBaseIndex(bdsHttpClient, indexName, metadataTypeName)) return null;
        String oidGenVerDocID = "" + indexName + "" + metadataTypeName + "" + decodeString(12640, 9088);
        try {
            RestResponse oidVerDocResp = bdsHttpClient.doGet(oidGenVerDocID);
            if (oidVerDocResp.length() == 0) return null;
            if (!oidVerDocResp.has(decodeString(12568, -2270))) return null;
            return oidVerDocResp.getLong(decodeString(12568, -2270));
        } catch (Exception e) {
            throw new DataStoreException(e);
        }
    }

    // set object id generator version of a prior-107 BDS base index
    public static void setBDSObjectIDGeneratorVerForPrior107BaseIndex(ElasticsearchRestClient bdsHttpClient, String indexName, String metadataTypeName, Long verNum) throws DataStoreException {
        // check if metadata index type exists
        if (!isPrior107BDSBaseIndex(bdsHttpClient, indexName, metadataTypeName)) return;
        try {
            // get current object id generator version
            Long currentOidVersion = getBDSObjectIDGeneratorVerForPrior107BaseIndex(bdsHttpClient, indexName, metadataTypeName);
            if (currentOidVersion == null) currentOidVersion = 1L;

            String oidGenVerDocID = "" + indexName + "" + metadataTypeName + "" + decodeString(12633, 16662) + decodeString(12585, 4885);
            JSONObject docJson = new JSONObject();
            docJson.put(decodeString(12625, 842), UUID.randomUUID().toString());
            JSONObject body = new JSONObject();
            body.put(decodeString(12561, 21163), docJson);

            // forcefully increment version
            for (long i=currentOidVersion; i<verNum; i++) {
                bdsHttpClient.doPost(oidGenVerDocID, body);
                try {Thread.sleep(2000);} catch (Exception e) {}
            }

            try {
                String refreshIndexUrl = "" + indexName + decodeString(12603, 15331);
                bdsHttpClient.doPost(refreshIndexUrl, (JSONObject)null);
            } catch (Exception e) {}
        } catch (Exception e) {
            throw new DataStoreException(e);
        }
    }

    // get next object_id of a prior-107 BDS base index
    public static Long getBDSNextObjectIDForPrior107BaseIndex(ElasticsearchRestClient bdsHttpClient, String indexName, String metadataTypeName) throws DataStoreException {
        Long currentOidVersion = getBDSObjectIDGeneratorVerForPrior107BaseIndex(bdsHttpClient, indexName, metadataTypeName);
        if (currentOidVersion == null) return null;

        String metadataDocUrl = "" + indexName + "" + metadataTypeName + "" + decodeString(12635, 5515);
        try {
            RestResponse oidVerDocResp = bdsHttpClient.doGet(metadataDocUrl);
            if (oidVerDocResp.length() == 0) return null;

            JSONObject indexConfigJson = oidVerDocResp.getJSONObject(decodeString(12583, 5131));
            if (indexConfigJson == null) return null;

            Long baseOID = null;
            Long objectIDBlockSize = null;
            if (indexConfigJson.has(decodeString(12608, 17525))){
                baseOID = indexConfigJson.getLong(decodeString(12608, 17525));
            }
            if (indexConfigJson.has(decodeString(12666, 23564))){
                objectIDBlockSize = indexConfigJson.getLong(decodeString(12759, -14926));
            }

            if (baseOID != null && objectIDBlockSize != null) {
                return baseOID + (currentOidVersion * objectIDBlockSize);
            } else {
                String dataIndexName = null;
                String oidField = null;

                if (indexConfigJson.has(decodeString(12623, 25277))){
                    oidField = indexConfigJson.getString(decodeString(12664, -32426));
                } else if (indexConfigJson.has(decodeString(12546, 3758))){
                    oidField = indexConfigJson.getString(decodeString(12546, 3758));
                }

                if (indexConfigJson.has(decodeString(12671, -1716))){
                    dataIndexName = indexConfigJson.getString(decodeString(12645, -3085));
                } else if (indexConfigJson.has(decodeString(12581, -30501))){
                    dataIndexName = indexConfigJson.getString(decodeString(12581, -30501));
                }

                if (oidField != null && dataIndexName != null) {
                    Long currentMaxOID = getMaxOID(bdsHttpClient, dataIndexName, oidField);
                    if (currentMaxOID != null) {
                        return currentMaxOID;
                    }
                }

                // else return null
                return null;
            }
        } catch (Exception e) {
            throw new DataStoreException(e);
        }
    }

    public static void setBDSObjectIDGeneratorSeedForPrior107BaseIndex(ElasticsearchRestClient bdsHttpClient, String indexName, String metadataTypeName, Long seed) throws DataStoreException {
        // check if metadata index type exists
        if (!isPrior107BDSBaseIndex(bdsHttpClient, indexName, metadataTypeName)) return;
        try {
            String oidGenVerDocID = "" + indexName + "" + metadataTypeName + "" + decodeString(12650, 32222) + decodeString(12602, 12915);
            JSONObject seedVersionJson = new JSONObject();
            seedVersionJson.put(decodeString(12592, 14723), seed);
            JSONObject jsonBodyObj = new JSONObject();
            jsonBodyObj.put(decodeString(12612, 14757), seedVersionJson);
            RestResponse.assertRestResponse(bdsHttpClient.doPost(oidGenVerDocID, jsonBodyObj));

            try {
                String refreshIndexUrl = "" + indexName + decodeString(12587, -15478);
                bdsHttpClient.doPost(refreshIndexUrl, (JSONObject)null);
            } catch (Exception e) {}
        } catch (Exception e) {
            throw new DataStoreException(e);
        }
    }

    // set object id generator seed of post-107 data sources in the destination metadata index
    public static void setBDSObjectIDGeneratorSeedForPost107BaseIndex(ElasticsearchRestClient srcBdsHttpClient, String srcMetadataIdx, String srcOIDIdx, ElasticsearchRestClient destBdsHttpClient, String destMetadataIdx) throws Exception {
        String[] dsGUIDs = ElasticsearchIndexOperations.listAllDocIDs(srcBdsHttpClient, srcMetadataIdx, decodeString(12551, 31138));
        if (dsGUIDs == null) return;
        for (String dsGUID: dsGUIDs) {
            Long nextObjectID = getBDSNextObjectIDForPost107DataSource(srcBdsHttpClient, srcMetadataIdx, srcOIDIdx, dsGUID);
            if (nextObjectID != null) {
                String oidGenSeedUrl = "" + destMetadataIdx + decodeString(12598, -9500) + dsGUID + decodeString(12767, 5641);
                JSONObject seedVersionJson = new JSONObject();
                seedVersionJson.put(decodeString(12619, 4838), nextObjectID);
                JSONObject jsonBodyObj = new JSONObject();
                jsonBodyObj.put(decodeString(12612, 14757), seedVersionJson);
                RestResponse.assertRestResponse(destBdsHttpClient.doPost(oidGenSeedUrl, jsonBodyObj));
            }
        }
    }

    // get next object id of a post-107 BDS data source
    public static Long getBDSNextObjectIDForPost107DataSource(ElasticsearchRestClient srcBdsHttpClient, String srcMetadataIdx, String srcOIDIdx, String datasourceGUID) throws DataStoreException {
        Long objectIDSeedVersion = null;
        String oidGenSeedUrl = "" + srcOIDIdx + decodeString(12573, 22340) + datasourceGUID;
        try {
            RestResponse resp = srcBdsHttpClient.doGet(oidGenSeedUrl);
            if (resp.length() == 0) return null;
            if (resp.has(decodeString(12599, 31010))) {
                objectIDSeedVersion = resp.getLong(decodeString(12568, -2270));
            }
        } catch (Exception e) {
            throw new DataStoreException(e);
        }

        if (objectIDSeedVersion == null) return null;

        String metadataDocUrl = "" + srcMetadataIdx + decodeString(12598, -9500) + datasourceGUID;
        try {
            RestResponse metadataDocResp = srcBdsHttpClient.doGet(metadataDocUrl);
            if (metadataDocResp.length() == 0) return null;

            JSONObject sourceDoc = metadataDocResp.getJSONObject(decodeString(12665, -7974));
            if (sourceDoc == null) return null;

            Long baseOID = null;
            Long objectIDBlockSize = null;

            if (sourceDoc.has(decodeString(12641, -14255))){
                baseOID = sourceDoc.getLong(decodeString(12619, 4838));
            }
            if (sourceDoc.has(decodeString(12557, -8053))){
                objectIDBlockSize = sourceDoc.getLong(decodeString(12661, 22709));
            }
            if (baseOID != null && objectIDBlockSize != null){
                return baseOID + (objectIDSeedVersion * objectIDBlockSize);
            }
            return null;
        } catch (Exception e) {
            throw new DataStoreException(e);
        }
    }

    public int updateAllIndexNamePrefixToLatestELSVer() {
        int updateError = 0;

        String elsVersion = AdminProperties.get(decodeString(12596, -18499));
        DataSource[] dataSources = bdsClient.getDataSources();
        if (dataSources.length > 0) logger.debug(decodeString(12549, -5615));

        for (DataSource dataSource: dataSources){
            String dsName = dataSource.getName();
            String idxIdPrefix = ((String)dataSource.getProperties().getOrDefault(decodeString(12648, 18121), null));
            if ( idxIdPrefix == null || idxIdPrefix.isEmpty() ) continue;
            String updatedIdxIdPrefix = BDSReindexer.generateTargetIndexName(idxIdPrefix, elsVersion, false);
            if (!idxIdPrefix.equalsIgnoreCase(updatedIdxIdPrefix)){
                logger.debug(decodeString(12584, 24732) + dsName);
                logger.debug(decodeString(12626, 29386) + updatedIdxIdPrefix);
            }else{
                continue;
            }

            if (bdsClient.renameMainIndex(dsName, updatedIdxIdPrefix).hasFailed()) {
                updateError += 1;
                logger.log(Level.WARNING, DataStoreLogCode.ELS_UPGRADE_POST_UPGRADE_FAILED, new String[]{
                        decodeString(12628, -26557) + dsName
                });
            }
        }
        return updateError;
    }

    // add time stamp field to the index mapping types
    public static void addTimeStampField(ElasticsearchRestClient bdsHttpClient, String indexName) throws Exception {
        RestResponse getIndexSchemaResp =
                bdsHttpClient.doGet("" + indexName);
        RestResponse.assertRestResponse(getIndexSchemaResp);
        JSONObject indexJson = getIndexSchemaResp.getJSONObject(indexName);
        boolean isSchemaUpdateNeeded = false;
        HashMap<String, Object> updatedTypes = new HashMap<String, Object>();

        if (indexJson.has(decodeString(12560, 22519))) {
            JSONArray entryNames = indexJson.getJSONObject(decodeString(12560, 22519)).names();
            if (entryNames != null) {
                for (int i=0; i<entryNames.length(); i++) {
                    if (entryNames.get(i).equals(decodeString(12593, -19183))) continue;
                    if (!indexJson.getJSONObject(decodeString(12560, 22519)).getJSONObject(entryNames.getString(i)).has(decodeString(12652, 21054)))
                        continue;
                    JSONObject typeFields = indexJson.getJSONObject(decodeString(12560, 22519)).getJSONObject(entryNames.getString(i)).getJSONObject(decodeString(12652, 21054));
                    if (!typeFields.has(decodeString(12552, 12351))) {
                        JSONObject timestampField = new JSONObject();
                        timestampField.put(decodeString(12553, 14833), decodeString(12760, 935));
                        timestampField.put(decodeString(12601, 25837), decodeString(12605, 4372));
                        timestampField.put(decodeString(12764, -9778), false);
                        typeFields.put(decodeString(12570, 8860), timestampField);
                        isSchemaUpdateNeeded = true;
                        updatedTypes.put(entryNames.getString(i), typeFields);
                    }
                }
            }
        }

        if (isSchemaUpdateNeeded && updatedTypes.size() > 0) {
            for (String typeName: updatedTypes.keySet()) {
                String addNewPropertyToMappingUrl = "" + indexName + decodeString(12647, 5168) + typeName;
                JSONObject updateMappingSchemaPayload = new JSONObject();
                updateMappingSchemaPayload.put(decodeString(12652, 21054), updatedTypes.get(typeName));
                RestResponse.assertRestResponse(bdsHttpClient.doPut(addNewPropertyToMappingUrl, updateMappingSchemaPayload));
            }
        }
    }

    // get largest object id of a given data source
    public static Long getMaxOID(ElasticsearchRestClient bdsHttpClient, String indexName, String oidCol) throws DataStoreException {

        String bdsNextObjectIDPayloadBeforeOidFieldName = decodeString(12609, -14371);
        String bdsNextObjectIDPayloadAfterOidFieldName = decodeString(12569, 12567);

        String bdsNextObjectIDPayload = bdsNextObjectIDPayloadBeforeOidFieldName + oidCol + bdsNextObjectIDPayloadAfterOidFieldName;
        JSONObject body = new JSONObject(bdsNextObjectIDPayload);
        String bdsNextObjectIDQuery = "" + indexName + decodeString(12659, -4908);
        try {
            RestResponse resp = bdsHttpClient.doPost(bdsNextObjectIDQuery, body);
            RestResponse.assertRestResponse(resp);
            if (!resp.has(decodeString(12579, 28914))) return null;
            if (!resp.getJSONObject(decodeString(12757, 18254)).has(decodeString(12643, 17596))) return null;
            long nextObjectID = (long)(resp.getJSONObject(decodeString(12757, 18254)).getJSONObject(decodeString(12669, -2370)).getDouble(decodeString(12559, 24297)));
            return nextObjectID;
        } catch (Exception e) {
            throw new DataStoreException(e);
        }
    }

    public static void createMetadataCatalogIndex(
            ElasticsearchRestClient bdsHttpClient, String esVersion,
            String indexName, int numOfPrimaryShard, int numOfReplica) throws Exception {
        if (esVersion == null || esVersion.isEmpty()) {
            esVersion = ElasticsearchClusterOperations.getElsRelease(bdsHttpClient);
        }

        JSONObject catalogProperties = new JSONObject();
        catalogProperties.put(decodeString(12632, -18134), new JSONObject().put(decodeString(12667, -8952), decodeString(12762, -12123)));
        catalogProperties.put(decodeString(12629, 7764), new JSONObject().put(decodeString(12553, 14833), decodeString(12618, -10079)));
        catalogProperties.put(decodeString(12642, -26760), new JSONObject().put(decodeString(12553, 14833), decodeString(12618, -10079)));
        catalogProperties.put(decodeString(12580, -22249), new JSONObject().put(decodeString(12553, 14833), decodeString(12618, -10079)));
        catalogProperties.put(decodeString(12613, -17615), new JSONObject().put(decodeString(12553, 14833), decodeString(12618, -10079)));
        catalogProperties.put(decodeString(12572, 25095), new JSONObject().put(decodeString(12553, 14833), decodeString(12618, -10079)));
        catalogProperties.put(decodeString(12589, -3259), new JSONObject().put(decodeString(12553, 14833), decodeString(12618, -10079)));
        catalogProperties.put(decodeString(12590, 2768), new JSONObject().put(decodeString(12553, 14833), decodeString(12618, -10079)));
        catalogProperties.put(decodeString(12600, 3452), new JSONObject().put(decodeString(12553, 14833), decodeString(12618, -10079)));
        catalogProperties.put(decodeString(12594, 6060), new JSONObject().put(decodeString(12553, 14833), decodeString(12618, -10079)));
        catalogProperties.put(decodeString(12654, -17817), new JSONObject().put(decodeString(12553, 14833), decodeString(12618, -10079)));
        catalogProperties.put(decodeString(12586, 12694), new JSONObject().put(decodeString(12553, 14833), decodeString(12618, -10079)));
        catalogProperties.put(decodeString(12634, 8069), new JSONObject().put(decodeString(12553, 14833), decodeString(12618, -10079)));
        catalogProperties.put(decodeString(12554, -18106), new JSONObject().put(decodeString(12553, 14833), decodeString(12618, -10079)));
        catalogProperties.put(decodeString(12627, -29460), new JSONObject().put(decodeString(12553, 14833), decodeString(12618, -10079)));
        catalogProperties.put(decodeString(12658, 5976), new JSONObject().put(decodeString(12553, 14833), decodeString(12618, -10079)));
        catalogProperties.put(decodeString(12660, -30850), new JSONObject().put(decodeString(12553, 14833), decodeString(12618, -10079)));
        catalogProperties.put(decodeString(12620, 6705), new JSONObject().put(decodeString(12553, 14833), decodeString(12618, -10079)));
        catalogProperties.put(decodeString(12758, 20692), new JSONObject().put(decodeString(12553, 14833), decodeString(12618, -10079)));
        catalogProperties.put(decodeString(12562, -26665), new JSONObject().put(decodeString(12553, 14833), decodeString(12618, -10079)));
        catalogProperties.put(decodeString(12614, -29099), new JSONObject().put(decodeString(12553, 14833), decodeString(12618, -10079)));
        catalogProperties.put(decodeString(12661, 22709), new JSONObject().put(decodeString(12553, 14833), decodeString(12618, -10079)));
        catalogProperties.put(decodeString(12556, 6930), new JSONObject().put(decodeString(12553, 14833), decodeString(12618, -10079)));
        catalogProperties.put(decodeString(12619, 4838), new JSONObject().put(decodeString(12553, 14833), decodeString(12618, -10079)));
        catalogProperties.put(decodeString(12630, -10893), new JSONObject().put(decodeString(12553, 14833), decodeString(12618, -10079)));
        catalogProperties.put(decodeString(12670, 17100), new JSONObject().put(decodeString(12553, 14833), decodeString(12618, -10079)));
        catalogProperties.put(decodeString(12606, -3143), new JSONObject().put(decodeString(12553, 14833), decodeString(12618, -10079)));
        catalogProperties.put(decodeString(12578, 24268), new JSONObject().put(decodeString(12553, 14833), decodeString(12618, -10079)));
        catalogProperties.put(decodeString(12565, 25717), new JSONObject().put(decodeString(12553, 14833), decodeString(12618, -10079)));
        catalogProperties.put(decodeString(12636, -25023), new JSONObject().put(decodeString(12553, 14833), decodeString(12618, -10079)));
        catalogProperties.put(decodeString(12668, -16255), new JSONObject().put(decodeString(12553, 14833), decodeString(12618, -10079)));
        catalogProperties.put(decodeString(12763, -8341), new JSONObject().put(decodeString(12553, 14833), decodeString(12618, -10079)));

        JSONObject catalogPropertiesParent = new JSONObject();
        catalogPropertiesParent.put(decodeString(12639, 27863), catalogProperties);

        JSONObject catalogMapObj;
        if (Utilities.compareVersionString(esVersion, decodeString(12595, -13787), 1) > 0) {
            catalogMapObj = catalogPropertiesParent;
        } else {
            catalogMapObj = new JSONObject();
            catalogMapObj.put(decodeString(12597, -26596), catalogPropertiesParent);
        }

        JSONObject catalogIndexSettings = new JSONObject();
        catalogIndexSettings.put(decodeString(12574, -15495), numOfPrimaryShard);
        catalogIndexSettings.put(decodeString(12555, 8270), numOfReplica);
        catalogIndexSettings.put(decodeString(12563, -6768), decodeString(12644, -8258));
        catalogIndexSettings.put(decodeString(12558, -18463), 20000000);
        JSONObject catalogIndexOptions = new JSONObject();
        catalogIndexOptions.put(decodeString(12582, -1906), new JSONObject());

        ElasticsearchIndexOperations.createIndex(bdsHttpClient, indexName, catalogMapObj, catalogIndexSettings, catalogIndexOptions);
    }

    public static void upgradeMetadataCatalogIndexSchema(ElasticsearchRestClient bdsHttpClient, String catalogIndexName) throws Exception {

        // get index schema
        RestResponse getIndexSchemaResp =
                bdsHttpClient.doGet("" + catalogIndexName);
        RestResponse.assertRestResponse(getIndexSchemaResp);
        JSONObject catalogIndexJson = getIndexSchemaResp.getJSONObject(catalogIndexName);
        boolean isSchemaUpdateNeeded = false;
        JSONObject newIndexProperties = null;
        if (catalogIndexJson.has(decodeString(12616, 17933)) &&
            catalogIndexJson.getJSONObject(decodeString(12560, 22519)).has(decodeString(12652, 21054))) {

            newIndexProperties = catalogIndexJson.getJSONObject(decodeString(12560, 22519)).getJSONObject(decodeString(12652, 21054));
            if (!newIndexProperties.has(decodeString(12607, -13866))) {
                newIndexProperties.put(decodeString(12607, -13866), new JSONObject().put(decodeString(12553, 14833), decodeString(12618, -10079)));
                isSchemaUpdateNeeded = true;
            }
            if (!newIndexProperties.has(decodeString(12611, -30242))) {
                newIndexProperties.put(decodeString(12611, -30242), new JSONObject().put(decodeString(12553, 14833), decodeString(12618, -10079)));
                isSchemaUpdateNeeded = true;
            }
            if (!newIndexProperties.has(decodeString(12610, 14272))) {
                newIndexProperties.put(decodeString(12610, 14272), new JSONObject().put(decodeString(12553, 14833), decodeString(12618, -10079)));
                isSchemaUpdateNeeded = true;
            }
            if (!newIndexProperties.has(decodeString(12550, 10367))) {
                newIndexProperties.put(decodeString(12550, 10367), new JSONObject().put(decodeString(12553, 14833), decodeString(12618, -10079)));
                isSchemaUpdateNeeded = true;
            }
            if (!newIndexProperties.has(decodeString(12588, -15984))) {
                newIndexProperties.put(decodeString(12588, -15984), new JSONObject().put(decodeString(12553, 14833), decodeString(12618, -10079)));
                isSchemaUpdateNeeded = true;
            }
            if (!newIndexProperties.has(decodeString(12655, -30358))) {
                newIndexProperties.put(decodeString(12655, -30358), new JSONObject().put(decodeString(12553, 14833), decodeString(12618, -10079)));
                isSchemaUpdateNeeded = true;
            }
        }

        if (newIndexProperties == null || !isSchemaUpdateNeeded) {
            return;
        }
        JSONObject updateMappingSchemaPayload = new JSONObject();
        updateMappingSchemaPayload.put(decodeString(12652, 21054), newIndexProperties);
        RestResponse.assertRestResponse(bdsHttpClient.doPut("" + catalogIndexName + decodeString(12577, 31077), updateMappingSchemaPayload));
    }

    // create the object id generator index
    public static void createOIDGeneratorIndex(ElasticsearchRestClient bdsHttpClient, String esVersion, String indexName, int numOfPrimaryShard, int numOfReplica) throws Exception {
        if (esVersion == null || esVersion.isEmpty()) {
            esVersion = ElasticsearchClusterOperations.getElsRelease(bdsHttpClient);
        }

        JSONObject defaultMetadataOIDMapping = new JSONObject();
        defaultMetadataOIDMapping.put(decodeString(12638, -25029),
                (new JSONObject()).put(decodeString(12553, 14833), decodeString(12618, -10079)));

        JSONObject defaultMetadataOIDMapping_ = new JSONObject();
        defaultMetadataOIDMapping_.put(decodeString(12652, 21054), defaultMetadataOIDMapping);
        JSONObject defaultMetadataOIDMapper;
        if (Utilities.compareVersionString(esVersion,
                decodeString(12657, -27473), 1) > 0) {
            defaultMetadataOIDMapper = defaultMetadataOIDMapping_;
        } else {
            defaultMetadataOIDMapper = new JSONObject();
            defaultMetadataOIDMapper.put(decodeString(12551, 31138), defaultMetadataOIDMapping_);
        }

        JSONObject idsOIDIndexSettings = new JSONObject();
        idsOIDIndexSettings.put(decodeString(12571, -4241), numOfPrimaryShard);
        idsOIDIndexSettings.put(decodeString(12651, 17377), numOfReplica);
        idsOIDIndexSettings.put(decodeString(12564, -18753), decodeString(12548, -11816));
        idsOIDIndexSettings.put(decodeString(12631, -17347), 20000000);
        JSONObject idsOIDIndexOptions = new JSONObject();
        idsOIDIndexOptions.put(decodeString(12649, 22187), new JSONObject());
        ElasticsearchIndexOperations.createIndex(bdsHttpClient, indexName, defaultMetadataOIDMapper, idsOIDIndexSettings, idsOIDIndexOptions);
    }

    private static String decodeString(int value, int key) {
        int slot = ((value ^ 0x315c) & 0xFFFF);
        if (decodedCache[slot] == null) {
            char[] v = encodedStrings[slot].toCharArray();
            int seed;
            switch (v[0] & 0xFF) {
                case 0: seed = 29; break;
                case 1: seed = 68; break;
                case 2: seed = 220; break;
                case 3: seed = 12; break;
                case 4: seed = 171; break;
                case 5: seed = 196; break;
                case 6: seed = 197; break;
                case 7: seed = 139; break;
                case 8: seed = 86; break;
                case 9: seed = 150; break;
                case 10: seed = 55; break;
                case 11: seed = 113; break;
                case 12: seed = 135; break;
                case 13: seed = 76; break;
                case 14: seed = 130; break;
                case 15: seed = 122; break;
                case 16: seed = 16; break;
                case 17: seed = 131; break;
                case 18: seed = 2; break;
                case 19: seed = 8; break;
                case 20: seed = 1; break;
                case 21: seed = 114; break;
                case 22: seed = 49; break;
                case 23: seed = 51; break;
                case 24: seed = 56; break;
                case 25: seed = 242; break;
                case 26: seed = 17; break;
                case 27: seed = 100; break;
                case 28: seed = 252; break;
                case 29: seed = 28; break;
                case 30: seed = 59; break;
                case 31: seed = 237; break;
                case 32: seed = 148; break;
                case 33: seed = 124; break;
                case 34: seed = 194; break;
                case 35: seed = 144; break;
                case 36: seed = 38; break;
                case 37: seed = 149; break;
                case 38: seed = 238; break;
                case 39: seed = 231; break;
                case 40: seed = 6; break;
                case 41: seed = 99; break;
                case 42: seed = 45; break;
                case 43: seed = 190; break;
                case 44: seed = 127; break;
                case 45: seed = 240; break;
                case 46: seed = 239; break;
                case 47: seed = 62; break;
                case 48: seed = 60; break;
                case 49: seed = 232; break;
                case 50: seed = 125; break;
                case 51: seed = 40; break;
                case 52: seed = 250; break;
                case 53: seed = 77; break;
                case 54: seed = 83; break;
                case 55: seed = 98; break;
                case 56: seed = 219; break;
                case 57: seed = 34; break;
                case 58: seed = 245; break;
                case 59: seed = 192; break;
                case 60: seed = 247; break;
                case 61: seed = 230; break;
                case 62: seed = 81; break;
                case 63: seed = 105; break;
                case 64: seed = 212; break;
                case 65: seed = 47; break;
                case 66: seed = 176; break;
                case 67: seed = 57; break;
                case 68: seed = 156; break;
                case 69: seed = 155; break;
                case 70: seed = 97; break;
                case 71: seed = 19; break;
                case 72: seed = 74; break;
                case 73: seed = 103; break;
                case 74: seed = 14; break;
                case 75: seed = 198; break;
                case 76: seed = 84; break;
                case 77: seed = 167; break;
                case 78: seed = 46; break;
                case 79: seed = 108; break;
                case 80: seed = 206; break;
                case 81: seed = 13; break;
                case 82: seed = 241; break;
                case 83: seed = 140; break;
                case 84: seed = 215; break;
                case 85: seed = 63; break;
                case 86: seed = 110; break;
                case 87: seed = 72; break;
                case 88: seed = 21; break;
                case 89: seed = 157; break;
                case 90: seed = 189; break;
                case 91: seed = 200; break;
                case 92: seed = 179; break;
                case 93: seed = 170; break;
                case 94: seed = 193; break;
                case 95: seed = 210; break;
                case 96: seed = 65; break;
                case 97: seed = 180; break;
                case 98: seed = 175; break;
                case 99: seed = 116; break;
                case 100: seed = 153; break;
                case 101: seed = 186; break;
                case 102: seed = 255; break;
                case 103: seed = 222; break;
                case 104: seed = 235; break;
                case 105: seed = 112; break;
                case 106: seed = 90; break;
                case 107: seed = 120; break;
                case 108: seed = 159; break;
                case 109: seed = 211; break;
                case 110: seed = 9; break;
                case 111: seed = 93; break;
                case 112: seed = 209; break;
                case 113: seed = 160; break;
                case 114: seed = 48; break;
                case 115: seed = 165; break;
                case 116: seed = 101; break;
                case 117: seed = 32; break;
                case 118: seed = 204; break;
                case 119: seed = 228; break;
                case 120: seed = 23; break;
                case 121: seed = 138; break;
                case 122: seed = 18; break;
                case 123: seed = 39; break;
                case 124: seed = 66; break;
                case 125: seed = 221; break;
                case 126: seed = 111; break;
                case 127: seed = 236; break;
                case 128: seed = 154; break;
                case 129: seed = 183; break;
                case 130: seed = 3; break;
                case 131: seed = 145; break;
                case 132: seed = 67; break;
                case 133: seed = 203; break;
                case 134: seed = 88; break;
                case 135: seed = 217; break;
                case 136: seed = 218; break;
                case 137: seed = 79; break;
                case 138: seed = 249; break;
                case 139: seed = 64; break;
                case 140: seed = 187; break;
                case 141: seed = 78; break;
                case 142: seed = 151; break;
                case 143: seed = 118; break;
                case 144: seed = 61; break;
                case 145: seed = 143; break;
                case 146: seed = 205; break;
                case 147: seed = 224; break;
                case 148: seed = 185; break;
                case 149: seed = 80; break;
                case 150: seed = 184; break;
                case 151: seed = 172; break;
                case 152: seed = 227; break;
                case 153: seed = 92; break;
                case 154: seed = 225; break;
                case 155: seed = 234; break;
                case 156: seed = 82; break;
                case 157: seed = 69; break;
                case 158: seed = 41; break;
                case 159: seed = 102; break;
                case 160: seed = 26; break;
                case 161: seed = 208; break;
                case 162: seed = 169; break;
                case 163: seed = 191; break;
                case 164: seed = 126; break;
                case 165: seed = 20; break;
                case 166: seed = 25; break;
                case 167: seed = 243; break;
                case 168: seed = 152; break;
                case 169: seed = 42; break;
                case 170: seed = 30; break;
                case 171: seed = 123; break;
                case 172: seed = 96; break;
                case 173: seed = 168; break;
                case 174: seed = 142; break;
                case 175: seed = 253; break;
                case 176: seed = 134; break;
                case 177: seed = 158; break;
                case 178: seed = 129; break;
                case 179: seed = 166; break;
                case 180: seed = 106; break;
                case 181: seed = 70; break;
                case 182: seed = 121; break;
                case 183: seed = 181; break;
                case 184: seed = 223; break;
                case 185: seed = 58; break;
                case 186: seed = 163; break;
                case 187: seed = 4; break;
                case 188: seed = 36; break;
                case 189: seed = 87; break;
                case 190: seed = 128; break;
                case 191: seed = 147; break;
                case 192: seed = 0; break;
                case 193: seed = 15; break;
                case 194: seed = 195; break;
                case 195: seed = 146; break;
                case 196: seed = 44; break;
                case 197: seed = 254; break;
                case 198: seed = 22; break;
                case 199: seed = 33; break;
                case 200: seed = 201; break;
                case 201: seed = 35; break;
                case 202: seed = 177; break;
                case 203: seed = 75; break;
                case 204: seed = 117; break;
                case 205: seed = 246; break;
                case 206: seed = 216; break;
                case 207: seed = 132; break;
                case 208: seed = 213; break;
                case 209: seed = 164; break;
                case 210: seed = 178; break;
                case 211: seed = 173; break;
                case 212: seed = 43; break;
                case 213: seed = 10; break;
                case 214: seed = 188; break;
                case 215: seed = 94; break;
                case 216: seed = 226; break;
                case 217: seed = 133; break;
                case 218: seed = 174; break;
                case 219: seed = 136; break;
                case 220: seed = 104; break;
                case 221: seed = 199; break;
                case 222: seed = 229; break;
                case 223: seed = 248; break;
                case 224: seed = 244; break;
                case 225: seed = 182; break;
                case 226: seed = 7; break;
                case 227: seed = 89; break;
                case 228: seed = 11; break;
                case 229: seed = 161; break;
                case 230: seed = 27; break;
                case 231: seed = 109; break;
                case 232: seed = 95; break;
                case 233: seed = 107; break;
                case 234: seed = 85; break;
                case 235: seed = 31; break;
                case 236: seed = 119; break;
                case 237: seed = 141; break;
                case 238: seed = 53; break;
                case 239: seed = 251; break;
                case 240: seed = 233; break;
                case 241: seed = 52; break;
                case 242: seed = 137; break;
                case 243: seed = 37; break;
                case 244: seed = 115; break;
                case 245: seed = 73; break;
                case 246: seed = 54; break;
                case 247: seed = 71; break;
                case 248: seed = 50; break;
                case 249: seed = 202; break;
                case 250: seed = 214; break;
                case 251: seed = 91; break;
                case 252: seed = 24; break;
                case 253: seed = 207; break;
                case 254: seed = 162; break;
                default: seed = 5; break;
            }
            int evenKey = (key & 0xFF) - seed;
            if (evenKey < 0) {
                evenKey += 256;
            }
            int oddKey = ((key & 0xFFFF) >>> 8) - seed;
            if (oddKey < 0) {
                oddKey += 256;
            }
            for (int c = 0; c < v.length; ++c) {
                if ((c % 2) == 0) {
                    v[c] = (char)((v[c] ^ evenKey));
                    evenKey = (((evenKey >>> 3) | (evenKey << 5)) ^ v[c]) & 0xFF;
                } else {
                    v[c] = (char)((v[c] ^ oddKey));
                    oddKey = (((oddKey >>> 3) | (oddKey << 5)) ^ v[c]) & 0xFF;
                }
            }
            decodedCache[slot] = new String(v).intern();
        }
        return decodedCache[slot];
    }

    static {
        // unpack the encoded string table from two length-prefixed blobs
        String[] unpacked = new String[140];
        int count = 0;
        String blob = "";
        int blobLength = blob.length();
        char chunkLength = '\u000f';
        int position = -1;
        int xorKey = 53;
        boolean secondBlob = false;
        while (true) {
            position++;
            char[] chars = blob.substring(position, position + chunkLength).toCharArray();
            int j = 0;
            do {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 51;
                        break;
                    case 1:
                        mask = 53;
                        break;
                    case 2:
                        mask = 121;
                        break;
                    case 3:
                        mask = 30;
                        break;
                    case 4:
                        mask = 1;
                        break;
                    case 5:
                        mask = 90;
                        break;
                    default:
                        mask = 72;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (xorKey ^ mask));
                j++;
            } while (j < chars.length);
            unpacked[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < blobLength) {
                chunkLength = blob.charAt(position);
                continue;
            }
            if (secondBlob) {
                break;
            }
            blob = "";
            blobLength = blob.length();
            chunkLength = '\u0014';
            position = -1;
            xorKey = 48;
            secondBlob = true;
        }
        encodedStrings = unpacked;
        decodedCache = new String[140];

        ESRI_DS_DATA_PREFIX = BDSDataSourceMgr.decodeString(12653, 11665);
        ESRI_DS_OID_INDEX = BDSDataSourceMgr.decodeString(12656, -10074);
        ESRI_DS_METADATA_INDEX = BDSDataSourceMgr.decodeString(12615, 23272);
        ESRI_CENTRAL_METADATA_RELEASE = BDSDataSourceMgr.decodeString(12567, 18493);
    }

    private static final String[] encodedStrings;

    private static final String[] decodedCache;
}
