package com.esri.arcgis.datastore.owingsys;

/**
 * The kind of system that owns the data store.
 */
public enum OwningSysType {
	/**
	 * The only kind of owning system this enum defines.
	 */
	EGDB_FOR_SERVER
}
