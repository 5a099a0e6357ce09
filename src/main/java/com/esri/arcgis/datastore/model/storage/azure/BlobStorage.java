/*
 * Maps caller object names onto blobs in one Azure Blob Storage container and implements the
 * ObjectstoreClient operations on them through the Azure SDK: upload, download, listing, copy,
 * move and delete. The constructor splits the root location into a container name and an optional
 * root prefix and builds a connection string from the connection info. initialize turns that
 * string and a credential into service and container clients, and most operations call it lazily
 * whenever either client is still null. resolvePath and resolveFolderPath put the root prefix in
 * front of caller names. A private table decoder supplies the connection string fragments, an
 * error message and the public constants.
 */
package com.esri.arcgis.datastore.model.storage.azure;

import com.azure.core.http.rest.PagedIterable;
import com.azure.core.http.rest.PagedResponse;
import com.azure.core.util.BinaryData;
import com.azure.core.util.Context;
import com.azure.core.util.polling.LongRunningOperationStatus;
import com.azure.identity.DefaultAzureCredential;
import com.azure.identity.DefaultAzureCredentialBuilder;
import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.models.BlobItem;
import com.azure.storage.blob.models.ListBlobsOptions;
import com.azure.storage.blob.models.ParallelTransferOptions;
import com.azure.storage.blob.options.BlobParallelUploadOptions;
import com.azure.storage.blob.options.BlobUploadFromFileOptions;
import com.azure.storage.common.StorageSharedKeyCredential;
import com.esri.arcgis.datastore.common.DataStoreException;
import com.esri.arcgis.datastore.common.DataStoreLogCode;
import com.esri.arcgis.datastore.model.ObjectStoreConnectionInfo;
import com.esri.arcgis.datastore.model.configstore.DataStoreLocalConfiguration;
import com.esri.arcgis.datastore.model.storage.ObjectstoreClient;
import com.esri.arcgis.datastore.model.storage.StorageUtil;
import com.esri.arcgis.datastore.util.PathFinder;
import com.esri.arcgis.datastore.util.Utilities;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One instance keeps the container name, the root prefix and the two SDK clients between calls.
 * changeRootLocation replaces the name and prefix in place, so later resolvePath and
 * resolveFolderPath calls use the new prefix. Several boolean flags read from
 * AzureBlobStoreConnectionInfo at the start of methods pick between branches; each comment below
 * names which way a branch goes for each flag value.
 */
public class BlobStorage implements ObjectstoreClient
{
    /**
     * These five constants are assigned at the very end of the static initializer from entries in
     * the decoded string table, so they hold values only after class initialization has finished.
     */
    public static final String ACCOUNT_NAME;
    public static final String ACCOUNT_KEY;
    public static final String END_POINT;
    public static final String PROTOCOL;
    public static final String DEFAULT_ENDPOINT;

    /**
     * Defaults to AZURE_BLOBSTORE; setStorageType can overwrite it, and within this class the
     * value is only handed back by getStorageType.
     */
    ObjectstoreClient.DataStoreStorageType storageType = ObjectstoreClient.DataStoreStorageType.AZURE_BLOBSTORE;
    /**
     * Container name taken from the root location; initialize refuses to build clients while it is
     * null.
     */
    private String bucketName;
    /**
     * Text after the first '/' of the root location, or null when there is none. Listing code
     * strips rootPrefix.length() + 1 characters from listed names, which relies on each such name
     * starting with this prefix followed by one separator character.
     */
    private String rootPrefix = null;
    /**
     * Set only when the connection info supplies both an account name and an account key; while it
     * stays null, initialize authenticates with DefaultAzureCredential instead.
     */
    private StorageSharedKeyCredential sharedKeyCredential = null;
    /**
     * Built by initialize; close sets it back to null, and the null checks at the top of the
     * operations then run initialize again before the next request.
     */
    private BlobServiceClient serviceClient = null;
    /**
     * Client for the single container named by bucketName, derived from serviceClient in
     * initialize. Any operation that finds it null initializes first.
     */
    private BlobContainerClient containerClient = null;
    /**
     * Shared by every file upload through putObject; initialize sets its block size and
     * concurrency, so file uploads before initialize would use SDK defaults.
     */
    private ParallelTransferOptions transferOptions = new ParallelTransferOptions();
    private static final int DEFAULT_TIMEOUT_SECONDS = 300;
    /**
     * Both upload paths wait at most 300 seconds, five minutes, for the whole transfer; a longer
     * upload ends in an exception that is wrapped as OBJECT_UPLOAD_FAILED.
     */
    private static final int UPLOAD_TIMEOUT_SECONDS = 300;
    /**
     * Assembled once in the constructor; it stays null when no connection info is given, and
     * initialize passes it to the client builder either way.
     */
    private String connectionString = null;
    /**
     * Filled by the static initializer with twelve entries and indexed by decodeString; the
     * entries are kept in their encoded form until first use.
     */
    private static final String[] encodedStrings;
    /**
     * Lazily filled by decodeString, one slot per table entry, so each entry is decoded at most
     * once per slot fill.
     */
    private static final String[] decodedCache;

    /**
     * Splits rootLocation at its first '/': "data/backups/x" gives container "data" and prefix
     * "backups/x". Because the test is idx > 0, a leading slash such as "/data" or a string
     * without '/' becomes the container name as a whole. A null rootLocation fails in indexOf with
     * a NullPointerException.
     */
    public BlobStorage(final String rootLocation, final ObjectStoreConnectionInfo connectionInfo)
    {
        // Flag from AzureBlobStoreConnectionInfo.d(); it decides below whether the container name
        // keeps only the part before '/' and whether default connection fragments are added after
        // a given endpoint or protocol.
        final boolean storeFlag = AzureBlobStoreConnectionInfo.d();

        final int idx = rootLocation.indexOf('/');
        if (idx > 0)
        {
            bucketName = rootLocation.substring(0, idx);
            rootPrefix = rootLocation.substring(idx + 1);
            // With the flag false the container name is reset to the whole root location while
            // rootPrefix keeps the text after the '/', so both fields carry that text.
            if (!storeFlag)
                bucketName = rootLocation;
        }
        else
            bucketName = rootLocation;

        // Without connection info neither a connection string nor a shared key credential is
        // created, and initialize falls back to the token credential path.
        if (connectionInfo != null)
        {
            // The cast accepts only AzureBlobStoreConnectionInfo; any other
            // ObjectStoreConnectionInfo implementation throws ClassCastException here, inside the
            // constructor.
            final AzureBlobStoreConnectionInfo connInfo = (AzureBlobStoreConnectionInfo) connectionInfo;
            final String accountName = connInfo.getAccountName();
            final String accountKey = connInfo.getAccountKey();
            final String endpoint = connInfo.getEndpoint();
            final String protocol = connInfo.getProtocol();

            // Each non-null value is appended after its own decoded fragment. A missing endpoint
            // or protocol appends a decoded default fragment instead, and with the flag false that
            // default fragment is appended after a given endpoint or protocol as well.
            final StringBuilder connStr = new StringBuilder();
            if (accountName != null)
                connStr.append(decodeString(4025, -20009) + accountName + "");
            if (accountKey != null)
                connStr.append(decodeString(4024, 4586) + accountKey + "");
            if (endpoint != null)
            {
                connStr.append(decodeString(4016, -29145) + endpoint + "");
                if (!storeFlag)
                    connStr.append(decodeString(4022, 27216));
            }
            else
                connStr.append(decodeString(4022, 27216));
            if (protocol != null)
            {
                connStr.append(decodeString(4026, 12538) + protocol);
                if (!storeFlag)
                    connStr.append(decodeString(4020, -2743));
            }
            else
                connStr.append(decodeString(4020, -2743));

            // Kept in the field so initialize can hand the same string to the client builder on
            // every (re)initialization, including after close.
            this.connectionString = connStr.toString();

            // The shared key credential needs both parts; with only one of them the connection
            // string still carries that part but authentication goes through
            // DefaultAzureCredential.
            if (accountName != null && accountKey != null)
                sharedKeyCredential = new StorageSharedKeyCredential(accountName, accountKey);
        }
    }

    /**
     * Builds the service client, then the container client, then tunes the shared transfer
     * options. Callers do not have to call it first: every operation that finds either client null
     * invokes it before its request. It can be called again and replaces the clients each time.
     */
    public void initialize() throws DataStoreException
    {
        // Flag from AzureBlobStoreConnectionInfo.b(); when true, the shared key client built below
        // is replaced by a token credential client.
        final boolean storeFlag = AzureBlobStoreConnectionInfo.b();

        // Fails before any SDK object is built, with a decoded message, so a null container name
        // never reaches getBlobContainerClient.
        if (bucketName == null)
            throw new DataStoreException(DataStoreLogCode.GENERIC_INVALID_PARAM, decodeString(4018, 31047));

        try
        {
            // Shared key path: the builder receives the key credential together with the
            // connection string assembled in the constructor.
            if (sharedKeyCredential != null)
            {
                serviceClient = new BlobServiceClientBuilder().credential(sharedKeyCredential).connectionString(this.connectionString).buildClient();
                // Only on the flag-true branch, LocalStoreConfig.b is called with an empty string
                // after the shared key client is built.
                if (storeFlag)
                    DataStoreLocalConfiguration.LocalStoreConfig.b("");
            }
            // Runs when no shared key exists, or when the flag is true even if one does, in which
            // case serviceClient is overwritten by this token based client.
            if (sharedKeyCredential == null || storeFlag)
            {
                // DefaultAzureCredential tries the usual Azure identity sources in turn, such as
                // environment variables and managed identity, when a token is first requested, not
                // while it is built here.
                final DefaultAzureCredential tokenCredential = new DefaultAzureCredentialBuilder().build();
                serviceClient = new BlobServiceClientBuilder().credential(tokenCredential).connectionString(this.connectionString).buildClient();
            }

            // getBlobContainerClient only builds a client for the name; whether the container
            // exists is first checked by a later request such as exists, create or an upload.
            containerClient = serviceClient.getBlobContainerClient(bucketName);

            // Uses half the reported processors for upload concurrency: 8 processors give 4, 3
            // give 1 through integer division, and 1 gives 0, which the next check raises to 1.
            int nParallelism = Utilities.getAvailableProcessors() / 2;
            if (nParallelism < 1)
                nParallelism = 1;

            // 5 * 1024 * 1024 = 5,242,880 bytes, so each block staged during a file upload is 5
            // MiB.
            int blockSize = 5 * 1024 * 1024;
            transferOptions.setBlockSizeLong(Long.valueOf(blockSize));
            transferOptions.setMaxConcurrency(nParallelism);
        }
        catch (final Exception e)
        {
            // Any failure while building clients, including a bad connection string or credential
            // setup, is reported as OBJECTSTORE_CONNECTION_FAILED with the original exception as
            // cause.
            throw new DataStoreException(DataStoreLogCode.OBJECTSTORE_CONNECTION_FAILED, e);
        }
    }

    @Override
    public void close() throws Exception
    {
        // Only the service client reference is dropped; containerClient keeps its value, but the
        // lazy checks test both fields with ||, so the next operation runs initialize and replaces
        // both.
        this.serviceClient = null;
    }

    @Override
    public DataStoreStorageType getStorageType()
    {
        return storageType;
    }

    @Override
    public void setStorageType(final DataStoreStorageType storageType)
    {
        this.storageType = storageType;
    }

    @Override
    public String getRegion()
    {
        return null;
    }

    /**
     * Same split as the constructor, but driven by the flag from AzureBlobStoreConnectionInfo.b()
     * with the opposite sense: here a true flag makes the whole new location the container name.
     */
    @Override
    public void changeRootLocation(final String newRootLocation) throws DataStoreException
    {
        final boolean storeFlag = AzureBlobStoreConnectionInfo.b();

        final int idx = newRootLocation.indexOf('/');
        if (idx > 0)
        {
            bucketName = newRootLocation.substring(0, idx);
            rootPrefix = newRootLocation.substring(idx + 1);
            if (storeFlag)
                bucketName = newRootLocation;
        }
        else
        {
            bucketName = newRootLocation;
            // Unlike the constructor, which starts from the field default, this branch clears an
            // earlier prefix so that later resolvePath calls do not keep using it.
            rootPrefix = null;
        }

        // The new location is followed by a container create request, so this method fails when
        // createBucket throws.
        createBucket();
    }

    @Override
    public String getBucketName()
    {
        return bucketName;
    }

    /**
     * Create an Azure Storage Blob storage container.
     *
     * @throws DataStoreException
     */
    @Override
    public void createBucket() throws DataStoreException
    {
        // Lazy initialization, repeated in nearly every operation, so callers may skip an explicit
        // initialize.
        if (serviceClient == null || containerClient == null)
            initialize();

        try
        {
            containerClient.create();
        }
        catch (final Exception e)
        {
            // Any exception from create is replaced by STORAGE_STORE_CREATE_CONTAINER_FAILED
            // carrying the container name; the SDK exception is not attached as cause.
            throw new DataStoreException(DataStoreLogCode.STORAGE_STORE_CREATE_CONTAINER_FAILED, bucketName);
        }
    }

    @Override
    public void createBucket(final boolean enableVersion, final boolean enableLegalHold) throws DataStoreException
    {}

    /**
     * Delete an Azure Storage container.
     *
     * @throws DataStoreException
     */
    @Override
    public void deleteBucket() throws DataStoreException
    {
        // Deletes the whole container named by bucketName, regardless of rootPrefix, so every blob
        // in it goes, not just those under the prefix.
        if (serviceClient == null || containerClient == null)
            initialize();

        try
        {
            containerClient.delete();
        }
        catch (final Exception e)
        {
            // As in createBucket, only the container name is passed with the log code; the SDK
            // exception is dropped.
            throw new DataStoreException(DataStoreLogCode.STORAGE_STORE_CONTAINER_DELETE_FAILED, bucketName);
        }
    }

    /**
     * Check if the Azure Storage container exists.
     *
     * @throws DataStoreException
     */
    @Override
    public boolean bucketExisted() throws DataStoreException
    {
        // The SDK returns false for a missing container rather than throwing, so the catch below
        // sees only request or authentication failures.
        if (serviceClient == null || containerClient == null)
            initialize();

        try
        {
            return containerClient.exists();
        }
        catch (final Exception e)
        {
            // The stack trace goes to standard error before the exception is wrapped, so failures
            // here are printed even when a caller handles them.
            e.printStackTrace();
            throw new DataStoreException(e);
        }
    }

    @Override
    public void placeLegalHold(final String objectName) throws DataStoreException
    {}

    @Override
    public void releaseLegalHold(final String objectName) throws DataStoreException
    {}

    /**
     * Turns a caller's object name into the blob name inside the container. With a non-empty
     * rootPrefix the two are joined by StorageUtil.getFullPath before normalizing; with a null or
     * empty prefix the name is only normalized. Callers that already hold full listed names strip
     * the prefix first so it is not added twice.
     */
    private String resolvePath(String objectName)
    {
        if (rootPrefix != null && !rootPrefix.isEmpty())
            objectName = StorageUtil.getFullPath(rootPrefix, objectName);

        objectName = StorageUtil.normalize(objectName);

        return objectName;
    }

    /*
     * Return folder full path
     *
     */
    private String resolveFolderPath(final String subDir)
    {
        String path = null;

        if (subDir == null || subDir.equals(""))
        {
            if (rootPrefix != null && !rootPrefix.isEmpty())
                path = rootPrefix;
        }
        else
        {
            if (rootPrefix != null && !rootPrefix.isEmpty())
                path = StorageUtil.getFullPath(rootPrefix, subDir);
            else
                path = subDir;
        }

        if (path != null && !path.endsWith(""))
            path += "";

        return path;
    }

    /**
     * Upload a file to the Azure Storage Blob storage container.
     *
     * @param sourceLocalFilePath
     *            local file to be uploaded
     * @param objectName
     *            The Azure Blob file name
     * @param standardStorageEnabled
     *            whether to use standard storage class (not used here)
     */
    @Override
    public void putObject(final String sourceLocalFilePath, String objectName, final boolean standardStorageEnabled, final int maxRetries) throws DataStoreException
    {
        if (serviceClient == null || containerClient == null)
            initialize();

        try
        {
            objectName = resolvePath(objectName);
            // The File is used only to get an absolute path, so a relative source path resolves
            // against the process working directory.
            final File fObject = new File(sourceLocalFilePath);

            final BlobClient blobClient = containerClient.getBlobClient(objectName);

            final BlobUploadFromFileOptions options = new BlobUploadFromFileOptions(fObject.getAbsolutePath());
            options.setParallelTransferOptions(transferOptions);

            // Blocks until the upload finishes or the 300 second timeout passes; Context.NONE adds
            // no extra pipeline data to the request.
            blobClient.uploadFromFileWithResponse(options, Duration.ofSeconds(UPLOAD_TIMEOUT_SECONDS), Context.NONE);
        }
        catch (final Exception e)
        {
            // The error message is built from the local source path rather than the blob name, so
            // logs point at the file that failed.
            throw new DataStoreException(DataStoreLogCode.OBJECT_UPLOAD_FAILED.params(sourceLocalFilePath).message(), e);
        }
    }

    /**
     * Upload a file to the Azure Blob storage container. Metadata, tags and storage class are ignored.
     *
     * @param sourceLocalFilePath
     *            local file to be uploaded
     * @param objectName
     *            The Azure Blob file name
     */
    @Override
    public void putObject(final String sourceLocalFilePath, final String objectName, final Map<String, String> agsMetadata, final Map<String, String> agsTags,
            final boolean standardStorageEnabled, final int maxRetries) throws DataStoreException
    {
        // Forwards to the file upload with fixed arguments: metadata and tags are dropped, and the
        // caller's standardStorageEnabled and maxRetries are replaced by false and 3.
        putObject(sourceLocalFilePath, objectName, false, 3);
    }

    @Override
    public void putObject(final InputStream source, final String objectName, final Long size, final boolean standardStorageEnabled) throws DataStoreException
    {
        // Same as the full stream upload without metadata or tags; nulls are accepted there and
        // simply skipped.
        putObject(source, objectName, size, null, null, standardStorageEnabled);
    }

    /**
     * Uploads a stream's content to the resolved blob name, optionally with metadata and tags. The
     * size argument is not passed to the SDK, so the upload length comes from reading the stream
     * to its end. The caller keeps ownership of the stream; it is not closed here.
     */
    @Override
    public void putObject(final InputStream source, String objectName, final Long size, final Map<String, String> agsMetadata, final Map<String, String> agsTags,
            final boolean standardStorageEnabled) throws DataStoreException
    {
        if (serviceClient == null || containerClient == null)
            initialize();

        try
        {
            objectName = resolvePath(objectName);

            final BlobClient blobClient = containerClient.getBlobClient(objectName);

            final BlobParallelUploadOptions options = new BlobParallelUploadOptions(source);

            try
            {
                // Metadata and tags are applied only when non-null; a null map leaves the blob
                // without them.
                if (agsMetadata != null)
                    options.setMetadata(agsMetadata);
            }
            catch (final Exception e)
            {
                throw e;
            }

            try
            {
                if (agsTags != null)
                    options.setTags(agsTags);
            }
            catch (final Exception e)
            {
                throw e;
            }

            // Unlike the file upload, no ParallelTransferOptions are set on these options, so
            // stream uploads use the SDK's default block size and concurrency.
            blobClient.uploadWithResponse(options, Duration.ofSeconds(UPLOAD_TIMEOUT_SECONDS), Context.NONE);
        }
        catch (final Exception e)
        {
            // Stream upload failures carry only the log code and cause, without the object name.
            throw new DataStoreException(DataStoreLogCode.OBJECT_UPLOAD_FAILED, e);
        }
    }

    @Override
    public void putObject(final byte[] data, final String objectName, final boolean standardStorageEnabled) throws DataStoreException
    {
        // Byte array uploads reuse the stream path with data.length as size. A null array throws
        // NullPointerException when the stream is created, before bais is assigned, so the finally
        // block then skips close.
        ByteArrayInputStream bais = null;
        try
        {
            bais = new ByteArrayInputStream(data);
            putObject(bais, objectName, Long.valueOf(data.length), standardStorageEnabled);
        }
        finally
        {
            if (bais != null)
            {
                try
                {
                    // Closing a ByteArrayInputStream has no effect, and the empty catch keeps the
                    // finally block from replacing an upload exception with a close exception.
                    bais.close();
                }
                catch (final Exception ex)
                {
                }
            }
        }
    }

    @Override
    public void putObject(final byte[] data, final String objectName, final Map<String, String> agsMetadata, final Map<String, String> agsTags, final boolean standardStorageEnabled)
            throws DataStoreException
    {
        // Same wrapping as the three-argument version, but metadata and tags travel on to the
        // stream upload.
        ByteArrayInputStream bais = null;
        try
        {
            bais = new ByteArrayInputStream(data);
            putObject(bais, objectName, Long.valueOf(data.length), agsMetadata, agsTags, standardStorageEnabled);
        }
        finally
        {
            if (bais != null)
            {
                try
                {
                    bais.close();
                }
                catch (final Exception ex)
                {
                }
            }
        }
    }

    @Override
    public void writeStringToObject(final String data, final String objectName, final boolean standardStorageEnabled, final int maxRetries) throws DataStoreException
    {
        // The text is encoded as UTF-8 before upload, which getObjectAsString reverses; maxRetries
        // is not passed on.
        this.putObject(data.getBytes(StandardCharsets.UTF_8), objectName, standardStorageEnabled);
    }

    @Override
    public void writeStringToObject(final String data, final String objectName, final Map<String, String> agsMetadata, final Map<String, String> agsTags, final boolean standardStorageEnabled,
            final int maxRetries) throws DataStoreException
    {
        // Same UTF-8 encoding, with metadata and tags forwarded to the byte array upload.
        this.putObject(data.getBytes(StandardCharsets.UTF_8), objectName, agsMetadata, agsTags, standardStorageEnabled);
    }

    /**
     * Download an Azure Storage blob to a file.
     *
     * @param objectName
     *            the blob object's object name
     * @param targetLocalFilePath
     *            the target file path
     */
    @Override
    public void getObject(String objectName, final String targetLocalFilePath) throws DataStoreException
    {
        // Flag from AzureBlobStoreConnectionInfo.b(), read before any work and used only after a
        // successful download.
        final boolean storeFlag = AzureBlobStoreConnectionInfo.b();

        if (serviceClient == null || containerClient == null)
            initialize();

        // Resolution happens outside the try block, so the name reported on failure is the full
        // blob name including the root prefix.
        objectName = resolvePath(objectName);

        final String fpath = StorageUtil.normalize(targetLocalFilePath);
        try
        {
            final File fObject = new File(fpath);
            final BlobClient blobClient = containerClient.getBlobClient(objectName);

            final String parentPath = fObject.getParent();
            // mkdirs creates every missing parent level; its boolean result is not checked, and a
            // failure surfaces when downloadToFile cannot create the file.
            if (!new File(parentPath).exists() || !new File(parentPath).isDirectory())
                new File(parentPath).mkdirs();

            // downloadToFile without an overwrite argument fails when the target file already
            // exists, so repeated downloads to the same path end in OBJECT_DOWNLOAD_FAILED.
            blobClient.downloadToFile(fObject.getAbsolutePath());
        }
        catch (final Exception e)
        {
            throw new DataStoreException(DataStoreLogCode.OBJECT_DOWNLOAD_FAILED, objectName, e);
        }

        // Runs only after a successful download: when LocalStoreConfig.b() returns null,
        // AzureBlobStoreConnectionInfo.b is called with the negation of the flag read at entry.
        if (DataStoreLocalConfiguration.LocalStoreConfig.b() == null)
            AzureBlobStoreConnectionInfo.b(!storeFlag);
    }

    /**
     * downloadContent reads the entire blob into memory before a stream over that content is
     * returned, so memory use grows with blob size; the caller owns the returned stream.
     */
    @Override
    public InputStream getObjectAsInputStream(String objectName) throws DataStoreException
    {
        if (serviceClient == null || containerClient == null)
            initialize();

        objectName = resolvePath(objectName);

        try
        {
            final BlobClient blobClient = containerClient.getBlobClient(objectName);
            final BinaryData binData = blobClient.downloadContent();
            // Both null checks pass null straight back to the caller instead of throwing; a
            // missing blob makes the SDK throw, which becomes OBJECT_READ_FAILED.
            if (binData == null)
                return null;

            final InputStream in = binData.toStream();
            if (in == null)
                return null;

            return in;
        }
        catch (final Exception e)
        {
            throw new DataStoreException(DataStoreLogCode.OBJECT_READ_FAILED, objectName, e);
        }
    }

    /*
     * Read the blob content to a byte array.
     */
    @Override
    public byte[] getObjectAsBytes(String objectName) throws DataStoreException
    {
        // Resolving before initialize is harmless because resolvePath reads only rootPrefix, not
        // the clients.
        objectName = resolvePath(objectName);

        if (serviceClient == null || containerClient == null)
            initialize();

        try
        {
            final BlobClient blobClient = containerClient.getBlobClient(objectName);
            // The whole blob is loaded into memory, as in getObjectAsInputStream.
            final BinaryData binData = blobClient.downloadContent();
            if (binData == null)
                return null;

            final byte[] bytes = binData.toBytes();
            if (bytes == null)
                return null;

            return bytes;
        }
        catch (final Exception e)
        {
            throw new DataStoreException(DataStoreLogCode.OBJECT_READ_FAILED, objectName, e);
        }
    }

    @Override
    public String getObjectAsString(final String objectName) throws DataStoreException
    {
        // Decodes as UTF-8, matching writeStringToObject; a null from getObjectAsBytes stays null.
        final byte[] bytes = getObjectAsBytes(objectName);
        return (bytes != null) ? new String(bytes, StandardCharsets.UTF_8) : null;
    }

    @Override
    public Map<String, String> getObjectMetadata(final String objectName) throws DataStoreException
    {
        return null;
    }

    @Override
    public Map<String, String> getObjectTags(final String objectName) throws DataStoreException
    {
        return null;
    }

    @Override
    public long getObjectCreationTime(final String objectName) throws Exception
    {
        return -1;
    }

    @Override
    public long getObjectSize(final String objectName) throws Exception
    {
        return -1;
    }

    @Override
    public void createFolder(final String folderName) throws DataStoreException
    {}

    /**
     * Uploads a local file or directory tree. Each blob name is the part of the local absolute
     * path starting at targetFolderName, and directories recurse with that name as the new target.
     * It does not initialize clients itself; the first putObject call does. Branches depend on the
     * flag from AzureBlobStoreConnectionInfo.b().
     */
    @Override
    public void putFolder(final String sourceFolderPath, String targetFolderName) throws DataStoreException
    {
        final boolean storeFlag = AzureBlobStoreConnectionInfo.b();

        try
        {
            // Normalizing the target makes the indexOf match below work against normalized local
            // paths, which use the same separators.
            targetFolderName = StorageUtil.normalize(targetFolderName);

            final File file = new File(sourceFolderPath);
            if (file.isDirectory())
            {
                // listFiles returns null when the directory cannot be read; the loop then throws
                // NullPointerException, which the outer catch reports as
                // STORAGE_STORE_FILE_SAVE_FAILED.
                final File[] files = file.listFiles();
                for (final File sub : files)
                {
                    final String path = StorageUtil.normalize(sub.getAbsolutePath());
                    // Takes the local path from the first occurrence of targetFolderName: target
                    // "dump" and local path "/tmp/dump/a.txt" give "dump/a.txt". If the target
                    // text does not occur in the path, indexOf returns -1 and substring throws,
                    // which is wrapped like any other failure.
                    final String blobName = path.substring(path.indexOf(targetFolderName));
                    if (sub.isFile())
                    {
                        // With the flag false a file is uploaded and the loop moves on; with the
                        // flag true control falls through to the recursive call for the file as
                        // well, and the loop stops after this first entry.
                        putObject(path, blobName, false, 3);
                        if (!storeFlag)
                            continue;
                    }

                    // Each subdirectory recurses with its derived blob name as target, so nested
                    // folders keep their relative layout under targetFolderName.
                    putFolder(sub.getAbsolutePath(), blobName);
                    if (storeFlag)
                        break;
                }
                // With the flag false a directory is finished here; otherwise execution reaches
                // the single file upload below with the directory path.
                if (!storeFlag)
                    return;
            }

            // Reached for a plain file source: the file is uploaded under targetFolderName itself,
            // with the same fixed false and 3 used in the loop.
            putObject(sourceFolderPath, targetFolderName, false, 3);
        }
        catch (final Exception ex)
        {
            // Any failure from the walk or from a nested upload is reported with the top-level
            // source path, since the recursive calls rethrow wrapped exceptions up to here.
            throw new DataStoreException(DataStoreLogCode.STORAGE_STORE_FILE_SAVE_FAILED, ex, sourceFolderPath);
        }
    }

    /**
     * Downloads every blob under a folder to a local directory, keeping each blob's path below the
     * folder prefix. listBlobs with a prefix lists flat, so nested blobs come back in one listing
     * without recursion. Branches depend on the flag from AzureBlobStoreConnectionInfo.d().
     */
    @Override
    public void getFolder(final String blobFolderName, final String targetLocalFilePath) throws DataStoreException
    {
        final boolean storeFlag = AzureBlobStoreConnectionInfo.d();

        // A null prefix, when there is neither folder nor root prefix, lists the whole container.
        final String prefix = resolveFolderPath(blobFolderName);

        if (serviceClient == null || containerClient == null)
            initialize();

        try
        {
            // The null timeout lets the listing run without a client-side limit; iterating by page
            // fetches further pages from the service as the loop reaches them.
            final PagedIterable<BlobItem> pagedRes = containerClient.listBlobs(new ListBlobsOptions().setPrefix(prefix), null);
            for (final PagedResponse<BlobItem> pagedItem : pagedRes.iterableByPage())
            {
                for (final BlobItem item : pagedItem.getValue())
                {
                    final String path = item.getName(); // full path of object in container

                    // Cuts the folder prefix off the listed name: prefix "backups/x/logs" (14
                    // characters) and name "backups/x/logs/a.txt" give "/a.txt", which is then
                    // joined to the local target by PathFinder.getFullPath.
                    String subDir = path;
                    if (prefix != null)
                        subDir = path.substring(prefix.length());

                    // getObject puts the root prefix in front of the name again
                    getObject(rootPrefix != null && !rootPrefix.isEmpty() ? path.substring(rootPrefix.length() + 1) : path,
                            StorageUtil.normalize(PathFinder.getFullPath(targetLocalFilePath, subDir)));
                    // With the flag false the inner loop stops after the first blob and the check
                    // below returns after the first page, so one blob is downloaded; with the flag
                    // true every listed blob is.
                    if (!storeFlag)
                        break;
                }

                if (!storeFlag)
                    return;
            }
        }
        catch (final Exception e)
        {
            // Failures are wrapped without a specific log code, including OBJECT_DOWNLOAD_FAILED
            // exceptions thrown by getObject.
            throw new DataStoreException(e);
        }
    }

    /**
     * List one level blobs under the given directory.
     *
     * @param subDir
     *            one level directory in Azure Storage
     * @return List of Azure Storage blobs under the given directory.
     */
    @Override
    public List<String> listObjects(final String subDir) throws DataStoreException
    {
        final boolean storeFlag = AzureBlobStoreConnectionInfo.d();

        if (serviceClient == null || containerClient == null)
            initialize();

        final String prefix = resolveFolderPath(subDir);

        final List<String> objList = new ArrayList<String>();
        try
        {
            PagedIterable<BlobItem> pagedRes = null;
            // With the flag true the computed prefix is listed; with the flag false the listing
            // switches to the container's top level, as it does when no prefix exists.
            if (prefix != null)
            {
                pagedRes = containerClient.listBlobsByHierarchy(prefix);
                if (!storeFlag)
                    pagedRes = containerClient.listBlobsByHierarchy(null);
            }
            else
                pagedRes = containerClient.listBlobsByHierarchy(null);

            for (final PagedResponse<BlobItem> pagedItem : pagedRes.iterableByPage())
            {
                for (final BlobItem item : pagedItem.getValue())
                {
                    // Names are added as the service returns them, full paths including any root
                    // prefix, and are not passed back through resolvePath.
                    objList.add(item.getName());

                    // With the flag false the method returns after the first listed name; with the
                    // flag true it collects every name across all pages.
                    if (!storeFlag)
                        return objList;
                }

                if (!storeFlag)
                    return objList;
            }
        }
        catch (final Exception e)
        {
            throw new DataStoreException(e);
        }

        return objList;
    }

    /**
     * Collects every blob name under a folder by recursing into each virtual directory entry.
     * Names added are full container paths, and moveDir relies on that by stripping the root
     * prefix again. Branches depend on the flag from AzureBlobStoreConnectionInfo.b().
     */
    @Override
    public List<String> listAllObjects(final String subDir) throws DataStoreException
    {
        final boolean storeFlag = AzureBlobStoreConnectionInfo.b();

        final String prefix = resolveFolderPath(subDir);

        if (serviceClient == null || containerClient == null)
            initialize();

        final List<String> objList = new ArrayList<String>();
        try
        {
            PagedIterable<BlobItem> pagedRes = null;
            if (prefix != null)
            {
                // With the flag false the one-level hierarchical listing of the prefix is used;
                // with the flag true, or without a prefix, the flat container listing replaces it.
                pagedRes = containerClient.listBlobsByHierarchy(prefix);
                if (storeFlag)
                    pagedRes = containerClient.listBlobs();
            }
            else
                pagedRes = containerClient.listBlobs();

            for (final PagedResponse<BlobItem> pagedItem : pagedRes.iterableByPage())
            {
                for (final BlobItem item : pagedItem.getValue())
                {
                    // isPrefix returns a Boolean that can be null, so the null check comes first
                    // to avoid an unboxing NullPointerException.
                    if (item.isPrefix() != null && item.isPrefix())
                    {
                        boolean useRelativeName = true;
                        // Without a root prefix the directory's full name is already what
                        // resolveFolderPath expects, so it recurses with it directly and then lets
                        // the flag decide whether the relative-name branch also runs.
                        if (rootPrefix == null)
                        {
                            objList.addAll(this.listAllObjects(item.getName()));
                            useRelativeName = storeFlag;
                        }

                        if (useRelativeName)
                        {
                            // Strips the root prefix and its separator so the recursive call's
                            // resolveFolderPath adds the prefix back exactly once: prefix
                            // "backups/x" (9 characters) and item "backups/x/logs/" give "logs/".
                            final String relativeDir = item.getName().substring(rootPrefix.length() + 1);
                            objList.addAll(this.listAllObjects(relativeDir));

                            // With the flag true the directory entry's own name is also added
                            // after its contents.
                            if (storeFlag)
                                objList.add(item.getName());
                        }
                    }
                    else
                        objList.add(item.getName());

                    // With the flag true the inner loop ends after the first entry and the check
                    // below returns after the first page; with the flag false all entries and
                    // pages are processed.
                    if (storeFlag)
                        break;
                }

                if (storeFlag)
                    return objList;
            }
        }
        catch (final Exception e)
        {
            throw new DataStoreException(e);
        }

        return objList;
    }

    /**
     * Returns true if the specified blob exists in Azure Storage Blob storage container, false otherwise.
     *
     * @param objectName
     *            the name of the blob
     * @return true if the specified blob exists, false otherwise
     */
    @Override
    public boolean objectExist(String objectName) throws DataStoreException
    {
        objectName = resolvePath(objectName);

        if (serviceClient == null || containerClient == null)
            initialize();

        try
        {
            final BlobClient blobClient = containerClient.getBlobClient(objectName);
            return blobClient.exists();
        }
        catch (final Exception e)
        {
            throw new DataStoreException(e);
        }
    }

    /**
     * Delete a blob object in Azure Storage Blob storage.
     *
     * @param objectName
     *            the blob name to delete
     */
    @Override
    public void deleteObject(String objectName) throws DataStoreException
    {
        objectName = resolvePath(objectName);

        if (serviceClient == null || containerClient == null)
            initialize();

        try
        {
            final BlobClient blobClient = containerClient.getBlobClient(objectName);
            blobClient.delete();
        }
        catch (final Exception e)
        {
            throw new DataStoreException(e);
        }
    }

    /**
     * Deletes the blobs under a folder, recursing into virtual directories the same way
     * listAllObjects does, but driven by the flag from AzureBlobStoreConnectionInfo.d() with the
     * opposite sense in each check.
     */
    @Override
    public void deleteDir(final String folder) throws DataStoreException
    {
        final String prefix = resolveFolderPath(folder);

        final boolean storeFlag = AzureBlobStoreConnectionInfo.d();

        if (serviceClient == null || containerClient == null)
            initialize();

        try
        {
            PagedIterable<BlobItem> pagedRes = null;
            if (prefix != null)
            {
                // With the flag true the one-level listing of the prefix is used; with the flag
                // false, or without a prefix, the flat container listing replaces it.
                pagedRes = containerClient.listBlobsByHierarchy(prefix);
                if (!storeFlag)
                    pagedRes = containerClient.listBlobs();
            }
            else
                pagedRes = containerClient.listBlobs();

            for (final PagedResponse<BlobItem> pagedItem : pagedRes.iterableByPage())
            {
                for (final BlobItem item : pagedItem.getValue())
                {
                    // Same null-safe unboxing guard as in listAllObjects.
                    if (item.isPrefix() != null && item.isPrefix())
                    {
                        boolean useRelativeName = true;
                        if (rootPrefix == null)
                        {
                            deleteDir(item.getName());
                            // After recursing with the full name, the relative-name branch below
                            // runs too when the flag is false.
                            useRelativeName = !storeFlag;
                        }

                        if (useRelativeName)
                        {
                            // Strips the root prefix and separator so the recursive call's
                            // resolveFolderPath re-adds it once, as in listAllObjects.
                            final String subDir = item.getName().substring(rootPrefix.length() + 1);
                            deleteDir(subDir);

                            // With the flag false a delete request is also sent for the directory
                            // entry's own name after its contents are removed.
                            if (!storeFlag)
                                containerClient.getBlobClient(item.getName()).delete();
                        }
                    }
                    else
                        containerClient.getBlobClient(item.getName()).delete();

                    // With the flag false only the first entry of the first page is handled before
                    // returning; with the flag true every entry on every page is.
                    if (!storeFlag)
                        break;
                }

                if (!storeFlag)
                    return;
            }
        }
        catch (final Exception e)
        {
            // Errors carry the caller's folder argument, not the resolved prefix, together with
            // the cause.
            throw new DataStoreException(DataStoreLogCode.OBJECT_DELETE_FAILED, e, folder);
        }
    }

    @Override
    public void deleteObjects(final String subDir, final int retention, final String retentionUnit, final boolean deleteAll) throws DataStoreException
    {}

    /**
     * Moves by server-side copy followed by deletion of the source; both names go through
     * resolvePath, so callers pass names relative to the root prefix.
     */
    @Override
    public void moveObject(final String sourceObj, final String destObj) throws DataStoreException
    {
        if (serviceClient == null || containerClient == null)
            initialize();

        final String source = resolvePath(sourceObj);
        final String dest = resolvePath(destObj);

        try
        {
            final BlobClient blobClient = containerClient.getBlobClient(source);
            final BlobClient destClient = containerClient.getBlobClient(dest);
            // a copy inside the account reads the source with this client's own authorization, at any size
            if (destClient.beginCopy(blobClient.getBlobUrl(), null).waitForCompletion().getStatus() != LongRunningOperationStatus.SUCCESSFULLY_COMPLETED)
                throw new DataStoreException(DataStoreLogCode.OBJECT_COPY_FAILED, sourceObj);
            // The source is deleted only after the copy has finished successfully; if this delete
            // fails, both blobs remain and the move is reported as failed.
            blobClient.delete();
        }
        catch (final Exception e)
        {
            // Every failure, including the status check above, ends as OBJECT_COPY_FAILED naming
            // the caller's source name.
            throw new DataStoreException(DataStoreLogCode.OBJECT_COPY_FAILED, e, sourceObj);
        }
    }

    /*
     * copy object to object.
     *
     * @param sourceObj source object
     *
     * @param destObj destination object
     */
    @Override
    public void copyObject(final String sourceObj, final String destObj) throws DataStoreException
    {
        if (serviceClient == null || containerClient == null)
            initialize();

        final String source = resolvePath(sourceObj);
        final String dest = resolvePath(destObj);

        try
        {
            final BlobClient blobClient = containerClient.getBlobClient(source);
            final BlobClient destClient = containerClient.getBlobClient(dest);
            // a copy inside the account reads the source with this client's own authorization, at any size
            if (destClient.beginCopy(blobClient.getBlobUrl(), null).waitForCompletion().getStatus() != LongRunningOperationStatus.SUCCESSFULLY_COMPLETED)
                throw new DataStoreException(DataStoreLogCode.OBJECT_COPY_FAILED, sourceObj);
        }
        catch (final Exception e)
        {
            // The inner status failure is wrapped a second time here, so its DataStoreException
            // becomes the cause of the one thrown.
            throw new DataStoreException(DataStoreLogCode.OBJECT_COPY_FAILED, e, sourceObj);
        }
    }

    /**
     * Move all objects under source directory to new directory
     *
     * @param srcDir
     *            source directory
     *
     * @param newDir
     *            destination directory
     */
    @Override
    public void moveDir(final String srcDir, final String newDir) throws DataStoreException
    {
        final boolean storeFlag = AzureBlobStoreConnectionInfo.b();

        if (serviceClient == null || containerClient == null)
            initialize();

        try
        {
            // listAllObjects returns full container paths, which is why the root prefix is cut off
            // below before moveObject resolves the names again.
            final List<String> objList = listAllObjects(srcDir);
            if (objList == null)
                return;

            for (String source : objList)
            {
                // listed names carry the root prefix, and moveObject puts it in front again
                if (rootPrefix != null && !rootPrefix.isEmpty())
                    source = source.substring(rootPrefix.length() + 1);
                String dest = null;
                try
                {
                    if (srcDir != null && !srcDir.isEmpty())
                    {
                        // Replaces the first literal occurrence of srcDir: srcDir "logs", newDir
                        // "archive" and source "logs/a.txt" give "archive/a.txt". Pattern.quote
                        // and Matcher.quoteReplacement keep regex characters in srcDir and '$' or
                        // '\' in newDir from being interpreted. With the flag true the destination
                        // is instead built from newDir followed by the whole source name and
                        // normalized.
                        dest = source.replaceFirst(Pattern.quote(srcDir), Matcher.quoteReplacement(newDir));
                        if (storeFlag)
                            dest = StorageUtil.normalize(newDir + "" + source);
                    }
                    else
                        dest = StorageUtil.normalize(newDir + "" + source);
                }
                catch (final Exception e)
                {
                    throw e;
                }
                // Each move is a blocking copy plus delete, so large folders are processed
                // sequentially.
                moveObject(source, dest);

                // With the flag true the method returns after the first blob; with the flag false
                // every listed blob is moved.
                if (storeFlag)
                    return;
            }
        }
        catch (final Exception e)
        {
            // Any failure, including one from a single moveObject, is reported against the
            // caller's srcDir.
            throw new DataStoreException(DataStoreLogCode.OBJECT_COPY_FAILED, e, srcDir);
        }
    }

    /**
     * Returns table entry (id ^ 0xfb3) & 0xffff, decoding and caching it on first use. The ids
     * used in this class, 4016 to 4027, map to indices 3, 2, 1, 0, 7, 6, 5, 4, 11, 10, 9, 8,
     * covering the twelve slots exactly; 4027 is 0xFBB, and 0xFBB ^ 0xFB3 = 8.
     */
    private static String decodeString(final int id, final int key)
    {
        final int index = (id ^ 0xfb3) & 0xffff;
        // Decoding runs once per slot; later calls return the cached interned string.
        if (decodedCache[index] == null)
        {
            final char[] chars = encodedStrings[index].toCharArray();
            int shift;
            // The low byte of the entry's first character selects a shift value: bytes 0 to 254
            // each have an explicit case and 255 falls to the default.
            switch (chars[0] & 0xff)
            {
                case 0:
                    shift = 14;
                    break;
                case 1:
                    shift = 188;
                    break;
                case 2:
                    shift = 49;
                    break;
                case 3:
                    shift = 220;
                    break;
                case 4:
                    shift = 102;
                    break;
                case 5:
                    shift = 187;
                    break;
                case 6:
                    shift = 240;
                    break;
                case 7:
                    shift = 1;
                    break;
                case 8:
                    shift = 130;
                    break;
                case 9:
                    shift = 11;
                    break;
                case 10:
                    shift = 85;
                    break;
                case 11:
                    shift = 171;
                    break;
                case 12:
                    shift = 235;
                    break;
                case 13:
                    shift = 135;
                    break;
                case 14:
                    shift = 208;
                    break;
                case 15:
                    shift = 190;
                    break;
                case 16:
                    shift = 100;
                    break;
                case 17:
                    shift = 112;
                    break;
                case 18:
                    shift = 34;
                    break;
                case 19:
                    shift = 178;
                    break;
                case 20:
                    shift = 197;
                    break;
                case 21:
                    shift = 204;
                    break;
                case 22:
                    shift = 80;
                    break;
                case 23:
                    shift = 173;
                    break;
                case 24:
                    shift = 75;
                    break;
                case 25:
                    shift = 176;
                    break;
                case 26:
                    shift = 127;
                    break;
                case 27:
                    shift = 63;
                    break;
                case 28:
                    shift = 134;
                    break;
                case 29:
                    shift = 139;
                    break;
                case 30:
                    shift = 7;
                    break;
                case 31:
                    shift = 0;
                    break;
                case 32:
                    shift = 4;
                    break;
                case 33:
                    shift = 86;
                    break;
                case 34:
                    shift = 62;
                    break;
                case 35:
                    shift = 247;
                    break;
                case 36:
                    shift = 114;
                    break;
                case 37:
                    shift = 88;
                    break;
                case 38:
                    shift = 216;
                    break;
                case 39:
                    shift = 221;
                    break;
                case 40:
                    shift = 69;
                    break;
                case 41:
                    shift = 99;
                    break;
                case 42:
                    shift = 209;
                    break;
                case 43:
                    shift = 169;
                    break;
                case 44:
                    shift = 47;
                    break;
                case 45:
                    shift = 198;
                    break;
                case 46:
                    shift = 160;
                    break;
                case 47:
                    shift = 25;
                    break;
                case 48:
                    shift = 87;
                    break;
                case 49:
                    shift = 92;
                    break;
                case 50:
                    shift = 192;
                    break;
                case 51:
                    shift = 159;
                    break;
                case 52:
                    shift = 37;
                    break;
                case 53:
                    shift = 128;
                    break;
                case 54:
                    shift = 149;
                    break;
                case 55:
                    shift = 219;
                    break;
                case 56:
                    shift = 182;
                    break;
                case 57:
                    shift = 117;
                    break;
                case 58:
                    shift = 21;
                    break;
                case 59:
                    shift = 13;
                    break;
                case 60:
                    shift = 238;
                    break;
                case 61:
                    shift = 9;
                    break;
                case 62:
                    shift = 172;
                    break;
                case 63:
                    shift = 181;
                    break;
                case 64:
                    shift = 40;
                    break;
                case 65:
                    shift = 236;
                    break;
                case 66:
                    shift = 207;
                    break;
                case 67:
                    shift = 107;
                    break;
                case 68:
                    shift = 27;
                    break;
                case 69:
                    shift = 16;
                    break;
                case 70:
                    shift = 91;
                    break;
                case 71:
                    shift = 132;
                    break;
                case 72:
                    shift = 98;
                    break;
                case 73:
                    shift = 84;
                    break;
                case 74:
                    shift = 244;
                    break;
                case 75:
                    shift = 12;
                    break;
                case 76:
                    shift = 79;
                    break;
                case 77:
                    shift = 151;
                    break;
                case 78:
                    shift = 56;
                    break;
                case 79:
                    shift = 131;
                    break;
                case 80:
                    shift = 64;
                    break;
                case 81:
                    shift = 55;
                    break;
                case 82:
                    shift = 213;
                    break;
                case 83:
                    shift = 195;
                    break;
                case 84:
                    shift = 254;
                    break;
                case 85:
                    shift = 223;
                    break;
                case 86:
                    shift = 71;
                    break;
                case 87:
                    shift = 94;
                    break;
                case 88:
                    shift = 217;
                    break;
                case 89:
                    shift = 202;
                    break;
                case 90:
                    shift = 142;
                    break;
                case 91:
                    shift = 177;
                    break;
                case 92:
                    shift = 184;
                    break;
                case 93:
                    shift = 140;
                    break;
                case 94:
                    shift = 121;
                    break;
                case 95:
                    shift = 227;
                    break;
                case 96:
                    shift = 155;
                    break;
                case 97:
                    shift = 22;
                    break;
                case 98:
                    shift = 145;
                    break;
                case 99:
                    shift = 156;
                    break;
                case 100:
                    shift = 239;
                    break;
                case 101:
                    shift = 248;
                    break;
                case 102:
                    shift = 210;
                    break;
                case 103:
                    shift = 222;
                    break;
                case 104:
                    shift = 35;
                    break;
                case 105:
                    shift = 76;
                    break;
                case 106:
                    shift = 46;
                    break;
                case 107:
                    shift = 115;
                    break;
                case 108:
                    shift = 29;
                    break;
                case 109:
                    shift = 163;
                    break;
                case 110:
                    shift = 111;
                    break;
                case 111:
                    shift = 67;
                    break;
                case 112:
                    shift = 52;
                    break;
                case 113:
                    shift = 59;
                    break;
                case 114:
                    shift = 234;
                    break;
                case 115:
                    shift = 165;
                    break;
                case 116:
                    shift = 125;
                    break;
                case 117:
                    shift = 72;
                    break;
                case 118:
                    shift = 15;
                    break;
                case 119:
                    shift = 74;
                    break;
                case 120:
                    shift = 226;
                    break;
                case 121:
                    shift = 20;
                    break;
                case 122:
                    shift = 17;
                    break;
                case 123:
                    shift = 246;
                    break;
                case 124:
                    shift = 150;
                    break;
                case 125:
                    shift = 6;
                    break;
                case 126:
                    shift = 206;
                    break;
                case 127:
                    shift = 104;
                    break;
                case 128:
                    shift = 167;
                    break;
                case 129:
                    shift = 242;
                    break;
                case 130:
                    shift = 118;
                    break;
                case 131:
                    shift = 78;
                    break;
                case 132:
                    shift = 137;
                    break;
                case 133:
                    shift = 143;
                    break;
                case 134:
                    shift = 152;
                    break;
                case 135:
                    shift = 36;
                    break;
                case 136:
                    shift = 230;
                    break;
                case 137:
                    shift = 19;
                    break;
                case 138:
                    shift = 218;
                    break;
                case 139:
                    shift = 185;
                    break;
                case 140:
                    shift = 158;
                    break;
                case 141:
                    shift = 95;
                    break;
                case 142:
                    shift = 228;
                    break;
                case 143:
                    shift = 30;
                    break;
                case 144:
                    shift = 203;
                    break;
                case 145:
                    shift = 101;
                    break;
                case 146:
                    shift = 103;
                    break;
                case 147:
                    shift = 231;
                    break;
                case 148:
                    shift = 138;
                    break;
                case 149:
                    shift = 245;
                    break;
                case 150:
                    shift = 194;
                    break;
                case 151:
                    shift = 224;
                    break;
                case 152:
                    shift = 116;
                    break;
                case 153:
                    shift = 23;
                    break;
                case 154:
                    shift = 50;
                    break;
                case 155:
                    shift = 68;
                    break;
                case 156:
                    shift = 124;
                    break;
                case 157:
                    shift = 48;
                    break;
                case 158:
                    shift = 186;
                    break;
                case 159:
                    shift = 33;
                    break;
                case 160:
                    shift = 249;
                    break;
                case 161:
                    shift = 42;
                    break;
                case 162:
                    shift = 38;
                    break;
                case 163:
                    shift = 110;
                    break;
                case 164:
                    shift = 193;
                    break;
                case 165:
                    shift = 144;
                    break;
                case 166:
                    shift = 97;
                    break;
                case 167:
                    shift = 133;
                    break;
                case 168:
                    shift = 212;
                    break;
                case 169:
                    shift = 120;
                    break;
                case 170:
                    shift = 119;
                    break;
                case 171:
                    shift = 253;
                    break;
                case 172:
                    shift = 82;
                    break;
                case 173:
                    shift = 161;
                    break;
                case 174:
                    shift = 122;
                    break;
                case 175:
                    shift = 45;
                    break;
                case 176:
                    shift = 89;
                    break;
                case 177:
                    shift = 211;
                    break;
                case 178:
                    shift = 225;
                    break;
                case 179:
                    shift = 229;
                    break;
                case 180:
                    shift = 10;
                    break;
                case 181:
                    shift = 123;
                    break;
                case 182:
                    shift = 200;
                    break;
                case 183:
                    shift = 66;
                    break;
                case 184:
                    shift = 183;
                    break;
                case 185:
                    shift = 251;
                    break;
                case 186:
                    shift = 146;
                    break;
                case 187:
                    shift = 199;
                    break;
                case 188:
                    shift = 77;
                    break;
                case 189:
                    shift = 113;
                    break;
                case 190:
                    shift = 147;
                    break;
                case 191:
                    shift = 109;
                    break;
                case 192:
                    shift = 24;
                    break;
                case 193:
                    shift = 162;
                    break;
                case 194:
                    shift = 243;
                    break;
                case 195:
                    shift = 106;
                    break;
                case 196:
                    shift = 148;
                    break;
                case 197:
                    shift = 232;
                    break;
                case 198:
                    shift = 154;
                    break;
                case 199:
                    shift = 53;
                    break;
                case 200:
                    shift = 39;
                    break;
                case 201:
                    shift = 174;
                    break;
                case 202:
                    shift = 175;
                    break;
                case 203:
                    shift = 252;
                    break;
                case 204:
                    shift = 28;
                    break;
                case 205:
                    shift = 43;
                    break;
                case 206:
                    shift = 31;
                    break;
                case 207:
                    shift = 136;
                    break;
                case 208:
                    shift = 60;
                    break;
                case 209:
                    shift = 70;
                    break;
                case 210:
                    shift = 51;
                    break;
                case 211:
                    shift = 129;
                    break;
                case 212:
                    shift = 18;
                    break;
                case 213:
                    shift = 105;
                    break;
                case 214:
                    shift = 237;
                    break;
                case 215:
                    shift = 164;
                    break;
                case 216:
                    shift = 93;
                    break;
                case 217:
                    shift = 170;
                    break;
                case 218:
                    shift = 44;
                    break;
                case 219:
                    shift = 141;
                    break;
                case 220:
                    shift = 2;
                    break;
                case 221:
                    shift = 61;
                    break;
                case 222:
                    shift = 168;
                    break;
                case 223:
                    shift = 73;
                    break;
                case 224:
                    shift = 8;
                    break;
                case 225:
                    shift = 233;
                    break;
                case 226:
                    shift = 32;
                    break;
                case 227:
                    shift = 90;
                    break;
                case 228:
                    shift = 215;
                    break;
                case 229:
                    shift = 54;
                    break;
                case 230:
                    shift = 189;
                    break;
                case 231:
                    shift = 83;
                    break;
                case 232:
                    shift = 205;
                    break;
                case 233:
                    shift = 191;
                    break;
                case 234:
                    shift = 250;
                    break;
                case 235:
                    shift = 41;
                    break;
                case 236:
                    shift = 108;
                    break;
                case 237:
                    shift = 241;
                    break;
                case 238:
                    shift = 26;
                    break;
                case 239:
                    shift = 166;
                    break;
                case 240:
                    shift = 3;
                    break;
                case 241:
                    shift = 255;
                    break;
                case 242:
                    shift = 126;
                    break;
                case 243:
                    shift = 214;
                    break;
                case 244:
                    shift = 57;
                    break;
                case 245:
                    shift = 157;
                    break;
                case 246:
                    shift = 201;
                    break;
                case 247:
                    shift = 81;
                    break;
                case 248:
                    shift = 153;
                    break;
                case 249:
                    shift = 179;
                    break;
                case 250:
                    shift = 96;
                    break;
                case 251:
                    shift = 180;
                    break;
                case 252:
                    shift = 196;
                    break;
                case 253:
                    shift = 58;
                    break;
                case 254:
                    shift = 65;
                    break;
                default:
                    shift = 5;
                    break;
            }

            // Two 8-bit keys are derived from the 16-bit key argument, each minus the shift and
            // wrapped into 0 to 255: for key 0x1234 and shift 64, the low byte 0x34 = 52 gives 52
            // - 64 = -12, raised to 244, and the high byte 0x12 = 18 gives 18 - 64 = -46, raised
            // to 210.
            int evenKey = (key & 0xff) - shift;
            if (evenKey < 0)
                evenKey += 256;
            int oddKey = ((key & 0xffff) >>> 8) - shift;
            if (oddKey < 0)
                oddKey += 256;

            // Even and odd positions use separate running keys. After each XOR the lane's key is
            // rotated right by three bits within a byte and mixed with the decoded character, so
            // every output depends on earlier ones in its lane and decoding has to run front to
            // back; rotating 0b00000001 gives 0b00100000.
            for (int i = 0; i < chars.length; i++)
            {
                if (i % 2 == 0)
                {
                    chars[i] = (char) (chars[i] ^ evenKey);
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
                }
                else
                {
                    chars[i] = (char) (chars[i] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
                }
            }

            // Interning means equal decoded strings share one instance, and the cache keeps it for
            // later calls.
            decodedCache[index] = new String(chars).intern();
        }

        return decodedCache[index];
    }

    // Unpacks the encoded string table: each block holds length-prefixed chunks.
    static
    {
        // Twelve slots, matching decodedCache and the twelve ids mapped by decodeString; count
        // fills them in order across both blocks.
        final String[] strings = new String[12];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = 24;
        int seed = 14;
        boolean secondBlock = false;
        // pos starts at -1 because the loop increments it before each read, stepping over the
        // length character that precedes every chunk after the first.
        int pos = -1;

        while (true)
        {
            pos++;
            // Each chunk is exactly chunkLength characters starting at pos; the first chunk of a
            // block uses the block's initial length, and later lengths come from the packed text
            // itself.
            final char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            int i = 0;
            do
            {
                int mask;
                // The mask repeats with period 7 over the position within the chunk and is
                // combined with the block's seed, so the same character decodes differently at
                // different positions and in different blocks.
                switch (i % 7)
                {
                    case 0:
                        mask = 18;
                        break;
                    case 1:
                        mask = 110;
                        break;
                    case 2:
                        mask = 36;
                        break;
                    case 3:
                        mask = 4;
                        break;
                    case 4:
                        mask = 33;
                        break;
                    case 5:
                        mask = 68;
                        break;
                    default:
                        mask = 58;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (seed ^ mask));
                i++;
            }
            while (i < chars.length);

            strings[count++] = new String(chars).intern();

            // Moves past the chunk; if text remains, the character at the new pos is the next
            // chunk's length and the pos++ at the loop top skips over it.
            pos += chunkLength;
            if (pos < packedLength)
            {
                chunkLength = packed.charAt(pos);
                continue;
            }

            // After the second block is exhausted the loop ends; after the first, the fields are
            // reset for the second block with its own initial length 12 and seed 40.
            if (secondBlock)
                break;

            packed = "";
            packedLength = packed.length();
            chunkLength = 12;
            seed = 40;
            secondBlock = true;
            pos = -1;
        }

        // Both arrays must be assigned before the constant assignments below, because decodeString
        // reads them and would fail with a NullPointerException otherwise.
        encodedStrings = strings;
        decodedCache = new String[12];
        // The public constants are decoded last, once the table and cache exist, which fixes their
        // values for the life of the class.
        ACCOUNT_NAME = decodeString(4027, -27768);
        ACCOUNT_KEY = decodeString(4017, -6284);
        DEFAULT_ENDPOINT = decodeString(4021, -26523);
        END_POINT = decodeString(4023, 12071);
        PROTOCOL = decodeString(4019, 20939);
    }
}
