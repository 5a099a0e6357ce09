/*
 * Keeps the spatiotemporal data store's logging in step with its owning system and lists the
 * store's registered cluster nodes for the base LogManager. refreshLogSettingsLocal copies the log
 * level and the maximum file age, count and size from the owning system's local settings onto the
 * current config, then always passes the result to updateLogSettingsLocal. That method writes the
 * config into the Elasticsearch or OpenSearch configuration store, whichever the spatiotemporal
 * config store reports in use. It then pushes the config to the log service MXBean and moves log
 * contents when the log directory changed. The machine lookups ask the same manager for its
 * registered nodes and return null while it is not registered.
 */
package com.esri.arcgis.datastore.model.logging;

import com.esri.arcgis.datastore.client.DataStoreAdminHTTPClient;
import com.esri.arcgis.datastore.common.DataStoreCommon.StoreType;
import com.esri.arcgis.datastore.common.DataStoreException;
import com.esri.arcgis.datastore.common.DataStoreLogCode;
import com.esri.arcgis.datastore.model.configstore.DataStoreLocalConfiguration;
import com.esri.arcgis.datastore.model.configstore.SpatiotemporalDataStoreConfigStore;
import com.esri.arcgis.datastore.model.dbms.machine.DataStoreMachineConfiguration;
import com.esri.arcgis.datastore.model.elasticsearch.BigdataConfigStore;
import com.esri.arcgis.datastore.model.elasticsearch.ElasticsearchDataItem;
import com.esri.arcgis.datastore.model.elasticsearch.ElasticsearchManager;
import com.esri.arcgis.datastore.model.elasticsearch.ElasticsearchUtil;
import com.esri.arcgis.datastore.model.opensearch.OpenBigdataConfigStore;
import com.esri.arcgis.datastore.model.opensearch.OpenSearchDataItem;
import com.esri.arcgis.datastore.model.opensearch.OpenSearchManager;
import com.esri.arcgis.datastore.model.opensearch.OpensearchUtil;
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

/**
 * Every config store lookup in this class casts the result of
 * _getDataStoreConfigStore(StoreType.spatioTemporal) to SpatiotemporalDataStoreConfigStore, so
 * that lookup must return this type or a ClassCastException follows.
 */
public class LogManagerForSpatiotemporalDataStore extends LogManager {

	@SuppressWarnings("null")
	@Override
	public boolean refreshLogSettingsLocal(){
		// Reports only whether any of the four compared fields differed; the config is re-applied
		// below whether or not this becomes true.
		boolean isConfigUpdated = false;
		
		// 1.first get the current log settings of the data store
    	com.esri.arcgis.discovery.logging.LogConfig logConfig = getLogConfig();
    	
    	// 2.second get the local log settings of the owning system
		Object objCtx = null;
		// Any exception in here, including a null current config whose getLogLevel call fails, is
		// only logged at debug level and swallowed, and the method carries on with whatever was
		// copied so far.
		try {
			objCtx = _getOwningSysAdminClientForDataStore(StoreType.spatioTemporal);

			// With no owning-system client nothing is compared, and the current config is
			// re-applied unchanged.
			if (objCtx != null) {
				OwningSysAdminClient webAppCtx = (OwningSysAdminClient)objCtx;
				com.esri.arcgis.discovery.logging.LogConfig localLogConfig = webAppCtx.getLogSettingsLocal();
				// Each field is compared and copied on its own, so an owning-system age of 10
				// against a current 7 sets the age to 10 and flags an update while the other
				// fields keep their values.
				if (localLogConfig != null) {
					// log-level
					if (!logConfig.getLogLevel().equals(localLogConfig.getLogLevel())) {
						// take over the log-level of the owning system
						logConfig.setLogLevel(localLogConfig.getLogLevel());
						isConfigUpdated = true;
					}
					// max-log-file-age
					if (logConfig.getMaxLogFileAge() != localLogConfig.getMaxLogFileAge()) {
						logConfig.setMaxLogFileAge(localLogConfig.getMaxLogFileAge());
						isConfigUpdated = true;
					}
					// max-log-file-count
					if (logConfig.getMaxLogFileCount() != localLogConfig.getMaxLogFileCount()) {
						logConfig.setMaxLogFileCount(localLogConfig.getMaxLogFileCount());
						isConfigUpdated = true;
					}
					// max-log-file-size
					if (logConfig.getMaxLogFileSize() != localLogConfig.getMaxLogFileSize()) {
						logConfig.setMaxLogFileSize(localLogConfig.getMaxLogFileSize());
						isConfigUpdated = true;
					}
				}
			}
		} catch (Exception e) {
			logger.debug(e.getMessage());
		}
		
		// Runs even when nothing changed or an exception was caught, so every refresh re-syncs the
		// store and log service; its result is ignored because it always returns false.
		updateLogSettingsLocal(logConfig);
		return isConfigUpdated;
	}
	
	@SuppressWarnings("null")
	@Override
	public boolean updateLogSettingsLocal(com.esri.arcgis.discovery.logging.LogConfig localConfig) {	
		// The debug message text is read from the string table through decodeString.
		logger.debug(decodeString(2530, 4551));
		// A null config writes nothing and leaves the log service untouched.
		if (localConfig == null) {
			return false;
		}

		LogConfig oldEsConfig = null;
		LogConfig newEsConfig = null;
		// The manager instances are kept outside the try so the log-directory move at the end can
		// reuse whichever one was created.
		ElasticsearchManager esm = null;
		OpenSearchManager osm = null;		
		boolean needUpdate = false;
		// Stays false when the config store lookup fails, which sends the directory move down the
		// OpenSearch branch where osm is still null, so nothing is moved.
		boolean usingElasticsearch = false;
		
        try {
        	SpatiotemporalDataStoreConfigStore configStore = (SpatiotemporalDataStoreConfigStore) _getDataStoreConfigStore(StoreType.spatioTemporal);
    		DataStoreLocalConfiguration config = configStore.getLocalConfiguration();
			String storeDirName = config.getStoreSpatiotemporal().getDBDataDir();
			usingElasticsearch = configStore.isUsingElasticSearch();
			if (usingElasticsearch) {
				// A new manager is built on the store's data directory here, unlike the
				// getInstance calls used by the machine lookups.
				esm = new ElasticsearchManager(storeDirName);
				BigdataConfigStore bigdataConfigStore = esm.getBigdataConfigStore();
	            oldEsConfig = bigdataConfigStore.getLogConfig();

				needUpdate = false;
				// Rewrites the stored config only when none exists or one of the four fields
				// differs; the log directory is not compared, so a directory-only change is not
				// written here and is handled by the move further down.
				if (oldEsConfig == null
						|| !localConfig.getLogLevel().equals(oldEsConfig.getLogLevel())
						|| localConfig.getMaxLogFileAge() != oldEsConfig.getMaxLogFileAge()
						|| localConfig.getMaxLogFileCount() != oldEsConfig.getMaxLogFileCount()
						|| localConfig.getMaxLogFileSize() != oldEsConfig.getMaxLogFileSize()) {
					needUpdate = true;
				}
				
				if (needUpdate) {
					bigdataConfigStore.updateLogConfig(localConfig);
				}	
			} else {
				// Same steps as the Elasticsearch branch, against the OpenSearch manager and its
				// config store.
				osm = new OpenSearchManager(storeDirName);
				OpenBigdataConfigStore esConfigStore = osm.getBigdataConfigStore();
				oldEsConfig = esConfigStore.getLogConfig();

				needUpdate = false;
				if (oldEsConfig == null
						|| !localConfig.getLogLevel().equals(oldEsConfig.getLogLevel())
						|| localConfig.getMaxLogFileAge() != oldEsConfig.getMaxLogFileAge()
						|| localConfig.getMaxLogFileCount() != oldEsConfig.getMaxLogFileCount()
						|| localConfig.getMaxLogFileSize() != oldEsConfig.getMaxLogFileSize()) {
					needUpdate = true;
				}
				
				if (needUpdate) {
					esConfigStore.updateLogConfig(localConfig);
				}
			}
        } catch(Exception ex) {
        	// A failure while writing the store's config is logged as a warning and does not stop
        	// the log service from being configured below.
        	final DataStoreLogCode logCode = DataStoreLogCode.LOGSETTING_SAVE_FAIL;
  	        logger.log(Level.WARNING, logCode, new String[]{ex.getLocalizedMessage()});
        }

        // The log service is configured whether or not the store write above succeeded.
        LogServiceMXBean srv = DataStoreLogHelper.getLogServiceMXBean(null);
        com.esri.arcgis.discovery.logging.LogConfig oldConfig = null;
        if (srv != null) {
        	// The previous config must be read before configure replaces it, because only it
        	// reveals a change of log directory; when the service is unreachable oldConfig stays
        	// null and no move happens.
        	oldConfig = srv.getConfiguration();
            srv.configure(localConfig);
        } else {
            logger.log(Level.SEVERE, DataStoreLogCode.LOG_SERVICE_INACCESSIBLE, new String[0]);
        }

        // If the log dir has been changed, move the log contents to the new dir
        try {
            // The move is triggered only when FileUtil.isSameDir finds the old and new log
            // directories differ, and it uses the manager created above for the engine in use.
            if (oldConfig != null && !FileUtil.isSameDir(new File(oldConfig.getLogDir()), new File(localConfig.getLogDir()))) {
            	if (usingElasticsearch) {
    				if (esm != null) {
    					esm.changeLogLocation(localConfig, true);
    				}
            	} else {
            		if (osm != null) {
            			osm.changeLogLocation(localConfig, true);
            		}
            	}
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, DataStoreLogCode.LOGSETTING_SAVE_FAIL, new String[]{ex.getLocalizedMessage()});
        }

        // Always false, whatever was written or moved.
        return false;
	}

    @Override
	public void updateLogSettings(List<DataStoreMachineConfiguration> dataStoreMachines, com.esri.arcgis.discovery.logging.LogConfig logConfig ) throws DataStoreException {
    	// The machine list is ignored; only the local node's settings are applied.
    	updateLogSettingsLocal(logConfig);
    }

    @Override
    protected DataStoreAdminHTTPClient createAdminClientFor(String machine) throws Exception {
    	DataStoreAdminHTTPClient result = null;
        // This is null while the manager is unregistered, and a null or empty array makes the
        // method return null.
        DataStoreMachineConfiguration[] machines = getAllDataStoreMachines();

        if ((machines != null) && (machines.length > 0)) {
        	for (DataStoreMachineConfiguration machineConfiguration : machines) {
                // A machine configuration with a null name would throw here before any later entry
                // is checked.
                if (machineConfiguration.getStoreMachineName().equalsIgnoreCase(machine)) {
                	String machineAdminUrl = machineConfiguration.getAdminUrl();
                	result = new DataStoreAdminHTTPClient(StoreType.spatioTemporal, machineAdminUrl);

                	SpatiotemporalDataStoreConfigStore configStore = (SpatiotemporalDataStoreConfigStore) _getDataStoreConfigStore(StoreType.spatioTemporal);
            		DataStoreLocalConfiguration config = configStore.getLocalConfiguration();
            		if (configStore.isUsingElasticSearch()) {
            			ElasticsearchManager esm = ElasticsearchManager.getInstance(config.getStoreSpatiotemporal().getDBDataDir());
            			// The client was already built, so an unregistered manager discards it and
            			// ends the search with null.
            			if (!esm.isRegistered()) {
            				result = null;
            				break;
            			}	
            		} else {
            			OpenSearchManager esm = OpenSearchManager.getInstance(config.getStoreSpatiotemporal().getDBDataDir());
            			if (!esm.isRegistered()) {
            				result = null;
            				break;
            			}
            		}

                	// The token is requested with a string from the string table and the admin
                	// referrer, and the same referrer is set on the client so the two agree.
                	OwningSysAdminClient owningSysAdmin = OwningSysAdminClientMgr.getOwningSysAdminClientForDataStore(StoreType.spatioTemporal);
        			String tighterToken = owningSysAdmin.getToken(decodeString(2531, -31639), DataStoreAdminTokenUtil.ADMIN_REFERRER);

        			result.setServerToken(tighterToken);
        			result.setReferrer(DataStoreAdminTokenUtil.ADMIN_REFERRER);
        			// Only the first matching machine is used, even if later entries share its
        			// name.
        			break;
                }
            }
        }

        // Stays null when the loop found no matching machine.
        return result;
    }

    @Override
    protected ArrayList<String> getMachineNames() throws DataStoreException {
   		SpatiotemporalDataStoreConfigStore configStore = (SpatiotemporalDataStoreConfigStore) _getDataStoreConfigStore(StoreType.spatioTemporal);
		DataStoreLocalConfiguration config = configStore.getLocalConfiguration();
        ArrayList<String> machineNames = new ArrayList<String>();

        if (configStore.isUsingElasticSearch()) {
			ElasticsearchManager esm = ElasticsearchManager.getInstance(config.getStoreSpatiotemporal().getDBDataDir());
    		if (!esm.isRegistered()) {
    			// Callers must treat null (not registered) apart from an empty list (registered
    			// but without nodes).
    			machineNames = null;
    		} else {
    			List<ElasticsearchDataItem.ElasticsearchItemInfo.ElasticsearchMachine> machineList = esm.listRegisteredNodes();
    			for (ElasticsearchDataItem.ElasticsearchItemInfo.ElasticsearchMachine machine : machineList) {
    				machineNames.add(machine.getHostname());
    			}
    		}
		} else {
			OpenSearchManager esm = OpenSearchManager.getInstance(config.getStoreSpatiotemporal().getDBDataDir());
    		if (!esm.isRegistered()) {
    			machineNames = null;
    		} else {
    			List<OpenSearchDataItem.OpensearchItemInfo.OpensearchMachine> machineList = esm.listRegisteredNodes();
    			for (OpenSearchDataItem.OpensearchItemInfo.OpensearchMachine machine : machineList) {
    				machineNames.add(machine.getHostname());
    			}
    		}
		}

        return machineNames;
    }

    @Override
    protected DataStoreMachineConfiguration[] getAllDataStoreMachines() throws DataStoreException {
    	List<DataStoreMachineConfiguration> machines = null;
    	SpatiotemporalDataStoreConfigStore configStore = (SpatiotemporalDataStoreConfigStore) _getDataStoreConfigStore(StoreType.spatioTemporal);
		DataStoreLocalConfiguration config = configStore.getLocalConfiguration();

		// Placeholder only; both branches either return null or replace this list with the
		// converted one.
		machines = new ArrayList<DataStoreMachineConfiguration>();
		if (configStore.isUsingElasticSearch()) {
			ElasticsearchManager esm = ElasticsearchManager.getInstance(config.getStoreSpatiotemporal().getDBDataDir());
			if (!esm.isRegistered()) {
				return null;
			} else {
				List<ElasticsearchDataItem.ElasticsearchItemInfo.ElasticsearchMachine> machineList = esm.listRegisteredNodes();
				machines = ElasticsearchUtil.nodeRegistries2DataStoreMachineConfigurations(config.getStoreSpatiotemporal().getDataStoreName(), machineList);	
			}
		} else {
			OpenSearchManager esm = OpenSearchManager.getInstance(config.getStoreSpatiotemporal().getDBDataDir());
			if (!esm.isRegistered()) {
				return null;
			} else {
				List<OpenSearchDataItem.OpensearchItemInfo.OpensearchMachine> machineList = esm.listRegisteredNodes();
				machines = OpensearchUtil.nodeRegistries2DataStoreMachineConfigurations(config.getStoreSpatiotemporal().getDataStoreName(), machineList);
			}
		}

        // The zero-length argument just fixes the array type; toArray sizes the result to the
        // list.
        return machines.toArray(new DataStoreMachineConfiguration[0]);
    }
    
    /**
     * Table entries loaded by the static initializer, and a lazily filled cache of the same length
     * holding each entry once decoded.
     */
    private static final String[] encodedStrings, decodedStrings;

    // Decodes the string at the given index once and caches it
    private static String decodeString(int cipherIndex, int key) {
    	// XOR with 0x9e3 and a 16-bit mask maps the caller's number to a slot, so 2531 lands in
    	// slot 0 and 2530 in slot 1, both within the two-entry table.
    	int index = ((cipherIndex ^ 0x9e3) & '\uffff');
    	// A slot decoded once is returned directly on later calls, so the key passed on later
    	// calls no longer matters.
    	if(decodedStrings[index] == null) {
    		char[] chars = encodedStrings[index].toCharArray();
    		// The low byte of the entry's first character picks a value t from the table below,
    		// which is mixed into both key bytes.
    		int b = chars[0] & 0xFF;
    		// The key is split into a low byte for even positions and a high byte for odd
    		// positions; the masks keep each in 0..255 even for a negative key.
    		int keyLow = 0xFF & key;
    		int keyHigh = 0xFF & (key >>> 8);
    		int t = 0;
    		// The loop body runs exactly once because of the break after the switch; b was masked
    		// to 0..255 before the lookup.
    		do {
    			switch (b){
    			case 0x1: t = 192; break;
    			case 0x2: t = 87; break;
    			case 0x3: t = 160; break;
    			case 0x0: t = 17; break;
    			case 0x6: t = 244; break;
    			case 0x7: t = 16; break;
    			case 0x4: t = 44; break;
    			case 0x5: t = 105; break;
    			case 0xA: t = 74; break;
    			case 0xB: t = 77; break;
    			case 0x8: t = 43; break;
    			case 0x9: t = 168; break;
    			case 0xE: t = 216; break;
    			case 0xF: t = 138; break;
    			case 0xC: t = 31; break;
    			case 0xD: t = 177; break;
    			case 0x12: t = 250; break;
    			case 0x13: t = 125; break;
    			case 0x10: t = 212; break;
    			case 0x11: t = 210; break;
    			case 0x16: t = 76; break;
    			case 0x17: t = 18; break;
    			case 0x14: t = 10; break;
    			case 0x15: t = 80; break;
    			case 0x1A: t = 231; break;
    			case 0x1B: t = 132; break;
    			case 0x18: t = 115; break;
    			case 0x19: t = 196; break;
    			case 0x1E: t = 56; break;
    			case 0x1F: t = 40; break;
    			case 0x1C: t = 88; break;
    			case 0x1D: t = 37; break;
    			case 0x22: t = 2; break;
    			case 0x23: t = 144; break;
    			case 0x20: t = 101; break;
    			case 0x21: t = 11; break;
    			case 0x26: t = 195; break;
    			case 0x27: t = 34; break;
    			case 0x24: t = 104; break;
    			case 0x25: t = 118; break;
    			case 0x2A: t = 246; break;
    			case 0x2B: t = 156; break;
    			case 0x28: t = 150; break;
    			case 0x29: t = 111; break;
    			case 0x2E: t = 54; break;
    			case 0x2F: t = 50; break;
    			case 0x2C: t = 129; break;
    			case 0x2D: t = 230; break;
    			case 0x32: t = 1; break;
    			case 0x33: t = 225; break;
    			case 0x30: t = 120; break;
    			case 0x31: t = 176; break;
    			case 0x36: t = 218; break;
    			case 0x37: t = 149; break;
    			case 0x34: t = 99; break;
    			case 0x35: t = 82; break;
    			case 0x3A: t = 30; break;
    			case 0x3B: t = 147; break;
    			case 0x38: t = 223; break;
    			case 0x39: t = 243; break;
    			case 0x3E: t = 248; break;
    			case 0x3F: t = 233; break;
    			case 0x3C: t = 33; break;
    			case 0x3D: t = 36; break;
    			case 0x42: t = 57; break;
    			case 0x43: t = 200; break;
    			case 0x40: t = 136; break;
    			case 0x41: t = 251; break;
    			case 0x46: t = 126; break;
    			case 0x47: t = 185; break;
    			case 0x44: t = 116; break;
    			case 0x45: t = 83; break;
    			case 0x4A: t = 62; break;
    			case 0x4B: t = 20; break;
    			case 0x48: t = 249; break;
    			case 0x49: t = 107; break;
    			case 0x4E: t = 4; break;
    			case 0x4F: t = 254; break;
    			case 0x4C: t = 89; break;
    			case 0x4D: t = 70; break;
    			case 0x52: t = 100; break;
    			case 0x53: t = 183; break;
    			case 0x50: t = 171; break;
    			case 0x51: t = 139; break;
    			case 0x56: t = 131; break;
    			case 0x57: t = 86; break;
    			case 0x54: t = 193; break;
    			case 0x55: t = 98; break;
    			case 0x5A: t = 102; break;
    			case 0x5B: t = 186; break;
    			case 0x58: t = 133; break;
    			case 0x59: t = 145; break;
    			case 0x5E: t = 252; break;
    			case 0x5F: t = 32; break;
    			case 0x5C: t = 204; break;
    			case 0x5D: t = 240; break;
    			case 0x62: t = 79; break;
    			case 0x63: t = 245; break;
    			case 0x60: t = 3; break;
    			case 0x61: t = 184; break;
    			case 0x66: t = 237; break;
    			case 0x67: t = 143; break;
    			case 0x64: t = 235; break;
    			case 0x65: t = 188; break;
    			case 0x6A: t = 227; break;
    			case 0x6B: t = 78; break;
    			case 0x68: t = 197; break;
    			case 0x69: t = 117; break;
    			case 0x6E: t = 172; break;
    			case 0x6F: t = 49; break;
    			case 0x6C: t = 39; break;
    			case 0x6D: t = 179; break;
    			case 0x72: t = 180; break;
    			case 0x73: t = 28; break;
    			case 0x70: t = 234; break;
    			case 0x71: t = 169; break;
    			case 0x76: t = 68; break;
    			case 0x77: t = 0; break;
    			case 0x74: t = 103; break;
    			case 0x75: t = 38; break;
    			case 0x7A: t = 61; break;
    			case 0x7B: t = 134; break;
    			case 0x78: t = 165; break;
    			case 0x79: t = 67; break;
    			case 0x7E: t = 209; break;
    			case 0x7F: t = 35; break;
    			case 0x7C: t = 128; break;
    			case 0x7D: t = 159; break;
    			case 0x82: t = 108; break;
    			case 0x83: t = 12; break;
    			case 0x80: t = 182; break;
    			case 0x81: t = 96; break;
    			case 0x86: t = 255; break;
    			case 0x87: t = 130; break;
    			case 0x84: t = 236; break;
    			case 0x85: t = 135; break;
    			case 0x8A: t = 63; break;
    			case 0x8B: t = 45; break;
    			case 0x88: t = 73; break;
    			case 0x89: t = 190; break;
    			case 0x8E: t = 6; break;
    			case 0x8F: t = 41; break;
    			case 0x8C: t = 97; break;
    			case 0x8D: t = 60; break;
    			case 0x92: t = 148; break;
    			case 0x93: t = 94; break;
    			case 0x90: t = 92; break;
    			case 0x91: t = 112; break;
    			case 0x96: t = 203; break;
    			case 0x97: t = 27; break;
    			case 0x94: t = 51; break;
    			case 0x95: t = 152; break;
    			case 0x9A: t = 124; break;
    			case 0x9B: t = 13; break;
    			case 0x98: t = 25; break;
    			case 0x99: t = 48; break;
    			case 0x9E: t = 21; break;
    			case 0x9F: t = 241; break;
    			case 0x9C: t = 232; break;
    			case 0x9D: t = 153; break;
    			case 0xA2: t = 173; break;
    			case 0xA3: t = 202; break;
    			case 0xA0: t = 167; break;
    			case 0xA1: t = 239; break;
    			case 0xA6: t = 187; break;
    			case 0xA7: t = 121; break;
    			case 0xA4: t = 29; break;
    			case 0xA5: t = 208; break;
    			case 0xAA: t = 155; break;
    			case 0xAB: t = 238; break;
    			case 0xA8: t = 64; break;
    			case 0xA9: t = 221; break;
    			case 0xAE: t = 194; break;
    			case 0xAF: t = 175; break;
    			case 0xAC: t = 189; break;
    			case 0xAD: t = 85; break;
    			case 0xB2: t = 224; break;
    			case 0xB3: t = 65; break;
    			case 0xB0: t = 110; break;
    			case 0xB1: t = 127; break;
    			case 0xB6: t = 42; break;
    			case 0xB7: t = 164; break;
    			case 0xB4: t = 207; break;
    			case 0xB5: t = 55; break;
    			case 0xBA: t = 157; break;
    			case 0xBB: t = 214; break;
    			case 0xB8: t = 9; break;
    			case 0xB9: t = 91; break;
    			case 0xBE: t = 158; break;
    			case 0xBF: t = 163; break;
    			case 0xBC: t = 7; break;
    			case 0xBD: t = 226; break;
    			case 0xC2: t = 217; break;
    			case 0xC3: t = 151; break;
    			case 0xC0: t = 23; break;
    			case 0xC1: t = 109; break;
    			case 0xC6: t = 59; break;
    			case 0xC7: t = 247; break;
    			case 0xC4: t = 84; break;
    			case 0xC5: t = 22; break;
    			case 0xCA: t = 154; break;
    			case 0xCB: t = 213; break;
    			case 0xC8: t = 24; break;
    			case 0xC9: t = 46; break;
    			case 0xCE: t = 201; break;
    			case 0xCF: t = 119; break;
    			case 0xCC: t = 205; break;
    			case 0xCD: t = 253; break;
    			case 0xD2: t = 90; break;
    			case 0xD3: t = 181; break;
    			case 0xD0: t = 47; break;
    			case 0xD1: t = 162; break;
    			case 0xD6: t = 219; break;
    			case 0xD7: t = 178; break;
    			case 0xD4: t = 222; break;
    			case 0xD5: t = 228; break;
    			case 0xDA: t = 146; break;
    			case 0xDB: t = 81; break;
    			case 0xD8: t = 8; break;
    			case 0xD9: t = 14; break;
    			case 0xDE: t = 123; break;
    			case 0xDF: t = 141; break;
    			case 0xDC: t = 93; break;
    			case 0xDD: t = 198; break;
    			case 0xE2: t = 137; break;
    			case 0xE3: t = 170; break;
    			case 0xE0: t = 71; break;
    			case 0xE1: t = 26; break;
    			case 0xE6: t = 242; break;
    			case 0xE7: t = 191; break;
    			case 0xE4: t = 58; break;
    			case 0xE5: t = 122; break;
    			case 0xEA: t = 66; break;
    			case 0xEB: t = 220; break;
    			case 0xE8: t = 229; break;
    			case 0xE9: t = 15; break;
    			case 0xEE: t = 174; break;
    			case 0xEF: t = 53; break;
    			case 0xEC: t = 211; break;
    			case 0xED: t = 199; break;
    			case 0xF2: t = 161; break;
    			case 0xF3: t = 19; break;
    			case 0xF0: t = 140; break;
    			case 0xF1: t = 95; break;
    			case 0xF6: t = 206; break;
    			case 0xF7: t = 69; break;
    			case 0xF4: t = 142; break;
    			case 0xF5: t = 215; break;
    			case 0xFA: t = 114; break;
    			case 0xFB: t = 106; break;
    			case 0xF8: t = 75; break;
    			case 0xF9: t = 166; break;
    			case 0xFE: t = 72; break;
    			case 0xFF: t = 52; break;
    			case 0xFC: t = 113; break;
    			case 0xFD: t = 5; break;

    			default:t = 52;
    			}
    			break;
    		} while (true);
    		// Each key byte has t subtracted modulo 256, adding 256 back when the difference goes
    		// negative so the result stays in 0..255.
    		int evenKey = ((keyLow - t) < 0 ? ((keyLow - t) + 256) : (keyLow - t));
    		int oddKey = ((keyHigh - t) < 0 ? ((keyHigh - t) + 256) : (keyHigh - t));    	
    		// Even and odd positions run separate key streams, and position 0 is transformed as
    		// well.
    		for(int i = 0; i < chars.length; i++) {
    			if(i % 2  == 0) {
    				chars[i] = (char)(chars[i] ^ evenKey);
    				// Rotates the 8-bit key right by 3, so 0x01 becomes 0x20, then mixes in the
    				// character just produced, so each output depends on every earlier character
    				// of the same parity.
    				evenKey = ((evenKey>>>3)|(evenKey<<5)) & 0xFF;
    				evenKey = (evenKey ^ chars[i]) & 0xFF;
    			} else {
    				chars[i] = (char)(chars[i] ^ oddKey);
    				oddKey = ((oddKey>>>3)|(oddKey<<5)) & 0xFF;
    				oddKey = (oddKey ^ chars[i]) & 0xFF;
    			}
    		}
    		// Interning makes repeated lookups share one String instance.
    		decodedStrings[index] = new String(chars).intern();
    	}
    	return decodedStrings[index];
    }

    // Unpacks the length-prefixed string table; the first entry has a fixed length of 7
    static {
    	String packed = "";
    	int packedLength = packed.length();
    	// The table holds two entries; more entries in the packed data would overflow it.
    	String[] strings = new String[2];
    	int count = 0;
    	int partLength = 7;
    	// Starting at -1 and incrementing at the top of each pass steps over a length character:
    	// after a 7-character first entry the offset reaches 7, character 7 gives the next length,
    	// and the next entry starts at 8.
    	int offset = -1;
    	while (true) {
    		offset++;
    		char[] chars = packed.substring(offset, offset + partLength).toCharArray();
    		int pos = 0;
    		do {
    			int mask;
    			// The mask cycles with position modulo 7, and each character is XORed with 111 ^
    			// mask, for example 104 at position 0.
    			switch (pos % 7) {
    			case 0: mask = 7; break;
    			case 1: mask = 8; break;
    			case 2: mask = 87; break;
    			case 3: mask = 29; break;
    			case 4: mask = 51; break;
    			case 5: mask = 103; break;
    			default: mask = 90; break;
    			}
    			chars[pos] = (char) (chars[pos] ^ (111 ^ mask));
    			pos++;
    		} while (pos < chars.length);
    		strings[count++] = new String(chars).intern();
    		// The loop stops once the offset reaches or passes the end of the packed data;
    		// otherwise the character at the offset becomes the next entry's length.
    		if ((offset += partLength) < packedLength) {
    			partLength = packed.charAt(offset);
    		} else {
    			break;
    		}
    	}
    	encodedStrings = strings;
    	// The cache starts empty, with one slot per entry, and is filled by decodeString on
    	// demand.
    	decodedStrings = new String[encodedStrings.length];
    }
}
