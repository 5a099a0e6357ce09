/*
 * Filters directory entries down to those whose lowercased name contains a fixed prefix directly
 * followed by the given short release string.
 */
package com.esri.arcgis.datastore.model.dbms;

import com.esri.arcgis.datastore.util.StringUtil;

import java.io.File;
import java.io.FilenameFilter;

class ReleaseFileFilter
  implements FilenameFilter
{
  final String shortRelease;
  final DataStoreAdminManager manager;
  private static final String namePrefix;

  // decodes the file name prefix
  static
  {
    char[] chars = "".toCharArray();
    int index = 0;
    do {
      int shift;
      switch (index % 7) {
        case 0:
          shift = 15;
          break;
        case 1:
          shift = 100;
          break;
        case 2:
          shift = 118;
          break;
        case 3:
          shift = 76;
          break;
        case 4:
          shift = 110;
          break;
        case 5:
          shift = 78;
          break;
        default:
          shift = 68;
          break;
      }
      // Each character is XORed with 85 combined with a key that cycles through seven values by
      // position. For example, index 3 uses 85 ^ 76 = 25.
      chars[index] = (char) (chars[index] ^ (85 ^ shift));
      index++;
    } while (index < chars.length);
    namePrefix = new String(chars).intern();
  }
  
  ReleaseFileFilter(DataStoreAdminManager manager, String shortRelease)
  {
    this.manager = manager;
    this.shortRelease = shortRelease;
  }
  
  @Override
  public boolean accept(File dir, String name)
  {
    // Matches anywhere in the name, not only at its start. The dir argument is not consulted, and
    // shortRelease is compared as passed in, without lowercasing.
    return StringUtil.normalize(name, StringUtil.NormalizationType.LOWER).contains(namePrefix + this.shortRelease);
  }
}
