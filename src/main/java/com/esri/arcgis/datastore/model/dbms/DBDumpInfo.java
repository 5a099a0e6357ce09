/*
 * Carries the settings for a database dump as a JSON object: data store name, data directory, user
 * names and passwords for several accounts, backup name and file, server admin URL and
 * credentials, item id and release. Each property has a setter that puts a string under a fixed
 * key and a getter that returns null when the key is absent. The key names are computed once in
 * the static initializer, so every instance shares the same keys.
 */
package com.esri.arcgis.datastore.model.dbms;

import com.esri.arcgis.discovery.json.JSONObject;

public class DBDumpInfo extends JSONObject {

	private static final String keyDataStoreName;
	private static final String keyDataDir;
	private static final String keyAdminUserName;
	private static final String keyAdminPassword;
	private static final String keyReplUserName;
	private static final String keyReplPassword;
	private static final String keySdePassword;
	private static final String keyManagedDb;
	private static final String keyManagedUserName;
	private static final String keyManagedUserPassword;
	private static final String keyInsightUserName;
	private static final String keyInsightUserPassword;
	private static final String keyBackupName;
	private static final String keyBackupFile;
	private static final String keyAgsServerAdminUrl;
	private static final String keyAgsServerAdminPassword;
	private static final String keyAgsServerItemId;
	private static final String keyDatastoreRelease;

	// decodes the JSON key names from two encoded blocks of length-prefixed segments
	static {
		// Nineteen slots, one for each key. The order the keys are produced in is not the field
		// order, and the assignments below map slot numbers to fields.
		String[] keys = new String[19];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		// Gives the first segment's length. Position starts at -1 because each pass increments it
		// before reading, which also steps over the length character that precedes every later
		// segment.
		int segmentLength = 14;
		int position = -1;
		int mask = 53;
		boolean secondBlock = false;
		while (true) {
			position++;
			char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
			int index = 0;
			do {
				int shift;
				switch (index % 7) {
					case 0:
						shift = 17;
						break;
					case 1:
						shift = 18;
						break;
					case 2:
						shift = 11;
						break;
					case 3:
						shift = 25;
						break;
					case 4:
						shift = 86;
						break;
					case 5:
						shift = 117;
						break;
					default:
						shift = 24;
						break;
				}
				// The XOR key is the block's mask combined with a value that cycles every seven
				// characters. For example, in the first block index 8 gives 8 % 7 = 1, shift 18
				// and key 53 ^ 18 = 39, and in the second block index 0 gives key 4 ^ 17 = 21.
				chars[index] = (char) (chars[index] ^ (mask ^ shift));
				index++;
			} while (index < chars.length);
			keys[count++] = new String(chars).intern();
			// Position now points at the character after the segment, whose char code is the next
			// segment's length.
			position += segmentLength;
			if (position < encodedLength) {
				segmentLength = encoded.charAt(position);
				continue;
			}
			// Once the first block is used up, the loop restarts on the second block with its own
			// first length and mask, and running out of the second block ends the loop.
			if (secondBlock) {
				break;
			}
			encoded = "";
			encodedLength = encoded.length();
			segmentLength = 16;
			position = -1;
			mask = 4;
			secondBlock = true;
		}
		// Slot numbers here must match the order of segments across the two blocks, since a
		// mismatch gives a field another field's key.
		keyDataStoreName = keys[0];
		keyDataDir = keys[11];
		keyAdminUserName = keys[9];
		keyAdminPassword = keys[8];
		keyReplUserName = keys[15];
		keyReplPassword = keys[13];
		keySdePassword = keys[5];
		keyManagedDb = keys[7];
		keyManagedUserName = keys[6];
		keyManagedUserPassword = keys[2];
		keyInsightUserName = keys[17];
		keyInsightUserPassword = keys[4];
		keyBackupName = keys[12];
		keyBackupFile = keys[14];
		keyAgsServerAdminUrl = keys[16];
		// keyAgsServerAdminUser is declared further down beside its accessors but, like the other
		// keys, is assigned only here.
		keyAgsServerAdminUser = keys[3];
		keyAgsServerAdminPassword = keys[18];
		keyAgsServerItemId = keys[10];
		keyDatastoreRelease = keys[1];
	}

	public DBDumpInfo(){
		super();
	}

	/**
	 * Parses existing JSON text, so a dump description written with the same keys can be read back
	 * through the getters.
	 */
	public DBDumpInfo(String json) {
		super(json);
	}

	public void setDataStoreName(String dsName){
		this.put(keyDataStoreName, dsName);
	}
	public String getDataStoreName() {
		String dataStoreName = null;
		// Checking has first means a missing key yields null without getString being called.
		if (this.has(keyDataStoreName)) {
			dataStoreName = this.getString(keyDataStoreName);
		}
	     
		return dataStoreName;
	}

public void setDataDir(String dataDir){
  put(keyDataDir, dataDir);
}
public String getDataDir() {
	String dataDir = null;
	if (this.has(keyDataDir)) {
		dataDir = this.getString(keyDataDir);
	}
     
	return dataDir;
}

public void setAdminUserName(String dsAdminUser){
  put(keyAdminUserName, dsAdminUser);
}
public String getAdminUserName() {
	String dsAdminUser = null;
	if (this.has(keyAdminUserName)) {
		dsAdminUser = this.getString(keyAdminUserName);
	}
     
	return dsAdminUser;
}

public void setAdminPassword(String adminPassword){
     put(keyAdminPassword, adminPassword);
}
public String getAdminPassword() {
	String adminPassword = null;
	if (this.has(keyAdminPassword)) {
		adminPassword = this.getString(keyAdminPassword);
	}
     
	return adminPassword;
}

public void setReplUserName(String replUserName){
     put(keyReplUserName, replUserName);
}
public String getReplUserName() {
	String replUserName = null;
	if (this.has(keyReplUserName)) {
		replUserName = this.getString(keyReplUserName);
	}
     
	return replUserName;
}

public void setReplPassword(String replPassword){
     put(keyReplPassword, replPassword);
}
public String getReplPassword() {
	String replPassword = null;
	if (this.has(keyReplPassword)) {
		replPassword = this.getString(keyReplPassword);
	}
     
	return replPassword;
}

public void setSDEPassword(String sdePassword){
     put(keySdePassword, sdePassword);
}
public String getSDEPassword() {
	String sdePassword = null;
	if (this.has(keySdePassword)) {
		sdePassword = this.getString(keySdePassword);
	}
     
	return sdePassword;
}

public void setManagedDB(String db){
     put(keyManagedDb, db);
}
public String getManagedDB() {
	String managedDB = null;
	if (this.has(keyManagedDb)) {
		managedDB = this.getString(keyManagedDb);
	}
     
	return managedDB;
}

public void setManagedUserName(String userName){
     put(keyManagedUserName, userName);
}
public String getManagedUserName() {
	String userName = null;
	if (this.has(keyManagedUserName)) {
		userName = this.getString(keyManagedUserName);
	}
     
	return userName;
}

public void setManagedUserPassword(String password){
     put(keyManagedUserPassword, password);
}
public String getManagedUserPassword() {
	String password = null;
	if (this.has(keyManagedUserPassword)) {
		password = this.getString(keyManagedUserPassword);
	}
     
	return password;
}

public void setDatastoreInsightUserName(String userName){
     put(keyInsightUserName, userName);
}
public String getDatastoreInsightUserName() {
	// optString with a null default gives the same null-when-absent result as the has/getString
	// getters, in one call.
	return this.optString(keyInsightUserName, null);
}

public void setDatastoreInsightUserPassword(String password){
     put(keyInsightUserPassword, password);
}
public String getDatastoreInsightUserPassword() {
	return this.optString(keyInsightUserPassword, null);
}

public void setBackupName(String backupName){
     put(keyBackupName, backupName);
}
public String getBackupName() {
	String backupName = null;
	if (this.has(keyBackupName)) {
		backupName = this.getString(keyBackupName);
	}
     
	return backupName;
}

public void setBackupFile(String fileName){
     put(keyBackupFile, fileName);
}
public String getBackupFile() {
	String fileName = null;
	if (this.has(keyBackupFile)) {
		fileName = this.getString(keyBackupFile);
	}
     
	return fileName;
}

public void setAgsServerAdminUrl(String serverAdminUrl){
	put(keyAgsServerAdminUrl, serverAdminUrl);
}
public String getAgsServerAdminUrl() {
	String serverAdminUrl = null;
		  
	if (this.has(keyAgsServerAdminUrl)) {
		serverAdminUrl = this.getString(keyAgsServerAdminUrl);
	}
     
	return serverAdminUrl;
}

private static final String keyAgsServerAdminUser;
public void setAgsServerAdminUser(String adminUser){
     put(keyAgsServerAdminUser, adminUser);
}
public String getAgsServerAdminUser() {
	String agsAdminUser = null;
	if (this.has(keyAgsServerAdminUser)) {
		agsAdminUser = this.getString(keyAgsServerAdminUser);
	}
     
	return agsAdminUser;
}

public void setAgsServerAdminPassword(String password){
     put(keyAgsServerAdminPassword, password);
}
public String getAgsServerAdminPassword() {
	String agsAdminPassword = null;
	if (this.has(keyAgsServerAdminPassword)) {
		agsAdminPassword = this.getString(keyAgsServerAdminPassword);
	}
     
	return agsAdminPassword;
}

public void setAgsserverItemId(String itemId){
     put(keyAgsServerItemId, itemId);
}
public String getAgsserverItemId() {
	return this.optString(keyAgsServerItemId, null);
}
public void setDatastoreRelease(String release){
     put(keyDatastoreRelease, release);
}
public String getDatastoreRelease() {
	return this.optString(keyDatastoreRelease, null);
}

}
