/*
 * Signals an invalid data store as a subtype of DataStoreException, so any handler catching the
 * base type also catches it.
 */
package com.esri.arcgis.datastore.model.manager;

import com.esri.arcgis.datastore.common.DataStoreException;

/**
 * Exception thrown if the data store is invalid.
 */
public class InvalidDataStoreException extends DataStoreException {

	/**
	 * Fixed version id used by Java serialization.
	 */
	private static final long serialVersionUID = 1L;

	public InvalidDataStoreException(String msg){
		super(msg);
	}
	public InvalidDataStoreException(Throwable cause){
		super(cause);
	}
	public InvalidDataStoreException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
