/*
 * Keeps the relational store's configuration as one JSON object, decrypted from a file in the data
 * folder that the local configuration names and cached in memory. readConfiguration fills the
 * cache on first use; each mutator changes the cached JSON in place under the lock, and
 * persistConfiguration then encrypts the whole object and rewrites the file. Setting the local
 * configuration, disconnect and refreshOfflineConfigurations drop the cache, so the next access
 * reads the file again. A missing section is added empty to the cache on first access and reaches
 * the file only with the next write; log settings live in a map that is never written.
 */
package com.esri.arcgis.datastore.model.configstore;

import com.esri.arcgis.datastore.common.DataStoreException;
import com.esri.arcgis.datastore.common.DataStoreLogCode;
import com.esri.arcgis.datastore.common.DataStoreMachineStatus;
import com.esri.arcgis.datastore.model.backup.BackupStore.DataStoreBackupStoreInfo;
import com.esri.arcgis.datastore.model.dbms.DataStoreConfiguration;
import com.esri.arcgis.datastore.model.dbms.machine.DataStoreMachineConfiguration;
import com.esri.arcgis.datastore.util.DataStoreValidator;
import com.esri.arcgis.datastore.util.FileUtil;
import com.esri.arcgis.datastore.util.PathFinder;
import com.esri.arcgis.datastore.util.Utilities;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.security.Cryptographer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Config store of the relational data store. Like the other config stores of this
 * package it keeps its configuration in a file in the store's data folder, encrypted:
 * the data stores by name, their machines, the connection to the primary machine's
 * config store and the backup stores.
 */
public class RelationalDataStoreConfigStore implements DataStoreConfigStore {

	/**
	 * The file lives in the relational data folder, not the configuration folder; the other
	 * constants are top-level keys of its JSON.
	 */
	public static final String CONFIG_FILE_NAME = "relational-config.json";
	public static final String DATA_STORES = "dataStores";
	public static final String MACHINES = "machines";
	public static final String SITE_STORE_CONNECTION = "siteStoreConnection";
	public static final String BACKUP_STORES = "backupStores";
	/**
	 * Bounds the TCP connect in isConnected, so an unreachable host makes that call wait up to
	 * five seconds.
	 */
	private static final int CONNECT_TIMEOUT_MILLIS = 5000;

	private DataStoreLocalConfiguration localConfiguration = null;
	private String configFilePath = null;
	/**
	 * Cache of the decrypted file; null means the next readConfiguration reads and decrypts the
	 * file again. section, machinesOf and backupStores hand out parts of this object, and callers
	 * change it directly.
	 */
	private JSONObject configuration = null;
	/**
	 * Keyed by log name and held only for the life of this object.
	 */
	private final Map<String, LogConfig> logConfigs = new HashMap<String, LogConfig>();
	/**
	 * Guards the cache, the path and the log settings; methods that hold it call others that take
	 * it again, which Java's reentrant monitors allow.
	 */
	private final Object lock = new Object();

	public RelationalDataStoreConfigStore(DataStoreLocalConfiguration localConfiguration) {
		setLocalConfiguration(localConfiguration);
	}

	@Override
	public DataStoreLocalConfiguration getLocalConfiguration() {
		return this.localConfiguration;
	}

	/** Takes the local configuration and finds the configuration file in the data folder it names. */
	@Override
	public void setLocalConfiguration(DataStoreLocalConfiguration localConfiguration) {
		synchronized (lock) {
			this.localConfiguration = localConfiguration;
			// With no relational section or no data folder the path stays null, so
			// readConfiguration throws DATASTORE_NOT_CONFIGURED and isConfigured returns false.
			DataStoreLocalConfiguration.LocalStoreConfigForRelational relational = localConfiguration == null ? null : localConfiguration.getStoreRelational();
			String dataDir = relational == null ? null : relational.getDBDataDir();
			this.configFilePath = dataDir == null ? null : PathFinder.getFullPath(dataDir, CONFIG_FILE_NAME);
			this.configuration = null;
		}
	}

	/** Drops the configuration read from the file; the next call reads it again. */
	@Override
	public void disconnect() {
		synchronized (lock) {
			this.configuration = null;
		}
	}

	@Override
	public void refreshOfflineConfigurations() throws DataStoreException {
		synchronized (lock) {
			this.configuration = null;
			readConfiguration();
		}
	}

	/** Whether the primary machine's config store named by the site store connection can be reached. */
	public boolean isConnected() {
		// try-with-resources closes the socket. Any failure, from an unreadable configuration to a
		// refused or timed-out connection, yields false. Only a TCP connection is made; nothing is
		// sent over it.
		try (Socket socket = new Socket()) {
			SiteStoreConnection connection = getSiteStoreConnection();
			if (connection == null) {
				return false;
			}
			socket.connect(new InetSocketAddress(connection.getServer(), connection.getPort()), CONNECT_TIMEOUT_MILLIS);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** The connection to the primary machine's config store, or null if none is kept. */
	public SiteStoreConnection getSiteStoreConnection() throws DataStoreException {
		JSONObject connection = readConfiguration().optJSONObject(SITE_STORE_CONNECTION);
		return connection == null ? null : new SiteStoreConnection(connection.toString());
	}

	/** Points the site store connection at the given server and database port; the credentials stay. */
	public void updateSiteStoreServer(String server, int port) throws DataStoreException {
		synchronized (lock) {
			// Only the server and port keys of the cached entry are overwritten before the whole
			// file is written again.
			readConfiguration().getJSONObject(SITE_STORE_CONNECTION).put(SiteStoreConnection.SERVER, server).put(SiteStoreConnection.PORT, port);
			persistConfiguration();
		}
	}

	public DataStoreConfiguration getDataStoreConfig(String dataStoreName) throws DataStoreException {
		// section adds an empty dataStores object to the cache if there is none, so on a file
		// without that key an unknown name fails below rather than on a missing key.
		JSONObject dataStore = section(DATA_STORES).optJSONObject(dataStoreName);
		if (dataStore == null) {
			throw new DataStoreException(DataStoreLogCode.DATASTORE_NOT_CONFIGURED, dataStoreName);
		}
		return new DataStoreConfiguration(dataStore.toString());
	}

	public void updateDataStore(DataStoreConfiguration dataStoreConfig) throws DataStoreException {
		synchronized (lock) {
			// Called only for its check: an unknown name throws, so this method replaces an
			// existing entry and never adds one.
			getDataStoreConfig(dataStoreConfig.getName());
			section(DATA_STORES).put(dataStoreConfig.getName(), dataStoreConfig);
			persistConfiguration();
		}
	}

	public List<DataStoreMachineConfiguration> listDataStoreMachines(String dataStoreName) throws DataStoreException {
		List<DataStoreMachineConfiguration> machines = new ArrayList<DataStoreMachineConfiguration>();
		// For an unknown data store name machinesOf adds an empty array to the cache, so the
		// result is an empty list rather than an error.
		JSONArray list = machinesOf(dataStoreName);
		for (int i = 0; i < list.length(); i++) {
			machines.add(new DataStoreMachineConfiguration(list.getJSONObject(i).toString()));
		}
		return machines;
	}

	@Override
	public void updateDataStoreMachineStatus(String dataStoreName, String machineName, DataStoreMachineStatus machineStatus) throws DataStoreException {
		synchronized (lock) {
			JSONArray list = machinesOf(dataStoreName);
			// machineIndex throws DATASTORE_NOT_CONFIGURED if the machine is not listed; the
			// status is stored by its enum name, e.g. "Started".
			list.getJSONObject(machineIndex(list, dataStoreName, machineName)).put(DataStoreMachineConfiguration.STATUS, machineStatus.name());
			persistConfiguration();
		}
	}

	/** Replaces the entry of the machine, by its name, among the machines of the local relational data store. */
	public void updateDataStoreMachine(DataStoreMachineConfiguration machine) throws DataStoreException {
		synchronized (lock) {
			// The data store is taken from the local configuration, so only machines of the local
			// relational store can be replaced this way.
			String dataStoreName = this.localConfiguration.getStoreRelational().getDataStoreName();
			JSONArray list = machinesOf(dataStoreName);
			list.put(machineIndex(list, dataStoreName, machine.getStoreMachineName()), machine);
			persistConfiguration();
		}
	}

	@Override
	public boolean isRegistered(String dataStoreName, String machineName) throws DataStoreException {
		// Matches the machine name exactly; an unknown data store yields false.
		return indexOf(machinesOf(dataStoreName), DataStoreMachineConfiguration.STORE_MACHINE_NAME, machineName) >= 0;
	}

	/** Configured when the local relational store has finished configuration and its configuration file exists. */
	@Override
	public boolean isConfigured() throws DataStoreException {
		DataStoreValidator.checkForNull(this.localConfiguration);
		DataStoreLocalConfiguration.LocalStoreConfigForRelational relational = this.localConfiguration.getStoreRelational();
		// Only statuses that count as configured pass: Configured, Starting, Started, StartFailed
		// and Stopped. Unknown, Unconfigured, Configuring, Reconfiguring or a missing relational
		// section give false.
		if (relational == null || !relational.getLocalStoreLastKnownStatus().isConfigured()) {
			return false;
		}
		// Checks only that the file exists; it is not read or decrypted here.
		return this.configFilePath != null && new File(this.configFilePath).isFile();
	}

	@Override
	public boolean isBigdataOnly() throws DataStoreException {
		try {
			DataStoreValidator.checkForNull(this.localConfiguration);
		} catch (Exception e) {
			throw new DataStoreException(e);
		}
		return this.localConfiguration.isBigdataOnly();
	}

	/** Writes the configuration read from an older release back in the current form. */
	@Override
	public void upgrade(String oldConfigureStoreRelease) throws DataStoreException {
		synchronized (lock) {
			// With nothing cached this reads and decrypts the current file; the parsed JSON is
			// then encrypted and written back.
			readConfiguration();
			persistConfiguration();
		}
	}

	@Override
	public void registerBackupStore(DataStoreBackupStoreInfo backupStoreInfo) throws DataStoreException {
		synchronized (lock) {
			JSONArray stores = backupStores();
			// A name already registered is refused with GENERIC_INVALID_PARAM naming it, which
			// keeps names unique.
			if (indexOf(stores, DataStoreBackupStoreInfo.NAME, backupStoreInfo.getName()) >= 0) {
				throw new DataStoreException(DataStoreLogCode.GENERIC_INVALID_PARAM, backupStoreInfo.getName());
			}
			stores.put(backupStoreInfo);
			persistConfiguration();
		}
	}

	@Override
	public void unregisterBackupStore(DataStoreBackupStoreInfo backupStoreInfo) throws DataStoreException {
		synchronized (lock) {
			JSONArray stores = backupStores();
			int index = indexOf(stores, DataStoreBackupStoreInfo.NAME, backupStoreInfo.getName());
			// An unknown name changes nothing, and the file is not written.
			if (index >= 0) {
				stores.remove(index);
				persistConfiguration();
			}
		}
	}

	@Override
	public DataStoreBackupStoreInfo getBackupStoreByName(String name) throws DataStoreException {
		JSONArray stores = backupStores();
		int index = indexOf(stores, DataStoreBackupStoreInfo.NAME, name);
		// Null for an unknown name; the first entry with that name is used.
		return index < 0 ? null : new DataStoreBackupStoreInfo(stores.getJSONObject(index).toString());
	}

	/** Replaces each backup store kept under the same name. */
	@Override
	public void updateBackupStore(DataStoreBackupStoreInfo... backupStores) throws DataStoreException {
		synchronized (lock) {
			JSONArray stores = backupStores();
			for (DataStoreBackupStoreInfo backupStore : backupStores) {
				// Every name must already be kept. A missing one throws before the write, after
				// the earlier entries of the call were already replaced in the cache, so those
				// changes reach the file with the next write.
				int index = indexOf(stores, DataStoreBackupStoreInfo.NAME, backupStore.getName());
				if (index < 0) {
					throw new DataStoreException(DataStoreLogCode.GENERIC_INVALID_PARAM, backupStore.getName());
				}
				stores.put(index, backupStore);
			}
			persistConfiguration();
		}
	}

	@Override
	public List<DataStoreBackupStoreInfo> listBackupStores() throws DataStoreException {
		List<DataStoreBackupStoreInfo> list = new ArrayList<DataStoreBackupStoreInfo>();
		JSONArray stores = backupStores();
		for (int i = 0; i < stores.length(); i++) {
			list.add(new DataStoreBackupStoreInfo(stores.getJSONObject(i).toString()));
		}
		return list;
	}

	/** Log settings are kept for the running process only; they are not written to the configuration file. */
	@Override
	public LogConfig getLogConfig(String name) throws DataStoreException {
		synchronized (lock) {
			return this.logConfigs.get(name);
		}
	}

	@Override
	public void putLogConfig(String name, LogConfig logConfig) throws DataStoreException {
		synchronized (lock) {
			this.logConfigs.put(name, logConfig);
		}
	}

	private JSONObject readConfiguration() throws DataStoreException {
		synchronized (lock) {
			// Returns the cached object itself, not a copy; this is how the in-place changes made
			// through the helpers get persisted.
			if (this.configuration != null) {
				return this.configuration;
			}
			// A null path shows as empty text in the message, because DataStoreLogCode turns null
			// arguments into empty text.
			if (this.configFilePath == null || !new File(this.configFilePath).isFile()) {
				throw new DataStoreException(DataStoreLogCode.DATASTORE_NOT_CONFIGURED, this.configFilePath);
			}
			try {
				// Decrypts the file text and then parses it. The cache is set only if both
				// succeed, so after a failure it stays null and the next call tries the file
				// again.
				this.configuration = new JSONObject(new Cryptographer().decrypt(FileUtil.readFileAsString(this.configFilePath)));
			} catch (Exception e) {
				throw new DataStoreException(DataStoreLogCode.CONFIGSTORE_READ_FAILED.params(this.configFilePath).message(), e);
			}
			return this.configuration;
		}
	}

	private void persistConfiguration() throws DataStoreException {
		try {
			// Rewrites the whole file from the cached JSON; if nothing was cached,
			// readConfiguration loads the file first, so the same content is written back.
			Utilities.writeString(new Cryptographer().encrypt(readConfiguration().toString()), this.configFilePath, true);
		} catch (IOException e) {
			throw new DataStoreException(DataStoreLogCode.CONFIGSTORE_UPDATE_FAILED.params(this.configFilePath).message(), e);
		}
	}

	private JSONObject section(String key) throws DataStoreException {
		synchronized (lock) {
			JSONObject configuration = readConfiguration();
			// A missing section is put into the cache as an empty object and returned so callers
			// can add to it; it is written only by a later persistConfiguration.
			if (configuration.optJSONObject(key) == null) {
				configuration.put(key, new JSONObject());
			}
			return configuration.getJSONObject(key);
		}
	}

	private JSONArray machinesOf(String dataStoreName) throws DataStoreException {
		synchronized (lock) {
			JSONObject machines = section(MACHINES);
			if (machines.optJSONArray(dataStoreName) == null) {
				machines.put(dataStoreName, new JSONArray());
			}
			return machines.getJSONArray(dataStoreName);
		}
	}

	private JSONArray backupStores() throws DataStoreException {
		synchronized (lock) {
			JSONObject configuration = readConfiguration();
			if (configuration.optJSONArray(BACKUP_STORES) == null) {
				configuration.put(BACKUP_STORES, new JSONArray());
			}
			return configuration.getJSONArray(BACKUP_STORES);
		}
	}

	// the index of the machine in the data store's list of machines
	private static int machineIndex(JSONArray list, String dataStoreName, String machineName) throws DataStoreException {
		// Example: if machine host2 is missing from data store ds1, this throws
		// DATASTORE_NOT_CONFIGURED, and the message ends in ds1/host2.
		int index = indexOf(list, DataStoreMachineConfiguration.STORE_MACHINE_NAME, machineName);
		if (index < 0) {
			throw new DataStoreException(DataStoreLogCode.DATASTORE_NOT_CONFIGURED, dataStoreName + "/" + machineName);
		}
		return index;
	}

	/**
	 * Linear search that returns the index of the first entry whose value under key equals value
	 * exactly, case included, or -1 if there is none.
	 */
	private static int indexOf(JSONArray list, String key, String value) {
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).optString(key).equals(value)) {
				return i;
			}
		}
		return -1;
	}
}
