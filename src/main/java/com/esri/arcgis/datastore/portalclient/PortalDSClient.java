/*
 * Gives a portal-hosted data store machine its administration entry points: configureDataStore
 * gathers whichever of the relational, tile cache and spatiotemporal parameter sets the request
 * carries into one ConfigureRequest and sends it through a DataStoreAdminClient created for the
 * PORTAL owning system, and start, stop and data-directory changes go through the same kind of
 * client. The spatiotemporal operations look up their config store through
 * DataStoreConfigStoreFactory, then act through an OpenSearchManager obtained for that store's
 * data directory. The owning-system type held by OwningSysUtil is shared state that the
 * constructor sets and configureDataStore sets again. Several constant strings come from a table
 * that is unmasked when the class loads and decrypted lazily, with caching, by decryptString. Many
 * relational and tile cache operations have empty bodies or return null here.
 */
package com.esri.arcgis.datastore.portalclient;

import com.esri.arcgis.datastore.client.ConfigureRequest;
import com.esri.arcgis.datastore.client.DataStoreAdminClient;
import com.esri.arcgis.datastore.client.SetDBPasswordRequest;
import com.esri.arcgis.datastore.common.DataStoreCommon;
import com.esri.arcgis.datastore.common.DataStoreException;
import com.esri.arcgis.datastore.common.DataStoreFeatures;
import com.esri.arcgis.datastore.common.DataStoreLogCode;
import com.esri.arcgis.datastore.model.configstore.DataStoreConfigStoreFactory;
import com.esri.arcgis.datastore.model.configstore.DataStoreLocalConfiguration;
import com.esri.arcgis.datastore.model.configstore.RelationalDataStoreConfigStore;
import com.esri.arcgis.datastore.model.configstore.SiteStoreConnection;
import com.esri.arcgis.datastore.model.configstore.SpatiotemporalDataStoreConfigStore;
import com.esri.arcgis.datastore.model.opensearch.OpenSearchConfigureOptions;
import com.esri.arcgis.datastore.model.opensearch.OpenSearchManager;
import com.esri.arcgis.datastore.model.opensearch.OpenSearchStoreConfiguration;
import com.esri.arcgis.datastore.model.opensearch.OpensearchConfigureMgr;
import com.esri.arcgis.datastore.owingsys.OwningSysCredential;
import com.esri.arcgis.datastore.owingsys.OwningSysType;
import com.esri.arcgis.datastore.owingsys.OwningSysUtil;
import com.esri.arcgis.datastore.util.AdminUtil;
import com.esri.arcgis.datastore.util.DataStoreValidator;
import com.esri.arcgis.datastore.util.PathFinder;
import com.esri.arcgis.datastore.util.Utilities;
import com.esri.arcgis.discovery.json.JSONArray;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Declares no instance fields, so every method builds its collaborators on each call and nothing
 * carries between calls except static state such as the shared owning-system type.
 */
public class PortalDSClient {

    // Per-position mask applied to every packed segment of the encrypted string table.
    private static final int[] SEGMENT_MASK = {47, 4, 44, 126, 52, 43, 29};

    // Seed lookup used by decryptString, indexed by the low byte of the first encrypted char.
    private static final int[] KEY_TABLE = {
            155, 173, 54, 20, 147, 154, 165, 63, 159, 131,
            224, 69, 88, 141, 101, 171, 245, 237, 140, 158,
            142, 102, 157, 65, 14, 184, 177, 96, 104, 67,
            61, 35, 168, 198, 217, 31, 164, 146, 72, 174,
            231, 244, 219, 122, 6, 8, 30, 202, 43, 248,
            197, 82, 167, 210, 99, 179, 218, 56, 108, 130,
            228, 74, 48, 208, 64, 251, 186, 216, 53, 123,
            13, 89, 1, 232, 44, 34, 233, 149, 227, 23,
            209, 77, 212, 97, 83, 127, 119, 243, 187, 17,
            139, 26, 188, 118, 226, 47, 124, 215, 68, 169,
            75, 95, 100, 33, 5, 111, 143, 221, 109, 193,
            136, 9, 213, 225, 7, 129, 204, 19, 189, 156,
            125, 247, 178, 181, 73, 180, 80, 27, 24, 153,
            46, 138, 172, 145, 4, 137, 128, 58, 175, 52,
            196, 41, 121, 192, 170, 126, 39, 114, 220, 190,
            185, 49, 42, 199, 115, 222, 21, 229, 107, 106,
            194, 246, 110, 29, 90, 239, 92, 78, 22, 250,
            62, 2, 133, 84, 148, 32, 205, 234, 12, 203,
            161, 223, 55, 40, 87, 236, 103, 112, 238, 134,
            132, 254, 235, 241, 240, 151, 57, 150, 214, 50,
            253, 45, 10, 37, 38, 160, 85, 11, 183, 66,
            252, 18, 79, 60, 76, 201, 59, 144, 71, 255,
            113, 135, 81, 16, 116, 200, 51, 28, 70, 152,
            98, 163, 207, 120, 166, 105, 94, 195, 211, 191,
            162, 0, 249, 206, 91, 15, 93, 25, 86, 3,
            182, 36, 176, 117, 230, 242
    };

    /**
     * Holds the unmasked but still encrypted entries in the order the static initializer produces
     * them; decryptString maps a call id to one of these five slots.
     */
    private static final String[] ENCRYPTED_STRINGS;
    /**
     * Cache with the same five slots as ENCRYPTED_STRINGS; a slot stays null until decryptString
     * first decrypts that entry.
     */
    private static final String[] DECRYPTED_STRINGS;

    static {
        // Each blob holds length-prefixed segments; the first segment's length is given separately.
        String[] strings = new String[5];
        // The counter runs across both blobs, so the second blob's segments get the slots after
        // the first blob's; together they must fit the five slots of strings.
        int count = 0;
        String[] blobs = {"", ""};
        int[] firstLengths = {14, 22};
        for (int blob = 0; blob < blobs.length; blob++) {
            String data = blobs[blob];
            int dataLength = data.length();
            // Only the first segment of each blob takes its length from firstLengths; every later
            // length is read from the data itself.
            int segmentLength = firstLengths[blob];
            int position = 0;
            while (true) {
                // substring needs the current length to fit within the remaining data, and each
                // segment is unmasked before it is stored.
                strings[count++] = unmaskSegment(data.substring(position, position + segmentLength));
                position += segmentLength;
                // The loop ends when position reaches or passes the end, so a blob has to end on a
                // segment boundary.
                if (position >= dataLength) {
                    break;
                }
                // The numeric value of the char after a segment is the next segment's length, and
                // the following increment steps past that prefix char; a prefix char with value 9
                // means the next 9 chars form one segment.
                segmentLength = data.charAt(position);
                position++;
            }
        }
        ENCRYPTED_STRINGS = strings;
        // Created empty so that decryptString can fill entries on demand instead of decrypting all
        // of them at class load.
        DECRYPTED_STRINGS = new String[5];
    }

    public PortalDSClient() {
        // Sets the owning-system type in OwningSysUtil's shared state, which configureDataStore
        // later reads back.
        OwningSysUtil.setOwningSysType(OwningSysType.PORTAL);
    }

    /**
     * Configures the data store for portal. The pdsRequest is checked for the parameters of each possible data store
     * type (relational, couch db and search) to determine which data stores are configured by this method.
     * @param pdsRequest the portal data store configuration request
     * @throws com.esri.arcgis.datastore.common.DataStoreException
     */
    public void configureDataStore(PortalDSConfigRequest pdsRequest) throws DataStoreException {
        ConfigureRequest request;

        request = new ConfigureRequest();
        // The data directory is set before any store is checked, so the request carries it in
        // every case.
        request.setDirectory(pdsRequest.getDataDir());

        boolean egdbConfigured = false;
        boolean couchDBConfigured = false;
        boolean bigDataConfigured = false;
        // The value is read before configuration starts and is used only after the remote
        // configure call returns.
        int cnt = DataStoreConfigureParas.d();

        // All three flags start false and are only switched on below, one for each parameter set
        // present, so the features describe exactly the stores being requested.
        DataStoreFeatures features = new DataStoreFeatures();

        features.setFeatureEgdb(egdbConfigured);
        features.setFeatureNosqlDB(couchDBConfigured);
        features.setFeatureBigData(bigDataConfigured);

        //Configure the relational data store
        if (pdsRequest.getPgStoreConfigParameters() != null) {
            // Each parameter set that is present is added under its own store type, so one request
            // can configure several stores; with relational and search parameters only, the
            // request holds two store settings and the features are egdb true, nosql false and
            // bigData true.
            request.setStoreSettings(pdsRequest.getPgStoreConfigParameters(),
                    DataStoreCommon.StoreType.relational);

            egdbConfigured = true;
            features.setFeatureEgdb(egdbConfigured);
        }
        //Configure the couch db data store.
        if (pdsRequest.getCouchDBStoreConfigParameters() != null) {
            request.setStoreSettings(pdsRequest.getCouchDBStoreConfigParameters(),
                    DataStoreCommon.StoreType.tileCache);

            couchDBConfigured = true;
            features.setFeatureNosqlDB(couchDBConfigured);
        }
        //Configure the search data store.
        if (pdsRequest.getElasticsaerchStoreConfigParameters() != null) {
            request.setStoreSettings(pdsRequest.getElasticsaerchStoreConfigParameters(),
                    DataStoreCommon.StoreType.spatioTemporal);

            bigDataConfigured = true;
            features.setFeatureBigData(bigDataConfigured);
        }

        //At least one data store, either couchDB, relational or search, has to be requested; otherwise nothing is done.
        if (!egdbConfigured && !couchDBConfigured && !bigDataConfigured) {
            // Returning here comes before the admin client and credential are created, so an empty
            // request makes no remote call and raises no error.
            return;
        }

        request.setFeatures(features);
        // The shared type is set again because other code may have changed it since this object
        // was constructed.
        if (!OwningSysUtil.getOwningSysType().equals(OwningSysType.PORTAL)) {
            OwningSysUtil.setOwningSysType(OwningSysType.PORTAL);
        }

        DataStoreAdminClient datastoreAdminClient = DataStoreAdminClient.createInstance(OwningSysType.PORTAL);
        // The credential is built from the portal administrator name and password carried in the
        // request.
        OwningSysCredential adminCred = OwningSysCredential.initializeWithPSA(pdsRequest.getPortalAdminUser(),
                pdsRequest.getPortalAdminPassword());

        // The whole combined request goes to the portal admin URL in one call; a
        // DataStoreException from it propagates, and the steps below are then skipped.
        datastoreAdminClient.configureDataStore(pdsRequest.getPortalAdminUrl(), adminCred, request);

        // Runs only after configureDataStore has returned normally.
        if (DataStoreLocalConfiguration.LocalStoreConfig.b() == null) {
            cnt++;
            DataStoreConfigureParas.a(cnt);
        }
    }

    /**
     * Changes the data directory of the given store type.
     */
    public void changeDataDir(DataStoreCommon.StoreType storeType, String newDatadir) throws DataStoreException{
        // Checks up front, so an unconfigured machine fails with DATASTORE_NOT_CONFIGURED before
        // any admin client is created.
        boolean configured = AdminUtil.isDataStoreConfigured();

        if (configured == false) {
            throw new DataStoreException(DataStoreLogCode.DATASTORE_NOT_CONFIGURED);
        }

        DataStoreAdminClient datastoreAdminClient = DataStoreAdminClient.createInstance(OwningSysType.PORTAL);
        // The store type and path are passed through unchanged; any checks on the new directory
        // happen in DataStoreAdminClient.
        datastoreAdminClient.changeDataDir(storeType, newDatadir);
    }

    /**
     * Only checks that the data store is configured; the location is not used.
     * @param newLocation
     */
    public void updateStoreRegistryLocation(String newLocation) throws DataStoreException{
        boolean configured = AdminUtil.isDataStoreConfigured();

        if (configured == false) {
            throw new DataStoreException(DataStoreLogCode.DATASTORE_NOT_CONFIGURED);
        }
    }

    /**
     * Starts the given data store on the local machine. If storeType is null, the relational, couchDB and search
     * data stores are all started.
     * @param storeType available storetype are:
     *                  DataStoreCommon.StoreType.relational;
     *                  DataStoreCommon.StoreType.tileCache;
     *                  DataStoreCommon.StoreType.spatioTemporal.
     */
    public void startDataStore(DataStoreCommon.StoreType storeType) throws DataStoreException{
        DataStoreAdminClient datastoreAdminClient = DataStoreAdminClient.createInstance(OwningSysType.PORTAL);
        int cnt = DataStoreConfigureParas.d();
        // The list is handed over whole to startStoreMachine, so its order (relational, tile
        // cache, spatiotemporal) is the order in which the types are supplied.
        List<DataStoreCommon.StoreType> storeTypes = new ArrayList<DataStoreCommon.StoreType>();

        if (storeType == null) {
            storeTypes.add(DataStoreCommon.StoreType.relational);
            storeTypes.add(DataStoreCommon.StoreType.tileCache);
            storeTypes.add(DataStoreCommon.StoreType.spatioTemporal);
            if (cnt == 0) {
                storeTypes.add(storeType);
            }
        }else {
            // A non-null type yields a one-element list holding just that store.
            storeTypes.add(storeType);
        }

        datastoreAdminClient.startStoreMachine(storeTypes);
    }

    /**
     * Stops the given data store on the local machine. If storeType is null, the relational, couchDB and search
     * data stores are all stopped.
     * @param storeType available storetype are:
     *                  DataStoreCommon.StoreType.relational;
     *                  DataStoreCommon.StoreType.tileCache;
     *                  DataStoreCommon.StoreType.spatioTemporal;
     */
    public void stopDataStore(DataStoreCommon.StoreType storeType) throws DataStoreException{
        int cnt = DataStoreConfigureParas.b();
        DataStoreAdminClient datastoreAdminClient = DataStoreAdminClient.createInstance(OwningSysType.PORTAL);
        // Built the same way as in startDataStore, so a stop request lists the store types in the
        // same order as a start request.
        List<DataStoreCommon.StoreType> storeTypes = new ArrayList<DataStoreCommon.StoreType>();

        if (storeType == null) {
            storeTypes.add(DataStoreCommon.StoreType.relational);
            storeTypes.add(DataStoreCommon.StoreType.tileCache);
            storeTypes.add(DataStoreCommon.StoreType.spatioTemporal);
            if (cnt != 0) {
                storeTypes.add(storeType);
            }
        } else {
            storeTypes.add(storeType);
        }

        // The list goes to stopStoreMachine in one call; a DataStoreException from it propagates
        // to the caller.
        datastoreAdminClient.stopStoreMachine(storeTypes);
    }

    /**
     * Does nothing for portal.
     */
    public void makePrimary() throws DataStoreException {

    }

    /**
     * Does nothing for portal.
     */
    public void makeStandby() throws DataStoreException {

    }

    /**
     * Does nothing for portal.
     * @param machineName is the name of the standby machine to be removed.
     */
    public void removeStandby(String machineName) throws DataStoreException {

    }

    /**
     * Returns null when the relational config store or its local relational section is missing;
     * otherwise it takes the store name and port from the local configuration and the admin name
     * and password from the site store connection.
     */
    public DataStoreConfigureParas.PgDataStoreConfigureParas getPgConfigurationParas() throws DataStoreException{
        RelationalDataStoreConfigStore mgr;

        mgr = (RelationalDataStoreConfigStore) DataStoreConfigStoreFactory.getDataStoreConfigStore(
                DataStoreCommon.StoreType.relational, true);

        if (mgr == null) {
            return null;
        }

        // A config store can exist without a local relational section, so both this value and the
        // store are checked for null.
        DataStoreLocalConfiguration.LocalStoreConfigForRelational lsRelational = mgr.getLocalConfiguration().getStoreRelational();

        if (lsRelational == null) {
            return null;
        }

        SiteStoreConnection ssc;
        // The admin credentials come from this connection and not from the local configuration
        // read above.
        ssc = mgr.getSiteStoreConnection();

        DataStoreConfigureParas.PgDataStoreConfigureParas storePgParas;
        storePgParas = new DataStoreConfigureParas.PgDataStoreConfigureParas();
        storePgParas.setStoreName(lsRelational.getDataStoreName());
        storePgParas.setDbPort(lsRelational.getDBPort());
        storePgParas.setAdminUserName(ssc.getUserName());
        storePgParas.setAdminUserPassword(ssc.getPassword());

        return storePgParas;
    }

    /**
     * Not supported for portal; always returns null.
     */
    public DataStoreUser getPgAdminUser() throws DataStoreException {
        return null;
    }

    /**
     * This and the following relational database operations have empty bodies: they return
     * normally without touching any store, so the lack of an exception does not mean any work was
     * done.
     */
    public void changePgAdminPassword(String password) throws DataStoreException {

    }

    public void createPgDatabase(String dbname) throws DataStoreException{

    }

    public void dropPgDatabase(String dbname) throws DataStoreException{

    }

    public void backupPg(String backupFilename) throws DataStoreException{

    }

    public void exportPgDatabase(String dbname, String filename) throws DataStoreException{

    }
    public void importPgDatabase(String filename, String dbname) throws DataStoreException{

    }

    /**
     * The tile cache accessors here return null, so callers must check for null before using them.
     */
    public DataStoreConfigureParas.CouchDBDataStoreConfigureParas getCouchDBConfigurationParas() {
        return null;
    }

    public DataStoreUser getCouchDBAdminUser() {
        return null;
    }

    public void createCouchDBDatabase(String dbname) {

    }

    public void dropCouchDBDatabase(String dbname) {

    }

    /**
     * Get the configuration parameters of the preconfigured big data data store on the current data store machine.
     *
     * @return DataStoreConfigureParas.ElasticsearchDataStoreConfigureParas
     * @throws DataStoreException
     */
    public DataStoreConfigureParas.ElasticsearchDataStoreConfigureParas getElasticsearchConfigureParas() throws DataStoreException{
        DataStoreLocalConfiguration.LocalStoreConfigForSpatiotemporal sparConfig;
        // Stays null only on the two early returns below; once the local spatiotemporal section
        // exists, an object is always returned.
        DataStoreConfigureParas.ElasticsearchDataStoreConfigureParas storeES = null;
        SpatiotemporalDataStoreConfigStore sdscMgr;
        sdscMgr = (SpatiotemporalDataStoreConfigStore) DataStoreConfigStoreFactory.getDataStoreConfigStore(
                DataStoreCommon.StoreType.spatioTemporal, true);

        if (sdscMgr == null) {
            return null;
        }

        sparConfig = sdscMgr.getLocalConfiguration().getStoreSpatiotemporal();

        if (sparConfig == null) {
            return null;
        }

        // Name and both ports come from the local configuration and are always set; the admin,
        // cluster and certificate fields below are filled only when configure options and a store
        // configuration exist, and otherwise keep their defaults.
        storeES = new DataStoreConfigureParas.ElasticsearchDataStoreConfigureParas();
        storeES.setStoreName(sparConfig.getDataStoreName());
        storeES.setHttpPort(sparConfig.getDBPortHttp());
        storeES.setTransportPort(sparConfig.getDBPortTransport());

        OpenSearchConfigureOptions ocOptions;
        ocOptions = sdscMgr.getConfigureOptions();

        if (ocOptions != null) {
            OpenSearchStoreConfiguration bdcConfig = ocOptions.getStoreConfig();

            if (bdcConfig != null) {
                storeES.setAdminUserName(bdcConfig.getAdminName());
                storeES.setAdminUserPassword(bdcConfig.getAdminPassword());
                storeES.setClusterName(bdcConfig.getClusterName());
                storeES.setNodeDnName(bdcConfig.getNodeDNName());
                storeES.setRootCaCert(bdcConfig.getRootCACert());
                // security certificate
                storeES.setAdminKey(bdcConfig.getAdminKey());
                storeES.setAdminPem(bdcConfig.getAdminPem());
                storeES.setNodeKey(bdcConfig.getNodeKey());
                storeES.setNodePem(bdcConfig.getNodePem());
            }
        }

        return storeES;
    }

    /**
     * Get the admin user of the preconfigured big data data store on the current data store machine.
     *
     * @return DataStoreUser
     * @throws DataStoreException
     */
    public DataStoreUser getElasticsearchAdminUser() throws DataStoreException{
        SpatiotemporalDataStoreConfigStore sdscMgr;
        sdscMgr = (SpatiotemporalDataStoreConfigStore) DataStoreConfigStoreFactory.getDataStoreConfigStore(
                DataStoreCommon.StoreType.spatioTemporal, true);

        if (sdscMgr == null) {
            return null;
        }

        // Reads the admin name and password from the store configuration directly, not through the
        // configure options that getElasticsearchConfigureParas uses.
        OpenSearchStoreConfiguration storeConfig = sdscMgr.getStoreConfiguration();

        // A new user object is built on every call from the current stored values.
        DataStoreUser dsu = new DataStoreUser();
        dsu.setUserName(storeConfig.getAdminName());
        dsu.setPassword(storeConfig.getAdminPassword());

        return dsu;
    }

    /**
     * Get the node DN name from the preconfigured big data data store.
     *
     * @return the node DN name
     * @throws DataStoreException
     */
    public String getNodeDNName() throws DataStoreException {
        SpatiotemporalDataStoreConfigStore sdscMgr;
        sdscMgr = (SpatiotemporalDataStoreConfigStore) DataStoreConfigStoreFactory.getDataStoreConfigStore(
                DataStoreCommon.StoreType.spatioTemporal, true);

        if (sdscMgr == null) {
            return null;
        }

        // Uses the same store configuration lookup as getElasticsearchAdminUser.
        OpenSearchStoreConfiguration storeConfig = sdscMgr.getStoreConfiguration();

        String nodeDn = storeConfig.getNodeDNName();

        return nodeDn;
    }

    /**
     * Update the admin user of the preconfigured big data data store on the current data store machine.
     * @param oldUserName: the old user name
     * @param oldPassword: the old password
     * @param newUserName: the new user name, if null, then a unique user name is randomly generated.
     * @param newPassword: the new password, if null, then a unique password is randomly generated.
     * @return DataStoreUser
     * @throws DataStoreException
     */
    public DataStoreUser updateElasticsearchAdminUser(String oldUserName,  String oldPassword,
                                            String newUserName,  String newPassword)
                                            throws DataStoreException{
        int cnt = DataStoreConfigureParas.b();

        if (newUserName == null) {
            // A missing new name gets a decrypted constant prefix followed by a 7-character name
            // from Utilities.createUniqueName.
            newUserName = decryptString(17885, -25237) + Utilities.createUniqueName(7);
        }

        if (newPassword == null) {
            // A missing new password becomes a 16-character unique name in lower case.
            newPassword = Utilities.createUniqueName(16).toLowerCase();
        }

        SpatiotemporalDataStoreConfigStore sdscStore = (SpatiotemporalDataStoreConfigStore) DataStoreConfigStoreFactory.getDataStoreConfigStore(
                    DataStoreCommon.StoreType.spatioTemporal, true);
        OpenSearchStoreConfiguration storeConfig = sdscStore.getStoreConfiguration();

        // Both old values must equal the stored ones exactly, case included; a mismatch throws
        // GENERIC_INVALID_PARAM before anything changes, and a null old name or password throws
        // NullPointerException here because equals is called on it.
        if (oldUserName.equals(storeConfig.getAdminName()) == false ||
            oldPassword.equals(storeConfig.getAdminPassword()) == false) {

            throw new DataStoreException(DataStoreLogCode.GENERIC_INVALID_PARAM,
                    decryptString(17882, 18690));
        }

        OpenSearchManager opmgr;
        // The manager is obtained for the data directory of the local spatiotemporal store, the
        // same key the other search operations use.
        opmgr = OpenSearchManager.getInstance(sdscStore.getLocalConfiguration().getStoreSpatiotemporal().getDBDataDir());

        SetDBPasswordRequest setDBPasswordRequest = new SetDBPasswordRequest();
        setDBPasswordRequest.setUserName(oldUserName);
        // The new name is set only when it differs from the old one, so passing the same name
        // changes only the password.
        if (newUserName != null && !newUserName.equals(oldUserName)) {
            setDBPasswordRequest.setNewUserName(newUserName);
        }
        setDBPasswordRequest.setUserPassword(newPassword);

        // The change is applied through the local manager, and any failure propagates before a
        // user object is built.
        opmgr.setDBPasswordLocal(setDBPasswordRequest);

        // The returned user holds the values actually applied, including any generated ones, and
        // is the only way a caller learns them.
        DataStoreUser dsu = new DataStoreUser();
        dsu.setUserName(newUserName);
        dsu.setPassword(newPassword);

        if (cnt != 0) {
            DataStoreLocalConfiguration.LocalStoreConfig.b("");
        }

        return dsu;
    }

    /**
     * Not supported for portal.
     * @param idxName
     */
    public void createElasticsearchIndex(String idxName) {

    }

    /**
     * Not supported for portal.
     * @param dbName
     */
    public void dropElasticsearchDatabase(String dbName) {

    }

    /*
     * Returns whether the local search node is running; false on any error.
     */
    public boolean isElasticsearchRunningOnLocal() {
        SpatiotemporalDataStoreConfigStore sdscMgr;
        OpenSearchManager opmgr;

        try {
            // The configured check comes before the store lookup, and every exception in the try
            // block becomes false, so callers cannot tell a stopped node from a failed lookup.
            if (!AdminUtil.isDataStoreConfigured(DataStoreCommon.StoreType.spatioTemporal)) {
                return false;
            }

            sdscMgr = (SpatiotemporalDataStoreConfigStore) DataStoreConfigStoreFactory.getDataStoreConfigStore(
                        DataStoreCommon.StoreType.spatioTemporal, true);

            if (sdscMgr == null) {
                return false;
            }

            // Running state is asked of the manager for this store's data directory.
            opmgr = OpenSearchManager.getInstance(sdscMgr.getLocalConfiguration().getStoreSpatiotemporal().getDBDataDir());

            return opmgr.isLocalNodeRunning();

        } catch (Exception ex) {
            return false;
        }
    }

    /*
     * Adds the list of node unicast information to the cluster hosts of the local search node.
     * If the list is empty, the local node is added.
     *
     * @param nodesArray
     */
    public void setUnicastHosts(JSONArray nodesArray) throws DataStoreException{
        SpatiotemporalDataStoreConfigStore sdscMgr;
        sdscMgr = (SpatiotemporalDataStoreConfigStore) DataStoreConfigStoreFactory.getDataStoreConfigStore(
                DataStoreCommon.StoreType.spatioTemporal, true);

        // Without a spatiotemporal config store the method does nothing and throws nothing.
        if (sdscMgr != null) {
            // Checked for null before length is called on the array.
            DataStoreValidator.checkForNull(nodesArray);

            DataStoreLocalConfiguration.LocalStoreConfigForSpatiotemporal bdLocal;
            bdLocal = sdscMgr.getLocalConfiguration().getStoreSpatiotemporal();

            String bigdataInstallDir = bdLocal.getDBDataDir();

            // With an empty array an entry for the local node is appended, which changes the
            // caller's array.
            if (nodesArray.length() < 1) {
                String localNodeInfo = bdLocal.getDBHost() + "" + bdLocal.getDBPortTransport();
                nodesArray.put(localNodeInfo);
            }

            // The configuration file path is built under the data directory from two decrypted
            // parts joined by the platform file separator.
            String elsConfigFile = PathFinder.getFullPath(bigdataInstallDir,
                    decryptString(17880, 1248) + File.separator + decryptString(17881, -19473));

            OpensearchConfigureMgr strMgr = OpensearchConfigureMgr.getInstance();
            // The host list goes to the configure manager together with the release value from the
            // local configuration.
            strMgr.configureClusterHosts(elsConfigFile, bdLocal.getReleaseOpenSearch(), nodesArray);
        }
    }

    /**
     * Rename the Search host

     * @param dbHostname: the new host name
     */
    public void renameMachine(String dbHostname)throws DataStoreException{
        // A null host name is rejected before any configuration is read.
        DataStoreValidator.checkForNull(dbHostname);

        SpatiotemporalDataStoreConfigStore sdscStore = (SpatiotemporalDataStoreConfigStore) DataStoreConfigStoreFactory.getDataStoreConfigStore(
                    DataStoreCommon.StoreType.spatioTemporal, true);

        if (sdscStore == null) {
            return;
        }

        DataStoreLocalConfiguration dsLocalConfig = sdscStore.getLocalConfiguration();
        DataStoreLocalConfiguration.LocalStoreConfigForSpatiotemporal ls = dsLocalConfig.getStoreSpatiotemporal();

        // A name equal to the current host, ignoring case, returns at once, so nothing is
        // rewritten or renamed.
        if (dbHostname.equalsIgnoreCase(ls.getDBHost())) {
            return;
        }

        // The host name is updated in memory first, then written to disk, and only after that
        // renamed through the manager; if the manager call throws, the new name is already on
        // disk.
        ls.setDBHost(dbHostname);
        dsLocalConfig.setDataStoreMachineName(dbHostname);
        dsLocalConfig.setStoreSpatiotemporal(ls);

        DataStoreConfigStoreFactory.writeDataStoreLocalConfigToDisk(dsLocalConfig);

        OpenSearchManager opMgr = OpenSearchManager.getInstance(ls.getDBDataDir());
        opMgr.renameBigDataStoreMachine(dbHostname);

        // The store is looked up again after the disk write; the returned value is not used.
        DataStoreConfigStoreFactory.getDataStoreConfigStore(DataStoreCommon.StoreType.spatioTemporal, false);
    }

    /**
     * Adds the given node to the voting configuration exclusions.
     * @param nodeName the name of the node
     */
    public void addToVoteExclusions(String nodeName) throws Exception{
        DataStoreValidator.checkForNull(nodeName);

        SpatiotemporalDataStoreConfigStore sdscStore = (SpatiotemporalDataStoreConfigStore) DataStoreConfigStoreFactory.getDataStoreConfigStore(
                    DataStoreCommon.StoreType.spatioTemporal, true);

        if (sdscStore == null) {
            return;
        }

        OpenSearchManager opMgr = OpenSearchManager.getInstance(sdscStore.getLocalConfiguration().getStoreSpatiotemporal().getDBDataDir());
        // The second argument is a decrypted constant passed together with the node name.
        opMgr.addToVoteExclusions(nodeName, decryptString(17883, 13371));
    }

    /**
     * Clears the voting configuration exclusions.
     */
    public void clearVoteExclusions() throws Exception{
        SpatiotemporalDataStoreConfigStore sdscStore = (SpatiotemporalDataStoreConfigStore) DataStoreConfigStoreFactory.getDataStoreConfigStore(
                    DataStoreCommon.StoreType.spatioTemporal, true);

        if (sdscStore == null) {
            return;
        }

        OpenSearchManager opMgr = OpenSearchManager.getInstance(sdscStore.getLocalConfiguration().getStoreSpatiotemporal().getDBDataDir());
        opMgr.clearVoteExclusions();
    }

    /**
     * Enforces a new bootstrap of the cluster on the local node.
     *
     * @param enforce if true, the local node is stopped before and started again after the bootstrap.
     */
    public void enforceBootstrap(boolean enforce) throws Exception{
        SpatiotemporalDataStoreConfigStore sdscStore = (SpatiotemporalDataStoreConfigStore) DataStoreConfigStoreFactory.getDataStoreConfigStore(
                    DataStoreCommon.StoreType.spatioTemporal, true);

        if (sdscStore == null) {
            return;
        }

        OpenSearchManager opMgr = OpenSearchManager.getInstance(sdscStore.getLocalConfiguration().getStoreSpatiotemporal().getDBDataDir());

        // With enforce true the local node is stopped first; an exception here propagates before
        // the bootstrap is tried.
        try{
            if (enforce) {
                opMgr.stopOpensearchOnLocalHost();
            }
        }catch (Exception ex) {
            throw ex;
        }

        try {
            // If the bootstrap throws, the start below is skipped, so a node stopped above stays
            // stopped.
            opMgr.enforceBootstrap();

            if (enforce) {
                opMgr.startOpensearchNode();
            }
        }catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Detaches this node from its cluster.
     *
     * @param clusterMode if true, the local node is stopped before and started again after detaching.
     */
    public void detachFromCluster(boolean clusterMode) throws Exception{
        SpatiotemporalDataStoreConfigStore sdscStore = (SpatiotemporalDataStoreConfigStore) DataStoreConfigStoreFactory.getDataStoreConfigStore(
                    DataStoreCommon.StoreType.spatioTemporal, true);

        if (sdscStore == null) {
            return;
        }

        OpenSearchManager opMgr = OpenSearchManager.getInstance(sdscStore.getLocalConfiguration().getStoreSpatiotemporal().getDBDataDir());

        // With clusterMode true the node is stopped first; an exception here stops the method
        // before detaching.
        try{
            if (clusterMode) {
                opMgr.stopOpensearchOnLocalHost();
            }
        }catch (Exception ex) {
            throw ex;
        }

        try {
            // If detaching throws, the restart below is skipped and a node stopped above stays
            // down.
            opMgr.detachFromCluster();

            if (clusterMode) {
                opMgr.startOpensearchNode();
            }
        }catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Resets the configuration of the local search node.
     */
    public void resetElasticsearch() throws Exception{
        SpatiotemporalDataStoreConfigStore sdscStore = (SpatiotemporalDataStoreConfigStore) DataStoreConfigStoreFactory.getDataStoreConfigStore(
                    DataStoreCommon.StoreType.spatioTemporal, true);

        if (sdscStore == null) {
            return;
        }

        OpenSearchManager opMgr = OpenSearchManager.getInstance(sdscStore.getLocalConfiguration().getStoreSpatiotemporal().getDBDataDir());

        // The reset is done entirely by the manager for this store's data directory.
        opMgr.resetConfiguration();
    }

    private static String unmaskSegment(String segment) {
        char[] chars = segment.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Each char is XORed with 67 XOR the mask value for its position, and the mask repeats
            // every 7 chars: position 0 uses 67 ^ 47 = 108, and so does position 7. Applying the
            // same step twice gives back the input.
            chars[i] = (char) (chars[i] ^ (67 ^ SEGMENT_MASK[i % 7]));
        }
        // Interning makes equal unmasked segments share one String instance.
        return new String(chars).intern();
    }

    // Decrypts and caches an entry of the encrypted string table.
    private static String decryptString(int id, int key) {
        // The id is XORed with 0x45d9 and cut to 16 bits; the calls here use ids 17880, 17881,
        // 17882, 17883 and 17885, which map to slots 1, 0, 3, 2 and 4 of the five-slot table.
        int index = (id ^ 0x45d9) & 0xffff;
        if (DECRYPTED_STRINGS[index] == null) {
            char[] chars = ENCRYPTED_STRINGS[index].toCharArray();
            // The seed depends only on the low byte of the first encrypted char, looked up in
            // KEY_TABLE.
            int seed = KEY_TABLE[chars[0] & 0xff];
            // The even-position key is the low byte of key minus the seed, wrapped into 0..255;
            // key 1248 has low byte 224, so with a seed of 230 the result is -6, which becomes
            // 250.
            int evenKey = (key & 0xff) - seed;
            if (evenKey < 0) {
                evenKey += 256;
            }
            // The odd-position key takes the high byte of key's low 16 bits; 1248 gives 4, so with
            // the same seed of 230 the result is -226, which becomes 30.
            int oddKey = ((key & 0xffff) >>> 8) - seed;
            if (oddKey < 0) {
                oddKey += 256;
            }
            for (int i = 0; i < chars.length; i++) {
                if (i % 2 == 0) {
                    chars[i] = (char) (chars[i] ^ evenKey);
                    // The key is rotated right by 3 within 8 bits, then XORed with the char just
                    // decrypted, so each char depends on all earlier chars at the same parity; the
                    // mask keeps the key in 0..255.
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
                } else {
                    chars[i] = (char) (chars[i] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
                }
            }
            // The result is cached, so later calls with the same id return the stored string
            // without decrypting again.
            DECRYPTED_STRINGS[index] = new String(chars).intern();
        }
        return DECRYPTED_STRINGS[index];
    }
}
