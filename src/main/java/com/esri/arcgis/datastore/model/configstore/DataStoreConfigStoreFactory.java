package com.esri.arcgis.datastore.model.configstore;

import com.esri.arcgis.datastore.common.DataStoreCommon;
import com.esri.arcgis.datastore.common.DataStoreException;
import com.esri.arcgis.datastore.common.DataStoreLogCode;
import com.esri.arcgis.datastore.util.FileUtil;
import com.esri.arcgis.datastore.util.PathFinder;
import com.esri.arcgis.datastore.util.Utilities;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

/**
 * Reads and writes the machine's local configuration, kept in the configuration
 * folder, and gives the config store of each data store on the machine.
 */
public class DataStoreConfigStoreFactory {

	// the name kept in DataStoreLocalConfiguration is empty text in this tree, so the file is named here
	public static final String LOCAL_CONFIG_FILE_NAME = "datastore-local-config.json";

	/**
	 * One config store per store type, shared with every caller that asks fromCache. It is read
	 * and replaced only under lock.
	 */
	private static final Map<DataStoreCommon.StoreType, DataStoreConfigStore> configStores = new EnumMap<DataStoreCommon.StoreType, DataStoreConfigStore>(DataStoreCommon.StoreType.class);
	/**
	 * The same lock guards this cache and writes of the local configuration file. Reads of the
	 * file take no lock.
	 */
	private static final Object lock = new Object();

	/**
	 * The config store of the given store type: the one made before if fromCache is set
	 * and there is one, else a new one on the local configuration read from disk.
	 */
	public static DataStoreConfigStore getDataStoreConfigStore(DataStoreCommon.StoreType storeType, boolean fromCache) throws DataStoreException {
		synchronized (lock) {
			DataStoreConfigStore configStore = configStores.get(storeType);
			if (fromCache && configStore != null) {
				return configStore;
			}
			// A store that is not taken from the cache is built on a fresh read and replaces the
			// cached one; earlier holders keep the old instance.
			DataStoreLocalConfiguration localConfig = getDataStoreLocalConfiguration();
			switch (storeType) {
			case relational:
				configStore = new RelationalDataStoreConfigStore(localConfig);
				break;
			case tileCache:
				configStore = new TileCacheDataStoreConfigStore(localConfig);
				break;
			case spatioTemporal:
				configStore = new SpatiotemporalDataStoreConfigStore(localConfig, null);
				break;
			// Reached only if a store type is added without a case here.
			default:
				throw new DataStoreException(DataStoreLogCode.GENERIC_INVALID_PARAM, storeType.name());
			}
			configStores.put(storeType, configStore);
			return configStore;
		}
	}

	/** @throws DataStoreException if the machine has no local configuration or it cannot be read */
	public static DataStoreLocalConfiguration getDataStoreLocalConfiguration() throws DataStoreException {
		String path = getLocalConfigFilePath();
		// A missing file is reported as not configured, apart from a file that exists but cannot
		// be read.
		if (!new File(path).isFile()) {
			throw new DataStoreException(DataStoreLogCode.DATASTORE_NOT_CONFIGURED, path);
		}
		try {
			return new DataStoreLocalConfiguration(FileUtil.readFileAsString(path));
		} catch (Exception e) {
			throw new DataStoreException(DataStoreLogCode.CONFIGSTORE_READ_FAILED.params(path).message(), e);
		}
	}

	public static void writeDataStoreLocalConfigToDisk(DataStoreLocalConfiguration localConfig) throws DataStoreException {
		String path = getLocalConfigFilePath();
		try {
			synchronized (lock) {
				Utilities.writeString(localConfig.toString(), path, true);
			}
		} catch (Exception e) {
			throw new DataStoreException(DataStoreLogCode.CONFIGSTORE_UPDATE_FAILED.params(path).message(), e);
		}
	}

	private static String getLocalConfigFilePath() {
		return PathFinder.getFullPath(PathFinder.getSysETCDir(), LOCAL_CONFIG_FILE_NAME);
	}
}
