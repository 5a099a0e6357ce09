package com.esri.arcgis.datastore.owingsys;

import com.esri.arcgis.datastore.common.DataStoreCommon;
import com.esri.arcgis.datastore.common.DataStoreValidateInfo;
import com.esri.arcgis.datastore.model.cachestore.CacheStoreDataItem;
import com.esri.arcgis.datastore.model.couchdb.CouchDBDataItem;
import com.esri.arcgis.datastore.model.dbms.RelationalStoreItem;
import com.esri.arcgis.datastore.model.dbms.RelationalStoreItemInfo;
import com.esri.arcgis.datastore.model.elasticsearch.ElasticsearchDataItem;
import com.esri.arcgis.datastore.model.graphstore.GraphStoreDataItem;
import com.esri.arcgis.datastore.model.miniostore.MinIOStoreDataItem;
import com.esri.arcgis.datastore.model.objectstore.ObjectStoreDataItem;
import com.esri.arcgis.datastore.model.opensearch.OpenSearchDataItem;
import com.esri.arcgis.datastore.model.rabbitmq.QueueStoreDataItem;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.LogConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Client for the admin interface of the owning server. It covers tokens, server information, and
 * the register, get, update, rename and unregister operations for each kind of data store item.
 * Most operations declare UnsupportedOperationException next to the checked Exception, so an
 * implementation may reject any of them, and callers need to handle both. Relational items are
 * addressed by item id. Cache, graph, object, MinIO and queue store items are addressed by a path
 * relative to the root data item. Keep that split in mind when adding a new store type.
 */
public interface OwningSysAdminClient {
	/**
	 * Assert the admin URL can be accessed with the provided user credential.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public void assertAdminURLAccess() throws UnsupportedOperationException, Exception;
	/**
	 * Get the admin URL of the Identity Store.
	 * @return the admin URL of the Identity Store.
	 */
	public String getAdminURL();
	/**
	 * Get the user name to be used for accessing the Identity Store.
	 * @return a user name.
	 */
	public String getUserName();
	/**
	 * Get the password for the user name to be used for accessing the Identity Store.
	 * @return a password.
	 */
	public String getPassword();
	/**
	 * Set referrer (or site name) to be used for accessing the Identity Store.
	 * @param referrer a referrer (or site name).
	 */
	public void setReferrer(String referrer);
	/**
	 * Get referrer (or site name) to be used for accessing the Identity Store.
	 * @return a referrer (or site name).
	 */
	public String getReferrer();
	/**
	 * Get a token for accessing to the Identity Store. It will get a token from cache if cached token not expired
	 * or get a new token and then cache it.
	 * @return a valid ArcGIS Server token for accessing to the Identity Store.
	 * @throws Exception
	 */
	public String getToken() throws Exception;
	/**
	 * Get a new token for accessing to the Identity Store. It will allow to get a new token without the need to recreate
	 * a instance this interface.
	 * @throws Exception
	 */
	public void fresh() throws Exception;
	/**
	 * Generate a token for the given Identity Store admin user credential including username and password.
	 * This is an admin function and does not expose to client side.
	 * @param userName - the given user name.
	 * @param password - the given user password.
	 * @return a valid ArcGIS Server token for accessing to the Identity Store.
	 * @throws Exception
	 */
	public String getToken(String userName, String password) throws Exception;
	/**
	 * Validate the given Identity Store token.
	 * @return true if the given token is valid, otherwise false.
	 * @param token the given token.
	 * @param referrer the referrer (site name) to be passed in, in order to access to the the Identity Store.
	 * @throws Exception
	 */
	public boolean validateToken(String token, String referrer) throws Exception;
	/**
	 * Get Id of an ArcSDE license.
	 * @return a String indicates the Id of an ArcSDE license.
	 * @throws Exception
	 */
	public String getArcSDELicense() throws Exception;
	/**
	 * Get the edition of ArcGIS Server in which the Identity Store are in.
	 * @return the edition of ArcGIS Server in which an Identity Store is in. 
	 * @throws Exception
	 */
	public String getArcGISServerEdition() throws Exception;
	/**
	 * Gets all federated servers participating in the federation.
	 * @return a list of federation servers.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public JSONArray getAvailableMachines() throws UnsupportedOperationException, Exception;
	/**
	 * Get all web ADF in trustedAgs at owing server side.
	 * @return a list of web ADFs.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public JSONObject getTrustedAgsMachines() throws UnsupportedOperationException, Exception;

	/**
	 * Gets of all web adaptors for an ArcGIS Server site.  
	 * @return a list of web adaptors.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public JSONArray getAllWebAdaptors() throws UnsupportedOperationException, Exception;

	/**
	 * Assert the owning server can be cleanly modify the data store items.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception if the owning server NOT in editable mode.
	 */
	public void assertOwningSysEditableMode() throws UnsupportedOperationException, Exception;
	/**
	 * Get the version of ArcGIS Server services at owning server.
	 * @return the version of ArcGIS Server services.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public String getAGSServerRelease() throws UnsupportedOperationException, Exception;
	/**
	 * Get the information including status and release version of the Owning Server at the admin URL at local node.
	 * @return information about the Owning Server at local node.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public JSONObject getAGSServerInfo() throws UnsupportedOperationException, Exception;
	/**
	 * Get the information under ArcGIS Server owning Server at the admin URL at local node.
	 * @return detailed information about the Owning Server at local node.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public JSONObject getAGSServerRESTInfo() throws UnsupportedOperationException, Exception;
	/**
	 * List all data store items registered against the Owning Server.
	 * @return list of Relational data store items.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public List<RelationalStoreItem> listRelationalStoreItems() throws UnsupportedOperationException, Exception;
	/**
	 * Get details about the relational data store item with a given identifier.
	 * @param itemID identifier of an existing relational data store item on the server.
	 * @return details about the relational store item.
	 * @throws UnsupportedOperationException
	 * @throws Exception
	 */
	public RelationalStoreItem getRelationalStoreItem(String itemID) throws UnsupportedOperationException, Exception;
	/**
	 * Get details about the relational data store item with a given path on the LTS.
	 * @param relativePath the relative path of a relational data store item not including the top level folder.
	 * @return details about the relational store item.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public RelationalStoreItem getRelationalStoreItemByName(String relativePath) throws UnsupportedOperationException, Exception;
	/**
	 * <p>Update the relational store item using details provided in the <code>RelationalStoreItem</code> object.
	 * <p>The operation updates the item on the LTS and in the database.
	 * <p>e.g. if the relational store item includes a set of new machines,
	 * they are automatically registered as part of this operatio.
	 * <p>Removing machines? (NO SUPPORT).
	 * <p>e.g. if the relational store item does not include one or more of the machines currently in the item,
	 * unregister them.
	 * If I do not want to unregister them, I should not include them by calling relational store register machines API.
	 * Currently edit registration API only edits property but does not have anything to do with machine.
	 * Edit database item/catalog name.
	 * @param item relational store item the identifies the relational data store item.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public void updateRelationalStoreItem(RelationalStoreItem item) throws UnsupportedOperationException, Exception;
	/**
	 * Register a Relational data store item based on the give content of a <code>RelationalStoreItem</code> object.
	 * @param item a relational store item.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public void registerRelationalStore(RelationalStoreItem item) throws UnsupportedOperationException, Exception;
	/**
	 * Register a machine with a given Relational data store item.
	 * @param itemId the Id of a registered relational data store item.
	 * @param machine the up-to-date information about a machine that is associated with the given data store item.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public void registerRelationalStoreMachine(String itemId, RelationalStoreItemInfo.RelationalStoreMachine machine) throws UnsupportedOperationException, Exception;
	/**
	 * Register a machine with a given Relational data store item.
	 * @param itemId the Id of a registered relational data store item.
	 * @param machine the up-to-date information about a machine that is associated with the given data store item.
	 * @param force indicate the intention to complete the registration with force.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public void registerRelationalStoreMachine(String itemId, RelationalStoreItemInfo.RelationalStoreMachine machine, boolean force) throws UnsupportedOperationException, Exception;
	/**
	 * Unregister a machine with a given Relational data store item.
	 * @param itemId the Id of a registered relational data store item.
	 * @param hostName the name of the machine to be unregistered.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public void unregisterRelationalStoreMachine(String itemId, String hostName) throws UnsupportedOperationException, Exception;
	/**
	 * Update the backup location for a Relational data store.
	 * @param itemId the Id of a specified Relational data store item.
	 * @param backupLocation a full path to the backup location of the specified Relational data store item.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception if the operation does not complete as expected.
	 */
	public void updateBackupLocation(String itemId, String backupLocation) throws UnsupportedOperationException, Exception;
	/**
	 * Unregister a data store item.
	 * @param itemId the Id of a registered relational data store item.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public void unregisterRelationalStore(String itemId) throws UnsupportedOperationException, Exception;
	/**
	 * Indicates whether the backend site already managed by an existing data store.
	 * @return true if the backend site already managed by an existing data store, otherwise false.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public boolean hasManagedDataStore() throws UnsupportedOperationException, Exception;
	/**
	 * Validate the provided data store located at the share file location.
	 * (SHOULD BE TEMPORARILY ON HOLD).
	 * @param storeType the current value is "none"; or a database engine/type.
	 * @param machineName the name of a machine to be validated.
	 * @return validation information to be used for further processing.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public DataStoreValidateInfo validateDataStore(DataStoreCommon.StoreType storeType, String machineName) throws UnsupportedOperationException, Exception;
	/**
	 * Returns a watch list of logger names and their associated logging level for the local node.
	 * @return watch list of logger names and their associated logging level for the local node.
	 * @throws Exception
	 */
	public LogConfig getLogSettingsLocal() throws Exception;
	/**
	 * Get managed data store information.
	 * @return managed data store information.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception if managed data store is NOT exist.
	 */
	public JSONObject getManagedDataStore() throws UnsupportedOperationException, Exception;
	/**
	 * COULD BE TEMPORARILY ON HOLD.
	 * SHOULD BE DEFERRED TO A LATER RELEASE.
	 * Rename member of an existing managed data store.
	 * @param itemId the Id of a managed data store.
	 * @param oldName the name of data store item member which is to be renamed.
	 * @param newName the new name to be assigned to the data store item member.
	 * @return the managed data store item after rename operation.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception if managed data store is NOT exist.
	 */
	public RelationalStoreItemInfo renameRelationalStoreMachine(String itemId, String oldName, String newName) throws UnsupportedOperationException, Exception;
	/**
	 * Create a NoSQL root data item at the given location.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public void createNoSQLDBRootDataItem() throws UnsupportedOperationException, Exception;
	/**
	 * Register the existing NoSQL data item.
	 * @param registry the NoSQL data item to be registered.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception if the data item with a same name has already registered.
	 */
	public void registerNoSQLDBItem(CouchDBDataItem registry) throws UnsupportedOperationException, Exception;
	/**
	 * Unregister the existing NoSQL data item based on a given data item ID.
	 * @param itemId the identifier of a currently managed NoSQL data store item.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception if there is no data item matches the ID passed in.
	 */
	public void unregisterNoSQLDBItem(String itemId) throws UnsupportedOperationException, Exception;
	/**
	 * Get the managed NoSQL data store item at the given location under the root data item.
	 * @return the specified NoSQL data store item.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception if managed NoSQL data item does not exist.
	 */
	public CouchDBDataItem getManagedNoSQLDataItem() throws UnsupportedOperationException, Exception;
	/**
	 * Update NoSQL data item by passing in the concerned managed NoSQL data item to be updated.
	 * @param itemId the identifier of a currently managed NoSQL data item that is to be updated.
	 * @param updatedItem the updated NoSQL data item.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public void updateNoSQLDBDataItem(String itemId, CouchDBDataItem updatedItem) throws UnsupportedOperationException, Exception;
	/**
	 * Update NoSQL data item by passing in the identifier of the concerned NoSQL data item to be updated.
	 * It might require to specify its name in the form of path starting from the top level folder.
	 * If the item name is omitted from the path, only this portion is updated otherwise it is exactly the value of the item name attribute.
	 * If it is a managed NoSQL data item, this operation only modify its name in its own DataItem.xml
	 * whereas it might also need to issue a renameCatalog to the corresponding NoSQL database for a complete rename.
	 * @param itemId the identifier of a currently managed NoSQL data item that is to be updated.
	 * @param relativePath the relative path, which starts from the top level folder, to the NoSQL data item that is to be updated.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public void updateNoSQLDBDataItem(String itemId, String relativePath) throws UnsupportedOperationException, Exception;
	/**
	 * Rename the designated NoSQL data item.
	 * @param itemId the identifier of a currently managed NoSQL data item that is to be renamed.
	 * @param oldName the name of data store item member which is to be renamed.
	 * @param newName the new name to be assigned to the data store item member.
	 * @return the new data item registry instance after update or rename.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public CouchDBDataItem renameNoSQLDBMachine(String itemId, String oldName, String newName) throws UnsupportedOperationException, Exception;
	/**
	 * Unregister a machine from the managed NoSQL data item.
	 * @param machineName the machine to be unregistered.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public void unregisterNoSQLDBMachine(String machineName) throws UnsupportedOperationException, Exception;
	/**
	 * Create a big data store root data item at the given location.
	 * @param rootItemName the name of the big data store root data item to be created.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public void createBigDataRootDataItem(String rootItemName) throws UnsupportedOperationException, Exception;
	/**
	 * Register the big data store item to the given big data store.
	 * CAUTION: the web service is designed specifically for InfLuxDB, not suitable for Elasticsearch.
	 * @param registry the ElasticsearchDataItem to be registered.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception if the data item with a same name has already registered.
	 */
	@Deprecated
	public void registerELSBigDataItem(ElasticsearchDataItem registry) throws UnsupportedOperationException, Exception;
	/**
	 * Unregister the existing big data store item.
	 * @param itemId the identifier of a currently managed big data store item.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception if there is no data item matches the ID passed in.
	 */
	@Deprecated
	public void unregisterELSBigDataItem(String itemId) throws UnsupportedOperationException, Exception;
	/**
	 * Get the managed big data store item at the given location under the root data item.
	 * @param relativePath the relative path, which starts from the top level folder, to the managed big data store item.
	 * @return the specified NoSQL data store item.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception if managed big data item does not exist.
	 */
	@Deprecated
	public ElasticsearchDataItem getELSManagedBigDataItem(String relativePath) throws UnsupportedOperationException, Exception;
	/**
	 * List all big data store items registered against the machine.
	 * CAUTION: only suitable for InfluxDB and hence first create as reserved.
	 * @deprecated use {@link OwningSysAdminClient#listManagedBigDataItem()} instead.
	 * @return list of NoSQL data store items.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	@Deprecated
	public ArrayList<ElasticsearchDataItem> listELSManagedBigDataItem() throws UnsupportedOperationException, Exception;
	/**
	 * Update the big data store item by passing in the concerned big data store item to be updated.
	 * Only the name is modified with this operation.
	 * @param itemId the identifier of a currently managed big data store item that is to be updated.
	 * @param updatedItem the updated big data store item.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	@Deprecated
	public void updateELSBigDataItem(String itemId, ElasticsearchDataItem updatedItem) throws UnsupportedOperationException, Exception;
	/**
	 * Update big data item by passing in the identifier of the concerned big data item to be updated.
	 * Only the name is modified with this operation.
	 * @param relativePath the relative path, which starts from the top level folder, to the big data store item instance going to be updated.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	@Deprecated
	public void updateELSBigDataItem(String relativePath, String itemName) throws UnsupportedOperationException, Exception;
	/**
	 * Rename a machine participated in the designated big data store item.
	 * @param relativePath the relative path, which starts from the top level folder, to the big data store item instance.
	 * @param oldName the name of data store item member which is to be renamed.
	 * @param newName the updated name of the big data store item.
	 * @return the new data item registered.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	@Deprecated
	public ElasticsearchDataItem renameELSBigDataMachine(String relativePath, String oldName, String newName, String storeName, String newUri, String nodeType) throws UnsupportedOperationException, Exception;
	/**
	 * Unregister a machine from the participated in big data store item.
	 * @param itemId the identifier of a currently managed big data store item(which is to be adapted in the later version).
	 * @param machineName the machine to be unregistered.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	@Deprecated
	public void unregisterELSBigDataMachine(String itemId, String machineName) throws UnsupportedOperationException, Exception;

	// OpenSearch
	
	/**
	 * Register the big data store item to the given big data store.
	 * @param registry the OpenSearchDataItem to be registered.
	 * @throws UnsupportedOperationException This operation is not yet supported.
	 * @throws Exception if the data item with a same name has already registered.
	 */
	public void registerBigDataItem(OpenSearchDataItem registry) throws UnsupportedOperationException, Exception;
	/**
	 * Unregister the existing big data store item.
	 * @param itemId the identifier of a currently managed big data store item.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception if there is no data item matches the ID passed in.
	 */
	public void unregisterBigDataItem(String itemId) throws UnsupportedOperationException, Exception;
	/**
	 * Get the managed big data store item at the given location under the root data item.
	 * @param relativePath the relative path, which starts from the top level folder, to the managed big data store item.
	 * @return the specified NoSQL data store item.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception if managed big data item does not exist.
	 */
	public OpenSearchDataItem getManagedBigDataItem(String relativePath) throws UnsupportedOperationException, Exception;
	
	/**
	 * Lists the managed OpenSearch big data store items. The deprecated listELSManagedBigDataItem
	 * points callers here. The return type is the concrete ArrayList rather than List. Narrowing
	 * it to List would break any caller that assigns the result to an ArrayList, and every
	 * implementation would have to change with it.
	 */
	public ArrayList<OpenSearchDataItem> listManagedBigDataItem() throws UnsupportedOperationException, Exception;
	/**
	 * Update the big data store item by passing in the concerned big data store item to be updated.
	 * Only the name is modified with this operation.
	 * @param itemId the identifier of a currently managed big data store item that is to be updated.
	 * @param updatedItem the updated big data store item.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public void updateBigDataItem(String itemId, OpenSearchDataItem updatedItem) throws UnsupportedOperationException, Exception;
	/**
	 * Update big data item by passing in the identifier of the concerned big data item to be updated.
	 * Only the name is modified with this operation.
	 * @param relativePath the relative path, which starts from the top level folder, to the big data store item instance going to be updated.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public void updateBigDataItem(String relativePath, String itemName) throws UnsupportedOperationException, Exception;
	/**
	 * Rename a machine participated in the designated big data store item.
	 * @param relativePath the relative path, which starts from the top level folder, to the big data store item instance.
	 * @param oldName the name of data store item member which is to be renamed.
	 * @param newName the updated name of the managed big data store instance.
	 * @return the new data item registered.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public OpenSearchDataItem renameBigDataMachine(String relativePath, String oldName, String newName, String storeName, String newUri, String nodeType, boolean force) throws UnsupportedOperationException, Exception;
	/**
	 * Unregister a machine from the designated big data item with the given identifier.
	 * @param itemId the identifier of a currently managed big data store item(which is a path).
	 * @param machineName the machine to be unregistered.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public void unregisterBigDataMachine(String itemId, String machineName) throws UnsupportedOperationException, Exception;

	/**
	 * Register the designated cache store data item based on the properties defined in a given CacheStoreDataItem object.
	 * @param item the cache store data item which is to be registered.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception if there is an item with same relative path has registered.
	 */
	public void registerCacheStoreItem(CacheStoreDataItem item) throws UnsupportedOperationException, Exception;
	/**
	 * Unregister the cache store data item.
	 * @param relativePath relative path (to the root data item) to the cache store data item.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception if the cache store data item specified by the relative path does not exist.
	 */
	public void unregisterCacheStoreItem(String relativePath) throws UnsupportedOperationException, Exception;
	/**
	 * Returns cache store data item.
	 * @param relativePath relative path (to the root data item) to the cache store data item.
	 * @return cache store data item.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception if the cache store data item specified by the relative path does not exist.
	 */
	public CacheStoreDataItem getCacheStoreItem(String relativePath) throws UnsupportedOperationException, Exception;
	/**
	 * Update the cache store data item by passing in the concerned cache store data item to be updated.
	 * @param relativePath the relative path (to the root data item) of a currently managed data item that is to be updated.
	 * @param updated the updated cache store data item.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception if there is no data item with the specified ID.
	 */
	public void updateCacheStoreItem(String relativePath, CacheStoreDataItem updated) throws UnsupportedOperationException, Exception;
	/**
	 * Update cache store data item by passing in the identifier of the concerned cache store data item to be updated.
	 * @param relativePath the relative path (to root data item) to a cache store data item that is to be updated.
	 * @param itemName the updated name of the cache store data item instance.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public void updateCacheStoreItem(String relativePath, String itemName) throws UnsupportedOperationException, Exception;
	/**
	 * Rename a member of a cache store.
	 * @param relativePath relative path (to the root data item) to the cache store data item.
	 * @param oldName name of member to be renamed.
	 * @param newName new name of member to take over the old name of member being renamed
	 * @return the renamed cache store data item.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception if cache store is in stand-alone mode.
	 */
	public CacheStoreDataItem renameCacheStoreMachine(String relativePath, String oldName, String newName) throws UnsupportedOperationException, Exception;
	/**
	 * Unregister a machine from the designated cache store data item.
	 * @param relativePath relative path (to the root data item) to the cache store data item.
	 * @param hostName the machine (not even participate in the designated cache store data item) to be unregistered.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public void unregisterCacheStoreMachine(String relativePath, String hostName) throws UnsupportedOperationException, Exception;
	
	/**
	 * Register the designated graph store data item based on the properties defined in a given GraphStoreDataItem object.
	 * @param item the graph store data item which is to be registered.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public void registerGraphStoreItem(GraphStoreDataItem item) throws UnsupportedOperationException, Exception;
	/**
	 * Unregister the graph store data item.
	 * @param relativePath relative path (to the root data item) to the graph store data item.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public void unregisterGraphStoreItem(String relativePath) throws UnsupportedOperationException, Exception;
	/**
	 * Returns graph store data item.
	 * @param relativePath relative path (to the root data item) to the graph store data item.
	 * @return graph store data item.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public GraphStoreDataItem getGraphStoreItem(String relativePath) throws UnsupportedOperationException, Exception;
	/**
	 * Update the graph store data item by passing in the concerned graph store data item to be updated.
	 * @param relativePath the relative path (to the root data item) of a currently managed data item that is to be updated.
	 * @param updated the updated graph store data item.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public void updateGraphStoreItem(String relativePath, GraphStoreDataItem updated) throws UnsupportedOperationException, Exception;
	/**
	 * Update graph store data item by passing in the identifier of the concerned graph store data item to be updated.
	 * @param relativePath the relative path (to root data item) to a graph store data item that is to be updated.
	 * @param itemName the updated name of the graph store data item instance.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public void updateGraphStoreItem(String relativePath, String itemName) throws UnsupportedOperationException, Exception;
	/**
	 * Rename a member of a graph store data item.
	 * @param relativePath relative path (to the root data item) to the graph store data item.
	 * @param oldName name of member to be renamed.
	 * @param newName new name of member to take over the old name of member being renamed.
	 * @return the renamed graph store data item.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception if the graph store data item is in stand-alone mode.
	 */
	public GraphStoreDataItem renameGraphStoreMachine(String relativePath, String oldName, String newName) throws UnsupportedOperationException, Exception;
	/**
	 * Unregister a machine from the designated graph store data item.
	 * @param relativePath relative path (to the root data item) to the graph store data item.
	 * @param hostName the machine (not even participate in the designated graph store data item) to be unregistered.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public void unregisterGraphStoreMachine(String relativePath, String hostName) throws UnsupportedOperationException, Exception;
	
	/**
	 * Register the designated object store data item based on the properties defined in a given ObjectStoreDataItem object.
	 * @param item the object store data item which is to be registered.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public void registerObjectStoreItem(ObjectStoreDataItem item) throws UnsupportedOperationException, Exception;
	/**
	 * Unregister the object store data item.
	 * @param relativePath relative path (to the root data item) to the object store data item.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public void unregisterObjectStoreItem(String relativePath) throws UnsupportedOperationException, Exception;
	/**
	 * Returns object store data item.
	 * @param relativePath relative path (to the root data item) to the object store data item.
	 * @return an object store data item.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public ObjectStoreDataItem getObjectStoreItem(String relativePath) throws UnsupportedOperationException, Exception;
	/**
	 * Update the object store data item by passing in the concerned object store data item to be updated.
	 * @param relativePath the relative path (to the root data item) of a currently managed data item that is to be updated.
	 * @param updated the updated object store data item.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public void updateObjectStoreItem(String relativePath, ObjectStoreDataItem updated) throws UnsupportedOperationException, Exception;
	/**
	 * Update object store data item by passing in the identifier of the concerned object store data item to be updated.
	 * @param relativePath the relative path (to root data item) to a object store data item that is to be updated.
	 * @param itemName the updated name of the object store data item instance.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public void updateObjectStoreItem(String relativePath, String itemName) throws UnsupportedOperationException, Exception;
	/**
	 * Rename a member of a object store data item.
	 * @param relativePath relative path (to the root data item) to the object store data item.
	 * @param oldName name of member to be renamed.
	 * @param newName new name of member to take over the old name of member being renamed.
	 * @return the renamed object store data item.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception if the object store data item is in stand-alone mode.
	 */
	public ObjectStoreDataItem renameObjectStoreMachine(String relativePath, String oldName, String newName) throws UnsupportedOperationException, Exception;
	/**
	 * Unregister a machine from the designated object store data item.
	 * @param relativePath relative path (to the root data item) to the object store data item.
	 * @param hostName the machine (not even participate in the designated object store data item) to be unregistered.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public void unregisterObjectStoreMachine(String relativePath, String hostName) throws UnsupportedOperationException, Exception;
	
	/**
	 * Register the designated MinIO Store data item based on the properties defined in a given MinIOStoreDataItem object.
	 * @param item the MinIO Store data item which is to be registered.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public void registerMinIOStoreItem(MinIOStoreDataItem item) throws UnsupportedOperationException, Exception;
	/**
	 * Unregister the designated MinIO Store data item.
	 * @param relativePath the relative path of the MinIOStore data item that is to be unregistered.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public void unregisterMinIOStoreItem(String relativePath) throws UnsupportedOperationException, Exception;
	/**
	 * Returns the designated MinIO Store data item based on the relative path that is relative to the top root data item.
	 * @param relativePath the relative path of the MinIOStore data item.
	 * @return the MinIOStore data item.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public MinIOStoreDataItem getMinIOStoreItem(String relativePath) throws UnsupportedOperationException, Exception;
	/**
	 * Update the designated MinIO Store item based on the given data item.
	 * @param relativePath the relative path of the MinIOStore data item that is to be updated.
	 * @param item the MinIOStore data item to be updated.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public void updateMinIOStoreItem(String relativePath, MinIOStoreDataItem item) throws UnsupportedOperationException, Exception;
	/**
	 * Update the designated MinIO Store item based on the relative path that is relative to the top root data item.
	 * @param relativePath the relative path of the MinIOStore data item that is to be updated.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public void updateMinIOStoreItem(String relativePath, String newName) throws UnsupportedOperationException, Exception;
	/**
	 * Rename a MinIO Store server machine.
	 * @param relativePath the relative path of ehe MinIOStore data item.
	 * @param oldHost the old host name of the MinIOStore server machine.
	 * @param newHost the new name to be used for the MinIOStore server machine.
	 * @return the MinIOStore data item contains the renamed MinIOStore server machine.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public MinIOStoreDataItem renameMinIOStoreMachine(String relativePath, String oldHost, String newHost) throws UnsupportedOperationException, Exception;
	/**
	 * Unregister a MinIO Store server machine.
	 * @param relativePath the relative path of the MinIOStore data item to which the MinIOStore server machine is to be unregistered.
	 * @param host the host name of the MinIOStore server machine.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public void unregisterMinIOStoreMachine(String relativePath, String host) throws UnsupportedOperationException, Exception;
	
	/**
	 * Register a Queue Store at the designated relative path that is relative to the top root data item.
	 * @param item the Message Queue Store to be registered.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public void registerQueueStoreItem(QueueStoreDataItem item) throws UnsupportedOperationException, Exception;
	/**
	 * Unregister a Queue Store at the designated relative path that is relative to the top root data item.
	 * @param relativePath the relative path of the Queue Store data item that is to be unregistered.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public void unregisterQueueStoreItem(String relativePath) throws UnsupportedOperationException, Exception;
	/**
	 * Returns the designated Queue Store based on the given relative path that is relative to the top root data item.
	 * @param relativePath the relative path to a Queue Store data item.
	 * @return the Queue Store data item.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public QueueStoreDataItem getQueueStoreItem(String relativePath) throws UnsupportedOperationException, Exception;
	/**
	 * Update the designated Queue Store based on the given Queue Store data item.
	 * @param relativePath the relative path to the Queue Store data item that is to be updated.
	 * @param item the Queue Store data item that is to be updated.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public void updateQueueStoreItem(String relativePath, QueueStoreDataItem item) throws UnsupportedOperationException, Exception;
	/**
	 * Update a Queue Store at the designated relative path that is relative to the top root data item.
	 * @param relativePath the relative path to the Queue Store data item that is to be updated.
	 * @param newName the new name of the Queue Store data item that is to be updated.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public void updateQueueStoreItem(String relativePath, String newName) throws UnsupportedOperationException, Exception;
	/**
	 * Rename a Queue Store server machine.
	 * @param relativePath the relative path of ehe Queue Store data item.
	 * @param oldHost the old host name of the Queue Store server machine.
	 * @param newHost the new name to be used for the Queue Store server machine.
	 * @return the Queue Store data item contains the renamed Queue Store server machine.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public QueueStoreDataItem renameQueueStoreMachine(String relativePath, String oldHost, String newHost) throws UnsupportedOperationException, Exception;
	/**
	 * Unregister a Queue Store server machine.
	 * @param relativePath the relative path of the Queue Store data item to which the Queue Store server machine is to be unregistered.
	 * @param host the host name of the Queue Store server machine.
	 * @throws UnsupportedOperationException this operation is not yet supported.
	 * @throws Exception
	 */
	public void unregisterQueueStoreMachine(String relativePath, String host) throws UnsupportedOperationException, Exception;
	
	/**
	 * Finds data store items matching the given filters and returns them as a JSON array. Filters
	 * are plain string key and value pairs. Unlike most operations here, this one declares only
	 * Exception and not UnsupportedOperationException, so every implementation is expected to
	 * provide it.
	 */
	public JSONArray findDataStoreItems(Map<String, String> filters) throws Exception;
	/**
	 * Sends a JSON notification that concerns the named machine. Like findDataStoreItems, it
	 * declares only Exception, so every implementation is expected to provide it and not reject it
	 * as unsupported.
	 */
	public void sentNotification(String machineName, JSONObject notification) throws Exception;
}
