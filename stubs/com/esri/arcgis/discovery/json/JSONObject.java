// Stand-in for the maker's JSON object type: hands on to org.json, keeping nested
// objects and arrays as the stand-in's types so that callers can keep editing them.
package com.esri.arcgis.discovery.json;

import java.util.Map;

public class JSONObject extends org.json.JSONObject {

	public JSONObject() {
		super();
	}

	public JSONObject(String source) throws JSONException {
		super(source);
	}

	public JSONObject(Map<?, ?> map) {
		super(map);
	}

	@Override
	public Object opt(String key) {
		Object value = super.opt(key);
		Object wrapped = toStandIn(value);
		if (wrapped != value)
			super.put(key, wrapped);
		return wrapped;
	}

	@Override
	public JSONObject getJSONObject(String key) throws JSONException {
		if (!(opt(key) instanceof JSONObject))
			throw new JSONException("JSONObject[" + quote(key) + "] is not a JSONObject.");
		return (JSONObject) opt(key);
	}

	@Override
	public JSONObject optJSONObject(String key) {
		Object value = opt(key);
		return value instanceof JSONObject ? (JSONObject) value : null;
	}

	@Override
	public JSONArray getJSONArray(String key) throws JSONException {
		if (!(opt(key) instanceof JSONArray))
			throw new JSONException("JSONObject[" + quote(key) + "] is not a JSONArray.");
		return (JSONArray) opt(key);
	}

	@Override
	public JSONArray optJSONArray(String key) {
		Object value = opt(key);
		return value instanceof JSONArray ? (JSONArray) value : null;
	}

	@Override
	public JSONObject put(String key, Object value) throws JSONException {
		super.put(key, value);
		return this;
	}

	/** Turns org.json's own nested types into the stand-in's. */
	static Object toStandIn(Object value) {
		if (value instanceof org.json.JSONObject && !(value instanceof JSONObject))
			return new JSONObject(((org.json.JSONObject) value).toMap());
		if (value instanceof org.json.JSONArray && !(value instanceof JSONArray))
			return new JSONArray(((org.json.JSONArray) value).toString());
		return value;
	}
}
