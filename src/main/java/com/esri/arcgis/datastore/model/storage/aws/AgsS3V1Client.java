/*
 * Implements ObjectstoreClient on Amazon S3 with the version 1 AWS SDK, mapping names relative to
 * an optional root path inside one bucket onto S3 keys. The constructor splits the root location
 * and picks credentials, and initialize builds the shared AmazonS3 client, resolves the bucket's
 * region and sets the endpoint. Most operations call initialize lazily when s3Client is null, so
 * close can drop the client and the next call rebuilds it. Names become keys by prefixing
 * rootPath, passing through StorageUtil.normalize and, for most calls, PathFinder.asUnixPath.
 * Single-request work goes through s3Client, while file, stream and folder transfers each create a
 * short-lived TransferManager that is pointed at the same endpoint and shut down in a finally
 * block. Log texts and several constants come from an encoded pool that decode expands on demand
 * and caches.
 */
package com.esri.arcgis.datastore.model.storage.aws;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.BucketAccelerateConfiguration;
import com.amazonaws.services.s3.model.BucketAccelerateStatus;
import com.amazonaws.services.s3.model.BucketLifecycleConfiguration;
import com.amazonaws.services.s3.model.CreateBucketRequest;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.GetBucketAccelerateConfigurationRequest;
import com.amazonaws.services.s3.model.GetBucketLocationRequest;
import com.amazonaws.services.s3.model.GetObjectMetadataRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.GetObjectTaggingRequest;
import com.amazonaws.services.s3.model.GetObjectTaggingResult;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.ListVersionsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectLockLegalHold;
import com.amazonaws.services.s3.model.ObjectLockLegalHoldStatus;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.S3VersionSummary;
import com.amazonaws.services.s3.model.SetBucketAccelerateConfigurationRequest;
import com.amazonaws.services.s3.model.SetObjectLegalHoldRequest;
import com.amazonaws.services.s3.model.Tag;
import com.amazonaws.services.s3.model.VersionListing;
import com.amazonaws.services.s3.transfer.Download;
import com.amazonaws.services.s3.transfer.MultipleFileDownload;
import com.amazonaws.services.s3.transfer.MultipleFileUpload;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerConfiguration;
import com.amazonaws.services.s3.transfer.Upload;
import com.esri.arcgis.datastore.common.DataStoreException;
import com.esri.arcgis.datastore.common.DataStoreLogCode;
import com.esri.arcgis.datastore.model.ObjectStoreConnectionInfo;
import com.esri.arcgis.datastore.model.logging.DataStoreLogHelper;
import com.esri.arcgis.datastore.model.storage.ObjectstoreClient;
import com.esri.arcgis.datastore.model.storage.StorageUtil;
import com.esri.arcgis.datastore.util.FileUtil;
import com.esri.arcgis.datastore.util.PathFinder;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.util.CloudEndpointLocator;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds mutable per-instance connection state (bucket, root path, client, resolved region and
 * endpoint) that changeRootLocation, initialize and close change in place, so one instance
 * addresses one bucket at a time and nothing here guards that state against concurrent callers.
 */
public class AgsS3V1Client implements ObjectstoreClient {
    /**
     * Bucket part of the root location: the text before the first '/', or the whole location when
     * there is no slash or the slash is the very first character.
     */
    String bucketName;
    /**
     * Prefix inside the bucket that every relative name is placed under; null or empty means names
     * map straight onto keys. It is taken only from the text after the first slash of the root
     * location.
     */
    String rootPath;
    /**
     * Credentials chosen once in the constructor and reused both for s3Client and for every
     * TransferManager that a transfer method creates.
     */
    AWSCredentials credentials;

    /**
     * Shared client built by initialize and cleared by close; a null value is what each operation
     * tests to decide whether initialize must run first.
     */
    private AmazonS3 s3Client;

    /**
     * Static keys copied from the connection info; the constructor builds BasicAWSCredentials from
     * them only when both are non-null, otherwise it falls back to the default provider chain.
     */
    private String secretKey               = null;
    private String accessKey               = null;
    /**
     * Storage kind reported by getStorageType; it starts as S3 and is only changed through
     * setStorageType, nothing else in the class reads it.
     */
    ObjectstoreClient.DataStoreStorageType storageType = ObjectstoreClient.DataStoreStorageType.S3;
    /**
     * Optional protocol name from the connection info; while it is null initialize builds the
     * client without a ClientConfiguration, leaving the SDK defaults in place.
     */
    private String protocol                = null;
    /**
     * When true, createBucket turns on transfer acceleration for the bucket and prints the status
     * read back; it starts false.
     */
    private Boolean accelerateEnabled      = false;
    /**
     * Region used when no connection info is given; the constructor replaces it with the info's
     * region, and initialize may replace it again from the bucket location.
     */
    private String region                  = decode(27740, 14346);
    /**
     * Location string of the bucket, fetched at most once by initialize and kept, so a later
     * initialize after close reuses it instead of asking S3 again.
     */
    private String bucketLocation          = null;
    /**
     * S3 endpoint; initialize overwrites any value taken from the connection info with the one
     * returned by CloudEndpointLocator, and every TransferManager created later is pointed at it.
     */
    private String endpoint                = null;


    /**
     * Admin logger used by log; if it is null, log writes the message to standard output instead.
     */
    private Logger logger = DataStoreLogHelper.getAdminLogger();

    /**
     * Public names that the static initializer assigns through decode once the encoded pool has
     * been built; they are read nowhere else in this class.
     */
    public static final String ENDPOINTS_FILE_NAME;
    public static final String AWS_REGION;
    public static final String AWS_ACCESS_KEY_ID;
    public static final String AWS_SECRET_ACCESS_KEY;
    public static final String PROTOCOL;
    public static final String EC2_PROFILE;
    private static final String RESERVED_VALUE;
    /**
     * Records the storage kind; no other method of this class reads the value apart from
     * getStorageType.
     */
    @Override
    public void setStorageType(ObjectstoreClient.DataStoreStorageType storageType) {
        this.storageType = storageType;
    }

    @Override
    public ObjectstoreClient.DataStoreStorageType getStorageType() {
        return storageType;
    }



/**
 * Constructs a Ags S3 V1 file store.
 * @param rootLocation Name of the S3 bucket, optionally followed by '/' and a root path inside the bucket.
 * @param oConnectionInfo the S3 connection settings, may be null.
 */
public AgsS3V1Client(String rootLocation, ObjectStoreConnectionInfo oConnectionInfo) {
    // Splits at the first slash only when it is past position 0. Example: "backups/site1/daily"
    // gives bucket "backups" and rootPath "site1/daily", while "/backups" or "backups" keeps the
    // whole string as the bucket name and leaves rootPath null.
    final int indexOfSlash = rootLocation.indexOf('/');
    if (indexOfSlash > 0) {
        bucketName = rootLocation.substring(0, indexOfSlash);
        rootPath =  rootLocation.substring(indexOfSlash+1);
    } else
        this.bucketName = rootLocation;


    // The cast means any ObjectStoreConnectionInfo that is not an S3ConnectionInfo raises
    // ClassCastException here; a null argument passes the cast and keeps the field defaults,
    // including the default region.
    S3ConnectionInfo obsConnectionInfo = (S3ConnectionInfo) oConnectionInfo;
    if (obsConnectionInfo != null){
        this.region = obsConnectionInfo.getAwsRegion();
        this.endpoint = obsConnectionInfo.getEndpoint();
        this.accessKey = obsConnectionInfo.getAwsAccessKey();
        this.secretKey = obsConnectionInfo.getAwsSecretKey();
        this.protocol = obsConnectionInfo.getProtocol();
    }


    // Both keys must be present to use static credentials; if either is missing, both are ignored
    // and the default provider chain decides.
    if (accessKey != null && secretKey != null) {
        credentials = new BasicAWSCredentials(accessKey, secretKey);
    }
    else {
        try {
            // The provider chain resolves credentials right away, so a host without any configured
            // source fails here rather than on the first request; the failure is rethrown as the
            // unchecked AmazonClientException because the constructor declares no checked
            // exceptions.
            DefaultAWSCredentialsProviderChain defaultAWSCredentialsProviderChain = new DefaultAWSCredentialsProviderChain();
            credentials = defaultAWSCredentialsProviderChain.getCredentials();
        }
        catch (Exception e) {
            throw new AmazonClientException(decode(27716, -1845), e);
        }
    }
}



/**
 * Builds s3Client and fixes region and endpoint; every lazy caller relies on this running before
 * its first request. Any failure inside the try block, including the SDK's unchecked exceptions,
 * reaches the caller wrapped in DataStoreException.
 */
public void initialize() throws DataStoreException {
    // A missing bucket name is rejected before any client is built, so s3Client stays null and a
    // later call will try initialize again.
    if (bucketName == null) {
        throw new DataStoreException(DataStoreLogCode.GENERIC_INVALID_PARAM, decode(27755, -8893));
    }

    try {
        ClientConfiguration config = null;
        // A ClientConfiguration is built only when a protocol was given: a case-insensitive match
        // with one encoded name selects HTTP and any other non-null value selects HTTPS.
        if (protocol != null) {
            config = new ClientConfiguration();
            if (protocol.equalsIgnoreCase(decode(27733, -19358)))
                config.setProtocol(Protocol.HTTP);
            else
                config.setProtocol(Protocol.HTTPS);
        }

        // s3Client is assigned before the region and endpoint are resolved, so from this point on
        // the lazy checks treat the instance as initialized even if the steps below throw.
        if (config != null)
            s3Client = new AmazonS3Client(credentials, config);
        else
            s3Client = new AmazonS3Client(credentials);


        // Derive the region from the bucket location
        if (bucketLocation == null) {
            // doesBucketExist guards the lookup, so for a bucket that does not exist yet
            // bucketLocation stays null and the region from the constructor is kept.
            if (s3Client.doesBucketExist(bucketName))
                bucketLocation = s3Client.getBucketLocation(bucketName);
        }
        // One encoded location value is mapped to a fixed region, a second encoded value leaves
        // the region unchanged, and any other location string is used as the region itself.
        if (bucketLocation != null) {
            if (bucketLocation.equals(decode(27752, 1030)))
                region = decode(27767, -598);
            else if (!bucketLocation.equals(decode(27768, 19652)))
                region = bucketLocation;
        }

        // The endpoints file is looked for in the system etc directory; when that directory is
        // unknown, null is passed and the locator works from the region alone.
        String rootDir = PathFinder.getSysETCDir();
        String endpointsFile = rootDir == null ? null : Paths.get(rootDir, decode(27728, 24175)).toString();
        endpoint = CloudEndpointLocator.getS3EndPoint(endpointsFile, region);
        // Without an endpoint for the region the client cannot be pointed anywhere, so
        // initialization stops with the invalid bucket region code.
        if (endpoint == null) {
            throw new DataStoreException(DataStoreLogCode.DATASTORE_INVALID_BACKUP_BUCKET_REGION);
        }
        else
            s3Client.setEndpoint(endpoint);
    } catch (AmazonServiceException serviceException) {
        // AmazonServiceException is caught before the generic handler so the service error keeps
        // its own wrapping; both branches end in DataStoreException.
        throw new DataStoreException(serviceException);
    } catch (Exception e) {
        throw new DataStoreException(e);
    }
}

@Override
public void close() throws Exception {
    // Shutting the client down and nulling the field lets the instance be reused: the next
    // operation sees s3Client == null and runs initialize again.
    try {
        if (s3Client != null) {
            s3Client.shutdown();
            s3Client = null;
        }
    }
    catch (Exception e) {
        // ignored as best effort
    }
}

@Override
public void changeRootLocation(String newRootLocation) throws DataStoreException {


    // Same split as the constructor, but here rootPath is reset to null when there is no usable
    // slash, so a prefix from the previous location never leaks onto the new bucket.
    final int indexOfSlash = newRootLocation.indexOf('/');
    if (indexOfSlash > 0) {
        bucketName = newRootLocation.substring(0, indexOfSlash);
        rootPath =  newRootLocation.substring(indexOfSlash+1);
    } else {
        this.bucketName = newRootLocation;
        rootPath = null;
    }

    // Switching location also makes sure the new bucket exists, creating it and initializing the
    // client if needed.
    createBucket();
}



/**
 *  <p>
 *  Creates a S3 bucket.
 *  </p>
 *  <p>
 *  Some operations performed by this method can be authenticated and thus need an initialization first.
 *  </p>
 *  @throws DataStoreException If an error occurs.
 */
@Override
public void createBucket() throws DataStoreException {
    // The client is built lazily, then the bucket is created only if missing, so calling this on
    // an existing bucket is harmless apart from the extra requests.
    try {
        if (s3Client == null)
            initialize();
        if (!s3Client.doesBucketExist(bucketName))
            s3Client.createBucket(new CreateBucketRequest(bucketName));
        // The location is read back after creation and only logged; it does not update region or
        // bucketLocation.
        String location = s3Client.getBucketLocation(new GetBucketLocationRequest(bucketName));
        log(decode(27724, 6750)+location);
        // Acceleration is set and then read back so the printed status is what S3 reports, not
        // what was requested.
        if (accelerateEnabled) {
            s3Client.setBucketAccelerateConfiguration(
                    new SetBucketAccelerateConfigurationRequest(bucketName,
                            new BucketAccelerateConfiguration(
                                    BucketAccelerateStatus.Enabled)));

            GetBucketAccelerateConfigurationRequest getBucketAccelerateConfiguration = new GetBucketAccelerateConfigurationRequest(bucketName);
            BucketAccelerateConfiguration accelerateConfiguration =
                    s3Client.getBucketAccelerateConfiguration(getBucketAccelerateConfiguration);
            String status = accelerateConfiguration.getStatus();
            System.out.println(decode(27735, -22969) + bucketName + decode(27759, 14801) + status);
        }
    }
    catch (AmazonServiceException serviceException) {
        // AmazonServiceException is a subclass of AmazonClientException, so it must be caught
        // first; this branch logs the message, HTTP status, error code, error type and request id
        // before wrapping only the error message.
        log(decode(27774, -8172) + serviceException.getMessage() +
                decode(27769, -15050) + serviceException.getStatusCode() +
                decode(27732, 21307) + serviceException.getErrorCode() +
                decode(27721, 8278) + serviceException.getErrorType() +
                decode(27742, -23547) + serviceException.getRequestId()
            );
        // Only the service error message is passed on, so the status code and request id survive
        // in the debug log alone.
        throw new DataStoreException(serviceException.getErrorMessage());
    }
    catch (AmazonClientException clientException) {
        // Client-side failures, such as no network or a bad response, carry no service details, so
        // only their message is logged and wrapped.
        log(decode(27738, -18968) + clientException.getMessage());
        throw new DataStoreException(clientException.getMessage());
    }
}

@Override
public void createBucket(boolean enableVersion, boolean enableLegalHold) throws DataStoreException {
//not implemented.
}

@Override
public String getRegion() {
    return region;
}

@Override
public String getBucketName() {
    return bucketName;
}
/*****************************************
 * Deletes a S3 bucket.
 * @throws DataStoreException If an error occurs.
 ****************************************/
@Override
public void deleteBucket() throws DataStoreException {
    // initialize runs outside the try, so its DataStoreException reaches the caller directly
    // instead of through the handler below.
    log(decode(27750, -93) + bucketName);
    if (s3Client == null)
        initialize();
    try
    {
        // Delete all objects from the bucket.
        log(decode(27771, -25758));
        // S3 returns keys one page at a time; each page's objects are deleted before the next page
        // is requested with listNextBatchOfObjects until isTruncated reports no more.
        ObjectListing objectListing = s3Client.listObjects(bucketName);
        while (true) {
            for (Iterator<?> iterator = objectListing.getObjectSummaries().iterator(); iterator.hasNext(); ) {
                S3ObjectSummary summary = (S3ObjectSummary) iterator.next();
                s3Client.deleteObject(bucketName, summary.getKey());
            }

            // more object_listing to retrieve?
            if (objectListing.isTruncated()) {
                objectListing = s3Client.listNextBatchOfObjects(objectListing);
            } else {
                break;
            }
        }

        // Delete all object versions (required for versioned buckets).
        log(decode(27757, 8614));
        // On a versioned bucket deleting keys only adds delete markers, so every version, markers
        // included, is removed by id, again page by page.
        VersionListing versionList = s3Client.listVersions(
                new ListVersionsRequest().withBucketName(bucketName));
        while (true) {
            for (Iterator<?> iterator = versionList.getVersionSummaries().iterator(); iterator.hasNext(); ) {
                S3VersionSummary vs = (S3VersionSummary) iterator.next();
                s3Client.deleteVersion(bucketName, vs.getKey(), vs.getVersionId());
            }

            if (versionList.isTruncated()) {
                versionList = s3Client.listNextBatchOfVersions(versionList);
            } else {
                break;
            }
        }

        // After all objects and their versions have been deleted, delete the bucket.
        log(decode(27761, 20861));
        // S3 refuses to delete a bucket that still holds objects or versions, which is why both
        // loops above must finish first.
        s3Client.deleteBucket(bucketName);
    }
    catch(AmazonServiceException e)
    {
        // Only service errors are converted; an AmazonClientException from any step propagates to
        // the caller unchanged since it is unchecked.
        log(decode(27741, 3898) + e.getErrorMessage());
        throw new DataStoreException(e.getErrorMessage());
    }
}


/*****************************************
 * Checks for the existence of a bucket.
 * @throws DataStoreException If an error occurs.
 ****************************************/
@Override
public boolean bucketExisted() throws DataStoreException{
    // Used as a guard by most read and write methods, so each of those operations costs one extra
    // request to S3 before its real work.
    if (s3Client == null)
        initialize();
    try {
        return s3Client.doesBucketExist(bucketName);
    } catch (AmazonServiceException serviceException) {
        log(decode(27774, -8172) + serviceException.getMessage() +
                decode(27769, -15050) + serviceException.getStatusCode() +
                decode(27732, 21307) + serviceException.getErrorCode() +
                decode(27721, 8278) + serviceException.getErrorType() +
                decode(27742, -23547) + serviceException.getRequestId()
        );
        throw new DataStoreException(serviceException.getErrorMessage());
    } catch (AmazonClientException clientException) {
        log(decode(27731, -5282) + clientException.getMessage());
        throw new DataStoreException(clientException.getMessage());
    }
}

/****************************************
 * Returns a list of buckets.
 * @throws Exception If cannot create the S3 client.
 * <p>
 * Some operations performed by this method can be authenticated and thus need initialization. This method internally
 * first calls initialize() method if a client has not yet been created (will throw exceptions).
 * </p>
 * @return a list of buckets.
 ****************************************/
public String[] listBuckets() throws Exception {
    // The bucket listing itself is done by S3Utils with the shared client; any exception from
    // initialize or the listing propagates as declared.
    if (s3Client == null)
        initialize();
    return S3Utils.listBuckets(s3Client);
}
/**
 *  Places a legal hold on an object in this bucket.
 *
 *  @param objectName the name of the object
 *  @throw DataStoreException if an error occurs
 */
@Override
public void placeLegalHold(String objectName) throws DataStoreException{
    // Builds the key the same way as the other object methods: root path first, then
    // StorageUtil.normalize, then Unix separators. S3 only accepts legal holds on buckets that
    // have Object Lock enabled, and any failure is reported with the place-legal-hold code and the
    // full object name.
    if (s3Client == null)
        initialize();

    // if a root path is set, append it to the front
    if (rootPath != null && !rootPath.isEmpty())
        objectName = PathFinder.getFullPath(rootPath, objectName);

    objectName = StorageUtil.normalize(objectName);
    String key = PathFinder.asUnixPath(objectName);

    try {
        SetObjectLegalHoldRequest req = new SetObjectLegalHoldRequest()
                .withBucketName(bucketName)
                .withKey(key)
                .withLegalHold(new ObjectLockLegalHold().withStatus(ObjectLockLegalHoldStatus.ON));
        s3Client.setObjectLegalHold(req);
    } catch (Exception e) {
        // Every failure, service or client side, is mapped to one error code that carries the
        // already prefixed and normalized name.
        throw new DataStoreException(DataStoreLogCode.OBJECT_PLACE_LEGAL_HOLD_FAILED, e, objectName);
    }
}

/**
 *  Removes a legal hold from an object in this bucket.
 *
 *  @param objectName the name of the object
 *  @throw DataStoreException if an error occurs
 */
@Override
public void releaseLegalHold(String objectName) throws DataStoreException{
    // Mirror of placeLegalHold that sets the hold status to OFF; failures use the
    // release-legal-hold error code instead.
    if (s3Client == null)
        initialize();

    // if a root path is set, append it to the front
    if (rootPath != null && !rootPath.isEmpty())
        objectName = PathFinder.getFullPath(rootPath, objectName);

    objectName = StorageUtil.normalize(objectName);

    String key = PathFinder.asUnixPath(objectName);

    try {
        SetObjectLegalHoldRequest req = new SetObjectLegalHoldRequest()
                .withBucketName(bucketName)
                .withKey(key)
                .withLegalHold(new ObjectLockLegalHold().withStatus(ObjectLockLegalHoldStatus.OFF));
        s3Client.setObjectLegalHold(req);
    } catch (Exception e) {
        throw new DataStoreException(DataStoreLogCode.OBJECT_RELEASE_LEGAL_HOLD_FAILED, e, objectName);
    }
}

/**
 * Uploads a local file to the bucket at a given relative location.
 * @param sourceLocalFilePath Local file to be uploaded.
 * @param relativeFilePath Relative path of the file to be uploaded.
 * @param standardStorageEnabled not used by this client
 * @param maxRetries not used by this client
 * @throws DataStoreException If an error occurs.
 */
@Override
public void putObject(String sourceLocalFilePath, String relativeFilePath, boolean standardStorageEnabled, int maxRetries) throws DataStoreException {
    // Uploads a local file, creating the bucket first if it is missing, through a TransferManager
    // that may split large files into parallel multipart uploads.
    if (s3Client == null)
        initialize();

    // if a root path is set, append it to the front
    if (rootPath != null && !rootPath.isEmpty())
        relativeFilePath = PathFinder.getFullPath(rootPath, relativeFilePath);
    relativeFilePath = StorageUtil.normalize(relativeFilePath);

    // Writes create a missing bucket, while most reads and deletes throw a container-not-exist
    // error instead.
    if(!bucketExisted())
        createBucket();



    String key = PathFinder.asUnixPath(relativeFilePath);
    // A new TransferManager is built for each call from the stored credentials; it has its own
    // internal S3 client, which does not share s3Client's endpoint setting, hence the explicit
    // setEndpoint below.
    TransferManager tm = new TransferManager(credentials);
    try {
        TransferManagerConfiguration config = tm.getConfiguration();
        if(config == null)
            config = new TransferManagerConfiguration();
        // 5242880 bytes is 5 MiB (5 × 1024 × 1024), the part size used when the manager copies
        // objects in parts.
        config.setMultipartCopyPartSize(5242880L);
        tm.getAmazonS3Client().setEndpoint(endpoint);
        // The division is integer division and Math.round leaves the result unchanged, so 8
        // processors give 4, 7 give 3, and 1 gives 0, which the check below raises to 1.
        long lMulPartUpThreshold = Math.round(Runtime.getRuntime().availableProcessors() / 2);
        if (lMulPartUpThreshold < 1)
            lMulPartUpThreshold = 1;
        config.setMultipartUploadThreshold(lMulPartUpThreshold);
        tm.setConfiguration(config);
        // tm.upload starts the transfer in the background; waitForCompletion below blocks until it
        // finishes or fails.
        Upload myUpload = tm.upload(bucketName, key, new File(sourceLocalFilePath) );
        try {
            // block and wait for the upload to finish
            myUpload.waitForCompletion();
            log(decode(27745, 13366));
        }
        catch (AmazonClientException amazonClientException) {
            log(decode(27737, -5885));
            throw new DataStoreException(amazonClientException);
        }
        catch (InterruptedException e) {
            log(decode(27744, 22898));
            throw new DataStoreException(e);
        }
    }
    finally {
        // shutdownNow releases the manager's thread pool and its internal S3 client on every path,
        // success or failure, so no transfer threads outlive the call.
        if (tm != null)
            try {
                tm.shutdownNow();
            }
            catch (Exception e) {
                //ignore the exception in shutdown as the codes have been completed;
                //and it's only a best effort to clean up the resources.
            }
    }
}


/**
 * Uploads a local file to the bucket at a given relative location.
 * @param sourceLocalFilePath Local file to be uploaded.
 * @param objectName Relative path of the file to be uploaded.
 * @param agsMetadata not used by this client
 * @param agsTags not used by this client
 * @param standardStorageEnabled not used by this client
 * @param maxRetries not used by this client
 * @throws DataStoreException If an error occurs.
 */
@Override
public void putObject(String sourceLocalFilePath, String objectName, Map<String, String> agsMetadata, Map<String, String> agsTags, boolean standardStorageEnabled, int maxRetries) throws DataStoreException {
    // Same steps as the four-argument file upload; the metadata and tag maps are accepted but
    // never sent with the object.
    if (s3Client == null)
        initialize();

    // if a root path is set, append it to the front
    if (rootPath != null && !rootPath.isEmpty())
        objectName = PathFinder.getFullPath(rootPath, objectName);
    objectName = StorageUtil.normalize(objectName);

    if(!bucketExisted())
        createBucket();

    String key = PathFinder.asUnixPath(objectName);
    TransferManager tm = new TransferManager(credentials);
    try {
        TransferManagerConfiguration config = tm.getConfiguration();
        if(config == null)
            config = new TransferManagerConfiguration();
        config.setMultipartCopyPartSize(5242880L);
        tm.getAmazonS3Client().setEndpoint(endpoint);
        long lMulPartUpThreshold = Math.round(Runtime.getRuntime().availableProcessors() / 2);
        if (lMulPartUpThreshold < 1)
            lMulPartUpThreshold = 1;
        config.setMultipartUploadThreshold(lMulPartUpThreshold);
        tm.setConfiguration(config);
        Upload myUpload = tm.upload(bucketName, key, new File(sourceLocalFilePath) );
        try {
            // block and wait for the upload to finish
            myUpload.waitForCompletion();
            log(decode(27745, 13366));
        }
        catch (AmazonClientException amazonClientException) {
            log(decode(27737, -5885));
            throw new DataStoreException(amazonClientException);
        }
        catch (InterruptedException e) {
            log(decode(27744, 22898));
            throw new DataStoreException(e);
        }
    }
    finally {
        if (tm != null)
            try {
                tm.shutdownNow();
            }
            catch (Exception e) {
                //ignore the exception in shutdown as the codes have been completed;
                //and it's only a best effort to clean up the resources.
            }
    }
}

/**
 * writes a byte array to an object at a given relative location in the bucket
 * @param objectName name of the object
 * @param data the byte array to be written
 * @param standardStorageEnabled not used by this client
 * @throws DataStoreException if an error occurs
 */
@Override
public void putObject(byte[] data, String objectName, boolean standardStorageEnabled) throws DataStoreException {
    // Wraps the array in a stream and reuses the stream upload with the exact length, so the
    // multipart setup and bucket creation of that path apply here too.
    try {
        InputStream dataStream = new ByteArrayInputStream(data);
        putObject(dataStream, objectName, (long) data.length, false);
        dataStream.close();
    } catch (Exception e) {
        // Any failure, including DataStoreException from the stream upload, is rewrapped with the
        // object-write code and the name as given by the caller, before root prefixing.
        throw new DataStoreException(DataStoreLogCode.OBJECT_WRITE_FAILED, e, objectName);
    }
}

@Override
public void putObject(byte[] data, String objectName, Map<String, String> agsMetadata, Map<String, String> agsTags, boolean standardStorageEnabled) throws DataStoreException {
//not implemented.
}

/**
 * writes a string to an object at a given relative location in the bucket
 * @param data the string to be written
 * @param fileName the relative location to the bucket
 * @param standardStorageEnabled not used by this client
 * @param maxRetries not used by this client
 * @throws DataStoreException if an error occurs
 */
@Override
public void writeStringToObject(String data, String fileName, boolean standardStorageEnabled, int maxRetries) throws DataStoreException {
    // The name is normalized once here and again after the root path is prepended; the bucket must
    // already exist, unlike the putObject variants that create it.
    fileName = StorageUtil.normalize(fileName);

    if (s3Client == null)
        initialize();

    if (!bucketExisted()) {
        throw new DataStoreException(DataStoreLogCode.STORAGE_STORE_CONTAINER_NOT_EXIST_CLOUD, bucketName);
    }

    // if a root path is set, append it to the front
    if (rootPath != null && !rootPath.isEmpty())
        fileName = PathFinder.getFullPath(rootPath, fileName);

    fileName = StorageUtil.normalize(fileName);

    String key = PathFinder.asUnixPath(fileName);

    try {
        log(decode(27746, -25095));
        // The string is encoded with a named charset so the stored bytes do not depend on the
        // platform default.
        byte[] bytes = data.getBytes(decode(27772, 21769));
        ByteArrayInputStream input = new ByteArrayInputStream(bytes);
        ObjectMetadata mt = new ObjectMetadata();
        // Declaring the exact length lets the SDK stream the bytes without buffering them to work
        // out the size itself.
        mt.setContentLength(bytes.length);
        s3Client.putObject(new PutObjectRequest(bucketName, key, input, mt));
    }
    catch (AmazonServiceException serviceException) {
        log(decode(27774, -8172) + serviceException.getMessage() +
                decode(27769, -15050) + serviceException.getStatusCode() +
                decode(27732, 21307) + serviceException.getErrorCode() +
                decode(27721, 8278) + serviceException.getErrorType() +
                decode(27742, -23547) + serviceException.getRequestId()
        );
        throw new DataStoreException(serviceException.getErrorMessage());
    }
    catch (AmazonClientException clientException) {
        // Client-side failures keep the whole exception as the cause; the generic catch below
        // covers anything else, such as an unsupported charset name, with the file-save code and
        // the key.
        log(decode(27722, 23020));
        throw new DataStoreException(clientException);
    }
    catch (Exception e) {
        throw new DataStoreException(DataStoreLogCode.STORAGE_STORE_FILE_SAVE_FAILED, e, key);
    }

}

/**
 * writes a string to an object at a given relative location in the bucket
 * @param data the string to be written
 * @param fileName the relative location to the bucket
 * @param agsMetadata not used by this client
 * @param agsTags not used by this client
 * @param standardStorageEnabled not used by this client
 * @param maxRetries not used by this client
 * @throws DataStoreException if an error occurs
 */
@Override
public void writeStringToObject(String data, String fileName, Map<String, String> agsMetadata, Map<String, String> agsTags, boolean standardStorageEnabled, int maxRetries) throws DataStoreException {
    // Same flow as the four-argument variant except the name is normalized only after prefixing;
    // metadata and tags are not attached.
    if (s3Client == null)
        initialize();

    if (!bucketExisted()) {
        throw new DataStoreException(DataStoreLogCode.STORAGE_STORE_CONTAINER_NOT_EXIST_CLOUD, bucketName);
    }

    // if a root path is set, append it to the front
    if (rootPath != null && !rootPath.isEmpty())
        fileName = PathFinder.getFullPath(rootPath, fileName);

    fileName = StorageUtil.normalize(fileName);


    String key = PathFinder.asUnixPath(fileName);

    try {
        log(decode(27712, -4564));
        byte[] bytes = data.getBytes(decode(27747, -25269));
        ByteArrayInputStream input = new ByteArrayInputStream(bytes);
        ObjectMetadata mt = new ObjectMetadata();
        mt.setContentLength(bytes.length);
        s3Client.putObject(new PutObjectRequest(bucketName, key, input, mt));
    }
    catch (AmazonServiceException serviceException) {
        log(decode(27774, -8172) + serviceException.getMessage() +
                decode(27769, -15050) + serviceException.getStatusCode() +
                decode(27732, 21307) + serviceException.getErrorCode() +
                decode(27721, 8278) + serviceException.getErrorType() +
                decode(27742, -23547) + serviceException.getRequestId()
        );
        throw new DataStoreException(serviceException.getErrorMessage());
    }
    catch (AmazonClientException clientException) {
        log(decode(27775, 9859));
        throw new DataStoreException(clientException);
    }
    catch (Exception e) {
        throw new DataStoreException(DataStoreLogCode.STORAGE_STORE_FILE_SAVE_FAILED, e, key);
    }

}

@Override
public void putObject(InputStream source, String objectName, Long size, Map<String, String> agsMetadata, Map<String, String> agsTags, boolean standardStorageEnabled) throws DataStoreException {
//not implemented.
}

/**
 *  Writes a stream to an object in a bucket of the S3.
 *
 * @param source the stream to be written
 * @param objectName object name
 * @param size object size, may be null
 * @param standardStorageEnabled not used by this client
 * @throws DataStoreException if an error occurs
 */
@Override
public void putObject(InputStream source, String objectName, Long size, boolean standardStorageEnabled) throws DataStoreException {
    // Uploads an arbitrary stream through a TransferManager; the caller keeps ownership of source,
    // which is read but never closed here.
    if (s3Client == null)
        initialize();
    // if a root path is set, append it to the front
    if (rootPath != null && !rootPath.isEmpty())
        objectName = PathFinder.getFullPath(rootPath, objectName);

    objectName = StorageUtil.normalize(objectName);
    if(!bucketExisted())
        createBucket();

    String key = PathFinder.asUnixPath(objectName);
    TransferManager tm = new TransferManager(credentials);
    try {
        TransferManagerConfiguration config = tm.getConfiguration();
        if(config == null)
            config = new TransferManagerConfiguration();

        config.setMultipartCopyPartSize(5242880L);
        tm.getAmazonS3Client().setEndpoint(endpoint);
        long lMulPartUpThreshold = Math.round(Runtime.getRuntime().availableProcessors() / 2);
        if (lMulPartUpThreshold < 1)
            lMulPartUpThreshold = 1;
        config.setMultipartUploadThreshold(lMulPartUpThreshold);
        tm.setConfiguration(config);

        try {
            // With size null no metadata is passed, so the upload carries no declared content
            // length; with a size, that value is declared as the content length.
            ObjectMetadata metadata = null;
            if (size != null) {
                metadata = new ObjectMetadata();
                metadata.setContentLength(size);
            }
            Upload myUpload = tm.upload(bucketName, key, source, metadata);
            myUpload.waitForCompletion();
            log(decode(27727, -14115));
        }
        catch (AmazonClientException amazonClientException) {
            log(decode(27737, -5885));
            throw new DataStoreException(amazonClientException);
        }
        catch (InterruptedException e) {
            log(decode(27754, 7506));
            throw new DataStoreException(e);
        }
    }
    finally {
        if (tm != null)
            try {
                tm.shutdownNow();
            }
            catch (Exception e) {
                //ignore the exception in shutdown as the codes have been completed;
                //and it's only a best effort to clean up the resources.
            }
    }
}

@Override
public void createFolder(String folderName) throws DataStoreException {
//not implemented.
}

/**
 *  Downloads an object from the S3.
 *  @param relativeFilePath Object name to be downloaded.
 *  @param targetLocalFilePath Path the object will be downloaded to.
 *  @throws DataStoreException If an error occurs.
 */
@Override
public void getObject(String relativeFilePath, String targetLocalFilePath) throws DataStoreException{
    // Downloads one object to a local file; the bucket must exist, and the key is converted to
    // Unix separators after normalizing.
    if (s3Client == null)
        initialize();

    // if a root path is set, append it to the front
    if (rootPath != null && !rootPath.isEmpty())
        relativeFilePath = PathFinder.getFullPath(rootPath, relativeFilePath);
    relativeFilePath = StorageUtil.normalize(relativeFilePath);

    if (!bucketExisted()) {
        throw new DataStoreException(DataStoreLogCode.STORAGE_STORE_CONTAINER_NOT_EXIST_CLOUD, bucketName);
    }

    relativeFilePath = PathFinder.asUnixPath(relativeFilePath);
    TransferManager tm = new TransferManager(credentials);
    try {
        TransferManagerConfiguration configuration = tm.getConfiguration();
        if(configuration == null)
            configuration = new TransferManagerConfiguration();
        configuration.setMultipartCopyPartSize(5242880L);
        // The download path sets the multipart threshold to the full processor count, unlike the
        // uploads, which use half of it with a minimum of 1.
        configuration.setMultipartUploadThreshold(Runtime.getRuntime().availableProcessors());
        tm.setConfiguration(configuration);
        tm.getAmazonS3Client().setEndpoint(endpoint);
        // The download runs in the background into targetLocalFilePath; waitForCompletion below
        // blocks the caller until it ends.
        Download download = tm.download(new GetObjectRequest(bucketName, relativeFilePath), new File(targetLocalFilePath));
        try {
            // block and wait for the download to finish
            download.waitForCompletion();
            log(decode(27773, -8254));
        }
        catch (AmazonClientException amazonClientException) {
            log(decode(27720, 5358));
            throw new DataStoreException(amazonClientException);

        }
        catch (InterruptedException e) {
            log(decode(27725, 29438));
            throw new DataStoreException(e);
        }
    }
    finally {
        if (tm != null)
            try {
                tm.shutdownNow();
            }
            catch (Exception e) {
                //ignore the exception in shutdown as the codes have been completed;
                //and it's only a best effort to clean up the resources.
            }
    }
}

/**
 *  Downloads an object from the S3.
 *  @param objectName Object name to be downloaded.
 *  @throws DataStoreException If an error occurs.
 *  @return the input stream
 */
@Override
public InputStream getObjectAsInputStream(String objectName) throws DataStoreException{
    // Returns the live content stream of the object rather than copying it, so no bytes are read
    // here.
    if(s3Client == null)
        initialize();

    // if a root path is set, append it to the front
    if (rootPath != null && !rootPath.isEmpty())
        objectName = PathFinder.getFullPath(rootPath, objectName);
    objectName = StorageUtil.normalize(objectName);

    if (!bucketExisted()) {
        throw new DataStoreException(DataStoreLogCode.STORAGE_STORE_CONTAINER_NOT_EXIST_CLOUD, bucketName);
    }

    String key = PathFinder.asUnixPath(objectName);
    try {
        S3Object object = s3Client.getObject(new GetObjectRequest(bucketName, key));
        // The returned stream holds the HTTP connection open until the caller closes it, so every
        // caller must close it even when it reads only part of the data.
        return object != null ? object.getObjectContent() : null;
    }
    catch (AmazonServiceException serviceException) {
        log(decode(27774, -8172) + serviceException.getMessage() +
                decode(27769, -15050) + serviceException.getStatusCode() +
                decode(27732, 21307) + serviceException.getErrorCode() +
                decode(27721, 8278) + serviceException.getErrorType() +
                decode(27742, -23547) + serviceException.getRequestId()
        );
        throw new DataStoreException(serviceException.getErrorMessage());
    }
    catch (AmazonClientException clientException) {
        log(decode(27713, -12905));
        throw new DataStoreException(clientException);
    }
}

/**
 *  Downloads an object from the S3.
 *  @param fileName Object name to be downloaded.
 *  @throws DataStoreException If an error occurs.
 *  @return the byte array
 */
@Override
public byte[] getObjectAsBytes(String fileName) throws DataStoreException{
    // Reads a whole object into memory; unlike most methods the bucket check happens before the
    // name is prefixed and normalized, which makes no difference to the key used.
    if (s3Client == null)
        initialize();

    if (!bucketExisted()) {
        throw new DataStoreException(DataStoreLogCode.STORAGE_STORE_CONTAINER_NOT_EXIST_CLOUD, bucketName);
    }

    // if a root path is set, append it to the front
    if (rootPath != null && !rootPath.isEmpty())
        fileName = PathFinder.getFullPath(rootPath, fileName);

    fileName = StorageUtil.normalize(fileName);


    String key = PathFinder.asUnixPath(fileName);
    try
    {
        log(decode(27729, -6249));
        S3Object object = s3Client.getObject(new GetObjectRequest(bucketName, key));
        if (object == null)
            return null;
        else {
            ObjectMetadata metadata = object.getObjectMetadata();
            // The array is sized from the Content-Length reported by S3, so a zero-length object
            // gives an empty array without any read.
            byte[] bytes = new byte[(int)metadata.getContentLength()];
            try (InputStream content = object.getObjectContent()) {
                // a single read may return fewer bytes than requested
                int offset = 0;
                int count;
                // A single read may stop short, so reading continues at offset until the array is
                // full or read returns 0 or -1. Example: length 10, first read 6 bytes, second
                // read 4, offset reaches 10 and the loop ends; if the stream ends early, the
                // unfilled tail stays zero.
                while (offset < bytes.length && (count = content.read(bytes, offset, bytes.length - offset)) > 0)
                    offset += count;
            }
            return bytes;
        }
    }
    catch (AmazonServiceException serviceException) {
        log(decode(27774, -8172) + serviceException.getMessage() +
                decode(27769, -15050) + serviceException.getStatusCode() +
                decode(27732, 21307) + serviceException.getErrorCode() +
                decode(27721, 8278) + serviceException.getErrorType() +
                decode(27742, -23547) + serviceException.getRequestId()
        );
        throw new DataStoreException(serviceException.getErrorMessage());
    }
    catch (AmazonClientException clientException) {
        log(decode(27765, 11860));
        throw new DataStoreException(clientException);
    }
    catch (Exception e) {
        throw new DataStoreException(
                DataStoreLogCode.STORAGE_STORE_FILE_RETRIEVE_FAILED, e,
                key);
    }

}

/**
 *  Downloads an object from the S3.
 *  @param objectName Object name to be downloaded.
 *  @throws DataStoreException If an error occurs.
 *  @return the string out
 */
@Override
public String getObjectAsString(String objectName) throws DataStoreException{
    // Reads the whole object into a String; the bucket must exist, and a null S3Object yields
    // null.
    if (s3Client == null)
        initialize();

    if (!bucketExisted()) {
        throw new DataStoreException(DataStoreLogCode.STORAGE_STORE_CONTAINER_NOT_EXIST_CLOUD, bucketName);
    }

    // if a root path is set, append it to the front
    if (rootPath != null && !rootPath.isEmpty())
        objectName = PathFinder.getFullPath(rootPath, objectName);

    objectName = StorageUtil.normalize(objectName);

    String key = PathFinder.asUnixPath(objectName);
    BufferedReader reader = null;
    try
    {
        log(decode(27758, 25077));
        S3Object object = s3Client.getObject(new GetObjectRequest(bucketName, key));
        if (object != null) {
            // InputStreamReader without a charset decodes with the platform default, so the result
            // depends on the host's default encoding.
            reader = new BufferedReader(new InputStreamReader(object.getObjectContent()));
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[8192];
            int count;
            // Copies in 8192-character chunks until read returns -1, so content of any length is
            // appended in order.
            while ((count = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, count);
            }
            return sb.toString();
        }
        else
            return null;


    }
    catch (AmazonServiceException serviceException) {
        log(decode(27751, 24936) + serviceException.getMessage() +
                decode(27748, -21106) + serviceException.getStatusCode() +
                decode(27717, 20030) + serviceException.getErrorCode() +
                decode(27766, -13280) + serviceException.getErrorType() +
                decode(27760, 27945) + serviceException.getRequestId()
        );
        throw new DataStoreException(serviceException.getErrorMessage());
    }
    catch (AmazonClientException clientException) {
        log(decode(27763, 23421));
        throw new DataStoreException(clientException);
    }
    catch (Exception e) {
        throw new DataStoreException(
                DataStoreLogCode.STORAGE_STORE_FILE_RETRIEVE_FAILED, e,
                key);
    }
    finally {

        // Closing the reader also closes the object stream and frees its HTTP connection; a close
        // failure is ignored because the content has already been read or the call has already
        // failed.
        if (reader != null)
            try {
                reader.close();
            }
            catch (Exception e) {
                //ignore the exception in shutdown as the codes have been completed;
                //and it's only a best effort to clean up the resources.
            }
    }
}

/**
 * gets the metadata of an object
 * @param objectName names of the object
 * @return the metadata as a map
 */
@Override
public Map<String, String> getObjectMetadata(String objectName) throws DataStoreException{
    // Issues a metadata (HEAD) request and returns only the user-defined metadata map, not system
    // headers such as size or type.
    if (s3Client == null)
        initialize();

    // if a root path is set, append it to the front
    if (rootPath != null && !rootPath.isEmpty())
        objectName = PathFinder.getFullPath(rootPath, objectName);
    objectName = StorageUtil.normalize(objectName);

    if (!bucketExisted()) {
        throw new DataStoreException(DataStoreLogCode.STORAGE_STORE_CONTAINER_NOT_EXIST_CLOUD, bucketName);
    }

    String key = PathFinder.asUnixPath(objectName);

    try {
        return s3Client.getObjectMetadata(bucketName, key).getUserMetadata();
    }
    catch (Exception e)
    {
        // Any failure, including a missing object, is reported with the object-read code and the
        // prefixed, normalized name.
        throw new DataStoreException(DataStoreLogCode.OBJECT_READ_FAILED, objectName, e);
    }
}



/**
 * gets the tag collection of an object
 * @param objectName names of the object
 * @return the tags as a map
 */
@Override
public Map<String, String> getObjectTags(String objectName) throws DataStoreException{
    // Fetches the object's tag set and copies it into a new HashMap; an object without tags gives
    // an empty map.
    if (s3Client == null)
        initialize();

    // if a root path is set, append it to the front
    if (rootPath != null && !rootPath.isEmpty())
        objectName = PathFinder.getFullPath(rootPath, objectName);
    objectName = StorageUtil.normalize(objectName);

    if (!bucketExisted()) {
        throw new DataStoreException(DataStoreLogCode.STORAGE_STORE_CONTAINER_NOT_EXIST_CLOUD, bucketName);
    }

    String key = PathFinder.asUnixPath(objectName);

    try {
        GetObjectTaggingRequest getTaggingRequest = new GetObjectTaggingRequest(bucketName, key);
        GetObjectTaggingResult  getTagsResult = s3Client.getObjectTagging(getTaggingRequest);
        List<Tag> tagList = getTagsResult.getTagSet();
        Map<String, String> tags = new HashMap<String, String>();
        // Each tag becomes one map entry keyed by tag key; if a key appeared twice, the later
        // value would overwrite the earlier one.
        for (Tag tag : tagList) {
            tags.put(tag.getKey(), tag.getValue());
        }
        return tags;
    }
    catch (Exception e)
    {
        throw new DataStoreException(DataStoreLogCode.OBJECT_READ_FAILED, e, objectName);
    }
}


/**
 * gets the creation time of an object
 * @param objectName names of the object
 * @return always -1, not supported by this client
 */
@Override
public long getObjectCreationTime(String objectName) throws Exception {
//not implemented.
return -1;
}

/**
 * lists the objects at a given relative location in the bucket
 * @param targetPath the relative location in the bucket
 * @return a list of objects and subfolders in the target location
 */
@Override
public List<String>  listObjects(String targetPath) throws DataStoreException{
    // Lists keys under a prefix; the returned names are full bucket keys including any root path,
    // not names relative to the target.
    if (s3Client == null)
        initialize();

    if (!bucketExisted()) {
        throw new DataStoreException(DataStoreLogCode.STORAGE_STORE_CONTAINER_NOT_EXIST_CLOUD, bucketName);
    }


    // if a root path is set, append it to the front
    if (rootPath != null && !rootPath.isEmpty())
        targetPath = PathFinder.getFullPath(rootPath, targetPath);

    // A null or empty target with no root path leaves the prefix empty or null, so the listing
    // covers the whole bucket.
    if (targetPath != null && !targetPath.isEmpty())
        targetPath = StorageUtil.normalize(targetPath);


    try
    {
        // The same request object is reused for every page, only gaining a continuation token each
        // time.
        ListObjectsV2Request request = new ListObjectsV2Request().withBucketName(bucketName).withPrefix(targetPath).withDelimiter("");
        ListObjectsV2Result result = s3Client.listObjectsV2(request);
        if (result == null) {
            return null;
        }
        List<String> subFolders = new ArrayList<String>(result.getCommonPrefixes());
        List<S3ObjectSummary> files = new ArrayList<S3ObjectSummary>(result.getObjectSummaries());
        // a listing returns at most one page of keys; the continuation token fetches the next
        while (result.isTruncated()) {
            // Each follow-up call passes the token from the previous page; the loop ends when S3
            // reports the result is no longer truncated.
            result = s3Client.listObjectsV2(request.withContinuationToken(result.getNextContinuationToken()));
            subFolders.addAll(result.getCommonPrefixes());
            files.addAll(result.getObjectSummaries());
        }
        // Object keys come first in the returned list, followed by any common prefixes.
        List<String> fullList = new ArrayList<String>();
        for (S3ObjectSummary file : files)
        {
            fullList.add(file.getKey());
        }

        fullList.addAll(subFolders);
        return fullList;
    }
    catch (AmazonServiceException serviceException) {
        log(decode(27774, -8172) + serviceException.getMessage() +
                decode(27769, -15050) + serviceException.getStatusCode() +
                decode(27732, 21307) + serviceException.getErrorCode() +
                decode(27721, 8278) + serviceException.getErrorType() +
                decode(27742, -23547) + serviceException.getRequestId()
        );
        throw new DataStoreException(serviceException.getErrorMessage());
    }
    catch (AmazonClientException clientException) {
        log(decode(27734, 15914));
        throw new DataStoreException(clientException);
    }
}

/**
 *  Lists all objects in a bucket of the S3, recursively.
 *  @param targetPath Path of objects to be listed.
 *  @throws DataStoreException If an error occurs.
 *  @return a list of objects
 */
@Override
public List<String> listAllObjects(String targetPath) throws DataStoreException{
    // Lists every key under the target path, recursively; with a root path and an empty target the
    // whole root path is listed.
    if (s3Client == null)
        initialize();

    if(!bucketExisted())
        throw new DataStoreException(DataStoreLogCode.STORAGE_STORE_CONTAINER_NOT_EXIST_CLOUD, bucketName);

    // if a root path is set, append it to the front
    if (rootPath != null && !rootPath.isEmpty()) {
        // The empty check keeps PathFinder.getFullPath from being given an empty target; the root
        // path alone then serves as the prefix.
        if (targetPath == null || targetPath.isEmpty())
            targetPath = rootPath;
        else
            targetPath = PathFinder.getFullPath(rootPath, targetPath);
    }

    if (targetPath != null && !targetPath.isEmpty())
        targetPath = StorageUtil.normalize(targetPath);

    try
    {
        ListObjectsV2Result result;
        // With no prefix at all the whole bucket is listed; otherwise only keys starting with
        // targetPath.
        if (targetPath == null || targetPath.isEmpty())
            result=s3Client.listObjectsV2(bucketName);
        else
            result=s3Client.listObjectsV2(bucketName, targetPath);
        if(result==null) {
            return null;
        }
        // The first page is handed to S3Storage.allObjectSummaries together with the prefix, and
        // its returned summaries are mapped to full keys.
        List<S3ObjectSummary> objectSummaries = S3Storage.allObjectSummaries(s3Client, bucketName, result, targetPath);
        List<String> objsList = new ArrayList<String>();
        for (Iterator<?> iterator = objectSummaries.iterator(); iterator.hasNext();) {
            S3ObjectSummary summary = (S3ObjectSummary) iterator.next();
            objsList.add(summary.getKey());
        }
        return objsList;
    }
    catch (AmazonServiceException serviceException) {
        log(decode(27774, -8172) + serviceException.getMessage() +
                decode(27769, -15050) + serviceException.getStatusCode() +
                decode(27732, 21307) + serviceException.getErrorCode() +
                decode(27721, 8278) + serviceException.getErrorType() +
                decode(27742, -23547) + serviceException.getRequestId()
        );
        throw new DataStoreException(serviceException.getErrorMessage());
    }
    catch (AmazonClientException clientException) {
        log(decode(27734, 15914));
        throw new DataStoreException(clientException);
    }
}

/**
 *  check if an object exists.
 *  @param objectKey Object name to be checked.
 *  @throws DataStoreException If an error occurs.
 *  @return true if the object exists; false if not
 */
@Override
public boolean objectExist(String objectKey) throws DataStoreException {
    // Checks existence with a metadata (HEAD) request; the bucket must exist, otherwise
    // DataStoreException is thrown instead of false.
    if (s3Client == null)
        initialize();

    if (!bucketExisted())
        throw new DataStoreException(DataStoreLogCode.STORAGE_STORE_CONTAINER_NOT_EXIST_CLOUD, bucketName);

    // if a root path is set, append it to the front
    if (rootPath != null && !rootPath.isEmpty())
        objectKey = PathFinder.getFullPath(rootPath, objectKey);
    // The normalized name is used directly as the key here, without the Unix-separator conversion
    // most other methods apply.
    objectKey = StorageUtil.normalize(objectKey);
    try {
        s3Client.getObjectMetadata(bucketName, objectKey);
        return true;
    } catch (AmazonS3Exception e) {
        // 404 (not found), 403 (forbidden) and 301 (bucket in another region) all count as absent,
        // so a permission problem also reads as false.
        if (e.getStatusCode() == 404 || e.getStatusCode() == 403 || e.getStatusCode()==301) {
            return false;
        } else {
            // Any other S3 status is rethrown as the unchecked AmazonS3Exception, not wrapped in
            // DataStoreException.
            throw e;
        }
    }
}

/**
 *  Deletes an object.
 *  @param objectName Object name to be deleted.
 *  @throws DataStoreException If an error occurs.
 */
@Override
public void deleteObject(String objectName) throws DataStoreException{
    // Deletes one key; S3 reports success for a key that does not exist, so deleting a missing
    // object does not fail.
    if (s3Client == null)
        initialize();

    if (!bucketExisted()) {
        throw new DataStoreException(DataStoreLogCode.STORAGE_STORE_CONTAINER_NOT_EXIST_CLOUD, bucketName);
    }

    // if a root path is set, append it to the front
    if (rootPath != null && !rootPath.isEmpty())
        objectName = PathFinder.getFullPath(rootPath, objectName);
    objectName = StorageUtil.normalize(objectName);

    try
    {
        // The normalized name is used as the key without the Unix-separator conversion.
        s3Client.deleteObject(new DeleteObjectRequest(bucketName, objectName));
    }
    catch (AmazonServiceException serviceException) {
        log(decode(27774, -8172) + serviceException.getMessage() +
                decode(27769, -15050) + serviceException.getStatusCode() +
                decode(27732, 21307) + serviceException.getErrorCode() +
                decode(27721, 8278) + serviceException.getErrorType() +
                decode(27742, -23547) + serviceException.getRequestId()
        );
        throw new DataStoreException(serviceException.getErrorMessage());
    }
    catch (AmazonClientException clientException) {
        log(decode(27719, -32607));
        throw new DataStoreException(clientException);
    }
}

/**
 *  Deletes the objects under a directory.
 *  @param targetPath Directory the objects will be deleted from.
 *  @throws DataStoreException If an error occurs.
 */
@Override
public void deleteDir(String targetPath) throws DataStoreException{
    // Deletes every object whose key starts with the target path, one delete request per object.
    if (s3Client == null)
        initialize();

    if (!bucketExisted()) {
        throw new DataStoreException(DataStoreLogCode.STORAGE_STORE_CONTAINER_NOT_EXIST_CLOUD, bucketName);
    }

    // if a root path is set, append it to the front
    if (rootPath != null && !rootPath.isEmpty()) {
        if(targetPath == null || targetPath.isEmpty())
            targetPath = rootPath;
        else
            targetPath = PathFinder.getFullPath(rootPath, targetPath);
    }

    // Only null is skipped here, so an empty target is also passed through StorageUtil.normalize.
    if (targetPath != null)
        targetPath = StorageUtil.normalize(targetPath);

    try
    {
        ListObjectsV2Result result;
        // With no root path and an empty target this lists, and the loop below deletes, every
        // object in the bucket.
        if (targetPath == null || targetPath.isEmpty())
            result=s3Client.listObjectsV2(bucketName);
        else
            result=s3Client.listObjectsV2(bucketName, targetPath);

        List<S3ObjectSummary> objectSummaries = S3Storage.allObjectSummaries(s3Client, bucketName, result, targetPath);
        for(Iterator<S3ObjectSummary> iterator = objectSummaries.iterator();iterator.hasNext();)
        {
            S3ObjectSummary summary = iterator.next();
            // Objects are deleted one at a time; if one delete fails, the objects already removed
            // stay removed and the rest remain.
            s3Client.deleteObject(bucketName, summary.getKey());
        }
    }
    catch (AmazonServiceException serviceException) {
        log(decode(27774, -8172) + serviceException.getMessage() +
                decode(27769, -15050) + serviceException.getStatusCode() +
                decode(27732, 21307) + serviceException.getErrorCode() +
                decode(27721, 8278) + serviceException.getErrorType() +
                decode(27742, -23547) + serviceException.getRequestId()
        );
        throw new DataStoreException(serviceException.getErrorMessage());
    }
    catch (AmazonClientException clientException) {
        log(decode(27743, 8803));
        throw new DataStoreException(clientException);
    }

}

@Override
public void deleteObjects(String subDir, int retention, String retentionUnit, boolean deleteAll) throws DataStoreException{
//not implemented.
}

/**
 * moves (a.k.a renames) an object to a new location
 * @param oldPath old path to the object
 * @param newPath new path to the object
 * @throws DataStoreException if an error occurs
 */
@Override
public void moveObject(String oldPath, String newPath) throws DataStoreException{
    // A move is a server-side copy followed by a delete within the same bucket; both paths are
    // prefixed and normalized the same way.
    if (s3Client == null)
        initialize();
    if (!bucketExisted()) {
        throw new DataStoreException(DataStoreLogCode.STORAGE_STORE_CONTAINER_NOT_EXIST_CLOUD, bucketName);
    }

    // if a root path is set, append it to the front
    if (rootPath != null && !rootPath.isEmpty()) {
        oldPath = PathFinder.getFullPath(rootPath, oldPath);
        newPath = PathFinder.getFullPath(rootPath, newPath);
    }
    oldPath = StorageUtil.normalize(oldPath);
    newPath = StorageUtil.normalize(newPath);


    try
    {
        // The two steps are not atomic: if the delete fails after a successful copy, the object
        // exists at both paths.
        s3Client.copyObject(bucketName, oldPath, bucketName, newPath);
        s3Client.deleteObject(bucketName, oldPath);
    }
    catch (AmazonServiceException serviceException) {
        log(decode(27774, -8172) + serviceException.getMessage() +
                decode(27769, -15050) + serviceException.getStatusCode() +
                decode(27732, 21307) + serviceException.getErrorCode() +
                decode(27721, 8278) + serviceException.getErrorType() +
                decode(27742, -23547) + serviceException.getRequestId()
        );
        throw new DataStoreException(serviceException.getErrorMessage());
    }
    catch (AmazonClientException clientException) {
        log(decode(27762, 14841));
        throw new DataStoreException(clientException);
    }
}


/**
 * copies and object to a new location
 * @param sourcePath old path to the object
 * @param destPath new path to the object
 * @throws DataStoreException if an error occurs
 */
@Override
public void copyObject(String sourcePath, String destPath) throws DataStoreException {
    // Server-side copy within the bucket; the source stays in place and an existing object at
    // destPath is overwritten.
    if (s3Client == null)
        initialize();
    if (!bucketExisted()) {
        throw new DataStoreException(DataStoreLogCode.STORAGE_STORE_CONTAINER_NOT_EXIST_CLOUD, bucketName);
    }

    // if a root path is set, append it to the front
    if (rootPath != null && !rootPath.isEmpty()) {
        sourcePath = PathFinder.getFullPath(rootPath, sourcePath);
        destPath = PathFinder.getFullPath(rootPath, destPath);
    }
    sourcePath = StorageUtil.normalize(sourcePath);
    destPath = StorageUtil.normalize(destPath);


    try
    {
        s3Client.copyObject(bucketName, sourcePath, bucketName, destPath);
    }
    catch (AmazonServiceException serviceException) {
        log(decode(27774, -8172) + serviceException.getMessage() +
                decode(27769, -15050) + serviceException.getStatusCode() +
                decode(27732, 21307) + serviceException.getErrorCode() +
                decode(27721, 8278) + serviceException.getErrorType() +
                decode(27742, -23547) + serviceException.getRequestId()
        );
        throw new DataStoreException(serviceException.getErrorMessage());
    }
    catch (AmazonClientException clientException) {
        log(decode(27762, 14841));
        throw new DataStoreException(clientException);
    }
}

/**
 * moves (a.k.a renames) a directory to a new location, recursively
 * @param oldDir old path to the directory
 * @param newDir new path to the directory
 * @throws DataStoreException if an error occurs
 */
@Override
public void moveDir(String oldDir, String newDir) throws DataStoreException{
    // Moves every object under oldDir by rewriting the start of each key and calling moveObject;
    // there is no bucket check here, but each moveObject call makes one.
    if (s3Client == null)
        initialize();

    // if a root path is set, append it to the front
    if (rootPath != null && !rootPath.isEmpty()) {
        oldDir = PathFinder.getFullPath(rootPath, oldDir);
        newDir = PathFinder.getFullPath(rootPath, newDir);
    }
    oldDir = StorageUtil.normalize(oldDir);
    newDir = StorageUtil.normalize(newDir);


    try
    {
        ListObjectsV2Result objects;
        // An empty oldDir lists the whole bucket, so every object is moved under newDir.
        if (oldDir == null || oldDir.isEmpty())
            objects = s3Client.listObjectsV2(bucketName);
        else
            objects = s3Client.listObjectsV2(bucketName, oldDir);
        if(objects == null) {
            return;
        }
        // All summaries are collected before any move starts, so objects created by the moves are
        // not listed again.
        List<S3ObjectSummary> objectSummaries = S3Storage.allObjectSummaries(s3Client, bucketName, objects, oldDir);
        for (Iterator<?> iterator = objectSummaries.iterator(); iterator.hasNext();) {
            S3ObjectSummary summary = (S3ObjectSummary) iterator.next();
            // Example: rootPath "r", oldDir "r/a", newDir "r/b" and key "r/a/x.txt"; replaceFirst
            // gives "r/b/x.txt", and removing rootPath.length() + 1 = 2 characters passes
            // "a/x.txt" and "b/x.txt" to moveObject, which puts "r" back in front.
            String oName = summary.getKey();
            String newKey = null;
            // With an empty oldDir the new key is newDir joined straight onto the old key and
            // normalized; otherwise Pattern.quote and Matcher.quoteReplacement keep regex
            // characters in either directory name literal.
            if (oldDir == null || oldDir.isEmpty())
                newKey = StorageUtil.normalize(newDir + "" + oName);
            else
                newKey = oName.replaceFirst(Pattern.quote(oldDir), Matcher.quoteReplacement(newDir));
            // the listed keys and newDir carry the root path already, and moveObject puts it in front
            if (rootPath != null && !rootPath.isEmpty())
                moveObject(oName.substring(rootPath.length() + 1), newKey.substring(rootPath.length() + 1));
            else
                moveObject(oName, newKey);
        }
    }
    catch (AmazonServiceException serviceException) {
        log(decode(27774, -8172) + serviceException.getMessage() +
                decode(27769, -15050) + serviceException.getStatusCode() +
                decode(27732, 21307) + serviceException.getErrorCode() +
                decode(27721, 8278) + serviceException.getErrorType() +
                decode(27742, -23547) + serviceException.getRequestId()
        );
        throw new DataStoreException(serviceException.getErrorMessage());
    }
    catch (AmazonClientException clientException) {
        log(decode(27734, 15914));
        throw new DataStoreException(clientException);
    }
}

/**
 * Put a local folder to the S3 bucket at a given relative location.
 * @param sourceFolderPath Local folder to be uploaded.
 * @param targetFolderName Destination folder.
 * @throws DataStoreException If an error occurs.
 */
@Override
public void putFolder(String sourceFolderPath, String targetFolderName) throws DataStoreException {
    // Uploads a local folder tree under the target prefix, creating the bucket if it is missing.
    if (s3Client == null)
        initialize();

    // if a root path is set, append it to the front
    if (rootPath != null && !rootPath.isEmpty())
        targetFolderName = PathFinder.getFullPath(rootPath, targetFolderName);
    targetFolderName = StorageUtil.normalize(targetFolderName);

    if(!bucketExisted())
        createBucket();


    String key = PathFinder.asUnixPath(targetFolderName);
    TransferManager tm = new TransferManager(credentials);
    try {
        TransferManagerConfiguration config = tm.getConfiguration();
        if(config == null)
            config = new TransferManagerConfiguration();
        config.setMultipartCopyPartSize(5242880L);
        tm.getAmazonS3Client().setEndpoint(endpoint);
        long lMulPartUpThreshold = Math.round(Runtime.getRuntime().availableProcessors() / 2);
        if (lMulPartUpThreshold < 1)
            lMulPartUpThreshold = 1;
        config.setMultipartUploadThreshold(lMulPartUpThreshold);
        tm.setConfiguration(config);
        // The final true includes subdirectories, so nested files keep their relative paths
        // beneath the key prefix.
        MultipleFileUpload myUpload = tm.uploadDirectory(bucketName, key, new File(sourceFolderPath), true);
        try {
            // block and wait for the upload to finish
            myUpload.waitForCompletion();
            log(decode(27745, 13366));
        }
        catch (AmazonClientException amazonClientException) {
            log(decode(27764, 9258));
            throw new DataStoreException(amazonClientException);
        }
        catch (InterruptedException e) {
            log(decode(27730, -4865));
            throw new DataStoreException(e);
        }
    }
    finally {
        if (tm != null)
            try {
                tm.shutdownNow();
            }
            catch (Exception e) {
                //ignore the exception in shutdown as the codes have been completed;
                //and it's only a best effort to clean up the resources.
            }
    }
}



/**
 * Get an S3 folder to a local location.
 * @param blobFolderName S3 folder to be downloaded.
 * @param targetLocalFilePath Destination folder.
 * @throws DataStoreException If error occurs.
 */
@Override
public void getFolder(String blobFolderName, String targetLocalFilePath) throws DataStoreException {
    // Downloads every object under a folder to local disk and then moves the result so it appears
    // under the requested folder name rather than under the full key.
    if (s3Client == null)
        initialize();

    // blobFolderName is kept unchanged for the local layout fix below, while key gets the root
    // path and normalization.
    String key = blobFolderName;
    // if a root path is set, append it to the front
    if (rootPath != null && !rootPath.isEmpty())
        key = PathFinder.getFullPath(rootPath, blobFolderName);
    key = StorageUtil.normalize(key);


    if (!bucketExisted()) {
        throw new DataStoreException(DataStoreLogCode.STORAGE_STORE_CONTAINER_NOT_EXIST_CLOUD, bucketName);
    }

    key = PathFinder.asUnixPath(key);
    TransferManager tm = new TransferManager(credentials);
    try {
        TransferManagerConfiguration configuration = tm.getConfiguration();
        if(configuration == null)
            configuration = new TransferManagerConfiguration();
        configuration.setMultipartCopyPartSize(5242880L);
        configuration.setMultipartUploadThreshold(Runtime.getRuntime().availableProcessors());
        tm.setConfiguration(configuration);
        tm.getAmazonS3Client().setEndpoint(endpoint);
        // downloadDirectory recreates the full key path under the target, so with a root path the
        // files first land below a folder named after the root path.
        MultipleFileDownload download = tm.downloadDirectory(bucketName, key, new File(targetLocalFilePath));
        try {
            // block and wait for the download to finish
            download.waitForCompletion();

            // the download keeps the root path; move the folder up to the requested location
            final String fullPath = PathFinder.getFullPath(targetLocalFilePath, key);
            // Nothing is moved when the downloaded folder is missing or when the key already
            // starts with the requested name, which is the usual case without a root path.
            if (!new File(fullPath).exists() || key.startsWith(blobFolderName)) {
                return; //nothing to fix.
            }

            // The destination folder is created first so the move has an existing parent to fill.
            final String destFolder = PathFinder.getFullPath(targetLocalFilePath, blobFolderName);
            if (!new File(destFolder).exists())
                new File(destFolder).mkdirs();

            final String destFullPath = PathFinder.getFullPath(targetLocalFilePath, blobFolderName);
            try {
                // FileUtil.moveDir relocates the downloaded tree from the full key path to
                // targetLocalFilePath/blobFolderName; its failure is wrapped in
                // DataStoreException.
                FileUtil.moveDir(fullPath, destFullPath, true);
            } catch (Exception e) {
                throw new DataStoreException(e);
            }
        }
        catch (AmazonClientException amazonClientException) {
            log(decode(27726, -4458));
            throw new DataStoreException(amazonClientException);
        }
        catch (InterruptedException e) {
            log(decode(27718, -13876));
            throw new DataStoreException(e);
        }
    }
    finally {
        if (tm != null)
            try {
                tm.shutdownNow();
            }
            catch (Exception e) {
                //ignore the exception in shutdown as the codes have been completed;
                //and it's only a best effort to clean up the resources.
            }
    }
}

/**
 * gets the content size of an object
 * @param objectName the name of the object
 * @throws Exception if an error occurs
 */
@Override
public long getObjectSize(String objectName) throws Exception {
    // Returns the Content-Length from a metadata request; SDK exceptions, such as a missing
    // object, propagate unwrapped because the method declares Exception.
    if (s3Client == null)
        initialize();
    // if a root path is set, append it to the front
    if (rootPath != null && !rootPath.isEmpty())
        objectName = PathFinder.getFullPath(rootPath, objectName);
    objectName = StorageUtil.normalize(objectName);


    if (!bucketExisted()) {
        throw new DataStoreException(DataStoreLogCode.STORAGE_STORE_CONTAINER_NOT_EXIST_CLOUD, bucketName);
    }

    // The normalized name is used directly as the key, without the Unix-separator conversion.
    GetObjectMetadataRequest getObjectMetadataRequest = new GetObjectMetadataRequest(bucketName, objectName);
    ObjectMetadata metaData = s3Client.getObjectMetadata(getObjectMetadataRequest);

    return metaData.getContentLength();
}


/**
 * Lifecycle expiry by key prefix is delegated to S3Utils with the shared client and bucket;
 * initialize runs first if needed.
 */
public void setBucketLifeCycleOnPrefixes(String[] prefixes, int expirationInDays, boolean appending) throws Exception {
    if (s3Client == null)
        initialize();
    S3Utils.setBucketLifeCycleOnPrefixes(s3Client, bucketName, prefixes, expirationInDays, appending);
}

/**
 * Same delegation for expiry rules matched by object tags.
 */
public void setBucketLifeCycleOnTags(Map<String, String> tags, int expirationInDays, boolean appending) throws Exception {
    if (s3Client == null)
        initialize();

    S3Utils.setBucketLifeCycleOnTags(s3Client, bucketName, tags, expirationInDays, appending);

}

/**
 * Same delegation for a rule that matches one prefix together with one tag.
 */
public void setBucketLifeCycleOnPrefixAndTag(String prefix, Map.Entry<String, String> tag, int expirationInDays, boolean appending) throws Exception {
    if (s3Client == null)
        initialize();

    S3Utils.setBucketLifeCycleOnPrefixAndTag(s3Client, bucketName, prefix, tag, expirationInDays, appending);
}

/**
 * Returns the bucket's current lifecycle configuration as fetched by S3Utils.
 */
public  BucketLifecycleConfiguration getBucketLifeCycleConfiguration() throws Exception {
    if (s3Client == null)
        initialize();


    return S3Utils.getBucketLifeCycleConfiguration(s3Client, bucketName);
}

/**
 * Delegates removal of the bucket's lifecycle rules to S3Utils.
 */
public void cleanBucketLifeCircleConfiguration() throws Exception {
    if (s3Client == null)
        initialize();

    S3Utils.cleanBucketLifeCircleConfiguration(s3Client, bucketName);
}

/**
 * Sends every message at debug level, so most failure details logged by the catch blocks appear
 * only when debug logging is on.
 */
private void log(String message) {
    if (logger != null)
        logger.debug(message);
    else
        System.out.println(message);

}

/**
 * Pool of 62 encoded strings built by the static initializer and indexed by the slot that decode
 * computes.
 */
private static final String[] encodedStrings;

/**
 * Parallel cache of decoded strings, one per pool slot; a null entry means that slot has not been
 * decoded yet.
 */
private static final String[] decodedCache;

static {
    // unpack the packed tables into the encoded string pool
    final String[] packedTables = {"", ""};
    // Each packed table starts with a chunk of the given length; every later chunk's length is
    // stored as the single character just before it.
    final int[] firstLengths = {5, 25};
    final int[] tableKeys = {101, 52};
    // Seven masks used in turn by character position, combined with the table's own key, to unmask
    // each character.
    final int[] charMasks = {74, 51, 1, 48, 20, 80, 6};
    String[] pool = new String[62];
    int count = 0;
    // Walks each table chunk by chunk, unmasking every character with tableKeys[t] ^ charMasks[j %
    // 7] and appending the interned result to the pool in order.
    for (int t = 0; t < packedTables.length; t++) {
        String packed = packedTables[t];
        int chunkLength = firstLengths[t];
        int pos = 0;
        while (true) {
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++)
                chars[j] ^= tableKeys[t] ^ charMasks[j % 7];
            pool[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos >= packed.length())
                break;
            // The character after a chunk gives the next chunk's length and is skipped; the loop
            // stops once pos reaches the end of the table.
            chunkLength = packed.charAt(pos++);
        }
    }
    encodedStrings = pool;
    decodedCache = new String[62];
    // These assignments must come after the pool and cache are set, because decode reads both;
    // placed earlier, decode would dereference null arrays.
    ENDPOINTS_FILE_NAME = decode(27749, 17278);
    AWS_SECRET_ACCESS_KEY = decode(27739, 16785);
    RESERVED_VALUE = decode(27753, -9746);
    AWS_ACCESS_KEY_ID = decode(27736, -30430);
    EC2_PROFILE = decode(27723, -14347);
    AWS_REGION = decode(27756, -25409);
    PROTOCOL = decode(27770, -23572);
}

/**
 * Returns the string for a slot, expanding it once and caching it. A per-character key stream is
 * built from the key argument and a seed chosen by the first encoded character, and the same
 * string is returned by every later call for that slot.
 */
private static String decode(final int id, final int key) {
    // The id is XORed with 27772 and masked to 16 bits to give the pool slot, so ids near 27772
    // select small slot numbers.
    int slot = (id ^ 27772) & 65535;
    if (decodedCache[slot] == null) {
        char[] val = encodedStrings[slot].toCharArray();
        int seed;
        // The low byte of the first encoded character picks the seed from a fixed 256-entry table;
        // values 0 to 254 are listed and 255 falls to the default.
        switch (val[0] & 255) {
            case 0:
                seed = 72;
                break;
            case 1:
                seed = 247;
                break;
            case 2:
                seed = 27;
                break;
            case 3:
                seed = 24;
                break;
            case 4:
                seed = 130;
                break;
            case 5:
                seed = 45;
                break;
            case 6:
                seed = 103;
                break;
            case 7:
                seed = 122;
                break;
            case 8:
                seed = 240;
                break;
            case 9:
                seed = 6;
                break;
            case 10:
                seed = 170;
                break;
            case 11:
                seed = 221;
                break;
            case 12:
                seed = 145;
                break;
            case 13:
                seed = 111;
                break;
            case 14:
                seed = 166;
                break;
            case 15:
                seed = 208;
                break;
            case 16:
                seed = 46;
                break;
            case 17:
                seed = 22;
                break;
            case 18:
                seed = 98;
                break;
            case 19:
                seed = 115;
                break;
            case 20:
                seed = 217;
                break;
            case 21:
                seed = 77;
                break;
            case 22:
                seed = 58;
                break;
            case 23:
                seed = 140;
                break;
            case 24:
                seed = 236;
                break;
            case 25:
                seed = 174;
                break;
            case 26:
                seed = 250;
                break;
            case 27:
                seed = 128;
                break;
            case 28:
                seed = 206;
                break;
            case 29:
                seed = 82;
                break;
            case 30:
                seed = 53;
                break;
            case 31:
                seed = 16;
                break;
            case 32:
                seed = 106;
                break;
            case 33:
                seed = 2;
                break;
            case 34:
                seed = 135;
                break;
            case 35:
                seed = 193;
                break;
            case 36:
                seed = 185;
                break;
            case 37:
                seed = 218;
                break;
            case 38:
                seed = 123;
                break;
            case 39:
                seed = 17;
                break;
            case 40:
                seed = 117;
                break;
            case 41:
                seed = 129;
                break;
            case 42:
                seed = 151;
                break;
            case 43:
                seed = 29;
                break;
            case 44:
                seed = 119;
                break;
            case 45:
                seed = 62;
                break;
            case 46:
                seed = 242;
                break;
            case 47:
                seed = 0;
                break;
            case 48:
                seed = 139;
                break;
            case 49:
                seed = 25;
                break;
            case 50:
                seed = 86;
                break;
            case 51:
                seed = 14;
                break;
            case 52:
                seed = 253;
                break;
            case 53:
                seed = 15;
                break;
            case 54:
                seed = 33;
                break;
            case 55:
                seed = 187;
                break;
            case 56:
                seed = 161;
                break;
            case 57:
                seed = 189;
                break;
            case 58:
                seed = 202;
                break;
            case 59:
                seed = 23;
                break;
            case 60:
                seed = 235;
                break;
            case 61:
                seed = 114;
                break;
            case 62:
                seed = 214;
                break;
            case 63:
                seed = 34;
                break;
            case 64:
                seed = 215;
                break;
            case 65:
                seed = 228;
                break;
            case 66:
                seed = 168;
                break;
            case 67:
                seed = 125;
                break;
            case 68:
                seed = 56;
                break;
            case 69:
                seed = 137;
                break;
            case 70:
                seed = 224;
                break;
            case 71:
                seed = 154;
                break;
            case 72:
                seed = 138;
                break;
            case 73:
                seed = 19;
                break;
            case 74:
                seed = 102;
                break;
            case 75:
                seed = 61;
                break;
            case 76:
                seed = 203;
                break;
            case 77:
                seed = 60;
                break;
            case 78:
                seed = 232;
                break;
            case 79:
                seed = 246;
                break;
            case 80:
                seed = 249;
                break;
            case 81:
                seed = 105;
                break;
            case 82:
                seed = 51;
                break;
            case 83:
                seed = 204;
                break;
            case 84:
                seed = 4;
                break;
            case 85:
                seed = 212;
                break;
            case 86:
                seed = 226;
                break;
            case 87:
                seed = 65;
                break;
            case 88:
                seed = 80;
                break;
            case 89:
                seed = 167;
                break;
            case 90:
                seed = 84;
                break;
            case 91:
                seed = 50;
                break;
            case 92:
                seed = 109;
                break;
            case 93:
                seed = 81;
                break;
            case 94:
                seed = 108;
                break;
            case 95:
                seed = 141;
                break;
            case 96:
                seed = 143;
                break;
            case 97:
                seed = 190;
                break;
            case 98:
                seed = 160;
                break;
            case 99:
                seed = 38;
                break;
            case 100:
                seed = 207;
                break;
            case 101:
                seed = 44;
                break;
            case 102:
                seed = 97;
                break;
            case 103:
                seed = 21;
                break;
            case 104:
                seed = 13;
                break;
            case 105:
                seed = 179;
                break;
            case 106:
                seed = 195;
                break;
            case 107:
                seed = 210;
                break;
            case 108:
                seed = 164;
                break;
            case 109:
                seed = 64;
                break;
            case 110:
                seed = 11;
                break;
            case 111:
                seed = 231;
                break;
            case 112:
                seed = 222;
                break;
            case 113:
                seed = 237;
                break;
            case 114:
                seed = 153;
                break;
            case 115:
                seed = 198;
                break;
            case 116:
                seed = 255;
                break;
            case 117:
                seed = 71;
                break;
            case 118:
                seed = 94;
                break;
            case 119:
                seed = 112;
                break;
            case 120:
                seed = 248;
                break;
            case 121:
                seed = 254;
                break;
            case 122:
                seed = 183;
                break;
            case 123:
                seed = 7;
                break;
            case 124:
                seed = 180;
                break;
            case 125:
                seed = 188;
                break;
            case 126:
                seed = 70;
                break;
            case 127:
                seed = 87;
                break;
            case 128:
                seed = 244;
                break;
            case 129:
                seed = 75;
                break;
            case 130:
                seed = 148;
                break;
            case 131:
                seed = 124;
                break;
            case 132:
                seed = 59;
                break;
            case 133:
                seed = 10;
                break;
            case 134:
                seed = 101;
                break;
            case 135:
                seed = 67;
                break;
            case 136:
                seed = 230;
                break;
            case 137:
                seed = 90;
                break;
            case 138:
                seed = 191;
                break;
            case 139:
                seed = 8;
                break;
            case 140:
                seed = 92;
                break;
            case 141:
                seed = 39;
                break;
            case 142:
                seed = 40;
                break;
            case 143:
                seed = 159;
                break;
            case 144:
                seed = 127;
                break;
            case 145:
                seed = 126;
                break;
            case 146:
                seed = 9;
                break;
            case 147:
                seed = 251;
                break;
            case 148:
                seed = 120;
                break;
            case 149:
                seed = 104;
                break;
            case 150:
                seed = 132;
                break;
            case 151:
                seed = 157;
                break;
            case 152:
                seed = 89;
                break;
            case 153:
                seed = 196;
                break;
            case 154:
                seed = 177;
                break;
            case 155:
                seed = 239;
                break;
            case 156:
                seed = 144;
                break;
            case 157:
                seed = 55;
                break;
            case 158:
                seed = 35;
                break;
            case 159:
                seed = 158;
                break;
            case 160:
                seed = 233;
                break;
            case 161:
                seed = 142;
                break;
            case 162:
                seed = 91;
                break;
            case 163:
                seed = 41;
                break;
            case 164:
                seed = 229;
                break;
            case 165:
                seed = 85;
                break;
            case 166:
                seed = 186;
                break;
            case 167:
                seed = 220;
                break;
            case 168:
                seed = 162;
                break;
            case 169:
                seed = 3;
                break;
            case 170:
                seed = 47;
                break;
            case 171:
                seed = 171;
                break;
            case 172:
                seed = 131;
                break;
            case 173:
                seed = 165;
                break;
            case 174:
                seed = 12;
                break;
            case 175:
                seed = 73;
                break;
            case 176:
                seed = 223;
                break;
            case 177:
                seed = 37;
                break;
            case 178:
                seed = 245;
                break;
            case 179:
                seed = 213;
                break;
            case 180:
                seed = 192;
                break;
            case 181:
                seed = 30;
                break;
            case 182:
                seed = 241;
                break;
            case 183:
                seed = 121;
                break;
            case 184:
                seed = 227;
                break;
            case 185:
                seed = 26;
                break;
            case 186:
                seed = 18;
                break;
            case 187:
                seed = 156;
                break;
            case 188:
                seed = 201;
                break;
            case 189:
                seed = 113;
                break;
            case 190:
                seed = 88;
                break;
            case 191:
                seed = 118;
                break;
            case 192:
                seed = 200;
                break;
            case 193:
                seed = 133;
                break;
            case 194:
                seed = 68;
                break;
            case 195:
                seed = 234;
                break;
            case 196:
                seed = 20;
                break;
            case 197:
                seed = 79;
                break;
            case 198:
                seed = 243;
                break;
            case 199:
                seed = 197;
                break;
            case 200:
                seed = 216;
                break;
            case 201:
                seed = 219;
                break;
            case 202:
                seed = 74;
                break;
            case 203:
                seed = 57;
                break;
            case 204:
                seed = 49;
                break;
            case 205:
                seed = 76;
                break;
            case 206:
                seed = 32;
                break;
            case 207:
                seed = 252;
                break;
            case 208:
                seed = 116;
                break;
            case 209:
                seed = 194;
                break;
            case 210:
                seed = 184;
                break;
            case 211:
                seed = 182;
                break;
            case 212:
                seed = 155;
                break;
            case 213:
                seed = 100;
                break;
            case 214:
                seed = 152;
                break;
            case 215:
                seed = 169;
                break;
            case 216:
                seed = 63;
                break;
            case 217:
                seed = 5;
                break;
            case 218:
                seed = 36;
                break;
            case 219:
                seed = 54;
                break;
            case 220:
                seed = 146;
                break;
            case 221:
                seed = 176;
                break;
            case 222:
                seed = 78;
                break;
            case 223:
                seed = 178;
                break;
            case 224:
                seed = 95;
                break;
            case 225:
                seed = 211;
                break;
            case 226:
                seed = 66;
                break;
            case 227:
                seed = 136;
                break;
            case 228:
                seed = 52;
                break;
            case 229:
                seed = 175;
                break;
            case 230:
                seed = 149;
                break;
            case 231:
                seed = 205;
                break;
            case 232:
                seed = 1;
                break;
            case 233:
                seed = 172;
                break;
            case 234:
                seed = 48;
                break;
            case 235:
                seed = 28;
                break;
            case 236:
                seed = 96;
                break;
            case 237:
                seed = 209;
                break;
            case 238:
                seed = 42;
                break;
            case 239:
                seed = 181;
                break;
            case 240:
                seed = 150;
                break;
            case 241:
                seed = 83;
                break;
            case 242:
                seed = 69;
                break;
            case 243:
                seed = 199;
                break;
            case 244:
                seed = 43;
                break;
            case 245:
                seed = 173;
                break;
            case 246:
                seed = 238;
                break;
            case 247:
                seed = 147;
                break;
            case 248:
                seed = 163;
                break;
            case 249:
                seed = 110;
                break;
            case 250:
                seed = 225;
                break;
            case 251:
                seed = 99;
                break;
            case 252:
                seed = 31;
                break;
            case 253:
                seed = 93;
                break;
            case 254:
                seed = 134;
                break;
            default:
                seed = 107;
                break;
        }
        // k1 is the low byte of key minus the seed, wrapped into 0..255. Example: key 0x1234 and
        // seed 60 give 52 - 60 = -8, which becomes 248.
        int k1 = (key & 255) - seed;
        if (k1 < 0)
            k1 += 256;
        // k2 is the second byte of key minus the seed, wrapped the same way. Example: key 0x1234
        // and seed 60 give 18 - 60 = -42, which becomes 214.
        int k2 = ((key & 65535) >>> 8) - seed;
        if (k2 < 0)
            k2 += 256;
        // Even positions use k1 and odd positions use k2, so the two keys advance independently
        // over alternating characters.
        for (int j = 0; j < val.length; j++) {
            if (j % 2 == 0) {
                val[j] ^= k1;
                // After each character the key is rotated right by 3 within 8 bits and mixed with
                // the decoded character, so each output depends on all earlier ones of the same
                // parity. Example: k1 = 1 rotates to 32.
                k1 = (k1 >>> 3 | k1 << 5) & 255;
                k1 = (k1 ^ val[j]) & 255;
            } else {
                val[j] ^= k2;
                k2 = (k2 >>> 3 | k2 << 5) & 255;
                k2 = (k2 ^ val[j]) & 255;
            }
        }
        // The decoded string is interned and stored, so later calls for the same slot skip the
        // work and return the identical String instance.
        decodedCache[slot] = new String(val).intern();
    }
    return decodedCache[slot];
}
}
