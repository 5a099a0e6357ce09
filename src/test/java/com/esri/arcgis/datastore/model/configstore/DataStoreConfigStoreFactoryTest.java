/*
 * Tests the local configuration file and the relational store's own file under a temporary install
 * home, which is set as a system property before each test and cleared after it. The first test
 * shows that loading fails before the file exists, that a saved relational section reads back, and
 * that the factory hands out one cached store. The second writes an encrypted machines file into
 * the data folder and checks that a status change reaches disk, while lookups of an unknown
 * machine, or of a data store configuration the file lacks, throw.
 */
package com.esri.arcgis.datastore.model.configstore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.datastore.common.DataStoreCommon;
import com.esri.arcgis.datastore.common.DataStoreException;
import com.esri.arcgis.datastore.common.DataStoreMachineStatus;
import com.esri.arcgis.datastore.util.PathFinder;
import com.esri.arcgis.datastore.util.Utilities;
import com.esri.arcgis.discovery.security.Cryptographer;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataStoreConfigStoreFactoryTest {

	@TempDir
	Path home;

	@BeforeEach
	void setHome() {
		System.setProperty(PathFinder.HOME_PROPERTY, home.toString());
	}

	@AfterEach
	void clearHome() {
		System.clearProperty(PathFinder.HOME_PROPERTY);
	}

	/**
	 * Saves a local configuration with only a relational section, Started, whose data folder is
	 * pgdata under the home; it is returned so that tests can build stores from it.
	 */
	private DataStoreLocalConfiguration saveRelationalSection() throws Exception {
		DataStoreLocalConfiguration.LocalStoreConfigForRelational relational = new DataStoreLocalConfiguration.LocalStoreConfigForRelational();
		relational.put(DataStoreLocalConfiguration.LocalStoreConfig.DIR_DB_DATA, home.resolve("pgdata").toString());
		relational.setLocalStoreLastKnownStatus(DataStoreMachineStatus.Started);
		DataStoreLocalConfiguration localConfig = new DataStoreLocalConfiguration();
		localConfig.setStoreRelational(relational);
		DataStoreConfigStoreFactory.writeDataStoreLocalConfigToDisk(localConfig);
		return localConfig;
	}

	@Test
	void savedRelationalSectionLoadsBackAndMissingFileFails() throws Exception {
		// Nothing has been saved yet, so both the direct load and the factory lookup throw.
		assertThrows(DataStoreException.class, DataStoreConfigStoreFactory::getDataStoreLocalConfiguration);
		assertThrows(DataStoreException.class, () -> DataStoreConfigStoreFactory.getDataStoreConfigStore(DataStoreCommon.StoreType.relational, false));

		saveRelationalSection();
		DataStoreConfigStore store = DataStoreConfigStoreFactory.getDataStoreConfigStore(DataStoreCommon.StoreType.relational, false);
		DataStoreLocalConfiguration.LocalStoreConfigForRelational loaded = store.getLocalConfiguration().getStoreRelational();
		assertEquals(DataStoreMachineStatus.Started, loaded.getLocalStoreLastKnownStatus());
		assertEquals(home.resolve("pgdata").toString(), loaded.getDBDataDir());
		// Identity is compared, so the store was cached and the true flag did not build a new one.
		assertTrue(store == DataStoreConfigStoreFactory.getDataStoreConfigStore(DataStoreCommon.StoreType.relational, true));
	}

	@Test
	void relationalStoreKeepsMachineStatusInItsFile() throws Exception {
		DataStoreLocalConfiguration localConfig = saveRelationalSection();
		String file = PathFinder.getFullPath(home.resolve("pgdata").toString(), RelationalDataStoreConfigStore.CONFIG_FILE_NAME);
		// The content is encrypted as the store expects to read it, and overwrite is set, so the
		// file holds only this JSON.
		Utilities.writeString(new Cryptographer().encrypt(
				"{\"machines\":{\"ds1\":[{\"storeMachineName\":\"m1\",\"role\":\"PRIMARY\",\"status\":\"Started\"}]}}"), file, true);

		RelationalDataStoreConfigStore store = new RelationalDataStoreConfigStore(localConfig);
		store.updateDataStoreMachineStatus("ds1", "m1", DataStoreMachineStatus.Stopped);
		// m2 is not listed under ds1, so the update throws.
		assertThrows(DataStoreException.class, () -> store.updateDataStoreMachineStatus("ds1", "m2", DataStoreMachineStatus.Stopped));
		// The file holds only a machines section, so there is no configuration for ds1 to return.
		assertThrows(DataStoreException.class, () -> store.getDataStoreConfig("ds1"));

		// A new store reads the file again, so Stopped is seen only if the update wrote it to
		// disk.
		RelationalDataStoreConfigStore reread = new RelationalDataStoreConfigStore(localConfig);
		assertEquals(DataStoreMachineStatus.Stopped, reread.listDataStoreMachines("ds1").get(0).getStatus());
		assertTrue(reread.isRegistered("ds1", "m1") && reread.isConfigured());
	}
}
