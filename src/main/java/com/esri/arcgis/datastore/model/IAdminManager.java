package com.esri.arcgis.datastore.model;

import com.esri.arcgis.datastore.common.DataStoreException;
import com.esri.arcgis.datastore.model.configstore.DataStoreConfigStore;
import com.esri.arcgis.datastore.model.dbms.machine.DataStoreMachineConfiguration;

import java.util.List;

/**
 * The health checks and the recovery that the health check plug-in runs on the manager of one
 * kind of store on the local machine.
 */
public interface IAdminManager {

	/** True if the local store's database answers. */
	boolean healthcheckDB(DataStoreConfigStore configStore) throws DataStoreException;

	/** True if the store's config store can be reached. */
	boolean healthcheckConfigStore() throws DataStoreException;

	/** True if the local machine is among the store's machines in the config store and still takes part in it. */
	boolean healthcheckLocalMachine(DataStoreConfigStore configStore) throws DataStoreException;

	/** True if the databases of all the other machines of the store answer. */
	boolean healthcheckRemoteMachines(DataStoreConfigStore configStore) throws DataStoreException;

	/** The other machines of the store whose databases do not answer; empty if none. */
	List<DataStoreMachineConfiguration> listFailedHealthcheckMachines() throws DataStoreException;

	/** Tries to bring the local store's database back after the named health check failed. */
	void recovery(String failedHealthcheckMode) throws DataStoreException;
}
