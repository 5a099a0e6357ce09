package com.esri.arcgis.datastore.model.elasticsearch;

import com.esri.arcgis.datastore.common.DataStoreException;
import com.esri.arcgis.datastore.common.DataStoreLogCode;
import com.esri.arcgis.datastore.model.configstore.DataStoreConfigStoreFactory;
import com.esri.arcgis.datastore.model.configstore.SpatiotemporalDataStoreConfigStore;
import com.esri.arcgis.datastore.model.logging.DataStoreLogHelper;
import com.esri.arcgis.datastore.util.AdminUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;

import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.cluster.health.ClusterHealthStatus;
import org.elasticsearch.common.settings.Settings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages the spatiotemporal store's Elasticsearch node on the local machine and the shard
 * allocation of its cluster. The node is started and stopped through the installation's scripts,
 * which are given its data folder. One manager serves each data folder.
 */
public class ElasticsearchManager {

	public static final String ALLOCATION_ENABLE = "cluster.routing.allocation.enable";
	public static final String REBALANCE_ENABLE = "cluster.routing.rebalance.enable";
	public static final String ENABLED = "all";
	/** How long shard allocation may stay off before it is turned on again. */
	public static final long ALLOCATION_OFF_LIMIT_MILLIS = 30 * 60 * 1000;
	public static final String START_SCRIPT = "startspatiotemporal.sh";
	public static final String STOP_SCRIPT = "stopspatiotemporal.sh";

	/**
	 * Holds one manager per data folder string. Entries are added lazily by getInstance and never
	 * removed.
	 */
	private static final Map<String, ElasticsearchManager> instances = new ConcurrentHashMap<String, ElasticsearchManager>();

	private final String dataDir;
	private final SpatiotemporalDataStoreConfigStore configStore;
	private final Logger logger = DataStoreLogHelper.getAdminLogger();

	private ElasticsearchManager(String dataDir) throws DataStoreException {
		this.dataDir = dataDir;
		this.configStore = new SpatiotemporalDataStoreConfigStore(DataStoreConfigStoreFactory.getDataStoreLocalConfiguration(), dataDir);
	}

	/**
	 * The key is the folder path exactly as given, so two spellings of the same folder get
	 * separate managers.
	 */
	public static ElasticsearchManager getInstance(String dataDir) throws DataStoreException {
		ElasticsearchManager manager = instances.get(dataDir);
		if (manager == null) {
			manager = new ElasticsearchManager(dataDir);
			instances.put(dataDir, manager);
		}
		return manager;
	}

	/** Takes the store configuration kept in the cluster's config store where it differs from the local one. */
	public void refreshConfigureFromBigDataConfigureStore() throws DataStoreException {
		configStore.refresh(configStore.getLocalConfiguration());
		BigdataConfigStore bigdataConfigStore = configStore.getBigdataConfigStore();
		ConfigureOptions options = configStore.getConfigureOptions();
		// Nothing is taken while the cluster store is missing or not ready, or while there are no
		// local options.
		if (bigdataConfigStore == null || options == null || !bigdataConfigStore.isReadyToUse())
			return;
		StoreConfiguration storeConfig = bigdataConfigStore.getStoreConfiguration();
		// equals ignores lastModified, so a configuration that differs only in that time is not
		// written again. A null cluster configuration leaves the local one as it is.
		if (storeConfig != null && !storeConfig.equals(options.getStoreConfig())) {
			options.setStoreConfig(storeConfig);
			configStore.updateSpatiotemporalConfiguration(options);
		}
	}

	/**
	 * Shard allocation is turned off while nodes restart. If it has stayed off longer than the limit
	 * since it was first seen off, it is turned on again. The time it was seen off is cleared once it is on.
	 */
	public void checkAllocationStatus() throws DataStoreException {
		// A missing setting counts as on.
		String allocation = getClusterSetting(ALLOCATION_ENABLE);
		long offTime = configStore.getLastAllocationOffTime();
		if (allocation == null || ENABLED.equals(allocation)) {
			// The stored time is only written when it is set, so a cluster with allocation on
			// causes no write on each check.
			if (offTime > 0)
				configStore.updateLastAllocationOffTime(0);
			return;
		}
		long now = System.currentTimeMillis();
		// The first check that sees allocation off only records the time. With the limit of
		// 1,800,000 ms, allocation first seen off at t is turned on by the first check after t +
		// 1,800,000.
		if (offTime <= 0) {
			configStore.updateLastAllocationOffTime(now);
		} else if (now - offTime > ALLOCATION_OFF_LIMIT_MILLIS) {
			setClusterSetting(ALLOCATION_ENABLE, ENABLED);
			configStore.updateLastAllocationOffTime(0);
			logger.log(Level.INFO, DataStoreLogCode.ELS_CLUSTER_SETTING_RESET.params(ALLOCATION_ENABLE));
		}
	}

	/** Turns rebalancing on again once allocation is on and every shard is assigned. */
	public void checkRebalancingStatus() throws DataStoreException {
		String rebalance = getClusterSetting(REBALANCE_ENABLE);
		String allocation = getClusterSetting(ALLOCATION_ENABLE);
		// There is nothing to do when rebalancing is already on or unset, or while allocation is
		// explicitly off. A missing allocation setting counts as on.
		if (rebalance == null || ENABLED.equals(rebalance) || (allocation != null && !ENABLED.equals(allocation)))
			return;
		// Rebalancing waits until no shard is unassigned, so it does not start while shards are
		// still being placed.
		if (client().admin().cluster().prepareHealth().get().getUnassignedShards() == 0) {
			setClusterSetting(REBALANCE_ENABLE, ENABLED);
			logger.log(Level.INFO, DataStoreLogCode.ELS_CLUSTER_SETTING_RESET.params(REBALANCE_ENABLE));
		}
	}

	/** Warns if the cluster is not green, with its number of nodes. */
	public void checkNodesInCluster() throws DataStoreException {
		// This only logs; the status is not acted on.
		ClusterHealthResponse health = client().admin().cluster().prepareHealth().get();
		if (!ClusterHealthStatus.GREEN.equals(health.getStatus()))
			logger.log(Level.WARNING, DataStoreLogCode.ELS_CLUSTER_NOT_GREEN.params(health.getStatus(), health.getNumberOfNodes()));
	}

	public void startElasticsearchOnLocalHost() throws DataStoreException {
		AdminUtil.runInstallScript(START_SCRIPT, dataDir);
	}

	public void stopElasticsearchOnLocalHost() throws DataStoreException {
		AdminUtil.runInstallScript(STOP_SCRIPT, dataDir);
	}

	/**
	 * Every cluster call asks the config store for the client anew. With none, the call fails with
	 * ELS_NODE_NOT_CONFIGURED instead of a null pointer.
	 */
	private Client client() throws DataStoreException {
		Client client = configStore.getTransportClient();
		if (client == null)
			throw new DataStoreException(DataStoreLogCode.ELS_NODE_NOT_CONFIGURED);
		return client;
	}

	// the setting in force: a transient value overrides a persistent one
	private String getClusterSetting(String key) throws DataStoreException {
		// Only metadata is needed, so the routing table and node list are left out of the
		// response.
		return client().admin().cluster().prepareState().setRoutingTable(false).setNodes(false).get().getState().metaData().settings().get(key);
	}

	private void setClusterSetting(String key, String value) throws DataStoreException {
		// Values are written as transient settings, which Elasticsearch drops on a full cluster
		// restart.
		client().admin().cluster().prepareUpdateSettings().setTransientSettings(Settings.settingsBuilder().put(key, value).build()).get();
	}
}
