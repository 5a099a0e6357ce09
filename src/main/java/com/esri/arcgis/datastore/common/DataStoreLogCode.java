package com.esri.arcgis.datastore.common;

import java.text.MessageFormat;

/**
 * Log and error codes of the data store. Each code has a number and a message
 * pattern; <code>params</code> gives the same code with the values for the
 * pattern's placeholders.
 */
public final class DataStoreLogCode {

	public static final DataStoreLogCode CONFIGSTORE_READ_FAILED = new DataStoreLogCode(1001, "Failed to read the configuration. {0}");
	public static final DataStoreLogCode CONFIGSTORE_UPDATE_FAILED = new DataStoreLogCode(1002, "Failed to update the configuration. {0}");
	public static final DataStoreLogCode DATASTORE_NOT_CONFIGURED = new DataStoreLogCode(1003, "The data store is not configured on this machine. {0}");
	public static final DataStoreLogCode COUCHDB_AUTHENTICATION_FAILED = new DataStoreLogCode(3001, "Could not log in to CouchDB. {0}");
	public static final DataStoreLogCode COUCHDB_REQUEST_FAILED = new DataStoreLogCode(3002, "The request to CouchDB failed. {0}");
	public static final DataStoreLogCode DSADMIN_HOST_CONNECTION_ERROR = new DataStoreLogCode(2001, "Could not connect to the host {0}.");
	public static final DataStoreLogCode DSADMIN_HOST_REMOTE_ADMIN_UNRESPONSIVE = new DataStoreLogCode(2002, "The admin at {0} did not respond.");
	public static final DataStoreLogCode DSADMIN_HOST_RETURNED_ERROR = new DataStoreLogCode(2003, "The request {0} returned an error. {1}");
	public static final DataStoreLogCode ELS_CONFIG_FAILED = new DataStoreLogCode(4001, "Failed to configure the spatiotemporal data store. {0}");
	public static final DataStoreLogCode ELS_NODE_NOT_CONFIGURED = new DataStoreLogCode(4002, "The spatiotemporal data store is not configured on this machine.");
	public static final DataStoreLogCode ELS_UPDATE_CONFIG_FILE_FAILED = new DataStoreLogCode(4003, "Failed to update the configuration of the spatiotemporal data store.");
	public static final DataStoreLogCode GENERIC_INVALID_PARAM = new DataStoreLogCode(9001, "Invalid parameter. {0}");
	public static final DataStoreLogCode GENERIC_TASK_ALREADY_SCHEDULED = new DataStoreLogCode(9002, "The task is already scheduled.");
	public static final DataStoreLogCode MACHINES_LIST_EMPTY = new DataStoreLogCode(3003, "The machine is not in the store's machine list.");

	private final int code;
	private final String pattern;
	private final Object[] params;

	private DataStoreLogCode(int code, String pattern, Object... params) {
		this.code = code;
		this.pattern = pattern;
		this.params = params;
	}

	public DataStoreLogCode params(Object... params) {
		return new DataStoreLogCode(this.code, this.pattern, params);
	}

	/** The message with the placeholders filled; a placeholder without a value is left empty. */
	public String message() {
		Object[] values = new Object[Math.max(this.params.length, 4)];
		for (int i = 0; i < values.length; i++)
			values[i] = i < this.params.length && this.params[i] != null ? this.params[i] : "";
		return MessageFormat.format(this.pattern, values).trim();
	}

	@Override
	public String toString() {
		return this.code + ": " + message();
	}
}
