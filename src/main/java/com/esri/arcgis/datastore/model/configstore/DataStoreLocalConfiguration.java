/*
 * Holds one machine's local data store settings as a JSON object, with typed setters and getters
 * over a fixed set of keys. Most key names are static strings filled in once by the static
 * initializer; the per-store keys and disk thresholds are literals. Each setter writes its key and
 * raises a matching volatile dirty flag. Getters mostly swallow read errors and return a fallback
 * such as null, -1, Unknown or a default. Nested store sections are stored as JSON children and
 * handed back as fresh copies rebuilt from their JSON text.
 */
package com.esri.arcgis.datastore.model.configstore;

import com.esri.arcgis.datastore.common.DataStoreFeatures;
import com.esri.arcgis.datastore.common.StoreMachineRole;
import com.esri.arcgis.datastore.common.DataStoreMachineStatus;
import com.esri.arcgis.datastore.model.dbms.DataStoreConfiguration;
import com.esri.arcgis.datastore.common.DataStoreStatus;
import com.esri.arcgis.datastore.owingsys.OwningSysType;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;

public class DataStoreLocalConfiguration extends JSONObject
{
    /**
     * Name of the configuration file, returned by getConfigurationFileName; the initializer sets
     * it on its first pass, when the switch sees index -1 and falls to the default branch.
     */
    public static String FILE_NAME;
    
    /**
     * These key names are not final; the static initializer assigns each one exactly once, so
     * every instance reads and writes the same keys.
     */
    public static String DATASTORE_NAME;
    public static String DATASTORE_LAST_KNOWN_STATUS;
    public static String MACHINE_NAME;
    public static String MACHINE_LAST_KNOWN_STATUS;
    public static String MACHINE_INIT_START_TIME;
    public static String DB_HOST;
    public static String DB_PORT;
    public static String DB_NAME;    
    public static String DIR_DATA;
    public static String DIR_PGDATA;
    public static String DIR_BACKUP;
    public static String DIR_STAGING;
    public static String DIR_CONTENT;
    public static String DIR_TEMP;
    public static String DIR_LOGS;
    public static String DIR_BACKUP_IS_SHARED;
    public static String DIR_BIGDATA;
    public static String PORT_JMX;
    public static String PORT_HTTP;
    public static String PORT_HTTPS;
    public static String REPLICATION_ROLE;
    public static String REPLICATION_METHOD;
    public static String MAX_HEAP_SIZE_FOR_WEB_SERVER;
    public static String DEFAULT_MACHINE_NAME;
    /**
     * Fallback heap size for the web server; getTomcatMaxHeapSize itself falls back to -1, not to
     * this value.
     */
    final public static int DEFAULT_MAX_HEAP_FOR_TOMCAT = 512;
    public static String HEALTHCHECK_IS_ENABLED;
    public static String DATASTORE_RELEASE;
    public static String DATASTORE_CONFIGSTORE_RELEASE;
    public static String DATASTORE_PG_RELEASE;
    public static String DATASTORE_GDB_RELEASE;
    public static String DATASTORE_SDE_RELEASE;
    public static String DATASTORE_ST_GEOMETRY_RELEASE;
    public static String DATASTORE_ST_GEOMETRYLIB_RELEASE;
    public static String DATASTORE_ELS_RELEASE;
    public static String DATASTORE_MANAGED_DB;
    public static String DATASTORE_NOSQLDB_ENABLED;
    public static String DIR_NOSQLDB;
    public static String OWINGSYS_TYPE;
    public static String CONFIGURED_FEATURES;
    /**
     * The per-store section keys below are plain literals, unlike the keys filled in by the static
     * initializer.
     */
    final public static String STORE_RELATIONAL = "storeRelational";
    final public static String STORE_TILECACHE = "storeTileCache";
    final public static String STORE_SPATIOTEMPORAL = "storeSpatiotemporal";
    final public static String DISK_THRESHOLD_FOR_READONLY = "diskThresholdForReadonly";
    final public static String DISK_THRESHOLD_FOR_WARNING = "diskThresholdForWarning";
    /**
     * Fallback thresholds used when the JSON lacks the key or holds a value that cannot be read as
     * an int.
     */
    final public static int DEFAULT_DISK_THRESHOLD_FOR_READONLY = 1024;
    final public static int DEFAULT_DISK_THRESHOLD_FOR_WARNING = 5120;
    
    /**
     * One flag per stored key; the matching setter sets it to true. They are protected so
     * subclasses can read them, and volatile so a write on one thread is seen by others.
     */
    protected volatile boolean DATASTORE_NAME_IS_DIRTY = false;
    protected volatile boolean DATASTORE_LAST_KNOWN_STATUS_IS_DIRTY = false;
    protected volatile boolean MACHINE_NAME_IS_DIRTY = false;
    protected volatile boolean MACHINE_LAST_KNOWN_STATUS_IS_DIRTY = false;
    protected volatile boolean MACHINE_INIT_START_TIME_IS_DIRTY = false;
    protected volatile boolean DB_HOST_IS_DIRTY = false;
    protected volatile boolean DB_PORT_IS_DIRTY = false;
    protected volatile boolean DB_NAME_IS_DIRTY = false;
    protected volatile boolean DIR_DATA_IS_DIRTY = false;
    protected volatile boolean DIR_PGDATA_IS_DIRTY = false;
    protected volatile boolean DIR_BACKUP_IS_DIRTY = false;
    protected volatile boolean DIR_STAGING_IS_DIRTY = false;
    protected volatile boolean DIR_CONTENT_IS_DIRTY = false;
    protected volatile boolean DIR_TEMP_IS_DIRTY = false;
    protected volatile boolean DIR_LOGS_IS_DIRTY = false;
    protected volatile boolean DIR_BACKUP_IS_SHARED_IS_DIRTY = false;
    protected volatile boolean DIR_BIGDATA_IS_DIRTY = false;
    protected volatile boolean PORT_JMX_IS_DIRTY = false;
    protected volatile boolean PORT_HTTP_IS_DIRTY = false;
    protected volatile boolean PORT_HTTPS_IS_DIRTY = false;
    protected volatile boolean REPLICATION_ROLE_IS_DIRTY = false;
    protected volatile boolean REPLICATION_METHOD_IS_DIRTY = false;
    protected volatile boolean MAX_HEAP_SIZE_FOR_WEB_SERVER_IS_DIRTY = false;
    protected volatile boolean HEALTHCHECK_IS_ENABLED_IS_DIRTY = false;
    protected volatile boolean DATASTORE_RELEASE_IS_DIRTY = false;
    protected volatile boolean DATASTORE_CONFIGSTORE_RELEASE_IS_DIRTY = false;
    protected volatile boolean DATASTORE_PG_RELEASE_IS_DIRTY = false;
    protected volatile boolean DATASTORE_GDB_RELEASE_IS_DIRTY = false;
    protected volatile boolean DATASTORE_SDE_RELEASE_IS_DIRTY = false;
    protected volatile boolean DATASTORE_ST_GEOMETRY_RELEASE_IS_DIRTY = false;
    protected volatile boolean DATASTORE_ST_GEOMETRYLIB_RELEASE_IS_DIRTY = false;
    protected volatile boolean DATASTORE_ELS_RELEASE_IS_DIRTY = false;
    protected volatile boolean DATASTORE_MANAGED_DB_IS_DIRTY = false;
    protected volatile boolean DATASTORE_NOSQLDB_ENABLED_IS_DIRTY = false;
    protected volatile boolean DIR_NOSQLDB_IS_DIRTY = false;
    /**
     * Spelled OWNINGSYS here, while the key constant is OWINGSYS_TYPE; setOwingsysType raises this
     * flag.
     */
    protected volatile boolean OWNINGSYS_TYPE_IS_DIRTY = false;
    protected volatile boolean CONFIGURED_FEATURES_IS_DIRTY = false;
    protected volatile boolean STORE_RELATIONAL_IS_DIRTY = false;
    protected volatile boolean STORE_TILECACHE_IS_DIRTY = false;
    protected volatile boolean STORE_SPATIOTEMPORAL_IS_DIRTY = false;
    
    // Key names are stored XOR-encoded and decoded here one after another.
    static 
    {int index = -1;
    // index starts at -1 and is post-incremented in the switch, so the passes run through -1, 0,
    // 1, … 37: thirty-nine passes and thirty-nine assignments.
    String encoded = "";
    String value = null;
      // Each pass turns the current encoded text into a char array, rewrites it in place, and then
      // uses the result for one field.
      decode: do{char[] chars = encoded.toCharArray();
      int length = chars.length;
      int pos = 0;
      for(char c : chars){
        // Each char is XOR-ed with one of five key chars, picked by pos % 5; positions 0 and 5 use
        // the same key char, positions 1 and 6 the next one, and so on.
        chars[pos]=(char)(c^((pos%5)==0?'m':((pos%5)==1?'m':((pos%5)==2?(char)25:((pos%5)==3?(char)40:(char)29)))));
        pos++;
        // Stops once every char has been processed; with an empty array the loop body never runs.
        if(length==pos)break;}
      // Interning makes each key the canonical String instance, so equal keys share one object.
      String decoded = (new String(chars)).intern();
      value=decoded;
      // The switch tests the value before the increment, so the case order in the source does not
      // matter; only the number of each case picks its field.
      switch(index++){
        case 10:
          DIR_BACKUP = value;
          encoded = "";
          break;
        case 12:
          DIR_CONTENT = value;
          encoded = "";
          break;
        case 21:
          REPLICATION_METHOD = value;
          encoded = "";
          break;
        case 15:
          DIR_BACKUP_IS_SHARED = value;
          encoded = "";
          break;
        case 2:
          MACHINE_NAME = value;
          encoded = "";
          break;
        case 8:
          DIR_DATA = value;
          encoded = "";
          break;
        case 23:
          DEFAULT_MACHINE_NAME = value;
          encoded = "";
          break;
        case 9:
          DIR_PGDATA = value;
          encoded = "";
          break;
        case 18:
          PORT_HTTP = value;
          encoded = "";
          break;
        case 14:
          DIR_LOGS = value;
          encoded = "";
          break;
        case 17:
          PORT_JMX = value;
          encoded = "";
          break;
        case 33:
          DATASTORE_MANAGED_DB = value;
          encoded = "";
          break;
        case 25:
          DATASTORE_RELEASE = value;
          encoded = "";
          break;
        case 24:
          HEALTHCHECK_IS_ENABLED = value;
          encoded = "";
          break;
        case 5:
          DB_HOST = value;
          encoded = "";
          break;
        case 0:
          DATASTORE_NAME = value;
          encoded = "";
          break;
        case 22:
          MAX_HEAP_SIZE_FOR_WEB_SERVER = value;
          encoded = "";
          break;
        case 30:
          DATASTORE_ST_GEOMETRY_RELEASE = value;
          encoded = "";
          break;
        case 32:
          DATASTORE_ELS_RELEASE = value;
          encoded = "";
          break;
        case 1:
          DATASTORE_LAST_KNOWN_STATUS = value;
          encoded = "";
          break;
        case 4:
          MACHINE_INIT_START_TIME = value;
          encoded = "";
          break;
        case 27:
          DATASTORE_PG_RELEASE = value;
          encoded = "";
          break;
        case 19:
          PORT_HTTPS = value;
          encoded = "";
          break;
        case 6:
          DB_PORT = value;
          encoded = "";
          break;
        case 26:
          DATASTORE_CONFIGSTORE_RELEASE = value;
          encoded = "";
          break;
        case 36:
          OWINGSYS_TYPE = value;
          encoded = "";
          break;
        case 16:
          DIR_BIGDATA = value;
          encoded = "";
          break;
        case 20:
          REPLICATION_ROLE = value;
          encoded = "";
          break;
        case 34:
          DATASTORE_NOSQLDB_ENABLED = value;
          encoded = "";
          break;
        case 3:
          MACHINE_LAST_KNOWN_STATUS = value;
          encoded = "";
          break;
        case 35:
          DIR_NOSQLDB = value;
          encoded = "";
          break;
        case 29:
          DATASTORE_SDE_RELEASE = value;
          encoded = "";
          break;
        case 28:
          DATASTORE_GDB_RELEASE = value;
          encoded = "";
          break;
        case 11:
          DIR_STAGING = value;
          encoded = "";
          break;
        case 31:
          DATASTORE_ST_GEOMETRYLIB_RELEASE = value;
          encoded = "";
          break;
        case 7:
          DB_NAME = value;
          encoded = "";
          break;
        // Case 37 is the last pass: it assigns the final key and leaves the labelled loop, ending
        // the otherwise endless do-while.
        case 37:
          CONFIGURED_FEATURES = value;
          break decode;
        case 13:
          DIR_TEMP = value;
          encoded = "";
          break;
        // Reached only on the first pass, when index is -1, since every value from 0 to 37 has its
        // own case.
        default:
          FILE_NAME = value;
          encoded = "";
          break;
        }
    }while(true);}
    
    public DataStoreLocalConfiguration() { }
    
    /**
     * Parses the given JSON text; the dirty flags all start false, whatever keys the text holds.
     */
    public DataStoreLocalConfiguration(String jsonConnString) throws JSONException
    {
        super(jsonConnString);
    }
    
    /**
     * Copies by writing this object to JSON text and parsing it back, so the copy shares no nested
     * objects and its dirty flags start false.
     */
    public DataStoreLocalConfiguration copy()
    {
        return new DataStoreLocalConfiguration(this.toString());
    }
    
    public static String getConfigurationFileName()
    {
        return FILE_NAME;
    }
    
    /**
     * Stores the enum constant's name as a string; a null argument throws before anything is
     * written or flagged.
     */
    public void setOwingsysType(OwningSysType owningSysType)
    {
        this.put(OWINGSYS_TYPE, owningSysType.name());
        this.OWNINGSYS_TYPE_IS_DIRTY = true;
    }
    
    /**
     * Returns EGDB_FOR_SERVER when the key is absent. A stored name that is not a constant of the
     * enum makes valueOf throw, because this getter has no catch.
     */
    public OwningSysType getOwingsysType()
    {
        if(this.has(OWINGSYS_TYPE))
        {
            return OwningSysType.valueOf(this.getString(OWINGSYS_TYPE));
        }
        return OwningSysType.EGDB_FOR_SERVER;
    }
    
    public void setDataStoreName(String dataStoreName)
    {
        this.put(DATASTORE_NAME, dataStoreName);
        this.DATASTORE_NAME_IS_DIRTY = true;
    }
    
    /**
     * Like most getters here, any failure, including a missing key, is caught and turned into a
     * fallback; here that fallback is null.
     */
    public String getDataStoreName()
    {
        try
        {
            return this.getString(DATASTORE_NAME);
        } catch(Exception e){return null;}
    }
    
    public void setDataStoreLastKnownStatus(DataStoreStatus dataStoreStatus)
    {
        this.put(DATASTORE_LAST_KNOWN_STATUS, dataStoreStatus.name());
        this.DATASTORE_LAST_KNOWN_STATUS_IS_DIRTY = true;
    }
    
    /**
     * A missing key or an unknown constant name throws and is caught; an empty string is checked
     * explicitly. All three cases return Unknown.
     */
    public DataStoreStatus getDataStoreLastKnownStatus()
    {
        try
        {
            String statusName = this.getString(DATASTORE_LAST_KNOWN_STATUS);
            if(statusName != null && !statusName.isEmpty())
            {
                return DataStoreStatus.valueOf(statusName);
            }
            return DataStoreStatus.Unknown;
        } catch(Exception e){return DataStoreStatus.Unknown;}
    }
    
    public void setDataStoreMachineName(String machineName)
    {
        this.put(MACHINE_NAME, machineName);
        this.MACHINE_NAME_IS_DIRTY = true;
    }
    
    public String getDataStoreMachineName()
    {
        try
        {
            return this.getString(MACHINE_NAME);
        } catch(Exception e){return null;}
    }
    
    public void setDataStoreMachineLastKnownStatus(DataStoreMachineStatus machineStatus)
    {
        this.put(MACHINE_LAST_KNOWN_STATUS, machineStatus.name());
        this.MACHINE_LAST_KNOWN_STATUS_IS_DIRTY = true;
    }
    
    /**
     * Same fallback rules as the data store status: empty, missing or unparsable values all give
     * Unknown.
     */
    public DataStoreMachineStatus getDataStoreMachineLastKnownStatus()
    {
        try
        {
            String statusName = this.getString(MACHINE_LAST_KNOWN_STATUS);
            if(statusName != null && !statusName.isEmpty())
            {
                return DataStoreMachineStatus.valueOf(statusName);
            }
            return DataStoreMachineStatus.Unknown;
        } catch(Exception e){return DataStoreMachineStatus.Unknown;}
    }
    
    public void setDBHost(String hostName)
    {
        this.put(DB_HOST, hostName);
        this.DB_HOST_IS_DIRTY = true;
    }
    
    public String getDBHost()
    {
        try
        {
            return this.getString(DB_HOST);
        } catch(Exception e){return null;}
    }
    
    public void setDBPort(int port)
    {
        this.put(DB_PORT, port);
        this.DB_PORT_IS_DIRTY = true;
    }
    
    /**
     * Returns -1 when the port is missing or cannot be read as an int, so callers must treat -1 as
     * "not set".
     */
    public int getDBPort()
    {
        try
        {
            return this.getInt(DB_PORT);
        } catch(Exception e){return -1;}
    }
    
    public void setDBName(String dbName)
    {
        this.put(DB_NAME, dbName);
        this.DB_NAME_IS_DIRTY = true;
    }
    
    public String getDBName()
    {
        try
        {
            return this.getString(DB_NAME);
        } catch(Exception e){return null;}
    }
    
    public void setDataDir(String dir)
    {
        this.put(DIR_DATA, dir);
        this.DIR_DATA_IS_DIRTY = true;
    }
    
    public String getDataDir()
    {
        try
        {
            return this.getString(DIR_DATA);
        } catch(Exception e){return null;}
    }
    
    public void setPgDataDir(String dir)
    {
        this.put(DIR_PGDATA, dir);
        this.DIR_PGDATA_IS_DIRTY = true;
    }
    
    public String getPgDataDir()
    {
        try
        {
            return this.getString(DIR_PGDATA);
        } catch(Exception e){return null;}
    }
    
    public void setContentDir(String dir)
    {
        this.put(DIR_CONTENT, dir);
        this.DIR_CONTENT_IS_DIRTY = true;
    }
    
    public String getContentDir()
    {
        try
        {
            return this.getString(DIR_CONTENT);
        } catch(Exception e){return null;}
    }
    
    /**
     * Writes the directory and also resets the shared marker to "false", so this overload always
     * leaves the backup directory marked as not shared.
     */
    public void setBackupDir(String dir)
    {
        this.put(DIR_BACKUP, dir);
        this.put(DIR_BACKUP_IS_SHARED, Boolean.FALSE.toString());
        this.DIR_BACKUP_IS_DIRTY = true;
        this.DIR_BACKUP_IS_SHARED_IS_DIRTY = true;
    }
    
    /**
     * The shared marker is stored as the text "true" or "false"; a null isShared throws on
     * toString after the directory has already been written.
     */
    public void setBackupDir(String dir, Boolean isShared)
    {
        this.put(DIR_BACKUP, dir);
        this.put(DIR_BACKUP_IS_SHARED, isShared.toString());
        this.DIR_BACKUP_IS_DIRTY = true;
        this.DIR_BACKUP_IS_SHARED_IS_DIRTY = true;
    }
    
    public String getBackupDir()
    {
        try
        {
            return this.getString(DIR_BACKUP);
        } catch(Exception e){return null;}
    }
    
    /**
     * Reads the text through Boolean.parseBoolean: "true" in any letter case gives true; anything
     * else, or a missing key that is caught, gives false.
     */
    public boolean isBackupDirShared()
    {
        try
        {
            return Boolean.parseBoolean(this.getString(DIR_BACKUP_IS_SHARED));
        } catch(Exception e){return false;}
    }
    
    public void setStagingDir(String dir)
    {
        this.put(DIR_STAGING, dir);
        this.DIR_STAGING_IS_DIRTY = true;
    }
    
    public String getStagingDir()
    {
        try
        {
            return this.getString(DIR_STAGING);
        } catch(Exception e){return null;}
    }
    
    public void setTempDir(String dir)
    {
        this.put(DIR_TEMP, dir);
        this.DIR_TEMP_IS_DIRTY = true;
    }
    
    public String getTempDir()
    {
        try
        {
            return this.getString(DIR_TEMP);
        } catch(Exception e){return null;}
    }
    
    public void setLogsDir(String dir)
    {
        this.put(DIR_LOGS, dir);
        this.DIR_LOGS_IS_DIRTY = true;
    }
    
    public String getLogsDir()
    {
        try
        {
            return this.getString(DIR_LOGS);
        } catch(Exception e){return null;}
    }
    
    public void setBigDataDir(String dir)
    {
        this.put(DIR_BIGDATA, dir);
        this.DIR_BIGDATA_IS_DIRTY = true;
    }
    
    /**
     * Unlike its neighbours, this getter checks has() first instead of catching, so an absent key
     * gives null without going through an exception.
     */
    public String getBigDataDir()
    {
        if(this.has(DIR_BIGDATA))
        {
            return this.getString(DIR_BIGDATA);
        }
        return null;
    }
    
    public void setJMXPort(int port)
    {
        this.put(PORT_JMX, port);
        this.PORT_JMX_IS_DIRTY = true;
    }
    
    /**
     * Each port getter returns -1 when the key is missing or unreadable.
     */
    public int getJMXPort()
    {
        try
        {
            return this.getInt(PORT_JMX);
        } catch(Exception e){return -1;}
    }
    
    public void setHttpPort(int port)
    {
        this.put(PORT_HTTP, port);
        this.PORT_HTTP_IS_DIRTY = true;
    }
    
    public int getHttpPort()
    {
        try
        {
            return this.getInt(PORT_HTTP);
        } catch(Exception e){return -1;}
    }
    
    public void setHttpsPort(int port)
    {
        this.put(PORT_HTTPS, port);
        this.PORT_HTTPS_IS_DIRTY = true;
    }
    
    public int getHttpsPort()
    {
        try
        {
            return this.getInt(PORT_HTTPS);
        } catch(Exception e){return -1;}
    }
    
    /**
     * Stores the role by name; getReplicationRole turns it back into the enum with valueOf.
     */
    public void setReplicationRole(StoreMachineRole role)
    {
        this.put(REPLICATION_ROLE, role.name());
        this.REPLICATION_ROLE_IS_DIRTY = true;
    }
    
    /**
     * Returns null when the key is missing or the stored name matches no StoreMachineRole
     * constant.
     */
    public StoreMachineRole getReplicationRole()
    {
        try
        {
            return StoreMachineRole.valueOf(this.getString(REPLICATION_ROLE));
        } catch(Exception e){return null;}
    }
    
    public void setReplicationMethod(DataStoreConfiguration.DataStoreReplicationMethod method)
    {
        this.put(REPLICATION_METHOD, method.name());
        this.REPLICATION_METHOD_IS_DIRTY = true;
    }
    
    /**
     * Returns null when the method is absent or its stored name is not a constant of the nested
     * enum.
     */
    public DataStoreConfiguration.DataStoreReplicationMethod getReplicationMethod()
    {
        try
        {
            return DataStoreConfiguration.DataStoreReplicationMethod.valueOf(this.getString(REPLICATION_METHOD));
        } catch(Exception e){return null;}
    }
    
    /**
     * Accepts a long but the getter reads the value back with getInt, and returns -1 when that
     * read fails.
     */
    public void setTomcatMaxHeapSize(long maxHeapSize)
    {
        this.put(MAX_HEAP_SIZE_FOR_WEB_SERVER, maxHeapSize);
        this.MAX_HEAP_SIZE_FOR_WEB_SERVER_IS_DIRTY = true;
    }
    
    public int getTomcatMaxHeapSize()
    {
        try
        {
            return this.getInt(MAX_HEAP_SIZE_FOR_WEB_SERVER);
        } catch(Exception e){return -1;}
    }
    
    public void setHealthcheckIsEnabled(boolean healthcheckIsEnabled)
    {
        this.put(HEALTHCHECK_IS_ENABLED, healthcheckIsEnabled);
        this.HEALTHCHECK_IS_ENABLED_IS_DIRTY = true;
    }
    
    /**
     * Defaults to true: health checking counts as on unless the key is present and reads as false.
     */
    public boolean getHealthcheckIsEnabled()
    {
        try
        {
            return this.getBoolean(HEALTHCHECK_IS_ENABLED);
        } catch(Exception e){return true;}
    }
    
    /**
     * Stores the value as a long; the caller supplies milliseconds.
     */
    public void setMachineInitStartTime(long millisInUTC)
    {
        this.put(MACHINE_INIT_START_TIME, millisInUTC);
        this.MACHINE_INIT_START_TIME_IS_DIRTY = true;
    }
    
    /**
     * Boxed Long so that a missing or unreadable value comes back as null, not as zero.
     */
    public Long getMachineInitStartTime()
    {
        try
        {
            return this.getLong(MACHINE_INIT_START_TIME);
        } catch(Exception e){return null;}
    }
    
    public void setRelease(String release)
    {
        this.put(DATASTORE_RELEASE, release);
        this.DATASTORE_RELEASE_IS_DIRTY = true;
    }
    
    public String getRelease()
    {
        try
        {
            return this.getString(DATASTORE_RELEASE);
        } catch(Exception e){return null;}
    }
    
    public void setReleasePG(String release)
    {
        this.put(DATASTORE_PG_RELEASE, release);
        this.DATASTORE_PG_RELEASE_IS_DIRTY = true;
    }
    /**
     * The configstore release getter sits between the PG setter and getter but reads its own key.
     */
    public String getReleaseConfigStore()
    {
        try
        {
            return this.getString(DATASTORE_CONFIGSTORE_RELEASE);
        } catch(Exception e){return null;}
    }
    
    public void setReleaseConfigStore(String release)
    {
        this.put(DATASTORE_CONFIGSTORE_RELEASE, release);
        this.DATASTORE_CONFIGSTORE_RELEASE_IS_DIRTY = true;
    }
    
    public String getReleasePG()
    {
        try
        {
            return this.getString(DATASTORE_PG_RELEASE);
        } catch(Exception e){return null;}
    }
    
    public void setReleaseGDB(String release)
    {
        this.put(DATASTORE_GDB_RELEASE, release);
        this.DATASTORE_GDB_RELEASE_IS_DIRTY = true;
    }
    
    public String getReleaseGDB()
    {
        try
        {
            return this.getString(DATASTORE_GDB_RELEASE);
        } catch(Exception e){return null;}
    }
    
    public void setReleaseSDE(String release)
    {
        this.put(DATASTORE_SDE_RELEASE, release);
        this.DATASTORE_SDE_RELEASE_IS_DIRTY = true;
    }
    
    public String getReleaseSDE()
    {
        try
        {
            return this.getString(DATASTORE_SDE_RELEASE);
        } catch(Exception e){return null;}
    }
    
    public void setReleaseGeometry(String release)
    {
        this.put(DATASTORE_ST_GEOMETRY_RELEASE, release);
        this.DATASTORE_ST_GEOMETRY_RELEASE_IS_DIRTY = true;
    }
    
    public String getReleaseGeometry()
    {
        try
        {
            return this.getString(DATASTORE_ST_GEOMETRY_RELEASE);
        } catch(Exception e){return null;}
    }
    
    public void setReleaseGeometryLib(String release)
    {
        this.put(DATASTORE_ST_GEOMETRYLIB_RELEASE, release);
        this.DATASTORE_ST_GEOMETRYLIB_RELEASE_IS_DIRTY = true;
    }
    
    public String getReleaseGeometryLib()
    {
        try
        {
            return this.getString(DATASTORE_ST_GEOMETRYLIB_RELEASE);
        } catch(Exception e){return null;}
    }
    
    public void setReleaseELS(String release)
    {
        this.put(DATASTORE_ELS_RELEASE, release);
        this.DATASTORE_ELS_RELEASE_IS_DIRTY = true;
    }
    
    public String getReleaseELS()
    {
        try
        {
            return this.getString(DATASTORE_ELS_RELEASE);
        } catch(Exception e){return null;}
    }
    
    /**
     * Any non-null value counts: getConfiguredFeatures treats a managed DB entry as enabling the
     * egdb feature.
     */
    public void setManagedDB(String managedDB)
    {
        this.put(DATASTORE_MANAGED_DB, managedDB);
        this.DATASTORE_MANAGED_DB_IS_DIRTY = true;
    }
    
    public String getManagedDB()
    {
        try
        {
            return this.getString(DATASTORE_MANAGED_DB);
        } catch(Exception e){return null;}
    }
    
    
    public void setNoSQLDBEnabled(boolean noSQLDBEnabled)
    {
        this.put(DATASTORE_NOSQLDB_ENABLED, noSQLDBEnabled);
        this.DATASTORE_NOSQLDB_ENABLED_IS_DIRTY = true;
    }
    
    /**
     * Checks has() first so an absent key returns false directly; a present value that is not a
     * boolean is caught and also gives false.
     */
    public boolean getNoSQLDBEnabled()
    {
        try
        {
            if(!this.has(DATASTORE_NOSQLDB_ENABLED))
            {
                return false;
            }
            return this.getBoolean(DATASTORE_NOSQLDB_ENABLED);
        } catch(Exception e){return false;}
    }
    
    public void setCouchDataDir(String dir)
    {
        this.put(DIR_NOSQLDB, dir);
        this.DIR_NOSQLDB_IS_DIRTY = true;
    }
    
    public String getCouchDBDataDir()
    {
        try
        {
            return this.getString(DIR_NOSQLDB);
        } catch(Exception e){return null;}
    }
    
    /**
     * If stored, returns a fresh DataStoreFeatures parsed from the child's JSON text, so changes
     * to it must be written back with setConfiguredFeatures. Otherwise it derives a set without
     * storing it. For example, with a managed DB value and no NoSQL key, the result is egdb true,
     * nosqlDB false, bigData false. Big data is always false in the derived set.
     */
    public DataStoreFeatures getConfiguredFeatures()
    {
        if(this.has(CONFIGURED_FEATURES))
        {
            return new DataStoreFeatures(this.getJSONObject(CONFIGURED_FEATURES).toString());
        }
        else
        {
            DataStoreFeatures featuresToConfigure = new DataStoreFeatures();
            if(this.getManagedDB() != null)
            {
                featuresToConfigure.setFeatureEgdb(true);
            }
            else
            {
                featuresToConfigure.setFeatureEgdb(false);
            }
            if(this.getNoSQLDBEnabled())
            {
                featuresToConfigure.setFeatureNosqlDB(true);
            }
            else
            {
                featuresToConfigure.setFeatureNosqlDB(false);
            }
            featuresToConfigure.setFeatureBigData(false);
            return featuresToConfigure;
        }
    }
    
    /**
     * Stores the object itself as the child value, not a copy, so later changes to the argument
     * show up in this configuration until it is serialised.
     */
    public void setConfiguredFeatures(DataStoreFeatures featuresToConfigure)
    {
        this.put(CONFIGURED_FEATURES, featuresToConfigure);
        this.CONFIGURED_FEATURES_IS_DIRTY = true;
    }
    
    /**
     * Putting the store section here is what makes has(STORE_RELATIONAL) true, which isBigdataOnly
     * relies on.
     */
    public void setStoreRelational(LocalStoreConfigForRelational storeConfig)
    {
        this.put(STORE_RELATIONAL, storeConfig);
        this.STORE_RELATIONAL_IS_DIRTY = true;
    }
    
    /**
     * Returns a new object parsed from the stored section's text, or null when absent; edits to it
     * do not change this configuration until passed back to setStoreRelational.
     */
    public LocalStoreConfigForRelational getStoreRelational()
    {
        if(this.has(STORE_RELATIONAL))
        {
            return new LocalStoreConfigForRelational(this.getJSONObject(STORE_RELATIONAL).toString());
        }
        return null;
    }
    
    public void setStoreTileCache(LocalStoreConfigForTileCache storeConfig)
    {
        this.put(STORE_TILECACHE, storeConfig);
        this.STORE_TILECACHE_IS_DIRTY = true;
    }
    
    /**
     * Same copy-on-read rule as getStoreRelational: the result is detached from this object.
     */
    public LocalStoreConfigForTileCache getStoreTileCache()
    {
        if(this.has(STORE_TILECACHE))
        {
            return new LocalStoreConfigForTileCache(this.getJSONObject(STORE_TILECACHE).toString());
        }
        return null;
    }
    
    public void setStoreSpatiotemporal(LocalStoreConfigForSpatiotemporal storeConfig)
    {
        this.put(STORE_SPATIOTEMPORAL, storeConfig);
        this.STORE_SPATIOTEMPORAL_IS_DIRTY = true;
    }
    
    /**
     * Same copy-on-read rule; null means no spatiotemporal section is stored.
     */
    public LocalStoreConfigForSpatiotemporal getStoreSpatiotemporal()
    {
        if(this.has(STORE_SPATIOTEMPORAL))
        {
            return new LocalStoreConfigForSpatiotemporal(this.getJSONObject(STORE_SPATIOTEMPORAL).toString());
        }
        return null;
    }
    
    // the machine holds the spatiotemporal store alone
    public boolean isBigdataOnly()
    {
        // Only key presence matters. For example, spatiotemporal plus tile cache gives false, and
        // spatiotemporal alone gives true.
        return this.has(STORE_SPATIOTEMPORAL) && !this.has(STORE_RELATIONAL) && !this.has(STORE_TILECACHE);
    }
    
    // free disk space in MB under which the relational store turns read-only
    public Integer getDiskThresholdForReadonly()
    {
        try
        {
            return this.getInt(DISK_THRESHOLD_FOR_READONLY);
        } catch(Exception e){return DEFAULT_DISK_THRESHOLD_FOR_READONLY;}
    }
    
    // free disk space in MB under which a warning is logged
    public Integer getDiskThresholdForWarning()
    {
        try
        {
            return this.getInt(DISK_THRESHOLD_FOR_WARNING);
        } catch(Exception e){return DEFAULT_DISK_THRESHOLD_FOR_WARNING;}
    }
    
    // the local settings of one data store on this machine
    public static class LocalStoreConfig extends JSONObject
    {
        /**
         * These constants hide the outer class's fields of the same names, so inside the nested
         * classes DATASTORE_NAME and REPLICATION_ROLE mean these literals, not the keys set by the
         * static initializer.
         */
        final public static String DATASTORE_NAME = "dataStoreName";
        final public static String DATASTORE_LAST_KNOWN_STATUS = "dataStoreLastKnownStatus";
        final public static String LOCAL_STORE_LAST_KNOWN_STATUS = "localStoreLastKnownStatus";
        final public static String DIR_DB_DATA = "dbDataDir";
        final public static String REPLICATION_ROLE = "replicationRole";
        
        public LocalStoreConfig() { }
        
        public LocalStoreConfig(String json) throws JSONException
        {
            super(json);
        }
        
        /**
         * optString with a null fallback gives null for an absent name instead of an empty string.
         */
        public String getDataStoreName()
        {
            return this.optString(DATASTORE_NAME, null);
        }
        
        /**
         * Falls back to Unknown through optEnum when the key is absent or does not name a
         * constant.
         */
        public DataStoreStatus getDataStoreLastKnownStatus()
        {
            return this.optEnum(DataStoreStatus.class, DATASTORE_LAST_KNOWN_STATUS, DataStoreStatus.Unknown);
        }
        
        /**
         * Unlike the outer class's setters, the nested setters raise no dirty flag.
         */
        public void setLocalStoreLastKnownStatus(DataStoreMachineStatus status)
        {
            this.put(LOCAL_STORE_LAST_KNOWN_STATUS, status.name());
        }
        
        public DataStoreMachineStatus getLocalStoreLastKnownStatus()
        {
            return this.optEnum(DataStoreMachineStatus.class, LOCAL_STORE_LAST_KNOWN_STATUS, DataStoreMachineStatus.Unknown);
        }
        
        public String getDBDataDir()
        {
            return this.optString(DIR_DB_DATA, null);
        }
        
        /**
         * Uses the optEnum form without an explicit fallback, unlike the two status getters above.
         */
        public StoreMachineRole getReplicationRole()
        {
            return this.optEnum(StoreMachineRole.class, REPLICATION_ROLE);
        }
        
        public void setReplicationRole(StoreMachineRole role)
        {
            this.put(REPLICATION_ROLE, role.name());
        }
    }
    
    public static class LocalStoreConfigForRelational extends LocalStoreConfig
    {
        /**
         * Hides the outer DB_PORT key inside this class, so the relational section stores its port
         * under this literal.
         */
        final public static String DB_PORT = "dbPort";
        
        public LocalStoreConfigForRelational() { }
        
        public LocalStoreConfigForRelational(String json) throws JSONException
        {
            super(json);
        }
        
        // the port of the local database, -1 if none is kept
        public int getDBPort()
        {
            return this.optInt(DB_PORT, -1);
        }
    }
    
    /**
     * Offers only the JSON-text constructor, so an instance is always built from existing text, as
     * getStoreTileCache does.
     */
    public static class LocalStoreConfigForTileCache extends LocalStoreConfig
    {
        public LocalStoreConfigForTileCache(String json) throws JSONException
        {
            super(json);
        }
    }
    
    /**
     * Like the tile cache section, it can only be built from JSON text and adds no keys of its
     * own.
     */
    public static class LocalStoreConfigForSpatiotemporal extends LocalStoreConfig
    {
        public LocalStoreConfigForSpatiotemporal(String json) throws JSONException
        {
            super(json);
        }
    }
}
