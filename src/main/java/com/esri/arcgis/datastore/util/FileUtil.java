/*
 * Reads a whole file, given by its path, into a string, decoding its bytes as UTF-8 whatever the
 * platform's default charset.
 */
package com.esri.arcgis.datastore.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * File helpers of the data store.
 */
public class FileUtil {

	public static String readFileAsString(String filePath) throws IOException {
		return new String(Files.readAllBytes(Paths.get(filePath)), StandardCharsets.UTF_8);
	}
}
