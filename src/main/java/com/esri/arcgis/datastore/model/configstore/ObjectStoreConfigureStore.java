package com.esri.arcgis.datastore.model.configstore;

import com.esri.arcgis.datastore.common.DataStoreException;
import com.esri.arcgis.datastore.common.DataStoreLogCode;
import com.esri.arcgis.datastore.common.DataStoreMachineStatus;
import com.esri.arcgis.datastore.model.backup.BackupStore.DataStoreBackupStoreInfo;
import com.esri.arcgis.datastore.model.logging.DataStoreLogHelper;
import com.esri.arcgis.datastore.model.objectstore.ObjectStoreConfiguration;
import com.esri.arcgis.datastore.model.objectstore.ObjectStoreConfigureOptions;
import com.esri.arcgis.datastore.util.DataStoreValidator;
import com.esri.arcgis.datastore.util.PathFinder;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.Logger;

import java.io.File;
import java.util.List;

public class ObjectStoreConfigureStore implements DataStoreConfigStore{

    /**
     * Configuration backing-store: file based
     */
    private DataStoreLocalConfiguration localConfiguration = null;
    private String dbDataDir = null;
    private String configFilePath = null;
    private ObjectStoreConfigureOptions configureOptions = null;
    private Object lock = new Object();
    
    private static final String CONFIG_FILE_NAME;
    
    private long lastCheckTime = -1;

    /**
     * Constructor
     */
    public ObjectStoreConfigureStore() {
    }         

    
    /**
     * Constructor with local configuration.
     * @param localConfiguration configuration information
     */
    public ObjectStoreConfigureStore(DataStoreLocalConfiguration localConfiguration) {
        try {
            // local configuration is required
            DataStoreValidator.checkForNull(localConfiguration);
            
            // initialize the container if need be
            try
            {
                if(!localConfiguration.hasStoreObject())
                    localConfiguration.setObjectStore(DataStoreConfigStoreFactory.getObjectStoreLocalConfig());                
            }
            catch (Exception e){
                _getAdminLogger().log(Level.SEVERE, DataStoreLogCode.CONFIGSTORE_UPDATE_FAILED, e);
            }

            this.localConfiguration = localConfiguration;

            DataStoreLocalConfiguration.LocalStoreConfigForObjectStore localStore = localConfiguration.getObjectStore();
               
            // no object store section, nothing to read
            if(localStore==null)
                return ;           

            // if no database data directory specified, were done initializing this store. there's nothing to read.       
            this.dbDataDir = localStore.getDBDataDir();
            if(this.dbDataDir == null)
                return ;       
            
            // get the configFilePath for this local store and make sure the file exists. 
            // if not, return and we're home-free        
            this.configFilePath = PathFinder.getFullPath(this.dbDataDir, CONFIG_FILE_NAME);               
            if(!new File(this.configFilePath).exists())
                return ;

            
            // read in and verify existing store configuration. 
            // currently, if the store detects bogus data in it's file, 
            // it considers itself not-configured. 
            try
            {
                this.configureOptions = ObjectStoreConfigureOptions.readFromFile(this.configFilePath);
            }
            catch (Exception e) {
                // unreadable config file: the store stays unconfigured
                _getAdminLogger().log(Level.SEVERE, DataStoreLogCode.CONFIGSTORE_READ_FAILED.params(this.configFilePath), e);
            }
        }
        catch (Throwable thrown) {
            // rethrow checked exceptions without declaring them
            throw sneakyThrow(thrown);
        }
    }

    /**
     * <p>Set the Configuration Options</p>
     *
     * @param configureOptions Configuration Options
     */
    public void setConfigureOptions(ObjectStoreConfigureOptions configureOptions) {
        this.configureOptions = configureOptions;
    }

    /**
     * <p>Get the Configuration Options.</p>
     *
     * @return Configuration Options
     */
    public ObjectStoreConfigureOptions getConfigureOptions() {
        return this.configureOptions;
    }

    /**
     * <p>Get the Local Configuration.</p>
     *
     * @return Local configuration
     */
    @Override
    public DataStoreLocalConfiguration getLocalConfiguration() {
        return this.localConfiguration;
    }

    /**
     * <p>Set the Local Configuration.</p>
     *
     * @param localConfig Local Configuration
     */
    @Override
    public void setLocalConfiguration(DataStoreLocalConfiguration localConfig) {
        this.localConfiguration = localConfig;
    }

    /**
     * <p>Connect to the store.</p>
     *
     *
     */
    public void connect() {
    }

    /**
     * <p>Disconnect from the store.</p>
     *
     *
     */
    @Override
    public void disconnect() {
    }

    /**
     * <p>Refresh from the backing-store.</p>
     *
     * @param force criteria
     *
     * @throws DataStoreException exception
     */
    public void refresh(boolean force) throws DataStoreException {
    }

    /**
     * <p>Save Configuration Options.</p>
     *
     * @throws DataStoreException exception
     */
    public void saveConfigureOptions() throws DataStoreException {
        DataStoreValidator.checkForNull(this.configureOptions);

        try {
            synchronized (this.lock) {
                ObjectStoreConfiguration storeConfig = this.configureOptions.getStoreConfig();

                this.configureOptions.setStoreConfig(storeConfig);
                this.configureOptions.setLastModified(System.currentTimeMillis());
                this.persistOptions();
            }
        }
        catch (Exception e) {
            throw new DataStoreException(DataStoreLogCode.CONFIGSTORE_UPDATE_FAILED);
        }
    }

    /**
     * <p>Update the Object Store Configuration. </p>
     *
     * @param storeConfig Configuration
     *
     * @throws DataStoreException exception
     */
    public void updateStoreConfiguration(ObjectStoreConfiguration storeConfig) throws DataStoreException {
        if(this.configureOptions == null)
            return ;
        try
        {
            synchronized (this.lock) {
                long updateTime = System.currentTimeMillis();
                storeConfig.setLastModified(updateTime);
                this.configureOptions.setStoreConfig(storeConfig);
                this.configureOptions.setLastModified(updateTime);
                this.persistOptions();
            }
        }
        catch (Exception e) {
            throw new DataStoreException(e);
        }
    }

    /**
     * <p>Upgrade the configuration store for use with this release.</p>
     *
     * @param oldConfigureStoreRelease the release of the configuration store
     *
     * @throws DataStoreException On occasion, configuration stores may need
     *                            to be migrated from one format to another.
     */
    @Override
    public void upgrade(String oldConfigureStoreRelease) throws DataStoreException {
    }

    /**
     * <p>Register a backup store into the configuration store</p>
     *
     * @param backupStore a backup store to register
     *
     * @throws DataStoreException On failure to properly register the backup
     *                            store
     */
    @Override
    public void registerBackupStore(DataStoreBackupStoreInfo backupStore) throws DataStoreException {
    }

    /**
     * <p>Unregister a backup store from the configuration store.</p>
     *
     * @param backupStore a backup store to unregister
     *
     * @throws DataStoreException On failure to properly unregister or locate
     *                            the backup store
     */
    @Override
    public void unregisterBackupStore(DataStoreBackupStoreInfo backupStore) throws DataStoreException {
    }

    /**
     * <p>Update one or more backup stores in the configuration store</p>
     *
     * @param backupStores list of backup stores to update
     *
     * @throws DataStoreException On failure to properly update the backup
     *                            store
     */
    @Override
    public void updateBackupStore(DataStoreBackupStoreInfo... backupStores) throws DataStoreException {
    }

    /**
     * <p>Return the backup info for a specific named backup store.
     * Not supported by this store; always null.</p>
     *
     * @param name a name of a registered backup store
     *
     * @return the backup store
     *
     * @throws DataStoreException On failure to properly locate the backup
     *                            store
     */
    @Override
    public DataStoreBackupStoreInfo getBackupStoreByName(String name) throws DataStoreException {
        return null;
    }

    /**
     * <p>Return the list of backup stores. Not supported by this store;
     * always null.</p>
     *
     * @return list of backup store information
     *
     * @throws DataStoreException On failure to list the backup stores
     */
    @Override
    public List<DataStoreBackupStoreInfo> listBackupStores() throws DataStoreException {
        return null;
    }

    /**
     * <p>Whether the data store is bigdata only. Always false for this
     * store.</p>
     *
     * @return true if the machine is only storing bigdata
     *
     * @throws DataStoreException On failure to query configuration
     */
    @Override
    public boolean isBigdataOnly() throws DataStoreException {
        return false;
    }

    /**
     * <p>The store is configured when both the local configuration and the
     * configure options are present.</p>
     *
     * @return true if the machine is sucessfully configured
     *
     * @throws DataStoreException On failure to query configuration
     */
    @Override
    public boolean isConfigured() throws DataStoreException {
        return this.localConfiguration != null && this.configureOptions != null;
    }

    /**
     * <p>Verify that the store is configured, marked as registered and
     * holds the owning system's admin information.</p>
     *
     * @param dataStoreName    name of the data store
     * @param owningSystemType type of the owning system
     *
     * @return true if the store is registered
     *
     * @throws DataStoreException On failure to query configuration
     */
    @Override
    public boolean isRegistered(String dataStoreName, String owningSystemType) throws DataStoreException {
        if(!this.isConfigured())
            return false;

        DataStoreLocalConfiguration.LocalStoreConfigForObjectStore localStore = this.localConfiguration.getObjectStore();

        if(localStore == null || !localStore.getDatastoreIsRegistered())
            return false;
           
        ObjectStoreConfiguration storeConfig = configureOptions.getStoreConfig();

        // check for not null. if conditions apply, "not registered" 
        if(storeConfig.getOwningSysAdminUrl() == null ||
            storeConfig.getOwningSysAdminUser() == null ||
            storeConfig.getOwningSysAdminPassword() == null ||
            storeConfig.getOwningSysAdminMachines() == null)
        {
            return false;
        }
        // for an object store, that is all we need to check
        return true;
    }

    /**
     * <p>Return when this configuration store was last modified.</p>
     *
     * @return the last modified date of the store
     * @throws DataStoreException On failure to query configuration
     */
    public Long getLastModified() throws DataStoreException {
        checkConfigured();
        return this.configureOptions.getLastModified();           
    }

    /**
     * <p>Update the runtime status of a DataStoreMachine instance.</p>
     *
     * @param storeName   name of the data store
     * @param machineName unique identifier for the data store machine within
     *                    the data store
     * @param status      status of the data store machine
     *
     * @throws DataStoreException On failure to set the status
     */
    @Override
    public void updateDataStoreMachineStatus(String storeName, String machineName, DataStoreMachineStatus status) throws DataStoreException {
    }

    /**
     * <p>Store the logging configuration.</p>
     *
     * @param storeName name of the data store
     * @param logConfig the configuration object to store
     *
     * @throws DataStoreException On failure to generate the configuration
     */
    @Override
    public void putLogConfig(String storeName, LogConfig logConfig) throws DataStoreException {
    }

    /**
     * <p>Returns the current logging configuration.</p>
     *
     * @param storeName name of the data store
     *
     * @return LogConfig
     *
     * @throws DataStoreException On failure to generate the configuration
     */
    @Override
    public LogConfig getLogConfig(String storeName) throws DataStoreException {
        return null;
    }

    /**
     * <p>Return the configuration that relates to this data store.</p>
     *
     * @return the configuration that relates to this store
     *
     * @throws DataStoreException On failure to return the configuration
     */
    public ObjectStoreConfiguration getStoreConfiguration() throws DataStoreException {
        return this.configureOptions != null?this.configureOptions.getStoreConfig():null;
    }

    /**
     * <p>Force a refresh of whatever stores that might match the store type
     * in the configuration.</p>
     *
     * @throws DataStoreException On failure to refresh
     */
    @Override
    public void refreshOfflineConfigurations() throws DataStoreException {
    }

    /**
     * <p>Regardless of how this logger is reached, be sure that we use the
     * ADMIN logger level initialization.</p>
     *
     * @return logger an logger instance for ADMIN objectStoreManager information
     */
    protected Logger _getAdminLogger() {
        return DataStoreLogHelper.getAdminLogger();
    }

    /**
     * Throws a DataStoreException if the data store is not fully configured.
     *
     * @throws DataStoreException if the data store is not fully configured
     */
    private void checkConfigured() throws DataStoreException {
        if(this.configureOptions == null || this.localConfiguration == null) {
            throw new DataStoreException(DataStoreLogCode.OBJS_NODE_NOT_CONFIGURED);
        }
    }
    
    // writes the options to the config file, stamping a missing or negative modification time first
    private void persistOptions() throws Exception {
        if(this.configureOptions.getLastModified() == null || this.configureOptions.getLastModified().longValue() < 0L) {
            this.configureOptions.setLastModified(System.currentTimeMillis());
        }

        ObjectStoreConfigureOptions.writeToFile(this.configureOptions, this.configFilePath);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        char[] chars = "".toCharArray();

        for(int count = 0; count < chars.length; ++count) {
            // each char is masked with 47 and a position-dependent key
            char cc = (char) (chars[count] ^ 47);
            switch(count % 7) {
                case 0:
                    chars[count] = (char)('r' ^ cc);
                    break;
                case 1:
                    chars[count] = (char)('?' ^ cc);
                    break;
                case 2:
                    chars[count] = (char)('(' ^ cc);
                    break;
                case 3:
                    chars[count] = (char)('P' ^ cc);
                    break;
                case 4:
                    chars[count] = (char)('$' ^ cc);
                    break;
                case 5:
                    chars[count] = (char)('f' ^ cc);
                    break;
                default:
                    chars[count] = (char)('2' ^ cc);
            }
        }

        CONFIG_FILE_NAME = (new String(chars)).intern();
    }
}
