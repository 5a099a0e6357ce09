/*
 * Holds the settings of one backup location as a JSON object and converts them to and from a
 * compact key-value string. Every setter and getter reads or writes a property whose key comes
 * from decode, as does each public constant. decode looks up a packed table that unpack fills once
 * in the static block, and it caches each result. parseLocationString builds a descriptor from
 * either a plain path or a list of key-value entries, and toLocationString writes the entries back
 * in a fixed order. The getInternalBackupLocation helpers append a version subfolder to the
 * location for spatiotemporal stores.
 */
package com.esri.arcgis.datastore.common;

import com.esri.arcgis.datastore.model.backup.BackupStore.BackupStoreType;
import com.esri.arcgis.datastore.model.elasticsearch.ElasticsearchUtil;
import com.esri.arcgis.datastore.model.opensearch.OpensearchUtil;
import com.esri.arcgis.datastore.util.PathFinder;
import com.esri.arcgis.discovery.json.JSONObject;

public class BackupLocationDescriptor extends JSONObject {

  /**
   * Seven-entry mask used by unpack: character i of a chunk is XORed with MASK[i % 7] combined
   * with the call's key, so the pattern repeats every seven characters.
   */
  private static final int[] MASK = { 41, 108, 94, 117, 93, 16, 50 };

  /**
   * Packed entries indexed by slot; unpack fills them and only decode reads them.
   */
  private static final String[] ENCODED;

  /**
   * Per-slot cache of decoded results, the same length as ENCODED; a null entry means that slot
   * has not been decoded yet.
   */
  private static final String[] DECODED;

  static {
    // This block sits above the constants because static initializers run in textual order; placed
    // later, it would leave ENCODED and DECODED null when NAME and the others call decode. The
    // table has 61 entries because decode maps keys 20096 to 20156 onto slots 0 to 60.
    String[] table = new String[61];
    // unpack returns the next free index, so the second call appends its chunks directly after
    // those of the first.
    int count = unpack(table, 0, "", 11, 78);
    unpack(table, count, "", 9, 22);
    ENCODED = table;
    DECODED = new String[61];
  }

  /**
   * All public key constants are decoded once during class initialization; their text exists only
   * at run time, through decode.
   */
  public final static String NAME = decode(20145, -21900);

  public final static String LOCATION = decode(20147, -7614);

  public final static String TYPE = decode(20150, -29743);

  public final static String IS_Default = decode(20133, 7243);

  public final static String FOLDER_IS_SHARED = decode(20110, -10815);

  public final static String MAX_RETRIES = decode(20139, 8543);

  public final static String CHUNK_SIZE = decode(20141, -15965);

  public final static String REGION = decode(20134, -24091);

  public final static String COMPRESS = decode(20130, 30205);

  public final static String REPOSITORY_NAME = decode(20125, 10920);

  public final static String ACCOUNT_NAME = decode(20096, 19938);

  public final static String ACCOUNT_KEY = decode(20104, 12156);

  public final static String INSTANCE_PROFILE = decode(20128, -31814);

  public final static String END_POINT = decode(20106, -28802);

  public BackupLocationDescriptor() {
    super();
  }

  public BackupLocationDescriptor(String jsonString) {
    super(jsonString);
  }

  public void setName(String name) {
    this.put(decode(20154, 15225), name);
  }

  public String getName() {
    // Returns null rather than an empty string when the property is absent, and toLocationString
    // relies on that to skip the entry.
    return this.optString(decode(20099, 525), null);
  }

  public void setType(BackupStoreType type) {
    // Stores the enum constant's name so getType can restore it with valueOf; a null type throws
    // NullPointerException here.
    this.put(decode(20148, -32506), type.name());
  }

  public BackupStoreType getType() {
    // A missing property defaults to fs, and a stored value that matches no constant makes valueOf
    // throw IllegalArgumentException. Because this method never returns null, toLocationString
    // always writes a type entry.
    if (this.has(decode(20103, 29705))) {
      return BackupStoreType.valueOf(this.getString(decode(20103, 29705)));
    }
    return BackupStoreType.fs;
  }

  public String getQualifiedLocation() {
    // Joins the type property, or a decoded default when it is absent, with the first present of
    // two other properties, falling back to an empty string when both are missing.
    return this.optString(decode(20103, 29705), decode(20144, 5532)) + ""
        + this.optString(decode(20099, 525), this.optString(decode(20098, -28483), ""));
  }

  public String getQualifiedName() {
    // Builds the same kind of joined text as getQualifiedLocation, with its own decoded default,
    // then passes it through three String.replaceAll calls; each one treats its first argument as
    // a regular expression and deletes every match.
    return (this.optString(decode(20103, 29705), decode(20119, -31092)) + ""
        + this.optString(decode(20099, 525), this.optString(decode(20098, -28483), "")))
        .replaceAll("", "").replaceAll(decode(20123, 4931), "").replaceAll("", "");
  }

  public void setDefault(boolean isDefault) {
    this.put(decode(20097, -21576), isDefault);
  }

  public boolean isDefault() {
    // An absent property reads as false.
    return this.optBoolean(decode(20155, 17922), false);
  }

  public void setLocation(String location) {
    this.put(decode(20098, -28483), location);
  }

  public String getLocation() {
    return this.optString(decode(20126, -20840), null);
  }

  public void setIsShared(boolean shared) {
    this.put(decode(20124, -25599), shared);
  }

  public boolean getIsShared() {
    // An absent property reads as false, although parseLocationString sets it to true for a plain
    // path.
    return this.optBoolean(decode(20135, 25349), false);
  }

  public void setAccountName(String accountName) {
    this.put(decode(20107, -4702), accountName);
  }

  public String getAccountName() {
    return this.optString(decode(20138, 32213), null);
  }

  public void setAccountKey(String accountKey) {
    this.put(decode(20118, -32581), accountKey);
  }

  public String getAccountKey() {
    return this.optString(decode(20151, -12006), null);
  }

  public void setInstanceProfile(String profile) {
    this.put(decode(20100, 18949), profile);
  }

  public String getInstanceProfile() {
    return this.optString(decode(20152, -8310), null);
  }

  public void setMaxRetries(int retries) {
    this.put(decode(20117, -30757), retries);
  }

  public Integer getMaxRetries() {
    // Returns null when the property is absent, so a caller can tell an unset retry count from an
    // explicit 0; the int from optInt is autoboxed.
    if (this.has(decode(20122, -14661))) {
      return this.optInt(decode(20117, -30757));
    }
    return null;
  }

  public void setChunkSize(String size) {
    this.put(decode(20136, 7559), size);
  }

  public String getChunkSize() {
    // Falls back to a decoded default size, so the result is not null when no value is stored.
    return this.optString(decode(20101, 6329), decode(20114, -9153));
  }

  public void setRegion(String region) {
    this.put(decode(20111, -13040), region);
  }

  public String getRegion() {
    return this.optString(decode(20111, -13040), null);
  }

  public void setCompress(boolean compress) {
    this.put(decode(20142, -10563), compress);
  }

  public boolean getCompress() {
    // An absent property reads as true, so compression stays on unless it was turned off
    // explicitly.
    return this.optBoolean(decode(20105, -11089), true);
  }

  public void setRepositoryName(String repositoryName) {
    this.put(decode(20143, 22537), repositoryName);
  }

  public String getRepositoryName() {
    return this.optString(decode(20112, -31580), null);
  }

  public void setEndpoint(String endPoint) {
    this.put(decode(20113, -31181), endPoint);
  }

  public String getEndpoint() {
    return this.optString(decode(20132, -16455), null);
  }

  public static BackupLocationDescriptor parseLocationString(String locationString) throws DataStoreException {
    // Null or empty input yields null, not an empty descriptor.
    if (locationString == null || locationString.isEmpty())
      return null;
    BackupLocationDescriptor locationDescriptor = new BackupLocationDescriptor();
    // String.split drops trailing empty pieces, so a trailing separator adds no entry.
    String[] keyvalues = locationString.split("");
    // When the split gives fewer than two pieces and the contains check fails, the whole input is
    // treated as one plain path rather than as key-value entries.
    if (keyvalues.length < 2 && !locationString.contains("")) {
      locationDescriptor.setType(BackupStoreType.fs);
      locationString = PathFinder.getFullPath(locationString, "");
      // A single plain path is treated as a shared, compressed file system location
      locationDescriptor.setLocation(PathFinder.asUnixPath(locationString));
      locationDescriptor.setCompress(true);
      locationDescriptor.setIsShared(true);
      return locationDescriptor;
    }

    // Kept outside the descriptor so the location can be normalized after the loop, when the type
    // is known no matter where it appeared in the input.
    String location = null;
    BackupStoreType type = null;
    for (String keyvalue : keyvalues) {
      int pos = keyvalue.indexOf("");
      // A result below 1 covers both a piece with no marker (-1) and one with an empty key (0);
      // both are rejected with GENERIC_INVALID_PARAM.
      if (pos < 1) {
        throw new DataStoreException(DataStoreLogCode.GENERIC_INVALID_PARAM, decode(20115, 2747));
      }
      String key = keyvalue.substring(0, pos);
      // The value is everything after the first marker, so any later markers stay part of the
      // value.
      String value = keyvalue.substring(pos + 1, keyvalue.length());
      // Keys match case-insensitively and unmatched keys are ignored; a repeated key overwrites
      // the earlier value because put replaces it.
      if (key.equalsIgnoreCase(decode(20099, 525))) {
        locationDescriptor.setName(value);
      } else if (key.equalsIgnoreCase(decode(20103, 29705))) {
        // Lowercased before valueOf, so an input value FS resolves to the fs constant. Text that
        // matches no constant throws IllegalArgumentException, not DataStoreException.
        type = BackupStoreType.valueOf(value.toLowerCase());
        locationDescriptor.setType(type);
      } else if (key.equalsIgnoreCase(decode(20098, -28483))) {
        location = value; // normalized below once the type is known
        // The raw value is stored first, so store types other than fs keep it exactly as given.
        locationDescriptor.setLocation(value);
      } else if (key.equalsIgnoreCase(decode(20108, -4123))) {
        locationDescriptor.setAccountName(value);
      } else if (key.equalsIgnoreCase(decode(20140, 32160))) {
        locationDescriptor.setAccountKey(value);
      } else if (key.equalsIgnoreCase(decode(20149, 8849))) {
        locationDescriptor.setRegion(value);
      } else if (key.equalsIgnoreCase(decode(20137, 2387))) {
        locationDescriptor.setRepositoryName(value);
      } else if (key.equalsIgnoreCase(decode(20132, -16455))) {
        locationDescriptor.setEndpoint(value);
      } else if (key.equalsIgnoreCase(decode(20100, 18949))) {
        locationDescriptor.setInstanceProfile(value);
      }
    }

    // Only file system locations, whether stated or implied by a missing type, get path
    // normalization; a location given before the type entry is still handled because this runs
    // after the loop.
    if (location != null && (type == null || type.equals(BackupStoreType.fs))) {
      // Resolve relative paths to a full path.
      location = PathFinder.getFullPath(location, "");
      locationDescriptor.setLocation(PathFinder.asUnixPath(location));
    }

    return locationDescriptor;
  }

  public static String toLocationString(BackupLocationDescriptor backupLocation) throws DataStoreException {
    if (backupLocation == null)
      return null;
    // Entries are appended in a fixed order: name, type, location, account name, account key,
    // instance profile, region, repository name, endpoint. Unset properties are skipped.
    StringBuilder sb = new StringBuilder();

    // isFirst decides whether a separator goes before the next entry.
    boolean isFirst = true;
    if (backupLocation.getName() != null) {
      isFirst = false;
      sb.append(decode(20121, -12844) + backupLocation.getName());
    }

    // getType defaults to fs, so this branch always runs and isFirst is false from here on. The
    // branches from region onward leave isFirst unchanged, which has no effect on the output for
    // that reason.
    if (backupLocation.getType() != null) {
      if (!isFirst) {
        sb.append("");
      }
      isFirst = false;
      sb.append(decode(20146, -11818) + backupLocation.getType());
    }

    if (backupLocation.getLocation() != null) {
      if (!isFirst) {
        sb.append("");
      }
      isFirst = false;
      sb.append(decode(20131, -15441) + backupLocation.getLocation());
    }

    if (backupLocation.getAccountName() != null) {
      if (!isFirst) {
        sb.append("");
      }
      isFirst = false;
      sb.append(decode(20116, -17651) + backupLocation.getAccountName());
    }

    if (backupLocation.getAccountKey() != null) {
      if (!isFirst) {
        sb.append("");
      }
      isFirst = false;
      sb.append(decode(20156, -25338) + backupLocation.getAccountKey());
    }

    if (backupLocation.getInstanceProfile() != null) {
      if (!isFirst) {
        sb.append("");
      }
      isFirst = false;
      sb.append(decode(20102, -2197) + backupLocation.getInstanceProfile());
    }

    if (backupLocation.getRegion() != null) {
      if (!isFirst) {
        sb.append("");
      }
      sb.append(decode(20120, -7652) + backupLocation.getRegion());
    }

    if (backupLocation.getRepositoryName() != null) {
      if (!isFirst) {
        sb.append("");
      }
      sb.append(decode(20153, 28907) + backupLocation.getRepositoryName());
    }

    if (backupLocation.getEndpoint() != null) {
      if (!isFirst) {
        sb.append("");
      }
      sb.append(decode(20109, 7105) + backupLocation.getEndpoint());
    }

    // Example: a descriptor with only a location set still yields two entries, type fs followed by
    // the location, because of the type default.
    return sb.toString();
  }

  /*
   * For spatiotemporal stores the backup goes into a subfolder named after the Opensearch backup store version
   * when that version is positive.
   */
  public static String getInternalBackupLocation(BackupLocationDescriptor locDescriptor,
      DataStoreCommon.StoreType storeType, String dataStoreVersion) {
    // Every other store type gets the stored location back unchanged, and a missing location gives
    // null.
    if (DataStoreCommon.StoreType.spatioTemporal.equals(storeType)) {
      String location = locDescriptor.optString(decode(20098, -28483), null);
      if (location != null) {
        // A null version, or one of 0 or less, leaves the location as it is. A version of 2 passes
        // a decoded prefix followed by 2 to getFullPath as the subfolder.
        Integer version = OpensearchUtil.getBackupStoreVersion(dataStoreVersion);
        if (version != null && version.intValue() > 0) {
          location = PathFinder.getFullPath(location, decode(20127, 742) + version);
        }
      }
      return location;
    }

    return locDescriptor.optString(decode(20098, -28483), null);
  }

  public static String getInternalBackupLocation(String backupLocation, DataStoreCommon.StoreType storeType,
      String dataStoreVersion) {
    // Same rule as the descriptor overload, applied to a plain string: a null location comes back
    // as null, and stores that are not spatiotemporal get their input back unchanged.
    if (DataStoreCommon.StoreType.spatioTemporal.equals(storeType)) {
      if (backupLocation != null) {
        Integer version = OpensearchUtil.getBackupStoreVersion(dataStoreVersion);
        if (version != null && version.intValue() > 0) {
          backupLocation = PathFinder.getFullPath(backupLocation, decode(20129, -1558) + version);
        }
      }
      return backupLocation;
    }

    return backupLocation;
  }

  @Deprecated
  public static String getELSInternalBackupLocation(String backupLocation, DataStoreCommon.StoreType storeType,
      String dataStoreVersion) {
    // Uses the Elasticsearch version lookup and a threshold of 3 instead of 1, so versions 1 and 2
    // leave the location unchanged and version 3 appends a subfolder built from the version.
    if (DataStoreCommon.StoreType.spatioTemporal.equals(storeType)) {
      if (backupLocation != null) {
        Integer version = ElasticsearchUtil.getBackupStoreVersion(dataStoreVersion);
        if (version != null && version.intValue() >= 3) {
          backupLocation = PathFinder.getFullPath(backupLocation, "" + version);
        }
      }
      return backupLocation;
    }

    return backupLocation;
  }

  // Splits a packed table into its chunks; each chunk after the first is prefixed by its length.
  private static int unpack(String[] table, int index, String packed, int firstLength, int key) {
    // Chunk lengths after the first come from the packed text itself: the character at the current
    // position is read as the next length and then skipped.
    int length = firstLength;
    int pos = 0;
    while (true) {
      char[] chars = packed.substring(pos, pos + length).toCharArray();
      int i = 0;
      do {
        // Example: position 8 uses MASK[1], which is 108, so with key 78 each such character is
        // XORed with 78 ^ 108 = 34.
        chars[i] ^= key ^ MASK[i % 7];
        i++;
      } while (i < chars.length);
      // Interned so that equal results share one instance.
      table[index++] = new String(chars).intern();
      pos += length;
      // Stops once the position reaches the end of the packed text and returns the next free index
      // for any following call.
      if (pos >= packed.length()) {
        return index;
      }
      length = packed.charAt(pos);
      pos++;
    }
  }

	private static String decode(int key, int seed) {
		// Maps the key onto a slot; for example, 20099 XOR 20096 is 3. The decoding below runs
		// once per slot, and later calls return the cached string.
		int slot = (key ^ 20096) & 0xffff;
		if (DECODED[slot] == null) {
			char[] chars = ENCODED[slot].toCharArray();
			int base;
			// The low byte of the first stored character selects a base from a fixed 256-entry
			// substitution table; that base offsets both salts.
			switch (chars[0] & 0xff) {
			case 0: base = 112; break;
			case 1: base = 183; break;
			case 2: base = 86; break;
			case 3: base = 51; break;
			case 4: base = 204; break;
			case 5: base = 153; break;
			case 6: base = 216; break;
			case 7: base = 186; break;
			case 8: base = 155; break;
			case 9: base = 223; break;
			case 10: base = 168; break;
			case 11: base = 126; break;
			case 12: base = 247; break;
			case 13: base = 120; break;
			case 14: base = 143; break;
			case 15: base = 255; break;
			case 16: base = 189; break;
			case 17: base = 3; break;
			case 18: base = 96; break;
			case 19: base = 139; break;
			case 20: base = 188; break;
			case 21: base = 167; break;
			case 22: base = 117; break;
			case 23: base = 0; break;
			case 24: base = 158; break;
			case 25: base = 128; break;
			case 26: base = 33; break;
			case 27: base = 31; break;
			case 28: base = 119; break;
			case 29: base = 198; break;
			case 30: base = 176; break;
			case 31: base = 228; break;
			case 32: base = 249; break;
			case 33: base = 85; break;
			case 34: base = 102; break;
			case 35: base = 71; break;
			case 36: base = 212; break;
			case 37: base = 79; break;
			case 38: base = 140; break;
			case 39: base = 37; break;
			case 40: base = 74; break;
			case 41: base = 63; break;
			case 42: base = 30; break;
			case 43: base = 175; break;
			case 44: base = 163; break;
			case 45: base = 94; break;
			case 46: base = 6; break;
			case 47: base = 109; break;
			case 48: base = 105; break;
			case 49: base = 114; break;
			case 50: base = 185; break;
			case 51: base = 253; break;
			case 52: base = 43; break;
			case 53: base = 184; break;
			case 54: base = 129; break;
			case 55: base = 202; break;
			case 56: base = 101; break;
			case 57: base = 73; break;
			case 58: base = 111; break;
			case 59: base = 231; break;
			case 60: base = 108; break;
			case 61: base = 220; break;
			case 62: base = 65; break;
			case 63: base = 248; break;
			case 64: base = 18; break;
			case 65: base = 149; break;
			case 66: base = 214; break;
			case 67: base = 243; break;
			case 68: base = 87; break;
			case 69: base = 4; break;
			case 70: base = 144; break;
			case 71: base = 142; break;
			case 72: base = 110; break;
			case 73: base = 182; break;
			case 74: base = 80; break;
			case 75: base = 88; break;
			case 76: base = 206; break;
			case 77: base = 201; break;
			case 78: base = 187; break;
			case 79: base = 137; break;
			case 80: base = 123; break;
			case 81: base = 44; break;
			case 82: base = 17; break;
			case 83: base = 66; break;
			case 84: base = 164; break;
			case 85: base = 211; break;
			case 86: base = 75; break;
			case 87: base = 207; break;
			case 88: base = 28; break;
			case 89: base = 53; break;
			case 90: base = 23; break;
			case 91: base = 224; break;
			case 92: base = 160; break;
			case 93: base = 14; break;
			case 94: base = 208; break;
			case 95: base = 229; break;
			case 96: base = 82; break;
			case 97: base = 238; break;
			case 98: base = 10; break;
			case 99: base = 254; break;
			case 100: base = 240; break;
			case 101: base = 196; break;
			case 102: base = 225; break;
			case 103: base = 215; break;
			case 104: base = 27; break;
			case 105: base = 91; break;
			case 106: base = 221; break;
			case 107: base = 173; break;
			case 108: base = 11; break;
			case 109: base = 116; break;
			case 110: base = 72; break;
			case 111: base = 217; break;
			case 112: base = 191; break;
			case 113: base = 98; break;
			case 114: base = 67; break;
			case 115: base = 199; break;
			case 116: base = 232; break;
			case 117: base = 56; break;
			case 118: base = 64; break;
			case 119: base = 121; break;
			case 120: base = 107; break;
			case 121: base = 34; break;
			case 122: base = 50; break;
			case 123: base = 57; break;
			case 124: base = 99; break;
			case 125: base = 150; break;
			case 126: base = 69; break;
			case 127: base = 25; break;
			case 128: base = 132; break;
			case 129: base = 135; break;
			case 130: base = 100; break;
			case 131: base = 245; break;
			case 132: base = 157; break;
			case 133: base = 145; break;
			case 134: base = 141; break;
			case 135: base = 47; break;
			case 136: base = 219; break;
			case 137: base = 134; break;
			case 138: base = 162; break;
			case 139: base = 104; break;
			case 140: base = 90; break;
			case 141: base = 234; break;
			case 142: base = 59; break;
			case 143: base = 210; break;
			case 144: base = 192; break;
			case 145: base = 48; break;
			case 146: base = 19; break;
			case 147: base = 8; break;
			case 148: base = 138; break;
			case 149: base = 236; break;
			case 150: base = 12; break;
			case 151: base = 21; break;
			case 152: base = 122; break;
			case 153: base = 40; break;
			case 154: base = 84; break;
			case 155: base = 5; break;
			case 156: base = 180; break;
			case 157: base = 193; break;
			case 158: base = 61; break;
			case 159: base = 16; break;
			case 160: base = 133; break;
			case 161: base = 52; break;
			case 162: base = 230; break;
			case 163: base = 241; break;
			case 164: base = 172; break;
			case 165: base = 148; break;
			case 166: base = 235; break;
			case 167: base = 9; break;
			case 168: base = 190; break;
			case 169: base = 156; break;
			case 170: base = 166; break;
			case 171: base = 97; break;
			case 172: base = 195; break;
			case 173: base = 177; break;
			case 174: base = 178; break;
			case 175: base = 251; break;
			case 176: base = 70; break;
			case 177: base = 1; break;
			case 178: base = 181; break;
			case 179: base = 58; break;
			case 180: base = 226; break;
			case 181: base = 35; break;
			case 182: base = 93; break;
			case 183: base = 113; break;
			case 184: base = 55; break;
			case 185: base = 246; break;
			case 186: base = 103; break;
			case 187: base = 197; break;
			case 188: base = 227; break;
			case 189: base = 152; break;
			case 190: base = 147; break;
			case 191: base = 136; break;
			case 192: base = 118; break;
			case 193: base = 78; break;
			case 194: base = 49; break;
			case 195: base = 161; break;
			case 196: base = 22; break;
			case 197: base = 68; break;
			case 198: base = 46; break;
			case 199: base = 213; break;
			case 200: base = 154; break;
			case 201: base = 218; break;
			case 202: base = 32; break;
			case 203: base = 42; break;
			case 204: base = 24; break;
			case 205: base = 165; break;
			case 206: base = 233; break;
			case 207: base = 45; break;
			case 208: base = 171; break;
			case 209: base = 146; break;
			case 210: base = 76; break;
			case 211: base = 115; break;
			case 212: base = 203; break;
			case 213: base = 200; break;
			case 214: base = 89; break;
			case 215: base = 250; break;
			case 216: base = 95; break;
			case 217: base = 36; break;
			case 218: base = 26; break;
			case 219: base = 2; break;
			case 220: base = 252; break;
			case 221: base = 60; break;
			case 222: base = 170; break;
			case 223: base = 209; break;
			case 224: base = 179; break;
			case 225: base = 81; break;
			case 226: base = 77; break;
			case 227: base = 194; break;
			case 228: base = 239; break;
			case 229: base = 54; break;
			case 230: base = 29; break;
			case 231: base = 244; break;
			case 232: base = 7; break;
			case 233: base = 106; break;
			case 234: base = 38; break;
			case 235: base = 39; break;
			case 236: base = 237; break;
			case 237: base = 174; break;
			case 238: base = 83; break;
			case 239: base = 130; break;
			case 240: base = 151; break;
			case 241: base = 205; break;
			case 242: base = 127; break;
			case 243: base = 92; break;
			case 244: base = 13; break;
			case 245: base = 159; break;
			case 246: base = 62; break;
			case 247: base = 20; break;
			case 248: base = 41; break;
			case 249: base = 169; break;
			case 250: base = 242; break;
			case 251: base = 131; break;
			case 252: base = 124; break;
			case 253: base = 125; break;
			case 254: base = 222; break;
			default: base = 15; break;
			}
			int offset = base;
			// Each seed byte minus the base, wrapped into 0 to 255. For seed 525 (0x020D) and base
			// 112, salt1 is 13 - 112 + 256 = 157 and salt2 is 2 - 112 + 256 = 146. A negative seed
			// such as -21900 is first masked to 0xAA74, which gives bytes 116 and 170.
			int salt1 = (seed & 0xff) - offset;
			if (salt1 < 0) { salt1 += 256; }
			int salt2 = ((seed & 0xffff) >>> 8) - offset;
			if (salt2 < 0) { salt2 += 256; }
			for (int pos = 0; pos < chars.length; ++pos) {
				// Even positions use salt1 and odd positions use salt2, so two independent streams
				// interleave.
				int salt = (pos % 2 == 0) ? salt1 : salt2;
				chars[pos] ^= salt;
				if (pos % 2 == 0) {
					// After each XOR, the salt just used is rotated right by three bits within a
					// byte and mixed with the character it produced, so each output depends on the
					// earlier ones of the same parity. The mask keeps the salt within 0 to 255
					// even for characters above 255.
					salt1 = (((salt1 >>> 3) | (salt1 << 5)) ^ chars[pos]) & 0xff;
				} else {
					salt2 = (((salt2 >>> 3) | (salt2 << 5)) ^ chars[pos]) & 0xff;
				}
			}
			// The cache is keyed by slot only, so the seed matters only on the first call for a
			// slot; later calls get this entry whatever seed they pass.
			DECODED[slot] = new String(chars).intern();
		}
		return DECODED[slot];
	}
}
