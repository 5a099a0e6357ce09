/*
 * Each constant pairs a numeric code with a MessageFormat pattern; params makes a new instance
 * that carries arguments, message fills the pattern's placeholders, and toString puts the number
 * in front. The constants hold no arguments, so one constant can be shared and filled differently
 * on each call: DataStoreException(logCode, params) calls params and then message, so an
 * exception's text is the filled message without the number. The codes fall in ranges by area:
 * 1xxx local configuration and config store, 2xxx remote hosts, 3xxx tile cache requests and
 * machine lists, 4xxx spatiotemporal configuration, 5xxx administration and health checks, 9xxx
 * generic.
 */
package com.esri.arcgis.datastore.common;

import java.text.MessageFormat;

/**
 * Log and error codes of the data store. Each code has a number and a message
 * pattern; <code>params</code> gives the same code with the values for the
 * pattern's placeholders.
 */
public final class DataStoreLogCode {

	/**
	 * The constants are listed by name, not by number, and each number appears once. Here {0} is
	 * the command and {1} further detail, e.g. params("backup", "timeout") gives "The command
	 * backup failed. timeout".
	 */
	public static final DataStoreLogCode ADMIN_COMMAND_FAILED = new DataStoreLogCode(5001, "The command {0} failed. {1}");
	public static final DataStoreLogCode ADMIN_SERVICE_HEALTH_CHECKER_FAILOVER = new DataStoreLogCode(5002, "The health check is failing the store over.");
	public static final DataStoreLogCode ADMIN_SERVICE_HEALTH_CHECKER_FAILOVER_SKIPPED = new DataStoreLogCode(5003, "Failover was skipped on machine {0}: it cannot proceed.");
	public static final DataStoreLogCode ADMIN_SERVICE_HEALTH_CHECKER_FOUND_ERROR = new DataStoreLogCode(5004, "The health check found an error. {0}");
	public static final DataStoreLogCode ADMIN_SERVICE_HEALTH_CHECKER_RECOVERY_COMPLETED = new DataStoreLogCode(5005, "The health check started the store machines again.");
	public static final DataStoreLogCode ADMIN_SERVICE_HEALTH_CHECKER_RECOVERY_FAILED = new DataStoreLogCode(5006, "The health check could not start the store machines again.");
	public static final DataStoreLogCode ADMIN_SERVICE_HEALTH_CHECKER_RECOVERY_STARTING = new DataStoreLogCode(5007, "The health check is starting the store machines again.");
	public static final DataStoreLogCode ADMIN_SERVICE_HEALTH_CHECKER_REPLICATION_ERROR = new DataStoreLogCode(5008, "Replication between the primary and the standby machine is not working.");
	public static final DataStoreLogCode ADMIN_SERVICE_HEALTH_CHECKER_REPLICATION_IS_ACTIVE = new DataStoreLogCode(5009, "Replication between the primary and the standby machine is active.");
	public static final DataStoreLogCode ADMIN_SERVICE_STOP_FAILED = new DataStoreLogCode(5010, "The health check did not stop cleanly.");
	/**
	 * The config store factory and the relational config store pass the file path as {0}, so a
	 * read failure names the file that could not be read.
	 */
	public static final DataStoreLogCode CONFIGSTORE_READ_FAILED = new DataStoreLogCode(1001, "Failed to read the configuration. {0}");
	public static final DataStoreLogCode CONFIGSTORE_UPDATE_FAILED = new DataStoreLogCode(1002, "Failed to update the configuration. {0}");
	public static final DataStoreLogCode COUCHDB_AUTHENTICATION_FAILED = new DataStoreLogCode(3001, "Could not log in to CouchDB. {0}");
	public static final DataStoreLogCode COUCHDB_CHANGE_ROLE_FAILED = new DataStoreLogCode(5011, "The tile cache store could not take its new role.");
	public static final DataStoreLogCode COUCHDB_FAILED_TO_STOP = new DataStoreLogCode(5012, "The tile cache store could not be stopped.");
	public static final DataStoreLogCode COUCHDB_REQUEST_FAILED = new DataStoreLogCode(3002, "The request to CouchDB failed. {0}");
	/**
	 * {0} takes the store type, and DataStoreAdminClient passes the enum constant itself, so the
	 * text reads e.g. "The tileCache store has no read-only mode."
	 */
	public static final DataStoreLogCode DATASTORE_IO_MODE_NOT_SUPPORTED = new DataStoreLogCode(5013, "The {0} store has no read-only mode.");
	public static final DataStoreLogCode DATASTORE_MACHINE_CHANGE_ROLE_FAILED = new DataStoreLogCode(5014, "The relational store could not take its new role.");
	public static final DataStoreLogCode DATASTORE_MACHINE_CHANGE_ROLE_STARTING = new DataStoreLogCode(5015, "The {0} store is restarting to take the role its config store assigns.");
	public static final DataStoreLogCode DATASTORE_MACHINE_FAILOVER_COMPLETED = new DataStoreLogCode(5016, "Failover completed.");
	public static final DataStoreLogCode DATASTORE_MACHINE_FAILOVER_FAILED = new DataStoreLogCode(5017, "Failover failed. {0}");
	public static final DataStoreLogCode DATASTORE_MACHINE_FAILOVER_STARTED = new DataStoreLogCode(5018, "Failover started. {0}");
	/**
	 * In the disk space messages {0} is a threshold in megabytes; MessageFormat formats a numeric
	 * argument in the default locale, so 1024 can appear with a grouping separator, such as 1,024.
	 */
	public static final DataStoreLogCode DATASTORE_MACHINE_REACH_DISK_FULL_COUCH_STOP = new DataStoreLogCode(5019, "Less than {0} MB of disk space is free: the tile cache store is stopping.");
	public static final DataStoreLogCode DATASTORE_MACHINE_REACH_DISK_FULL_COUCH_WARNING = new DataStoreLogCode(5020, "Disk space of the tile cache store is running out: less than {0} MB free will stop it.");
	public static final DataStoreLogCode DATASTORE_MACHINE_REACH_DISK_FULL_ELS_STOP = new DataStoreLogCode(5021, "Less than {0} MB of disk space is free: the spatiotemporal store is stopping.");
	public static final DataStoreLogCode DATASTORE_MACHINE_REACH_DISK_FULL_ELS_WARNING = new DataStoreLogCode(5022, "Disk space of the spatiotemporal store is running out: less than {0} MB free will stop it.");
	public static final DataStoreLogCode DATASTORE_MACHINE_REACH_DISK_FULL_IOMODE_CHANGE = new DataStoreLogCode(5023, "Less than {0} MB of disk space is free: the relational store is switching to read-only mode.");
	public static final DataStoreLogCode DATASTORE_MACHINE_REACH_DISK_FULL_WARNING = new DataStoreLogCode(5024, "Disk space of the relational store is running out: below {0} MB free it switches to read-only mode.");
	public static final DataStoreLogCode DATASTORE_MACHINE_RECONFIG_COMPLETED = new DataStoreLogCode(5025, "The standby machine was configured again from its primary.");
	public static final DataStoreLogCode DATASTORE_MACHINE_RECONFIG_FAILED = new DataStoreLogCode(5026, "The standby machine could not be configured again from its primary. {0}");
	public static final DataStoreLogCode DATASTORE_MACHINE_RECONFIG_STARTED = new DataStoreLogCode(5027, "The standby machine is being configured again from its primary.");
	public static final DataStoreLogCode DATASTORE_MACHINE_REPLICATION_LAGS_BEHIND = new DataStoreLogCode(5028, "The standby machine lags too far behind its primary to catch up.");
	public static final DataStoreLogCode DATASTORE_NOT_CONFIGURED = new DataStoreLogCode(1003, "The data store is not configured on this machine. {0}");
	public static final DataStoreLogCode DSADMIN_HOST_CONNECTION_ERROR = new DataStoreLogCode(2001, "Could not connect to the host {0}.");
	public static final DataStoreLogCode DSADMIN_HOST_REMOTE_ADMIN_UNRESPONSIVE = new DataStoreLogCode(2002, "The admin at {0} did not respond.");
	public static final DataStoreLogCode DSADMIN_HOST_RETURNED_ERROR = new DataStoreLogCode(2003, "The request {0} returned an error. {1}");
	/**
	 * Two placeholders: {0} is the cluster's state word and {1} the node count.
	 */
	public static final DataStoreLogCode ELS_CLUSTER_NOT_GREEN = new DataStoreLogCode(5029, "The spatiotemporal cluster is {0} with {1} nodes.");
	public static final DataStoreLogCode ELS_CLUSTER_SETTING_RESET = new DataStoreLogCode(5030, "The cluster setting {0} was turned on again.");
	public static final DataStoreLogCode ELS_CONFIG_FAILED = new DataStoreLogCode(4001, "Failed to configure the spatiotemporal data store. {0}");
	public static final DataStoreLogCode ELS_NODE_NOT_CONFIGURED = new DataStoreLogCode(4002, "The spatiotemporal data store is not configured on this machine.");
	public static final DataStoreLogCode ELS_NODE_STOP_FAILED = new DataStoreLogCode(5031, "The node of the spatiotemporal store could not be stopped.");
	public static final DataStoreLogCode ELS_UPDATE_CONFIG_FILE_FAILED = new DataStoreLogCode(4003, "Failed to update the configuration of the spatiotemporal data store.");
	public static final DataStoreLogCode GENERIC_INVALID_PARAM = new DataStoreLogCode(9001, "Invalid parameter. {0}");
	public static final DataStoreLogCode GENERIC_TASK_ALREADY_SCHEDULED = new DataStoreLogCode(9002, "The task is already scheduled.");
	public static final DataStoreLogCode MACHINES_LIST_EMPTY = new DataStoreLogCode(3003, "The machine is not in the store's machine list.");
	public static final DataStoreLogCode PG_CHANGE_IO_MODE_FAILED = new DataStoreLogCode(5032, "The relational store could not switch to read-only mode.");
	public static final DataStoreLogCode PG_CHECK_IO_MODE_FAILED = new DataStoreLogCode(5033, "The read-only mode of the relational store could not be checked.");
	public static final DataStoreLogCode PG_RECOVERY_STARTED = new DataStoreLogCode(5034, "The database of the relational store is starting again after its {0} check failed.");

	/**
	 * The number shown by toString; message never includes it.
	 */
	private final int code;
	private final String pattern;
	/**
	 * The placeholder arguments in index order; empty for the constants themselves, because the
	 * varargs constructor receives no values.
	 */
	private final Object[] params;

	/**
	 * Private, so codes exist only as the constants above and the instances params makes from
	 * them.
	 */
	private DataStoreLogCode(int code, String pattern, Object... params) {
		this.code = code;
		this.pattern = pattern;
		this.params = params;
	}

	/**
	 * Returns a new instance rather than changing this one, because the constants are shared by
	 * every caller; earlier arguments are dropped, not merged.
	 */
	public DataStoreLogCode params(Object... params) {
		return new DataStoreLogCode(this.code, this.pattern, params);
	}

	/** The message with the placeholders filled; a placeholder without a value is left empty. */
	public String message() {
		// At least four values, so placeholders {0} to {3} always get one: MessageFormat leaves an
		// index beyond the argument array as literal text such as {1}. A missing or null argument
		// becomes empty text. Example: DATASTORE_NOT_CONFIGURED.params((Object) null) gives four
		// empty values and, after trimming, "The data store is not configured on this machine."
		Object[] values = new Object[Math.max(this.params.length, 4)];
		for (int i = 0; i < values.length; i++)
			values[i] = i < this.params.length && this.params[i] != null ? this.params[i] : "";
		// trim removes the space left in front of an empty trailing placeholder; spaces inside the
		// text, such as around an empty middle placeholder, stay.
		return MessageFormat.format(this.pattern, values).trim();
	}

	@Override
	public String toString() {
		// e.g. "5016: Failover completed."
		return this.code + ": " + message();
	}
}
