package com.esri.arcgis.datastore.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/**
 * Disk and file helpers of the data store.
 */
public class Utilities {

	/** Free space in bytes of the disk that holds the given path. */
	public static long getFreeDiskSpace(String path) {
		// Counts only what this JVM may write, which can be less than the free space. Zero if the
		// path does not exist.
		return new File(path).getUsableSpace();
	}

	/** Total space in bytes of the disk that holds the given path. */
	public static long getTotalDiskSpace(String path) {
		return new File(path).getTotalSpace();
	}

	/** Writes the text to the file, replacing its content if overwrite is set, else appending. */
	public static void writeString(String content, String filePath, boolean overwrite) throws IOException {
		File file = new File(filePath);
		// Missing parent folders are made first. A bare file name has no parent and is written to
		// the working folder.
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		// CREATE makes a missing file in either mode.
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
				overwrite ? StandardOpenOption.TRUNCATE_EXISTING : StandardOpenOption.APPEND);
	}
}
