package com.esri.arcgis.datastore.client;

/**
 * A request to configure the local relational machine again as the standby of the given primary:
 * the primary's machine name and database port, and the administrator that may copy its data.
 */
public class ReconfigStandbyRequest {

	/**
	 * Nothing is checked on set: the names may stay null and the port 0 until set.
	 */
	private String dataStorePrimaryMachineName;
	private int dataStorePrimaryDBPort;
	private String adminUserName;
	/**
	 * Held as given, in plain text.
	 */
	private String adminPassword;

	public String getDataStorePrimaryMachineName() {
		return dataStorePrimaryMachineName;
	}

	public void setDataStorePrimaryMachineName(String dataStorePrimaryMachineName) {
		this.dataStorePrimaryMachineName = dataStorePrimaryMachineName;
	}

	public int getDataStorePrimaryDBPort() {
		return dataStorePrimaryDBPort;
	}

	public void setDataStorePrimaryDBPort(int dataStorePrimaryDBPort) {
		this.dataStorePrimaryDBPort = dataStorePrimaryDBPort;
	}

	public String getAdminUserName() {
		return adminUserName;
	}

	public void setAdminUserName(String adminUserName) {
		this.adminUserName = adminUserName;
	}

	public String getAdminPassword() {
		return adminPassword;
	}

	public void setAdminPassword(String adminPassword) {
		this.adminPassword = adminPassword;
	}
}
