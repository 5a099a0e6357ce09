/*
 * Implements the DataStoreStorage contract on an Amazon S3 bucket, turning each folder and file
 * path into an object key under an optional folder prefix. The constructor splits the container
 * string and picks credentials. initialize builds the S3 client, works out the bucket's region and
 * sets the endpoint found for that region. Every operation calls initialize while the client is
 * null, and close clears the client so the next call builds a new one. Single-object reads,
 * writes, copies, deletes and listings use the shared client; folder and file transfers each build
 * a short-lived TransferManager aimed at the same endpoint. Paged listings are gathered by
 * allObjectSummaries, most SDK failures are logged and rethrown as DataStoreException, and a
 * static string array read through getStrings moves several methods onto other branches while it
 * is non-null.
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
import com.amazonaws.services.s3.model.CreateBucketRequest;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.GetBucketAccelerateConfigurationRequest;
import com.amazonaws.services.s3.model.GetBucketLocationRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.ListVersionsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.S3VersionSummary;
import com.amazonaws.services.s3.model.SetBucketAccelerateConfigurationRequest;
import com.amazonaws.services.s3.model.VersionListing;
import com.amazonaws.services.s3.transfer.Download;
import com.amazonaws.services.s3.transfer.MultipleFileDownload;
import com.amazonaws.services.s3.transfer.MultipleFileUpload;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerConfiguration;
import com.amazonaws.services.s3.transfer.Upload;
import com.esri.arcgis.datastore.common.DataStoreException;
import com.esri.arcgis.datastore.common.DataStoreLogCode;
import com.esri.arcgis.datastore.model.logging.DataStoreLogHelper;
import com.esri.arcgis.datastore.model.storage.DataStoreStorage;
import com.esri.arcgis.datastore.model.storage.StorageUtil;
import com.esri.arcgis.datastore.util.FileUtil;
import com.esri.arcgis.datastore.util.PathFinder;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.util.CloudEndpointLocator;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each instance holds the connection state for one bucket: name, prefix, credentials, client,
 * region and endpoint. The static string tables and the array behind getStrings are shared by all
 * instances.
 */
public class S3Storage implements DataStoreStorage {
  /**
   * These public constants get their values at the end of the static initializer, after
   * encodedStrings and decodedStrings exist, because decode reads both arrays.
   */
  public static final String ENDPOINTS_FILE_NAME;
  private static final String UNUSED_TEXT;
  public static final String AWS_REGION;
  public static final String AWS_ACCESS_KEY_ID;
  public static final String AWS_SECRET_ACCESS_KEY;
  public static final String PROTOCOL;
  public static final String EC2_PROFILE;
  /**
   * Both keys come from the constructor's props, and null means the property was absent. Only a
   * present pair becomes fixed credentials; otherwise the default provider chain supplies them.
   */
  private String secretKey = null;
  private String accessKeyId = null;
  /**
   * initialize compares this ignoring case. Null leaves the client on the SDK's default
   * configuration, and any non-null value builds a ClientConfiguration set to HTTP or HTTPS.
   */
  private String protocol = null;
  private Boolean accelerate = false;
  /**
   * This is the region used until initialize finds a bucket location. It is also kept when the
   * location matches the first text compared in initialize.
   */
  private String region = decode(26009, 26991);
  /**
   * Taken from props, or asked from S3 in initialize when the bucket already exists. It stays null
   * for a bucket that has not been created yet.
   */
  private String location = null;
  /**
   * Set by initialize from the region. The TransferManager clients in the transfer methods are
   * aimed at it too, so it must be resolved before they run, and the lazy initialize call at the
   * top of each method makes sure of that.
   */
  private String endpoint = null;
  /**
   * The bucket name, which is the part of the constructor's container string before its first
   * slash.
   */
  String containerName = null;
  /**
   * The text after the first slash of the container string, or null. Most path arguments are
   * joined under it before they become keys.
   */
  String folderPrefix = null;
  /**
   * Shared by the main client and by every TransferManager the transfer methods create.
   */
  AWSCredentials credentials = null;
  /**
   * Null before initialize and after close. Each operation tests it and calls initialize, so the
   * client is created on first use.
   */
  private AmazonS3 s3Client = null;
  /**
   * log falls back to standard output when this logger is null.
   */
  private Logger logger = DataStoreLogHelper.getAdminLogger();
  // shared state set through setStrings; when it is non-null the methods take their alternate paths
  private static String[] stateStrings;
  /**
   * Filled once by the static initializer, and decode indexes it by key.
   */
  private static final String[] encodedStrings;
  /**
   * A cache that runs parallel to encodedStrings: an entry is filled on the first decode of its
   * index and reused after that.
   */
  private static final String[] decodedStrings;
  
  /**
   * Splits the container string at its first slash, so "backups/site1/daily" gives bucket
   * "backups" and folder prefix "site1/daily". With no slash, or a slash at position 0, the whole
   * string is the bucket name, so "/x" stays "/x". The string must not be null, because indexOf is
   * called on it. Null props leave location, keys and protocol all null.
   */
  public S3Storage(String containerName, JSONObject props) {
    String[] flags = getStrings();
    int index = containerName.indexOf('/');
    if (index > 0) {
      this.containerName = containerName.substring(0, index);
      this.folderPrefix = containerName.substring(index + 1);
      if (flags != null)
        this.containerName = containerName;
    } else {
      this.containerName = containerName;
    }
    if (props != null) {
      // A missing location keeps the field null, so initialize asks S3 for it later.
      String location = props.optString(decode(26016, -20328), null);
      if (location != null)
        this.location = location; 
      this.accessKeyId = props.optString(decode(25990, -20925), null);
      this.secretKey = props.optString(decode(26024, 16829), null);
      this.protocol = props.optString(decode(26015, 15712), null);
    } 
    // Explicit keys are used only when both are present. A key id without a secret falls back to
    // the default chain.
    if (this.accessKeyId != null && this.secretKey != null && flags == null) {
      this.credentials = new BasicAWSCredentials(this.accessKeyId, this.secretKey);
    } else {
      try {
        // The SDK's default chain looks through its standard sources, such as environment
        // variables, system properties and profile files. If none gives credentials, the
        // constructor fails with an unchecked AmazonClientException that wraps the cause.
        DefaultAWSCredentialsProviderChain provider = new DefaultAWSCredentialsProviderChain();
        this.credentials = provider.getCredentials();
      } catch (Exception e) {
        throw new AmazonClientException(decode(26004, -10057), e);
      } 
    } 
    if (DataStoreException.c())
      setStrings(new String[4]);
  }
  
  /**
   * Builds the client and resolves region and endpoint; it must complete before any S3 request is
   * sent. A missing bucket name throws GENERIC_INVALID_PARAM before any work starts. After that,
   * SDK errors and other exceptions are wrapped in DataStoreException.
   */
  public void initialize() throws DataStoreException {
    String[] flags = getStrings();
    if (this.containerName == null)
      throw new DataStoreException(DataStoreLogCode.GENERIC_INVALID_PARAM, decode(25992, -9555)); 
    try {
      ClientConfiguration config = null;
      // Without a protocol no ClientConfiguration is built, and the client falls back to the SDK
      // defaults.
      if (this.protocol != null) {
        config = new ClientConfiguration();
        // Only the one name compared here selects HTTP. Every other non-null value, including a
        // misspelled one, gives HTTPS.
        if (this.protocol.equalsIgnoreCase(decode(26022, 13440)) && flags == null) {
          config.setProtocol(Protocol.HTTP);
        } else {
          config.setProtocol(Protocol.HTTPS);
        } 
      } 
      if (config != null && flags == null) {
        this.s3Client = new AmazonS3Client(this.credentials, config);
      } else {
        this.s3Client = new AmazonS3Client(this.credentials);
      } 
      // The location is only asked for a bucket that exists. For a bucket that is not created yet
      // it stays null and the default region is kept.
      if (this.location == null && this.s3Client.doesBucketExist(this.containerName))
        this.location = this.s3Client.getBucketLocation(this.containerName); 
      // There are three outcomes. No location, or the first compared value, keeps the current
      // region. The second compared value is replaced by a fixed region text, and any other
      // location becomes the region itself.
      if (this.location != null && 
        !this.location.equals(decode(25991, 28224)))
        if (this.location.equals(decode(26001, 3846)) && flags == null) {
          this.region = decode(26000, -7920);
        } else {
          this.region = this.location;
        }  
      String endPointFile = null;
      // The endpoint file sits in the system etc directory. When that directory is unknown, a null
      // file path is passed to the locator.
      String etcDir = PathFinder.getSysETCDir();
      if (etcDir != null) {
        Path p = Paths.get(etcDir, decode(26046, -27424));
        endPointFile = p.toString();
      } 
      // The lookup uses the final region, so any change to the region handling above also changes
      // the endpoint that every request and transfer goes to.
      this.endpoint = CloudEndpointLocator.getS3EndPoint(endPointFile, this.region);
      if (this.endpoint == null)
        throw new DataStoreException(DataStoreLogCode.DATASTORE_INVALID_BACKUP_BUCKET_REGION); 
      // From here on requests go to this endpoint rather than the one the SDK would pick by
      // itself.
      this.s3Client.setEndpoint(this.endpoint);
    } catch (AmazonServiceException e) {
      throw new DataStoreException(e);
    } catch (Exception e) {
      throw new DataStoreException(e);
    } 
  }
  
  /**
   * Shuts the client down and clears the field, so a later operation builds a new one through
   * initialize. It does nothing when there is no client, and errors from shutdown are ignored.
   */
  public void close() {
    if (this.s3Client != null)
      try {
        this.s3Client.shutdown();
        this.s3Client = null;
      } catch (Exception exception) {} 
  }
  
  /**
   * Returns the default region until initialize has run, and after that the region derived from
   * the bucket location.
   */
  public String getRegion() {
    return this.region;
  }
  
  public String getContainerName() {
    return this.containerName;
  }
  
  /**
   * Creates the bucket if it is missing, then logs its location. Service errors keep only their
   * error message in the rethrown exception, and client-side errors keep only their message.
   */
  public void createContainer() throws DataStoreException {
    try {
      if (this.s3Client == null)
        initialize(); 
      try {
        // Checking first means an existing bucket is left as it is, so calling this twice has the
        // same effect as calling it once.
        if (!this.s3Client.doesBucketExist(this.containerName))
          this.s3Client.createBucket(new CreateBucketRequest(this.containerName)); 
      } catch (Exception e) {
        // Rethrows the exception unchanged, so the outer catch blocks still sort it as a service
        // or client failure.
        throw e;
      } 
      // The location is asked for again even for a new bucket. The result is only logged and does
      // not update the location or region fields.
      String location = this.s3Client.getBucketLocation(new GetBucketLocationRequest(this.containerName));
      log(decode(26039, 9183) + location);
      // Runs only when accelerate is true. It enables transfer acceleration, reads the status back
      // and prints it to standard output.
      if (this.accelerate) {
        this.s3Client.setBucketAccelerateConfiguration(new SetBucketAccelerateConfigurationRequest(this.containerName, new BucketAccelerateConfiguration(BucketAccelerateStatus.Enabled)));
        GetBucketAccelerateConfigurationRequest getBucketAccelerateConfigurationRequest = new GetBucketAccelerateConfigurationRequest(this.containerName);
        BucketAccelerateConfiguration accelerateConfiguration = this.s3Client.getBucketAccelerateConfiguration(getBucketAccelerateConfigurationRequest);
        String status = accelerateConfiguration.getStatus();
        System.out.println(decode(26027, -21525) + this.containerName + decode(26007, -20838) + status);
      } 
    } catch (AmazonServiceException ase) {
      // The log line holds message, HTTP status, error code, error type and request id, but the
      // rethrown exception carries only the service's error message.
      log(decode(26003, 5894) + ase.getMessage() + decode(26029, -17780) + ase.getStatusCode() + decode(25987, 2185)
          + ase.getErrorCode() + decode(26013, 12261) + ase.getErrorType() + decode(26026, -4473) + ase.getRequestId());
      throw new DataStoreException(ase.getErrorMessage());
    } catch (AmazonClientException ace) {
      log(decode(26023, -18164) + ace
          .getMessage());
      throw new DataStoreException(ace.getMessage());
    } 
  }
  
  /**
   * Initializes if needed and asks S3 whether the bucket exists. Most other operations call this
   * before their own request, which costs one extra round trip each time.
   */
  public boolean containerExisted() throws DataStoreException {
    try {
      if (this.s3Client == null)
        initialize(); 
      return this.s3Client.doesBucketExist(this.containerName);
    } catch (AmazonServiceException ase) {
      log(decode(26003, 5894) + ase.getMessage() + decode(26029, -17780) + ase.getStatusCode() + decode(25987, 2185)
          + ase.getErrorCode() + decode(26013, 12261) + ase.getErrorType() + decode(26026, -4473) + ase.getRequestId());
      throw new DataStoreException(ase.getErrorMessage());
    } catch (AmazonClientException ace) {
      log(decode(26021, 14933) + ace
          .getMessage());
      throw new DataStoreException(ace.getMessage());
    } 
  }
  
  /**
   * S3 will not delete a bucket that still holds objects. So every current object is deleted page
   * by page, then every version and delete marker, and only then the bucket itself.
   */
  public void deleteContainer() throws DataStoreException {
    log(decode(25993, 26423) + this.containerName);
    try {
      String[] flags = getStrings();
      if (this.s3Client == null)
        initialize(); 
      try {
        log(decode(25986, -29202));
        // listObjects returns one page. isTruncated tells whether listNextBatchOfObjects has to
        // fetch another one.
        ObjectListing objectListing = this.s3Client.listObjects(this.containerName);
        do {
          for (S3ObjectSummary objectSummary : objectListing.getObjectSummaries()) {
            this.s3Client.deleteObject(this.containerName, objectSummary.getKey()); 
            if (flags != null) {
              DataStoreException.b(DataStoreException.c());
              break;
            }
          }
          if (!objectListing.isTruncated())
            break; 
          objectListing = this.s3Client.listNextBatchOfObjects(objectListing);
        } while (flags == null);
        log(decode(26008, -28952));
        // A versioned bucket keeps old versions and delete markers after its current objects are
        // deleted. The bucket cannot be removed until these are gone as well.
        VersionListing versionList = this.s3Client.listVersions((new ListVersionsRequest()).withBucketName(this.containerName));
        do {
          for (S3VersionSummary vs : versionList.getVersionSummaries()) {
            this.s3Client.deleteVersion(this.containerName, vs.getKey(), vs.getVersionId()); 
            if (flags != null)
              break;
          }
          if (!versionList.isTruncated())
            break; 
          versionList = this.s3Client.listNextBatchOfVersions(versionList);
        } while (flags == null);
        log(decode(26044, 29265));
        this.s3Client.deleteBucket(this.containerName);
      } catch (AmazonServiceException ase) {
        log(decode(25985, -19703) + ase.getErrorMessage());
        throw new DataStoreException(ase.getErrorMessage());
      } 
    } catch (Throwable throwable) {
      throw throwable;
    } 
  }
  
  /**
   * Does nothing, because S3 has no real folders: a folder appears once a key under its prefix is
   * written.
   */
  public void createFolder(String folderName) throws DataStoreException {}
  
  /**
   * Uploads a local directory tree, subdirectories included, under the key prefix for
   * targetFolderName. The bucket is created first if it is missing; getFolder, by contrast, treats
   * a missing bucket as an error.
   */
  public void putFolder(String sourceFolderPath, String targetFolderName) throws DataStoreException {
    try {
      if (this.s3Client == null)
        initialize(); 
      if (this.folderPrefix != null && !this.folderPrefix.isEmpty())
        targetFolderName = PathFinder.getFullPath(this.folderPrefix, targetFolderName); 
      targetFolderName = StorageUtil.normalize(targetFolderName);
      if (!containerExisted())
        createContainer(); 
      String keyPrefix = PathFinder.asUnixPath(targetFolderName);
      // Each call builds a new TransferManager from the same credentials but with its own client.
      // The finally block below shuts it down, and that also shuts down the client it owns.
      TransferManager transferManager = new TransferManager(this.credentials);
      // The manager normally returns its configuration. A null is replaced by a default one so
      // that the settings below still apply.
      TransferManagerConfiguration transferConfig = transferManager.getConfiguration();
      if (transferConfig == null)
        transferConfig = new TransferManagerConfiguration(); 
      // 5242880 is 5 × 1024 × 1024, or 5 MiB, and it is used as the part size for multipart
      // copies.
      long chunksize = 5242880L;
      transferConfig.setMultipartCopyPartSize(chunksize);
      AmazonS3 s3 = transferManager.getAmazonS3Client();
      // Without this the manager's own client would choose an endpoint by itself. Setting the
      // resolved endpoint sends uploads to the bucket's region.
      s3.setEndpoint(this.endpoint);
      // The threshold is half the processor count and never below 1. With 8 processors it is 4,
      // with 3 it is 1, and with 1 processor the result 0 is raised to 1.
      long threshold = Runtime.getRuntime().availableProcessors();
      threshold /= 2L;
      if (threshold < 1L)
        threshold = 1L; 
      transferConfig.setMultipartUploadThreshold(threshold);
      // The changed configuration is set back explicitly. This also covers the case where a new
      // one had to be created because the manager returned none.
      transferManager.setConfiguration(transferConfig);
      // The final true includes subdirectories. The call returns at once and the transfer runs on
      // the manager's threads.
      MultipleFileUpload mupload = transferManager.uploadDirectory(this.containerName, keyPrefix, new File(sourceFolderPath), true);
      try {
        // Blocks until every file is uploaded. A failed transfer shows up here as
        // AmazonClientException and an interrupt during the wait as InterruptedException; both are
        // logged and wrapped in DataStoreException.
        mupload.waitForCompletion();
        log(decode(26035, 23869));
      } catch (AmazonClientException amazonClientException) {
        log(decode(26030, 29727));
        throw new DataStoreException(amazonClientException);
      } catch (InterruptedException e) {
        log(decode(26038, -14175));
        throw new DataStoreException(e);
      } finally {
        // Runs on success and on failure alike, so the manager's threads never outlive the call.
        // Errors during shutdown are ignored.
        if (transferManager != null)
          try {
            transferManager.shutdownNow();
          } catch (Exception exception) {} 
      } 
    } catch (Throwable throwable) {
      throw throwable;
    } 
  }
  
  /**
   * Downloads every object under the key prefix into targetLocalFilePath. When a folder prefix
   * made the key path differ from the caller's name, it then moves the downloaded tree so it
   * appears under blobFolderName.
   */
  public void getFolder(String blobFolderName, String targetLocalFilePath) throws DataStoreException {
    try {
      if (this.s3Client == null)
        initialize(); 
      String fullBlobDirName = blobFolderName;
      if (this.folderPrefix != null && !this.folderPrefix.isEmpty())
        fullBlobDirName = PathFinder.getFullPath(this.folderPrefix, blobFolderName); 
      String normalizedDirName = StorageUtil.normalize(fullBlobDirName);
      if (!containerExisted())
        throw new DataStoreException(DataStoreLogCode.STORAGE_STORE_CONTAINER_NOT_EXIST_CLOUD, new Object[] { this.containerName }); 
      String keyPrefix = PathFinder.asUnixPath(normalizedDirName);
      TransferManager transferManager = new TransferManager(this.credentials);
      TransferManagerConfiguration transferConfig = transferManager.getConfiguration();
      if (transferConfig == null)
        transferConfig = new TransferManagerConfiguration(); 
      long chunksize = 5242880L;
      transferConfig.setMultipartCopyPartSize(chunksize);
      int processors = Runtime.getRuntime().availableProcessors();
      transferConfig.setMultipartUploadThreshold(processors);
      transferManager.setConfiguration(transferConfig);
      AmazonS3 s3 = transferManager.getAmazonS3Client();
      s3.setEndpoint(this.endpoint);
      // downloadDirectory rebuilds the full key path below the target, so keys under site1/daily
      // end up in target/site1/daily.
      MultipleFileDownload mfd = transferManager.downloadDirectory(this.containerName, keyPrefix, new File(targetLocalFilePath));
      try {
        mfd.waitForCompletion();
        log(decode(25998, -4360));
        // This is the local directory the download produced: the target path joined with the full
        // key prefix.
        String targetBucketDir = PathFinder.getFullPath(targetLocalFilePath, keyPrefix);
        try {
          // There is nothing to move when the download produced no such directory, or when the key
          // prefix already starts with the caller's name. The second case is what happens with no
          // folder prefix, as long as normalizing left the name unchanged.
          if (!(new File(targetBucketDir)).exists() || keyPrefix.startsWith(blobFolderName))
            return; 
        } catch (Exception e) {
          throw e;
        } 
        // Makes sure the caller-facing directory, target joined with blobFolderName, exists before
        // the move.
        fullBlobDirName = PathFinder.getFullPath(targetLocalFilePath, blobFolderName);
        try {
          if (!(new File(fullBlobDirName)).exists())
            (new File(fullBlobDirName)).mkdirs(); 
        } catch (Exception e) {
          throw e;
        } 
        blobFolderName = PathFinder.getFullPath(targetLocalFilePath, blobFolderName);
        try {
          // With prefix "site1" and name "daily", this moves target/site1/daily to target/daily.
          // The true flag is passed to FileUtil.moveDir as it is, and a failure is wrapped in
          // DataStoreException.
          FileUtil.moveDir(targetBucketDir, blobFolderName, true);
        } catch (Exception e) {
          throw new DataStoreException(e);
        } 
      } catch (AmazonClientException amazonClientException) {
        log(decode(25988, -29888));
        throw new DataStoreException(amazonClientException);
      } catch (InterruptedException e) {
        log(decode(26095, 15618));
        throw new DataStoreException(e);
      } finally {
        if (transferManager != null)
          try {
            transferManager.shutdownNow();
          } catch (Exception exception) {} 
      } 
    } catch (Throwable throwable) {
      throw throwable;
    } 
  }
  
  /**
   * Uploads one local file to the key for relativeFilePath under the folder prefix, creating the
   * bucket if needed. The TransferManager setup and teardown match putFolder.
   */
  public void putFile(String sourceLocalFilePath, String relativeFilePath) throws DataStoreException {
    try {
      if (this.s3Client == null)
        initialize(); 
      if (this.folderPrefix != null && !this.folderPrefix.isEmpty())
        relativeFilePath = PathFinder.getFullPath(this.folderPrefix, relativeFilePath); 
      relativeFilePath = StorageUtil.normalize(relativeFilePath);
      if (!containerExisted())
        createContainer(); 
      String keyPrefix = PathFinder.asUnixPath(relativeFilePath);
      TransferManager transferManager = new TransferManager(this.credentials);
      TransferManagerConfiguration transferConfig = transferManager.getConfiguration();
      if (transferConfig == null)
        transferConfig = new TransferManagerConfiguration(); 
      long chunksize = 5242880L;
      transferConfig.setMultipartCopyPartSize(chunksize);
      AmazonS3 s3 = transferManager.getAmazonS3Client();
      s3.setEndpoint(this.endpoint);
      long threshold = Runtime.getRuntime().availableProcessors();
      threshold /= 2L;
      if (threshold < 1L)
        threshold = 1L; 
      transferConfig.setMultipartUploadThreshold(threshold);
      transferManager.setConfiguration(transferConfig);
      // TransferManager decides from the threshold set above whether to split the file into parts.
      // The wait below blocks until the upload finishes.
      Upload upload = transferManager.upload(this.containerName, keyPrefix, new File(sourceLocalFilePath));
      try {
        upload.waitForCompletion();
        log(decode(25997, 20760));
      } catch (AmazonClientException amazonClientException) {
        log(decode(26034, -12074));
        throw new DataStoreException(amazonClientException);
      } catch (InterruptedException e) {
        log(decode(26036, 25032));
        throw new DataStoreException(e);
      } finally {
        if (transferManager != null)
          try {
            transferManager.shutdownNow();
          } catch (Exception exception) {} 
      } 
    } catch (Throwable throwable) {
      throw throwable;
    } 
  }
  
  /**
   * Downloads one object to a local file, and a missing bucket is an error. The TransferManager
   * setup matches getFolder.
   */
  public void getFile(String relativeFilePath, String targetLocalFilePath) throws DataStoreException {
    try {
      if (this.s3Client == null)
        initialize(); 
      if (this.folderPrefix != null && !this.folderPrefix.isEmpty())
        relativeFilePath = PathFinder.getFullPath(this.folderPrefix, relativeFilePath); 
      relativeFilePath = StorageUtil.normalize(relativeFilePath);
      if (!containerExisted())
        throw new DataStoreException(DataStoreLogCode.STORAGE_STORE_CONTAINER_NOT_EXIST_CLOUD, new Object[] { this.containerName }); 
      String keyPrefix = PathFinder.asUnixPath(relativeFilePath);
      TransferManager transferManager = new TransferManager(this.credentials);
      TransferManagerConfiguration transferConfig = transferManager.getConfiguration();
      if (transferConfig == null)
        transferConfig = new TransferManagerConfiguration(); 
      long chunksize = 5242880L;
      transferConfig.setMultipartCopyPartSize(chunksize);
      // Downloads pass the full processor count as the threshold, without the halving the uploads
      // apply.
      int processors = Runtime.getRuntime().availableProcessors();
      transferConfig.setMultipartUploadThreshold(processors);
      transferManager.setConfiguration(transferConfig);
      AmazonS3 s3 = transferManager.getAmazonS3Client();
      s3.setEndpoint(this.endpoint);
      Download download = transferManager.download(new GetObjectRequest(this.containerName, relativeFilePath), new File(targetLocalFilePath));
      try {
        download.waitForCompletion();
        log(decode(26014, -28115));
      } catch (AmazonClientException amazonClientException) {
        log(decode(26019, -11299));
        throw new DataStoreException(amazonClientException);
      } catch (InterruptedException e) {
        log(decode(26043, -21861));
        throw new DataStoreException(e);
      } finally {
        if (transferManager != null)
          try {
            transferManager.shutdownNow();
          } catch (Exception exception) {} 
      } 
    } catch (Throwable throwable) {
      throw throwable;
    } 
  }
  
  /**
   * Opens the object for streaming without reading it. The caller owns the returned stream and
   * must close it, because the HTTP connection stays held until then.
   */
  public InputStream getFileContentAsInputStream(String fileName) throws DataStoreException {
    try {
      if (this.s3Client == null)
        initialize(); 
      if (this.folderPrefix != null && !this.folderPrefix.isEmpty())
        fileName = PathFinder.getFullPath(this.folderPrefix, fileName); 
      fileName = StorageUtil.normalize(fileName);
      if (!containerExisted())
        throw new DataStoreException(DataStoreLogCode.STORAGE_STORE_CONTAINER_NOT_EXIST_CLOUD, new Object[] { this.containerName }); 
      String keyName = PathFinder.asUnixPath(fileName);
      try {
        log(decode(25989, 25956));
        S3Object s3object = this.s3Client.getObject(new GetObjectRequest(this.containerName, keyName));
        // getObject returns null only when a constrained request's conditions are not met. A plain
        // request for a missing key throws instead, and that reaches the service handler below.
        if (s3object == null)
          return null; 
        return s3object.getObjectContent();
      } catch (AmazonServiceException ase) {
        log(decode(26003, 5894) + ase.getMessage() + decode(26029, -17780) + ase.getStatusCode() + decode(25987, 2185)
            + ase.getErrorCode() + decode(26013, 12261) + ase.getErrorType() + decode(26026, -4473) + ase.getRequestId());
        throw new DataStoreException(ase.getErrorMessage());
      } catch (AmazonClientException ace) {
        log(decode(26028, -263));
        throw new DataStoreException(ace);
      } 
    } catch (Throwable throwable) {
      throw throwable;
    } 
  }
  
  /**
   * Lists keys under dir across every page, then appends the common prefixes the listing reports.
   * The bucket check comes before the folder prefix is joined. With no folder prefix, a null or
   * empty dir lists the whole bucket.
   */
  public List<String> listFiles(String dir) throws DataStoreException {
    try {
      String[] flags = getStrings();
      if (this.s3Client == null)
        initialize(); 
      if (!containerExisted())
        throw new DataStoreException(DataStoreLogCode.STORAGE_STORE_CONTAINER_NOT_EXIST_CLOUD, new Object[] { this.containerName }); 
      if (this.folderPrefix != null && !this.folderPrefix.isEmpty())
        dir = PathFinder.getFullPath(this.folderPrefix, dir); 
      // Normalizing is skipped for null or empty, so these still mean that no prefix is sent.
      if (dir != null && !dir.isEmpty())
        dir = StorageUtil.normalize(dir); 
      try {
        ListObjectsV2Request req = (new ListObjectsV2Request()).withBucketName(this.containerName).withPrefix(dir).withDelimiter("");
        ListObjectsV2Result result = this.s3Client.listObjectsV2(req);
        if (result == null)
          return null; 
        // The first page is copied into lists that can grow, because later pages are appended to
        // them.
        List<String> commonPrefixes = new ArrayList<>(result.getCommonPrefixes());
        List<S3ObjectSummary> summaries = new ArrayList<>(result.getObjectSummaries());
        // a listing returns at most one page of keys; the continuation token fetches the next
        while (result.isTruncated()) {
          // Reuses req with the new continuation token, which changes on every page until
          // isTruncated becomes false.
          result = this.s3Client.listObjectsV2(req.withContinuationToken(result.getNextContinuationToken()));
          commonPrefixes.addAll(result.getCommonPrefixes());
          summaries.addAll(result.getObjectSummaries());
        } 
        List<String> filteredFile = new ArrayList<>();
        for (S3ObjectSummary summary : summaries) {
          String key = summary.getKey();
          filteredFile.add(key);
          if (flags != null)
            break; 
        } 
        // Keys come first, in listing order, followed by all common prefixes.
        filteredFile.addAll(commonPrefixes);
        return filteredFile;
      } catch (AmazonServiceException ase) {
        log(decode(26003, 5894) + ase.getMessage() + decode(26029, -17780) + ase.getStatusCode() + decode(25987, 2185)
            + ase.getErrorCode() + decode(26013, 12261) + ase.getErrorType() + decode(26026, -4473) + ase.getRequestId());
        throw new DataStoreException(ase.getErrorMessage());
      } catch (AmazonClientException ace) {
        log(decode(26047, 32551));
        throw new DataStoreException(ace);
      } 
    } catch (Throwable throwable) {
      throw throwable;
    } 
  }
  
  /**
   * Returns every key under subDir across all pages, without common prefixes. With a folder
   * prefix, an empty subDir lists everything under the prefix; with neither, the whole bucket is
   * listed.
   */
  public List<String> listAllFiles(String subDir) throws DataStoreException {
    try {
      String[] flags = getStrings();
      if (this.s3Client == null)
        initialize(); 
      if (!containerExisted())
        throw new DataStoreException(DataStoreLogCode.STORAGE_STORE_CONTAINER_NOT_EXIST_CLOUD, new Object[] { this.containerName }); 
      // An empty subDir becomes the folder prefix itself, and a non-empty one is joined under it.
      // Without a folder prefix, subDir is used as given.
      if (this.folderPrefix != null && !this.folderPrefix.isEmpty()) {
        if (subDir == null || subDir.isEmpty()) {
          subDir = this.folderPrefix;
          if (flags != null)
            subDir = PathFinder.getFullPath(this.folderPrefix, subDir);
        } else {
          subDir = PathFinder.getFullPath(this.folderPrefix, subDir);
        }
      }
      if (subDir != null && !subDir.isEmpty())
        subDir = StorageUtil.normalize(subDir); 
      try {
        ListObjectsV2Result result = null;
        if (subDir != null && !subDir.isEmpty()) {
          // S3 prefixes match text, not folders, so a prefix "daily" also returns "daily-old/x"
          // unless the normalized path ends with a slash. allObjectSummaries then follows the
          // remaining pages with the same prefix.
          result = this.s3Client.listObjectsV2(this.containerName, subDir);
        } else {
          result = this.s3Client.listObjectsV2(this.containerName);
        } 
        if (result == null)
          return null; 
        List<S3ObjectSummary> summaries = allObjectSummaries(this.s3Client, this.containerName, result, subDir);
        List<String> filteredFile = new ArrayList<>();
        for (S3ObjectSummary summary : summaries) {
          String key = summary.getKey();
          filteredFile.add(key);
          if (flags != null)
            break; 
        } 
        return filteredFile;
      } catch (AmazonServiceException ase) {
        log(decode(26003, 5894) + ase.getMessage() + decode(26029, -17780) + ase.getStatusCode() + decode(25987, 2185)
            + ase.getErrorCode() + decode(26013, 12261) + ase.getErrorType() + decode(26026, -4473) + ase.getRequestId());
        throw new DataStoreException(ase.getErrorMessage());
      } catch (AmazonClientException ace) {
        log(decode(26019, -11299));
        throw new DataStoreException(ace);
      } 
    } catch (Throwable throwable) {
      throw throwable;
    } 
  }
  
  /**
   * Checks by asking for the object's metadata, which reads no content. A call that returns means
   * the object exists, and certain S3 status codes mean it does not.
   */
  public boolean fileExist(String fileName) throws DataStoreException {
    try {
      String[] flags = getStrings();
      if (this.s3Client == null)
        initialize(); 
      if (!containerExisted())
        throw new DataStoreException(DataStoreLogCode.STORAGE_STORE_CONTAINER_NOT_EXIST_CLOUD, new Object[] { this.containerName }); 
      if (this.folderPrefix != null && !this.folderPrefix.isEmpty())
        fileName = PathFinder.getFullPath(this.folderPrefix, fileName); 
      fileName = StorageUtil.normalize(fileName);
      try {
        this.s3Client.getObjectMetadata(this.containerName, fileName);
      } catch (AmazonS3Exception ex) {
        // 404, 403 and 301 all count as absent. S3 answers a missing key with 403 when the caller
        // may not list the bucket, and with 301 when the bucket is in another region. Any other S3
        // error is rethrown.
        if ((ex.getStatusCode() == 404 || ex.getStatusCode() == 403 || ex
          .getStatusCode() == 301) && flags == null)
          return false;
        throw ex;
      } 
    } catch (Throwable throwable) {
      throw throwable;
    } 
    // Reached only when getObjectMetadata returned without throwing.
    return true;
  }
  
  /**
   * Deletes one object by key. S3 reports success even for a key that does not exist, so a missing
   * file does not raise an error here.
   */
  public void deleteFile(String relativeFilePath) throws DataStoreException {
    try {
      if (this.s3Client == null)
        initialize(); 
      if (!containerExisted())
        throw new DataStoreException(DataStoreLogCode.STORAGE_STORE_CONTAINER_NOT_EXIST_CLOUD, new Object[] { this.containerName }); 
      if (this.folderPrefix != null && !this.folderPrefix.isEmpty())
        relativeFilePath = PathFinder.getFullPath(this.folderPrefix, relativeFilePath); 
      relativeFilePath = StorageUtil.normalize(relativeFilePath);
      try {
        this.s3Client.deleteObject(new DeleteObjectRequest(this.containerName, relativeFilePath));
      } catch (AmazonServiceException ase) {
        log(decode(26041, 26242) + ase.getMessage() + decode(26042, 15653) + ase.getStatusCode() + decode(26010, 4298)
            + ase.getErrorCode() + decode(26094, -26785) + ase.getErrorType() + decode(26033, -32171) + ase.getRequestId());
        throw new DataStoreException(ase.getErrorMessage());
      } catch (AmazonClientException ace) {
        log(decode(26012, -17394));
        throw new DataStoreException(ace);
      } 
    } catch (Throwable throwable) {
      throw throwable;
    } 
  }
  
  /**
   * Deletes every object whose key starts with the folder path, one request per object, across all
   * pages. With a folder prefix, an empty path deletes everything under the prefix. Without one, a
   * null or empty path lists and deletes every object in the bucket.
   */
  public void deleteDir(String relativeFolderPath) throws DataStoreException {
    try {
      String[] flags = getStrings();
      if (this.s3Client == null)
        initialize(); 
      if (!containerExisted())
        throw new DataStoreException(DataStoreLogCode.STORAGE_STORE_CONTAINER_NOT_EXIST_CLOUD, new Object[] { this.containerName }); 
      if (this.folderPrefix != null && !this.folderPrefix.isEmpty()) {
        if (relativeFolderPath != null && !relativeFolderPath.isEmpty() && flags == null) {
          relativeFolderPath = PathFinder.getFullPath(this.folderPrefix, relativeFolderPath);
        } else {
          if (relativeFolderPath != null && !relativeFolderPath.isEmpty())
            PathFinder.getFullPath(this.folderPrefix, relativeFolderPath);
          relativeFolderPath = this.folderPrefix;
        }
      }
      if (relativeFolderPath != null)
        relativeFolderPath = StorageUtil.normalize(relativeFolderPath); 
      try {
        ListObjectsV2Result result = null;
        if (relativeFolderPath != null && !relativeFolderPath.isEmpty()) {
          result = this.s3Client.listObjectsV2(this.containerName, relativeFolderPath);
        } else {
          result = this.s3Client.listObjectsV2(this.containerName);
        } 
        // The whole list is gathered before any deletion starts, so deleting keys cannot upset the
        // paging.
        for (S3ObjectSummary summary : allObjectSummaries(this.s3Client, this.containerName, result, relativeFolderPath)) {
          String key = summary.getKey();
          this.s3Client.deleteObject(this.containerName, key);
          if (flags != null)
            break; 
        } 
      } catch (AmazonServiceException ase) {
        log(decode(26003, 5894) + ase.getMessage() + decode(26029, -17780) + ase.getStatusCode() + decode(25987, 2185)
            + ase.getErrorCode() + decode(26013, 12261) + ase.getErrorType() + decode(26026, -4473) + ase.getRequestId());
        throw new DataStoreException(ase.getErrorMessage());
      } catch (AmazonClientException ace) {
        log(decode(25994, -19701));
        throw new DataStoreException(ace);
      } 
    } catch (Throwable throwable) {
      throw throwable;
    } 
  }
  
  /**
   * S3 has no rename, so this copies the object to the new key and then deletes the old one. The
   * two are separate requests: if the delete fails after the copy, the object exists under both
   * keys and the error is still reported.
   */
  public void moveFile(String relativeFilePath, String newFileName) throws DataStoreException {
    try {
      if (this.s3Client == null)
        initialize(); 
      if (!containerExisted())
        throw new DataStoreException(DataStoreLogCode.STORAGE_STORE_CONTAINER_NOT_EXIST_CLOUD, new Object[] { this.containerName }); 
      if (this.folderPrefix != null && !this.folderPrefix.isEmpty()) {
        relativeFilePath = PathFinder.getFullPath(this.folderPrefix, relativeFilePath);
        newFileName = PathFinder.getFullPath(this.folderPrefix, newFileName);
      } 
      relativeFilePath = StorageUtil.normalize(relativeFilePath);
      newFileName = StorageUtil.normalize(newFileName);
      try {
        // Copying first means the source is removed only once the new key exists. In the opposite
        // order, a failed copy would lose the object.
        this.s3Client.copyObject(this.containerName, relativeFilePath, this.containerName, newFileName);
        this.s3Client.deleteObject(this.containerName, relativeFilePath);
      } catch (AmazonServiceException ase) {
        log(decode(26003, 5894) + ase.getMessage() + decode(26029, -17780) + ase.getStatusCode() + decode(25987, 2185)
            + ase.getErrorCode() + decode(26013, 12261) + ase.getErrorType() + decode(26026, -4473) + ase.getRequestId());
        throw new DataStoreException(ase.getErrorMessage());
      } catch (AmazonClientException ace) {
        log(decode(26011, 15847));
        throw new DataStoreException(ace);
      } 
    } catch (Throwable throwable) {
      throw throwable;
    } 
  }
  
  /**
   * Copies within the same bucket, with both paths joined under the folder prefix. An object
   * already at the new key is overwritten.
   */
  public void copyFile(String srcFileName, String newFileName) throws DataStoreException {
    try {
      if (this.s3Client == null)
        initialize(); 
      if (!containerExisted())
        throw new DataStoreException(DataStoreLogCode.STORAGE_STORE_CONTAINER_NOT_EXIST_CLOUD, new Object[] { this.containerName }); 
      if (this.folderPrefix != null && !this.folderPrefix.isEmpty()) {
        srcFileName = PathFinder.getFullPath(this.folderPrefix, srcFileName);
        newFileName = PathFinder.getFullPath(this.folderPrefix, newFileName);
      } 
      srcFileName = StorageUtil.normalize(srcFileName);
      newFileName = StorageUtil.normalize(newFileName);
      try {
        this.s3Client.copyObject(this.containerName, srcFileName, this.containerName, newFileName);
      } catch (AmazonServiceException ase) {
        log(decode(26003, 5894) + ase.getMessage() + decode(26029, -17780) + ase.getStatusCode() + decode(25987, 2185)
            + ase.getErrorCode() + decode(26013, 12261) + ase.getErrorType() + decode(26026, -4473) + ase.getRequestId());
        throw new DataStoreException(ase.getErrorMessage());
      } catch (AmazonClientException ace) {
        log(decode(26011, 15847));
        throw new DataStoreException(ace);
      } 
    } catch (Throwable throwable) {
      throw throwable;
    } 
  }
  
  /**
   * Moves every object under srcDir to the same relative place under newDir, one moveFile per key,
   * after gathering every page first. Each moveFile checks the bucket and joins the folder prefix
   * again, which is why keys are trimmed before the call.
   */
  public void moveDir(String srcDir, String newDir) throws DataStoreException {
    try {
      String[] flags = getStrings();
      if (this.s3Client == null)
        initialize(); 
      if (!containerExisted())
        throw new DataStoreException(DataStoreLogCode.STORAGE_STORE_CONTAINER_NOT_EXIST_CLOUD, new Object[] { this.containerName }); 
      if (this.folderPrefix != null && !this.folderPrefix.isEmpty()) {
        srcDir = PathFinder.getFullPath(this.folderPrefix, srcDir);
        newDir = PathFinder.getFullPath(this.folderPrefix, newDir);
      } 
      srcDir = StorageUtil.normalize(srcDir);
      newDir = StorageUtil.normalize(newDir);
      try {
        ListObjectsV2Result result = null;
        if (srcDir != null && !srcDir.isEmpty()) {
          result = this.s3Client.listObjectsV2(this.containerName, srcDir);
        } else {
          result = this.s3Client.listObjectsV2(this.containerName);
        } 
        // A null result leaves nothing to move.
        if (result == null)
          return; 
        List<S3ObjectSummary> summaries = allObjectSummaries(this.s3Client, this.containerName, result, srcDir);
        String newKey = null;
        for (S3ObjectSummary summary : summaries) {
          String key = summary.getKey();
          if (srcDir != null && !srcDir.isEmpty()) {
            // Quoting makes dots and other regex characters in the paths literal, and a "$" in
            // newDir is copied rather than read as a group reference. For example, srcDir
            // "site1/old", newDir "site1/new" and key "site1/old/x.txt" give "site1/new/x.txt".
            newKey = key.replaceFirst(Pattern.quote(srcDir), Matcher.quoteReplacement(newDir));
          } else {
            // With no source directory, every listed key moves under newDir: newDir is put in
            // front of the key and the result normalized.
            newKey = StorageUtil.normalize(newDir + "" + key);
          } 
          // the listed keys and newDir carry the folder prefix already, and moveFile puts it in front
          if (this.folderPrefix != null && !this.folderPrefix.isEmpty()) {
            // Prefix "site1" has length 5, so the substring starts at 6 and "site1/new/x.txt" is
            // passed as "new/x.txt". This requires every key and newKey to begin with the prefix
            // and a slash.
            moveFile(key.substring(this.folderPrefix.length() + 1), newKey.substring(this.folderPrefix.length() + 1));
          } else {
            moveFile(key, newKey);
          } 
          if (flags != null)
            break; 
        } 
      } catch (AmazonServiceException ase) {
        log(decode(26003, 5894) + ase.getMessage() + decode(26029, -17780) + ase.getStatusCode() + decode(25987, 2185)
            + ase.getErrorCode() + decode(26013, 12261) + ase.getErrorType() + decode(26026, -4473) + ase.getRequestId());
        throw new DataStoreException(ase.getErrorMessage());
      } catch (AmazonClientException ace) {
        log(decode(26019, -11299));
        throw new DataStoreException(ace);
      } 
    } catch (Throwable throwable) {
      throw throwable;
    } 
  }
  
  /**
   * Reads a whole object into memory in a buffer sized from the content length in the object's
   * metadata.
   */
  public byte[] readFileAsBytes(String fileName) throws DataStoreException {
    try {
      if (this.s3Client == null)
        initialize(); 
      if (!containerExisted())
        throw new DataStoreException(DataStoreLogCode.STORAGE_STORE_CONTAINER_NOT_EXIST_CLOUD, new Object[] { this.containerName }); 
      if (this.folderPrefix != null && !this.folderPrefix.isEmpty())
        fileName = PathFinder.getFullPath(this.folderPrefix, fileName); 
      fileName = StorageUtil.normalize(fileName);
      String keyName = PathFinder.asUnixPath(fileName);
      try {
        log(decode(26018, 3147));
        S3Object s3object = this.s3Client.getObject(new GetObjectRequest(this.containerName, keyName));
        if (s3object == null)
          return null; 
        // The buffer has exactly the reported length. A stream that ends early leaves zero bytes
        // at the end, and any data beyond that length is not read.
        byte[] bytes = new byte[(int)s3object.getObjectMetadata().getContentLength()];
        // try-with-resources closes the content stream, which releases the connection, even when a
        // read fails.
        try (InputStream content = s3object.getObjectContent()) {
          // a single read may return fewer bytes than requested
          int offset = 0;
          while (offset < bytes.length) {
            // For example, a 10,000-byte object read in chunks of 8,192 and 1,808 bytes finishes
            // with offset 10,000.
            int count = content.read(bytes, offset, bytes.length - offset);
            if (count < 0)
              break;
            offset += count;
          }
        }
        return bytes;
      } catch (AmazonServiceException ase) {
        log(decode(26003, 5894) + ase.getMessage() + decode(26029, -17780) + ase.getStatusCode() + decode(25987, 2185)
            + ase.getErrorCode() + decode(26013, 12261) + ase.getErrorType() + decode(26026, -4473) + ase.getRequestId());
        throw new DataStoreException(ase.getErrorMessage());
      } catch (AmazonClientException ace) {
        log(decode(26002, -17308));
        throw new DataStoreException(ace);
      } catch (Exception e) {
        throw new DataStoreException(DataStoreLogCode.STORAGE_STORE_FILE_RETRIEVE_FAILED, e, new Object[] { keyName });
      } 
    } catch (Throwable throwable) {
      throw throwable;
    } 
  }
  
  /**
   * Uploads a byte array as one object in a single put. A null array fails when the input stream
   * is built and is reported with the file-save-failed code.
   */
  public void writeBytesToFile(String fileName, byte[] data) throws DataStoreException {
    try {
      fileName = StorageUtil.normalize(fileName);
      if (this.s3Client == null)
        initialize(); 
      if (!containerExisted())
        throw new DataStoreException(DataStoreLogCode.STORAGE_STORE_CONTAINER_NOT_EXIST_CLOUD, new Object[] { this.containerName }); 
      if (this.folderPrefix != null && !this.folderPrefix.isEmpty())
        fileName = PathFinder.getFullPath(this.folderPrefix, fileName); 
      fileName = StorageUtil.normalize(fileName);
      String keyName = PathFinder.asUnixPath(fileName);
      try {
        log(decode(26040, 17351));
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        ObjectMetadata omd = new ObjectMetadata();
        // Giving the length in advance lets the SDK send the array as a stream without first
        // buffering it to learn the size.
        omd.setContentLength(data.length);
        this.s3Client.putObject(new PutObjectRequest(this.containerName, keyName, bais, omd));
      } catch (AmazonServiceException ase) {
        log(decode(26003, 5894) + ase.getMessage() + decode(26029, -17780) + ase.getStatusCode() + decode(25987, 2185)
            + ase.getErrorCode() + decode(26013, 12261) + ase.getErrorType() + decode(26026, -4473) + ase.getRequestId());
        throw new DataStoreException(ase.getErrorMessage());
      } catch (AmazonClientException ace) {
        log(decode(25995, 4082));
        throw new DataStoreException(ace);
      } catch (Exception e) {
        throw new DataStoreException(DataStoreLogCode.STORAGE_STORE_FILE_SAVE_FAILED, e, new Object[] { keyName });
      } 
    } catch (Throwable throwable) {
      throw throwable;
    } 
  }
  
  /**
   * Encodes the text with a fixed charset name and uploads it the same way as writeBytesToFile.
   * The length is the encoded byte count, which can exceed the character count when characters
   * take several bytes.
   */
  public void writeStringToFile(String fileName, String data) throws DataStoreException {
    try {
      if (this.s3Client == null)
        initialize(); 
      if (!containerExisted())
        throw new DataStoreException(DataStoreLogCode.STORAGE_STORE_CONTAINER_NOT_EXIST_CLOUD, new Object[] { this.containerName }); 
      if (this.folderPrefix != null && !this.folderPrefix.isEmpty())
        fileName = PathFinder.getFullPath(this.folderPrefix, fileName); 
      fileName = StorageUtil.normalize(fileName);
      String keyName = PathFinder.asUnixPath(fileName);
      try {
        log(decode(26020, 12002));
        byte[] bytes = data.getBytes(decode(26025, -17937));
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        ObjectMetadata omd = new ObjectMetadata();
        omd.setContentLength(bytes.length);
        this.s3Client.putObject(new PutObjectRequest(this.containerName, keyName, bais, omd));
      } catch (AmazonServiceException ase) {
        log(decode(26003, 5894) + ase.getMessage() + decode(26029, -17780) + ase.getStatusCode() + decode(25987, 2185)
            + ase.getErrorCode() + decode(26013, 12261) + ase.getErrorType() + decode(26026, -4473) + ase.getRequestId());
        throw new DataStoreException(ase.getErrorMessage());
      } catch (AmazonClientException ace) {
        log(decode(26005, 26174));
        throw new DataStoreException(ace);
      } catch (Exception e) {
        throw new DataStoreException(DataStoreLogCode.STORAGE_STORE_FILE_SAVE_FAILED, e, new Object[] { keyName });
      } 
    } catch (Throwable throwable) {
      throw throwable;
    } 
  }
  
  /**
   * Reads the whole object as text and returns the characters in order.
   */
  public String readFileAsString(String fileName) throws DataStoreException {
    try {
      String[] flags = getStrings();
      if (this.s3Client == null)
        initialize(); 
      if (!containerExisted())
        throw new DataStoreException(DataStoreLogCode.STORAGE_STORE_CONTAINER_NOT_EXIST_CLOUD, new Object[] { this.containerName }); 
      if (this.folderPrefix != null && !this.folderPrefix.isEmpty())
        fileName = PathFinder.getFullPath(this.folderPrefix, fileName); 
      fileName = StorageUtil.normalize(fileName);
      String keyName = PathFinder.asUnixPath(fileName);
      BufferedReader reader = null;
      try {
        log(decode(26037, -19062));
        S3Object s3object = this.s3Client.getObject(new GetObjectRequest(this.containerName, keyName));
        if (s3object == null)
          return null; 
        // No charset is given to the InputStreamReader, so bytes are decoded with the JVM's
        // default charset.
        reader = new BufferedReader(new InputStreamReader(s3object.getObjectContent()));
        StringBuilder stringBuilder = new StringBuilder();
        // Reads 8192 characters at a time and appends them until read returns -1 at end of stream.
        char[] buffer = new char[8192];
        int count;
        while ((count = reader.read(buffer)) != -1) {
          stringBuilder.append(buffer, 0, count);
          if (flags != null)
            break; 
        } 
        return stringBuilder.toString();
      } catch (AmazonServiceException ase) {
        log(decode(26003, 5894) + ase.getMessage() + decode(26029, -17780) + ase.getStatusCode() + decode(25987, 2185)
            + ase.getErrorCode() + decode(26013, 12261) + ase.getErrorType() + decode(26026, -4473) + ase.getRequestId());
        throw new DataStoreException(ase.getErrorMessage());
      } catch (AmazonClientException ace) {
        log(decode(26031, -23902));
        throw new DataStoreException(ace);
      } catch (Exception e) {
        throw new DataStoreException(DataStoreLogCode.STORAGE_STORE_FILE_RETRIEVE_FAILED, e, new Object[] { keyName });
      } finally {
        // Closing the reader also closes the object's content stream and releases its connection.
        // Errors during close are ignored.
        if (reader != null)
          try {
            reader.close();
          } catch (Exception exception) {} 
      } 
    } catch (Throwable throwable) {
      throw throwable;
    } 
  }
  
  /**
   * Sends debug messages to the admin logger, or to standard output when there is no logger.
   */
  private void log(String s) {
    String[] flags = getStrings();
    if (this.logger != null) {
      this.logger.debug(s);
      if (flags != null)
        System.out.println(s);
    } else {
      System.out.println(s);
    } 
  }
  
  static {
    // Builds encodedStrings once when the class loads. It walks two piles of packed text: the
    // initial partLength gives the length of the first part, and the character just before each
    // later part gives that part's length. Every part is unmasked and stored in order.
    String[] pieces = new String[66];
    int count = 0;
    String pile = "";
    int pileLength = "".length();
    char partLength = '"';
    // Clears the shared state before any instance exists, so the branches that test it start on
    // their null path.
    setStrings(null);
    int position = -1;
    int salt = 96;
    boolean secondPile = false;
    position++;
    String part = pile.substring(position, position + partLength);
    while (true) {
      char[] chars = part.toCharArray();
      int index = 0;
      do {
        int key;
        // Each character is XORed with salt XOR a key chosen by its position modulo 7, so position
        // 7 reuses the key of position 0. The salt differs between the two piles.
        switch (index % 7) {
          case 0:
            key = 8;
            break;
          case 1:
            key = 88;
            break;
          case 2:
            key = 88;
            break;
          case 3:
            key = 30;
            break;
          case 4:
            key = 119;
            break;
          case 5:
            key = 99;
            break;
          default:
            key = 111;
            break;
        } 
        chars[index] = (char)(chars[index] ^ (salt ^ key));
        index++;
      } while (index < chars.length);
      // Interned, so equal texts share one String instance.
      pieces[count++] = new String(chars).intern();
      position += partLength;
      // The character at the new position holds the length of the next part. When the first pile
      // runs out, the second pile is loaded with its own first length and salt, and the loop ends
      // after that pile.
      if (position < pileLength) {
        partLength = pile.charAt(position);
      } else if (secondPile) {
        break;
      } else {
        pile = "";
        pileLength = "".length();
        partLength = '4';
        position = -1;
        secondPile = true;
        salt = 127;
      } 
      position++;
      part = pile.substring(position, position + partLength);
    } 
    // The arrays are assigned before the constants below because decode reads both of them.
    encodedStrings = pieces;
    decodedStrings = new String[66];
    AWS_ACCESS_KEY_ID = decode(26006, 4253);
    AWS_REGION = decode(25984, -26576);
    AWS_SECRET_ACCESS_KEY = decode(26032, 2651);
    ENDPOINTS_FILE_NAME = decode(26045, -24361);
    PROTOCOL = decode(25999, 16039);
    EC2_PROFILE = decode(26017, -24626);
    UNUSED_TEXT = decode(25996, -11948);
  }
  
  /**
   * Static, so the value is seen by every instance and by every method that calls getStrings.
   * Passing null brings back the usual branches.
   */
  public static void setStrings(String[] strings) {
    S3Storage.stateStrings = strings;
  }
  
  /**
   * Returns the shared array itself, not a copy. Callers only compare it with null.
   */
  public static String[] getStrings() {
    return stateStrings;
  }
  
  /** Every object of a listing: a listing returns at most one page of keys, and the continuation token fetches the next. */
  static List<S3ObjectSummary> allObjectSummaries(AmazonS3 s3Client, String bucketName, ListObjectsV2Result result, String prefix) {
    // Starts from the first page the caller already fetched, so the caller's request and these
    // follow-ups must use the same bucket and prefix. A null prefix means the whole bucket.
    List<S3ObjectSummary> summaries = new ArrayList<>(result.getObjectSummaries());
    while (result.isTruncated()) {
      // Each follow-up request is rebuilt from bucket, prefix and token only. Other options of the
      // caller's first request, such as a delimiter, do not carry over.
      result = s3Client.listObjectsV2((new ListObjectsV2Request()).withBucketName(bucketName).withPrefix(prefix).withContinuationToken(result.getNextContinuationToken()));
      summaries.addAll(result.getObjectSummaries());
    } 
    return summaries;
  }

  /**
   * Returns the text for a key, decoding it on first use and serving the cached copy after that.
   * The key XOR 0x65AF, cut to 16 bits, is the index, and it must fall within the 66 entries or an
   * ArrayIndexOutOfBoundsException follows. The two bytes of the mask give the two starting keys.
   */
  private static String decode(int key, int mask) {
    int index = (key ^ 0x65AF) & 0xFFFF;
    if (decodedStrings[index] == null) {
      char[] chars = encodedStrings[index].toCharArray();
      int seed;
      // The low byte of the first encoded character picks a seed from this 256-entry table. The
      // default branch covers 255, the only value without a case of its own.
      switch (chars[0] & 255) {
        case 0:
          seed = 136;
          break;
        case 1:
          seed = 61;
          break;
        case 2:
          seed = 196;
          break;
        case 3:
          seed = 220;
          break;
        case 4:
          seed = 81;
          break;
        case 5:
          seed = 121;
          break;
        case 6:
          seed = 254;
          break;
        case 7:
          seed = 79;
          break;
        case 8:
          seed = 125;
          break;
        case 9:
          seed = 69;
          break;
        case 10:
          seed = 193;
          break;
        case 11:
          seed = 36;
          break;
        case 12:
          seed = 191;
          break;
        case 13:
          seed = 197;
          break;
        case 14:
          seed = 33;
          break;
        case 15:
          seed = 111;
          break;
        case 16:
          seed = 82;
          break;
        case 17:
          seed = 204;
          break;
        case 18:
          seed = 208;
          break;
        case 19:
          seed = 42;
          break;
        case 20:
          seed = 90;
          break;
        case 21:
          seed = 96;
          break;
        case 22:
          seed = 84;
          break;
        case 23:
          seed = 239;
          break;
        case 24:
          seed = 118;
          break;
        case 25:
          seed = 244;
          break;
        case 26:
          seed = 242;
          break;
        case 27:
          seed = 29;
          break;
        case 28:
          seed = 83;
          break;
        case 29:
          seed = 210;
          break;
        case 30:
          seed = 178;
          break;
        case 31:
          seed = 51;
          break;
        case 32:
          seed = 240;
          break;
        case 33:
          seed = 157;
          break;
        case 34:
          seed = 177;
          break;
        case 35:
          seed = 146;
          break;
        case 36:
          seed = 172;
          break;
        case 37:
          seed = 107;
          break;
        case 38:
          seed = 145;
          break;
        case 39:
          seed = 225;
          break;
        case 40:
          seed = 24;
          break;
        case 41:
          seed = 248;
          break;
        case 42:
          seed = 211;
          break;
        case 43:
          seed = 169;
          break;
        case 44:
          seed = 22;
          break;
        case 45:
          seed = 180;
          break;
        case 46:
          seed = 37;
          break;
        case 47:
          seed = 31;
          break;
        case 48:
          seed = 122;
          break;
        case 49:
          seed = 166;
          break;
        case 50:
          seed = 11;
          break;
        case 51:
          seed = 4;
          break;
        case 52:
          seed = 162;
          break;
        case 53:
          seed = 226;
          break;
        case 54:
          seed = 135;
          break;
        case 55:
          seed = 219;
          break;
        case 56:
          seed = 198;
          break;
        case 57:
          seed = 12;
          break;
        case 58:
          seed = 227;
          break;
        case 59:
          seed = 246;
          break;
        case 60:
          seed = 48;
          break;
        case 61:
          seed = 63;
          break;
        case 62:
          seed = 10;
          break;
        case 63:
          seed = 133;
          break;
        case 64:
          seed = 158;
          break;
        case 65:
          seed = 132;
          break;
        case 66:
          seed = 209;
          break;
        case 67:
          seed = 34;
          break;
        case 68:
          seed = 116;
          break;
        case 69:
          seed = 251;
          break;
        case 70:
          seed = 165;
          break;
        case 71:
          seed = 185;
          break;
        case 72:
          seed = 163;
          break;
        case 73:
          seed = 92;
          break;
        case 74:
          seed = 65;
          break;
        case 75:
          seed = 175;
          break;
        case 76:
          seed = 137;
          break;
        case 77:
          seed = 164;
          break;
        case 78:
          seed = 181;
          break;
        case 79:
          seed = 238;
          break;
        case 80:
          seed = 156;
          break;
        case 81:
          seed = 152;
          break;
        case 82:
          seed = 52;
          break;
        case 83:
          seed = 126;
          break;
        case 84:
          seed = 200;
          break;
        case 85:
          seed = 253;
          break;
        case 86:
          seed = 76;
          break;
        case 87:
          seed = 188;
          break;
        case 88:
          seed = 0;
          break;
        case 89:
          seed = 91;
          break;
        case 90:
          seed = 179;
          break;
        case 91:
          seed = 55;
          break;
        case 92:
          seed = 98;
          break;
        case 93:
          seed = 182;
          break;
        case 94:
          seed = 203;
          break;
        case 95:
          seed = 218;
          break;
        case 96:
          seed = 170;
          break;
        case 97:
          seed = 187;
          break;
        case 98:
          seed = 232;
          break;
        case 99:
          seed = 184;
          break;
        case 100:
          seed = 58;
          break;
        case 101:
          seed = 114;
          break;
        case 102:
          seed = 103;
          break;
        case 103:
          seed = 68;
          break;
        case 104:
          seed = 150;
          break;
        case 105:
          seed = 56;
          break;
        case 106:
          seed = 44;
          break;
        case 107:
          seed = 39;
          break;
        case 108:
          seed = 104;
          break;
        case 109:
          seed = 3;
          break;
        case 110:
          seed = 124;
          break;
        case 111:
          seed = 168;
          break;
        case 112:
          seed = 94;
          break;
        case 113:
          seed = 71;
          break;
        case 114:
          seed = 153;
          break;
        case 115:
          seed = 128;
          break;
        case 116:
          seed = 151;
          break;
        case 117:
          seed = 155;
          break;
        case 118:
          seed = 7;
          break;
        case 119:
          seed = 129;
          break;
        case 120:
          seed = 190;
          break;
        case 121:
          seed = 110;
          break;
        case 122:
          seed = 14;
          break;
        case 123:
          seed = 64;
          break;
        case 124:
          seed = 201;
          break;
        case 125:
          seed = 236;
          break;
        case 126:
          seed = 159;
          break;
        case 127:
          seed = 57;
          break;
        case 128:
          seed = 245;
          break;
        case 129:
          seed = 167;
          break;
        case 130:
          seed = 27;
          break;
        case 131:
          seed = 247;
          break;
        case 132:
          seed = 147;
          break;
        case 133:
          seed = 199;
          break;
        case 134:
          seed = 112;
          break;
        case 135:
          seed = 18;
          break;
        case 136:
          seed = 141;
          break;
        case 137:
          seed = 139;
          break;
        case 138:
          seed = 70;
          break;
        case 139:
          seed = 5;
          break;
        case 140:
          seed = 213;
          break;
        case 141:
          seed = 250;
          break;
        case 142:
          seed = 130;
          break;
        case 143:
          seed = 100;
          break;
        case 144:
          seed = 15;
          break;
        case 145:
          seed = 217;
          break;
        case 146:
          seed = 223;
          break;
        case 147:
          seed = 35;
          break;
        case 148:
          seed = 176;
          break;
        case 149:
          seed = 117;
          break;
        case 150:
          seed = 154;
          break;
        case 151:
          seed = 189;
          break;
        case 152:
          seed = 23;
          break;
        case 153:
          seed = 233;
          break;
        case 154:
          seed = 252;
          break;
        case 155:
          seed = 78;
          break;
        case 156:
          seed = 93;
          break;
        case 157:
          seed = 195;
          break;
        case 158:
          seed = 21;
          break;
        case 159:
          seed = 53;
          break;
        case 160:
          seed = 28;
          break;
        case 161:
          seed = 85;
          break;
        case 162:
          seed = 19;
          break;
        case 163:
          seed = 38;
          break;
        case 164:
          seed = 241;
          break;
        case 165:
          seed = 221;
          break;
        case 166:
          seed = 73;
          break;
        case 167:
          seed = 143;
          break;
        case 168:
          seed = 45;
          break;
        case 169:
          seed = 212;
          break;
        case 170:
          seed = 207;
          break;
        case 171:
          seed = 228;
          break;
        case 172:
          seed = 249;
          break;
        case 173:
          seed = 1;
          break;
        case 174:
          seed = 229;
          break;
        case 175:
          seed = 194;
          break;
        case 176:
          seed = 127;
          break;
        case 177:
          seed = 26;
          break;
        case 178:
          seed = 186;
          break;
        case 179:
          seed = 206;
          break;
        case 180:
          seed = 77;
          break;
        case 181:
          seed = 49;
          break;
        case 182:
          seed = 144;
          break;
        case 183:
          seed = 97;
          break;
        case 184:
          seed = 138;
          break;
        case 185:
          seed = 222;
          break;
        case 186:
          seed = 17;
          break;
        case 187:
          seed = 105;
          break;
        case 188:
          seed = 113;
          break;
        case 189:
          seed = 86;
          break;
        case 190:
          seed = 75;
          break;
        case 191:
          seed = 60;
          break;
        case 192:
          seed = 20;
          break;
        case 193:
          seed = 16;
          break;
        case 194:
          seed = 205;
          break;
        case 195:
          seed = 41;
          break;
        case 196:
          seed = 120;
          break;
        case 197:
          seed = 119;
          break;
        case 198:
          seed = 106;
          break;
        case 199:
          seed = 66;
          break;
        case 200:
          seed = 160;
          break;
        case 201:
          seed = 89;
          break;
        case 202:
          seed = 131;
          break;
        case 203:
          seed = 115;
          break;
        case 204:
          seed = 216;
          break;
        case 205:
          seed = 192;
          break;
        case 206:
          seed = 214;
          break;
        case 207:
          seed = 2;
          break;
        case 208:
          seed = 40;
          break;
        case 209:
          seed = 148;
          break;
        case 210:
          seed = 6;
          break;
        case 211:
          seed = 8;
          break;
        case 212:
          seed = 235;
          break;
        case 213:
          seed = 43;
          break;
        case 214:
          seed = 54;
          break;
        case 215:
          seed = 174;
          break;
        case 216:
          seed = 109;
          break;
        case 217:
          seed = 30;
          break;
        case 218:
          seed = 173;
          break;
        case 219:
          seed = 87;
          break;
        case 220:
          seed = 183;
          break;
        case 221:
          seed = 237;
          break;
        case 222:
          seed = 202;
          break;
        case 223:
          seed = 149;
          break;
        case 224:
          seed = 99;
          break;
        case 225:
          seed = 74;
          break;
        case 226:
          seed = 67;
          break;
        case 227:
          seed = 88;
          break;
        case 228:
          seed = 25;
          break;
        case 229:
          seed = 102;
          break;
        case 230:
          seed = 161;
          break;
        case 231:
          seed = 171;
          break;
        case 232:
          seed = 231;
          break;
        case 233:
          seed = 108;
          break;
        case 234:
          seed = 9;
          break;
        case 235:
          seed = 234;
          break;
        case 236:
          seed = 46;
          break;
        case 237:
          seed = 47;
          break;
        case 238:
          seed = 142;
          break;
        case 239:
          seed = 243;
          break;
        case 240:
          seed = 32;
          break;
        case 241:
          seed = 80;
          break;
        case 242:
          seed = 13;
          break;
        case 243:
          seed = 230;
          break;
        case 244:
          seed = 123;
          break;
        case 245:
          seed = 62;
          break;
        case 246:
          seed = 95;
          break;
        case 247:
          seed = 224;
          break;
        case 248:
          seed = 72;
          break;
        case 249:
          seed = 134;
          break;
        case 250:
          seed = 59;
          break;
        case 251:
          seed = 50;
          break;
        case 252:
          seed = 140;
          break;
        case 253:
          seed = 101;
          break;
        case 254:
          seed = 215;
          break;
        default:
          seed = 255;
          break;
      } 
      // The low byte of the mask minus the seed, wrapped into 0 to 255. For example, a low byte of
      // 10 with seed 20 gives -10, which becomes 246.
      int evenKey = (mask & 0xFF) - seed;
      if (evenKey < 0) {
        evenKey += 256;
      }
      // The same for bits 8 to 15. Masking with 0xFFFF before the shift keeps the result between 0
      // and 255 even for a negative mask.
      int oddKey = ((mask & 0xFFFF) >>> 8) - seed;
      if (oddKey < 0) {
        oddKey += 256;
      }
      // Even and odd positions each keep their own rolling key. After a character is unmasked, its
      // key is rotated right by 3 within 8 bits and XORed with that character, so each character
      // depends on every earlier one of the same parity. A key of 1 becomes 32 before that XOR.
      for (int i = 0; i < chars.length; i++) {
        if (i % 2 == 0) {
          chars[i] = (char)(chars[i] ^ evenKey);
          evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xFF;
        } else {
          chars[i] = (char)(chars[i] ^ oddKey);
          oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xFF;
        } 
      } 
      // Each index is decoded only once after this. Two first calls at the same time may both
      // decode it, and both store the same result.
      decodedStrings[index] = new String(chars).intern();
    } 
    return decodedStrings[index];
  }
}
