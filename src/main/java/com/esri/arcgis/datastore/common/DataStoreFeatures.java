package com.esri.arcgis.datastore.common;

import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The features configured on a machine: the enterprise geodatabase (relational
 * store), the NoSQL database (tile cache) and big data (spatiotemporal store).
 */
public class DataStoreFeatures extends JSONObject {

	/**
	 * Keys of the JSON object. Each setter puts a boolean under its key; a feature never set has
	 * no key at all.
	 */
	public static final String FEATURE_EGDB = "featureEgdb";
	public static final String FEATURE_NOSQLDB = "featureNosqlDB";
	public static final String FEATURE_BIGDATA = "featureBigData";

	public DataStoreFeatures() {
	}

	public DataStoreFeatures(String json) throws JSONException {
		super(json);
	}

	public void setFeatureEgdb(boolean enabled) {
		this.put(FEATURE_EGDB, enabled);
	}

	public void setFeatureNosqlDB(boolean enabled) {
		this.put(FEATURE_NOSQLDB, enabled);
	}

	public void setFeatureBigData(boolean enabled) {
		this.put(FEATURE_BIGDATA, enabled);
	}
}
