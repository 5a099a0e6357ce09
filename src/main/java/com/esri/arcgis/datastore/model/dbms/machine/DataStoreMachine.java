/*
 * Runs the lifecycle of one relational data store machine by driving a DBInstancePG through
 * configure, start, stop, uninstall, failover and role changes, and records each step as a status
 * in the configuration store. Every status write goes through setStatus, which asks
 * isStatusTransitionAllowed to compare the new status with the one getStatus reports, so a machine
 * that is Deleting or in a failed state ignores most later writes. The machine's own configuration
 * is resolved lazily by resolveMachineConfig, from the store or else from the local settings, and
 * is cached in machineConfig. When the store cannot be updated, the failure paths write a
 * last-known status into the local configuration file instead, and getStatus reads it back when
 * the store has no entry. The protected underscore methods wrap the static factories and utilities
 * so that a subclass can replace them.
 */
package com.esri.arcgis.datastore.model.dbms.machine;

import com.esri.arcgis.datastore.common.DataStoreCommon;
import com.esri.arcgis.datastore.common.DataStoreException;
import com.esri.arcgis.datastore.common.DataStoreLogCode;
import com.esri.arcgis.datastore.common.DataStoreMachineStatus;
import com.esri.arcgis.datastore.common.StoreMachineRole;
import com.esri.arcgis.datastore.model.configstore.DataStoreConfigStoreFactory;
import com.esri.arcgis.datastore.model.configstore.DataStoreConfigStoreUtil;
import com.esri.arcgis.datastore.model.configstore.DataStoreLocalConfiguration;
import com.esri.arcgis.datastore.model.configstore.RelationalDataStoreConfigStore;
import com.esri.arcgis.datastore.model.configstore.SiteStoreConnection;
import com.esri.arcgis.datastore.model.dbms.DBConnection;
import com.esri.arcgis.datastore.model.dbms.DBInstancePG;
import com.esri.arcgis.datastore.model.dbms.DataStoreConfiguration;
import com.esri.arcgis.datastore.model.logging.DataStoreLogHelper;
import com.esri.arcgis.datastore.model.logging.LogManager;
import com.esri.arcgis.datastore.owingsys.GISServerRole;
import com.esri.arcgis.datastore.util.AdminUtil;
import com.esri.arcgis.datastore.util.SystemManagerUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.util.IPUtil;

import java.io.File;

/**
 * Each instance pairs one database instance with this machine's cached configuration, while status
 * checks read the configuration store or local file on every call.
 */
public class DataStoreMachine
{
  /**
   * Database instance that all lifecycle work is delegated to; both constructors create it through
   * the overridable _DBInstancePG hook.
   */
  private DBInstancePG dbInstance = null;
  /**
   * Null until a constructor supplies it or resolveMachineConfig fills it; configure, start, stop,
   * uninstall and recovery resolve it first whenever it is still null.
   */
  private DataStoreMachineConfiguration machineConfig = null;
  private Logger logger;

  /**
   * Shared static array that setFlowFlags replaces; the static initializer sets it to a new
   * two-element array of nulls.
   */
  private static String[] flowFlags;
  /**
   * Raw entries produced by the static initializer; decodeString turns one entry into text the
   * first time that entry is asked for.
   */
  private static final String[] ENCODED_STRINGS;
  /**
   * Per-slot cache for decodeString with the same length as ENCODED_STRINGS; a null slot has not
   * been decoded yet.
   */
  private static final String[] DECODED_STRINGS;

  // Seed table used when decoding the obfuscated string constants.
  private static final int[] DECODE_SEEDS = {
    156, 134, 197, 58, 186, 21, 65, 83, 193, 41,
    90, 222, 179, 19, 155, 135, 176, 49, 33, 29,
    108, 113, 20, 70, 161, 44, 225, 242, 248, 203,
    32, 228, 123, 75, 190, 206, 120, 72, 210, 95,
    91, 133, 116, 158, 220, 178, 109, 67, 201, 169,
    245, 22, 223, 199, 1, 252, 2, 106, 142, 231,
    217, 43, 4, 52, 103, 112, 46, 131, 89, 25,
    227, 251, 127, 184, 215, 93, 209, 38, 98, 63,
    10, 27, 81, 205, 66, 192, 85, 130, 132, 187,
    17, 198, 166, 101, 138, 239, 214, 211, 14, 160,
    254, 243, 16, 129, 53, 128, 221, 0, 115, 164,
    207, 191, 238, 140, 241, 88, 36, 99, 76, 232,
    143, 80, 79, 12, 255, 141, 163, 177, 37, 110,
    86, 57, 182, 104, 8, 55, 39, 111, 56, 174,
    154, 5, 170, 61, 181, 162, 117, 146, 94, 126,
    196, 173, 137, 147, 64, 216, 157, 34, 202, 152,
    92, 148, 96, 48, 69, 74, 153, 194, 144, 165,
    45, 68, 168, 23, 121, 42, 233, 7, 234, 30,
    237, 102, 18, 226, 230, 107, 59, 119, 200, 50,
    139, 47, 78, 183, 212, 77, 150, 250, 175, 11,
    54, 145, 136, 249, 213, 87, 60, 15, 9, 13,
    84, 229, 219, 224, 171, 73, 40, 149, 247, 71,
    236, 218, 100, 167, 6, 51, 204, 114, 26, 151,
    24, 82, 97, 208, 240, 28, 159, 118, 35, 62,
    246, 244, 195, 172, 189, 235, 125, 188, 3, 105,
    124, 31, 185, 122, 180, 253
  };

  // Unpacks the table of obfuscated string constants.
  static
  {
    // Each chunk of the packed text is XORed character by character and interned into the next
    // slot of the array; the chunk lengths are stored inline in the packed text.
    String[] encoded = new String[3];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    setFlowFlags(new String[2]);
    // The tab character has code 9, so the first chunk is nine characters long.
    int chunkLength = '\t';
    int offset = -1;
    while (true)
    {
      offset++;
      char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
      int pos = 0;
      do
      {
        int key;
        // The mask cycles with period seven over the character position, so position 7 reuses the
        // mask of position 0, and the mask applied is the listed key XOR 7, for example 127 ^ 7 =
        // 120.
        switch (pos % 7)
        {
          case 0:
            key = 127;
            break;
          case 1:
            key = 4;
            break;
          case 2:
            key = 69;
            break;
          case 3:
            key = 104;
            break;
          case 4:
            key = 18;
            break;
          case 5:
            key = 108;
            break;
          default:
            key = 124;
            break;
        }
        chars[pos] = (char) (chars[pos] ^ (7 ^ key));
        pos++;
      }
      while (pos < chars.length);
      encoded[count++] = new String(chars).intern();
      // The offset now rests on the character after the chunk, which holds the next chunk's
      // length; the increment at the top of the loop then skips that character, and the loop ends
      // once the offset reaches the packed length.
      if ((offset += chunkLength) < packedLength)
      {
        chunkLength = packed.charAt(offset);
        continue;
      }
      break;
    }
    ENCODED_STRINGS = encoded;
    DECODED_STRINGS = new String[3];
  }

  public DataStoreMachine()
    throws DataStoreException
  {
    this.logger = _getAdminLogger();
    // The store returned here is discarded, but a DataStoreException from the lookup aborts
    // construction.
    _getDataStoreConfigStore();
    this.dbInstance = _DBInstancePG();
  }

  /**
   * Works like the no-argument constructor but seeds machineConfig, so later calls skip
   * resolveMachineConfig and use this configuration's role.
   */
  public DataStoreMachine(DataStoreMachineConfiguration machineConfig)
    throws DataStoreException
  {
    this.logger = _getAdminLogger();
    _getDataStoreConfigStore();
    this.dbInstance = _DBInstancePG();
    this.machineConfig = machineConfig;
  }

  /**
   * Delegates to the database instance; configureMachine uses it to return early, and stop uses it
   * to decide whether to record Stopped.
   */
  public Boolean isConfigured()
  {
    return this.dbInstance.isConfigured();
  }

  /**
   * Reports healthy without consulting the database instance or the configuration store.
   */
  public Boolean healthcheckStatus()
    throws DataStoreException
  {
    return Boolean.TRUE;
  }

  /**
   * Passes skipBackup as false, so configuring a primary through this entry may take the backup in
   * configurePrimary.
   */
  public void configure(GISServerRole serverRole)
    throws DataStoreException
  {
    configureMachine(serverRole, false);
  }

  /**
   * If the instance is already configured, returns without doing anything. Otherwise resolves
   * machineConfig, turns off relational health checking and branches on the role: PRIMARY and
   * STANDBY each have their own path, and any other role reaches completeConfiguration.
   */
  private void configureMachine(GISServerRole serverRole, boolean skipBackup)
    throws DataStoreException
  {
    try
    {
      if (isConfigured())
        return;
    }
    catch (Exception e)
    {
      throw e;
    }
    try
    {
      if (this.machineConfig == null)
        resolveMachineConfig(false);
    }
    catch (Exception e)
    {
      throw e;
    }
    try
    {
      // If disabling health checking fails, the failure is ignored and configuration continues.
      _setHealthcheckIsEnabled(false, DataStoreCommon.StoreType.relational);
    }
    catch (Exception e)
    {
    }
    // The role comes from the cached configuration, which resolveMachineConfig builds from the
    // local replication role when the store has no entry for this machine.
    StoreMachineRole role = this.machineConfig.getRole();
    try
    {
      if (role.equals(StoreMachineRole.PRIMARY))
      {
        configurePrimary(serverRole, skipBackup);
        return;
      }
    }
    catch (Exception e)
    {
      throw e;
    }
    try
    {
      if (role.equals(StoreMachineRole.STANDBY))
      {
        configureStandby();
        return;
      }
    }
    catch (Exception e)
    {
      throw e;
    }
    try
    {
      completeConfiguration();
    }
    catch (Exception e)
    {
      throw e;
    }
  }

  /**
   * Starts the database instance directly, without resolving configuration, checking canStart or
   * writing any status, unlike start.
   */
  public void prestart()
    throws DataStoreException
  {
    try
    {
      this.dbInstance.start();
    }
    catch (DataStoreException e)
    {
      throw e;
    }
  }

  /**
   * The steps run in this order. The configuration is resolved, canStart is checked against the
   * current status, and Starting is recorded before the database starts. Started is recorded only
   * after the database start and the health-check switch. A DataStoreException from the database
   * start records StartFailed and is rethrown.
   */
  public void start()
    throws DataStoreException
  {
    try
    {
      if (this.machineConfig == null)
        resolveMachineConfig(false);
    }
    catch (Exception e)
    {
      throw e;
    }
    try
    {
      // The error carries the machine name and the status held in machineConfig, which can differ
      // from the status canStart read through getStatus.
      if (!canStart())
        throw new DataStoreException(DataStoreLogCode.DATASTORE_MACHINE_START_NOT_ALLOWED, this.machineConfig.getStoreMachineName(), this.machineConfig.getStatus());
    }
    catch (Exception e)
    {
      throw e;
    }
    try
    {
      setStatus(DataStoreMachineStatus.Starting);
      this.dbInstance.start();
      try
      {
        // A failure to re-enable health checking does not fail the start.
        _setHealthcheckIsEnabled(true, DataStoreCommon.StoreType.relational);
      }
      catch (Exception e)
      {
      }
      setStatus(DataStoreMachineStatus.Started);
    }
    catch (DataStoreException e)
    {
      setStatus(DataStoreMachineStatus.StartFailed);
      throw e;
    }
  }

  /**
   * Every step catches its own failure, so all steps are attempted in order: record Stopped,
   * disable health checking, then stop the database.
   */
  public void stop(boolean forceStop)
    throws DataStoreException
  {
    if (this.machineConfig == null)
      try
      {
        resolveMachineConfig(false);
      }
      catch (Exception e)
      {
      }
    try
    {
      // Stopped is recorded only for a configured instance, and setStatus can still drop it when
      // the current status forbids the move, for example while Deleting.
      boolean configured = isConfigured();
      try
      {
        if (configured)
          setStatus(DataStoreMachineStatus.Stopped);
      }
      catch (Exception e)
      {
        throw e;
      }
    }
    catch (Exception e)
    {
      this.logger.log(Level.WARNING, DataStoreLogCode.CONFIGSTORE_UPDATE_FAILED, e);
    }
    try
    {
      _setHealthcheckIsEnabled(false, DataStoreCommon.StoreType.relational);
    }
    catch (Exception e)
    {
    }
    try
    {
      // forceStop is passed through unchanged; uninstall passes true and restart passes false.
      this.dbInstance.stop(forceStop);
    }
    catch (Exception e)
    {
      this.logger.log(Level.WARNING, DataStoreLogCode.ADMINDB_INSTANCE_STOP_FAILED, e);
    }
  }

  /**
   * Keeps the machine registered: the status becomes Uninstalled rather than Deleting, and no
   * unregistration happens.
   */
  public void uninstall()
    throws DataStoreException
  {
    uninstall(false);
  }

  /**
   * Records the new status in the store and in the local file, unregisters the machine on
   * permanent delete, force-stops the database and then removes the directory stamps. Each step
   * catches its own failure, so the later steps still run.
   */
  public void uninstall(boolean permanentDelete)
    throws DataStoreException
  {
    if (this.machineConfig == null)
      try
      {
        resolveMachineConfig(false);
      }
      catch (Exception e)
      {
      }
    DataStoreLocalConfiguration localConfig = DataStoreConfigStoreFactory.getDataStoreLocalConfiguration();
    String dataStoreName = localConfig.getStoreRelational().getDataStoreName();
    String dataStoreMachineName = localConfig.getDataStoreMachineName();
    // number of other machines registered with this data store
    int otherMachineCount = 0;
    // Compares registered machines by name. If the listing fails with a DataStoreException, the
    // count stays 0, and the cleanup below then treats this machine as the last one.
    try
    {
      for (DataStoreMachineConfiguration machine : _getDataStoreConfigStore().listDataStoreMachines(dataStoreName))
      {
        try
        {
          if (machine.getStoreMachineName().equals(dataStoreMachineName))
            continue;
        }
        catch (Exception e)
        {
          throw e;
        }
        otherMachineCount++;
      }
    }
    catch (DataStoreException e)
    {
    }
    // Once Deleting is stored, isStatusTransitionAllowed refuses every later status, so the
    // Stopped write made inside stop(true) below is dropped.
    DataStoreMachineStatus status = DataStoreMachineStatus.Uninstalled;
    if (permanentDelete)
      status = DataStoreMachineStatus.Deleting;
    try
    {
      setStatus(status);
    }
    catch (Exception e)
    {
      this.logger.log(Level.WARNING, DataStoreLogCode.CONFIGSTORE_UPDATE_FAILED, e);
    }
    try
    {
      // The same status is mirrored into the local file, so getStatus can still report it after
      // the store entry is removed by unregistration.
      DataStoreLocalConfiguration.LocalStoreConfigForRelational storeRelational = localConfig.getStoreRelational();
      storeRelational.setLocalStoreLastKnownStatus(status);
      localConfig.setStoreRelational(storeRelational);
      DataStoreConfigStoreFactory.writeDataStoreLocalConfigToDisk(localConfig);
    }
    catch (Exception e)
    {
      this.logger.log(Level.WARNING, DataStoreLogCode.CONFIGSTORE_UPDATE_FAILED, e);
    }
    if (permanentDelete)
      try
      {
        _getDataStoreConfigStore().unRegisterDataStoreMachine(dataStoreName, dataStoreMachineName);
      }
      catch (Exception e)
      {
        this.logger.log(Level.WARNING, DataStoreLogCode.CONFIGSTORE_UPDATE_FAILED, e);
      }
    // The store key is read before stopping. If the lookup fails, the key stays null and is still
    // passed to unstampDataStoreDirectories.
    String storeKey = null;
    try
    {
      DataStoreConfiguration dataStoreConfig = _getDataStoreConfigStore().getDataStoreConfig(dataStoreName);
      storeKey = dataStoreConfig.getStoreKey();
    }
    catch (Exception e)
    {
    }
    try
    {
      // Forced stop; any failure is ignored so the directory cleanup still runs.
      stop(true);
    }
    catch (Exception e)
    {
    }
    try
    {
      File[] directories;
      // With no other machines the directories are requested with true. For example, a store
      // holding this machine and one standby gives a count of 1, so false is passed.
      if (otherMachineCount == 0)
        directories = DataStoreConfigStoreFactory.getDataStoreDirectories(true);
      else
        directories = DataStoreConfigStoreFactory.getDataStoreDirectories(false);
      SystemManagerUtil.unstampDataStoreDirectories(storeKey, directories);
    }
    catch (Exception e)
    {
      this.logger.log(Level.WARNING, DataStoreLogCode.CONFIGSTORE_UPDATE_FAILED, e);
    }
  }

  /**
   * A non-forced stop followed by a full start, so canStart and the status writes of start apply;
   * failures in start propagate, while stop reports none.
   */
  public void restart()
    throws DataStoreException
  {
    stop(false);
    start();
  }

  /**
   * Prefers this machine's entry in the configuration store. If that lookup fails or returns null,
   * falls back to the last-known status in the local configuration. If even the store object could
   * not be obtained, the resulting exception yields Unknown.
   */
  public DataStoreMachineStatus getStatus()
  {
    DataStoreMachineStatus status = DataStoreMachineStatus.Unknown;
    DataStoreMachineConfiguration machine = null;
    RelationalDataStoreConfigStore store = null;
    try
    {
      store = _getDataStoreConfigStore();
      machine = store.getDataStoreMachine(store.getLocalConfiguration().getStoreRelational().getDataStoreName(), store.getLocalConfiguration().getDataStoreMachineName());
    }
    catch (Exception e)
    {
    }
    if (machine == null)
    {
      try
      {
        return store.getLocalConfiguration().getStoreRelational().getLocalStoreLastKnownStatus();
      }
      catch (Exception e)
      {
        return status;
      }
    }
    return machine.getStatus();
  }

  /**
   * Writes only when isStatusTransitionAllowed accepts the move from the current status. A refused
   * move returns silently, and a DataStoreException from the update is swallowed, so callers
   * cannot tell whether the status changed. Only a failure to obtain the store propagates.
   */
  public void setStatus(DataStoreMachineStatus status)
    throws DataStoreException
  {
    RelationalDataStoreConfigStore store = _getDataStoreConfigStore();
    if (!isStatusTransitionAllowed(store, status))
      return;
    try
    {
      store.updateDataStoreMachineStatus(store.getLocalConfiguration().getStoreRelational().getDataStoreName(), store.getLocalConfiguration().getDataStoreMachineName(), status);
    }
    catch (DataStoreException e)
    {
    }
  }

  /**
   * Polls the named machine's status in the configuration store until it is Started, or until the
   * retry limit throws a timeout error. Each pass first runs the config store health check; a
   * failed check skips the poll but still uses up a retry.
   */
  public void waitForPrimary(DataStoreMachineConfiguration primaryMachine)
    throws DataStoreException
  {
    try
    {
      int retryInterval = _getRetryInterval();
      int maxRetry = _getMaxRetry();
      int retries = 0;
      DataStoreMachineStatus status = DataStoreMachineStatus.Unknown;
      while (true)
      {
        if (_healthcheckConfigStore(true))
        {
          try
          {
            // If the entry is missing, getStatus on null raises an exception. That error, like any
            // lookup error, is logged and the loop retries, unless the last status seen was
            // defunct, in which case the error is rethrown.
            status = _getDataStoreConfigStore().getDataStoreMachine(primaryMachine.getStoreName(), primaryMachine.getStoreMachineName()).getStatus();
            if (status.equals(DataStoreMachineStatus.Started))
              return;
            // A defunct primary fails at once: this throw lands in the catch below, where the
            // defunct status makes it propagate instead of being logged.
            if (status.isDefunct())
              throw new DataStoreException(DataStoreLogCode.DATASTORE_MACHINE_PRIMARY_IS_UNAVAILABLE);
          }
          catch (Exception e)
          {
            if (status.isDefunct())
              throw e;
            this.logger.log(Level.WARNING, DataStoreLogCode.DATASTORE_MACHINE_PRIMARY_IS_UNAVAILABLE, new String[] { e.getMessage() });
          }
        }
        try
        {
          // With the defaults of 300 retries and 2000 ms, the check passes for counts 0 through
          // 300 and throws at 301. The primary is therefore polled up to 302 times, with about 602
          // seconds of sleeping in between.
          if (retries++ > maxRetry)
            throw new DataStoreException(DataStoreLogCode.DATASTORE_MACHINE_WAIT_FOR_PRIMARY_TIMEOUT);
        }
        catch (Exception e)
        {
          throw e;
        }
        // An interrupted sleep raises InterruptedException, which the outer handler wraps as
        // WAIT_FOR_PRIMARY_FAILED.
        Thread.sleep(retryInterval);
      }
    }
    catch (DataStoreException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new DataStoreException(DataStoreLogCode.DATASTORE_MACHINE_WAIT_FOR_PRIMARY_FAILED, e);
    }
  }

  /**
   * Runs the same loop as the overload above, but each pass asks for whichever machine is
   * currently the primary instead of a fixed machine.
   */
  public void waitForPrimary()
    throws DataStoreException
  {
    try
    {
      int retryInterval = _getRetryInterval();
      int maxRetry = _getMaxRetry();
      int retries = 0;
      DataStoreMachineStatus status = DataStoreMachineStatus.Unknown;
      while (true)
      {
        if (_healthcheckConfigStore(true))
        {
          try
          {
            // The primary is looked up afresh on every pass, so if the primary changes during the
            // wait, the loop follows the new one.
            status = _getPrimaryDataStoreMachine().getStatus();
            if (status.equals(DataStoreMachineStatus.Started))
              return;
            if (status.isDefunct())
              throw new DataStoreException(DataStoreLogCode.DATASTORE_MACHINE_PRIMARY_IS_UNAVAILABLE);
          }
          catch (Exception e)
          {
            if (status.isDefunct())
              throw e;
            this.logger.log(Level.WARNING, DataStoreLogCode.DATASTORE_MACHINE_PRIMARY_IS_UNAVAILABLE, new String[] { e.getMessage() });
          }
        }
        try
        {
          if (retries++ > maxRetry)
            throw new DataStoreException(DataStoreLogCode.DATASTORE_MACHINE_WAIT_FOR_PRIMARY_TIMEOUT);
        }
        catch (Exception e)
        {
          throw e;
        }
        Thread.sleep(retryInterval);
      }
    }
    catch (DataStoreException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new DataStoreException(DataStoreLogCode.DATASTORE_MACHINE_WAIT_FOR_PRIMARY_FAILED, e);
    }
  }

  /**
   * Switches this machine between PRIMARY and STANDBY. It validates both roles, points the site
   * store connection at the new primary, marks ChangeRoleStarting locally, changes the database
   * role, records the new role in the store and restarts. newPrimaryMachine must not be null even
   * when becoming primary, because updateSiteStoreConnection reads its machine name.
   */
  public void changeMachineRole(StoreMachineRole newRole, DataStoreMachineConfiguration newPrimaryMachine)
    throws DataStoreException
  {
    try
    {
      DataStoreLocalConfiguration localConfig = DataStoreConfigStoreFactory.getDataStoreLocalConfiguration();
      DataStoreLocalConfiguration.LocalStoreConfigForRelational storeRelational = localConfig.getStoreRelational();
      StoreMachineRole replicationRole = storeRelational.getReplicationRole();
      try
      {
        if (newRole.equals(StoreMachineRole.UNBOUND))
          throw new DataStoreException(DataStoreLogCode.DATASTORE_MACHINE_INVALID_ROLE, newRole);
      }
      catch (Exception e)
      {
        throw e;
      }
      try
      {
        if (replicationRole.equals(StoreMachineRole.UNBOUND))
          throw new DataStoreException(DataStoreLogCode.DATASTORE_MACHINE_INVALID_ROLE, replicationRole);
      }
      catch (Exception e)
      {
        throw e;
      }
      try
      {
        // Together with the UNBOUND check above, only PRIMARY and STANDBY get through; any other
        // role value is rejected with DATASTORE_MACHINE_INVALID_ROLE.
        if ((newRole == null) || (((!newRole.equals(StoreMachineRole.PRIMARY)) && (!newRole.equals(StoreMachineRole.STANDBY)))))
          throw new DataStoreException(DataStoreLogCode.DATASTORE_MACHINE_INVALID_ROLE, newRole);
      }
      catch (Exception e)
      {
        throw e;
      }
      try
      {
        if ((replicationRole == null) || (((!replicationRole.equals(StoreMachineRole.PRIMARY)) && (!replicationRole.equals(StoreMachineRole.STANDBY)))))
          throw new DataStoreException(DataStoreLogCode.DATASTORE_MACHINE_INVALID_ROLE, replicationRole);
      }
      catch (Exception e)
      {
        throw e;
      }
      try
      {
        // Health checking is turned off before the role change; the start call at the end turns it
        // back on.
        _setHealthcheckIsEnabled(false, DataStoreCommon.StoreType.relational);
      }
      catch (Exception e)
      {
      }
      updateSiteStoreConnection(newPrimaryMachine);
      try
      {
        // The local file is reread if it changed on disk, and the relational section is replaced
        // when missing or changed, so the write below does not overwrite newer settings with the
        // copy read at the top.
        if (DataStoreConfigStoreFactory.hasLocalConfigChanged(null))
          localConfig = DataStoreConfigStoreFactory.getDataStoreLocalConfiguration();
        try
        {
          if ((!localConfig.hasStoreRelational()) || (DataStoreConfigStoreFactory.hasLocalConfigChanged(DataStoreCommon.StoreType.relational)))
          {
            localConfig.setStoreRelational(DataStoreConfigStoreFactory.getRelationalLocalConfig());
            storeRelational = localConfig.getStoreRelational();
          }
        }
        catch (Exception e)
        {
          throw e;
        }
        // A failure to write this local status is ignored, and the role change continues.
        storeRelational.setLocalStoreLastKnownStatus(DataStoreMachineStatus.ChangeRoleStarting);
        localConfig.setStoreRelational(storeRelational);
        DataStoreConfigStoreFactory.writeDataStoreLocalConfigToDisk(localConfig);
      }
      catch (Exception e)
      {
      }
      try
      {
        // Promotion needs no primary. Demotion first waits for the new primary to reach Started,
        // then hands that machine's configuration to the database instance.
        if (newRole.equals(StoreMachineRole.PRIMARY))
        {
          this.dbInstance.changeMachineRole(replicationRole, newRole, null);
        }
        else if (newRole.equals(StoreMachineRole.STANDBY))
        {
          waitForPrimary(newPrimaryMachine);
          this.dbInstance.changeMachineRole(replicationRole, newRole, newPrimaryMachine);
        }
      }
      catch (Exception e)
      {
        throw e;
      }
      try
      {
        // Reads and rewrites the role through a store obtained with fromCache false, then obtains
        // it that way again. Failures are ignored, so a failed store update does not undo the
        // database role change.
        RelationalDataStoreConfigStore store = _getDataStoreConfigStore(false);
        DataStoreMachineConfiguration machine = store.getDataStoreMachine(storeRelational.getDataStoreName(), localConfig.getDataStoreMachineName());
        machine.setRole(newRole);
        store.updateDataStoreMachine(machine);
        _getDataStoreConfigStore(false);
      }
      catch (Exception e)
      {
      }
      // ChangeRoleComplete is recorded before start, so a failure in start reaches the handlers
      // below, which try to record ChangeRoleFailed.
      setStatus(DataStoreMachineStatus.ChangeRoleComplete);
      start();
    }
    catch (DataStoreException e)
    {
      // A DataStoreException is rethrown as is; any other exception is wrapped after the failed
      // status is recorded.
      setStatus(DataStoreMachineStatus.ChangeRoleFailed);
      throw e;
    }
    catch (Exception e)
    {
      setStatus(DataStoreMachineStatus.ChangeRoleFailed);
      throw new DataStoreException(e);
    }
  }

  /**
   * The database is touched only when a STANDBY is promoted. A machine asked to become PRIMARY
   * that already is goes straight to FailoverComplete and start. A new STANDBY waits for whatever
   * machine the store reports as primary, not for expectedFailoverPrimary.
   */
  public void failover(StoreMachineRole newRole, DataStoreMachineConfiguration expectedFailoverPrimary)
    throws DataStoreException
  {
    try
    {
      RelationalDataStoreConfigStore store = _getDataStoreConfigStore();
      DataStoreLocalConfiguration localConfig = DataStoreConfigStoreFactory.getDataStoreLocalConfiguration();
      DataStoreLocalConfiguration.LocalStoreConfigForRelational storeRelational = localConfig.getStoreRelational();
      StoreMachineRole replicationRole = storeRelational.getReplicationRole();
      try
      {
        if (newRole.equals(StoreMachineRole.UNBOUND))
          throw new DataStoreException(DataStoreLogCode.DATASTORE_MACHINE_INVALID_ROLE, newRole);
      }
      catch (Exception e)
      {
        throw e;
      }
      try
      {
        if (replicationRole.equals(StoreMachineRole.UNBOUND))
          throw new DataStoreException(DataStoreLogCode.DATASTORE_MACHINE_INVALID_ROLE, replicationRole);
      }
      catch (Exception e)
      {
        throw e;
      }
      try
      {
        // The site store connection is pointed at expectedFailoverPrimary before FailoverStarting
        // is recorded; a null argument fails at this point.
        updateSiteStoreConnection(expectedFailoverPrimary);
        setStatus(DataStoreMachineStatus.FailoverStarting);
        if (newRole.equals(StoreMachineRole.PRIMARY))
        {
          if (replicationRole.equals(StoreMachineRole.STANDBY))
          {
            this.dbInstance.changeMachineRole(replicationRole, newRole, null);
            try
            {
              // After promotion, both the local replication role and the store entry are set to
              // PRIMARY. Failures in this bookkeeping are ignored, so the failover still
              // completes.
              if (DataStoreConfigStoreFactory.hasLocalConfigChanged(null))
                localConfig = DataStoreConfigStoreFactory.getDataStoreLocalConfiguration();
              try
              {
                if ((!localConfig.hasStoreRelational()) || (DataStoreConfigStoreFactory.hasLocalConfigChanged(DataStoreCommon.StoreType.relational)))
                {
                  localConfig.setStoreRelational(DataStoreConfigStoreFactory.getRelationalLocalConfig());
                  storeRelational = localConfig.getStoreRelational();
                }
              }
              catch (Exception e)
              {
                throw e;
              }
              storeRelational.setReplicationRole(StoreMachineRole.PRIMARY);
              localConfig.setStoreRelational(storeRelational);
              DataStoreConfigStoreFactory.writeDataStoreLocalConfigToDisk(localConfig);
              DataStoreMachineConfiguration machine = store.getDataStoreMachine(storeRelational.getDataStoreName(), localConfig.getDataStoreMachineName());
              machine.setRole(StoreMachineRole.PRIMARY);
              store.updateDataStoreMachine(machine);
            }
            catch (Exception e)
            {
            }
          }
        }
        else
          try
          {
            if (newRole.equals(StoreMachineRole.STANDBY))
              waitForPrimary();
          }
          catch (Exception e)
          {
            throw e;
          }
      }
      catch (Exception e)
      {
        throw e;
      }
      setStatus(DataStoreMachineStatus.FailoverComplete);
      start();
    }
    catch (Exception e)
    {
      // Every failure, including a DataStoreException, is wrapped in a new DataStoreException
      // after FailoverFailed is recorded.
      setStatus(DataStoreMachineStatus.FailoverFailed);
      throw new DataStoreException(e);
    }
  }

  /**
   * Takes this machine out of replication: its store role becomes UNBOUND, and its status becomes
   * the failed form of the stored status. If the store cannot be updated, UNBOUND and a failed
   * status derived from the local last-known status are written to the local file instead. Health
   * checking is then disabled and the database stopped, with both failures ignored.
   */
  public void retireFailedMachine(String failedHealthcheckMode)
    throws DataStoreException
  {
    DataStoreLocalConfiguration localConfig = DataStoreConfigStoreFactory.getDataStoreLocalConfiguration();
    DataStoreLocalConfiguration.LocalStoreConfigForRelational storeRelational = localConfig.getStoreRelational();
    String dataStoreName = storeRelational.getDataStoreName();
    String dataStoreMachineName = localConfig.getDataStoreMachineName();
    // Computed up front from the local last-known status; only the local fallback below uses it.
    DataStoreMachineStatus failedStatus = AdminUtil.assignFailedMachineStatus(localConfig.getStoreRelational().getLocalStoreLastKnownStatus());
    try
    {
      RelationalDataStoreConfigStore store = _getDataStoreConfigStore();
      DataStoreMachineConfiguration machine = store.getDataStoreMachine(dataStoreName, dataStoreMachineName);
      machine.setRole(StoreMachineRole.UNBOUND);
      machine.setStatus(AdminUtil.assignFailedMachineStatus(machine.getStatus()));
      store.updateDataStoreMachine(machine);
    }
    catch (Exception e)
    {
      // config store unreachable: record the failure locally instead
      try
      {
        if (DataStoreConfigStoreFactory.hasLocalConfigChanged(null))
          localConfig = DataStoreConfigStoreFactory.getDataStoreLocalConfiguration();
        try
        {
          // The relational section is refreshed before the fields are set, so fields changed on
          // disk since the first read are not lost when the file is rewritten.
          if ((!localConfig.hasStoreRelational()) || (DataStoreConfigStoreFactory.hasLocalConfigChanged(DataStoreCommon.StoreType.relational)))
          {
            localConfig.setStoreRelational(DataStoreConfigStoreFactory.getRelationalLocalConfig());
            storeRelational = localConfig.getStoreRelational();
          }
        }
        catch (Exception e1)
        {
          throw e1;
        }
        storeRelational.setReplicationRole(StoreMachineRole.UNBOUND);
        storeRelational.setLocalStoreLastKnownStatus(failedStatus);
        localConfig.setStoreRelational(storeRelational);
        DataStoreConfigStoreFactory.writeDataStoreLocalConfigToDisk(localConfig);
      }
      catch (Exception e1)
      {
      }
    }
    try
    {
      _setHealthcheckIsEnabled(false, DataStoreCommon.StoreType.relational);
    }
    catch (Exception e)
    {
    }
    try
    {
      this.dbInstance.stop();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Works like retireFailedMachine but leaves the role unchanged. The store entry gets the failed
   * status derived from the local last-known status, not from the stored status.
   */
  public void failLocalMachine(String failedHealthcheckMode)
    throws DataStoreException
  {
    DataStoreLocalConfiguration localConfig = DataStoreConfigStoreFactory.getDataStoreLocalConfiguration();
    String dataStoreName = localConfig.getStoreRelational().getDataStoreName();
    String dataStoreMachineName = localConfig.getDataStoreMachineName();
    DataStoreMachineStatus failedStatus = AdminUtil.assignFailedMachineStatus(localConfig.getStoreRelational().getLocalStoreLastKnownStatus());
    try
    {
      RelationalDataStoreConfigStore store = _getDataStoreConfigStore();
      DataStoreMachineConfiguration machine = store.getDataStoreMachine(dataStoreName, dataStoreMachineName);
      machine.setStatus(failedStatus);
      store.updateDataStoreMachine(machine);
    }
    catch (Exception e)
    {
      // config store unreachable: record the failure locally instead
      try
      {
        if (DataStoreConfigStoreFactory.hasLocalConfigChanged(null))
          localConfig = DataStoreConfigStoreFactory.getDataStoreLocalConfiguration();
        try
        {
          if ((!localConfig.hasStoreRelational()) || (DataStoreConfigStoreFactory.hasLocalConfigChanged(DataStoreCommon.StoreType.relational)))
            localConfig.setStoreRelational(DataStoreConfigStoreFactory.getRelationalLocalConfig());
        }
        catch (Exception e1)
        {
          throw e1;
        }
        DataStoreLocalConfiguration.LocalStoreConfigForRelational storeRelational = localConfig.getStoreRelational();
        storeRelational.setLocalStoreLastKnownStatus(failedStatus);
        localConfig.setStoreRelational(storeRelational);
        DataStoreConfigStoreFactory.writeDataStoreLocalConfigToDisk(localConfig);
      }
      catch (Exception e1)
      {
      }
    }
    try
    {
      _setHealthcheckIsEnabled(false, DataStoreCommon.StoreType.relational);
    }
    catch (Exception e)
    {
    }
    try
    {
      this.dbInstance.stop();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Does nothing; the only backup in this class runs through the database instance in
   * configurePrimary.
   */
  public void backup()
    throws DataStoreException
  {
  }

  /**
   * Log retention starts at 31 days and backup retention at 2 sets, and both are overridden from
   * the data store's configuration. The backup count comes from getBackupRetainDays. The log age
   * is then overridden again by the log manager's maximum file age, so a store setting of 14 and a
   * log configuration of 90 gives 90. Temporary files are passed as 2 days.
   */
  public void maintenance()
    throws DataStoreException
  {
    int logRetainDays = 31;
    int backupRetainSets = 2;
    try
    {
      RelationalDataStoreConfigStore store = _getDataStoreConfigStore();
      DataStoreConfiguration dataStoreConfig = store.getDataStoreConfig(store.getLocalConfiguration().getStoreRelational().getDataStoreName());
      logRetainDays = dataStoreConfig.getLogRetainDays();
      backupRetainSets = dataStoreConfig.getBackupRetainDays();
    }
    catch (Exception e)
    {
    }
    try
    {
      logRetainDays = LogManager.getLogConfig().getMaxLogFileAge();
    }
    catch (Exception e)
    {
    }
    maintenance(logRetainDays, 2, backupRetainSets);
  }

  /**
   * Passes the three limits straight to the database instance; any failure is swallowed.
   */
  public void maintenance(int logFilesRetainMaxDays, int tempFilesRetainMaxDays, int backupsRetainMaxSets)
    throws DataStoreException
  {
    try
    {
      this.dbInstance.maintenance(logFilesRetainMaxDays, tempFilesRetainMaxDays, backupsRetainMaxSets);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Resolves the configuration first. If canRecover refuses (Deleting or DeleteFailed), it returns
   * quietly; otherwise it asks the database instance to recover. No status is written here.
   */
  public void recovery()
    throws DataStoreException
  {
    try
    {
      if (this.machineConfig == null)
        resolveMachineConfig(false);
    }
    catch (DataStoreException e)
    {
      throw e;
    }
    if (!canRecover())
      return;
    try
    {
      this.dbInstance.recover();
    }
    catch (DataStoreException e)
    {
      throw e;
    }
  }

  /**
   * Records Configuring, configures the database for the given server role and records Configured,
   * or ConfigureFailed on error. PITR support is then set to false in the store and read back. A
   * backup is taken only when skipBackup is false and the store reports support, and a backup
   * failure is only logged at debug level.
   */
  private void configurePrimary(GISServerRole serverRole, boolean skipBackup)
    throws DataStoreException
  {
    try
    {
      setStatus(DataStoreMachineStatus.Configuring);
      this.dbInstance.configurePrimary(serverRole);
      setStatus(DataStoreMachineStatus.Configured);
    }
    catch (DataStoreException e)
    {
      setStatus(DataStoreMachineStatus.ConfigureFailed);
      throw e;
    }
    RelationalDataStoreConfigStore store = _getDataStoreConfigStore();
    DataStoreLocalConfiguration.LocalStoreConfigForRelational storeRelational = store.getLocalConfiguration().getStoreRelational();
    try
    {
      store.putSupportPITR(storeRelational.getDataStoreName(), false);
      if (skipBackup || !store.getSupportPITR(storeRelational.getDataStoreName()))
        return;
    }
    catch (DataStoreException e)
    {
      throw e;
    }
    try
    {
      // The backup argument comes from decodeString.
      this.dbInstance.backup(decodeString(15229, -22009));
    }
    catch (DataStoreException e)
    {
      this.logger.debug(e.getMessage());
    }
  }

  /**
   * Waits for the primary to be Started before any status is written, so a wait timeout leaves the
   * status as it was rather than ConfigureFailed.
   */
  private void configureStandby()
    throws DataStoreException
  {
    waitForPrimary();
    try
    {
      setStatus(DataStoreMachineStatus.Configuring);
      this.dbInstance.configureStandby();
      setStatus(DataStoreMachineStatus.Configured);
    }
    catch (DataStoreException e)
    {
      setStatus(DataStoreMachineStatus.ConfigureFailed);
      throw e;
    }
  }

  /**
   * Reached by configureMachine for a role other than PRIMARY or STANDBY; it has no steps.
   */
  private void completeConfiguration()
    throws DataStoreException
  {
  }

  /**
   * Refuses statuses where the machine was never set up, is being set up, failed setup, or is
   * being deleted. Every other status allows a start, including StartFailed.
   */
  private Boolean canStart()
  {
    DataStoreMachineStatus status = getStatus();
    if ((status.equals(DataStoreMachineStatus.Unknown)) || (status.equals(DataStoreMachineStatus.Unconfigured)) || (status.equals(DataStoreMachineStatus.Configuring)) || (status.equals(DataStoreMachineStatus.ConfigureFailed)) || (status.equals(DataStoreMachineStatus.Deleting)) || (status.equals(DataStoreMachineStatus.DeleteFailed)))
      return false;
    return true;
  }

  private Boolean alwaysTrue()
  {
    return Boolean.TRUE;
  }

  /**
   * Only deletion, in progress or failed, blocks recovery.
   */
  private Boolean canRecover()
  {
    DataStoreMachineStatus status = getStatus();
    if ((status.equals(DataStoreMachineStatus.Deleting)) || (status.equals(DataStoreMachineStatus.DeleteFailed)))
      return false;
    return true;
  }

  /**
   * If useCached is true and a value is cached, returns it. Otherwise it reads the store entry,
   * or, when the lookup fails or finds nothing, builds one from the local name, database port and
   * replication role plus the fully qualified local host. Either way, the result replaces
   * machineConfig.
   */
  private DataStoreMachineConfiguration resolveMachineConfig(Boolean useCached)
    throws DataStoreException
  {
    if (useCached && (this.machineConfig != null))
      return this.machineConfig;
    DataStoreMachineConfiguration configuration = null;
    DataStoreLocalConfiguration localConfig = DataStoreConfigStoreFactory.getDataStoreLocalConfiguration();
    DataStoreLocalConfiguration.LocalStoreConfigForRelational storeRelational = localConfig.getStoreRelational();
    try
    {
      configuration = _getDataStoreConfigStore().getDataStoreMachine(storeRelational.getDataStoreName(), localConfig.getDataStoreMachineName());
    }
    catch (Exception e)
    {
    }
    if (configuration == null)
    {
      // not registered yet: build the configuration from the local settings
      configuration = new DataStoreMachineConfiguration();
      configuration.setStoreName(storeRelational.getDataStoreName());
      configuration.setStoreMachineName(localConfig.getDataStoreMachineName());
      configuration.setPGPort(storeRelational.getDBPort());
      configuration.setRole(storeRelational.getReplicationRole());
      try
      {
        // If the local host name cannot be resolved, the machine address is left unset.
        configuration.setMachineAddress(IPUtil.getFQLocalHost());
      }
      catch (Exception e)
      {
      }
    }
    this.machineConfig = configuration;
    return configuration;
  }

  /**
   * A failed current status can move only to its matching retry or start status, or to a defunct
   * status; DeleteFailed accepts only Deleting. For example, ConfigureFailed to Configured is
   * refused, while ConfigureFailed to Configuring is allowed. A failed status with no rule here
   * accepts anything.
   */
  private Boolean isStatusTransitionAllowed(RelationalDataStoreConfigStore store, DataStoreMachineStatus newStatus)
  {
    DataStoreMachineStatus currentStatus = getStatus();
    if (currentStatus.isFailed())
    {
      if ((currentStatus.equals(DataStoreMachineStatus.DeleteFailed)) && (!newStatus.equals(DataStoreMachineStatus.Deleting)))
        return false;
      if ((currentStatus.equals(DataStoreMachineStatus.ConfigureFailed)) && (!newStatus.equals(DataStoreMachineStatus.Configuring)) && (!newStatus.isDefunct()))
        return false;
      if ((currentStatus.equals(DataStoreMachineStatus.RestoreFailed)) && (!newStatus.equals(DataStoreMachineStatus.Restoring)) && (!newStatus.isDefunct()))
        return false;
      if ((currentStatus.equals(DataStoreMachineStatus.RecoveryFailed)) && (!newStatus.equals(DataStoreMachineStatus.RecoveryStarting)) && (!newStatus.equals(DataStoreMachineStatus.FailoverStarting)) && (!newStatus.equals(DataStoreMachineStatus.ChangeRoleStarting)) && (!newStatus.isDefunct()))
        return false;
      if ((currentStatus.equals(DataStoreMachineStatus.FailoverFailed)) && (!newStatus.equals(DataStoreMachineStatus.FailoverStarting)) && (!newStatus.equals(DataStoreMachineStatus.ChangeRoleStarting)) && (!newStatus.isDefunct()))
        return false;
      if ((currentStatus.equals(DataStoreMachineStatus.ChangeRoleFailed)) && (!newStatus.equals(DataStoreMachineStatus.ChangeRoleStarting)) && (!newStatus.equals(DataStoreMachineStatus.FailoverStarting)) && (!newStatus.isDefunct()))
        return false;
      if ((currentStatus.equals(DataStoreMachineStatus.UpgradeFailed)) && (!newStatus.equals(DataStoreMachineStatus.Upgrading)) && (!newStatus.equals(DataStoreMachineStatus.RecoveryStarting)) && (!newStatus.equals(DataStoreMachineStatus.Starting)) && (!newStatus.isDefunct()))
        return false;
      return true;
    }
    // Unknown and Unconfigured accept only Unconfigured, Configuring or Deleting; when the move
    // passes, evaluation continues with the rules below.
    if ((currentStatus.equals(DataStoreMachineStatus.Unknown)) || (currentStatus.equals(DataStoreMachineStatus.Unconfigured)))
    {
      if ((!newStatus.equals(DataStoreMachineStatus.Unconfigured)) && (!newStatus.equals(DataStoreMachineStatus.Configuring)) && (!newStatus.equals(DataStoreMachineStatus.Deleting)))
        return false;
    }
    // Nothing is written over Deleting, not even Deleting again.
    if (currentStatus.equals(DataStoreMachineStatus.Deleting))
      return false;
    // Upgrading may move only to Upgraded, UpgradeFailed, RecoveryStarting or Deleting.
    if ((currentStatus.equals(DataStoreMachineStatus.Upgrading)) && (!newStatus.equals(DataStoreMachineStatus.Upgraded)) && (!newStatus.equals(DataStoreMachineStatus.UpgradeFailed)) && (!newStatus.equals(DataStoreMachineStatus.RecoveryStarting)) && (!newStatus.equals(DataStoreMachineStatus.Deleting)))
      return false;
    return true;
  }

  /**
   * Rebuilds the site store connection string to point at the given machine and writes it to disk.
   * The database name comes from the current site store connection. For this machine, the port
   * comes from the local relational configuration and the host from decodeString; for another
   * machine, the site store port is kept and the host is that machine's address.
   */
  private void updateSiteStoreConnection(DataStoreMachineConfiguration configuration)
    throws DataStoreException
  {
    try
    {
      DataStoreLocalConfiguration localConfig = DataStoreConfigStoreFactory.getDataStoreLocalConfiguration();
      SiteStoreConnection siteStoreConnection = DataStoreConfigStoreFactory.getSiteStoreConnection();
      int port = siteStoreConnection.getPort();
      String database = siteStoreConnection.getDatabase();
      String host;
      if (configuration.getStoreMachineName().equals(localConfig.getDataStoreMachineName()))
      {
        port = localConfig.getStoreRelational().getDBPort();
        host = decodeString(15230, -19828);
      }
      else
      {
        host = configuration.getMachineAddress();
      }
      String dbUrl;
      // A host matching this decoded value, ignoring case, gets the local URL form; any other host
      // is embedded in a remote URL.
      if (host.equalsIgnoreCase(decodeString(15231, -5016)))
        dbUrl = DBConnection.getLocalDbUrl(database, port);
      else
        dbUrl = DBConnection.getRemoteDbUrl(host, database, port);
      siteStoreConnection.setConnectionString(dbUrl);
      DataStoreConfigStoreFactory.writeSiteStoreConnectionToDisk(siteStoreConnection);
    }
    catch (DataStoreException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      // Non-DataStoreException failures, including a null configuration, are wrapped so callers
      // see a single exception type.
      throw new DataStoreException(e);
    }
  }

  /**
   * Each underscore method forwards to a static factory or utility or returns a fixed value; being
   * protected, a subclass can override it, for example to supply test doubles.
   */
  protected Logger _getAdminLogger()
  {
    return DataStoreLogHelper.getAdminLogger();
  }

  protected DBInstancePG _DBInstancePG()
  {
    return new DBInstancePG();
  }

  protected RelationalDataStoreConfigStore _getDataStoreConfigStore()
    throws DataStoreException
  {
    return DataStoreConfigStoreFactory.getDataStoreConfigStore();
  }

  /**
   * Passes fromCache through; changeMachineRole calls this with false.
   */
  protected RelationalDataStoreConfigStore _getDataStoreConfigStore(boolean fromCache)
    throws DataStoreException
  {
    return DataStoreConfigStoreFactory.getDataStoreConfigStore(fromCache);
  }

  protected DataStoreMachineConfiguration _getPrimaryDataStoreMachine()
    throws DataStoreException
  {
    return DataStoreConfigStoreUtil.getPrimaryDataStoreMachine();
  }

  protected boolean _getHealthcheckIsEnabled()
  {
    return DataStoreConfigStoreUtil.getHealthcheckIsEnabled();
  }

  protected void _setHealthcheckIsEnabled(boolean healthcheckIsEnabled, DataStoreCommon.StoreType storeType)
    throws DataStoreException
  {
    DataStoreConfigStoreUtil.setHealthcheckIsEnabled(healthcheckIsEnabled, storeType);
  }

  /**
   * waitForPrimary calls this with true before each status poll.
   */
  protected boolean _healthcheckConfigStore(boolean ignoreDisabledHealthcheckMode)
  {
    return DataStoreConfigStoreUtil.healthcheckConfigStore(ignoreDisabledHealthcheckMode);
  }

  /**
   * Milliseconds slept between waitForPrimary polls.
   */
  protected int _getRetryInterval()
  {
    return 2000;
  }

  /**
   * Retry limit for waitForPrimary; with the 2000 ms interval, it bounds the wait to about ten
   * minutes.
   */
  protected int _getMaxRetry()
  {
    return 300;
  }

  /**
   * Replaces the shared array for all instances; getFlowFlags returns the same reference.
   */
  public static void setFlowFlags(String[] flags)
  {
    DataStoreMachine.flowFlags = flags;
  }

  public static String[] getFlowFlags()
  {
    return flowFlags;
  }

  // Decodes one of the obfuscated string constants and caches the result.
  private static String decodeString(int id, int key)
  {
    // Maps the id to a slot by XOR with a fixed mask, keeping 16 bits. Each slot is decoded only
    // once, and the interned result is cached.
    int index = (id ^ 0x3b7f) & 0xffff;
    if (DECODED_STRINGS[index] == null)
    {
      char[] chars = ENCODED_STRINGS[index].toCharArray();
      // The first character's low byte selects a seed from DECODE_SEEDS. The low byte of key
      // starts the even-position key and the next byte the odd-position key, each minus the seed
      // and wrapped into 0 to 255.
      int seed = DECODE_SEEDS[chars[0] & 0xff];
      int evenKey = (key & 0xff) - seed;
      if (evenKey < 0)
        evenKey += 256;
      int oddKey = ((key & 0xffff) >>> 8) - seed;
      if (oddKey < 0)
        oddKey += 256;
      for (int i = 0; i < chars.length; i++)
      {
        if (i % 2 == 0)
        {
          chars[i] = (char) (chars[i] ^ evenKey);
          // After each character, the key for its parity is rotated right by three bits within a
          // byte and XORed with the decoded character; for example, a key of 1 becomes 32 before
          // that XOR.
          evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
        }
        else
        {
          chars[i] = (char) (chars[i] ^ oddKey);
          oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
        }
      }
      DECODED_STRINGS[index] = new String(chars).intern();
    }
    return DECODED_STRINGS[index];
  }
}
