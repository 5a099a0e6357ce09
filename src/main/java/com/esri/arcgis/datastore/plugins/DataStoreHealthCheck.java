package com.esri.arcgis.datastore.plugins;

import com.esri.arcgis.datastore.client.DataStoreAdminClient;
import com.esri.arcgis.datastore.client.ReconfigStandbyRequest;
import com.esri.arcgis.datastore.common.AdminProperties;
import com.esri.arcgis.datastore.common.DataStoreCommon;
import com.esri.arcgis.datastore.common.DataStoreException;
import com.esri.arcgis.datastore.common.DataStoreLogCode;
import com.esri.arcgis.datastore.common.DataStoreMachineStatus;
import com.esri.arcgis.datastore.common.DataStoreSchedule;
import com.esri.arcgis.datastore.common.StoreMachineRole;
import com.esri.arcgis.datastore.model.IAdminManager;
import com.esri.arcgis.datastore.model.configstore.DataStoreConfigStore;
import com.esri.arcgis.datastore.model.configstore.DataStoreConfigStoreFactory;
import com.esri.arcgis.datastore.model.configstore.DataStoreConfigStoreUtil;
import com.esri.arcgis.datastore.model.configstore.DataStoreLocalConfiguration;
import com.esri.arcgis.datastore.model.configstore.RelationalDataStoreConfigStore;
import com.esri.arcgis.datastore.model.configstore.SiteStoreConnection;
import com.esri.arcgis.datastore.model.configstore.SpatiotemporalDataStoreConfigStore;
import com.esri.arcgis.datastore.model.configstore.TileCacheDataStoreConfigStore;
import com.esri.arcgis.datastore.model.couchdb.CouchDBManager;
import com.esri.arcgis.datastore.model.dbms.DataStoreAdminManager;
import com.esri.arcgis.datastore.model.dbms.DataStoreConfiguration;
import com.esri.arcgis.datastore.model.dbms.machine.DataStoreMachineConfiguration;
import com.esri.arcgis.datastore.model.elasticsearch.ElasticsearchManager;
import com.esri.arcgis.datastore.model.logging.DataStoreLogHelper;
import com.esri.arcgis.datastore.util.AdminUtil;
import com.esri.arcgis.datastore.util.DataStoreValidator;
import com.esri.arcgis.datastore.util.HttpUtil;
import com.esri.arcgis.datastore.util.Utilities;
import com.esri.arcgis.datastore.util.WebServerUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPeriodicTask;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPlugin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * This plugin performs health checks for the data stores on the local machine, and will trigger failover if necessary.
 */
public class DataStoreHealthCheck extends NodeAgentPeriodicTask implements NodeAgentPlugin{
	private final static String keyName;
	private final static String keyOwner;
	private final static long defaultFirstRunDelay = 1;
	private final static String keyMode;
	private static final long defaultUnhealthyThreshold = 3;

	private static final String[] encodedStrings;
	private static final String[] decodedStrings;

	// unpack the encoded string table
	static {
		String[] strings = new String[35];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char pieceLength = '\u000b';
		int position = -1;
		int salt = 117;
		boolean lastChunk = false;
		while (true) {
			position++;
			char[] chars = packed.substring(position, position + pieceLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
					case 0: mask = 111; break;
					case 1: mask = 22; break;
					case 2: mask = 68; break;
					case 3: mask = 41; break;
					case 4: mask = 123; break;
					case 5: mask = 83; break;
					default: mask = 40; break;
				}
				chars[index] = (char) (chars[index] ^ (salt ^ mask));
				index++;
			} while (index < chars.length);
			strings[count++] = new String(chars).intern();
			if ((position += pieceLength) < packedLength) {
				pieceLength = packed.charAt(position);
				continue;
			}
			if (lastChunk) {
				break;
			}
			packed = "";
			packedLength = "".length();
			pieceLength = '\u0003';
			position = -1;
			salt = 96;
			lastChunk = true;
		}
		encodedStrings = strings;
		decodedStrings = new String[35];
		keyName = decode(3130, -15435);
		keyMode = decode(3114, -17980);
		keyOwner = decode(3111, 30093);
	}

	private long firstRunDelay = defaultFirstRunDelay;
	
	private Logger logger;
	private long periodicInterval = 1; // the number of minutes since last completion to wait to start the next health check

	private long unhealthyThreshold = defaultUnhealthyThreshold;
	
	private long lastRelationalDiskWarning = -1; // the last warning time for relational store disk space running out	
	private long lastRelationalDiskCheck =-1;// the last Disk check time
	
	private long lastTileCacheDiskWarning = -1; // the last warning time for tilecache store disk space running out	
	private long lastTileCacheDiskCheck =-1;// the last Disk check time
	
	private long lastElasticDiskWarning = -1; // the last warning time for elasticsearch store disk space running out	
	private long lastElasticDiskCheck =-1;// the last Disk check time	
	private long lastNodesCheck = -1;	// the last time to check nodes in cluster	
	private long relationalRoleCountdown = 5; // check relational machine role every 5 runs
	private long tileCacheRoleCountdown = 5; // check tile cache machine role every 5 runs

	private StoreHealthState relationalState = null;
	private StoreHealthState tileCacheState = null;
	
	//State used to track of the health of the Store
	private class StoreHealthState {
		private long failureCount = 0;
		private long replicationFailureCount = 0;
		private boolean replicationRecovering = true;
		private boolean failoverPending = false;
		private long waitMillis = 5000;  // milliseconds between health check retries
		private long lastFailoverAttempt=-1;  // time in milliseconds since 1970/1/1 of the last failover attempt. -1 means not available.
		private int failoverCooldownSeconds=3600; // cooldown interval (in seconds) between failover attempts
		private long lastReplicationAlert=-1; // last alert time for replication error.
		private int replicationAlertIntervalSeconds=3600; // 1 hour interval for replication alert.
		private ArrayList<DataStoreMachineConfiguration> machines = null;
		private ArrayList<DataStoreMachineConfiguration> failedMachines = null;

		HealthCheckTask healthCheckTask = null;
		FailedMachinesTask failedMachinesTask = null;
		WalMaintenanceTask walMaintenanceTask = null;
		HealthCheckTask replicationCheckTask = null;
		DataStoreCommon.StoreType storeType = null;
		private DataStoreConfigStore configStore = null;
		ExecutorService executor = null;
	}
	
	public DataStoreHealthCheck() {
	}

	@Override
	public String getName() {
		return decode(3119, 22819);
	}

	@Override
	public long getPeriodicInterval() {
		return this.periodicInterval;
	}
	
	/** 
	 * Get number of test failures since the last pass, after which the Store Machine will restart or failover. 
	 */
	public long getUnhealthyThreshold() {
		return this.unhealthyThreshold;
	}		

	public long getFirstRunDelay() {
		return this.firstRunDelay;
	}

	public void setFirstRunDelay(long minutes) {
		this.firstRunDelay = minutes;
	}	
	
	@Override
	public void install() throws NodeAgentException {	
		
	}

	@Override
	public boolean isPeriodicTask() {
		return true;
	}

	@Override
	public void load(Map<String, String> config, NodeAgentContext context) throws NodeAgentException {
		this.logger = _getAdminLogger();
		if (config.containsKey(decode(3115, 13360))) {
			try {
				this.periodicInterval = Long.parseLong(config.get(decode(3072, 6586)));
				if (!DataStoreValidator.validatePositiveLong(this.periodicInterval) || this.periodicInterval == 0) {
					this.periodicInterval = 1;
				}
			} catch (NumberFormatException e) {
				this.periodicInterval = 1;
			}
		}

		firstRunDelay = periodicInterval;
		if (config.containsKey(decode(3112, -29424))) {
			try {
				this.unhealthyThreshold = Long.parseLong(config.get(decode(3132, -1287)));
				if (!DataStoreValidator.validatePositiveLong(this.unhealthyThreshold) || this.unhealthyThreshold == 0) {
					this.unhealthyThreshold = defaultUnhealthyThreshold;
				}
			} catch (NumberFormatException e) {
				this.unhealthyThreshold = defaultUnhealthyThreshold;
			}
		}
	}

	@Override
	public void start() throws NodeAgentException {
		this.relationalState = new StoreHealthState();
		this.relationalState.storeType = DataStoreCommon.StoreType.relational;
		this.relationalState.executor = Executors.newFixedThreadPool(3);
		
		this.tileCacheState = new StoreHealthState();
		this.tileCacheState.storeType = DataStoreCommon.StoreType.tileCache;
		this.tileCacheState.executor = Executors.newFixedThreadPool(2);		
	}

	@Override
	public void stop() throws NodeAgentException {
		try {
			if(relationalState != null && relationalState.configStore!=null){
				//disconnect from config store.
				try{
					this.relationalState.configStore.disconnect();
				} catch (Exception e) {
				}
			}
			if(relationalState != null && relationalState.executor!=null){
				try{
					// shutdown thread pool.
					this.relationalState.executor.shutdown();
				} catch (Exception e) {
				}
			}			
			if(tileCacheState != null && tileCacheState.executor!=null){
				try{
					// shutdown thread pool.
					this.tileCacheState.executor.shutdown();
				} catch (Exception e) {
				}
			}			
		} catch (Exception ex) {
			this.logger.log(Level.WARNING, DataStoreLogCode.ADMIN_SERVICE_STOP_FAILED, ex);
		}
	}

	@Override
	public void uninstall() throws NodeAgentException {
	}

	@Override
	public void run() {
		if(firstRunDelay != 0){
			try{
				Thread.sleep(firstRunDelay*60*1000);
				firstRunDelay = 0;
				return;
			} catch(Exception e){}			
		}
		
		try{
			if (!isAdminAlive()) {
				try {
					restartWebServer();
				} catch (Exception ex) {
					logger.debug(ex.getLocalizedMessage());
				}
			}
		} catch(Exception ex) {}
		
		try {
			if (AdminUtil.isDataStoreConfigured(DataStoreCommon.StoreType.relational)){
				checkRelationalStore();
			}
		} catch (Exception e) {
			logger.debug(decode(3105, -11484));
			logger.debug(e.getLocalizedMessage());
		}
		
		try{
			if (AdminUtil.isDataStoreConfigured(DataStoreCommon.StoreType.tileCache)){
				checkTileCacheStore();
			}
		}catch (Exception e) {
			logger.debug(decode(3134, -4937));
			logger.debug(e.getLocalizedMessage());
		}
		
		try{
			if(AdminUtil.isDataStoreConfigured(DataStoreCommon.StoreType.spatioTemporal)){
				checkSpatiotemporalStore();
			}
		}catch (Exception e) {
			logger.debug(decode(3128, 30156));
			logger.debug(e.getLocalizedMessage());
		}			
	}

	// check relational store and perform failover or automatic recovery if needed.
	private void checkRelationalStore() throws DataStoreException{
		RelationalDataStoreConfigStore configStore = (RelationalDataStoreConfigStore)DataStoreConfigStoreFactory.getDataStoreConfigStore(DataStoreCommon.StoreType.relational,true);
		DataStoreLocalConfiguration localConfig = configStore.getLocalConfiguration();
		Integer diskThresholdForReadonly=localConfig.getDiskThresholdForReadonly();
		Integer diskThresholdForWarning=localConfig.getDiskThresholdForWarning();
		relationalState.configStore = configStore;
		DataStoreAdminManager manager = DataStoreAdminManager.getInstance();
		DataStoreAdminClient adminClient = DataStoreAdminClient.createInstance();
		while(true){
			String failureReason=runHealthCheck(manager,relationalState);	
			boolean passed = (failureReason==null);
			
			// if the check passes while a skipped failover is pending, try to start the store machines again.
			if(passed && relationalState.failoverPending){

				logger.log(Level.WARNING, DataStoreLogCode.ADMIN_SERVICE_HEALTH_CHECKER_RECOVERY_STARTING, new String[]{});								
				try{
					// try to start the store machines.
					adminClient.startStoreMachine(null);
					
					// re-test
					failureReason=runHealthCheck(manager,relationalState);
					passed=(failureReason==null);
					if(passed){
						logger.log(Level.INFO, DataStoreLogCode.ADMIN_SERVICE_HEALTH_CHECKER_RECOVERY_COMPLETED, new String[]{});						
					} 
					else{
						logger.log(Level.SEVERE, DataStoreLogCode.ADMIN_SERVICE_HEALTH_CHECKER_RECOVERY_FAILED, new String[]{});						
					}
					
				} catch( Exception ex){
					logger.log(Level.SEVERE, DataStoreLogCode.ADMIN_SERVICE_HEALTH_CHECKER_RECOVERY_FAILED, new String[]{ex.getLocalizedMessage()});
					passed = false;
					failureReason = decode(3127, 21887);
				}
			}
						
			if(passed){
				relationalState.failureCount=0;
				relationalState.failoverPending=false;
				
				//refresh the config store of offline machines.
				refreshOfflineConfigs(relationalState);	
				
				//check replication status
				this.checkReplication(manager);
				break;
			}						
			else{
				++relationalState.failureCount;
				if(failureReason.equals(decode(3135, -10972))){
					if(relationalState.machines==null || relationalState.machines.size()==0){
						logger.log(Level.WARNING, DataStoreLogCode.ADMIN_SERVICE_HEALTH_CHECKER_FOUND_ERROR.params(failureReason), new String[]{});
					}
					else{
						for (DataStoreMachineConfiguration machine : this.relationalState.machines) {						
							logger.log(Level.WARNING, DataStoreLogCode.ADMIN_SERVICE_HEALTH_CHECKER_FOUND_ERROR.params(decode(3124, 384)+machine.getStoreMachineName()), new String[]{});
						}
					}
				}
				else{
					logger.log(Level.WARNING, DataStoreLogCode.ADMIN_SERVICE_HEALTH_CHECKER_FOUND_ERROR.params(failureReason), new String[]{});
				}
			}
			
			//Skip failover if it cannot proceed
			if(relationalState.failureCount>=unhealthyThreshold && failureReason.equals(decode(3135, -10972))){
				try{
					if(!manager.canProceedWithFailover()){
						passed=true;
						relationalState.failureCount=0; // reset the failure count so far.
						relationalState.failoverPending=true;
						
						if(isCooldownExpired(relationalState.lastFailoverAttempt,relationalState.failoverCooldownSeconds)){
							relationalState.lastFailoverAttempt=currentMillis();
							logger.log(Level.WARNING, DataStoreLogCode.ADMIN_SERVICE_HEALTH_CHECKER_FAILOVER_SKIPPED.params(localConfig.getDataStoreMachineName()), new String[]{});						
						}						
					}
				} catch(Exception ex){
					logger.debug(ex.getLocalizedMessage());					
				}				
			}
				
			if(relationalState.failureCount>=unhealthyThreshold){		
				
				try{
					relationalState.lastFailoverAttempt = -1;
					logger.log(Level.SEVERE, DataStoreLogCode.ADMIN_SERVICE_HEALTH_CHECKER_FAILOVER, new String[]{});					

					//Add the failed machines to failedMachines
					if (failureReason != null && failureReason.equals(decode(3135, -10972))) {
						if (this.relationalState.failedMachines == null) {
							this.relationalState.failedMachines = new ArrayList<DataStoreMachineConfiguration>();
						}
						if (this.relationalState.machines != null) {
							//Add failed machines to the failedMachines
							for (DataStoreMachineConfiguration machine : this.relationalState.machines) {
								boolean exists = false;
								for (DataStoreMachineConfiguration failedMachine : this.relationalState.failedMachines) {
									if (machine.getStoreMachineName().equals(failedMachine.getStoreMachineName()))
										exists = true;
								}
								if (!exists)
									this.relationalState.failedMachines.add(machine);
							}
						}														
					}						
					
					//Perform failover
					manager.failover(failureReason, this.relationalState.machines);							
					relationalState.failoverPending=false;
					relationalState.failureCount=0;				
					break;
				} catch(Exception ex){
					logger.debug(ex.getLocalizedMessage());					
					break;
				}
			}

			if(passed)
				break;
			
			//Perform sleep for recheck
			try{
				Thread.sleep(this.relationalState.waitMillis);
			} catch(Exception e){}
		}
		
		//if there is any disk storage low on the local machine, show warning. If the machine is standby role, don't perform following checks.
		DataStoreLocalConfiguration.LocalStoreConfigForRelational relational = localConfig.getStoreRelational();
		if(StoreMachineRole.PRIMARY.equals(relational.getReplicationRole())){
			long currentTime = Calendar.getInstance().getTimeInMillis();
			if(currentTime - this.lastRelationalDiskCheck >= 2*60*1000){
				long diskSpace = Utilities.getFreeDiskSpace(relational.getDBDataDir())/1024/1024; // get disk space in MB
				if(diskSpace < diskThresholdForReadonly){
					try{
						//check if data store is read-only.
						if(!adminClient.isDataStoreReadonly(DataStoreCommon.StoreType.relational)){
							try{
								//reset backup schedule
								DataStoreConfiguration dataStoreConfig = configStore.getDataStoreConfig(relational.getDataStoreName());
								DataStoreSchedule backupSchedule = new DataStoreSchedule(dataStoreConfig.getBackupSchedule());
								backupSchedule.setFrequency(0, TimeUnit.DAYS);
								dataStoreConfig.setBackupSchedule(backupSchedule.getScheduleAsString());
								configStore.updateDataStore(dataStoreConfig);
								
								//restart plug-in task
								NodeAgentUtil.restartNodeAgentPlugin(decode(3113, 18161));
							} catch (Exception ex){
								
							}
							
							// free space is below the read-only threshold
							logger.log(Level.SEVERE, DataStoreLogCode.DATASTORE_MACHINE_REACH_DISK_FULL_IOMODE_CHANGE.params(diskThresholdForReadonly.toString()), new String[]{});
							
							// switch to read-only mode
							try {
								adminClient.changeDataStoreIOMode(DataStoreCommon.StoreType.relational, true);
							} catch (Exception ex) {
								logger.log(Level.WARNING, DataStoreLogCode.PG_CHANGE_IO_MODE_FAILED, new String[]{});
							}

						}								
					}catch (Exception ex){
						logger.log(Level.WARNING, DataStoreLogCode.PG_CHECK_IO_MODE_FAILED, new String[]{});
					}				

				}
				else if(diskSpace < diskThresholdForWarning){
					long timeSpan = currentTime - this.lastRelationalDiskWarning;
					if(timeSpan >= 1*60*60*1000){ // 1 hours warning interval
						//Not enough disk space available
						logger.log(Level.WARNING, DataStoreLogCode.DATASTORE_MACHINE_REACH_DISK_FULL_WARNING.params(diskThresholdForReadonly), new String[]{});
						this.lastRelationalDiskWarning = currentTime;
					}
				}
				this.lastRelationalDiskCheck = currentTime;
			}	
			
			this.relationalRoleCountdown = this.relationalRoleCountdown -1;
			if(this.relationalRoleCountdown < 1){
				this.relationalRoleCountdown = 5; //reset the countdown.
				
				StoreMachineRole assignedRole = manager.getAssignedRoleByOwningSys();
				if(assignedRole == null || assignedRole.equals(relational.getReplicationRole())){
					// no role changed assigned, only run when have assigned role
					return;
				}
				else{
					logger.log(Level.INFO, DataStoreLogCode.DATASTORE_MACHINE_CHANGE_ROLE_STARTING, new String[]{decode(3133, -7782)});
				}
				
				try{
					// only restart relational store when there is no pending task and is not configuring/reconfiguring the server
					if(!relational.getLocalStoreLastKnownStatus().isTransitional()
							&& !relational.getLocalStoreLastKnownStatus().isConfiguring() 
							&& !relational.getLocalStoreLastKnownStatus().isReconfiguring()){
						ArrayList<DataStoreCommon.StoreType> relationalTypes = new ArrayList<DataStoreCommon.StoreType>();
						relationalTypes.add(DataStoreCommon.StoreType.relational);
						
						// stop relational store
						logger.debug(decode(3108, -19317));
						adminClient.stopStoreMachine(relationalTypes, false);

						//start relational store
						logger.debug(decode(3126, 23959));
						adminClient.startStoreMachine(relationalTypes);
					}					
				} catch (Exception e) {
					logger.log(Level.WARNING, DataStoreLogCode.DATASTORE_MACHINE_CHANGE_ROLE_FAILED, e);
				}	
			}
		}
	}
	
	private void checkTileCacheStore() throws DataStoreException{
		TileCacheDataStoreConfigStore configStore = (TileCacheDataStoreConfigStore) DataStoreConfigStoreFactory.getDataStoreConfigStore(DataStoreCommon.StoreType.tileCache, true);
		DataStoreLocalConfiguration localConfig = configStore.getLocalConfiguration();
		DataStoreLocalConfiguration.LocalStoreConfigForTileCache tileCache = localConfig.getStoreTileCache();
		if (DataStoreMachineStatus.Stopped.equals(tileCache.getLocalStoreLastKnownStatus()))
			return;
		
		CouchDBManager couchDBManager = CouchDBManager.getInstance(tileCache.getDBDataDir());
		tileCacheState.configStore = configStore;
		while (true) {
			String failureReason = runHealthCheck(couchDBManager, tileCacheState);
			boolean passed = (failureReason == null);

			//reload the local configuration without connecting and treat a stopped store as passed.
			if (!passed && failureReason.equals(decode(3125, 8915))) {
				configStore = (TileCacheDataStoreConfigStore) DataStoreConfigStoreFactory.getDataStoreConfigStore(DataStoreCommon.StoreType.tileCache, false);
				localConfig = configStore.getLocalConfiguration();
				tileCache = localConfig.getStoreTileCache();
				tileCacheState.configStore = configStore;
				if (DataStoreMachineStatus.Stopped.equals(tileCache.getLocalStoreLastKnownStatus())) {
					passed = true;
				}
			}

			// if the check passes while a skipped failover is pending, try to start the store machines again.
			if (passed && tileCacheState.failoverPending) {
				logger.log(Level.WARNING, DataStoreLogCode.ADMIN_SERVICE_HEALTH_CHECKER_RECOVERY_STARTING, new String[] {});
				try {
					// try to start the store machines.
					DataStoreAdminClient adminClient = DataStoreAdminClient.createInstance();
					adminClient.startStoreMachine(null);
					
					// re-test
					failureReason=runHealthCheck(couchDBManager,tileCacheState);
					passed=(failureReason==null);
					if(passed){
						logger.log(Level.INFO, DataStoreLogCode.ADMIN_SERVICE_HEALTH_CHECKER_RECOVERY_COMPLETED, new String[]{});						
					} 
					else{
						logger.log(Level.SEVERE, DataStoreLogCode.ADMIN_SERVICE_HEALTH_CHECKER_RECOVERY_FAILED, new String[]{});						
					}	
				} catch(Exception ex){
					logger.log(Level.SEVERE, DataStoreLogCode.ADMIN_SERVICE_HEALTH_CHECKER_RECOVERY_FAILED, new String[]{ex.getLocalizedMessage()});
					passed = false;
					failureReason = decode(3074, -891);
				}
			}
			
			//if test has passed, then reset the counter.
			if (passed) { 
				tileCacheState.failureCount = 0;
				tileCacheState.failoverPending = false;
				
				//refresh the config store of offline machines.
				refreshOfflineConfigs(tileCacheState);				
				break;
			}
			else {
				++tileCacheState.failureCount;
				if(failureReason.equals(decode(3135, -10972))){
					if(tileCacheState.machines==null || tileCacheState.machines.size()==0){
						logger.log(Level.WARNING, DataStoreLogCode.ADMIN_SERVICE_HEALTH_CHECKER_FOUND_ERROR.params(failureReason), new String[]{});
					}
					else{
						for (DataStoreMachineConfiguration machine : tileCacheState.machines) {						
							logger.log(Level.WARNING, DataStoreLogCode.ADMIN_SERVICE_HEALTH_CHECKER_FOUND_ERROR.params(decode(3107, 31867)+machine.getStoreMachineName()), new String[]{});
						}
					}
				}
				else{
					logger.log(Level.WARNING, DataStoreLogCode.ADMIN_SERVICE_HEALTH_CHECKER_FOUND_ERROR.params(failureReason), new String[]{});
				}
			}
			
			//Skip failover if it cannot proceed
			if(tileCacheState.failureCount>=unhealthyThreshold && failureReason.equals(decode(3135, -10972))){
				try{
					if(!couchDBManager.canProceedWithFailover()){
						passed=true;
						tileCacheState.failureCount=0; // reset the failure count so far.
						tileCacheState.failoverPending=true;
						
						if(isCooldownExpired(tileCacheState.lastFailoverAttempt,tileCacheState.failoverCooldownSeconds)){
							tileCacheState.lastFailoverAttempt=currentMillis();
							logger.log(Level.WARNING, DataStoreLogCode.ADMIN_SERVICE_HEALTH_CHECKER_FAILOVER_SKIPPED.params(localConfig.getDataStoreMachineName()), new String[]{});						
						}						
					}
				} catch(Exception ex){
					logger.debug(ex.getLocalizedMessage());					
				}
			}
				
			if (tileCacheState.failureCount >= unhealthyThreshold) {
				try{
					tileCacheState.lastFailoverAttempt = -1;
					logger.log(Level.SEVERE, DataStoreLogCode.ADMIN_SERVICE_HEALTH_CHECKER_FAILOVER, new String[]{});
					//Add the failed machines to failedMachines
					if (failureReason != null && failureReason.equals(decode(3135, -10972))) {
						if (tileCacheState.failedMachines == null) {
							tileCacheState.failedMachines = new ArrayList<DataStoreMachineConfiguration>();
						}
						if (tileCacheState.machines != null) {
							//Add failed machines to the failedMachines
							for (DataStoreMachineConfiguration machine : tileCacheState.machines) {
								boolean exists = false;
								for (DataStoreMachineConfiguration failedMachine : tileCacheState.failedMachines) {
									if (machine.getStoreMachineName().equals(failedMachine.getStoreMachineName()))
										exists = true;
								}
								if (!exists)
									tileCacheState.failedMachines.add(machine);
							}
						}							
					}
					couchDBManager.failover(failureReason, tileCacheState.machines);
					tileCacheState.failoverPending=false;
					tileCacheState.failureCount=0;				
					break;
				} catch(Exception ex){
					logger.debug(ex.getLocalizedMessage());					
					break;
				}
			}

			if(passed)
				break;

			//Perform sleep for recheck
			try {				
				Thread.sleep(tileCacheState.waitMillis);
			} catch (Exception e) {
			}
		}
		
		Integer diskThresholdForWarning = localConfig.getDiskThresholdForWarning();
		DataStoreLocalConfiguration.LocalStoreConfigForTileCache currentTileCache = localConfig.getStoreTileCache();
		if (StoreMachineRole.PRIMARY.equals(currentTileCache.getReplicationRole())) {
			//if there is any disk storage low on the local machine, show warning.
			long currentTime = Calendar.getInstance().getTimeInMillis();
			if (currentTime - this.lastTileCacheDiskCheck >= 2 * 60 * 1000) {
				long diskSpace = Utilities.getFreeDiskSpace(tileCache.getDBDataDir()) / 1024 / 1024; // get disk space in MB
				long diskThreshold = 1024;
				if (diskSpace < diskThreshold) { // less than 1GB free space
					if(!DataStoreMachineStatus.Stopped.equals(currentTileCache.getLocalStoreLastKnownStatus())){
						//if free space is less than the minimal free disk space required, then stop tile cache
						logger.log(Level.SEVERE, DataStoreLogCode.DATASTORE_MACHINE_REACH_DISK_FULL_COUCH_STOP.params(diskThreshold), new String[]{});
						try {
							ArrayList<DataStoreCommon.StoreType> list = new ArrayList<DataStoreCommon.StoreType>();
							list.add(DataStoreCommon.StoreType.tileCache);
							DataStoreAdminClient.createInstance().stopStoreMachine(list);
						} catch (Exception ex) {
							logger.log(Level.WARNING, DataStoreLogCode.COUCHDB_FAILED_TO_STOP, ex);
						}
					}	
				} else if (diskSpace < diskThresholdForWarning) {
					long timeSpan = currentTime - this.lastTileCacheDiskWarning;
					if (timeSpan >= 1 * 60 * 60 * 1000) { // 1 hours warning interval
						//Not enough disk space available
						logger.log(Level.WARNING, DataStoreLogCode.DATASTORE_MACHINE_REACH_DISK_FULL_COUCH_WARNING.params(diskThreshold), new String[] {});
						this.lastTileCacheDiskWarning = currentTime;
					}
				}
				this.lastTileCacheDiskCheck = currentTime;
			}
			
			//restart the tile cache store if the assigned role differs from the current role
			tileCacheRoleCountdown = tileCacheRoleCountdown -1;
			if(tileCacheRoleCountdown < 1){
				tileCacheRoleCountdown = 5; //reset the countdown.
				
				StoreMachineRole assignedRole = couchDBManager.getAssignedRoleByOwningSys();
				if(assignedRole == null || assignedRole.equals(currentTileCache.getReplicationRole())){
					return;
				}
				else{
					logger.log(Level.INFO, DataStoreLogCode.DATASTORE_MACHINE_CHANGE_ROLE_STARTING, new String[]{decode(3118, 18040)});
				}		
				
				try{
					// only restart tile cache when there is no pending task and is not configuring the server
					if(!currentTileCache.getLocalStoreLastKnownStatus().isTransitional()
							&& !currentTileCache.getLocalStoreLastKnownStatus().isConfiguring() 
							&& !currentTileCache.getLocalStoreLastKnownStatus().isReconfiguring()){
						ArrayList<DataStoreCommon.StoreType> list = new ArrayList<DataStoreCommon.StoreType>();
						list.add(DataStoreCommon.StoreType.tileCache);
						DataStoreAdminClient adminClient = DataStoreAdminClient.createInstance();
						adminClient.stopStoreMachine(list);
						adminClient.startStoreMachine(list);
					}
				} catch (Exception e) {
					logger.log(Level.WARNING, DataStoreLogCode.COUCHDB_CHANGE_ROLE_FAILED, e);
				}			
			}
		}
	}
	
	//Perform spatiotemporal data store healthcheck
	private void checkSpatiotemporalStore() throws DataStoreException {
		SpatiotemporalDataStoreConfigStore configStore = (SpatiotemporalDataStoreConfigStore) DataStoreConfigStoreFactory.getDataStoreConfigStore(DataStoreCommon.StoreType.spatioTemporal, true);
		DataStoreLocalConfiguration localConfig = configStore.getLocalConfiguration();
		DataStoreLocalConfiguration.LocalStoreConfigForSpatiotemporal localStoreConfig = localConfig.getStoreSpatiotemporal();
		if (!DataStoreMachineStatus.Started.equals(localStoreConfig.getLocalStoreLastKnownStatus()))
			return;
		
		ElasticsearchManager els = ElasticsearchManager.getInstance(localStoreConfig.getDBDataDir());
		try{
			// refresh configuration from the big data config store
			els.refreshConfigureFromBigDataConfigureStore();
		}catch(Exception e){
			logger.debug(e);
		}
		
		//check allocation status
		try{
			els.checkAllocationStatus();
		} catch(Exception ex){
			logger.debug(ex);
		}

		//check rebalancing status
		try {
			els.checkRebalancingStatus();
		} catch (Exception ex) {
			logger.debug(ex);
		}		
		
		//if there is any disk storage low on the local machine, show warning.
		Integer diskThresholdForWarning = (int)((Utilities.getTotalDiskSpace(localStoreConfig.getDBDataDir()) / 1024 / 1024)*0.2);
		long currentTime = Calendar.getInstance().getTimeInMillis();
		if (currentTime - this.lastElasticDiskCheck >= 2 * 60 * 1000) {
			long diskSpace = Utilities.getFreeDiskSpace(localStoreConfig.getDBDataDir()) / 1024 / 1024; // get disk space in MB
			long diskThreshold = 1024;
			if (diskSpace < diskThreshold) { // less than 1GB free space
				if(!DataStoreMachineStatus.Stopped.equals(localStoreConfig.getLocalStoreLastKnownStatus())){
					//if free space is less than the minimal free disk space required, then stop elasticsearch
					logger.log(Level.SEVERE, DataStoreLogCode.DATASTORE_MACHINE_REACH_DISK_FULL_ELS_STOP.params(diskThreshold), new String[]{});
					try {
						ArrayList<DataStoreCommon.StoreType> list = new ArrayList<DataStoreCommon.StoreType>();
						list.add(DataStoreCommon.StoreType.spatioTemporal);
						DataStoreAdminClient.createInstance().stopStoreMachine(list);
					} catch (Exception ex) {
						logger.log(Level.WARNING, DataStoreLogCode.ELS_NODE_STOP_FAILED, ex);
					}
				}			
			} else if (diskSpace < diskThresholdForWarning) {
				long timeSpan = currentTime - this.lastElasticDiskWarning;
				if (timeSpan >= 1 * 60 * 60 * 1000) { // 1 hours warning interval
					//Not enough disk space available
					logger.log(Level.WARNING, DataStoreLogCode.DATASTORE_MACHINE_REACH_DISK_FULL_ELS_WARNING.params(diskThreshold), new String[] {});
					this.lastElasticDiskWarning = currentTime;
				}
			}	
			this.lastElasticDiskCheck = currentTime;
		}
		
		long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
		if(currentTimeMillis - this.lastNodesCheck > 30*60*1000){ //check nodes status in cluster for every 30 minutes
			this.lastNodesCheck = currentTimeMillis;
			try{
				els.checkNodesInCluster();
			}catch(Exception ex){}
		}
	}

	private String runHealthCheck(IAdminManager manager,StoreHealthState storeState) {
		String failureReason = null;
		try{
			if(!DataStoreConfigStoreUtil.getHealthcheckIsEnabled(storeState.configStore)){
				//healthcheck is not enabled.
				return failureReason;
			}
			// check if the machine is in transitional status, skip healthcheck if it is in transitional status.
			else if(storeState.storeType.equals(DataStoreCommon.StoreType.relational) 
					&& ((DataStoreAdminManager)manager).isMachineInTransitional()){
				return failureReason;
			}
			if(storeState.healthCheckTask == null){
				storeState.healthCheckTask = new HealthCheckTask(manager,decode(3131, 28881),storeState);			 
			}
			if(storeState.failedMachinesTask == null){
				storeState.failedMachinesTask = new FailedMachinesTask(manager);			 
			}			
			if(storeState.storeType.equals(DataStoreCommon.StoreType.relational) && storeState.walMaintenanceTask == null){
				storeState.walMaintenanceTask = new WalMaintenanceTask((DataStoreAdminManager)manager);
			}
			Future<Boolean> longProc = storeState.executor.submit(storeState.healthCheckTask);
			Thread.sleep(1000);
			Future<ArrayList<DataStoreMachineConfiguration>> machineFuture = storeState.executor.submit(storeState.failedMachinesTask);
			// run WAL maintenance in a separate thread
			if(storeState.storeType.equals(DataStoreCommon.StoreType.relational)){
				storeState.executor.submit(storeState.walMaintenanceTask);
			}
			
			boolean dbReady = false;
			try {
				 dbReady = longProc.get(30, TimeUnit.SECONDS);
			} catch (TimeoutException ex) {
				dbReady=false;
			}
			if (!dbReady) {
				return decode(3125, 8915);
			}

			boolean healthy = false;
			try {
				storeState.machines = machineFuture.get(60, TimeUnit.SECONDS);
				healthy = storeState.machines==null || storeState.machines.size()==0;
			} catch (TimeoutException ex) {
				healthy = false;
				//Connection may be interrupted
				storeState.machines = new ArrayList<DataStoreMachineConfiguration>();
				try{
					if(storeState.storeType.equals(DataStoreCommon.StoreType.relational)){
						RelationalDataStoreConfigStore relationalConfigStore = (RelationalDataStoreConfigStore)storeState.configStore;
						String dataStoreName = relationalConfigStore.getLocalConfiguration().getStoreRelational().getDataStoreName();
						String localMachineName = relationalConfigStore.getLocalConfiguration().getDataStoreMachineName();
						StoreMachineRole role = relationalConfigStore.getLocalConfiguration().getStoreRelational().getReplicationRole();
						//query store status table for remote machines
						final List<DataStoreMachineConfiguration> machines = relationalConfigStore.listDataStoreMachines(dataStoreName);
						if(machines != null && machines.size()>0){
							for (DataStoreMachineConfiguration machine: machines) {
								if(machine.getStoreMachineName().equals(localMachineName)){
									continue;
								}
								if(role.equals(StoreMachineRole.STANDBY) && !machine.getRole().equals(StoreMachineRole.PRIMARY)){
									continue;
								}
								storeState.machines.add(machine);
							}
						}
					}
				}catch(Exception ex2){
				}
			}
			if (healthy) {
				//clean up cache for non-failed machines
				if(storeState.failedMachines != null)
					storeState.failedMachines = null;
			} 
			if(!healthy && shouldFailover(decode(3129, 5788),storeState))
				healthy=true;
			if(healthy)
				return null;
			
			return decode(3135, -10972);
		} catch(Exception e){
			logger.debug(e.getLocalizedMessage());
			return decode(3125, 8915);
		}
	}
	
	private class WalMaintenanceTask implements Callable<Boolean> {
		DataStoreAdminManager manager;
		
		public WalMaintenanceTask(DataStoreAdminManager relationalManager) {
			this.manager = relationalManager;
		}
		
		@Override
		public Boolean call() throws Exception {
			try {
				//Perform WAL maintenance
				this.manager.walMaintenance();
				return true;
			} catch (Exception e) {
				return false;
			}
		}
	}

	private class FailedMachinesTask implements Callable<ArrayList<DataStoreMachineConfiguration>> {
		private String mode = decode(7653, -29302);
		IAdminManager manager;
		private ArrayList<DataStoreMachineConfiguration> failedMachines;
		private static final String[] encodedModes;
		private static final String[] decodedModes;

		// unpack the encoded mode strings
		static {
			String[] strings = new String[2];
			int count = 0;
			String packed = "";
			int packedLength = "".length();
			char pieceLength = '\b';
			int position = -1;
			while (true) {
				position++;
				char[] chars = packed.substring(position, position + pieceLength).toCharArray();
				int index = 0;
				do {
					int mask;
					switch (index % 7) {
						case 0: mask = 23; break;
						case 1: mask = 123; break;
						case 2: mask = 46; break;
						case 3: mask = 107; break;
						case 4: mask = 13; break;
						case 5: mask = 85; break;
						default: mask = 22; break;
					}
					chars[index] = (char) (chars[index] ^ (121 ^ mask));
					index++;
				} while (index < chars.length);
				strings[count++] = new String(chars).intern();
				if ((position += pieceLength) < packedLength) {
					pieceLength = packed.charAt(position);
					continue;
				}
				break;
			}
			encodedModes = strings;
			decodedModes = new String[2];
		}

		public FailedMachinesTask(IAdminManager manager) {
			this.manager = manager;
		}

		@Override
		public ArrayList<DataStoreMachineConfiguration> call() throws Exception {
			if (mode.equals(decode(7652, 9910))) {
				//List failed machines
				this.failedMachines = (ArrayList<DataStoreMachineConfiguration>) manager.listFailedHealthcheckMachines();
			}

			return this.failedMachines;
		}

		private static String decode(int id, int key) {
			int index = (id ^ 0x1de5) & 0xffff;
			if (decodedModes[index] == null) {
				char[] chars = encodedModes[index].toCharArray();
				int shift;
				switch (chars[0] & 0xff) {
					case 0: shift = 19; break;
					case 1: shift = 174; break;
					case 2: shift = 226; break;
					case 3: shift = 73; break;
					case 4: shift = 194; break;
					case 5: shift = 98; break;
					case 6: shift = 79; break;
					case 7: shift = 18; break;
					case 8: shift = 89; break;
					case 9: shift = 198; break;
					case 10: shift = 180; break;
					case 11: shift = 236; break;
					case 12: shift = 246; break;
					case 13: shift = 253; break;
					case 14: shift = 230; break;
					case 15: shift = 46; break;
					case 16: shift = 121; break;
					case 17: shift = 211; break;
					case 18: shift = 3; break;
					case 19: shift = 94; break;
					case 20: shift = 77; break;
					case 21: shift = 220; break;
					case 22: shift = 119; break;
					case 23: shift = 75; break;
					case 24: shift = 54; break;
					case 25: shift = 11; break;
					case 26: shift = 101; break;
					case 27: shift = 150; break;
					case 28: shift = 81; break;
					case 29: shift = 126; break;
					case 30: shift = 23; break;
					case 31: shift = 118; break;
					case 32: shift = 69; break;
					case 33: shift = 1; break;
					case 34: shift = 171; break;
					case 35: shift = 145; break;
					case 36: shift = 238; break;
					case 37: shift = 216; break;
					case 38: shift = 146; break;
					case 39: shift = 14; break;
					case 40: shift = 178; break;
					case 41: shift = 120; break;
					case 42: shift = 127; break;
					case 43: shift = 154; break;
					case 44: shift = 92; break;
					case 45: shift = 232; break;
					case 46: shift = 13; break;
					case 47: shift = 235; break;
					case 48: shift = 112; break;
					case 49: shift = 222; break;
					case 50: shift = 55; break;
					case 51: shift = 223; break;
					case 52: shift = 249; break;
					case 53: shift = 93; break;
					case 54: shift = 155; break;
					case 55: shift = 131; break;
					case 56: shift = 97; break;
					case 57: shift = 237; break;
					case 58: shift = 58; break;
					case 59: shift = 225; break;
					case 60: shift = 251; break;
					case 61: shift = 26; break;
					case 62: shift = 188; break;
					case 63: shift = 176; break;
					case 64: shift = 48; break;
					case 65: shift = 179; break;
					case 66: shift = 144; break;
					case 67: shift = 218; break;
					case 68: shift = 21; break;
					case 69: shift = 52; break;
					case 70: shift = 114; break;
					case 71: shift = 99; break;
					case 72: shift = 43; break;
					case 73: shift = 152; break;
					case 74: shift = 63; break;
					case 75: shift = 105; break;
					case 76: shift = 59; break;
					case 77: shift = 234; break;
					case 78: shift = 22; break;
					case 79: shift = 187; break;
					case 80: shift = 201; break;
					case 81: shift = 134; break;
					case 82: shift = 67; break;
					case 83: shift = 191; break;
					case 84: shift = 83; break;
					case 85: shift = 231; break;
					case 86: shift = 17; break;
					case 87: shift = 215; break;
					case 88: shift = 161; break;
					case 89: shift = 70; break;
					case 90: shift = 53; break;
					case 91: shift = 123; break;
					case 92: shift = 185; break;
					case 93: shift = 209; break;
					case 94: shift = 168; break;
					case 95: shift = 76; break;
					case 96: shift = 202; break;
					case 97: shift = 207; break;
					case 98: shift = 91; break;
					case 99: shift = 62; break;
					case 100: shift = 205; break;
					case 101: shift = 228; break;
					case 102: shift = 138; break;
					case 103: shift = 115; break;
					case 104: shift = 72; break;
					case 105: shift = 44; break;
					case 106: shift = 136; break;
					case 107: shift = 71; break;
					case 108: shift = 8; break;
					case 109: shift = 33; break;
					case 110: shift = 49; break;
					case 111: shift = 172; break;
					case 112: shift = 45; break;
					case 113: shift = 78; break;
					case 114: shift = 217; break;
					case 115: shift = 74; break;
					case 116: shift = 24; break;
					case 117: shift = 184; break;
					case 118: shift = 250; break;
					case 119: shift = 40; break;
					case 120: shift = 181; break;
					case 121: shift = 229; break;
					case 122: shift = 167; break;
					case 123: shift = 239; break;
					case 124: shift = 29; break;
					case 125: shift = 47; break;
					case 126: shift = 173; break;
					case 127: shift = 156; break;
					case 128: shift = 15; break;
					case 129: shift = 31; break;
					case 130: shift = 96; break;
					case 131: shift = 110; break;
					case 132: shift = 25; break;
					case 133: shift = 37; break;
					case 134: shift = 90; break;
					case 135: shift = 255; break;
					case 136: shift = 147; break;
					case 137: shift = 106; break;
					case 138: shift = 200; break;
					case 139: shift = 162; break;
					case 140: shift = 87; break;
					case 141: shift = 104; break;
					case 142: shift = 129; break;
					case 143: shift = 214; break;
					case 144: shift = 163; break;
					case 145: shift = 133; break;
					case 146: shift = 183; break;
					case 147: shift = 240; break;
					case 148: shift = 157; break;
					case 149: shift = 192; break;
					case 150: shift = 160; break;
					case 151: shift = 206; break;
					case 152: shift = 7; break;
					case 153: shift = 169; break;
					case 154: shift = 61; break;
					case 155: shift = 116; break;
					case 156: shift = 86; break;
					case 157: shift = 6; break;
					case 158: shift = 182; break;
					case 159: shift = 208; break;
					case 160: shift = 148; break;
					case 161: shift = 10; break;
					case 162: shift = 35; break;
					case 163: shift = 252; break;
					case 164: shift = 113; break;
					case 165: shift = 102; break;
					case 166: shift = 219; break;
					case 167: shift = 32; break;
					case 168: shift = 60; break;
					case 169: shift = 224; break;
					case 170: shift = 166; break;
					case 171: shift = 20; break;
					case 172: shift = 196; break;
					case 173: shift = 57; break;
					case 174: shift = 9; break;
					case 175: shift = 244; break;
					case 176: shift = 0; break;
					case 177: shift = 197; break;
					case 178: shift = 80; break;
					case 179: shift = 195; break;
					case 180: shift = 221; break;
					case 181: shift = 125; break;
					case 182: shift = 42; break;
					case 183: shift = 210; break;
					case 184: shift = 175; break;
					case 185: shift = 100; break;
					case 186: shift = 41; break;
					case 187: shift = 254; break;
					case 188: shift = 68; break;
					case 189: shift = 212; break;
					case 190: shift = 243; break;
					case 191: shift = 159; break;
					case 192: shift = 143; break;
					case 193: shift = 124; break;
					case 194: shift = 190; break;
					case 195: shift = 242; break;
					case 196: shift = 170; break;
					case 197: shift = 137; break;
					case 198: shift = 141; break;
					case 199: shift = 111; break;
					case 200: shift = 109; break;
					case 201: shift = 139; break;
					case 202: shift = 36; break;
					case 203: shift = 199; break;
					case 204: shift = 82; break;
					case 205: shift = 12; break;
					case 206: shift = 66; break;
					case 207: shift = 245; break;
					case 208: shift = 30; break;
					case 209: shift = 149; break;
					case 210: shift = 132; break;
					case 211: shift = 122; break;
					case 212: shift = 117; break;
					case 213: shift = 135; break;
					case 214: shift = 84; break;
					case 215: shift = 193; break;
					case 216: shift = 27; break;
					case 217: shift = 158; break;
					case 218: shift = 39; break;
					case 219: shift = 108; break;
					case 220: shift = 16; break;
					case 221: shift = 151; break;
					case 222: shift = 189; break;
					case 223: shift = 5; break;
					case 224: shift = 247; break;
					case 225: shift = 142; break;
					case 226: shift = 34; break;
					case 227: shift = 140; break;
					case 228: shift = 65; break;
					case 229: shift = 203; break;
					case 230: shift = 177; break;
					case 231: shift = 213; break;
					case 232: shift = 248; break;
					case 233: shift = 153; break;
					case 234: shift = 85; break;
					case 235: shift = 2; break;
					case 236: shift = 28; break;
					case 237: shift = 241; break;
					case 238: shift = 4; break;
					case 239: shift = 107; break;
					case 240: shift = 103; break;
					case 241: shift = 51; break;
					case 242: shift = 88; break;
					case 243: shift = 165; break;
					case 244: shift = 50; break;
					case 245: shift = 130; break;
					case 246: shift = 164; break;
					case 247: shift = 128; break;
					case 248: shift = 227; break;
					case 249: shift = 64; break;
					case 250: shift = 56; break;
					case 251: shift = 186; break;
					case 252: shift = 95; break;
					case 253: shift = 204; break;
					case 254: shift = 233; break;
					default: shift = 38; break;
				}
				int evenKey = (key & 0xff) - shift;
				if (evenKey < 0) {
					evenKey += 256;
				}
				int oddKey = ((key & 0xffff) >>> 8) - shift;
				if (oddKey < 0) {
					oddKey += 256;
				}
				for (int pos = 0; pos < chars.length; pos++) {
					if (pos % 2 == 0) {
						chars[pos] = (char) (chars[pos] ^ evenKey);
						evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[pos]) & 0xff;
					} else {
						chars[pos] = (char) (chars[pos] ^ oddKey);
						oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[pos]) & 0xff;
					}
				}
				decodedModes[index] = new String(chars).intern();
			}
			return decodedModes[index];
		}
	}

	/** 
	 * Runs one health check mode on an IAdminManager.
	 */
	private class HealthCheckTask implements Callable<Boolean> {
		private String mode;
		IAdminManager manager;
		StoreHealthState env;
		private static final String[] encodedModes;
		private static final String[] decodedModes;

		// unpack the encoded mode strings
		static {
			String[] strings = new String[6];
			int count = 0;
			String packed = "";
			int packedLength = "".length();
			char pieceLength = '\u000b';
			int position = -1;
			int salt = 12;
			boolean lastChunk = false;
			while (true) {
				position++;
				char[] chars = packed.substring(position, position + pieceLength).toCharArray();
				int index = 0;
				do {
					int mask;
					switch (index % 7) {
						case 0: mask = 2; break;
						case 1: mask = 35; break;
						case 2: mask = 116; break;
						case 3: mask = 96; break;
						case 4: mask = 9; break;
						case 5: mask = 116; break;
						default: mask = 111; break;
					}
					chars[index] = (char) (chars[index] ^ (salt ^ mask));
					index++;
				} while (index < chars.length);
				strings[count++] = new String(chars).intern();
				if ((position += pieceLength) < packedLength) {
					pieceLength = packed.charAt(position);
					continue;
				}
				if (lastChunk) {
					break;
				}
				packed = "";
				packedLength = "".length();
				pieceLength = '\b';
				position = -1;
				salt = 79;
				lastChunk = true;
			}
			encodedModes = strings;
			decodedModes = new String[6];
		}
		
		public HealthCheckTask(IAdminManager manager, String mode, StoreHealthState env) {
			this.mode = mode;
			this.manager = manager;
			this.env = env;
		}

		@Override
		public Boolean call() throws Exception {

			boolean result = true;
			if (mode.equals(decode(10727, 11738))) {
				//check the database up to two times, then try recovery
				for(int i=0;i<2;i++){
					result = manager.healthcheckDB(this.env.configStore);
					if(result){
						break;
					}
					Thread.sleep(1000);
				}
				if(!result){
					try{
						manager.recovery(this.mode);
						result = manager.healthcheckDB(this.env.configStore);
					} catch (Exception e){
						logger.debug(e.getLocalizedMessage());
					}
				}
			} else if (mode.equals(decode(10726, -15494))) {
				result = manager.healthcheckConfigStore();
			} else if (mode.equals(decode(10724, -25033))) {
				result = manager.healthcheckLocalMachine(this.env.configStore);
			}
			else if (mode.equals(decode(10720, 30221))) {
				result = isAdminAlive();
				if(result){
					return result;
				}
				try{
					restartWebServer();
					result = isAdminAlive();
				} catch (Exception e){
					logger.debug(e.getLocalizedMessage());
				}
			}
			else if (mode.equals(decode(10721, 30011))) {
				//Check remote managers						
				result = manager.healthcheckRemoteMachines(this.env.configStore);
			}
			else if (mode.equals(decode(10725, 16137))){
				if(this.env.storeType.equals(DataStoreCommon.StoreType.relational)){
					result = ((DataStoreAdminManager)manager).healthcheckReplication((RelationalDataStoreConfigStore)this.env.configStore);
				}
			}

			return result;
		}

		private static String decode(int id, int key) {
			int index = (id ^ 0x29e5) & 0xffff;
			if (decodedModes[index] == null) {
				char[] chars = encodedModes[index].toCharArray();
				int shift;
				switch (chars[0] & 0xff) {
					case 0: shift = 254; break;
					case 1: shift = 137; break;
					case 2: shift = 60; break;
					case 3: shift = 209; break;
					case 4: shift = 10; break;
					case 5: shift = 35; break;
					case 6: shift = 42; break;
					case 7: shift = 230; break;
					case 8: shift = 108; break;
					case 9: shift = 67; break;
					case 10: shift = 128; break;
					case 11: shift = 169; break;
					case 12: shift = 57; break;
					case 13: shift = 206; break;
					case 14: shift = 41; break;
					case 15: shift = 78; break;
					case 16: shift = 122; break;
					case 17: shift = 163; break;
					case 18: shift = 77; break;
					case 19: shift = 186; break;
					case 20: shift = 124; break;
					case 21: shift = 29; break;
					case 22: shift = 212; break;
					case 23: shift = 103; break;
					case 24: shift = 23; break;
					case 25: shift = 144; break;
					case 26: shift = 106; break;
					case 27: shift = 59; break;
					case 28: shift = 193; break;
					case 29: shift = 184; break;
					case 30: shift = 65; break;
					case 31: shift = 37; break;
					case 32: shift = 61; break;
					case 33: shift = 127; break;
					case 34: shift = 200; break;
					case 35: shift = 156; break;
					case 36: shift = 53; break;
					case 37: shift = 12; break;
					case 38: shift = 229; break;
					case 39: shift = 16; break;
					case 40: shift = 203; break;
					case 41: shift = 48; break;
					case 42: shift = 43; break;
					case 43: shift = 171; break;
					case 44: shift = 182; break;
					case 45: shift = 44; break;
					case 46: shift = 148; break;
					case 47: shift = 47; break;
					case 48: shift = 116; break;
					case 49: shift = 176; break;
					case 50: shift = 119; break;
					case 51: shift = 143; break;
					case 52: shift = 175; break;
					case 53: shift = 46; break;
					case 54: shift = 236; break;
					case 55: shift = 250; break;
					case 56: shift = 226; break;
					case 57: shift = 104; break;
					case 58: shift = 28; break;
					case 59: shift = 132; break;
					case 60: shift = 89; break;
					case 61: shift = 247; break;
					case 62: shift = 68; break;
					case 63: shift = 187; break;
					case 64: shift = 9; break;
					case 65: shift = 235; break;
					case 66: shift = 173; break;
					case 67: shift = 21; break;
					case 68: shift = 167; break;
					case 69: shift = 219; break;
					case 70: shift = 33; break;
					case 71: shift = 160; break;
					case 72: shift = 96; break;
					case 73: shift = 231; break;
					case 74: shift = 224; break;
					case 75: shift = 135; break;
					case 76: shift = 91; break;
					case 77: shift = 80; break;
					case 78: shift = 202; break;
					case 79: shift = 142; break;
					case 80: shift = 222; break;
					case 81: shift = 178; break;
					case 82: shift = 172; break;
					case 83: shift = 199; break;
					case 84: shift = 249; break;
					case 85: shift = 155; break;
					case 86: shift = 129; break;
					case 87: shift = 221; break;
					case 88: shift = 81; break;
					case 89: shift = 79; break;
					case 90: shift = 27; break;
					case 91: shift = 0; break;
					case 92: shift = 70; break;
					case 93: shift = 154; break;
					case 94: shift = 114; break;
					case 95: shift = 188; break;
					case 96: shift = 55; break;
					case 97: shift = 56; break;
					case 98: shift = 51; break;
					case 99: shift = 49; break;
					case 100: shift = 88; break;
					case 101: shift = 15; break;
					case 102: shift = 22; break;
					case 103: shift = 5; break;
					case 104: shift = 8; break;
					case 105: shift = 239; break;
					case 106: shift = 153; break;
					case 107: shift = 240; break;
					case 108: shift = 150; break;
					case 109: shift = 179; break;
					case 110: shift = 139; break;
					case 111: shift = 63; break;
					case 112: shift = 50; break;
					case 113: shift = 147; break;
					case 114: shift = 118; break;
					case 115: shift = 191; break;
					case 116: shift = 246; break;
					case 117: shift = 232; break;
					case 118: shift = 112; break;
					case 119: shift = 220; break;
					case 120: shift = 85; break;
					case 121: shift = 225; break;
					case 122: shift = 3; break;
					case 123: shift = 158; break;
					case 124: shift = 25; break;
					case 125: shift = 32; break;
					case 126: shift = 111; break;
					case 127: shift = 30; break;
					case 128: shift = 134; break;
					case 129: shift = 131; break;
					case 130: shift = 54; break;
					case 131: shift = 86; break;
					case 132: shift = 213; break;
					case 133: shift = 52; break;
					case 134: shift = 157; break;
					case 135: shift = 205; break;
					case 136: shift = 238; break;
					case 137: shift = 185; break;
					case 138: shift = 218; break;
					case 139: shift = 183; break;
					case 140: shift = 45; break;
					case 141: shift = 126; break;
					case 142: shift = 123; break;
					case 143: shift = 217; break;
					case 144: shift = 82; break;
					case 145: shift = 125; break;
					case 146: shift = 6; break;
					case 147: shift = 248; break;
					case 148: shift = 180; break;
					case 149: shift = 7; break;
					case 150: shift = 20; break;
					case 151: shift = 196; break;
					case 152: shift = 211; break;
					case 153: shift = 100; break;
					case 154: shift = 76; break;
					case 155: shift = 73; break;
					case 156: shift = 245; break;
					case 157: shift = 24; break;
					case 158: shift = 165; break;
					case 159: shift = 2; break;
					case 160: shift = 149; break;
					case 161: shift = 83; break;
					case 162: shift = 107; break;
					case 163: shift = 71; break;
					case 164: shift = 74; break;
					case 165: shift = 99; break;
					case 166: shift = 233; break;
					case 167: shift = 113; break;
					case 168: shift = 177; break;
					case 169: shift = 234; break;
					case 170: shift = 251; break;
					case 171: shift = 36; break;
					case 172: shift = 92; break;
					case 173: shift = 237; break;
					case 174: shift = 117; break;
					case 175: shift = 253; break;
					case 176: shift = 208; break;
					case 177: shift = 110; break;
					case 178: shift = 243; break;
					case 179: shift = 151; break;
					case 180: shift = 152; break;
					case 181: shift = 201; break;
					case 182: shift = 31; break;
					case 183: shift = 159; break;
					case 184: shift = 130; break;
					case 185: shift = 252; break;
					case 186: shift = 168; break;
					case 187: shift = 58; break;
					case 188: shift = 244; break;
					case 189: shift = 18; break;
					case 190: shift = 72; break;
					case 191: shift = 207; break;
					case 192: shift = 141; break;
					case 193: shift = 228; break;
					case 194: shift = 195; break;
					case 195: shift = 242; break;
					case 196: shift = 14; break;
					case 197: shift = 109; break;
					case 198: shift = 164; break;
					case 199: shift = 38; break;
					case 200: shift = 198; break;
					case 201: shift = 84; break;
					case 202: shift = 216; break;
					case 203: shift = 95; break;
					case 204: shift = 146; break;
					case 205: shift = 105; break;
					case 206: shift = 120; break;
					case 207: shift = 93; break;
					case 208: shift = 17; break;
					case 209: shift = 4; break;
					case 210: shift = 13; break;
					case 211: shift = 115; break;
					case 212: shift = 97; break;
					case 213: shift = 190; break;
					case 214: shift = 140; break;
					case 215: shift = 194; break;
					case 216: shift = 66; break;
					case 217: shift = 215; break;
					case 218: shift = 101; break;
					case 219: shift = 133; break;
					case 220: shift = 90; break;
					case 221: shift = 94; break;
					case 222: shift = 121; break;
					case 223: shift = 241; break;
					case 224: shift = 102; break;
					case 225: shift = 255; break;
					case 226: shift = 87; break;
					case 227: shift = 64; break;
					case 228: shift = 223; break;
					case 229: shift = 162; break;
					case 230: shift = 138; break;
					case 231: shift = 166; break;
					case 232: shift = 170; break;
					case 233: shift = 210; break;
					case 234: shift = 1; break;
					case 235: shift = 98; break;
					case 236: shift = 26; break;
					case 237: shift = 227; break;
					case 238: shift = 62; break;
					case 239: shift = 197; break;
					case 240: shift = 75; break;
					case 241: shift = 34; break;
					case 242: shift = 181; break;
					case 243: shift = 69; break;
					case 244: shift = 136; break;
					case 245: shift = 161; break;
					case 246: shift = 192; break;
					case 247: shift = 204; break;
					case 248: shift = 40; break;
					case 249: shift = 174; break;
					case 250: shift = 189; break;
					case 251: shift = 19; break;
					case 252: shift = 11; break;
					case 253: shift = 214; break;
					case 254: shift = 39; break;
					default: shift = 145; break;
				}
				int evenKey = (key & 0xff) - shift;
				if (evenKey < 0) {
					evenKey += 256;
				}
				int oddKey = ((key & 0xffff) >>> 8) - shift;
				if (oddKey < 0) {
					oddKey += 256;
				}
				for (int pos = 0; pos < chars.length; pos++) {
					if (pos % 2 == 0) {
						chars[pos] = (char) (chars[pos] ^ evenKey);
						evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[pos]) & 0xff;
					} else {
						chars[pos] = (char) (chars[pos] ^ oddKey);
						oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[pos]) & 0xff;
					}
				}
				decodedModes[index] = new String(chars).intern();
			}
			return decodedModes[index];
		}
	}
		
	// Returns true only if every machine matches the cached failed machines.
	private boolean shouldFailover(String failureReason,StoreHealthState storeState) {
		if (failureReason == null || !failureReason.equals(decode(3135, -10972))) {
			return false;
		}
		if(storeState.failedMachines==null)
			return false;
		for (DataStoreMachineConfiguration machine : storeState.machines) {
			boolean exists = false;
			for (DataStoreMachineConfiguration failedMachine : storeState.failedMachines) {
				//Check if machine is in failedMachine
				if (machine.getStoreMachineName().equals(failedMachine.getStoreMachineName()))
					exists = true;
			}
			if (!exists)
				return false;
		}
		return true;
	}

	private void checkReplication(DataStoreAdminManager manager){
		logger.debug(decode(3121, -15378));
		DataStoreConfiguration.DataStoreReplicationMethod replicationMethod = getReplicationMethod(manager);
		logger.debug(decode(3122, 13366)+replicationMethod);
		if(replicationMethod==null){
			// replication state unknown, no more checks.
			relationalState.replicationRecovering=true;
			relationalState.replicationFailureCount=0;
			relationalState.lastReplicationAlert=-1;
			return;
		}
		else if(!replicationMethod.equals(DataStoreConfiguration.DataStoreReplicationMethod.NONE)){
			if(relationalState.replicationFailureCount>0 || relationalState.replicationRecovering)
			{
				logger.log(Level.INFO, DataStoreLogCode.ADMIN_SERVICE_HEALTH_CHECKER_REPLICATION_IS_ACTIVE, new String[]{});						
				relationalState.replicationRecovering=false;
			}				
			// no more checks, when replication is active
			relationalState.replicationFailureCount=0;
			relationalState.lastReplicationAlert=-1;
			return;
		}
		else{
			++relationalState.replicationFailureCount;
			if(relationalState.replicationFailureCount<unhealthyThreshold){
				logger.log(Level.WARNING, DataStoreLogCode.ADMIN_SERVICE_HEALTH_CHECKER_REPLICATION_ERROR, new String[]{});						
			}		

			// replication error has occur several times, report error.
			if(relationalState.replicationFailureCount>=unhealthyThreshold){
				try{
					if(isCooldownExpired(relationalState.lastReplicationAlert, relationalState.replicationAlertIntervalSeconds)){
						relationalState.lastReplicationAlert = currentMillis();
						logger.log(Level.SEVERE, DataStoreLogCode.ADMIN_SERVICE_HEALTH_CHECKER_REPLICATION_ERROR, new String[]{});									
					}					
				} catch(Exception e){
					logger.debug(e.getLocalizedMessage());
				}
			}

			//if standby machine needs reconfigure due to replication lags, reconfigure it while it is still standby
			if(manager.needReconfigStandbyDueToReplicationLags()){
				try{
					RelationalDataStoreConfigStore configStore = manager.getConfigStore();
					if(configStore.getLocalConfiguration().getStoreRelational().getReplicationRole().equals(StoreMachineRole.STANDBY)){
						logger.log(Level.WARNING, DataStoreLogCode.DATASTORE_MACHINE_REPLICATION_LAGS_BEHIND, new String[]{});
						SiteStoreConnection primaryConnection = configStore.getSiteStoreConnection();
						ReconfigStandbyRequest request = new ReconfigStandbyRequest();
						request.setDataStorePrimaryMachineName(primaryConnection.getServer());
						request.setDataStorePrimaryDBPort(primaryConnection.getPort());
						request.setAdminUserName(primaryConnection.getUserName());
						request.setAdminPassword(primaryConnection.getPassword());
						logger.log(Level.INFO, DataStoreLogCode.DATASTORE_MACHINE_RECONFIG_STARTED, new String[]{});
						manager.reconfigStandby(request);
						logger.log(Level.INFO, DataStoreLogCode.DATASTORE_MACHINE_RECONFIG_COMPLETED, new String[]{});	
					}							
					relationalState.replicationFailureCount=0;
					relationalState.lastReplicationAlert=-1;
				} catch (Exception e) {
					logger.log(Level.SEVERE, DataStoreLogCode.DATASTORE_MACHINE_RECONFIG_FAILED, new String[]{});
				}
			}	
		}
	}

	// try to detect the replication method. Returns null if there is no active replication partner.
	private DataStoreConfiguration.DataStoreReplicationMethod getReplicationMethod(DataStoreAdminManager manager){
		boolean isAlive = false;
		try{
			if(!manager.getHealthcheckIsEnabled()){
				//healthcheck is not enabled.
				return null;
			}
			// check if the machine is in transitional status, skip healthcheck if it is in transitional status.
			else if(manager.isMachineInTransitional()){
				return null;
			}
			
			isAlive=hasActiveStandby(relationalState);
			
			if(isAlive==false){
				logger.debug(decode(3104, -28062));
				return null;
			}
			if(relationalState.replicationCheckTask==null){
				relationalState.replicationCheckTask = new HealthCheckTask(manager,decode(3106, 21570),relationalState);							
			}

			if(relationalState.executor==null){
				relationalState.executor = Executors.newFixedThreadPool(3);					
			}
			Future<Boolean> longProc = relationalState.executor.submit(relationalState.replicationCheckTask);
			Thread.sleep(1000);

			boolean isReplicating=false;
			try {
				isReplicating = longProc.get(60, TimeUnit.SECONDS);
			} catch (TimeoutException ex) {
				isReplicating=false;
			}
			if(isReplicating==false){
				return DataStoreConfiguration.DataStoreReplicationMethod.NONE;
			}
			else{
				return DataStoreConfiguration.DataStoreReplicationMethod.ASYNC;				
			}
		} catch (Exception ex){
			logger.debug(ex.getLocalizedMessage());	
			if(isAlive)
				return DataStoreConfiguration.DataStoreReplicationMethod.NONE;
			else
				return null;
		}
	}
			
	// Returns true if the local relational machine has an active replication partner.
	private boolean hasActiveStandby(StoreHealthState storeState) {
		boolean result = false;
		try {
			RelationalDataStoreConfigStore relationalConfigStore = (RelationalDataStoreConfigStore)storeState.configStore;
			DataStoreLocalConfiguration conf = relationalConfigStore.getLocalConfiguration();
			DataStoreLocalConfiguration.LocalStoreConfigForRelational relationalConf = conf.getStoreRelational();
			
			if(!relationalConf.getLocalStoreLastKnownStatus().isActive()){
				return result;
			}
			if (relationalConf.getReplicationRole().equals(StoreMachineRole.PRIMARY)) {
				//if local machine is primary, query status table to retrieve machines on current data store
				String dataStoreName = relationalConf.getDataStoreName();
				final List<DataStoreMachineConfiguration> machines = relationalConfigStore.listDataStoreMachines(dataStoreName);
				if(machines != null && machines.size()>1){
					for (DataStoreMachineConfiguration machine: machines) {
						if(machine.getStoreMachineName().equals(conf.getDataStoreMachineName())){
							// ignore itself
							continue;
						}
						if(machine.getRole().equals(StoreMachineRole.STANDBY) && machine.getStatus().isActive()){
							return true;
						}
					}
				}
			} else if (relationalConf.getReplicationRole().equals(StoreMachineRole.STANDBY)) {
				//Check if connection to primary configuration store is ready
				if(relationalConfigStore.isConnected()){
					return true;
				}							
			}
		} catch (Exception ex) {
			logger.debug(ex.getLocalizedMessage());
		}

		return result;
	}

	// re-connect to remote store and push/pull new configuration.
	private void refreshOfflineConfigs(StoreHealthState storeState){
		try{
			storeState.configStore.refreshOfflineConfigurations();
		}
		catch(Exception ex){
		}		
	}

	// return the current time in milliseconds since 1970/1/1
	private long currentMillis()
	{
		String zoneId = decode(3116, -32504);
		TimeZone timeZone = TimeZone.getTimeZone(zoneId);
		Calendar calendar = Calendar.getInstance(timeZone); 
		Date currentTime = calendar.getTime(); 
		return currentTime.getTime();	
	}
	
	
	// return true if the last event occurred before the cooldown period that ends now, or if there was no last event.
	private boolean isCooldownExpired(long lastEvent, int durationSeconds)
	{
		try{
			// return true if no last event occurred
			if(lastEvent==-1){
				return true;
			}
			
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(decode(3075, 27445)));

			// Find current time and calculate the start time of the Cooldown period.
			Date now = calendar.getTime();

			Calendar cal = new GregorianCalendar();
			cal.setTime(now);
			cal.add(Calendar.SECOND, -durationSeconds);			
			Date startTime = cal.getTime();		
			
			// return true if event occurred before the Cooldown  period.
			Date eventTime = new Date(lastEvent);			
			if(eventTime.before(startTime)){
				return true;
			}
			else{
				return false;
			}
		} catch (Exception ex)
		{
			return false;
		}
	}

	protected Logger _getAdminLogger()
	{
		return DataStoreLogHelper.getAdminLogger();
	}	
	
	private boolean isAdminAlive() {
		return isEndpointAlive(decode(3120, -7310));
	}

	// return true if the test URL on the given host responds.
	private boolean isEndpointAlive(String hostname)
	{
		boolean isAlive = false;
		try
		{
			String httpPort = AdminProperties.get(decode(3117, -8786));
			String hostName = decode(3123, 26829);
			if(hostname!=null && hostname.isEmpty()==false){
				hostName=hostname;
			}

			String url = decode(3109, 27205) + hostName+""+httpPort + decode(3110, 29405);
			isAlive = HttpUtil.isURLAlive(url);
		} 
		catch (Exception ex)
		{
		}
		return isAlive;
	}	
	
	private void restartWebServer() throws DataStoreException {
		try {
			WebServerUtil.stopServer();
			// Start server again
			WebServerUtil.startServer();
		} catch (Exception ex) {
			throw new DataStoreException(ex);
		}
	}

	private static String decode(int id, int key) {
		int index = (id ^ 0xc22) & 0xffff;
		if (decodedStrings[index] == null) {
			char[] chars = encodedStrings[index].toCharArray();
			int shift;
			switch (chars[0] & 0xff) {
				case 0: shift = 208; break;
				case 1: shift = 38; break;
				case 2: shift = 202; break;
				case 3: shift = 226; break;
				case 4: shift = 7; break;
				case 5: shift = 119; break;
				case 6: shift = 78; break;
				case 7: shift = 2; break;
				case 8: shift = 103; break;
				case 9: shift = 22; break;
				case 10: shift = 34; break;
				case 11: shift = 252; break;
				case 12: shift = 172; break;
				case 13: shift = 203; break;
				case 14: shift = 54; break;
				case 15: shift = 50; break;
				case 16: shift = 27; break;
				case 17: shift = 161; break;
				case 18: shift = 126; break;
				case 19: shift = 204; break;
				case 20: shift = 207; break;
				case 21: shift = 6; break;
				case 22: shift = 149; break;
				case 23: shift = 125; break;
				case 24: shift = 145; break;
				case 25: shift = 88; break;
				case 26: shift = 195; break;
				case 27: shift = 26; break;
				case 28: shift = 71; break;
				case 29: shift = 237; break;
				case 30: shift = 14; break;
				case 31: shift = 19; break;
				case 32: shift = 65; break;
				case 33: shift = 29; break;
				case 34: shift = 220; break;
				case 35: shift = 250; break;
				case 36: shift = 20; break;
				case 37: shift = 146; break;
				case 38: shift = 3; break;
				case 39: shift = 107; break;
				case 40: shift = 18; break;
				case 41: shift = 206; break;
				case 42: shift = 248; break;
				case 43: shift = 213; break;
				case 44: shift = 101; break;
				case 45: shift = 92; break;
				case 46: shift = 89; break;
				case 47: shift = 15; break;
				case 48: shift = 135; break;
				case 49: shift = 138; break;
				case 50: shift = 245; break;
				case 51: shift = 30; break;
				case 52: shift = 215; break;
				case 53: shift = 217; break;
				case 54: shift = 37; break;
				case 55: shift = 69; break;
				case 56: shift = 241; break;
				case 57: shift = 160; break;
				case 58: shift = 48; break;
				case 59: shift = 97; break;
				case 60: shift = 167; break;
				case 61: shift = 212; break;
				case 62: shift = 79; break;
				case 63: shift = 123; break;
				case 64: shift = 169; break;
				case 65: shift = 239; break;
				case 66: shift = 254; break;
				case 67: shift = 61; break;
				case 68: shift = 229; break;
				case 69: shift = 40; break;
				case 70: shift = 201; break;
				case 71: shift = 25; break;
				case 72: shift = 189; break;
				case 73: shift = 234; break;
				case 74: shift = 249; break;
				case 75: shift = 70; break;
				case 76: shift = 219; break;
				case 77: shift = 86; break;
				case 78: shift = 139; break;
				case 79: shift = 148; break;
				case 80: shift = 81; break;
				case 81: shift = 11; break;
				case 82: shift = 182; break;
				case 83: shift = 128; break;
				case 84: shift = 96; break;
				case 85: shift = 99; break;
				case 86: shift = 165; break;
				case 87: shift = 185; break;
				case 88: shift = 137; break;
				case 89: shift = 230; break;
				case 90: shift = 31; break;
				case 91: shift = 104; break;
				case 92: shift = 32; break;
				case 93: shift = 130; break;
				case 94: shift = 43; break;
				case 95: shift = 9; break;
				case 96: shift = 228; break;
				case 97: shift = 131; break;
				case 98: shift = 186; break;
				case 99: shift = 117; break;
				case 100: shift = 190; break;
				case 101: shift = 181; break;
				case 102: shift = 159; break;
				case 103: shift = 124; break;
				case 104: shift = 47; break;
				case 105: shift = 152; break;
				case 106: shift = 58; break;
				case 107: shift = 35; break;
				case 108: shift = 74; break;
				case 109: shift = 5; break;
				case 110: shift = 42; break;
				case 111: shift = 216; break;
				case 112: shift = 154; break;
				case 113: shift = 49; break;
				case 114: shift = 109; break;
				case 115: shift = 90; break;
				case 116: shift = 246; break;
				case 117: shift = 85; break;
				case 118: shift = 87; break;
				case 119: shift = 223; break;
				case 120: shift = 184; break;
				case 121: shift = 102; break;
				case 122: shift = 115; break;
				case 123: shift = 73; break;
				case 124: shift = 111; break;
				case 125: shift = 45; break;
				case 126: shift = 178; break;
				case 127: shift = 51; break;
				case 128: shift = 242; break;
				case 129: shift = 23; break;
				case 130: shift = 244; break;
				case 131: shift = 24; break;
				case 132: shift = 93; break;
				case 133: shift = 151; break;
				case 134: shift = 157; break;
				case 135: shift = 158; break;
				case 136: shift = 16; break;
				case 137: shift = 41; break;
				case 138: shift = 175; break;
				case 139: shift = 28; break;
				case 140: shift = 72; break;
				case 141: shift = 56; break;
				case 142: shift = 44; break;
				case 143: shift = 191; break;
				case 144: shift = 253; break;
				case 145: shift = 1; break;
				case 146: shift = 224; break;
				case 147: shift = 13; break;
				case 148: shift = 66; break;
				case 149: shift = 209; break;
				case 150: shift = 118; break;
				case 151: shift = 133; break;
				case 152: shift = 113; break;
				case 153: shift = 105; break;
				case 154: shift = 95; break;
				case 155: shift = 64; break;
				case 156: shift = 68; break;
				case 157: shift = 59; break;
				case 158: shift = 240; break;
				case 159: shift = 83; break;
				case 160: shift = 199; break;
				case 161: shift = 36; break;
				case 162: shift = 200; break;
				case 163: shift = 76; break;
				case 164: shift = 129; break;
				case 165: shift = 197; break;
				case 166: shift = 150; break;
				case 167: shift = 177; break;
				case 168: shift = 218; break;
				case 169: shift = 238; break;
				case 170: shift = 163; break;
				case 171: shift = 227; break;
				case 172: shift = 235; break;
				case 173: shift = 77; break;
				case 174: shift = 8; break;
				case 175: shift = 75; break;
				case 176: shift = 176; break;
				case 177: shift = 60; break;
				case 178: shift = 140; break;
				case 179: shift = 21; break;
				case 180: shift = 112; break;
				case 181: shift = 122; break;
				case 182: shift = 231; break;
				case 183: shift = 17; break;
				case 184: shift = 247; break;
				case 185: shift = 94; break;
				case 186: shift = 173; break;
				case 187: shift = 98; break;
				case 188: shift = 168; break;
				case 189: shift = 82; break;
				case 190: shift = 210; break;
				case 191: shift = 183; break;
				case 192: shift = 214; break;
				case 193: shift = 10; break;
				case 194: shift = 46; break;
				case 195: shift = 114; break;
				case 196: shift = 108; break;
				case 197: shift = 192; break;
				case 198: shift = 156; break;
				case 199: shift = 63; break;
				case 200: shift = 134; break;
				case 201: shift = 127; break;
				case 202: shift = 147; break;
				case 203: shift = 120; break;
				case 204: shift = 196; break;
				case 205: shift = 155; break;
				case 206: shift = 221; break;
				case 207: shift = 0; break;
				case 208: shift = 143; break;
				case 209: shift = 12; break;
				case 210: shift = 132; break;
				case 211: shift = 222; break;
				case 212: shift = 198; break;
				case 213: shift = 116; break;
				case 214: shift = 144; break;
				case 215: shift = 106; break;
				case 216: shift = 121; break;
				case 217: shift = 84; break;
				case 218: shift = 232; break;
				case 219: shift = 187; break;
				case 220: shift = 180; break;
				case 221: shift = 225; break;
				case 222: shift = 110; break;
				case 223: shift = 153; break;
				case 224: shift = 211; break;
				case 225: shift = 57; break;
				case 226: shift = 174; break;
				case 227: shift = 39; break;
				case 228: shift = 53; break;
				case 229: shift = 255; break;
				case 230: shift = 67; break;
				case 231: shift = 251; break;
				case 232: shift = 205; break;
				case 233: shift = 171; break;
				case 234: shift = 193; break;
				case 235: shift = 136; break;
				case 236: shift = 179; break;
				case 237: shift = 243; break;
				case 238: shift = 100; break;
				case 239: shift = 162; break;
				case 240: shift = 141; break;
				case 241: shift = 236; break;
				case 242: shift = 142; break;
				case 243: shift = 52; break;
				case 244: shift = 80; break;
				case 245: shift = 4; break;
				case 246: shift = 33; break;
				case 247: shift = 62; break;
				case 248: shift = 194; break;
				case 249: shift = 166; break;
				case 250: shift = 55; break;
				case 251: shift = 164; break;
				case 252: shift = 91; break;
				case 253: shift = 233; break;
				case 254: shift = 188; break;
				default: shift = 170; break;
			}
			int evenKey = (key & 0xff) - shift;
			if (evenKey < 0) {
				evenKey += 256;
			}
			int oddKey = ((key & 0xffff) >>> 8) - shift;
			if (oddKey < 0) {
				oddKey += 256;
			}
			for (int pos = 0; pos < chars.length; pos++) {
				if (pos % 2 == 0) {
					chars[pos] = (char) (chars[pos] ^ evenKey);
					evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[pos]) & 0xff;
				} else {
					chars[pos] = (char) (chars[pos] ^ oddKey);
					oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[pos]) & 0xff;
				}
			}
			decodedStrings[index] = new String(chars).intern();
		}
		return decodedStrings[index];
	}
}
