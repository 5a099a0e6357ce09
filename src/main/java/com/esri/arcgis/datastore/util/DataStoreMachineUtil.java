/*
 * Finds and lists the machines that belong to the data stores configured on this machine, and
 * removes a machine from a store. getStoreMachine and listStoreMachine either dispatch on a given
 * StoreType to that store's config store, utility class or node manager, or, when the type is
 * null, walk the features enabled in the local configuration in a fixed order and stop at the
 * first non-null result. For spatiotemporal stores both compare the recorded release with a
 * version string from decodeString to choose between the Elasticsearch and OpenSearch helpers. The
 * static initializer fills the two-slot table that decodeString reads and caches; class
 * initialization runs it before any method here can call decodeString. unregisterMachine changes
 * state only for relational and tile cache stores.
 */
package com.esri.arcgis.datastore.util;

import com.esri.arcgis.datastore.common.DataStoreCommon;
import com.esri.arcgis.datastore.common.DataStoreCommon.StoreType;
import com.esri.arcgis.datastore.common.DataStoreException;
import com.esri.arcgis.datastore.common.DataStoreLogCode;
import com.esri.arcgis.datastore.model.DataStoreMachineInfo;
import com.esri.arcgis.datastore.model.cachestore.CacheStoreUtil;
import com.esri.arcgis.datastore.model.configstore.DataStoreConfigStoreFactory;
import com.esri.arcgis.datastore.model.configstore.DataStoreLocalConfiguration;
import com.esri.arcgis.datastore.model.configstore.GraphStoreConfigStore;
import com.esri.arcgis.datastore.model.configstore.MinIOStoreConfigureStore;
import com.esri.arcgis.datastore.model.configstore.ObjectStoreConfigStore;
import com.esri.arcgis.datastore.model.configstore.RelationalDataStoreConfigStore;
import com.esri.arcgis.datastore.model.configstore.TileCacheDataStoreConfigStore;
import com.esri.arcgis.datastore.model.couchdb.CouchDBManager;
import com.esri.arcgis.datastore.model.couchdb.CouchDBUtil;
import com.esri.arcgis.datastore.model.dbms.machine.DataStoreMachineConfiguration;
import com.esri.arcgis.datastore.model.elasticsearch.ElasticsearchManager;
import com.esri.arcgis.datastore.model.elasticsearch.ElasticsearchUtil;
import com.esri.arcgis.datastore.model.graphstore.GraphStoreManager;
import com.esri.arcgis.datastore.model.miniostore.MinIOStoreManager;
import com.esri.arcgis.datastore.model.objectstore.ObjectStoreManager;
import com.esri.arcgis.datastore.model.opensearch.OpenSearchManager;
import com.esri.arcgis.datastore.model.opensearch.OpensearchUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * All members are static and the only shared state is the pair of string tables at the end, so
 * callers never create an instance.
 */
public class DataStoreMachineUtil {
	
    /**
     * Returns the matching data store machine if found. It returns null if nothing is found.
     *
     * @param type    store type
     * @param systemId machine name
     * @return Machine object
     * @throws com.esri.arcgis.datastore.common.DataStoreException
     */
    public static DataStoreMachineConfiguration getStoreMachine(StoreType type, String systemId) throws DataStoreException {

        // lookup based on store type
        if (type != null) {
            // Each store type has its own lookup path; the branches do not share code, so a change
            // to one store's lookup must be repeated in the null-type search below if that store
            // is covered there.
            if (type.equals(StoreType.relational)) {
            	// query data store admin db
                RelationalDataStoreConfigStore configStore = (RelationalDataStoreConfigStore) DataStoreConfigStoreFactory.getDataStoreConfigStore(type,true);
                // The relational lookup is keyed by both the data store name from the local
                // configuration and the machine name, so both must match a record held by the
                // relational config store.
                String dataStoreName = configStore.getLocalConfiguration().getStoreRelational().getDataStoreName();
                DataStoreMachineConfiguration machine = configStore.getDataStoreMachine(dataStoreName, systemId);
                return machine;
            } else if (type.equals(StoreType.tileCache)) {
                // The tile cache lookup is handled entirely by CouchDBUtil; this method adds no
                // checks of its own.
                DataStoreMachineConfiguration machine = CouchDBUtil.getTileCacheDataStoreMachine(systemId);
                return machine;
            } else if (type.equals(StoreType.spatioTemporal)) {
                DataStoreLocalConfiguration config = DataStoreConfigStoreFactory.getDataStoreLocalConfiguration();
                String release = config.getStoreSpatiotemporal().getDataStoreRelease();
                DataStoreMachineConfiguration machine = null;
        	// A non-empty release for which compareVersionString returns a negative value goes to
        	// the Elasticsearch helper; a null or empty release, or any other comparison result,
        	// goes to OpenSearch. decodeString(-32517, …) reads slot 1 of the string table.
        	if (release != null && !release.equals("") && Utilities.compareVersionString(release, decodeString(-32517, 20570), 3) < 0) {
                    machine = ElasticsearchUtil.getBigdataStoreMachine(config, systemId);
        	} else {
                    machine = OpensearchUtil.getBigdataStoreMachine(config, systemId);
        	}
                return machine;
		
            } else if (type.equals(StoreType.cacheStore)) {
                DataStoreLocalConfiguration config = DataStoreConfigStoreFactory.getDataStoreLocalConfiguration();
                // The cache store helper receives the whole local configuration rather than a
                // config store, so no config store is fetched for this type.
                DataStoreMachineConfiguration machine = CacheStoreUtil.getCacheStoreMachine(config, systemId);
                return machine;
            } else if (type.equals(StoreType.minioObjectStore)) {
                MinIOStoreConfigureStore configStore = (MinIOStoreConfigureStore) DataStoreConfigStoreFactory.getDataStoreConfigStore(StoreType.minioObjectStore,true);
                // MinIO, graph and object lookups throw when their config store is absent, so an
                // unconfigured store is reported as an error instead of as a missing machine.
                if (configStore == null) {
            		throw new DataStoreException(DataStoreLogCode.MINIO_NODE_NOT_CONFIGURED);
                }
                
                // The node manager is obtained for the store's data directory; getMachine
                // returning null means that store does not know the name.
                MinIOStoreManager nodeManager = MinIOStoreManager.getInstance(configStore.getLocalConfiguration().getMinIoObjectStore().getDBDataDir()) ;
                DataStoreMachineInfo machineNodeInfo = nodeManager.getMachine(systemId);
                
                if (machineNodeInfo != null) {
                    // The result carries only the machine name and the admin URL from the node
                    // info; every other field stays as the constructor leaves it.
                    DataStoreMachineConfiguration dataStoreMachineContent = new DataStoreMachineConfiguration();
                    dataStoreMachineContent.setStoreMachineName(systemId);
                    dataStoreMachineContent.setAdminUrl(machineNodeInfo.getAdminURL());
                    return dataStoreMachineContent;
                } else {
                    return null;
                }
            } else if (type.equals(StoreType.graphStore)) {
                GraphStoreConfigStore configStore = (GraphStoreConfigStore) DataStoreConfigStoreFactory.getDataStoreConfigStore(StoreType.graphStore,true);
				if (configStore == null) {
					// Graph and object stores use a different log code from MinIO and pass the
					// store's user-friendly name into the message.
					throw new DataStoreException(DataStoreLogCode.DATASTORE_NOT_CONFIGURED_ON_MACHINE,
							DataStoreCommon.getUserFriendlyName(StoreType.graphStore));
				}
                // Same pattern as the MinIO branch: node manager by data directory, then a name
                // lookup, then a two-field result or null.
                GraphStoreManager nodeManager = GraphStoreManager.getInstance(configStore.getLocalConfiguration().getStoreGraph().getDBDataDir());
                DataStoreMachineInfo machineNodeInfo = nodeManager.getMachine(systemId);
                if (machineNodeInfo != null) {
                    DataStoreMachineConfiguration dataStoreMachineContent = new DataStoreMachineConfiguration();
                    dataStoreMachineContent.setStoreMachineName(systemId);
                    dataStoreMachineContent.setAdminUrl(machineNodeInfo.getAdminURL());
                    return dataStoreMachineContent;
                } else {
                    return null;
                }
            } else if (type.equals(StoreType.objectStore)) {
                ObjectStoreConfigStore configStore = (ObjectStoreConfigStore) DataStoreConfigStoreFactory.getDataStoreConfigStore(StoreType.objectStore,true);
				if (configStore == null) {
					throw new DataStoreException(DataStoreLogCode.DATASTORE_NOT_CONFIGURED_ON_MACHINE,
							DataStoreCommon.getUserFriendlyName(StoreType.objectStore));
				}
                // Object stores follow the same steps as graph stores, using the object store
                // section's data directory.
                ObjectStoreManager nodeManager = ObjectStoreManager.getInstance(configStore.getLocalConfiguration().getStoreObject().getDBDataDir());
                DataStoreMachineInfo machineNodeInfo = nodeManager.getMachine(systemId);
                if (machineNodeInfo != null) {
                    DataStoreMachineConfiguration dataStoreMachineContent = new DataStoreMachineConfiguration();
                    dataStoreMachineContent.setStoreMachineName(systemId);
                    dataStoreMachineContent.setAdminUrl(machineNodeInfo.getAdminURL());
                    return dataStoreMachineContent;
                } else {
                    return null;
                }
            }
            // Any type without a branch above yields null, the same result as a machine that is
            // not found.
            return null;
        }

        // lookup all
        DataStoreMachineConfiguration machine = null;
        // With no type, stores are tried in the order relational, tile cache, spatiotemporal,
        // graph, object; each step runs only when its feature flag is on and its section of the
        // local configuration is present.
        DataStoreLocalConfiguration dataStoreLocalConfiguration = DataStoreConfigStoreFactory.getDataStoreLocalConfiguration();

        // check egdb
        if (dataStoreLocalConfiguration.getConfiguredFeatures().getFeatureEgdb()) {
            if (dataStoreLocalConfiguration.getStoreRelational() != null) {
                RelationalDataStoreConfigStore configStore = (RelationalDataStoreConfigStore) DataStoreConfigStoreFactory.getDataStoreConfigStore(StoreType.relational,true);
                String dataStoreName = dataStoreLocalConfiguration.getStoreRelational().getDataStoreName();
                machine = configStore.getDataStoreMachine(dataStoreName, systemId);
            }
        }
        // The first store that knows the machine wins, so a name registered in two stores resolves
        // to the earlier one in this order.
        if (machine != null) return machine;

        // check tile cache
        if (dataStoreLocalConfiguration.getConfiguredFeatures().getFeatureNosqlDB()) {
            if (dataStoreLocalConfiguration.getStoreTileCache() != null) {
                machine = CouchDBUtil.getTileCacheDataStoreMachine(systemId);
            }
        }
        if (machine != null) return machine;

        // check bigdata
        if (dataStoreLocalConfiguration.getConfiguredFeatures().getFeatureBigData()) {
            if (dataStoreLocalConfiguration.getStoreSpatiotemporal() != null) {
                String release = dataStoreLocalConfiguration.getStoreSpatiotemporal().getDataStoreRelease();
                // Same release test as the typed branch, using the same slot of decodeString, so
                // both paths pick the same helper for a given release.
                if (release != null && !release.equals("") && Utilities.compareVersionString(release, decodeString(-32517, 20570), 3) < 0) {
                    machine = ElasticsearchUtil.getBigdataStoreMachine(dataStoreLocalConfiguration, systemId);
                } else {
                    machine = OpensearchUtil.getBigdataStoreMachine(dataStoreLocalConfiguration, systemId);
                }
            }
        }
        if (machine != null) return machine;

        // check graph
        if (dataStoreLocalConfiguration.getConfiguredFeatures().getFeatureGraphstore()) {
            if (dataStoreLocalConfiguration.getStoreGraph() != null) {
                // Unlike the typed branch, no config store is fetched here; the data directory
                // comes straight from the local configuration.
                GraphStoreManager nodeManager = GraphStoreManager.getInstance(dataStoreLocalConfiguration.getStoreGraph().getDBDataDir());
                DataStoreMachineInfo machineNodeInfo = nodeManager.getMachine(systemId);
                if (machineNodeInfo != null) {
                    DataStoreMachineConfiguration dataStoreMachineContent = new DataStoreMachineConfiguration();
                    dataStoreMachineContent.setStoreMachineName(systemId);
                    dataStoreMachineContent.setAdminUrl(machineNodeInfo.getAdminURL());
                    return dataStoreMachineContent;
                } else {
                    return null;
                }
            }
        }
        if (machine != null) return machine;

        // check object
        if (dataStoreLocalConfiguration.getConfiguredFeatures().getFeatureObjectstore()) {
            if (dataStoreLocalConfiguration.getStoreObject() != null) {
                ObjectStoreManager nodeManager = ObjectStoreManager.getInstance(dataStoreLocalConfiguration.getStoreObject().getDBDataDir());
                DataStoreMachineInfo machineNodeInfo = nodeManager.getMachine(systemId);
                if (machineNodeInfo != null) {
                    DataStoreMachineConfiguration dataStoreMachineContent = new DataStoreMachineConfiguration();
                    dataStoreMachineContent.setStoreMachineName(systemId);
                    dataStoreMachineContent.setAdminUrl(machineNodeInfo.getAdminURL());
                    return dataStoreMachineContent;
                } else {
                    return null;
                }
            }
        }

        // Reached when none of the searched stores produced a machine.
        return null;
    }

    /**
     * List registered nodes
     * @param type store type, or null to look up all configured stores
     * @return the machines of the store, or null if none were found
     * @throws DataStoreException
     */
    public static List<DataStoreMachineConfiguration> listStoreMachine(StoreType type) throws DataStoreException {
        if (type != null) {
            // Mirrors the dispatch in getStoreMachine, but each branch returns a whole list for
            // the store instead of one machine.
            if (type.equals(StoreType.relational)) {
                RelationalDataStoreConfigStore configStore = (RelationalDataStoreConfigStore) DataStoreConfigStoreFactory.getDataStoreConfigStore(type,true);
                String dataStoreName = configStore.getLocalConfiguration().getStoreRelational().getDataStoreName();
                // Lists every machine recorded under the local relational data store's name.
                List<DataStoreMachineConfiguration> machines = configStore.listDataStoreMachines(dataStoreName);
                return machines;
            } else if (type.equals(StoreType.tileCache)) {
                List<DataStoreMachineConfiguration> machines = CouchDBUtil.listTileCacheDataStoreMachine();
                return machines;
            } else if (type.equals(StoreType.spatioTemporal)) {
                DataStoreLocalConfiguration config = DataStoreConfigStoreFactory.getDataStoreLocalConfiguration();
                DataStoreLocalConfiguration.LocalStoreConfigForSpatiotemporal bigDataStore = config.getStoreSpatiotemporal();
                String release = bigDataStore.getDataStoreRelease();
                List<DataStoreMachineConfiguration> machines = null;
                List allNodes;
        	// This test reads slot 0 of decodeString (code -32518), not the slot getStoreMachine
        	// uses, so the two methods may switch between Elasticsearch and OpenSearch at
        	// different releases.
        	if (release != null && !release.equals("") && Utilities.compareVersionString(release, decodeString(-32518, 16569), 3) < 0) {
                    ElasticsearchManager manager = ElasticsearchManager.getInstance(bigDataStore.getDBDataDir());
                    // A registered cluster reports its registered nodes; otherwise every node
                    // currently in the cluster is converted, with the configured HTTPS port passed
                    // to the conversion.
                    if(manager.isRegistered()) {
                        ArrayList nodes = manager.listRegisteredNodes();
                        machines = ElasticsearchUtil.nodeRegistries2DataStoreMachineConfigurations(bigDataStore.getDataStoreName(),nodes);
                    } else {
                        allNodes = manager.listNodesInCluster();
                        machines = ElasticsearchUtil.nodes2DataStoreMachineConfigurations(bigDataStore.getDataStoreName(), config.getHttpsPort(), allNodes);

                    }
        	} else {
                    // The OpenSearch path has the same two cases as the Elasticsearch one, using
                    // the OpenSearch manager and helper classes.
                    OpenSearchManager manager = OpenSearchManager.getInstance(bigDataStore.getDBDataDir());
                    if(manager.isRegistered()) {
        		ArrayList nodes = manager.listRegisteredNodes();
        		machines = OpensearchUtil.nodeRegistries2DataStoreMachineConfigurations(bigDataStore.getDataStoreName(),nodes);
        	    } else {
                                allNodes = manager.listNodesInCluster();
                                machines = OpensearchUtil.nodes2DataStoreMachineConfigurations(bigDataStore.getDataStoreName(), config.getHttpsPort(), allNodes);

                            }
        	}
                return machines;
		
            } else if (type.equals(StoreType.cacheStore)) {
                DataStoreLocalConfiguration config = DataStoreConfigStoreFactory.getDataStoreLocalConfiguration();
                // The cache store list is built from the local configuration alone.
                List<DataStoreMachineConfiguration> machines = CacheStoreUtil.listCacheStoreMachine(config);
                return machines;
            } else if (type.equals(StoreType.graphStore)) {
                GraphStoreConfigStore configStore = (GraphStoreConfigStore) DataStoreConfigStoreFactory.getDataStoreConfigStore(StoreType.graphStore,true);
                List<DataStoreMachineConfiguration> machines = GraphStoreConfigStore.listGraphStoreMachines();
                return machines;
            } else if (type.equals(StoreType.objectStore)) {
                ObjectStoreConfigStore configStore = (ObjectStoreConfigStore) DataStoreConfigStoreFactory.getDataStoreConfigStore(StoreType.objectStore,true);
                List<DataStoreMachineConfiguration> machines = ObjectStoreConfigStore.listObjectStoreMachines();
                return machines;
            }
            return null;
        }

        // lookup all
        List<DataStoreMachineConfiguration> machines = null;
        // The order is relational, tile cache, spatiotemporal, cache, graph, object, so the first
        // enabled store that yields a list decides the result.
        DataStoreLocalConfiguration config = DataStoreConfigStoreFactory.getDataStoreLocalConfiguration();

        // lookup egdb
        if (config.getConfiguredFeatures().getFeatureEgdb()) {
            if (config.getStoreRelational() != null) {
                RelationalDataStoreConfigStore configStore = (RelationalDataStoreConfigStore) DataStoreConfigStoreFactory.getDataStoreConfigStore(StoreType.relational,true);
                String dataStoreName = config.getStoreRelational().getDataStoreName();
                machines = configStore.listDataStoreMachines(dataStoreName);
            }
        }
        if (machines != null) return machines;

        // lookup tile cache
        if (config.getConfiguredFeatures().getFeatureNosqlDB()) {
            if (config.getStoreTileCache() != null) {
                machines = CouchDBUtil.listTileCacheDataStoreMachine();
            }
        }
        if (machines != null) return machines;

        // lookup bigdata
        if (config.getConfiguredFeatures().getFeatureBigData()) {
            if (config.getStoreSpatiotemporal() != null) {
                DataStoreLocalConfiguration.LocalStoreConfigForSpatiotemporal bigDataStore = config.getStoreSpatiotemporal();
                String release = bigDataStore.getDataStoreRelease();

                List allNodes;
        		// Same release test and slot as the typed spatiotemporal branch above.
        		if (release != null && !release.equals("") && Utilities.compareVersionString(release, decodeString(-32518, 16569), 3) < 0) {
                    ElasticsearchManager manager = ElasticsearchManager.getInstance(bigDataStore.getDBDataDir());
                    if(manager.isRegistered()) {
                        ArrayList nodes = manager.listRegisteredNodes();
                       machines = ElasticsearchUtil.nodeRegistries2DataStoreMachineConfigurations(bigDataStore.getDataStoreName(),nodes);
                    } else {
                        allNodes = manager.listNodesInCluster();
                        machines = ElasticsearchUtil.nodes2DataStoreMachineConfigurations(bigDataStore.getDataStoreName(), config.getHttpsPort(), allNodes);

                    }
        		} else {
                    OpenSearchManager manager = OpenSearchManager.getInstance(bigDataStore.getDBDataDir());
                    if(manager.isRegistered()) {
        			ArrayList nodes = manager.listRegisteredNodes();
        			machines = OpensearchUtil.nodeRegistries2DataStoreMachineConfigurations(bigDataStore.getDataStoreName(),nodes);
        	    } else {
                            allNodes = manager.listNodesInCluster();
                            machines = OpensearchUtil.nodes2DataStoreMachineConfigurations(bigDataStore.getDataStoreName(), config.getHttpsPort(), allNodes);

                        }
        		}
                return machines;
            }
        }

        // lookup cache
        if (config.getConfiguredFeatures().getFeatureCachestore()) {
            // The cache step is gated on the mem cache section of the local configuration being
            // present.
            if (config.getStoreMemCache() != null) {
                machines = CacheStoreUtil.listCacheStoreMachine(config);
            }
        }
        if (machines != null) return machines;

        // lookup graph store
        if (config.getConfiguredFeatures().getFeatureGraphstore()) {
            if (config.getStoreGraph() != null) {
                GraphStoreConfigStore configStore = (GraphStoreConfigStore) DataStoreConfigStoreFactory.getDataStoreConfigStore(StoreType.graphStore,true);
                // The graph list comes from a static method, just as in the typed branch.
                machines = GraphStoreConfigStore.listGraphStoreMachines();
            }
        }
        if (machines != null) return machines;

        // lookup object store
        if (config.getConfiguredFeatures().getFeatureObjectstore()) {
            if (config.getStoreObject() != null) {
                ObjectStoreConfigStore configStore = (ObjectStoreConfigStore) DataStoreConfigStoreFactory.getDataStoreConfigStore(StoreType.objectStore,true);
                machines = ObjectStoreConfigStore.listObjectStoreMachines();
            }
        }

        // Holds the object store list, or null when no step yielded a list.
        return machines;
    }

    /**
     * Unregisters a machine from the store.
     *
     * @param type store type
     * @param unRegisteredMachine name of the machine to unregister
     * @throws com.esri.arcgis.datastore.common.DataStoreException
     */
    public static void unregisterMachine(DataStoreCommon.StoreType type, String unRegisteredMachine) throws DataStoreException {
        // A null type is a no-op and raises no error.
        if (type == null) return;

        if (type.equals(StoreType.relational)) {
            RelationalDataStoreConfigStore configStore = (RelationalDataStoreConfigStore) DataStoreConfigStoreFactory.getDataStoreConfigStore(type,true);
            String dataStoreName = configStore.getLocalConfiguration().getStoreRelational().getDataStoreName();
            // The relational machine is removed from the config store under the local data store's
            // name.
            configStore.unRegisterDataStoreMachine(dataStoreName, unRegisteredMachine);
        } else if (type.equals(StoreType.tileCache)) {
            // delete CouchDB machine
            TileCacheDataStoreConfigStore dataStoreConfig = (TileCacheDataStoreConfigStore) DataStoreConfigStoreFactory.getDataStoreConfigStore(type,true);
            // The CouchDB manager is obtained from the tile cache data directory first; then the
            // config store record is dropped, the node's shards are removed, and only after that
            // is the node taken out of the CouchDB cluster.
            CouchDBManager couchDBManager = CouchDBManager.getInstance(dataStoreConfig.getLocalConfiguration().getStoreTileCache().getDBDataDir()) ;
            dataStoreConfig.unRegisterDataStoreMachine(unRegisteredMachine);
            couchDBManager.removeShardFromNode(unRegisteredMachine); 
            couchDBManager.removeNodeFromCouchdbCluster(unRegisteredMachine);
        } else if (type.equals(StoreType.spatioTemporal)) {
            // Spatiotemporal and cache stores, and any type without a branch, return without
            // changing anything.
            return;
        } else if (type.equals(StoreType.cacheStore)) {
            return;
        }

        return;
    }

/**
 * Filled once by the static initializer, one string per slot; decodeString reads it by slot
 * number.
 */
private static final String[] encryptedStrings;
/**
 * Per-slot cache for decodeString; a slot stays null until its first decode and then keeps the
 * interned result.
 */
private static final String[] decodedStrings;

// key bytes chosen by the first character of each encrypted string
private static final int[] decryptionKeys = {
    42, 250, 243, 242, 83, 149, 30, 189, 123, 203,
    202, 193, 39, 244, 0, 3, 29, 191, 118, 5,
    228, 94, 33, 162, 53, 216, 44, 143, 54, 98,
    158, 182, 92, 155, 130, 206, 205, 147, 113, 218,
    137, 59, 197, 132, 62, 70, 64, 190, 234, 32,
    168, 68, 4, 105, 84, 117, 61, 67, 71, 79,
    247, 138, 6, 85, 240, 121, 97, 142, 179, 90,
    217, 210, 35, 209, 223, 74, 166, 141, 96, 238,
    87, 237, 200, 154, 174, 235, 10, 169, 133, 48,
    99, 40, 131, 180, 140, 22, 14, 194, 129, 16,
    73, 109, 225, 86, 214, 233, 226, 150, 112, 151,
    127, 104, 181, 13, 12, 139, 100, 252, 114, 236,
    119, 253, 232, 146, 25, 23, 51, 227, 7, 1,
    115, 196, 160, 103, 56, 81, 219, 134, 170, 255,
    37, 65, 187, 107, 66, 136, 186, 208, 125, 45,
    177, 95, 165, 172, 176, 159, 57, 34, 199, 9,
    201, 184, 43, 153, 157, 204, 167, 58, 11, 213,
    249, 222, 24, 41, 198, 78, 246, 188, 110, 212,
    60, 36, 72, 89, 122, 82, 38, 163, 195, 224,
    50, 75, 178, 63, 245, 171, 135, 144, 47, 106,
    215, 91, 221, 26, 128, 229, 248, 251, 19, 116,
    49, 230, 80, 254, 2, 31, 207, 20, 126, 175,
    77, 211, 239, 69, 27, 18, 148, 241, 220, 124,
    101, 231, 93, 52, 108, 120, 102, 156, 76, 28,
    88, 152, 185, 161, 145, 183, 192, 55, 8, 46,
    164, 111, 15, 17, 173, 21
};

static {
String key = "";
int keyLength = key.length();
// Starts at -1 because each pass increments before reading, so the first chunk begins at position
// 0.
int index = -1;
int stringIndex = 0;
// Two slots, matching the size of decodedStrings and the two slot numbers decodeString can produce
// from the codes used in this class.
String[] output = new String[2];
// The first chunk has a fixed length of 6 and no length prefix; each later chunk is preceded by
// one character that holds its length.
int chunkLength = 6;
// the packed key holds length-prefixed chunks, each masked per character
while (true) {
  index++;
  char[] chars = key.substring(index, index + chunkLength).toCharArray();
  int pos = 0;
  do {
    int bufferCh;
    // The mask cycles every 7 positions through 3, 94, 1, 58, 98, 60 and 44.
    switch(pos % 7) {
    case 0: bufferCh =   3;
     break;
    case 1: bufferCh =  94;
     break;
    case 2: bufferCh =   1;
     break;
    case 3: bufferCh =  58;
     break;
    case 4: bufferCh =  98;
     break;
    case 5: bufferCh =  60;
     break;
    default: bufferCh = 44;
      break;
    }
    // Each character is XORed with 17 XOR the mask: position 0 uses 17^3 = 18, and position 8
    // falls on 8 % 7 = 1, so it uses 17^94 = 79; applying the same value again would restore the
    // character.
    chars[pos] = (char) (chars[pos]^(17^bufferCh));
    pos++;
  } while (pos < chars.length);
  String result = new String(chars);
  // Interning makes equal strings share one instance.
  result = result.intern();
  output[stringIndex] = result;
  stringIndex++;
  // Moves index onto the length character of the next chunk; the increment at the top of the loop
  // then steps past it to the chunk's first character.
  index += chunkLength;
  if (index < keyLength) {
  	// The char value itself becomes the next chunk length, so a length can be anything up to
  	// 65535.
  	chunkLength = key.charAt(index);
  } else {
    break;
  }
}
// The finished chunks become the slot table, and the cache starts with every slot empty.
encryptedStrings = output;
decodedStrings = new String[2];
}

/*
  Decodes an encrypted string, given a code index and index.
 */
private static String decodeString(int code, int index) {
	// Maps the code to a slot: -32518 is 0xFFFF80FA in two's complement, so the XOR gives 0, and
	// -32517 gives 1; masking to 16 bits keeps the slot non-negative.
	code = (code ^ 0xFFFF80FA) & 0xFFFF;
	// Only the first call for a slot decodes; later calls return the cached string and ignore
	// their index argument, so the index passed first fixes the result for that slot.
	if (decodedStrings[code] == null) {
		// get the string to be decoded
		char[] encryptedString = encryptedStrings[code].toCharArray();
		// determine the decryption key
		int decryptionKeyIndex = decryptionKeys[encryptedString[0] & 0xFF];
		// determine the high and low bytes in the index
		int indexLowByte = index & 0xFF;
		// The index is split into two bytes: 20570 (0x505A) gives low byte 90 and high byte 80,
		// and 16569 (0x40B9) gives 185 and 64.
		int indexHighByte = (index & 0xFFFF) >>> 8;
		// decryption loop
		int keyIndex = indexLowByte - decryptionKeyIndex;
		// Each subtraction is taken modulo 256, so both rolling keys start in 0 to 255.
		if (keyIndex < 0) keyIndex = keyIndex + 256;
		indexHighByte = indexHighByte - decryptionKeyIndex;
		if (indexHighByte < 0) indexHighByte = indexHighByte + 256;
		for (int i = 0; i < encryptedString.length; i++) {
			// Even positions use the key from the low byte and odd positions the key from the high
			// byte, and each key evolves on its own.
			if (i % 2 == 0) {
				// use lower byte of index to decrypt
				encryptedString[i] = (char)(encryptedString[i] ^ keyIndex);
				// The key is rotated right by 3 bits within a byte and mixed with the character
				// just decoded, so each output depends on every earlier character of the same
				// parity; the & 0x0ff keeps the key one byte.
				keyIndex = keyIndex >>> 3 | keyIndex << 5;
				keyIndex = (keyIndex ^ encryptedString[i]) & 0x0ff;
			} else {
				// use higher byte of index to decrypt
				encryptedString[i] = (char)(encryptedString[i] ^ indexHighByte);
				// Same rotate-and-mix step for the odd-position key, so the two keys never
				// exchange values.
				indexHighByte = indexHighByte >>> 3 | indexHighByte << 5;
				indexHighByte = (indexHighByte ^ encryptedString[i]) & 0xFF;
			}
		}
		// Save new string
		decodedStrings[code] = new String(encryptedString).intern();
	}
	// Returns the cached interned string for the slot, whether decoded on this call or on an
	// earlier one.
	return decodedStrings[code];
}
}
