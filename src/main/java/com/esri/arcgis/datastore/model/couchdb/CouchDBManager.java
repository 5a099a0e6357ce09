package com.esri.arcgis.datastore.model.couchdb;

import com.esri.arcgis.datastore.common.DataStoreCommon;
import com.esri.arcgis.datastore.common.DataStoreException;
import com.esri.arcgis.datastore.common.DataStoreLogCode;
import com.esri.arcgis.datastore.common.DataStoreMachineStatus;
import com.esri.arcgis.datastore.common.StoreMachineRole;
import com.esri.arcgis.datastore.model.IAdminManager;
import com.esri.arcgis.datastore.model.configstore.DataStoreConfigStore;
import com.esri.arcgis.datastore.model.configstore.DataStoreConfigStoreFactory;
import com.esri.arcgis.datastore.model.configstore.DataStoreLocalConfiguration;
import com.esri.arcgis.datastore.model.configstore.TileCacheDataStoreConfigStore;
import com.esri.arcgis.datastore.model.dbms.machine.DataStoreMachineConfiguration;
import com.esri.arcgis.datastore.model.logging.DataStoreLogHelper;
import com.esri.arcgis.datastore.util.AdminUtil;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages the tile cache store's CouchDB node on the local machine: its health checks against the
 * store's machine list, failover from a failed primary, and starting and stopping the node through
 * the installation's scripts, which are given the node's data folder. One manager serves each data
 * folder.
 */
public class CouchDBManager implements IAdminManager {

	public static final int COUCHDB_PORT = 29080;
	public static final String START_SCRIPT = "starttilecache.sh";
	public static final String STOP_SCRIPT = "stoptilecache.sh";
	private static final String LOCAL_HOST = "localhost";

	/**
	 * One manager per data folder; computeIfAbsent creates it at most once per key, even when
	 * called concurrently.
	 */
	private static final Map<String, CouchDBManager> instances = new ConcurrentHashMap<String, CouchDBManager>();

	private final String dataDir;
	private final Logger logger = DataStoreLogHelper.getAdminLogger();

	private CouchDBManager(String dataDir) {
		this.dataDir = dataDir;
	}

	public static CouchDBManager getInstance(String dataDir) {
		return instances.computeIfAbsent(dataDir, CouchDBManager::new);
	}

	private TileCacheDataStoreConfigStore getConfigStore() throws DataStoreException {
		return (TileCacheDataStoreConfigStore) DataStoreConfigStoreFactory.getDataStoreConfigStore(DataStoreCommon.StoreType.tileCache, true);
	}

	// true if the CouchDB node on the host answers its liveness request
	private boolean isNodeUp(String host, TileCacheDataStoreConfigStore configStore) {
		try {
			TileCacheConfigurationOptions options = configStore.getCouchDBConfigurations();
			// A fresh client for every check, signed in as the CouchDB admin from the options; any
			// exception, missing options included, counts as down.
			CouchDBRestClient client = new CouchDBRestClient("http://" + host + ":" + COUCHDB_PORT + "/", options.getAdminUsername(), options.getAdminPassword());
			// Only 200 counts as up; any other code, such as one for rejected credentials, reports
			// the node down.
			return client.doGet("_up").getCode().intValue() == 200;
		} catch (Exception e) {
			logger.debug(e.getLocalizedMessage());
			return false;
		}
	}

	@Override
	public boolean healthcheckDB(DataStoreConfigStore configStore) throws DataStoreException {
		// Checks only the node on this machine, reached through localhost rather than by the
		// machine's registered name.
		return isNodeUp(LOCAL_HOST, (TileCacheDataStoreConfigStore) configStore);
	}

	@Override
	public boolean healthcheckConfigStore() throws DataStoreException {
		return getConfigStore().isSiteStoreOnline();
	}

	@Override
	public boolean healthcheckLocalMachine(DataStoreConfigStore configStore) throws DataStoreException {
		String localName = configStore.getLocalConfiguration().getDataStoreMachineName();
		// The local machine is healthy while the store's machine list still holds an entry under
		// its name.
		return ((TileCacheDataStoreConfigStore) configStore).getStoreMachine(localName) != null;
	}

	@Override
	public boolean healthcheckRemoteMachines(DataStoreConfigStore configStore) throws DataStoreException {
		return listFailedMachines((TileCacheDataStoreConfigStore) configStore).isEmpty();
	}

	@Override
	public List<DataStoreMachineConfiguration> listFailedHealthcheckMachines() throws DataStoreException {
		return listFailedMachines(getConfigStore());
	}

	/**
	 * The partners whose node does not answer: for a standby its primary, for the primary every other
	 * machine of the store's list. Machines marked stopped are not expected to answer.
	 */
	private List<DataStoreMachineConfiguration> listFailedMachines(TileCacheDataStoreConfigStore configStore) throws DataStoreException {
		DataStoreLocalConfiguration localConfig = configStore.getLocalConfiguration();
		// Null when the options name no primary; then no machine counts as primary, and a standby
		// checks no machine at all.
		String primary = primaryHostname(configStore);
		boolean standby = StoreMachineRole.STANDBY.equals(localConfig.getStoreTileCache().getReplicationRole());
		List<DataStoreMachineConfiguration> failed = new ArrayList<DataStoreMachineConfiguration>();
		JSONArray machines = configStore.getStoreMachines();
		// A missing machine list yields no failures.
		for (int i = 0; machines != null && i < machines.length(); i++) {
			CouchDBMachine machine = new CouchDBMachine(machines.getJSONObject(i).toString());
			String hostname = machine.getHostname();
			boolean isPrimary = hostname.equalsIgnoreCase(primary);
			// Skips the local machine, a standby's non-primary peers and machines already marked
			// stopped, so a failed machine is reported only once.
			if (hostname.equalsIgnoreCase(localConfig.getDataStoreMachineName()) || (standby && !isPrimary)
					|| DataStoreMachineStatus.Stopped.equals(machine.getStatus()))
				continue;
			if (!isNodeUp(hostname, configStore)) {
				// The record keeps the role the failed machine had, so failover can tell whether
				// the primary was lost.
				JSONObject json = new JSONObject().put(DataStoreMachineConfiguration.STORE_MACHINE_NAME, hostname)
						.put(DataStoreMachineConfiguration.ROLE, (isPrimary ? StoreMachineRole.PRIMARY : StoreMachineRole.STANDBY).name());
				failed.add(new DataStoreMachineConfiguration(json.toString()));
			}
		}
		return failed;
	}

	private static String primaryHostname(TileCacheDataStoreConfigStore configStore) {
		CouchDBMachine primary = configStore.getCouchDBConfigurations().getPrimaryMachine();
		return primary == null ? null : primary.getHostname();
	}

	/** A failover can proceed only while the local node answers. */
	public boolean canProceedWithFailover() throws DataStoreException {
		return healthcheckDB(getConfigStore());
	}

	/**
	 * Marks the failed machines stopped in the store's machine list; a standby whose primary failed
	 * becomes the primary, in its local configuration and as the primary machine of the options.
	 */
	public void failover(String failureReason, List<DataStoreMachineConfiguration> failedMachines) throws DataStoreException {
		// Returns without logging or changing anything for a null or empty list.
		if (failedMachines == null || failedMachines.isEmpty())
			return;
		logger.log(Level.WARNING, DataStoreLogCode.DATASTORE_MACHINE_FAILOVER_STARTED.params(failureReason));
		TileCacheDataStoreConfigStore configStore = getConfigStore();
		DataStoreLocalConfiguration localConfig = configStore.getLocalConfiguration();
		DataStoreLocalConfiguration.LocalStoreConfigForTileCache tileCache = localConfig.getStoreTileCache();
		for (DataStoreMachineConfiguration machine : failedMachines) {
			// Marked stopped first, so later health checks skip this machine.
			configStore.setMachineStatus(machine.getStoreMachineName(), DataStoreMachineStatus.Stopped);
			// Only a standby takes over, and only from a failed primary; a primary that loses a
			// standby just marks it stopped.
			if (StoreMachineRole.PRIMARY.equals(machine.getRole()) && StoreMachineRole.STANDBY.equals(tileCache.getReplicationRole())) {
				tileCache.setReplicationRole(StoreMachineRole.PRIMARY);
				localConfig.setStoreTileCache(tileCache);
				// The new role is written to the local configuration on disk before the shared
				// options change.
				DataStoreConfigStoreFactory.writeDataStoreLocalConfigToDisk(localConfig);
				TileCacheConfigurationOptions options = configStore.getCouchDBConfigurations();
				// The local machine's entry in the store's list becomes the primary machine of the
				// options.
				options.setPrimaryMachine((CouchDBMachine) configStore.getStoreMachine(localConfig.getDataStoreMachineName()));
				configStore.setCouchDBConfigurations(options);
			}
		}
		logger.log(Level.INFO, DataStoreLogCode.DATASTORE_MACHINE_FAILOVER_COMPLETED);
	}

	/** The role the store's configuration gives the local machine, or null if it names no primary. */
	public StoreMachineRole getAssignedRoleByOwningSys() {
		try {
			TileCacheDataStoreConfigStore configStore = getConfigStore();
			String primary = primaryHostname(configStore);
			if (primary == null)
				return null;
			// Host names compare without case, as in listFailedMachines.
			return primary.equalsIgnoreCase(configStore.getLocalConfiguration().getDataStoreMachineName()) ? StoreMachineRole.PRIMARY : StoreMachineRole.STANDBY;
		} catch (Exception e) {
			logger.debug(e.getLocalizedMessage());
			return null;
		}
	}

	/** Starts the local node if it does not answer. */
	@Override
	public void recovery(String failedHealthcheckMode) throws DataStoreException {
		// A node that already answers is left running.
		if (!healthcheckDB(getConfigStore()))
			startTileCacheStore();
	}

	public void startTileCacheStore() throws DataStoreException {
		// The script gets this manager's data folder, so it acts only on that folder's node.
		AdminUtil.runInstallScript(START_SCRIPT, dataDir);
	}

	public void stopTileCacheStore() throws DataStoreException {
		AdminUtil.runInstallScript(STOP_SCRIPT, dataDir);
	}
}
