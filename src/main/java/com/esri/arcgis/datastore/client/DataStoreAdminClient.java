package com.esri.arcgis.datastore.client;

import com.esri.arcgis.datastore.common.DataStoreCommon;
import com.esri.arcgis.datastore.common.DataStoreException;
import com.esri.arcgis.datastore.common.DataStoreLogCode;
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
 * manager of the store's kind.
 */
public class DataStoreAdminClient {

	public static DataStoreAdminClient createInstance() {
		return new DataStoreAdminClient();
	}

	/** Starts the local machines of the given kinds of store, or of every configured kind if null. */
	public void startStoreMachine(List<DataStoreCommon.StoreType> storeTypes) throws DataStoreException {
		for (DataStoreCommon.StoreType storeType : configuredTypes(storeTypes)) {
			DataStoreLocalConfiguration localConfig = DataStoreConfigStoreFactory.getDataStoreLocalConfiguration();
			switch (storeType) {
			case relational:
				DataStoreAdminManager.getInstance().startDB();
				break;
			case tileCache:
				CouchDBManager.getInstance(localConfig.getStoreTileCache().getDBDataDir()).startTileCacheStore();
				break;
			default:
				ElasticsearchManager.getInstance(localConfig.getStoreSpatiotemporal().getDBDataDir()).startElasticsearchOnLocalHost();
			}
		}
	}

	public void stopStoreMachine(List<DataStoreCommon.StoreType> storeTypes) throws DataStoreException {
		stopStoreMachine(storeTypes, false);
	}

	/** Stops the local machines of the given kinds of store, or of every configured kind if null. */
	public void stopStoreMachine(List<DataStoreCommon.StoreType> storeTypes, boolean force) throws DataStoreException {
		for (DataStoreCommon.StoreType storeType : configuredTypes(storeTypes)) {
			DataStoreLocalConfiguration localConfig = DataStoreConfigStoreFactory.getDataStoreLocalConfiguration();
			switch (storeType) {
			case relational:
				DataStoreAdminManager.getInstance().stopDB(force);
				break;
			case tileCache:
				CouchDBManager.getInstance(localConfig.getStoreTileCache().getDBDataDir()).stopTileCacheStore();
				break;
			default:
				ElasticsearchManager.getInstance(localConfig.getStoreSpatiotemporal().getDBDataDir()).stopElasticsearchOnLocalHost();
			}
		}
	}

	/** True if the store takes no writes. Only the relational store has a read-only mode. */
	public boolean isDataStoreReadonly(DataStoreCommon.StoreType storeType) throws DataStoreException {
		checkRelational(storeType);
		return DataStoreAdminManager.getInstance().isReadonly();
	}

	public void changeDataStoreIOMode(DataStoreCommon.StoreType storeType, boolean readonly) throws DataStoreException {
		checkRelational(storeType);
		DataStoreAdminManager.getInstance().setReadonly(readonly);
	}

	private static void checkRelational(DataStoreCommon.StoreType storeType) throws DataStoreException {
		if (!DataStoreCommon.StoreType.relational.equals(storeType))
			throw new DataStoreException(DataStoreLogCode.DATASTORE_IO_MODE_NOT_SUPPORTED, storeType);
	}

	private static List<DataStoreCommon.StoreType> configuredTypes(List<DataStoreCommon.StoreType> storeTypes) throws DataStoreException {
		if (storeTypes != null)
			return storeTypes;
		List<DataStoreCommon.StoreType> configured = new ArrayList<DataStoreCommon.StoreType>();
		for (DataStoreCommon.StoreType storeType : DataStoreCommon.StoreType.values()) {
			if (AdminUtil.isDataStoreConfigured(storeType))
				configured.add(storeType);
		}
		return configured;
	}
}
