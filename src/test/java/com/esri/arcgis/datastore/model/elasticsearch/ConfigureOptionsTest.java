/*
 * Round-trips configure options through an encrypted file and checks how StoreConfiguration
 * equality behaves. The options are parsed from JSON and given a backup schedule and a
 * lastModified value. They are then encrypted, written, read back and decrypted. Equality holds
 * across the round trip and after lastModified changes, but not after the admin password changes.
 */
package com.esri.arcgis.datastore.model.elasticsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.esri.arcgis.datastore.common.DataStoreSchedule;
import com.esri.arcgis.datastore.util.FileUtil;
import com.esri.arcgis.datastore.util.Utilities;
import com.esri.arcgis.discovery.security.Cryptographer;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigureOptionsTest {

  @Test
  void optionsComeBackFromTheirEncryptedFile(@TempDir File dataDir) throws Exception {
    ConfigureOptions options = new ConfigureOptions("{\"nodeName\":\"node1\",\"transportPort\":9320,"
        + "\"storeConfig\":{\"clusterName\":\"cluster1\",\"adminName\":\"admin\",\"adminPassword\":\"secret\"}}");
    StoreConfiguration storeConfig = options.getStoreConfig();
    DataStoreSchedule backupSchedule = new DataStoreSchedule();
    backupSchedule.setStartTime("02:00");
    storeConfig.setBackupSchedule(backupSchedule);
    storeConfig.setLastModified(42);
    options.setStoreConfig(storeConfig);

    String filePath = new File(dataDir, "options").getPath();
    Utilities.writeString(new Cryptographer().encrypt(options.toString()), filePath, true);
    // The saved text must not show the admin password in plain form.
    assertFalse(FileUtil.readFileAsString(filePath).contains("secret"));
    ConfigureOptions read = new ConfigureOptions(new Cryptographer().decrypt(FileUtil.readFileAsString(filePath)));

    assertEquals("node1", read.getNodeName());
    assertEquals(9320, read.getTransportPort());
    StoreConfiguration readConfig = read.getStoreConfig();
    assertEquals(storeConfig, readConfig);
    assertEquals("cluster1", readConfig.getClusterName());
    assertEquals("02:00", readConfig.getBackupSchedule().getStartTime());
    // lastModified moves from 42 to 43 and the configurations stay equal, so equals leaves that
    // field out, while the password counts.
    readConfig.setLastModified(43);
    assertEquals(storeConfig, readConfig);
    readConfig.setAdminPassword("changed");
    assertNotEquals(storeConfig, readConfig);
  }
}
