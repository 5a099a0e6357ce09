/*
 * Describes a data store backup record: the store and backup names, a description, a mode, the
 * list of backup files, a status, three long time values and three release strings, all read and
 * written through getter and setter pairs. The record converts to a JSONObject and is filled back
 * in from one.
 */
package com.esri.arcgis.datastore.model.backup;

import com.esri.arcgis.discovery.json.JSONObject;

import java.util.List;

public interface DataStoreBackup {

    /**
     * Lowercase names that pair with the accessors below. STATUS goes with the BackupStatus
     * accessors and BACKUP_COMPLETE_TIME with the complete-time ones.
     */
    String STORE_NAME = "storename";
    String BACKUP_NAME = "backupname";
    String DESCRIPTION = "description";
    String BACKUP_MODE = "backupmode";
    String BACKUP_FILES = "backupfiles";
    String STATUS = "status";
    String BACKUP_TIMESTAMP = "backuptimestamp";
    String BACKUP_COMPLETE_TIME = "completetime";

    String LAST_MODIFIED = "lastmodified";
    String STORE_RELEASE = "storerelease";
    String DB_RELEASE = "dbrelease";
    String CONFIGURE_STORE_RELEASE = "configurestorerelease";

    /**
     * Expected values for the backup mode. setBackupMode takes a plain String, so the interface
     * cannot limit callers to these. The DR snapshot value differs from its constant's name.
     */
    String BACKUP_MODE_MANUAL = "manual";
    String BACKUP_MODE_SCHEDULED = "scheduled";
    String BACKUP_MODE_INTERNAL = "internal";
    String BACKUP_MODE_DR_SNAPSHOT = "webgisdr";
    String BACKUP_MODE_UPGRADE = "upgrade";

    void setStoreName(String storeName);

    String getStoreName();

    void setBackupName(String backupName);

    String getBackupName();

    void setDescription(String description);

    String getDescription();

    void setBackupMode(String backupMode);

    String getBackupMode();

    void setBackupFiles(List<String> backupFiles);

    List<String> getBackupFiles();

    void setBackupStatus(BackupStatus backupStatus);

    BackupStatus getBackupStatus();

    /**
     * Time values are plain longs, and the interface fixes no unit for them.
     */
    void setLastModified(long lastModified);

    long getLastModified();

    void setBackupTimeStamp(long timeStamp);

    long getBackupTimeStamp();

    void setCompleteTime(long completeTime);

    long getCompleteTime();

    void setStoreRelease(String release);

    String getStoreRelease();

    void setDbRelease(String release);

    String getDbRelease();

    void setConfigureStoreRelease(String release);

    String getConfigureStoreRelease();

    JSONObject toJSON();

    /**
     * Fills this instance from the given object in place and returns nothing.
     */
    void fromJSON(JSONObject json);
}
