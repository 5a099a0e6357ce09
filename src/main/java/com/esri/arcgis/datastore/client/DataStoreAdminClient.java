package com.esri.arcgis.datastore.client;

import com.esri.arcgis.datastore.common.DataStoreCommon;
import com.esri.arcgis.datastore.common.DataStoreException;
import com.esri.arcgis.datastore.common.DataStoreLogCode;
import com.esri.arcgis.datastore.common.DataStoreMachineStatus;
import com.esri.arcgis.datastore.model.configstore.DataStoreConfigStoreFactory;
import com.esri.arcgis.datastore.model.configstore.DataStoreLocalConfiguration;
import com.esri.arcgis.datastore.model.couchdb.CouchDBManager;
import com.esri.arcgis.datastore.model.dbms.DataStoreAdminManager;
import com.esri.arcgis.datastore.model.elasticsearch.ElasticsearchManager;
import com.esri.arcgis.datastore.util.AdminUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The data store administration's operations on the store machines of the local machine: starting
 * and stopping them and switching a store to read-only mode. Each is carried out through the
 * manager of the store's kind. Starting and stopping record the machine's status in the store's
 * section of the local configuration and, for the relational store, in the config store.
 */
public class DataStoreAdminClient {

	/**
	 * Each call returns a new client; the client keeps no fields, so an instance can be shared or
	 * dropped at will.
	 */
	public static DataStoreAdminClient createInstance() {
		return new DataStoreAdminClient();
	}

	/** Starts the local machines of the given kinds of store, or of every configured kind if null. */
	public void startStoreMachine(List<DataStoreCommon.StoreType> storeTypes) throws DataStoreException {
		startOrStopStoreMachine(storeTypes, true, false);
	}

	/**
	 * Stops without forcing; this is the same as passing false for force.
	 */
	public void stopStoreMachine(List<DataStoreCommon.StoreType> storeTypes) throws DataStoreException {
		stopStoreMachine(storeTypes, false);
	}

	/** Stops the local machines of the given kinds of store, or of every configured kind if null. */
	public void stopStoreMachine(List<DataStoreCommon.StoreType> storeTypes, boolean force) throws DataStoreException {
		startOrStopStoreMachine(storeTypes, false, force);
	}

	/**
	 * Per store the order is: record the status, call the manager, then record Started on success.
	 * A failure ends the loop, so stores later in the list are left untouched, and the exception
	 * goes to the caller. Force matters only when stopping the relational store.
	 */
	private void startOrStopStoreMachine(List<DataStoreCommon.StoreType> storeTypes, boolean start, boolean force) throws DataStoreException {
		// A null list means every configured kind. A list that is given, even an empty one, is
		// used as it is.
		List<DataStoreCommon.StoreType> types = configuredTypes(storeTypes);
		if (types.isEmpty())
			return;
		// Read once, only for the data folders of the tile cache and spatiotemporal managers.
		// recordStatus reads and writes its own copy, so this one is never written back.
		DataStoreLocalConfiguration localConfig = DataStoreConfigStoreFactory.getDataStoreLocalConfiguration();
		for (DataStoreCommon.StoreType storeType : types) {
			// The status is written before the manager runs. On stop, Stopped is therefore on
			// record even if stopping then fails.
			recordStatus(storeType, start ? DataStoreMachineStatus.Starting : DataStoreMachineStatus.Stopped);
			try {
				switch (storeType) {
				case relational:
					if (start)
						DataStoreAdminManager.getInstance().startDB();
					else
						DataStoreAdminManager.getInstance().stopDB(force);
					break;
				case tileCache:
					CouchDBManager couchDB = CouchDBManager.getInstance(localConfig.getStoreTileCache().getDBDataDir());
					if (start)
						couchDB.startTileCacheStore();
					else
						couchDB.stopTileCacheStore();
					break;
				// Every kind other than relational and tileCache, which is spatioTemporal.
				default:
					ElasticsearchManager elasticsearch = ElasticsearchManager.getInstance(localConfig.getStoreSpatiotemporal().getDBDataDir());
					if (start)
						elasticsearch.startElasticsearchOnLocalHost();
					else
						elasticsearch.stopElasticsearchOnLocalHost();
				}
			} catch (DataStoreException e) {
				// Only a failed start changes the record. A failed stop leaves the Stopped written
				// above.
				if (start)
					recordStatus(storeType, DataStoreMachineStatus.StartFailed);
				throw e;
			}
			// A start writes the status twice, Starting and then Started, and Started only after
			// the manager returned without error.
			if (start)
				recordStatus(storeType, DataStoreMachineStatus.Started);
		}
	}

	// the store's section of the local configuration on disk takes the status; the relational config store's entry of the machine too, where it can be reached
	private static void recordStatus(DataStoreCommon.StoreType storeType, DataStoreMachineStatus status) throws DataStoreException {
		// Read anew on every call, so the write below carries the other sections as the file held
		// them at that moment.
		DataStoreLocalConfiguration localConfig = DataStoreConfigStoreFactory.getDataStoreLocalConfiguration();
		switch (storeType) {
		case relational:
			DataStoreLocalConfiguration.LocalStoreConfigForRelational relational = localConfig.getStoreRelational();
			relational.setLocalStoreLastKnownStatus(status);
			localConfig.setStoreRelational(relational);
			try {
				// Failure to reach the config store is swallowed, and the local file is still
				// written below.
				DataStoreAdminManager.getInstance().getConfigStore().updateDataStoreMachineStatus(relational.getDataStoreName(), localConfig.getDataStoreMachineName(), status);
			} catch (DataStoreException e) {
				// the local status is kept all the same
			}
			break;
		case tileCache:
			DataStoreLocalConfiguration.LocalStoreConfigForTileCache tileCache = localConfig.getStoreTileCache();
			tileCache.setLocalStoreLastKnownStatus(status);
			localConfig.setStoreTileCache(tileCache);
			break;
		default:
			DataStoreLocalConfiguration.LocalStoreConfigForSpatiotemporal spatiotemporal = localConfig.getStoreSpatiotemporal();
			spatiotemporal.setLocalStoreLastKnownStatus(status);
			localConfig.setStoreSpatiotemporal(spatiotemporal);
		}
		// The whole local configuration is rewritten for each status change.
		DataStoreConfigStoreFactory.writeDataStoreLocalConfigToDisk(localConfig);
	}

	/** True if the store takes no writes. Only the relational store has a read-only mode. */
	public boolean isDataStoreReadonly(DataStoreCommon.StoreType storeType) throws DataStoreException {
		// Checked before the manager is touched, so another kind never reaches it.
		checkRelational(storeType);
		return DataStoreAdminManager.getInstance().isReadonly();
	}

	/**
	 * True switches the relational store to read-only and false lets it take writes again. Any
	 * other kind throws.
	 */
	public void changeDataStoreIOMode(DataStoreCommon.StoreType storeType, boolean readonly) throws DataStoreException {
		checkRelational(storeType);
		DataStoreAdminManager.getInstance().setReadonly(readonly);
	}

	private static void checkRelational(DataStoreCommon.StoreType storeType) throws DataStoreException {
		// The constant is on the left, so a null type fails the check rather than throwing
		// NullPointerException. Its name then shows empty in the message.
		if (!DataStoreCommon.StoreType.relational.equals(storeType))
			throw new DataStoreException(DataStoreLogCode.DATASTORE_IO_MODE_NOT_SUPPORTED, storeType);
	}

	/**
	 * A given list is returned as it is, duplicates included, so a kind listed twice is handled
	 * twice.
	 */
	private static List<DataStoreCommon.StoreType> configuredTypes(List<DataStoreCommon.StoreType> storeTypes) throws DataStoreException {
		if (storeTypes != null)
			return storeTypes;
		List<DataStoreCommon.StoreType> configured = new ArrayList<DataStoreCommon.StoreType>();
		// In declaration order, so the relational store is always started or stopped first.
		for (DataStoreCommon.StoreType storeType : DataStoreCommon.StoreType.values()) {
			if (AdminUtil.isDataStoreConfigured(storeType))
				configured.add(storeType);
		}
		return configured;
	}
}
