/*
 * Checks that stopping and starting the tile cache through DataStoreAdminClient records the
 * machine status in the local configuration on disk. The test points the install home at a
 * temporary folder, saves a local configuration whose tile cache section is Started, and puts
 * shell scripts named after CouchDBManager's stop and start scripts in its bin folder. The stop
 * script exits with 0 and the start script with 1, so the stop succeeds and the start fails.
 */
package com.esri.arcgis.datastore.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.esri.arcgis.datastore.common.DataStoreCommon;
import com.esri.arcgis.datastore.common.DataStoreException;
import com.esri.arcgis.datastore.common.DataStoreMachineStatus;
import com.esri.arcgis.datastore.model.configstore.DataStoreConfigStoreFactory;
import com.esri.arcgis.datastore.model.configstore.DataStoreLocalConfiguration;
import com.esri.arcgis.datastore.model.couchdb.CouchDBManager;
import com.esri.arcgis.datastore.util.PathFinder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataStoreAdminClientTest {

	@TempDir
	Path home;

	@AfterEach
	void clearHome() {
		// Clearing the property keeps later tests from resolving paths under this test's temporary
		// folder.
		System.clearProperty(PathFinder.HOME_PROPERTY);
	}

	@Test
	void startAndStopRecordTheTileCacheStatusInTheLocalConfiguration() throws Exception {
		System.setProperty(PathFinder.HOME_PROPERTY, home.toString());
		// runInstallScript looks for scripts in the bin folder beside etc under this home, so that
		// folder is created here.
		Path bin = Files.createDirectories(home.resolve("bin"));
		DataStoreLocalConfiguration.LocalStoreConfigForTileCache tileCache = new DataStoreLocalConfiguration.LocalStoreConfigForTileCache(
				"{\"dbDataDir\":\"" + home.resolve("data").toString().replace("\\", "\\\\") + "\"}");
		tileCache.setLocalStoreLastKnownStatus(DataStoreMachineStatus.Started);
		DataStoreLocalConfiguration localConfig = new DataStoreLocalConfiguration();
		localConfig.setStoreTileCache(tileCache);
		DataStoreConfigStoreFactory.writeDataStoreLocalConfigToDisk(localConfig);
		List<DataStoreCommon.StoreType> tileCacheOnly = List.of(DataStoreCommon.StoreType.tileCache);
		DataStoreAdminClient client = DataStoreAdminClient.createInstance();

		Files.writeString(bin.resolve(CouchDBManager.STOP_SCRIPT), "exit 0\n");
		client.stopStoreMachine(tileCacheOnly);
		assertEquals(DataStoreMachineStatus.Stopped, localTileCacheStatus());

		Files.writeString(bin.resolve(CouchDBManager.START_SCRIPT), "exit 1\n");
		assertThrows(DataStoreException.class, () -> client.startStoreMachine(tileCacheOnly));
		// Only requires that a failed start does not record Started, without fixing which status
		// is left.
		assertNotEquals(DataStoreMachineStatus.Started, localTileCacheStatus());
	}

	private static DataStoreMachineStatus localTileCacheStatus() throws DataStoreException {
		return DataStoreConfigStoreFactory.getDataStoreLocalConfiguration().getStoreTileCache().getLocalStoreLastKnownStatus();
	}
}
