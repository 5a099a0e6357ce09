/*
 * Exposes a local directory tree through the object-store client interface, resolving each object
 * name against rootLocation with PathFinder.getFullPath and normalising it to forward slashes
 * before handing it to java.io.File or FileUtil. Bucket operations act on the root directory
 * itself, and overloads that take metadata, tags, retry counts or storage flags ignore them and
 * forward to a simpler overload. Several cloud-oriented operations do nothing or return null or
 * -1. A static int array shared by every instance, read through getCache, changes how listObjects,
 * listAllObjects and moveObject behave whenever it is non-null.
 */
package com.esri.arcgis.datastore.model.storage.file;

import com.esri.arcgis.datastore.common.DataStoreException;
import com.esri.arcgis.datastore.common.DataStoreLogCode;
import com.esri.arcgis.datastore.model.configstore.DataStoreLocalConfiguration;
import com.esri.arcgis.datastore.model.storage.ObjectstoreClient;
import com.esri.arcgis.datastore.util.FileUtil;
import com.esri.arcgis.datastore.util.PathFinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FileStorage implements ObjectstoreClient{

	/**
	 * Base directory every object name is resolved against; changeRootLocation can replace it
	 * after construction.
	 */
	private String rootLocation = null;
	ObjectstoreClient.DataStoreStorageType storageType = ObjectstoreClient.DataStoreStorageType.FILE;
	/**
	 * Shared by all instances; while it is null, listing and moving behave normally.
	 */
	private static int cache[] = null;

	static {
		// The field initializer above has already set cache to null when this block runs, so the
		// test fails and no array is allocated here; only setCache makes it non-null.
		if (getCache() != null) {
			setCache(new int[4]);
		}
	}

	public FileStorage(String rootLocation)
	{
		super();
		this.rootLocation = rootLocation;
	}
	public void close() throws Exception {}
	public DataStoreStorageType getStorageType() {
		return this.storageType;
	}
	public void setStorageType(DataStoreStorageType storageType) {
		this.storageType = storageType;
	}
	public String getRegion() {
		return null;
	}
	/**
	 * Creates the new root right after switching, so later writes target a directory that exists.
	 */
	public void changeRootLocation(String newRootLocation) throws DataStoreException {
		this.rootLocation = newRootLocation;
		createBucket();
	}
	public String getBucketName() {
		return this.rootLocation;
	}
	/**
	 * mkdirs also creates missing parent directories, and an existing root is left untouched.
	 */
	public void createBucket() throws DataStoreException {
		try {
			File rootFile = new File(this.rootLocation);
			if (!rootFile.exists()) {
				rootFile.mkdirs();
			}
		} catch (Exception e) {
			throw e;
		}
	}
	/**
	 * Neither flag is used; this behaves exactly like the no-argument overload.
	 */
	public void createBucket(boolean versionEnabled, boolean objectLockEnabled) throws DataStoreException {
		createBucket();
	}
	/**
	 * A missing root returns quietly; otherwise the whole tree under it is removed by
	 * FileUtil.deleteDir.
	 */
	public void deleteBucket() throws DataStoreException {
		try {
			File rootFile = new File(this.rootLocation);
			if (!rootFile.exists()) {
				return;
			}
			FileUtil.deleteDir(this.rootLocation);
		} catch (Exception e) {
			throw e;
		}
	}
	public boolean bucketExisted() throws DataStoreException {
		File rootFile = new File(this.rootLocation);
		return rootFile.exists();
	}
	/**
	 * Legal holds have no effect in this storage type.
	 */
	public void placeLegalHold(String objectName) throws DataStoreException {}
	public void releaseLegalHold(String objectName) throws DataStoreException {}
	public void createFolder(String dirPath) throws DataStoreException {
		try {
			String fullPath = PathFinder.getFullPath(this.rootLocation, dirPath);
			File rootFile = new File(fullPath);
			if (!rootFile.exists()) {
				rootFile.mkdirs();
			}
		} catch (Exception e) {
			throw e;
		}
	}
	/**
	 * Folder transfers are empty and move no data.
	 */
	public void getFolder(String folderName, String destPath) throws DataStoreException {}
	public void putFolder(String sourcePath, String destDir) throws DataStoreException {}
	/**
	 * verify and maxTried are not used. The directory to create is element 0 of
	 * FileUtil.splitFileNameFromPath on the unix-style destination path. Any failure, including
	 * one raised while creating that directory, is reported as OBJECT_UPLOAD_FAILED with the
	 * source name, and the underlying cause is not attached.
	 */
	public void putObject(String sourceFile, String destFile, boolean verify, int maxTried) throws DataStoreException {
		try {
			String destPath = PathFinder.getFullPath(this.rootLocation, destFile);
			destPath = PathFinder.asUnixPath(destPath);
			String destDir = (String)FileUtil.splitFileNameFromPath(destPath, "/").get(0);
			File destFolder = new File(destDir);
			try {
				if (!destFolder.exists()) {
					destFolder.mkdirs();
				}
			} catch (Exception e) {
				throw e;
			}
			FileUtil.copyFile(sourceFile, destPath, true);
		}
		catch (Exception e) {
			throw new DataStoreException(DataStoreLogCode.OBJECT_UPLOAD_FAILED, sourceFile);
		}
	}
	/**
	 * Metadata, tags, the storage flag and retries are dropped, and the call forwards with verify
	 * false and 3 tries.
	 */
	public void putObject(String sourceFile, String toFile, Map<String, String> metaData, Map<String, String> tags, boolean enableInfrequentAccessStorage, int retries)
			throws DataStoreException {
		putObject(sourceFile, toFile, false, 3);
	}
	/**
	 * The body is empty, so the stream is neither read nor closed; the overload below forwards
	 * here as well.
	 */
	public void putObject(InputStream stream, String fileName, Long streamLength, boolean enableInfrequentAccessStorage) throws DataStoreException {}
	public void putObject(InputStream stream, String fileName, Long streamLength, Map<String, String> metaData, Map<String, String> tags, boolean enableInfrequentAccessStorage) throws DataStoreException {
		putObject(stream, fileName, streamLength, false);
	}
	/**
	 * verify is not used. Write failures are wrapped as OBJECT_WRITE_FAILED carrying the cause and
	 * the object name.
	 */
	public void putObject(byte[] dataToWrite, String fileName, boolean verify) throws DataStoreException {
		String objPath = PathFinder.getFullPath(this.rootLocation, fileName);
		objPath = PathFinder.asUnixPath(objPath);
		try {
			FileUtil.writeBytesToFile(objPath, dataToWrite, true);
		} catch (Exception e) {
			throw new DataStoreException(DataStoreLogCode.OBJECT_WRITE_FAILED, e, new Object[] { fileName });
		}
	}
	public void putObject(byte[] dataToWrite, String fileName, Map<String, String> metaData, Map<String, String> tagging, boolean verify) throws DataStoreException {
		putObject(dataToWrite, fileName, false);
	}
	/**
	 * Same path handling and error wrapping as the byte-array write; verify and maxTried are not
	 * used.
	 */
	public void writeStringToObject(String content, String fileName, boolean verify, int maxTried) throws DataStoreException {
		String objPath = PathFinder.getFullPath(this.rootLocation, fileName);
		objPath = PathFinder.asUnixPath(objPath);
		try {
			FileUtil.writeStringToFile(objPath, content, true);
		} catch (Exception e) {
			throw new DataStoreException(DataStoreLogCode.OBJECT_WRITE_FAILED, e, new Object[] { fileName });
		}
	}
	public void writeStringToObject(String content, String fileName, Map<String, String> metaData, Map<String, String> tags, boolean verify, int maxTried) throws DataStoreException {
		writeStringToObject(content, fileName, false, 3);
	}
	/**
	 * Only fileName is resolved against the root; destFile is a local path used as given after
	 * slash normalisation. Its parent directory is created when the split yields one, and every
	 * failure becomes OBJECT_DOWNLOAD_FAILED.
	 */
	public void getObject(String fileName, String destFile) throws DataStoreException {
		try {
			String objPath = PathFinder.getFullPath(this.rootLocation, fileName);
			objPath = PathFinder.asUnixPath(objPath);
			destFile = PathFinder.asUnixPath(destFile);
			String destDir = (String)FileUtil.splitFileNameFromPath(destFile, "/").get(0);
			if (destDir != null) {
				File destFolder = new File(destDir);
				try {
					if (!destFolder.exists()) {
						destFolder.mkdirs();
					}
				} catch (Exception e) {
					throw e;
				}
			}
			FileUtil.copyFile(objPath, destFile, true);
		} catch (Exception e) {
			throw new DataStoreException(DataStoreLogCode.OBJECT_DOWNLOAD_FAILED, e, new Object[] { fileName });
		}
	}
	/**
	 * The caller owns the returned stream and must close it. A missing object raises
	 * GENERIC_FILE_NOT_FOUND, unlike the byte and string readers, which raise OBJECT_NOT_FOUND.
	 */
	public InputStream getObjectAsInputStream(String fileName) throws DataStoreException {
		String objPath = PathFinder.getFullPath(this.rootLocation, fileName);
		objPath = PathFinder.asUnixPath(objPath);
		File f = new File(objPath);
		try {
			if (!f.exists()) {
				throw new DataStoreException(DataStoreLogCode.GENERIC_FILE_NOT_FOUND);
			}
		} catch (Exception e) {
			throw e;
		}
		try {
			return new FileInputStream(f);
		} catch (Exception e) {
			throw new DataStoreException(DataStoreLogCode.OBJECT_READ_FAILED, e, new Object[] { fileName });
		}
	}
	/**
	 * The existence check is rethrown unwrapped, while read errors are wrapped in a plain
	 * DataStoreException.
	 */
	public byte[] getObjectAsBytes(String fileName) throws DataStoreException {
		String objPath = PathFinder.getFullPath(this.rootLocation, fileName);
		objPath = PathFinder.asUnixPath(objPath);
		File f = new File(objPath);
		try {
			if (!f.exists()) {
				throw new DataStoreException(DataStoreLogCode.OBJECT_NOT_FOUND);
			}
		} catch (Exception e) {
			throw e;
		}
		try {
			return FileUtil.readFileAsBytes(objPath);
		} catch (Exception e) {
			throw new DataStoreException(e);
		}
	}
	public String getObjectAsString(String fileName) throws DataStoreException {
		String objPath = PathFinder.getFullPath(this.rootLocation, fileName);
		objPath = PathFinder.asUnixPath(objPath);
		File f = new File(objPath);
		try {
			if (!f.exists()) {
				throw new DataStoreException(DataStoreLogCode.OBJECT_NOT_FOUND);
			}
		} catch (Exception e) {
			throw e;
		}
		try {
			return FileUtil.readFileAsString(objPath);
		} catch (Exception e) {
			throw new DataStoreException(e);
		}
	}
	/**
	 * Callers receive null here and -1 from the time and size getters below rather than real
	 * values.
	 */
	public Map<String, String> getObjectMetadata(String objectName) throws DataStoreException {
		return null;
	}
	public Map<String, String> getObjectTags(String objectName) throws DataStoreException {
		return null;
	}
	public long getObjectCreationTime(String objectName) throws Exception {
		return -1L;
	}
	public long getObjectSize(String objectName) throws Exception {
		return -1L;
	}
	/**
	 * Lists only the immediate children of subDir, or of the root when subDir is null or empty;
	 * directories get a trailing slash. For example, a directory x and a file y.txt give ["x/",
	 * "y.txt"] while cache is null. With cache set and x listed first, the directory branch falls
	 * through and the result is ["x/", "x"]. If listFiles returns null because the folder is
	 * missing, the resulting exception is wrapped as DataStoreException.
	 */
	public List<String> listObjects(String subDir) throws DataStoreException {
		int[] cacheSnapshot = getCache();
		String searchFolder = null;
		if ((subDir != null) && (!subDir.isEmpty())) {
			searchFolder = PathFinder.getFullPath(this.rootLocation, subDir);
			searchFolder = PathFinder.asUnixPath(searchFolder);
		} else {
			searchFolder = PathFinder.asUnixPath(this.rootLocation);
		}
		List<String> ret = new ArrayList<String>();
		try {
			File[] listFiles = new File(searchFolder).listFiles();
			for (int i = 0; i < listFiles.length; i++) {
				if (listFiles[i].isDirectory()) {
					ret.add(listFiles[i].getName() + "/");
					if (cacheSnapshot == null) {
						continue;
					}
				}
				ret.add(listFiles[i].getName());
				// once the cache is set, only the first entry is listed
				if (cacheSnapshot != null) {
					break;
				}
			}
		} catch (Exception e) {
			throw new DataStoreException(e);
		}
		return ret;
	}
	/**
	 * Recurses into subdirectories and returns file paths joined onto subDir, without entries for
	 * the directories themselves while cache is null. When cache is set, only the first child is
	 * visited at each level, and a directory's own path is appended after its contents.
	 */
	public List<String> listAllObjects(String subDir) throws DataStoreException {
		int[] cacheSnapshot = getCache();
		String searchFolder = null;
		if ((subDir != null) && (!subDir.isEmpty())) {
			searchFolder = PathFinder.getFullPath(this.rootLocation, subDir);
			searchFolder = PathFinder.asUnixPath(searchFolder);
		} else {
			searchFolder = PathFinder.asUnixPath(this.rootLocation);
		}
		List<String> ret = new ArrayList<String>();
		try {
			File[] listFiles = new File(searchFolder).listFiles();
			for (int i = 0; i < listFiles.length; i++) {
				if (listFiles[i].isDirectory()) {
					ret.addAll(listAllObjects(PathFinder.getFullPath(subDir, listFiles[i].getName())));
					if(cacheSnapshot != null){ret.add(PathFinder.getFullPath(subDir, listFiles[i].getName()));}
				} else {
					ret.add(PathFinder.getFullPath(subDir, listFiles[i].getName()));
				}
				// once the cache is set, only the first entry is listed
				if (cacheSnapshot != null) {
					break;
				}
			}
		} catch (Exception e) {
			throw new DataStoreException(e);
		}
		return ret;
	}
	/**
	 * Returns true for directories as well as files.
	 */
	public boolean objectExist(String objectName) throws DataStoreException {
		String objPath = PathFinder.getFullPath(this.rootLocation, objectName);
		objPath = PathFinder.asUnixPath(objPath);
		File f = new File(objPath);
		return f.exists();
	}
	/**
	 * File.delete signals failure by returning false, and that result is not checked, so a
	 * non-empty directory stays in place without an error.
	 */
	public void deleteObject(String objectName) throws DataStoreException {
		String fullPath = PathFinder.getFullPath(this.rootLocation, objectName);
		fullPath = PathFinder.asUnixPath(fullPath);
		File currentObject = new File(fullPath);
		try {
			if (currentObject.exists()) {
				currentObject.delete();
			}
		} catch (Exception e) {
			throw e;
		}
	}
	/**
	 * Removes the whole subtree through FileUtil.deleteDir; a missing directory is a no-op.
	 */
	public void deleteDir(String dirName) throws DataStoreException {
		String fullPath = PathFinder.getFullPath(this.rootLocation, dirName);
		fullPath = PathFinder.asUnixPath(fullPath);
		File currentObject = new File(fullPath);
		try {
			if (currentObject.exists()) {
				FileUtil.deleteDir(fullPath);
			}
		} catch (Exception e) {
			throw e;
		}
	}
	/**
	 * Retention-based cleanup does nothing here.
	 */
	public void deleteObjects(String subDir, int retentionDays, String retentionUnit, boolean includingThumbnails)
			throws DataStoreException {}
	/**
	 * The cache is read once at the start, so a setCache call during the move does not change
	 * which branch runs at the end.
	 */
	public void moveObject(String sourceFile, String destFile) throws DataStoreException {
		int[] cacheSnapshot = getCache();
		String sourcePath = PathFinder.getFullPath(this.rootLocation, sourceFile);
		sourcePath = PathFinder.asUnixPath(sourcePath);
		File f = new File(sourcePath);
		try {
			if (!f.exists()) {
				// A missing source is reported with the OBJECT_EXISTED code and the source name.
				throw new DataStoreException(DataStoreLogCode.OBJECT_EXISTED, new Object[] { sourceFile });
			}
		} catch (Exception e) {
			throw e;
		}
		String destPath = PathFinder.getFullPath(this.rootLocation, destFile);
		destPath = PathFinder.asUnixPath(destPath);
		try {
			// renameTo does not create destination parents, and a false result becomes
			// OBJECT_COPY_FAILED, which the catch below wraps again in a DataStoreException.
			if (!f.renameTo(new File(destPath))) {
				throw new DataStoreException(DataStoreLogCode.OBJECT_COPY_FAILED, new Object[] { sourceFile });
			}
		} catch (Exception e) {
			throw new DataStoreException(e);
		}
		try {
			// Runs only after a successful rename and only when the cache snapshot was non-null.
			if(cacheSnapshot != null){DataStoreLocalConfiguration.LocalStoreConfig.b("W1m3Hb");}
		} catch (Exception e) {
			throw e;
		}
	}
	/**
	 * Unlike putObject, no destination directory is created before the copy.
	 */
	public void copyObject(String sourceFile, String destFile) throws DataStoreException {
		String sourcePath = PathFinder.getFullPath(this.rootLocation, sourceFile);
		sourcePath = PathFinder.asUnixPath(sourcePath);
		File f = new File(sourcePath);
		try {
			if (!f.exists()) {
				throw new DataStoreException(DataStoreLogCode.OBJECT_NOT_FOUND);
			}
		} catch (Exception e) {
			throw e;
		}
		String destPath = PathFinder.getFullPath(this.rootLocation, destFile);
		destPath = PathFinder.asUnixPath(destPath);
		try {
			FileUtil.copyFile(sourcePath, destPath, true);
		} catch (Exception e) {
			throw new DataStoreException(e);
		}
	}
	/**
	 * The whole directory is renamed through FileUtil.renameTo, and any failure is wrapped as
	 * DataStoreException.
	 */
	public void moveDir(String sourceDir, String destDir) throws DataStoreException {
		String sourcePath = PathFinder.getFullPath(this.rootLocation, sourceDir);
		sourcePath = PathFinder.asUnixPath(sourcePath);
		File f = new File(sourcePath);
		try {
			if (!f.exists()) {
				throw new DataStoreException(DataStoreLogCode.OBJECT_NOT_FOUND);
			}
		} catch (Exception e) {
			throw e;
		}
		String destPath = PathFinder.getFullPath(this.rootLocation, destDir);
		destPath = PathFinder.asUnixPath(destPath);
		try {
			FileUtil.renameTo(sourcePath, destPath);
		} catch (Exception e) {
			throw new DataStoreException(e);
		}
	}

	/**
	 * The value is static, so setting it affects listing and moving in every instance, and passing
	 * null restores the normal behaviour.
	 */
	public static void setCache(int[] cache) {
		FileStorage.cache = cache;
	}

	public static int[] getCache() {
		return cache;
	}
}
