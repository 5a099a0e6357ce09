package com.esri.arcgis.datastore.common;

/**
 * Role of a machine in its data store: the primary takes writes, the standby
 * replicates it, and a big-data-only machine holds only the spatiotemporal store.
 * An unbound machine takes part in no replication, as a failed machine that a
 * failover retired.
 */
public enum StoreMachineRole {
	/**
	 * Written by name through DataStoreMachineInfo.setRole, so renaming a constant changes the
	 * stored text.
	 */
	PRIMARY, STANDBY, BIGDATA_ONLY, UNBOUND
}
