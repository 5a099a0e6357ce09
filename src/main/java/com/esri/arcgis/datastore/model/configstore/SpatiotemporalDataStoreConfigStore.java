/*
 * Keeps the spatiotemporal store's settings in an encrypted options file under the store's data
 * directory. Once those options exist, it also holds an Elasticsearch transport client and a
 * BigdataConfigStore built on that client. The constructor and refresh read and decrypt the file
 * into configureOptions, and connect then builds the client from the cluster name, node name,
 * transport port and admin credentials. create and the update methods go the other way: they stamp
 * lastModified, encrypt and write the file, then push the same StoreConfiguration into
 * BigdataConfigStore. Most getters and setters delegate to bigdataConfigStore, so connect must
 * have run first; every file write happens under the private lock.
 */
package com.esri.arcgis.datastore.model.configstore;

import com.esri.arcgis.datastore.common.DataStoreException;
import com.esri.arcgis.datastore.common.DataStoreLogCode;
import com.esri.arcgis.datastore.common.DataStoreMachineStatus;
import com.esri.arcgis.datastore.common.DataStoreSchedule;
import com.esri.arcgis.datastore.common.StoreMachineRole;
import com.esri.arcgis.datastore.model.DataStoreMachineInfo;
import com.esri.arcgis.datastore.model.backup.BackupStore.DataStoreBackupStoreInfo;
import com.esri.arcgis.datastore.model.elasticsearch.BigdataConfigStore;
import com.esri.arcgis.datastore.model.elasticsearch.ConfigureOptions;
import com.esri.arcgis.datastore.model.elasticsearch.StoreConfiguration;
import com.esri.arcgis.datastore.model.logging.DataStoreLogHelper;
import com.esri.arcgis.datastore.util.DataStoreValidator;
import com.esri.arcgis.datastore.util.FileUtil;
import com.esri.arcgis.datastore.util.PathFinder;
import com.esri.arcgis.datastore.util.Utilities;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.security.Cryptographer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.elasticsearch.action.admin.cluster.node.info.NodeInfo;
import org.elasticsearch.action.admin.cluster.node.info.NodesInfoRequest;
import org.elasticsearch.action.admin.cluster.node.info.NodesInfoResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.cluster.health.ClusterHealthStatus;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.common.unit.TimeValue;

public class SpatiotemporalDataStoreConfigStore implements DataStoreConfigStore {
	public static final String ELASTIC_CONFIGURE_OPT_FILE = "";
	private static final String RESERVED_STRING_A = decode("");
	private static final String RESERVED_STRING_B = decode("");
	/**
	 * Decoded once at class load; each index is used on its own below as a file name, setting key,
	 * log text, URL piece or default admin value, so reordering entries changes behaviour.
	 */
	private static final String[] STRINGS = {
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
	};
	/**
	 * Runs during field initialisation, before any constructor body, through the overridable
	 * _getAdminLogger, so a subclass override cannot rely on its own fields yet.
	 */
	private Logger logger = _getAdminLogger();

	private DataStoreLocalConfiguration localConfiguration = null;
	private String elasticDataDir = null;
	private String configFilePath = null;
	private ConfigureOptions configureOptions = null;
	/**
	 * Shared for decryption in the constructor and refresh; saveConfigFile makes its own instance,
	 * so both sides must stay the same Cryptographer type for files to round-trip.
	 */
	private static final Cryptographer cryptographer= new Cryptographer();
	/**
	 * Serialises create, updateSpatiotemporalConfiguration and updateStoreConfig, which replace
	 * configureOptions and rewrite the file; connect, refresh and disconnect run without it.
	 */
	private Object lock = new Object();

	/**
	 * Null until connect succeeds; connect and disconnect close and replace it, so callers of
	 * getTransportClient must not keep the reference across a refresh.
	 */
	private Client transportClient = null;
	/**
	 * Always wraps the transportClient current at the last connect; disconnect clears it, which
	 * makes the checkForNull guards below fail until the next connect.
	 */
	private BigdataConfigStore bigdataConfigStore = null;

	// strings are stored masked with a repeating five-value XOR pattern
	private static String decode(String encoded) {
		// Each char is XORed with the mask picked by index modulo 5, e.g. index 7 gives 7 % 5 = 2
		// and mask 115; XOR is its own inverse, so the same routine restores what it masked, and
		// intern makes equal results share one instance.
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 5) {
				case 0:
					mask = 94;
					break;
				case 1:
					mask = 2;
					break;
				case 2:
					mask = 115;
					break;
				case 3:
					mask = 44;
					break;
				default:
					mask = 25;
					break;
			}
			chars[index] = (char) (chars[index] ^ mask);
		}
		return new String(chars).intern();
	}

	/**
	 * A non-null installDir wins; only when it is null does the data directory fall back to the
	 * local spatiotemporal section's DB data dir, and with neither the object stays unconfigured.
	 */
	public SpatiotemporalDataStoreConfigStore(DataStoreLocalConfiguration localConfiguration, String installDir) {
		this.localConfiguration = localConfiguration;
		this.elasticDataDir = installDir;
		if(this.elasticDataDir==null){
			DataStoreLocalConfiguration.LocalStoreConfigForSpatiotemporal localStoreSpatiotemporal = localConfiguration.getStoreSpatiotemporal();
			if (localStoreSpatiotemporal != null) {
				this.elasticDataDir = localStoreSpatiotemporal.getDBDataDir();
			}
		}
		// even if the data store is not configured, this method does not fail.
		try {
			if(this.elasticDataDir != null) {
				this.configFilePath = PathFinder.getFullPath(this.elasticDataDir, STRINGS[12]);
				// A missing file leaves configureOptions null, so connect is skipped and
				// isConfigured reports false.
				if(new File(this.configFilePath).exists()) {
					try {
						String fileContent = FileUtil.readFileAsString(this.configFilePath);
						String optionsStr = cryptographer.decrypt(fileContent);
						this.configureOptions = new ConfigureOptions(optionsStr);
					} catch(Exception error) {
						logger.log(Level.SEVERE, DataStoreLogCode.CONFIGSTORE_READ_FAILED.params(this.configFilePath), error);
					}
				}
			}
			if(this.configureOptions != null) {
				// A connect failure is not caught here and escapes the constructor.
				connect();
			}
		} catch (Exception error) {
			throw error;
		}
	}

	/**
	 * Leaves every field null; create must run before the connection-dependent methods can work.
	 */
	public SpatiotemporalDataStoreConfigStore() {
	}

	public void refresh(DataStoreLocalConfiguration localConfiguration) {
		try {
			this.localConfiguration = localConfiguration;
			// Credentials are captured from the old options before the file is re-read, so the
			// comparison below can detect a change.
			String previousAdminName = null;
			String previousAdminPassword = null;
			if(this.elasticDataDir != null) {
				if(this.configureOptions != null) {
					StoreConfiguration storeConfiguration = this.configureOptions.getStoreConfig();
					if (storeConfiguration != null) {
						previousAdminName = storeConfiguration.getAdminName();
						previousAdminPassword = storeConfiguration.getAdminPassword();
					}
				}

				this.configFilePath = PathFinder.getFullPath(this.elasticDataDir, STRINGS[0]);
				// If the file is missing or fails to decrypt, the previously loaded options stay
				// in place.
				if(new File(this.configFilePath).exists()) {
					try {
						String fileContent = FileUtil.readFileAsString(this.configFilePath);
						String optionsStr = cryptographer.decrypt(fileContent );
						this.configureOptions = new ConfigureOptions(optionsStr);
					} catch(Exception error) {
						logger.log(Level.SEVERE, DataStoreLogCode.CONFIGSTORE_READ_FAILED.params(this.configFilePath), error);
					}
				}
			}

			if(this.configureOptions != null) {
				StoreConfiguration storeConfiguration = this.configureOptions.getStoreConfig();
				if (storeConfiguration == null) {
					return;
				}
				String updatedAdminName = storeConfiguration.getAdminName();
				String updatedAdminPassword = storeConfiguration.getAdminPassword();
				// Reconnects when any credential is missing, either one changed, or no client
				// exists; e.g. old admin A/p and file A/q differ in password, so the client is
				// rebuilt, while an unchanged A/p with a live client is left alone.
				if (previousAdminName==null || updatedAdminName==null || !previousAdminName.equals(updatedAdminName) ||
						previousAdminPassword==null || updatedAdminPassword==null || !previousAdminPassword.equals(updatedAdminPassword) ||
						this.transportClient==null || this.bigdataConfigStore==null) {
					disconnect();
					connect();
				}
			}
		} catch (Exception error) {
			throw error;
		}
	}

	public Client getTransportClient() {
		return this.transportClient;
	}

	public ConfigureOptions getConfigureOptions() {
		return this.configureOptions;
	}

	public BigdataConfigStore getBigdataConfigStore() {
		return bigdataConfigStore;
	}

	private void connect() {
		try {
			// Does nothing unless both the local configuration and the options are present, so
			// calling it early is harmless.
			if (this.localConfiguration!=null && this.configureOptions!=null) {
				// close previous one if there is any
				if (this.transportClient!=null) {
					try {
						this.transportClient.close();
						this.transportClient = null;
					} catch (Exception ignore) {
					}
				}

				StoreConfiguration storeConfiguration = this.configureOptions.getStoreConfig();
				String userName = storeConfiguration.getAdminName();
				String password = storeConfiguration.getAdminPassword();
				// Without both a non-empty admin name and password, the settings carry only the
				// cluster name and no credential header.
				if (userName == null || userName.isEmpty() || password == null || password.isEmpty()) {
					Settings settings = Settings.settingsBuilder()
					.put(STRINGS[3], storeConfiguration.getClusterName())
					.build();
					this.transportClient = TransportClient.builder().settings(settings).build()
					.addTransportAddress(new InetSocketTransportAddress(new InetSocketAddress(this.configureOptions.getNodeName(), this.configureOptions.getTransportPort())));
				} else {
					// The admin name and password are turned into bytes with the platform default
					// charset, Base64-encoded, and placed after the STRINGS[4] prefix under the
					// STRINGS[2] key.
					String credentials = Base64.encodeBase64String((userName + "" + password).getBytes());
					Settings secureTransportSettings = Settings.settingsBuilder()
						    .put(STRINGS[2], STRINGS[4] + credentials)
			                .build();
					Settings settings = Settings.settingsBuilder()
						.put(STRINGS[1], storeConfiguration.getClusterName())
					    .put(secureTransportSettings).build();
					this.transportClient = TransportClient.builder().settings(settings).build()
					.addTransportAddress(new InetSocketTransportAddress(new InetSocketAddress(this.configureOptions.getNodeName(), this.configureOptions.getTransportPort())));
				}

				// Rebuilt after every new client so bigdataConfigStore and transportClient refer
				// to the same connection.
				this.bigdataConfigStore = new BigdataConfigStore(this.transportClient);
			}
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Builds a fresh client that is never stored in this object, so the caller owns it and must
	 * close it; the credential rules match connect.
	 */
	public static Client getClientToNode(ConfigureOptions configureOptions, String nodeName) {
		DataStoreValidator.checkForNull(configureOptions);
		// A null or empty node name falls back to the node name in the options.
		if (nodeName==null || nodeName.isEmpty()) {
			nodeName = configureOptions.getNodeName();
		}

		StoreConfiguration storeConfiguration = configureOptions.getStoreConfig();
		String adminName = storeConfiguration.getAdminName();
		String adminPassword = storeConfiguration.getAdminPassword();
		Client transportClient = null;
		if (adminName == null || adminName.isEmpty() || adminPassword == null || adminPassword.isEmpty()) {
			Settings settings = Settings.settingsBuilder()
					.put(STRINGS[13], storeConfiguration.getClusterName())
					.build();
			transportClient = TransportClient.builder().settings(settings).build()
					.addTransportAddress(new InetSocketTransportAddress(new InetSocketAddress(nodeName, configureOptions.getTransportPort())));
		} else {
			String credentials = Base64.encodeBase64String((adminName + "" + adminPassword).getBytes());
			Settings settings = Settings.settingsBuilder()
					.put(STRINGS[15], storeConfiguration.getClusterName())
					.put(STRINGS[16], STRINGS[14] + credentials)
					.build();
			transportClient = TransportClient.builder().settings(settings).build()
					.addTransportAddress(new InetSocketTransportAddress(new InetSocketAddress(nodeName, configureOptions.getTransportPort())));
		}
		return transportClient;
	}

	public static Client getClientToCluster(ConfigureOptions configureOptions, String[] nodeNames) {
		DataStoreValidator.checkForNull(configureOptions);
		// A null or empty array becomes a one-element array with the options' node name, so the
		// client always has at least one address.
		if (nodeNames==null || nodeNames.length==0) {
			nodeNames = new String[] {configureOptions.getNodeName()};
		}
		StoreConfiguration storeConfiguration = configureOptions.getStoreConfig();
		String adminName = storeConfiguration.getAdminName();
		String adminPassword = storeConfiguration.getAdminPassword();
		TransportClient transportClient = null;
		if (adminName == null || adminName.isEmpty() || adminPassword == null || adminPassword.isEmpty()) {
			Settings settings = Settings.settingsBuilder()
			    .put(STRINGS[6], storeConfiguration.getClusterName()).build();
			transportClient = TransportClient.builder().settings(settings).build();
			// Adds one transport address per name, all on the same transport port; e.g. {"a","b"}
			// gives two addresses on getTransportPort().
			for (String nodeName : nodeNames) {
				transportClient.addTransportAddress(new InetSocketTransportAddress(new InetSocketAddress(nodeName, configureOptions.getTransportPort())));
			}
		} else {
			String credentials = Base64.encodeBase64String((adminName + "" + adminPassword).getBytes());
			Settings settings = Settings.settingsBuilder()
					.put(STRINGS[8], storeConfiguration.getClusterName())
					.put(STRINGS[7], STRINGS[5] + credentials).build();
		transportClient = TransportClient.builder().settings(settings).build();
			for (String nodeName : nodeNames) {
				transportClient.addTransportAddress(new InetSocketTransportAddress(new InetSocketAddress(nodeName, configureOptions.getTransportPort())));
			}
		}
		return transportClient;
	}

	@Override
	public void disconnect() {
		// Only acts when a client exists; if close throws, both fields keep their old values.
		if (this.transportClient != null) {
			try {
				if (this.transportClient!=null) {
					this.transportClient.close();
					this.transportClient = null;
				}
				this.bigdataConfigStore = null;
			} catch (Exception ignore) {
			}
		}
	}

	@Override
	public DataStoreLocalConfiguration getLocalConfiguration() {
		return localConfiguration;
	}

	@Override
	public void setLocalConfiguration(DataStoreLocalConfiguration localConfiguration) {
		this.localConfiguration = localConfiguration;
	}

	public void create(String installDir, ConfigureOptions optionsToSet, Integer numberOfShardsInSpatiotemporal, Integer replicationInSpatiotemporal) throws DataStoreException {
		// Both arguments are checked before the lock is taken.
		DataStoreValidator.checkForNull(installDir, optionsToSet);
		synchronized (lock) {
			this.elasticDataDir = installDir;
			this.configureOptions = optionsToSet;
			this.configFilePath = PathFinder.getFullPath(this.elasticDataDir, STRINGS[21]);
			StoreConfiguration storeConfig = this.configureOptions.getStoreConfig();
			try {
				// Empty or null admin values are filled from STRINGS defaults, so the following
				// connect always takes the credentialed branch.
				if (storeConfig.getAdminName()==null || storeConfig.getAdminName().isEmpty()) {
					storeConfig.setAdminName(STRINGS[22]);
				}
				if (storeConfig.getAdminPassword()==null || storeConfig.getAdminPassword().isEmpty()) {
					storeConfig.setAdminPassword(STRINGS[23]);
				}
				// Milliseconds since the epoch, the same value getLastModified later reads back
				// from the cluster.
				storeConfig.setLastModified(Calendar.getInstance().getTimeInMillis());
				this.configureOptions.setStoreConfig(storeConfig);
				// The file is written before connect, so the options persist even when the cluster
				// cannot be reached.
				saveConfigFile();
				connect();

				if (this.transportClient != null) {
					// An already configured store is left untouched; the shard and replica counts
					// only apply to a new one.
					if (bigdataConfigStore!=null && !bigdataConfigStore.isStoreConfigured()) {
						storeConfig = this.configureOptions.getStoreConfig();
						if (bigdataConfigStore != null) {
							bigdataConfigStore.create(storeConfig, numberOfShardsInSpatiotemporal, replicationInSpatiotemporal);
						}
					}
				}
			} catch(Exception ex) {
				// Any failure becomes ELS_CONFIG_FAILED, and the file may already have been
				// written by then.
				ex.printStackTrace();
				throw new DataStoreException(DataStoreLogCode.ELS_CONFIG_FAILED, ex);
			}
		}
	}

	public void recreateSiteStoreWithOnePrimaryShard() throws DataStoreException {
		// Does nothing unless the store is connected and ready.
		if (bigdataConfigStore!=null && bigdataConfigStore.isReadyToUse()) {
			int numberOfShards = bigdataConfigStore.getNumOfShardsForConfigureStore();
			// Already on one primary shard, so there is nothing to rebuild.
			if (numberOfShards == 1) {
				return;
			}
			ClusterHealthStatus indexHealthStatus = bigdataConfigStore.getIndexHealth();
			boolean primaryShardIsReady = false;
			// A null or RED health counts as a missing primary; YELLOW or GREEN lets the index
			// rebuild from its own content.
			if (indexHealthStatus!=null && !indexHealthStatus.equals(ClusterHealthStatus.RED)) {
				primaryShardIsReady = true;
			}

			int numberOfReplicas = bigdataConfigStore.getNumOfReplicasForConfigureStore();
			if (primaryShardIsReady) {
				//recreate the index with only 1 primary shard
				logger.debug(STRINGS[19]);
				bigdataConfigStore.recreate(1, numberOfReplicas);
			} else {
				//the primary shard is missing, recreate from the locally kept store configuration
				logger.debug(STRINGS[20]);
				// With no usable primary, the rebuild uses the locally kept StoreConfiguration
				// instead of the cluster copy.
				bigdataConfigStore.recreate(configureOptions.getStoreConfig(), 1, numberOfReplicas);
			}
			try {
				// Waits up to two minutes for at least yellow health; a timeout or failure is
				// ignored, so the method can return before the index is allocated.
				transportClient.admin().cluster().prepareHealth().setWaitForYellowStatus().setTimeout(TimeValue.timeValueMinutes(2)).get();
			} catch (Exception ignore) {
			}
			logger.debug(STRINGS[17] + numberOfReplicas + STRINGS[18]);
		}
	}

	public void updateSpatiotemporalConfiguration(ConfigureOptions configureOptions) throws DataStoreException {
		DataStoreValidator.checkForNull(configureOptions);
		try {
		synchronized (lock) {
			// Replaces the whole options object, not only its store configuration.
			this.configureOptions = configureOptions;

			StoreConfiguration storeConfig = this.configureOptions.getStoreConfig();
			storeConfig.setLastModified(Calendar.getInstance().getTimeInMillis());
			this.configureOptions.setStoreConfig(storeConfig);
			saveConfigFile();
			// The file is always written, but the cluster is updated only when the store is ready;
			// otherwise the change reaches it on a later update or create.
			if (bigdataConfigStore!=null && bigdataConfigStore.isReadyToUse()) {
				boolean isStoreConfigured = bigdataConfigStore.isStoreConfigured();
				if (!isStoreConfigured) {
					bigdataConfigStore.create(storeConfig);
				} else {
					StoreConfiguration currentStoreConfig = bigdataConfigStore.getStoreConfiguration();
					// Skips the cluster write when the stored configuration already equals the new
					// one.
					if(!storeConfig.equals(currentStoreConfig)) {
						bigdataConfigStore.updateStoreConfiguration(storeConfig);
					}
				}
			}
		}
		} catch(Exception ex) {
			// Any failure, including the file write, becomes ELS_UPDATE_CONFIG_FILE_FAILED without
			// the cause attached.
			throw new DataStoreException(DataStoreLogCode.ELS_UPDATE_CONFIG_FILE_FAILED);
		}
	}

	/**
	 * Callers first change configureOptions, then call this; unlike
	 * updateSpatiotemporalConfiguration, it always writes an existing cluster configuration
	 * without comparing.
	 */
	private void updateStoreConfig() throws DataStoreException {
		try {
			synchronized (lock) {
				StoreConfiguration storeConfig = this.configureOptions.getStoreConfig();
				storeConfig.setLastModified(Calendar.getInstance().getTimeInMillis());
				this.configureOptions.setStoreConfig(storeConfig);
				saveConfigFile();
				if (bigdataConfigStore!=null &&  bigdataConfigStore.isReadyToUse()) {
					boolean isStoreConfigured = bigdataConfigStore.isStoreConfigured();
					if (!isStoreConfigured) {
						bigdataConfigStore.create(storeConfig);
					} else {
						bigdataConfigStore.updateStoreConfiguration(storeConfig);
					}
				}
			}
		} catch(Exception ex) {
			throw new DataStoreException(DataStoreLogCode.ELS_UPDATE_CONFIG_FILE_FAILED);
		}
	}

	public void setReplicationFactor(int numberOfReplicas) throws DataStoreException {
		// Needs a prior successful connect, since bigdataConfigStore is used without a null check.
		bigdataConfigStore.setNumOfReplicasForConfigureStore(numberOfReplicas);
	}

	public int getReplicationFactor() throws DataStoreException {
		return bigdataConfigStore.getNumOfReplicasForConfigureStore();
	}

	public Integer getNumOfShardsForConfigureStore() throws DataStoreException {
		// Returns null instead of failing when not connected.
		if (bigdataConfigStore != null) {
			return bigdataConfigStore.getNumOfShardsForConfigureStore();
		} else {
			return null;
		}
	}

	@Override
	public void upgrade(String previousVersion) throws DataStoreException {
	}

	@Override
	public void registerBackupStore(DataStoreBackupStoreInfo backupStore) throws DataStoreException {
	}

	@Override
	public void unregisterBackupStore(DataStoreBackupStoreInfo backupStore) throws DataStoreException {
	}

	@Override
	public DataStoreBackupStoreInfo getBackupStoreByName(String name) throws DataStoreException {
		// Returns null for every name, so callers must handle null.
		return null;
	}

	@Override
	public void updateBackupStore(DataStoreBackupStoreInfo... backupStores) throws DataStoreException {
	}

	@Override
	public List<DataStoreBackupStoreInfo> listBackupStores() throws DataStoreException {
		// Returns null rather than an empty list.
		return null;
	}

	@Override
	public boolean isBigdataOnly() throws DataStoreException {
		try {
			// A validator failure is rewrapped as a DataStoreException.
			DataStoreValidator.checkForNull(this.localConfiguration);
		} catch(Exception error) {
			throw new DataStoreException(error);
		}
		return this.localConfiguration.isBigdataOnly();
	}

	@Override
	public boolean isConfigured() throws DataStoreException {
		// True as soon as options were loaded or set, whether or not a connection exists.
		if (this.configureOptions == null) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public boolean isRegistered(String dataStoreName, String owningSystemType) throws DataStoreException {
		// Both parameters are ignored; registration means the owning-system URL, user, password
		// and machines are all non-null, and empty strings still count as present.
		if (!isConfigured()) {
			return false;
		}
		StoreConfiguration storeConfiguration = this.configureOptions.getStoreConfig();
		if (storeConfiguration.getOwningSysAdminUrl() == null) {
			return false;
		} else if (storeConfiguration.getOwningSysAdminUser() == null) {
			return false;
		} else if (storeConfiguration.getOwningSysAdminPassword() == null) {
			return false;
		} else {
			if (storeConfiguration.getOwningSysAdminMachines() == null) {
				return false;
			} else {
				return true;
			}
		}
	}

	private void checkNodeConfigured() throws DataStoreException {
		if (this.configureOptions == null) {
			throw new DataStoreException(DataStoreLogCode.ELS_NODE_NOT_CONFIGURED);
		}
	}

	/**
	 * @return The number of milliseconds since January 1, 1970, 00:00:00 GMT.
	 * @throws DataStoreException
	 */
	public long getLastModified() throws DataStoreException {
		// Read from the cluster copy, not the local file, so it needs a live connection.
		DataStoreValidator.checkForNull(this.bigdataConfigStore);
		return this.bigdataConfigStore.getLastModified();
	}

	public void updateLastAllocationOffTime(long offTime) throws DataStoreException {
		DataStoreValidator.checkForNull(this.bigdataConfigStore);
		this.bigdataConfigStore.updateLastAllocationOffTime(offTime);
	}

	public long getLastAllocationOffTime() throws DataStoreException {
		DataStoreValidator.checkForNull(this.bigdataConfigStore);
		return bigdataConfigStore.getLastAllocationOffTime();
	}



	private void saveConfigFile() throws Exception {
		// Serialised via toString and encrypted; the constructor and refresh reverse this with
		// decrypt and the ConfigureOptions string constructor.
		String configurations = configureOptions.toString();
		Cryptographer cryptographer = new Cryptographer();
		String encryptedConfigurations = cryptographer.encrypt(configurations);
		Utilities.writeString(encryptedConfigurations, configFilePath, true);
	}

	@Override
	public void updateDataStoreMachineStatus(String storeName, String machineName, DataStoreMachineStatus status) throws DataStoreException {
		// Silently returns without a local configuration or spatiotemporal section; store and
		// machine names are not consulted.
		if (localConfiguration == null) {
			return;
		}
		DataStoreLocalConfiguration.LocalStoreConfigForSpatiotemporal localStore = localConfiguration.getStoreSpatiotemporal();
		if (localStore == null) {
			return;
		}
		localStore.setLocalStoreLastKnownStatus(status);
		localConfiguration.setStoreSpatiotemporal(localStore);
		// Rewrites the whole local configuration file just to record the status.
		DataStoreConfigStoreFactory.writeDataStoreLocalConfigToDisk(this.localConfiguration);
	}

	@Override
	public void putLogConfig(String storeName, LogConfig logConfig) throws DataStoreException {
		// Stored in the cluster through bigdataConfigStore; storeName is not consulted.
		DataStoreValidator.checkForNull(bigdataConfigStore);
		bigdataConfigStore.updateLogConfig(logConfig);
	}

	@Override
	public LogConfig getLogConfig(String storeName) throws DataStoreException {
		DataStoreValidator.checkForNull(bigdataConfigStore);
		return bigdataConfigStore.getLogConfig();
	}

	public void updateStoreConfiguration(StoreConfiguration newConfig) throws DataStoreException {
		// Requires both options and a connection, then takes the full update path, which also
		// rewrites the file.
		DataStoreValidator.checkForNull(configureOptions, bigdataConfigStore);
		configureOptions.setStoreConfig(newConfig);
		updateSpatiotemporalConfiguration(configureOptions);
	}

	public StoreConfiguration getStoreConfiguration() throws DataStoreException {
		// Prefers the cluster copy when the store is ready and otherwise falls back to the local
		// options.
		if (bigdataConfigStore!=null &&  bigdataConfigStore.isReadyToUse()) {
			return bigdataConfigStore.getStoreConfiguration();
		} else {
			return this.configureOptions.getStoreConfig();
		}
	}

	@Override
	public void refreshOfflineConfigurations() throws DataStoreException {
	}

	public ArrayList<DataStoreMachineInfo> listAllMachinesInCluster() throws DataStoreException {
		// Takes the HTTPS port from the factory's local configuration, not from this object's
		// field.
		DataStoreLocalConfiguration localConfig = DataStoreConfigStoreFactory.getDataStoreLocalConfiguration();

		// Needs a live transportClient; one DataStoreMachineInfo is produced per node reported by
		// the nodes-info call.
		NodesInfoResponse response = transportClient.admin().cluster().nodesInfo(new NodesInfoRequest()).actionGet();

		Set<String> nodeKeys = response.getNodesMap().keySet();
		ArrayList<DataStoreMachineInfo> allMachines = new ArrayList<DataStoreMachineInfo>();
		for (String nodeKey : nodeKeys) {
			NodeInfo nodeInfo = response.getNodesMap().get(nodeKey);

			DiscoveryNode discoveryNode = nodeInfo.getNode();
			DataStoreMachineInfo machineInfo = new DataStoreMachineInfo();
			machineInfo.setHostname(discoveryNode.getHostName());
			// The admin URL is assembled from the node's host name, the local HTTPS port and the
			// STRINGS[9] and STRINGS[10] pieces.
			machineInfo.setAdminURL(STRINGS[9] + machineInfo.getHostname() + "" + localConfig.getHttpsPort() + STRINGS[10]);
			// Do not assume this value is always available in machine's attribute map.
			String value = discoveryNode.getAttributes().get(STRINGS[11]);
			if (value!=null) {
				machineInfo.setPlatform(value);
			}
			// Every node is reported with the BIGDATA_ONLY role.
			machineInfo.setRole(StoreMachineRole.BIGDATA_ONLY);
			allMachines.add(machineInfo);
		}
		return allMachines;
	}

	public void setBackupSchedule(DataStoreSchedule backupSchedule) throws DataStoreException {
		// Changes the local options first; updateStoreConfig then saves the file and pushes the
		// change to the cluster.
		StoreConfiguration storeConfig = configureOptions.getStoreConfig();
		storeConfig.setBackupSchedule(backupSchedule);
		configureOptions.setStoreConfig(storeConfig);
		updateStoreConfig();
	}

	public DataStoreSchedule getBackupSchedule() throws DataStoreException {
		// Reads from the local options, not from the cluster copy.
		return configureOptions.getStoreConfig().getBackupSchedule();
	}

	public void setMaintenanceSchedule(DataStoreSchedule maintenanceSchedule) throws DataStoreException {
		// Starts from getStoreConfiguration, so when the store is ready the cluster copy replaces
		// the local store configuration before saving.
		StoreConfiguration storeConfig = getStoreConfiguration();
		storeConfig.setMaintenanceSchedule(maintenanceSchedule);
		configureOptions.setStoreConfig(storeConfig);
		updateStoreConfig();
	}

	public DataStoreSchedule getMaintenanceSchedule() throws DataStoreException {
		return configureOptions.getStoreConfig().getMaintenanceSchedule();
	}

 	/**
 	 * Protected so subclasses can supply another logger; it runs during field initialisation.
 	 */
 	protected Logger _getAdminLogger() {
		return DataStoreLogHelper.getAdminLogger();
	}
}
