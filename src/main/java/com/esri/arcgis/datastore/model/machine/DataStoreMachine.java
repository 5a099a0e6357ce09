package com.esri.arcgis.datastore.model.machine;

import com.esri.arcgis.datastore.common.DataStoreException;
import com.esri.arcgis.datastore.common.DataStoreLogCode;
import com.esri.arcgis.datastore.model.backup.DBBackup;
import com.esri.arcgis.datastore.model.configstore.DataStoreConfigStore;
import com.esri.arcgis.datastore.model.configstore.DataStoreConfigStoreFactory;
import com.esri.arcgis.datastore.model.configstore.DataStoreConfigStoreUtil;
import com.esri.arcgis.datastore.model.configstore.DataStoreLocalConfiguration;
import com.esri.arcgis.datastore.model.configstore.SiteStoreConnection;
import com.esri.arcgis.datastore.model.dbms.DBConnection;
import com.esri.arcgis.datastore.model.dbms.DBInstancePG;
import com.esri.arcgis.datastore.model.logging.DataStoreLogHelper;
import com.esri.arcgis.datastore.model.logging.LogManager;
import com.esri.arcgis.datastore.model.machine.DataStoreMachineConfiguration.StoreMachineRole;
import com.esri.arcgis.datastore.model.store.DataStoreConfiguration;
import com.esri.arcgis.datastore.util.AdminUtil;
import com.esri.arcgis.datastore.util.SystemManagerUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.util.IPUtil;

import java.io.File;

/**
 * Manages the local instance of PostgreSQL for the running data store machine.
 */
public class DataStoreMachine
{
	//Private fields
	private DBInstancePG dbInstance = null;
	private DataStoreMachineConfiguration machineConfig = null;

	private Logger logger = _getAdminLogger();
	
	//Constructors
	public DataStoreMachine() throws DataStoreException
	{
		//Initialize the DataStore Config Store
		_getDataStoreConfigStore();

		//Initialize DBInstance
		dbInstance = _DBInstancePG();
	}
	public DataStoreMachine(DataStoreMachineConfiguration configuration) throws DataStoreException
	{
		//Initialize the DataStore Config Store
		_getDataStoreConfigStore();

		//Initialize the DBInstance
		dbInstance = _DBInstancePG();

		//Set the machineConfig
		machineConfig = configuration;
	}

	//Public methods
	//Properties
	public Boolean isConfigured()
	{
		return dbInstance.isConfigured();
	}
	public Boolean healthcheckStatus() throws DataStoreException
	{
		//Always reports healthy
		return true;
	}

	//Configure
	public void configure() throws DataStoreException
	{
		configure(false);
	}
	public void configureForRestore() throws DataStoreException
	{
		configure(true);
	}
	private void configure(boolean isConfigureForRestore) throws DataStoreException
	{
		//Check if already configured
		if (isConfigured()) {
			return;
		}

		//Make sure the machine configuration has been retrieved
		if (machineConfig == null) {
			getMachineConfiguration(false);
		}

		//Disable healthcheck
		try {
			_setHealthcheckIsEnabled(false);
		}
		catch (Exception exception) { }

		//Call the appropriate configure method based on the role
		StoreMachineRole role = machineConfig.getRole();
		try {
			if (role.equals(StoreMachineRole.PRIMARY)) {
				configurePrimary(isConfigureForRestore);
			}
			else if (role.equals(StoreMachineRole.STANDBY)) {
				configureStandby();
			}
			else
			{
				completeConfiguration();
			}
		}
		catch (Exception exception) {
			throw exception;
		}
	}
	private void configurePrimary(boolean isConfigureForRestore) throws DataStoreException
	{
		//Initialize and configure the DBInstance
		try {
			setStatus(DataStoreMachineStatus.Configuring);
			dbInstance.configurePrimary();
			setStatus(DataStoreMachineStatus.Configured);
		}
		catch(DataStoreException exception) {
			setStatus(DataStoreMachineStatus.ConfigureFailed);
			throw exception;
		}

		//Backup - but don't throw on error
		//  - Only backup if this is not a restore of an existing data store 
		if (!isConfigureForRestore) {
			try {
				dbInstance.backup(DBBackup.BACKUP_MODE_SCHEDULED);
			} 
			catch(DataStoreException exception) {
				logger.debug(exception.getMessage());
			}
		}
	}
	private void configureStandby() throws DataStoreException
	{
		waitForPrimary();

		//Initialize and configure the DBInstance
		try {
			setStatus(DataStoreMachineStatus.Configuring);
			dbInstance.configureStandby();
			setStatus(DataStoreMachineStatus.Configured);
		}
		catch(DataStoreException exception) {
			setStatus(DataStoreMachineStatus.ConfigureFailed);
			throw exception;
		}
	}
	private void completeConfiguration() throws DataStoreException
	{
	}

	public void prestart() throws DataStoreException
	{
		//Start the local database instance only.  No status updates are made, and the 
		// healthcheck is not enabled.
		dbInstance.start();
	}
	public void start() throws DataStoreException
	{
		//Make sure the machine configuration has been retrieved
		if (machineConfig == null) {
			getMachineConfiguration(false);
		}

		//Check if start is allowed
		if (!canStart()) {
			throw new DataStoreException(DataStoreLogCode.DATASTORE_MACHINE_START_NOT_ALLOWED, machineConfig.getStoreMachineName(), machineConfig.getStatus());
		}

		//Start
		try {
			setStatus(DataStoreMachineStatus.Starting);
			dbInstance.start();
			try { _setHealthcheckIsEnabled(true); } catch (Exception exception) { }
			setStatus(DataStoreMachineStatus.Started);
		}
		catch (DataStoreException exception) {
			setStatus(DataStoreMachineStatus.StartFailed);
			throw exception;
		}
	}
	public void stop(boolean forceStop) throws DataStoreException
	{
		//Make sure the machine configuration has been retrieved
		if (machineConfig == null) {
			try { getMachineConfiguration(false); } catch (Exception exception) { }
		}

		//Stop
		//  - Purposefully use a try block here to make sure the stop is still executed
		try {
			if (isConfigured()) {
				setStatus(DataStoreMachineStatus.Stopped);
			} 
		} 
		catch (Exception exception) {
			logger.log(Level.WARNING, DataStoreLogCode.CONFIGSTORE_UPDATE_FAILED, exception);
		}

		try { _setHealthcheckIsEnabled(false); } catch (Exception exception) { }

		try {
			dbInstance.stop(forceStop);
		}
		catch (Exception exception) {
			logger.log(Level.WARNING, DataStoreLogCode.ADMINDB_INSTANCE_STOP_FAILED, exception);
		}
	}

	//Uninstall methods
	public void uninstall() throws DataStoreException
	{
		uninstall(false);
	}
	public void uninstall(boolean unRegisterMachine) throws DataStoreException
	{		
		//Make sure the machine configuration has been retrieved
		if (machineConfig == null) {
			try { getMachineConfiguration(false); } catch (Exception exception) { }
		}

		//Get the local configuration
		DataStoreLocalConfiguration localConfig = DataStoreConfigStoreFactory.getDataStoreLocalConfiguration();
		String dataStoreName = localConfig.getDataStoreName();
		String machineName = localConfig.getDataStoreMachineName();

		//Check if this the last active machine
		boolean isLastMachine = false;
		try {
			isLastMachine = true;
			for (DataStoreMachineConfiguration remoteMachine : _getDataStoreConfigStore().listDataStoreMachines(dataStoreName)) {
				if (remoteMachine.getStoreMachineName().equals(machineName)) {
					continue;
				}

				isLastMachine = false;
				break;
			}
		}
		catch (DataStoreException noMachinesOnSite) {}

		//Update machine status, last known status
		DataStoreMachineStatus machineStatus = DataStoreMachineStatus.Uninstalled;
		if (unRegisterMachine) {
			machineStatus = DataStoreMachineStatus.Deleting;
		}
		try {
			setStatus(machineStatus);
		} 
		catch (Exception exception) {
			logger.log(Level.WARNING, DataStoreLogCode.CONFIGSTORE_UPDATE_FAILED, exception);
		}

		try {
			localConfig.setDataStoreMachineLastKnownStatus(machineStatus);
			DataStoreConfigStoreFactory.writeDataStoreLocalConfigToDisk(localConfig);
		} 
		catch (Exception exception) {
			logger.log(Level.WARNING, DataStoreLogCode.CONFIGSTORE_UPDATE_FAILED, exception);
		}

		//Unregister from the cloudStore
		if (unRegisterMachine) {
			try {
				_getDataStoreConfigStore().unRegisterDataStoreMachine(dataStoreName, machineName);
			} 
			catch (Exception exception) {
				logger.log(Level.WARNING, DataStoreLogCode.CONFIGSTORE_UPDATE_FAILED, exception);
			}
		}

		//Get the storeKey
		String storeKey = null;
		try {
			storeKey = _getDataStoreConfigStore().getDataStoreConfig(dataStoreName).getStoreKey(); 
		}
		catch (Exception exception) {}

		//Force stop the database instance
		try { stop(true); } catch (Exception exception) { }

		//Unstamp the data store directories
		try {
			File[] dataStoreDirectories = null;
			if (isLastMachine) {
				dataStoreDirectories = DataStoreConfigStoreFactory.getDataStoreDirectories(true);
			}
			else {
				dataStoreDirectories = DataStoreConfigStoreFactory.getDataStoreDirectories(false);
			}
			SystemManagerUtil.unstampDataStoreDirectories(storeKey, dataStoreDirectories);
		}
		catch (Exception exception) {
			logger.log(Level.WARNING, DataStoreLogCode.CONFIGSTORE_UPDATE_FAILED, exception);
		}
	}
	public void restart() throws DataStoreException
	{
		//Stop and start
		//  - The stop does not throw on a failed database stop
		stop(false);
		start();
	}

	//Status methods
	public DataStoreMachineStatus getStatus()
	{
		DataStoreMachineStatus dataStoreMachineStatus = DataStoreMachineStatus.Unknown;

		DataStoreConfigStore configStore = null;
		DataStoreMachineConfiguration dataStoreMachineConfiguration = null;
		
		try {
			configStore = _getDataStoreConfigStore();
			dataStoreMachineConfiguration = configStore.getDataStoreMachine(configStore.getLocalConfiguration().getDataStoreName(), configStore.getLocalConfiguration().getDataStoreMachineName());
		}
		catch (Exception ex) { }
		finally {
			if (null == dataStoreMachineConfiguration) {
				try {
					//Unable to retrieve the status from configStore, so get the last known status from the local configStore
					dataStoreMachineStatus = configStore.getLocalConfiguration().getDataStoreMachineLastKnownStatus();
				}
				catch (Exception ex) { }
			}
			else {
				dataStoreMachineStatus = dataStoreMachineConfiguration.getStatus();
			}
		}
		
		return dataStoreMachineStatus;
	}
	public void setStatus(DataStoreMachineStatus dataStoreMachineStatus) throws DataStoreException
	{
		//Some status changes are not allowed given the current state
		DataStoreConfigStore configStore = _getDataStoreConfigStore(); 
		if (isStatusChangeAllowed(configStore, dataStoreMachineStatus) == false){
			return;
		}

		try {
			String storeName = configStore.getLocalConfiguration().getDataStoreName();
			String machineName = configStore.getLocalConfiguration().getDataStoreMachineName();
			configStore.updateDataStoreMachineStatus(storeName , machineName, dataStoreMachineStatus);
		} 
		catch (DataStoreException exception) {
			//The configStore may not be available yet - do not write to store
		}
	}

	//Wait for primary
	public void waitForPrimary(DataStoreMachineConfiguration primaryMachine) throws DataStoreException
	{
		try {
			//Poll the status of the primary machine whenever the configstore passes its health check
			int retryWait = _getRetryInterval();
			int retryCount = _getMaxRetry();
			int attemptNum = 0;
			while(true) {
				if (_healthcheckConfigStore(true)) {

					//Check the current state of the primary machine and throw if the status becomes defunct.
					//  - Wrap within another try-catch to continue to retry on error
					DataStoreMachineStatus dataStoreStatus = null;
					try {
						DataStoreConfigStore cloudStore = _getDataStoreConfigStore();

						//Get the latest configuration of the primary machine from the configstore
						DataStoreMachineConfiguration latestPrimaryMachine = cloudStore.getDataStoreMachine(primaryMachine.getStoreName(), primaryMachine.getStoreMachineName());
						dataStoreStatus = latestPrimaryMachine.getStatus();

						if (dataStoreStatus.equals(DataStoreMachineStatus.Started)) {
							return;
						}
						if (dataStoreStatus.isDefunct()) {
							throw new DataStoreException(DataStoreLogCode.DATASTORE_MACHINE_PRIMARY_IS_UNAVAILABLE);
						}
					}
					catch(Exception podSoDemotedOrDisabled) {
						if (dataStoreStatus != null && dataStoreStatus.isDefunct()) {
							throw podSoDemotedOrDisabled;
						}
						logger.log(Level.WARNING, DataStoreLogCode.DATASTORE_MACHINE_PRIMARY_IS_UNAVAILABLE, new String[] { podSoDemotedOrDisabled.getMessage() });
					}
				}

				//Only retry x number of times before throwing an exception
				if (attemptNum++ > retryCount) {
					throw new DataStoreException(DataStoreLogCode.DATASTORE_MACHINE_WAIT_FOR_PRIMARY_TIMEOUT);
				}

				Thread.sleep(retryWait);
			}
		}
		catch (DataStoreException exception) {
			throw exception;
		}
		catch (Exception exception) {
			throw new DataStoreException(DataStoreLogCode.DATASTORE_MACHINE_WAIT_FOR_PRIMARY_FAILED, exception);
		}
	}
	public void waitForPrimary() throws DataStoreException
	{
		try {
			//Poll the status of the primary machine whenever the configstore passes its health check
			int retryWait = _getRetryInterval();
			int retryCount = _getMaxRetry();
			int attemptNum = 0;
			while(true) {
				if (_healthcheckConfigStore(true)) {

					//Check the current state of the primary machine and throw if the status becomes defunct.
					//  - Wrap within another try-catch to continue to retry on error
					DataStoreMachineStatus dataStoreMachineStatus = null;
					try {
						//Get the primary machine
						DataStoreMachineConfiguration latestPrimaryMachine = _getPrimaryDataStoreMachine();
						dataStoreMachineStatus = latestPrimaryMachine.getStatus();

						if (dataStoreMachineStatus.equals(DataStoreMachineStatus.Started)) {
							return;
						}
						if (dataStoreMachineStatus.isDefunct()) {
							throw new DataStoreException(DataStoreLogCode.DATASTORE_MACHINE_PRIMARY_IS_UNAVAILABLE);
						}
					}
					catch(Exception podSoDemotedOrDisabled) {
						if (dataStoreMachineStatus != null && dataStoreMachineStatus.isDefunct()) {
							throw podSoDemotedOrDisabled;
						}
						logger.log(Level.WARNING, DataStoreLogCode.DATASTORE_MACHINE_PRIMARY_IS_UNAVAILABLE, new String[] { podSoDemotedOrDisabled.getMessage() });
					}
				}

				//Only retry x number of times before throwing an exception
				if (attemptNum++ > retryCount) {
					throw new DataStoreException(DataStoreLogCode.DATASTORE_MACHINE_WAIT_FOR_PRIMARY_TIMEOUT);
				}

				Thread.sleep(retryWait);
			}
		}
		catch (DataStoreException exception) {
			throw exception;
		}
		catch (Exception exception) {
			throw new DataStoreException(DataStoreLogCode.DATASTORE_MACHINE_WAIT_FOR_PRIMARY_FAILED, exception);
		}
	}

	//Promote and demote standby
	public void changeMachineRole(StoreMachineRole expectedMachineRole, DataStoreMachineConfiguration expectedPrimaryMachine) throws DataStoreException
	{
		DataStoreMachineConfiguration dataStoreMachine = null;
		try {
			DataStoreLocalConfiguration localConfig = DataStoreConfigStoreFactory.getDataStoreLocalConfiguration();

			//The expected role cannot be unbound and the current role cannot be unbound
			if (expectedMachineRole.equals(StoreMachineRole.UNBOUND)) {
				throw new DataStoreException(DataStoreLogCode.DATASTORE_MACHINE_INVALID_ROLE, expectedMachineRole);
			}
			
			//Only role changes between standby and primary are supported
			StoreMachineRole currentMachineRole = localConfig.getReplicationRole();
			if (currentMachineRole.equals(StoreMachineRole.UNBOUND)) {
				throw new DataStoreException(DataStoreLogCode.DATASTORE_MACHINE_INVALID_ROLE, currentMachineRole);
			}
			else if (expectedMachineRole == null || !expectedMachineRole.equals(StoreMachineRole.PRIMARY) && !expectedMachineRole.equals(StoreMachineRole.STANDBY)) {
				throw new DataStoreException(DataStoreLogCode.DATASTORE_MACHINE_INVALID_ROLE, expectedMachineRole);
			}
			else if (currentMachineRole == null || !currentMachineRole.equals(StoreMachineRole.PRIMARY) && !currentMachineRole.equals(StoreMachineRole.STANDBY)) {
				throw new DataStoreException(DataStoreLogCode.DATASTORE_MACHINE_INVALID_ROLE, currentMachineRole);
			}
			
			//Disable the healthcheck
			//  - It is reenabled by start()
			try { _setHealthcheckIsEnabled(false); } catch (Exception exception) {}
			
			//Update the DBUrl in the siteStore connection.json using the expectedPrimaryMachine
			//  - The local address is used if the expected primary is this machine
			updateDbUrl(expectedPrimaryMachine);
			
			//Record the role change in the last known status
			try {
				if (DataStoreConfigStoreFactory.hasLocalConfigChanged()) {
					localConfig = DataStoreConfigStoreFactory.getDataStoreLocalConfiguration();
				}
				localConfig.setDataStoreMachineLastKnownStatus(DataStoreMachineStatus.ChangeRoleStarting);
				DataStoreConfigStoreFactory.writeDataStoreLocalConfigToDisk(localConfig);
			}
			catch (Exception exception) {}

			try {
				if (expectedMachineRole.equals(StoreMachineRole.PRIMARY)) {
					dbInstance.changeMachineRole(currentMachineRole, expectedMachineRole, null);
				}
				else if (expectedMachineRole.equals(StoreMachineRole.STANDBY)) {
					//Wait for the other machine to become the new primary
					waitForPrimary(expectedPrimaryMachine);

					dbInstance.changeMachineRole(currentMachineRole, expectedMachineRole, expectedPrimaryMachine);
				}
			}
			catch (Exception exception) {
				throw exception;
			}

			//Update the cloud store 
			//  - Use the machine role that was passed in
			try { 
				DataStoreConfigStore cloudStore = _getDataStoreConfigStore(false);
				dataStoreMachine = cloudStore.getDataStoreMachine(localConfig.getDataStoreName(), localConfig.getDataStoreMachineName());
				dataStoreMachine.setRole(expectedMachineRole);
				cloudStore.updateDataStoreMachine(dataStoreMachine);
				cloudStore = _getDataStoreConfigStore(false); 
			}
			catch (Exception exception) {}
			
			//Set machine status and start
			setStatus(DataStoreMachineStatus.ChangeRoleComplete);
			start();
		}
		catch (DataStoreException exception) {
			setStatus(DataStoreMachineStatus.ChangeRoleFailed);
			throw exception;
		}
		catch (Exception exception) {
			setStatus(DataStoreMachineStatus.ChangeRoleFailed);
			throw new DataStoreException(exception);
		}
	}

	//Failover, retire and fail machines
	public void failover(StoreMachineRole expectedMachineRole, DataStoreMachineConfiguration expectedFailoverMachine) throws DataStoreException
	{
		//Promotes the local instance of PostgreSQL to primary, or waits for the new primary when becoming standby
		try {
			DataStoreConfigStore cloudStorePre = _getDataStoreConfigStore();
			DataStoreLocalConfiguration localConfig = DataStoreConfigStoreFactory.getDataStoreLocalConfiguration();

			//The expected role cannot be unbound and the current role cannot be unbound
			if (expectedMachineRole.equals(StoreMachineRole.UNBOUND)) {
				throw new DataStoreException(DataStoreLogCode.DATASTORE_MACHINE_INVALID_ROLE, expectedMachineRole);
			}
			
			StoreMachineRole currentMachineRole = localConfig.getReplicationRole();
			if (currentMachineRole.equals(StoreMachineRole.UNBOUND)) {
				throw new DataStoreException(DataStoreLogCode.DATASTORE_MACHINE_INVALID_ROLE, currentMachineRole);
			}
			
			//Update the DBUrl in the siteStore connection.json using the expected failover machine
			updateDbUrl(expectedFailoverMachine);

			//Mark the failover as started
			setStatus(DataStoreMachineStatus.FailoverStarting);

			if (expectedMachineRole.equals(StoreMachineRole.PRIMARY)) {
				if (currentMachineRole.equals(StoreMachineRole.STANDBY)) {
					dbInstance.changeMachineRole(currentMachineRole, expectedMachineRole, null);

					//Update local and cloud stores
					try {
						if (DataStoreConfigStoreFactory.hasLocalConfigChanged()) {
							localConfig = DataStoreConfigStoreFactory.getDataStoreLocalConfiguration();
						}
						localConfig.setReplicationRole(StoreMachineRole.PRIMARY);
						DataStoreConfigStoreFactory.writeDataStoreLocalConfigToDisk(localConfig);

						DataStoreMachineConfiguration localMachine = cloudStorePre.getDataStoreMachine(localConfig.getDataStoreName(), localConfig.getDataStoreMachineName());
						localMachine.setRole(StoreMachineRole.PRIMARY);
						cloudStorePre.updateDataStoreMachine(localMachine);
					}
					catch (Exception exception) {}
				}
			}
			else if (expectedMachineRole.equals(StoreMachineRole.STANDBY)) {
				// Wait for the other machine to become the new primary
				waitForPrimary();
			}

			setStatus(DataStoreMachineStatus.FailoverComplete);
			start();
		}
		catch (DataStoreException exception) {
			setStatus(DataStoreMachineStatus.FailoverFailed);
			throw exception;
		}
		catch (Exception exception) {
			setStatus(DataStoreMachineStatus.FailoverFailed);
			throw new DataStoreException(exception);
		}
	}

	//Retire the local machine from the cloudstore
	public void retireFailedMachine(String cloudStoreRole) throws DataStoreException
	{
		DataStoreLocalConfiguration localConfig = DataStoreConfigStoreFactory.getDataStoreLocalConfiguration();
		String dataStoreName = localConfig.getDataStoreName();
		String machineName = localConfig.getDataStoreMachineName();
		DataStoreMachineStatus failedStatus = AdminUtil.assignFailedMachineStatus(localConfig.getDataStoreMachineLastKnownStatus());

		DataStoreConfigStore cloudStore = null;
		try {
			cloudStore = _getDataStoreConfigStore();
			DataStoreMachineConfiguration localMachine = cloudStore.getDataStoreMachine(dataStoreName, machineName);
			localMachine.setRole(StoreMachineRole.UNBOUND);

			localMachine.setStatus(AdminUtil.assignFailedMachineStatus(localMachine.getStatus()));
			cloudStore.updateDataStoreMachine(localMachine);
		}
		catch (Exception exception) {
			try {
				if (DataStoreConfigStoreFactory.hasLocalConfigChanged()) {
					localConfig = DataStoreConfigStoreFactory.getDataStoreLocalConfiguration();
				}
				localConfig.setReplicationRole(StoreMachineRole.UNBOUND);
				localConfig.setDataStoreMachineLastKnownStatus(failedStatus);
				DataStoreConfigStoreFactory.writeDataStoreLocalConfigToDisk(localConfig);
			}
			catch (Exception localConfigException) {}
		}

		try { _setHealthcheckIsEnabled(false); } catch (Exception  exception) {}
		try {
			dbInstance.stop();
		}
		catch (Exception exception) {
		}
	}
	public void failLocalMachine(String expectedCloudStoreStatus) throws DataStoreException
	{
		DataStoreLocalConfiguration localConfig = DataStoreConfigStoreFactory.getDataStoreLocalConfiguration();
		String dataStoreName = localConfig.getDataStoreName();
		String machineName = localConfig.getDataStoreMachineName();
		DataStoreMachineStatus failedStatus = AdminUtil.assignFailedMachineStatus(localConfig.getDataStoreMachineLastKnownStatus());

		DataStoreConfigStore cloudStore = null;
		try {
			// Default cloud store
			cloudStore = _getDataStoreConfigStore();
			DataStoreMachineConfiguration localMachine = cloudStore.getDataStoreMachine(dataStoreName, machineName);

			localMachine.setStatus(failedStatus);
			cloudStore.updateDataStoreMachine(localMachine);
		}
		catch (Exception exception) {
			try {
				if (DataStoreConfigStoreFactory.hasLocalConfigChanged()) {
					localConfig = DataStoreConfigStoreFactory.getDataStoreLocalConfiguration();
				}
				localConfig.setDataStoreMachineLastKnownStatus(failedStatus);
				DataStoreConfigStoreFactory.writeDataStoreLocalConfigToDisk(localConfig);
			}
			catch (Exception localConfigException) {}
		}

		try { _setHealthcheckIsEnabled(false); } catch (Exception exception) {}
		try {
			dbInstance.stop();
		}
		catch (Exception exception) {
		}
	}

	//Backup not implemented
	public void backup() throws DataStoreException
	{
	}

	//Maintenance methods
	public void maintenance() throws DataStoreException
	{
		int logDays = 31;
		int tempFileHours = 2;
		int bakSetsCount = 2;
		try {
			DataStoreConfigStore dataStoreConfigStore = _getDataStoreConfigStore();
			DataStoreConfiguration dataStoreConfig = dataStoreConfigStore.getDataStoreConfig(dataStoreConfigStore.getLocalConfiguration().getDataStoreName());

			logDays = dataStoreConfig.getLogRetainDays();
			bakSetsCount = dataStoreConfig.getBackupRetainDays();
		}
		catch (Exception exception) { }

		try {
			//Set the maximum age of the log files based on the global log configuration
			logDays = LogManager.getLogConfig().getMaxLogFileAge();
		} 
		catch (Exception  exception) { }

		//Call the maintenance method with the values set by the data store configuration
		maintenance(logDays, tempFileHours, bakSetsCount);
	}
	public void maintenance(int logDays, int tempFileHours, int bakSetsCount) throws DataStoreException
	{
		try {
			//The last argument is the number of backup sets to retain
			dbInstance.maintenance(logDays, tempFileHours, bakSetsCount);
		}
		catch (Exception  exception) {
		}
	}	

	public void recovery() throws DataStoreException
	{
		//Make sure the machine configuration has been retrieved
		try {
			if (machineConfig == null) {
				getMachineConfiguration(false);
			}	
		}
		catch(DataStoreException exception) { 
			throw exception;
		}

		//Check if recovery is allowed
		if (canRecover() == false) {
			return;
		}

		//recover
		try {
			dbInstance.recover();
		}
		catch(DataStoreException exception) {
			throw exception;
		}
	}

	//Private methods
	//Status checks
	private Boolean canStart(){
		DataStoreMachineStatus dataStoreMachineStatus = DataStoreMachineStatus.Unknown;

		dataStoreMachineStatus = getStatus();
		if (dataStoreMachineStatus.equals(DataStoreMachineStatus.Unknown) ||
			dataStoreMachineStatus.equals(DataStoreMachineStatus.Unconfigured) ||
			dataStoreMachineStatus.equals(DataStoreMachineStatus.Configuring) ||
			dataStoreMachineStatus.equals(DataStoreMachineStatus.ConfigureFailed) ||
			dataStoreMachineStatus.equals(DataStoreMachineStatus.Deleting) ||
			dataStoreMachineStatus.equals(DataStoreMachineStatus.DeleteFailed)) {
			return false;
		}
		return true;
	}
	private Boolean alwaysTrue()
	{
		return true;
	}
	private Boolean canRecover()
	{
		DataStoreMachineStatus dataStoreMachineStatus = DataStoreMachineStatus.Unknown;

		dataStoreMachineStatus = getStatus();
		if (dataStoreMachineStatus.equals(DataStoreMachineStatus.Deleting) ||
			dataStoreMachineStatus.equals(DataStoreMachineStatus.DeleteFailed)) {
			return false;
		}
		return true;
	}
	
	//Get configuration
	//  - Should only use this method to retrieve the machine configuration since it causes caching
	private DataStoreMachineConfiguration getMachineConfiguration(Boolean useCache) throws DataStoreException
	{
		//Determine whether to get freshly from the store or from the cache
		if (useCache == true) {
			if (machineConfig != null) {
				return machineConfig;
			}
		}

		//Get the local config
		DataStoreMachineConfiguration dataStoreMachineConfiguration = null;
		
		DataStoreLocalConfiguration localConfig = DataStoreConfigStoreFactory.getDataStoreLocalConfiguration();
		try {
			DataStoreConfigStore configStore = _getDataStoreConfigStore();
			dataStoreMachineConfiguration = configStore.getDataStoreMachine(localConfig.getDataStoreName(), localConfig.getDataStoreMachineName());
		}
		catch (Exception ex) { }
		finally {
			//If it is null, use a machine configuration based on the local config
			if (dataStoreMachineConfiguration == null) {
				dataStoreMachineConfiguration = new DataStoreMachineConfiguration();
				dataStoreMachineConfiguration.setStoreName(localConfig.getDataStoreName());
				dataStoreMachineConfiguration.setStoreMachineName(localConfig.getDataStoreMachineName());
				dataStoreMachineConfiguration.setPGPort(localConfig.getDBPort());
				dataStoreMachineConfiguration.setRole(localConfig.getReplicationRole());

				try {
					String machineAddress = IPUtil.getFQLocalHost();
					dataStoreMachineConfiguration.setMachineAddress(machineAddress);
				}
				catch (Exception exception) {
				}
			}
		}

		//Set the cache
		machineConfig = dataStoreMachineConfiguration;
		
		//Return the data store machine configuration
		return dataStoreMachineConfiguration;
	}
	private Boolean isStatusChangeAllowed(DataStoreConfigStore dataStoreConfigStore, DataStoreMachineStatus dataStoreMachineStatus){
		DataStoreMachineStatus statusCurrent = getStatus();
		if (statusCurrent.isFailed()) {
			
			//Exceptions when current status is failed:
			//  - Configure - If current configure failed we must be able to set status back to Configuring
			//	- Restore - If current restore fail we must be able to set status back to Restoring
			//	- Upgrade - If current upgradefailed we must be able to set status back to Upgrading and Recovering
			if (statusCurrent.equals(DataStoreMachineStatus.DeleteFailed) && 
					dataStoreMachineStatus.equals(DataStoreMachineStatus.Deleting) == false) {
				return false;
			}

			if (statusCurrent.equals(DataStoreMachineStatus.ConfigureFailed) && 
					dataStoreMachineStatus.equals(DataStoreMachineStatus.Configuring) == false &&
					dataStoreMachineStatus.isDefunct() == false ) {
				return false;
			}

			if (statusCurrent.equals(DataStoreMachineStatus.RestoreFailed) && 
					dataStoreMachineStatus.equals(DataStoreMachineStatus.Restoring) == false &&
					dataStoreMachineStatus.isDefunct() == false) {
				return false;
			}

			if (statusCurrent.equals(DataStoreMachineStatus.RecoveryFailed) && 
					dataStoreMachineStatus.equals(DataStoreMachineStatus.RecoveryStarting) == false &&
					dataStoreMachineStatus.equals(DataStoreMachineStatus.FailoverStarting) == false &&
					dataStoreMachineStatus.equals(DataStoreMachineStatus.ChangeRoleStarting) == false &&
					dataStoreMachineStatus.isDefunct() == false) {
				return false;
			}

			if (statusCurrent.equals(DataStoreMachineStatus.FailoverFailed) && 
					dataStoreMachineStatus.equals(DataStoreMachineStatus.FailoverStarting) == false &&
					dataStoreMachineStatus.equals(DataStoreMachineStatus.ChangeRoleStarting) == false &&
					dataStoreMachineStatus.isDefunct() == false) {
				return false;
			}

			if (statusCurrent.equals(DataStoreMachineStatus.ChangeRoleFailed) && 
					dataStoreMachineStatus.equals(DataStoreMachineStatus.ChangeRoleStarting) == false &&
					dataStoreMachineStatus.equals(DataStoreMachineStatus.FailoverStarting) == false &&
					dataStoreMachineStatus.isDefunct() == false) {
				return false;
			}

			if (statusCurrent.equals(DataStoreMachineStatus.UpgradeFailed) && 
					dataStoreMachineStatus.equals(DataStoreMachineStatus.Upgrading) == false &&
					dataStoreMachineStatus.equals(DataStoreMachineStatus.RecoveryStarting) == false &&
					dataStoreMachineStatus.equals(DataStoreMachineStatus.Starting) == false &&
					dataStoreMachineStatus.isDefunct() == false) {
				return false;
			}
			return true;
		}

		if (statusCurrent.equals(DataStoreMachineStatus.Unknown) 
				|| statusCurrent.equals(DataStoreMachineStatus.Unconfigured)) {

			if (dataStoreMachineStatus.equals(DataStoreMachineStatus.Unconfigured) 
					|| dataStoreMachineStatus.equals(DataStoreMachineStatus.Configuring)
					|| dataStoreMachineStatus.equals(DataStoreMachineStatus.Deleting)) {
				return true;
			}

			return false;
		}

		if (statusCurrent.equals(DataStoreMachineStatus.Deleting)) {
			return false;
		}
		
		//When upgrading, only the upgrade result, recovery start and delete are allowed
		if (statusCurrent.equals(DataStoreMachineStatus.Upgrading)) {
			if (dataStoreMachineStatus.equals(DataStoreMachineStatus.Upgraded) == false &&
					dataStoreMachineStatus.equals(DataStoreMachineStatus.UpgradeFailed) == false &&
					dataStoreMachineStatus.equals(DataStoreMachineStatus.RecoveryStarting) == false &&
					dataStoreMachineStatus.equals(DataStoreMachineStatus.Deleting) == false) {
				return false;
			}

			return true;
		}		
		return true;
	}
	
	//Misc.
	private void updateDbUrl(DataStoreMachineConfiguration stagedServer) throws DataStoreException
	{
		try {
			DataStoreLocalConfiguration localConfig = DataStoreConfigStoreFactory.getDataStoreLocalConfiguration();
			SiteStoreConnection siteStoreConnection = DataStoreConfigStoreFactory.getSiteStoreConnection();
			
			String dbUrl = null; 
			String serverAddress = null;
			
			int port = siteStoreConnection.getPort();
			String databaseName = siteStoreConnection.getDatabase();
			
			if (stagedServer.getStoreMachineName().equals(localConfig.getDataStoreMachineName())) {
				port = localConfig.getDBPort();
				serverAddress = "";
			}
			else {
				serverAddress = stagedServer.getMachineAddress();
			}
			
			
			if (serverAddress.equalsIgnoreCase("")) {
				dbUrl = DBConnection.getLocalDbUrl(databaseName, port);
			}
			else {
				dbUrl = DBConnection.getRemoteDbUrl(serverAddress, databaseName, port);
			}
							
			//Update and write the siteStore connection
			siteStoreConnection.setConnectionString(dbUrl);
			DataStoreConfigStoreFactory.writeSiteStoreConnectionToDisk(siteStoreConnection);
		}
		catch(DataStoreException exception) { 
			throw exception;
		}
		catch (Exception exception) {
			throw new DataStoreException(exception);
		}
	}

	//Overridable helpers used by the healthcheck and system commands
	protected Logger _getAdminLogger()
	{
		return DataStoreLogHelper.getAdminLogger();
	}
	protected DBInstancePG _DBInstancePG()
	{
		return new DBInstancePG();
	}
	protected DataStoreConfigStore _getDataStoreConfigStore() throws DataStoreException
	{
		return DataStoreConfigStoreFactory.getDataStoreConfigStore();
	}
	protected DataStoreConfigStore _getDataStoreConfigStore(boolean fromCache) throws DataStoreException
	{
		return DataStoreConfigStoreFactory.getDataStoreConfigStore(fromCache);
	}
	protected DataStoreMachineConfiguration _getPrimaryDataStoreMachine() throws DataStoreException
	{
		return DataStoreConfigStoreUtil.getPrimaryDataStoreMachine();
	}
	protected boolean _getHealthcheckIsEnabled()
	{
		return DataStoreConfigStoreUtil.getHealthcheckIsEnabled();
	}
	protected void _setHealthcheckIsEnabled(boolean healthcheckStatus) throws DataStoreException
	{
		DataStoreConfigStoreUtil.setHealthcheckIsEnabled(healthcheckStatus);
	}
	protected boolean _healthcheckConfigStore(boolean ignoreDisabledHealthcheckMode)
	{
		return DataStoreConfigStoreUtil.healthcheckConfigStore(ignoreDisabledHealthcheckMode);
	}
	protected int _getRetryInterval()
	{
		return 2000; //Poll interval in milliseconds
	}
	protected int _getMaxRetry()
	{
		return 300; //Maximum number of polls
	}
}
