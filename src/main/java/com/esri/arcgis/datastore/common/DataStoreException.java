package com.esri.arcgis.datastore.common;

/**
 * Checked exception of the data store. It carries a plain message or the
 * message of a log code filled with its parameters.
 */
public class DataStoreException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataStoreException(String msg) {
		super(msg);
	}

	public DataStoreException(Throwable cause) {
		super(cause);
	}

	public DataStoreException(String msg, Throwable cause) {
		super(msg, cause);
	}

	/**
	 * Only the code's filled message is kept; the code number is not part of the exception's
	 * message.
	 */
	public DataStoreException(DataStoreLogCode logCode, Object... params) {
		super(logCode.params(params).message());
	}
}
