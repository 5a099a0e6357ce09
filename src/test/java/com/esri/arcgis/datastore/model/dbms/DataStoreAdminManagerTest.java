/*
 * Drives the relational data store's admin manager against a temporary home directory. Each test
 * writes a local machine configuration and an encrypted config store listing the machines of data
 * store ds1, then asks the manager for health checks, failed machines and failover. The home path
 * is set as the PathFinder home property before each test and cleared after it. One test needs a
 * live PostgreSQL named by environment variables and is skipped without one. The others point
 * every machine at a port nothing listens on, so every database check they make fails.
 */
package com.esri.arcgis.datastore.model.dbms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.esri.arcgis.datastore.client.DataStoreAdminClient;
import com.esri.arcgis.datastore.common.DataStoreCommon;
import com.esri.arcgis.datastore.common.DataStoreException;
import com.esri.arcgis.datastore.common.DataStoreMachineStatus;
import com.esri.arcgis.datastore.common.StoreMachineRole;
import com.esri.arcgis.datastore.model.configstore.DataStoreConfigStoreFactory;
import com.esri.arcgis.datastore.model.configstore.DataStoreLocalConfiguration;
import com.esri.arcgis.datastore.model.configstore.RelationalDataStoreConfigStore;
import com.esri.arcgis.datastore.model.dbms.machine.DataStoreMachineConfiguration;
import com.esri.arcgis.datastore.util.PathFinder;
import com.esri.arcgis.datastore.util.Utilities;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.security.Cryptographer;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataStoreAdminManagerTest {

	@TempDir
	Path home;

	private final DataStoreAdminManager manager = DataStoreAdminManager.getInstance();

	@BeforeEach
	void setHome() {
		System.setProperty(PathFinder.HOME_PROPERTY, home.toString());
	}

	@AfterEach
	void clearHome() {
		System.clearProperty(PathFinder.HOME_PROPERTY);
	}

	// the local machine m1 with its database on dbPort, and the machines of data store ds1 in its config store
	private void configure(StoreMachineRole localRole, int dbPort, String password, JSONObject... machines) throws Exception {
		// The local machine m1 takes localRole and was last known started, with its data directory
		// pgdata under the home; the role decides which side of the health checks the manager
		// takes.
		DataStoreLocalConfiguration.LocalStoreConfigForRelational relational = new DataStoreLocalConfiguration.LocalStoreConfigForRelational();
		relational.put(DataStoreLocalConfiguration.LocalStoreConfig.DIR_DB_DATA, home.resolve("pgdata").toString());
		relational.put(DataStoreLocalConfiguration.LocalStoreConfig.DATASTORE_NAME, "ds1");
		relational.put(DataStoreLocalConfiguration.LocalStoreConfigForRelational.DB_PORT, dbPort);
		relational.setReplicationRole(localRole);
		relational.setLocalStoreLastKnownStatus(DataStoreMachineStatus.Started);
		DataStoreLocalConfiguration localConfig = new DataStoreLocalConfiguration();
		localConfig.setDataStoreMachineName("m1");
		localConfig.setStoreRelational(relational);
		// Written before the config store is loaded at the end of this method.
		DataStoreConfigStoreFactory.writeDataStoreLocalConfigToDisk(localConfig);
		// The config store content holds two parts: the site database connection with user
		// postgres and the given password, and ds1's machines in the given order. The failover
		// test depends on that order when it reads machines.get(0) and get(1).
		JSONObject config = new JSONObject()
				.put(RelationalDataStoreConfigStore.SITE_STORE_CONNECTION, new JSONObject().put("server", "localhost").put("port", dbPort)
						.put("userName", "postgres").put("password", password))
				.put(RelationalDataStoreConfigStore.MACHINES, new JSONObject().put("ds1", new JSONArray(List.of(machines))));
		// Stored encrypted with Cryptographer, at CONFIG_FILE_NAME inside the same pgdata
		// directory the local configuration names.
		Utilities.writeString(new Cryptographer().encrypt(config.toString()),
				PathFinder.getFullPath(home.resolve("pgdata").toString(), RelationalDataStoreConfigStore.CONFIG_FILE_NAME), true);
		// The returned store is dropped here; the tests reach the config store later through
		// manager.getConfigStore().
		DataStoreConfigStoreFactory.getDataStoreConfigStore(DataStoreCommon.StoreType.relational, false);
	}

	/**
	 * Builds one machine entry of the config store; every entry uses localhost, so machines differ
	 * only by name, role and PostgreSQL port.
	 */
	private static JSONObject machine(String name, StoreMachineRole role, int pgPort) {
		JSONObject machine = new JSONObject();
		machine.put(DataStoreMachineConfiguration.STORE_MACHINE_NAME, name).put(DataStoreMachineConfiguration.ROLE, role.name())
				.put(DataStoreMachineConfiguration.MACHINE_ADDRESS, "localhost").put(DataStoreMachineConfiguration.PG_PORT, pgPort);
		return machine;
	}

	/**
	 * Binding port 0 lets the system pick a free port, and the socket closes when the try block
	 * ends. Connections to the returned port are then very likely refused.
	 */
	private static int closedPort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	void readOnlyModeSwitchesOnTheLiveDatabase() throws Exception {
		DataStoreAdminClient client = DataStoreAdminClient.createInstance();
		// Before any configuration is written, asking whether the tile cache store is read-only
		// throws DataStoreException.
		assertThrows(DataStoreException.class, () -> client.isDataStoreReadonly(DataStoreCommon.StoreType.tileCache));
		// The port and password of the test database come from DATASTORE_TEST_PG_PORT and
		// DATASTORE_TEST_PG_PASSWORD; without the port the rest of the test is skipped, not
		// failed.
		String port = System.getenv("DATASTORE_TEST_PG_PORT");
		assumeTrue(port != null, "no PostgreSQL for the tests (see .ci/postgres)");
		configure(StoreMachineRole.PRIMARY, Integer.parseInt(port), System.getenv("DATASTORE_TEST_PG_PASSWORD"),
				machine("m1", StoreMachineRole.PRIMARY, Integer.parseInt(port)));
		// With a single primary and no standby, the database health check passes and failover may
		// go ahead, while the replication check fails.
		assertTrue(manager.healthcheckDB(null) && manager.canProceedWithFailover());
		assertFalse(manager.healthcheckReplication(manager.getConfigStore()));
		// The finally block switches the store back to read-write even when the assertion fails,
		// so the shared database is not left read-only.
		try {
			client.changeDataStoreIOMode(DataStoreCommon.StoreType.relational, true);
			assertTrue(client.isDataStoreReadonly(DataStoreCommon.StoreType.relational));
		} finally {
			client.changeDataStoreIOMode(DataStoreCommon.StoreType.relational, false);
		}
		assertFalse(client.isDataStoreReadonly(DataStoreCommon.StoreType.relational));
	}

	@Test
	void standbyWatchesOnlyItsPrimaryAndCannotTakeOverWithoutItsDatabase() throws Exception {
		int closed = closedPort();
		configure(StoreMachineRole.STANDBY, closed, "none", machine("m1", StoreMachineRole.STANDBY, closed),
				machine("m2", StoreMachineRole.PRIMARY, closed), machine("m3", StoreMachineRole.STANDBY, closed),
				machine("m4", StoreMachineRole.UNBOUND, closed));
		// m1 is the local standby; only the primary m2 is reported failed, though the standby m3
		// and the unbound m4 point at the same closed port.
		List<DataStoreMachineConfiguration> failed = manager.listFailedHealthcheckMachines();
		assertEquals(1, failed.size());
		assertEquals("m2", failed.get(0).getStoreMachineName());
		// The local database is on the closed port as well, so its health check fails and failover
		// is refused.
		assertFalse(manager.healthcheckDB(null));
		assertFalse(manager.canProceedWithFailover());
	}

	@Test
	void primaryRetiresItsFailedStandby() throws Exception {
		int closed = closedPort();
		configure(StoreMachineRole.PRIMARY, closed, "none", machine("m1", StoreMachineRole.PRIMARY, closed),
				machine("m2", StoreMachineRole.STANDBY, closed), machine("m3", StoreMachineRole.UNBOUND, closed));
		List<DataStoreMachineConfiguration> failed = manager.listFailedHealthcheckMachines();
		assertEquals(1, failed.size());
		// After failover the primary m1 keeps its role and the failed standby m2 becomes UNBOUND.
		// A second pass finds no failed machine, and m3, unbound from the start, is never counted.
		manager.failover("m2 does not answer", failed);
		List<DataStoreMachineConfiguration> machines = manager.getConfigStore().listDataStoreMachines("ds1");
		assertEquals(StoreMachineRole.PRIMARY, machines.get(0).getRole());
		assertEquals(StoreMachineRole.UNBOUND, machines.get(1).getRole());
		assertTrue(manager.listFailedHealthcheckMachines().isEmpty());
	}
}
