package com.esri.arcgis.datastore.model.dbms;

import com.esri.arcgis.datastore.client.ReconfigStandbyRequest;
import com.esri.arcgis.datastore.common.DataStoreCommon;
import com.esri.arcgis.datastore.common.DataStoreException;
import com.esri.arcgis.datastore.common.DataStoreLogCode;
import com.esri.arcgis.datastore.common.StoreMachineRole;
import com.esri.arcgis.datastore.model.IAdminManager;
import com.esri.arcgis.datastore.model.configstore.DataStoreConfigStore;
import com.esri.arcgis.datastore.model.configstore.DataStoreConfigStoreFactory;
import com.esri.arcgis.datastore.model.configstore.DataStoreConfigStoreUtil;
import com.esri.arcgis.datastore.model.configstore.DataStoreLocalConfiguration;
import com.esri.arcgis.datastore.model.configstore.RelationalDataStoreConfigStore;
import com.esri.arcgis.datastore.model.configstore.SiteStoreConnection;
import com.esri.arcgis.datastore.model.dbms.machine.DataStoreMachineConfiguration;
import com.esri.arcgis.datastore.model.logging.DataStoreLogHelper;
import com.esri.arcgis.datastore.util.AdminUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * Manages the relational store of the local machine, a PostgreSQL cluster replicated from a
 * primary machine to a standby: its health checks, failover, recovery, read-only mode, standby
 * reconfiguration and WAL maintenance. Each database is reached over JDBC, on its maintenance
 * database, as the administrator of the site store connection; the local cluster is started and
 * stopped with pg_ctl on its data folder.
 */
public class DataStoreAdminManager implements IAdminManager {

	private static final int CONNECT_TIMEOUT_SECONDS = 10;
	private static final String LOCAL_HOST = "localhost";
	private static final String MAINTENANCE_DATABASE = "postgres";
	private static final String STARTUP_LOG = "startup.log";

	private static DataStoreAdminManager instance;

	private final Logger logger = DataStoreLogHelper.getAdminLogger();

	/**
	 * Lazily created; synchronized so that only one instance is ever made.
	 */
	public static synchronized DataStoreAdminManager getInstance() {
		if (instance == null)
			instance = new DataStoreAdminManager();
		return instance;
	}

	/** The relational config store, connected. */
	public RelationalDataStoreConfigStore getConfigStore() throws DataStoreException {
		return (RelationalDataStoreConfigStore) DataStoreConfigStoreFactory.getDataStoreConfigStore(DataStoreCommon.StoreType.relational, true);
	}

	// the relational config store without connecting to it: local configuration and site store connection
	private RelationalDataStoreConfigStore localConfigStore() throws DataStoreException {
		return (RelationalDataStoreConfigStore) DataStoreConfigStoreFactory.getDataStoreConfigStore(DataStoreCommon.StoreType.relational, false);
	}

	private DataStoreLocalConfiguration.LocalStoreConfigForRelational localRelational() throws DataStoreException {
		return localConfigStore().getLocalConfiguration().getStoreRelational();
	}

	public boolean getHealthcheckIsEnabled() throws DataStoreException {
		return DataStoreConfigStoreUtil.getHealthcheckIsEnabled(localConfigStore());
	}

	public boolean isMachineInTransitional() throws DataStoreException {
		return localRelational().getLocalStoreLastKnownStatus().isTransitional();
	}

	@Override
	public boolean healthcheckDB(DataStoreConfigStore configStore) throws DataStoreException {
		try {
			// Any error fails the check, including a missing site store connection.
			executeLocal("SELECT 1");
			return true;
		} catch (DataStoreException e) {
			logger.debug(e.getLocalizedMessage());
			return false;
		}
	}

	@Override
	public boolean healthcheckConfigStore() {
		try {
			return getConfigStore().isConnected();
		} catch (Exception e) {
			logger.debug(e.getLocalizedMessage());
			return false;
		}
	}

	@Override
	public boolean healthcheckLocalMachine(DataStoreConfigStore configStore) throws DataStoreException {
		DataStoreMachineConfiguration machine = localMachine((RelationalDataStoreConfigStore) configStore);
		// A missing entry, a missing role or UNBOUND all fail the check.
		return machine != null && machine.getRole() != null && machine.getRole() != StoreMachineRole.UNBOUND;
	}

	// the local machine's entry among the store's machines, or null if it has none
	private DataStoreMachineConfiguration localMachine(RelationalDataStoreConfigStore configStore) throws DataStoreException {
		for (DataStoreMachineConfiguration machine : listMachines(configStore)) {
			// Machines are matched by store machine name only.
			if (machine.getStoreMachineName().equals(configStore.getLocalConfiguration().getDataStoreMachineName()))
				return machine;
		}
		return null;
	}

	@Override
	public boolean healthcheckRemoteMachines(DataStoreConfigStore configStore) throws DataStoreException {
		return listFailedMachines((RelationalDataStoreConfigStore) configStore).isEmpty();
	}

	@Override
	public List<DataStoreMachineConfiguration> listFailedHealthcheckMachines() throws DataStoreException {
		return listFailedMachines(getConfigStore());
	}

	// the replication partners whose databases do not answer: for a standby its primary, for a primary its standbys
	private ArrayList<DataStoreMachineConfiguration> listFailedMachines(RelationalDataStoreConfigStore configStore) throws DataStoreException {
		ArrayList<DataStoreMachineConfiguration> failed = new ArrayList<DataStoreMachineConfiguration>();
		for (DataStoreMachineConfiguration machine : listPartners(configStore)) {
			// Opening a connection is the whole check; it is closed again at once.
			try (Connection connection = connect(machine.getMachineAddress(), machine.getPGPort())) {
				// it answers
			} catch (SQLException e) {
				logger.debug(e.getLocalizedMessage());
				failed.add(machine);
			}
		}
		return failed;
	}

	private List<DataStoreMachineConfiguration> listPartners(RelationalDataStoreConfigStore configStore) throws DataStoreException {
		DataStoreLocalConfiguration localConfig = configStore.getLocalConfiguration();
		boolean standby = StoreMachineRole.STANDBY.equals(localConfig.getStoreRelational().getReplicationRole());
		List<DataStoreMachineConfiguration> partners = new ArrayList<DataStoreMachineConfiguration>();
		for (DataStoreMachineConfiguration machine : listMachines(configStore)) {
			if (machine.getStoreMachineName().equals(localConfig.getDataStoreMachineName()))
				continue;
			// A standby watches only the primary; a primary watches the primary and the standbys.
			// The local machine is always skipped.
			if (StoreMachineRole.PRIMARY.equals(machine.getRole()) || (!standby && StoreMachineRole.STANDBY.equals(machine.getRole())))
				partners.add(machine);
		}
		return partners;
	}

	private List<DataStoreMachineConfiguration> listMachines(RelationalDataStoreConfigStore configStore) throws DataStoreException {
		List<DataStoreMachineConfiguration> machines = configStore.listDataStoreMachines(configStore.getLocalConfiguration().getStoreRelational().getDataStoreName());
		// A store with no machines listed reads as an empty list.
		return machines == null ? new ArrayList<DataStoreMachineConfiguration>() : machines;
	}

	/**
	 * A standby can take over only while its own database answers and is still a replica; a primary
	 * can always retire its failed standbys.
	 */
	public boolean canProceedWithFailover() throws DataStoreException {
		if (!StoreMachineRole.STANDBY.equals(localRelational().getReplicationRole()))
			return true;
		try {
			// Cast to text so that parseBoolean sees "true" or "false". After promotion the answer
			// is false, and a database that does not answer also gives false.
			return Boolean.parseBoolean(queryLocal("SELECT pg_is_in_recovery()::text"));
		} catch (DataStoreException e) {
			logger.debug(e.getLocalizedMessage());
			return false;
		}
	}

	/**
	 * Fails over from the failed machines. A standby whose primary failed promotes its database and
	 * becomes the primary; a primary retires its failed standbys. Failed machines are unbound.
	 */
	public void failover(String failureReason, List<DataStoreMachineConfiguration> failedMachines) throws DataStoreException {
		if (failedMachines == null || failedMachines.isEmpty())
			return;
		logger.log(Level.WARNING, DataStoreLogCode.DATASTORE_MACHINE_FAILOVER_STARTED.params(failureReason));
		RelationalDataStoreConfigStore configStore = localConfigStore();
		DataStoreLocalConfiguration localConfig = configStore.getLocalConfiguration();
		DataStoreLocalConfiguration.LocalStoreConfigForRelational relational = localConfig.getStoreRelational();
		boolean primaryFailed = false;
		// Any failed machine holding the primary role counts as a failed primary.
		for (DataStoreMachineConfiguration machine : failedMachines)
			primaryFailed |= StoreMachineRole.PRIMARY.equals(machine.getRole());
		boolean promoted = primaryFailed && StoreMachineRole.STANDBY.equals(relational.getReplicationRole());
		if (promoted) {
			// Waits up to 60 seconds for the promotion to finish.
			executeLocal("SELECT pg_promote(true, 60)");
			// The new role is written to the local configuration before the config store is
			// reached, so the local side stays primary even if the updates below fail.
			relational.setReplicationRole(StoreMachineRole.PRIMARY);
			localConfig.setStoreRelational(relational);
			DataStoreConfigStoreFactory.writeDataStoreLocalConfigToDisk(localConfig);
		}
		try {
			// The config store is connected only from here on. Any error from this point is
			// reported as a failed failover.
			configStore = getConfigStore();
			for (DataStoreMachineConfiguration machine : listMachines(configStore)) {
				if (machine.getStoreMachineName().equals(localConfig.getDataStoreMachineName())) {
					machine.setRole(relational.getReplicationRole());
					configStore.updateDataStoreMachine(machine);
					if (promoted)
						configStore.updateSiteStoreServer(machine.getMachineAddress(), machine.getPGPort());
				}
				for (DataStoreMachineConfiguration failed : failedMachines) {
					if (machine.getStoreMachineName().equals(failed.getStoreMachineName())) {
						machine.setRole(StoreMachineRole.UNBOUND);
						configStore.updateDataStoreMachine(machine);
					}
				}
			}
		} catch (DataStoreException e) {
			throw new DataStoreException(DataStoreLogCode.DATASTORE_MACHINE_FAILOVER_FAILED, e.getLocalizedMessage());
		}
		logger.log(Level.INFO, DataStoreLogCode.DATASTORE_MACHINE_FAILOVER_COMPLETED);
	}

	/** The role the config store assigns to the local machine, or null if it has none. */
	public StoreMachineRole getAssignedRoleByOwningSys() {
		try {
			DataStoreMachineConfiguration machine = localMachine(getConfigStore());
			return machine == null ? null : machine.getRole();
		} catch (Exception e) {
			logger.debug(e.getLocalizedMessage());
		}
		return null;
	}

	/** Starts the local database if it does not answer. */
	@Override
	public void recovery(String failedHealthcheckMode) throws DataStoreException {
		// Does nothing while the database answers.
		if (healthcheckDB(null))
			return;
		logger.log(Level.WARNING, DataStoreLogCode.PG_RECOVERY_STARTED.params(failedHealthcheckMode));
		startDB();
	}

	/** True if the local primary streams to a standby, or the local standby receives from its primary. */
	public boolean healthcheckReplication(RelationalDataStoreConfigStore configStore) throws DataStoreException {
		boolean standby = StoreMachineRole.STANDBY.equals(configStore.getLocalConfiguration().getStoreRelational().getReplicationRole());
		// The count comes back as text. One streaming connection is enough.
		return Integer.parseInt(queryLocal(standby ? "SELECT count(*) FROM pg_stat_wal_receiver WHERE status = 'streaming'"
				: "SELECT count(*) FROM pg_stat_replication WHERE state = 'streaming'")) > 0;
	}

	/**
	 * A standby lags beyond catching up when the WAL it still needs, from the location it has
	 * received, is no longer kept on its primary. It must then be configured again from the primary.
	 */
	public boolean needReconfigStandbyDueToReplicationLags() {
		try {
			RelationalDataStoreConfigStore configStore = localConfigStore();
			if (!StoreMachineRole.STANDBY.equals(configStore.getLocalConfiguration().getStoreRelational().getReplicationRole()))
				return false;
			// The receive location is null when nothing has been received since the standby
			// started, so the replayed location is used instead.
			String received = queryLocal("SELECT COALESCE(pg_last_wal_receive_lsn(), pg_last_wal_replay_lsn())");
			// Only the first primary found is asked. With no primary partner, or on any error, the
			// answer is false.
			for (DataStoreMachineConfiguration primary : listPartners(getConfigStore())) {
				try (Connection connection = connect(primary.getMachineAddress(), primary.getPGPort());
						PreparedStatement statement = connection.prepareStatement("SELECT substr(pg_walfile_name(?::pg_lsn), 9) < min(substr(name, 9))"
								+ " FROM pg_ls_waldir() WHERE name ~ '^[0-9A-F]{24}$'")) {
					statement.setString(1, received);
					try (ResultSet result = statement.executeQuery()) {
						return result.next() && result.getBoolean(1);
					}
				}
			}
		} catch (Exception e) {
			logger.debug(e.getLocalizedMessage());
		}
		return false;
	}

	/**
	 * Configures the local machine again as the standby of the given primary: the database is stopped,
	 * its data folder replaced by a base backup of the primary, and started again. The old data folder
	 * is put back if the copy fails.
	 */
	public void reconfigStandby(ReconfigStandbyRequest request) throws DataStoreException {
		File dataDir = new File(localRelational().getDBDataDir());
		File oldDataDir = new File(dataDir.getPath() + ".old");
		stopDB(false);
		try {
			// An old folder left by an earlier run is removed first, because the move fails when
			// the target already exists.
			deleteTree(oldDataDir.toPath());
			// The folder is moved, not deleted, so that it can be put back if the base backup
			// fails.
			Files.move(dataDir.toPath(), oldDataDir.toPath());
			ProcessBuilder backup = new ProcessBuilder("pg_basebackup", "-h", request.getDataStorePrimaryMachineName(),
					"-p", String.valueOf(request.getDataStorePrimaryDBPort()), "-U", request.getAdminUserName(),
					"-D", dataDir.getPath(), "-X", "stream", "-R", "-w");
			backup.environment().put("PGPASSWORD", request.getAdminPassword());
			AdminUtil.runProcess(backup);
		} catch (Exception e) {
			try {
				// A partial copy must be removed before the old folder can be moved back.
				deleteTree(dataDir.toPath());
				Files.move(oldDataDir.toPath(), dataDir.toPath());
			} catch (Exception ignore) {
			}
			startDB();
			throw new DataStoreException(DataStoreLogCode.DATASTORE_MACHINE_RECONFIG_FAILED, e.getLocalizedMessage());
		}
		startDB();
		try {
			// The old folder is removed only after the new one has started. Failing to remove it
			// is only logged.
			deleteTree(oldDataDir.toPath());
		} catch (Exception e) {
			logger.debug(e.getLocalizedMessage());
		}
	}

	/** Checkpoints the local primary, so that PostgreSQL removes or recycles the WAL segments it no longer needs. */
	public void walMaintenance() throws DataStoreException {
		if (StoreMachineRole.PRIMARY.equals(localRelational().getReplicationRole()))
			executeLocal("CHECKPOINT");
	}

	/** Starts the local database and waits until it accepts connections. */
	public void startDB() throws DataStoreException {
		// Already answering means nothing to do. -w makes pg_ctl wait until the server accepts
		// connections.
		if (healthcheckDB(null))
			return;
		String dataDir = localRelational().getDBDataDir();
		// the server's own output goes to a log in its data folder
		AdminUtil.runProcess(new ProcessBuilder("pg_ctl", "-D", dataDir, "-l", new File(dataDir, STARTUP_LOG).getPath(), "-w", "start"));
	}

	/** Stops the local database: fast waits for nothing but a checkpoint, force (immediate) not even for that. */
	public void stopDB(boolean force) throws DataStoreException {
		// A database that does not answer is left as it is.
		if (healthcheckDB(null))
			AdminUtil.runProcess(new ProcessBuilder("pg_ctl", "-D", localRelational().getDBDataDir(), "-m", force ? "immediate" : "fast", "-w", "stop"));
	}

	/** True if new transactions on the local database are read-only by default. */
	public boolean isReadonly() throws DataStoreException {
		// SHOW gives "on" or "off" as text.
		return "on".equals(queryLocal("SHOW default_transaction_read_only"));
	}

	/** Makes every new transaction of the local database read-only by default, or writable again. */
	public void setReadonly(boolean readonly) throws DataStoreException {
		// ALTER SYSTEM only writes the setting; the reload below makes it apply without a restart.
		executeLocal(readonly ? "ALTER SYSTEM SET default_transaction_read_only = on" : "ALTER SYSTEM RESET default_transaction_read_only");
		executeLocal("SELECT pg_reload_conf()");
	}

	// the first column of the first row, as text; null if there is no row
	private String queryLocal(String sql) throws DataStoreException {
		try (Connection connection = connectLocal(); Statement statement = connection.createStatement();
				ResultSet result = statement.executeQuery(sql)) {
			return result.next() ? result.getString(1) : null;
		} catch (SQLException e) {
			throw new DataStoreException(e);
		}
	}

	private void executeLocal(String sql) throws DataStoreException {
		try (Connection connection = connectLocal(); Statement statement = connection.createStatement()) {
			statement.execute(sql);
		} catch (SQLException e) {
			throw new DataStoreException(e);
		}
	}

	private Connection connectLocal() throws SQLException {
		try {
			// The local database is always reached through localhost, on its configured port.
			return connect(LOCAL_HOST, localRelational().getDBPort());
		} catch (DataStoreException e) {
			throw new SQLException(e.getLocalizedMessage(), e);
		}
	}

	// connects to the maintenance database on the given host and port as the administrator of the site store connection
	private Connection connect(String host, int port) throws SQLException {
		SiteStoreConnection site;
		try {
			site = localConfigStore().getSiteStoreConnection();
		} catch (DataStoreException e) {
			throw new SQLException(e.getLocalizedMessage(), e);
		}
		if (site == null)
			throw new SQLException(DataStoreLogCode.DATASTORE_NOT_CONFIGURED.params(SiteStoreConnection.class.getSimpleName()).message());
		Properties properties = new Properties();
		properties.setProperty("user", site.getUserName());
		properties.setProperty("password", site.getPassword());
		// Both are in seconds: connectTimeout bounds opening the socket, loginTimeout bounds the
		// whole login.
		properties.setProperty("connectTimeout", String.valueOf(CONNECT_TIMEOUT_SECONDS));
		properties.setProperty("loginTimeout", String.valueOf(CONNECT_TIMEOUT_SECONDS));
		return DriverManager.getConnection("jdbc:postgresql://" + host + ":" + port + "/" + MAINTENANCE_DATABASE, properties);
	}

	private static void deleteTree(Path root) throws Exception {
		if (!Files.exists(root))
			return;
		try (Stream<Path> paths = Files.walk(root)) {
			// Reverse order lists every entry before its parent folder, so each folder is already
			// empty when it is deleted.
			for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator)
				Files.delete(path);
		}
	}
}
