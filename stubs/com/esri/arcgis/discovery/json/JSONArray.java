// Stand-in for the maker's JSON array type: hands on to org.json (see JSONObject).
package com.esri.arcgis.discovery.json;

import java.util.Collection;

public class JSONArray extends org.json.JSONArray {

	public JSONArray() {
		super();
	}

	public JSONArray(String source) throws JSONException {
		super(source);
	}

	public JSONArray(Collection<?> collection) {
		super(collection);
	}

	@Override
	public Object opt(int index) {
		Object value = super.opt(index);
		Object wrapped = JSONObject.toStandIn(value);
		if (wrapped != value)
			super.put(index, wrapped);
		return wrapped;
	}

	@Override
	public Object get(int index) throws JSONException {
		super.get(index);
		return opt(index);
	}

	@Override
	public JSONObject getJSONObject(int index) throws JSONException {
		if (!(get(index) instanceof JSONObject))
			throw new JSONException("JSONArray[" + index + "] is not a JSONObject.");
		return (JSONObject) opt(index);
	}

	@Override
	public JSONArray put(Object value) {
		super.put(value);
		return this;
	}
}
