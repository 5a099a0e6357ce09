/*
 * Checks that tile cache configuration options survive a save to a file and a read back from it.
 * The admin name and password, the nested primary machine and the owning system info all come
 * back, while the saved file does not hold the password as plain text. The file lives in a JUnit
 * temporary directory, so each run starts empty.
 */
package com.esri.arcgis.datastore.model.couchdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.esri.arcgis.datastore.util.FileUtil;
import com.esri.arcgis.discovery.json.JSONObject;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TileCacheConfigurationOptionsTest {

  @TempDir
  Path dir;

  @Test
  void optionsComeBackFromTheirEncryptedFile() throws Exception {
    TileCacheConfigurationOptions options = new TileCacheConfigurationOptions(new JSONObject(
        "{\"adminUsername\":\"admin\",\"adminPassword\":\"s3cret\",\"primaryMachine\":{\"hostname\":\"node1\"}}"));
    // Set after construction, so the round trip also covers a value that was not in the source
    // JSON.
    options.setOwningSysInfo(new TileCacheOwningSysInfo("{\"owningSysAdminUser\":\"siteadmin\"}"));
    String file = dir.resolve("options.json").toString();

    TileCacheConfigurationOptions.saveConfigurationToFile(file, options);
    assertFalse(FileUtil.readFileAsString(file).contains("s3cret"));

    TileCacheConfigurationOptions read = new TileCacheConfigurationOptions(
        TileCacheConfigurationOptions.readConfigurationFromFile(file));
    assertEquals("admin", read.getAdminUsername());
    assertEquals("s3cret", read.getAdminPassword());
    assertEquals("node1", read.getPrimaryMachine().getHostname());
    assertEquals("siteadmin", read.getOwningSysInfo().getOwningSysAdminUser());
  }
}
