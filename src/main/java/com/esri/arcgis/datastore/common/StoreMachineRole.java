package com.esri.arcgis.datastore.common;

/**
 * Role of a machine in its data store: the primary takes writes, the standby
 * replicates it, and a big-data-only machine holds only the spatiotemporal store.
 */
public enum StoreMachineRole {
	PRIMARY, STANDBY, BIGDATA_ONLY
}
