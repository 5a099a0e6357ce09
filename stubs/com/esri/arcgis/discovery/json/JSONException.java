// Stand-in for the maker's JSON exception: org.json's, unchecked.
package com.esri.arcgis.discovery.json;

public class JSONException extends org.json.JSONException {

	private static final long serialVersionUID = 1L;

	public JSONException(String message) {
		super(message);
	}
}
