package com.esri.arcgis.datastore.common;

/**
 * Status of a data store as a whole.
 */
public enum DataStoreStatus {
	/**
	 * Unlike DataStoreMachineStatus, it has no configured, started or stopped state.
	 */
	Unknown, Unconfigured, Configuring, Starting
}
