/*
 * Tests AdminUtil against a temporary home directory set as the PathFinder home property, with a
 * bin folder created in it. It checks whether each store type counts as configured from the last
 * known status in the local configuration, and how scripts in bin are run. The home property is
 * cleared after each test.
 */
package com.esri.arcgis.datastore.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.datastore.common.DataStoreCommon;
import com.esri.arcgis.datastore.common.DataStoreException;
import com.esri.arcgis.datastore.common.DataStoreMachineStatus;
import com.esri.arcgis.datastore.model.configstore.DataStoreConfigStoreFactory;
import com.esri.arcgis.datastore.model.configstore.DataStoreLocalConfiguration;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminUtilTest {

	@TempDir
	Path home;

	@BeforeEach
	void setHome() throws Exception {
		System.setProperty(PathFinder.HOME_PROPERTY, home.toString());
		// The scripts of the second test are written into this bin folder.
		Files.createDirectories(home.resolve("bin"));
	}

	@AfterEach
	void clearHome() {
		System.clearProperty(PathFinder.HOME_PROPERTY);
	}

	@Test
	void storeIsConfiguredOnlyOnceItsMachineFinishedConfiguration() throws Exception {
		DataStoreLocalConfiguration.LocalStoreConfigForRelational relational = new DataStoreLocalConfiguration.LocalStoreConfigForRelational();
		// Stopped still counts as configured, but Configuring does not, and a store type with no
		// local entry, spatioTemporal here, is not configured.
		relational.setLocalStoreLastKnownStatus(DataStoreMachineStatus.Stopped);
		DataStoreLocalConfiguration.LocalStoreConfigForTileCache tileCache = new DataStoreLocalConfiguration.LocalStoreConfigForTileCache("{}");
		tileCache.setLocalStoreLastKnownStatus(DataStoreMachineStatus.Configuring);
		DataStoreLocalConfiguration localConfig = new DataStoreLocalConfiguration();
		localConfig.setStoreRelational(relational);
		localConfig.setStoreTileCache(tileCache);
		DataStoreConfigStoreFactory.writeDataStoreLocalConfigToDisk(localConfig);

		assertTrue(AdminUtil.isDataStoreConfigured(DataStoreCommon.StoreType.relational));
		assertFalse(AdminUtil.isDataStoreConfigured(DataStoreCommon.StoreType.tileCache));
		assertFalse(AdminUtil.isDataStoreConfigured(DataStoreCommon.StoreType.spatioTemporal));
	}

	@Test
	void installScriptRunsWithItsArgumentsAndItsFailuresCarryItsOutput() throws Exception {
		// Before any stop or start script exists in bin, starting the web server fails with
		// DataStoreException.
		assertThrows(DataStoreException.class, WebServerUtil::startServer);

		// The script writes its first argument into the file named by its second, so the output
		// shows that both arguments arrived in order.
		Files.writeString(home.resolve("bin").resolve("ok.sh"), "echo \"$1\" > \"$2\"\n");
		AdminUtil.runInstallScript("ok.sh", "started", home.resolve("out").toString());
		assertEquals("started", Files.readString(home.resolve("out")).trim());

		// A stop script that prints a line and exits with 3 makes stopServer throw, and the
		// exception message must carry that printed line; the message is also given as the
		// assertion text.
		Files.writeString(home.resolve("bin").resolve(WebServerUtil.STOP_SCRIPT), "echo no server here; exit 3\n");
		DataStoreException e = assertThrows(DataStoreException.class, WebServerUtil::stopServer);
		assertTrue(e.getMessage().contains("no server here"), e.getMessage());
	}
}
