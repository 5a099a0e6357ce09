/*
 * Builds administrator clients for the owning system that manages a data store and finds one that
 * can reach the admin URL. Each `getAdminClient` overload asks `OwningSysUtil` for the
 * owning-system type and returns an `AgsPortalAdminClient` for `PORTAL` or an
 * `AgsServerAdminClient` otherwise. The credential overload dispatches to the token or
 * user/password overload. `getOwningSysAdminClientForDataStore` reads the store's saved
 * owning-system admin user, password and machine list, then tries the machines in order until
 * `assertAdminURLAccess` succeeds. The JSON keys and the register-target key it looks up come from
 * `decodeString`, which rebuilds strings from a table filled once by the static initializer and
 * caches them.
 */
package com.esri.arcgis.datastore.owingsys;

import com.esri.arcgis.datastore.common.DataStoreCommon;
import com.esri.arcgis.datastore.common.DataStoreException;
import com.esri.arcgis.datastore.common.DataStoreLogCode;
import com.esri.arcgis.datastore.common.DataStoreMachineStatus;
import com.esri.arcgis.datastore.model.cachestore.CacheStoreConfiguration;
import com.esri.arcgis.datastore.model.cachestore.CacheStoreConfigureOptions;
import com.esri.arcgis.datastore.model.configstore.CacheStoreConfigStore;
import com.esri.arcgis.datastore.model.configstore.DataStoreConfigStoreFactory;
import com.esri.arcgis.datastore.model.configstore.DataStoreLocalConfiguration;
import com.esri.arcgis.datastore.model.configstore.DataStoreRegisterManager;
import com.esri.arcgis.datastore.model.configstore.GraphStoreConfigStore;
import com.esri.arcgis.datastore.model.configstore.ObjectStoreConfigureStore;
import com.esri.arcgis.datastore.model.configstore.RelationalDataStoreConfigStore;
import com.esri.arcgis.datastore.model.configstore.SpatiotemporalDataStoreConfigStore;
import com.esri.arcgis.datastore.model.configstore.TileCacheDataStoreConfigStore;
import com.esri.arcgis.datastore.model.couchdb.TileCacheOwningSysInfo;
import com.esri.arcgis.datastore.model.elasticsearch.ElasticsearchManager;
import com.esri.arcgis.datastore.model.elasticsearch.StoreConfiguration;
import com.esri.arcgis.datastore.model.graphstore.GraphStoreConfiguration;
import com.esri.arcgis.datastore.model.graphstore.GraphStoreConfigureOptions;
import com.esri.arcgis.datastore.model.objectstore.ObjectStoreConfiguration;
import com.esri.arcgis.datastore.model.objectstore.ObjectStoreConfigureOptions;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.ArrayList;

/**
 * A factory class to obtain an owning system client of either ArcGIS Server or Portal for ArcGIS.
 *
 */
public class OwningSysAdminClientMgr
{
  /**
   * Set to 32 by the static initializer and changed only through `setSeed`; `seedCheck` reports on
   * it.
   */
  private static int seed;
  /**
   * Filled once by the static initializer, one entry per chunk of the packed text; `decodeString`
   * indexes it by slot.
   */
  private static final String [] encodedStrings;
  /**
   * Lazily filled, parallel to `encodedStrings`: slot i holds the decoded, interned form of entry
   * i once `decodeString` has produced it.
   */
  private static final String [] stringCache;
  static {
      // Three slots, matching the three slots of `stringCache` and the three slot numbers that
      // `decodeString` calls in this class resolve to.
      String [] table = new String [3];
      int count = 0;
      String packed = "";
      int packedLength = packed.length();
      // the first chunk is 13 chars long; each later chunk is prefixed by its length char
      int chunkLen = '\r';
      // Starts at -1 because the loop increments it before each read, so the first chunk begins at
      // 0 and each later chunk begins just past its length char.
      int offset = -1;
      // Runs during class initialization, so `getSeed` returns 32 unless `setSeed` is called
      // later.
      setSeed(32);
      while (true) {
        // For the first chunk this moves from -1 to 0; for later chunks it steps over the length
        // char read at the end of the previous pass.
        offset++;
        char [] chars = packed.substring(offset, offset + chunkLen).toCharArray();
        int pos = 0;
        do {
          int maskIndex = pos % 7;
          // The mask depends only on the position within the chunk modulo 7, so it restarts at
          // every chunk. Position 7 uses the same mask as position 0, and position 8 the same as
          // position 1.
          chars[pos] = (char)(chars[pos] ^ (91 ^ (maskIndex == 0 ? 19 : maskIndex == 1 ? 78 : maskIndex == 2 ? 57 : maskIndex == 3 ? 115 : maskIndex == 4 ? 98 : maskIndex == 5 ? 100 : 18)));
          pos++;
        } while (pos < chars.length);
        // Interned so the stored entry is the canonical instance of its text.
        table[count++] = new String(chars).intern();
        // `offset` now points just past the chunk. With a first chunk of 13 chars it becomes 13.
        // The loop stops once this reaches the packed length; otherwise the char at that index is
        // the next chunk's length.
        if ((offset += chunkLen) >= packedLength) break;
        // Read as a char and widened to int, so a chunk can be up to 65535 chars long.
        chunkLen = packed.charAt(offset);
      }
      encodedStrings = table;
      // Empty until `decodeString` fills a slot on first use; a filled slot is never recomputed.
      stringCache = new String [3];
  }
  /**
   * With a token credential, builds the client from the token and adds the credential's referer if
   * it has one. Otherwise it uses the user name and password. The credential must not be null,
   * since its token flag is read first.
   */
  public static OwningSysAdminClient getAdminClient(String agsAdminURL,
      OwningSysCredential credential) {
    if (credential.isUsingToken()) {
      OwningSysAdminClient agsAdmin = OwningSysAdminClientMgr.getAdminClient(agsAdminURL,
          credential.getToken());
      // Only the token path carries a referer; the user/password path returns the client exactly
      // as the three-argument overload builds it.
      if (credential.getReferer() != null)
        agsAdmin.setReferrer(credential.getReferer());
      return agsAdmin;
    } else
      return OwningSysAdminClientMgr.getAdminClient(agsAdminURL, credential.getUseName(),
          credential.getPassword());
  }

  /**
   * Picks the client class from the owning-system type reported at call time, so two calls can
   * return different classes if that type changes between them.
   */
  public static OwningSysAdminClient getAdminClient(String agsAdminURL, String token) {
    OwningSysType type = OwningSysUtil.getOwningSysType();
    // Any type other than `PORTAL` falls through to the server client, so only `PORTAL` selects
    // the portal client.
    if (type.equals(OwningSysType.PORTAL))
      return new AgsPortalAdminClient(agsAdminURL, token);
    return new AgsServerAdminClient(agsAdminURL, token);
  }

  /**
   * Same type test as the token overload, but the client is built from a user name and password.
   * Every machine probe in `getOwningSysAdminClientForDataStore` goes through this overload.
   */
  public static OwningSysAdminClient getAdminClient(String agsAdminURL, String userName,
      String passWord) {
    OwningSysType type = OwningSysUtil.getOwningSysType();
    if (type.equals(OwningSysType.PORTAL))
      return new AgsPortalAdminClient(agsAdminURL, userName, passWord);
    return new AgsServerAdminClient(agsAdminURL, userName, passWord);
  }

  /**
   * Try to obtain an Administrator client object to communicate with the owning system - either ArcGIS Server or Portal for
   * ArcGIS managing the ArcGIS Data Store. This method tries each registered owning system machine until one of them
   * grants admin URL access.
   *
   * @param storeType the data store type for which we want to obtain the owning system of the data store
   * @return the first client with admin URL access, or null if there is none
   * @throws DataStoreException if the data store is not configured
   */
  public static OwningSysAdminClient getOwningSysAdminClientForDataStore(
      DataStoreCommon.StoreType storeType) throws DataStoreException {
    // Stays null unless a probe succeeds. Each failed probe resets it, so a null result means no
    // machine granted access, the store was not registered, or the store type has no case here.
    OwningSysAdminClient agsAdmin = null;
    switch (storeType) {
    case relational: {
      // The relational store is fetched through the boolean-only factory overload, unlike the
      // other cases, which pass their store type.
      RelationalDataStoreConfigStore relationalConfig = DataStoreConfigStoreFactory
          .getDataStoreConfigStore(false);
      if (relationalConfig == null)
        throw new DataStoreException(DataStoreLogCode.DATASTORE_NOT_CONFIGURED);
      // The local configuration supplies the data store name, and that name selects the per-store
      // configuration that holds the registration manager.
      String dataStoreName = relationalConfig.getLocalConfiguration().getStoreRelational().getDataStoreName();
      DataStoreRegisterManager regManager = relationalConfig.getDataStoreConfig(dataStoreName).getRegManager();
      if (regManager != null) {
        // Looks up one register target by the key in slot 0 (-18124 XOR -18124 = 0). If there is
        // no such target, the case falls to `break` and the method returns null.
        DataStoreRegisterManager.RegisterTargetEntry targetEntry = regManager.getRegisterTarget(
            decodeString(-18124, 20471));
        if (targetEntry != null) {
          String adminUserName = targetEntry.getAdminUserName();
          String adminPassword = targetEntry.getAdminPassword();
          ArrayList<DataStoreRegisterManager.TargetMachine> list = targetEntry.getMachineList();
          // A null machine list means nothing is probed. An empty list does the same through the
          // loop.
          if (list != null)
            for (DataStoreRegisterManager.TargetMachine machine : list)
              try {
                String url = machine.getMachineURL();
                agsAdmin = OwningSysAdminClientMgr.getAdminClient(url, adminUserName,
                    adminPassword);
                // Throws if this machine does not grant admin URL access. The catch then clears
                // `agsAdmin`, so a client that failed the check is never returned.
                agsAdmin.assertAdminURLAccess();
                return agsAdmin;
              } catch (Exception e) {
                // try next machine
                agsAdmin = null;
              }
        }
      }
      // Reached when no machine succeeded or there was no registration data; `agsAdmin` is null
      // here.
      break;
    }
    case tileCache: {
      // The `true` flag passed to the factory is also passed by the cache, graph and object store
      // cases; the spatiotemporal case passes `false`.
      TileCacheDataStoreConfigStore tileCacheConfig = (TileCacheDataStoreConfigStore) DataStoreConfigStoreFactory
          .getDataStoreConfigStore(DataStoreCommon.StoreType.tileCache, true);
      if (tileCacheConfig == null)
        throw new DataStoreException(DataStoreLogCode.DATASTORE_NOT_CONFIGURED);
      // When the store reports itself unconfigured, it is still accepted if its last known local
      // status is configured, configuring, reconfiguring or transitional. The exception is thrown
      // only when none of these four hold.
      if (tileCacheConfig.isConfigured() == false) {
        DataStoreMachineStatus status = tileCacheConfig.getLocalConfiguration().getStoreTileCache()
            .getLocalStoreLastKnownStatus();
        if (status.isConfigured() == false && status.isConfiguring() == false && status.isReconfiguring() == false
            && status.isTransitional() == false)
          throw new DataStoreException(DataStoreLogCode.DATASTORE_NOT_CONFIGURED);
      }
      tileCacheConfig.getCouchDBConfigurations();
      // The admin user, password and machine list all come from this owning-system record. If it
      // is null, the case breaks and the method returns null.
      TileCacheOwningSysInfo tileCacheOwningSys = tileCacheConfig.getOwningSysInfo();
      if (tileCacheOwningSys != null) {
        String adminUserName = tileCacheOwningSys.getOwningSysAdminUser();
        String adminPassword = tileCacheOwningSys.getOwningSysAdminPassword();
        JSONArray machines = tileCacheOwningSys.getOwningSysAdminMachines();
        // Machines are tried in array order, so the first entry that grants access wins even if
        // later entries would also work.
        for (int i = 0; i < machines.length(); i++) {
          JSONObject machine = machines.getJSONObject(i);
          try {
            // Each machine object is read by the key in slot 1 (-18123 XOR -18124 = 1). A machine
            // object without that key makes `getString` throw, and the catch moves on.
            String url = machine.getString(decodeString(-18123, 17903));
            agsAdmin = OwningSysAdminClientMgr.getAdminClient(url, adminUserName, adminPassword);
            agsAdmin.assertAdminURLAccess();
            return agsAdmin;
          } catch (Exception e) {
            // try next machine
            agsAdmin = null;
          }
        }
      }
      break;
    }
    case spatioTemporal: {
      // The spatiotemporal store is fetched with `false`. Its local configuration is read before
      // the status check because both that check and the manager lookup below need it.
      SpatiotemporalDataStoreConfigStore spatiotemporalConfigStore = (SpatiotemporalDataStoreConfigStore) DataStoreConfigStoreFactory
          .getDataStoreConfigStore(DataStoreCommon.StoreType.spatioTemporal, false);
      if (spatiotemporalConfigStore == null)
        throw new DataStoreException(DataStoreLogCode.DATASTORE_NOT_CONFIGURED);
      DataStoreLocalConfiguration.LocalStoreConfigForSpatiotemporal localConfig = spatiotemporalConfigStore.getLocalConfiguration()
          .getStoreSpatiotemporal();
      if (spatiotemporalConfigStore.isConfigured() == false) {
        DataStoreMachineStatus status = localConfig.getLocalStoreLastKnownStatus();
        if (status.isConfigured() == false && status.isConfiguring() == false && status.isReconfiguring() == false
            && status.isTransitional() == false)
          throw new DataStoreException(DataStoreLogCode.DATASTORE_NOT_CONFIGURED);
      }
      // The manager is looked up by the store's database data directory, and its registration flag
      // decides whether any machine is probed.
      ElasticsearchManager esmgr = ElasticsearchManager.getInstance(localConfig.getDBDataDir());
      if (esmgr.isRegistered()) {
        // Credentials and machines come from the manager's configure options here, not from the
        // config store as in the tile cache case.
        StoreConfiguration storeConfig = esmgr.getConfigureOptions().getStoreConfig();
        String adminUserName = storeConfig.getOwningSysAdminUser();
        String adminPassword = storeConfig.getOwningSysAdminPassword();
        JSONArray machines = storeConfig.getOwningSysAdminMachines();
        for (int i = 0; i < machines.length(); i++) {
          JSONObject machine = machines.getJSONObject(i);
          try {
            // Slot 2 (-18122 XOR -18124 = 2) is the URL key shared by this case and the cache,
            // graph and object store cases.
            String url = machine.getString(decodeString(-18122, -9821));
            agsAdmin = OwningSysAdminClientMgr.getAdminClient(url, adminUserName, adminPassword);
            agsAdmin.assertAdminURLAccess();
            return agsAdmin;
          } catch (Exception e) {
            // try next machine
            agsAdmin = null;
          }
        }
      }
      break;
    }
    case cacheStore: {
      // Cache store: same status rule as the tile cache case, but registration is read from the
      // local configuration and credentials from the configure options.
      CacheStoreConfigStore cacheStoreConfigStore = (CacheStoreConfigStore) DataStoreConfigStoreFactory
          .getDataStoreConfigStore(DataStoreCommon.StoreType.cacheStore, true);
      if (cacheStoreConfigStore == null)
        throw new DataStoreException(DataStoreLogCode.DATASTORE_NOT_CONFIGURED);
      DataStoreLocalConfiguration.LocalStoreConfigForCacheStore localConfig = cacheStoreConfigStore.getLocalConfiguration()
          .getStoreMemCache();
      // Configure options are read before the status check, so this call runs even when that check
      // then throws.
      CacheStoreConfigureOptions config = cacheStoreConfigStore.getConfigureOptions();
      if (cacheStoreConfigStore.isConfigured() == false) {
        DataStoreMachineStatus status = localConfig.getLocalStoreLastKnownStatus();
        if (status.isConfigured() == false && status.isConfiguring() == false && status.isReconfiguring() == false
            && status.isTransitional() == false)
          throw new DataStoreException(DataStoreLogCode.DATASTORE_NOT_CONFIGURED);
      }
      // If the local configuration says the store is not registered, no machine is probed and the
      // method returns null.
      if (localConfig.getDatastoreIsRegistered()) {
        CacheStoreConfiguration storeConfig = config.getStoreConfig();
        String adminUserName = storeConfig.getOwningSysAdminUser();
        String adminPassword = storeConfig.getOwningSysAdminPassword();
        JSONArray machines = storeConfig.getOwningSysAdminMachines();
        for (int i = 0; i < machines.length(); i++) {
          JSONObject machine = machines.getJSONObject(i);
          try {
            String url = machine.getString(decodeString(-18122, -9821));
            agsAdmin = OwningSysAdminClientMgr.getAdminClient(url, adminUserName, adminPassword);
            agsAdmin.assertAdminURLAccess();
            return agsAdmin;
          } catch (Exception e) {
            // try next machine
            agsAdmin = null;
          }
        }
      }
      break;
    }
    case graphStore: {
      // Graph store: same order as the cache store case, with local settings from `getStoreGraph`
      // and configure options read before the status check.
      GraphStoreConfigStore graphStoreConfigStore = (GraphStoreConfigStore) DataStoreConfigStoreFactory
          .getDataStoreConfigStore(DataStoreCommon.StoreType.graphStore, true);
      if (graphStoreConfigStore == null)
        throw new DataStoreException(DataStoreLogCode.DATASTORE_NOT_CONFIGURED);
      DataStoreLocalConfiguration.LocalStoreConfigForGraphStore localConfig = graphStoreConfigStore.getLocalConfiguration().getStoreGraph();
      GraphStoreConfigureOptions config = graphStoreConfigStore.getConfigureOptions();
      if (graphStoreConfigStore.isConfigured() == false) {
        DataStoreMachineStatus status = localConfig.getLocalStoreLastKnownStatus();
        if (status.isConfigured() == false && status.isConfiguring() == false && status.isReconfiguring() == false
            && status.isTransitional() == false)
          throw new DataStoreException(DataStoreLogCode.DATASTORE_NOT_CONFIGURED);
      }
      // Registration is read from the local configuration; credentials and machines come from the
      // configure options' store configuration.
      if (localConfig.getDatastoreIsRegistered()) {
        GraphStoreConfiguration storeConfig = config.getStoreConfig();
        String adminUserName = storeConfig.getOwningSysAdminUser();
        String adminPassword = storeConfig.getOwningSysAdminPassword();
        JSONArray machines = storeConfig.getOwningSysAdminMachines();
        for (int i = 0; i < machines.length(); i++) {
          JSONObject machine = machines.getJSONObject(i);
          try {
            String url = machine.getString(decodeString(-18122, -9821));
            agsAdmin = OwningSysAdminClientMgr.getAdminClient(url, adminUserName, adminPassword);
            agsAdmin.assertAdminURLAccess();
            return agsAdmin;
          } catch (Exception e) {
            // try next machine
            agsAdmin = null;
          }
        }
      }
      break;
    }
    case objectStore: {
      // Object store: same order as the cache store case, with local settings from
      // `getObjectStore`.
      ObjectStoreConfigureStore objectStoreConfigStore = (ObjectStoreConfigureStore) DataStoreConfigStoreFactory
          .getDataStoreConfigStore(DataStoreCommon.StoreType.objectStore, true);
      if (objectStoreConfigStore == null)
        throw new DataStoreException(DataStoreLogCode.DATASTORE_NOT_CONFIGURED);
      DataStoreLocalConfiguration.LocalStoreConfigForObjectStore localConfig = objectStoreConfigStore.getLocalConfiguration().getObjectStore();
      ObjectStoreConfigureOptions config = objectStoreConfigStore.getConfigureOptions();
      if (objectStoreConfigStore.isConfigured() == false) {
        DataStoreMachineStatus status = localConfig.getLocalStoreLastKnownStatus();
        if (status.isConfigured() == false && status.isConfiguring() == false && status.isReconfiguring() == false
            && status.isTransitional() == false)
          throw new DataStoreException(DataStoreLogCode.DATASTORE_NOT_CONFIGURED);
      }
      // Only a registered object store has machines probed; the URL is read with the same slot 2
      // key.
      if (localConfig.getDatastoreIsRegistered()) {
        ObjectStoreConfiguration storeConfig = config.getStoreConfig();
        String adminUserName = storeConfig.getOwningSysAdminUser();
        String adminPassword = storeConfig.getOwningSysAdminPassword();
        JSONArray machines = storeConfig.getOwningSysAdminMachines();
        for (int i = 0; i < machines.length(); i++) {
          JSONObject machine = machines.getJSONObject(i);
          try {
            String url = machine.getString(decodeString(-18122, -9821));
            agsAdmin = OwningSysAdminClientMgr.getAdminClient(url, adminUserName, adminPassword);
            agsAdmin.assertAdminURLAccess();
            return agsAdmin;
          } catch (Exception e) {
            // try next machine
            agsAdmin = null;
          }
        }
      }
      break;
    }
    // Store types without a case here do no lookup and return null.
    default:
    }
    // Reached only with null, because every successful probe returns directly from inside its
    // loop.
    return agsAdmin;
  }

/**
 * Overwrites the value set during class initialization; `seedCheck` reads the new value.
 */
public static void setSeed(int seed)
{
    OwningSysAdminClientMgr.seed = seed;
}

public static int getSeed()
{
    return seed;
}

/**
 * Returns 104 when the seed is zero and 0 otherwise. With only the static initializer's
 * `setSeed(32)`, the result is 0.
 */
public static int seedCheck()
{
    int sum = getSeed();
    if (sum == 0) return 104;
    return 0;
}

private static String decodeString(int index, int val)
{
    // The first argument is mapped back to a slot by XOR with -18124 and masking to 16 bits:
    // -18124 gives slot 0, -18123 gives 1, -18122 gives 2. The mapped value is reassigned to
    // `index`, so the cache check below uses the same slot.
    String encoded_str = encodedStrings[index = (index ^ -18124) & 0xFFFF];
    // Decoding happens only on the first request for a slot; later calls return the cached string
    // and ignore `val`.
    if (stringCache[index] == null) {
        char [] c_array = encoded_str.toCharArray();
        // The low 8 bits of the entry's first char select a base key from the switch below. Every
        // value 0–254 has its own case, and 255 reaches `default`.
        int hash = 0;
        // the first char selects the base key
        switch (c_array[0] & 0xFF) {
            case 0: hash = 62; break;
            case 1: hash = 12; break;
            case 2: hash = 252; break;
            case 3: hash = 118; break;
            case 4: hash = 216; break;
            case 5: hash = 159; break;
            case 6: hash = 69; break;
            case 7: hash = 134; break;
            case 8: hash = 168; break;
            case 9: hash = 172; break;
            case 10: hash = 107; break;
            case 11: hash = 135; break;
            case 12: hash = 73; break;
            case 13: hash = 139; break;
            case 14: hash = 120; break;
            case 15: hash = 162; break;
            case 16: hash = 98; break;
            case 17: hash = 25; break;
            case 18: hash = 21; break;
            case 19: hash = 229; break;
            case 20: hash = 58; break;
            case 21: hash = 80; break;
            case 22: hash = 43; break;
            case 23: hash = 160; break;
            case 24: hash = 105; break;
            case 25: hash = 46; break;
            case 26: hash = 243; break;
            case 27: hash = 207; break;
            case 28: hash = 33; break;
            case 29: hash = 53; break;
            case 30: hash = 42; break;
            case 31: hash = 16; break;
            case 32: hash = 198; break;
            case 33: hash = 161; break;
            case 34: hash = 50; break;
            case 35: hash = 34; break;
            case 36: hash = 44; break;
            case 37: hash = 222; break;
            case 38: hash = 149; break;
            case 39: hash = 217; break;
            case 40: hash = 169; break;
            case 41: hash = 124; break;
            case 42: hash = 170; break;
            case 43: hash = 22; break;
            case 44: hash = 223; break;
            case 45: hash = 154; break;
            case 46: hash = 74; break;
            case 47: hash = 45; break;
            case 48: hash = 0; break;
            case 49: hash = 239; break;
            case 50: hash = 87; break;
            case 51: hash = 208; break;
            case 52: hash = 211; break;
            case 53: hash = 151; break;
            case 54: hash = 115; break;
            case 55: hash = 77; break;
            case 56: hash = 236; break;
            case 57: hash = 76; break;
            case 58: hash = 91; break;
            case 59: hash = 195; break;
            case 60: hash = 146; break;
            case 61: hash = 147; break;
            case 62: hash = 126; break;
            case 63: hash = 55; break;
            case 64: hash = 117; break;
            case 65: hash = 242; break;
            case 66: hash = 72; break;
            case 67: hash = 129; break;
            case 68: hash = 67; break;
            case 69: hash = 96; break;
            case 70: hash = 255; break;
            case 71: hash = 205; break;
            case 72: hash = 251; break;
            case 73: hash = 63; break;
            case 74: hash = 66; break;
            case 75: hash = 184; break;
            case 76: hash = 165; break;
            case 77: hash = 241; break;
            case 78: hash = 138; break;
            case 79: hash = 230; break;
            case 80: hash = 254; break;
            case 81: hash = 17; break;
            case 82: hash = 227; break;
            case 83: hash = 71; break;
            case 84: hash = 224; break;
            case 85: hash = 190; break;
            case 86: hash = 39; break;
            case 87: hash = 167; break;
            case 88: hash = 131; break;
            case 89: hash = 219; break;
            case 90: hash = 75; break;
            case 91: hash = 10; break;
            case 92: hash = 79; break;
            case 93: hash = 54; break;
            case 94: hash = 114; break;
            case 95: hash = 101; break;
            case 96: hash = 220; break;
            case 97: hash = 47; break;
            case 98: hash = 92; break;
            case 99: hash = 102; break;
            case 100: hash = 191; break;
            case 101: hash = 209; break;
            case 102: hash = 253; break;
            case 103: hash = 183; break;
            case 104: hash = 23; break;
            case 105: hash = 7; break;
            case 106: hash = 125; break;
            case 107: hash = 237; break;
            case 108: hash = 106; break;
            case 109: hash = 175; break;
            case 110: hash = 90; break;
            case 111: hash = 213; break;
            case 112: hash = 153; break;
            case 113: hash = 15; break;
            case 114: hash = 8; break;
            case 115: hash = 194; break;
            case 116: hash = 225; break;
            case 117: hash = 4; break;
            case 118: hash = 212; break;
            case 119: hash = 199; break;
            case 120: hash = 121; break;
            case 121: hash = 176; break;
            case 122: hash = 188; break;
            case 123: hash = 140; break;
            case 124: hash = 218; break;
            case 125: hash = 144; break;
            case 126: hash = 36; break;
            case 127: hash = 143; break;
            case 128: hash = 182; break;
            case 129: hash = 173; break;
            case 130: hash = 178; break;
            case 131: hash = 29; break;
            case 132: hash = 150; break;
            case 133: hash = 116; break;
            case 134: hash = 27; break;
            case 135: hash = 100; break;
            case 136: hash = 51; break;
            case 137: hash = 108; break;
            case 138: hash = 93; break;
            case 139: hash = 215; break;
            case 140: hash = 38; break;
            case 141: hash = 166; break;
            case 142: hash = 1; break;
            case 143: hash = 85; break;
            case 144: hash = 86; break;
            case 145: hash = 214; break;
            case 146: hash = 180; break;
            case 147: hash = 142; break;
            case 148: hash = 37; break;
            case 149: hash = 148; break;
            case 150: hash = 189; break;
            case 151: hash = 3; break;
            case 152: hash = 9; break;
            case 153: hash = 52; break;
            case 154: hash = 228; break;
            case 155: hash = 119; break;
            case 156: hash = 132; break;
            case 157: hash = 196; break;
            case 158: hash = 110; break;
            case 159: hash = 136; break;
            case 160: hash = 30; break;
            case 161: hash = 14; break;
            case 162: hash = 158; break;
            case 163: hash = 250; break;
            case 164: hash = 61; break;
            case 165: hash = 78; break;
            case 166: hash = 99; break;
            case 167: hash = 68; break;
            case 168: hash = 244; break;
            case 169: hash = 249; break;
            case 170: hash = 59; break;
            case 171: hash = 181; break;
            case 172: hash = 83; break;
            case 173: hash = 203; break;
            case 174: hash = 70; break;
            case 175: hash = 11; break;
            case 176: hash = 41; break;
            case 177: hash = 164; break;
            case 178: hash = 49; break;
            case 179: hash = 103; break;
            case 180: hash = 82; break;
            case 181: hash = 174; break;
            case 182: hash = 26; break;
            case 183: hash = 5; break;
            case 184: hash = 84; break;
            case 185: hash = 141; break;
            case 186: hash = 247; break;
            case 187: hash = 137; break;
            case 188: hash = 171; break;
            case 189: hash = 157; break;
            case 190: hash = 186; break;
            case 191: hash = 113; break;
            case 192: hash = 200; break;
            case 193: hash = 185; break;
            case 194: hash = 32; break;
            case 195: hash = 104; break;
            case 196: hash = 231; break;
            case 197: hash = 238; break;
            case 198: hash = 35; break;
            case 199: hash = 204; break;
            case 200: hash = 13; break;
            case 201: hash = 202; break;
            case 202: hash = 122; break;
            case 203: hash = 234; break;
            case 204: hash = 245; break;
            case 205: hash = 155; break;
            case 206: hash = 246; break;
            case 207: hash = 163; break;
            case 208: hash = 206; break;
            case 209: hash = 133; break;
            case 210: hash = 201; break;
            case 211: hash = 64; break;
            case 212: hash = 28; break;
            case 213: hash = 6; break;
            case 214: hash = 226; break;
            case 215: hash = 31; break;
            case 216: hash = 18; break;
            case 217: hash = 40; break;
            case 218: hash = 210; break;
            case 219: hash = 221; break;
            case 220: hash = 95; break;
            case 221: hash = 94; break;
            case 222: hash = 89; break;
            case 223: hash = 81; break;
            case 224: hash = 240; break;
            case 225: hash = 123; break;
            case 226: hash = 130; break;
            case 227: hash = 65; break;
            case 228: hash = 56; break;
            case 229: hash = 248; break;
            case 230: hash = 145; break;
            case 231: hash = 2; break;
            case 232: hash = 197; break;
            case 233: hash = 20; break;
            case 234: hash = 232; break;
            case 235: hash = 177; break;
            case 236: hash = 233; break;
            case 237: hash = 127; break;
            case 238: hash = 152; break;
            case 239: hash = 88; break;
            case 240: hash = 235; break;
            case 241: hash = 192; break;
            case 242: hash = 60; break;
            case 243: hash = 97; break;
            case 244: hash = 57; break;
            case 245: hash = 111; break;
            case 246: hash = 19; break;
            case 247: hash = 156; break;
            case 248: hash = 24; break;
            case 249: hash = 187; break;
            case 250: hash = 179; break;
            case 251: hash = 193; break;
            case 252: hash = 128; break;
            case 253: hash = 109; break;
            case 254: hash = 48; break;
            default: hash = 112; break;
        }
        // The low byte of `val` minus the base key, wrapped into 0–255. For example, low byte 10
        // with base key 62 gives -52, which the next line turns into 204.
        int hash1 = (val & 0xff) - hash;
        if (hash1 < 0) hash1 += 256;
        // The same subtraction for the second byte of `val`. Bits above 16 are masked off first,
        // so a negative `val` such as -9821 only contributes its low 16 bits.
        int hash2 = ((val & 0xffff) >>> 8) - hash;
        if (hash2 < 0) hash2 += 256;
        // even positions use the low key byte, odd ones the high byte; each key rolls with the decoded char
        for (int i = 0; i < c_array.length; i++) if (i % 2 == 0) { c_array[i] = (char)(c_array[i] ^ hash1); hash1 = ((hash1 >>> 3 | hash1 << 5) ^ c_array[i]) & 0xFF; }
 else { c_array[i] = (char)(c_array[i] ^ hash2); hash2 = ((hash2 >>> 3 | hash2 << 5) ^ c_array[i]) & 0xFF; }
        // In the loop above, each key step rotates the 8-bit key right by 3 and XORs it with the
        // decoded char. A key of 1 becomes 32 before the XOR, and the `& 0xFF` keeps it within a
        // byte. The result is interned and cached, so every later call for this slot returns the
        // same instance.
        stringCache[index] = new String(c_array).intern();
    }
    // Returns the cached string whether it was decoded on this call or an earlier one.
    return stringCache[index];
    }
}
