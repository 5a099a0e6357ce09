package com.esri.arcgis.datastore.common;

/**
 * Names shared by the data stores of a machine.
 */
public class DataStoreCommon {

	/** The kinds of data store a machine can hold. */
	public enum StoreType {
		/**
		 * The order walked when every configured kind is started or stopped.
		 */
		relational, tileCache, spatioTemporal
	}
}
