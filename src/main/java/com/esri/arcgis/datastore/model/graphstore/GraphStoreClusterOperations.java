/*
 * Fetches the system database health of a graph store: a path built once at class load is sent as
 * a GET through the given client, and the response is checked before it is returned.
 */
package com.esri.arcgis.datastore.model.graphstore;

import com.esri.arcgis.datastore.util.httpclient.RestResponse;

public class GraphStoreClusterOperations {

	private static final String REQUEST_PATH;

	// decodes the encoded request path
	static {
		char[] chars = "".toCharArray();
		int i = 0;
		do {
			int key;
			// The key repeats every seven positions, so index 7 uses the same key as index 0.
			switch (i % 7) {
				case 0:
					key = 109;
					break;
				case 1:
					key = 116;
					break;
				case 2:
					key = 59;
					break;
				case 3:
					key = 45;
					break;
				case 4:
					key = 21;
					break;
				case 5:
					key = 69;
					break;
				default:
					key = 57;
					break;
			}
			// Each char is XORed with 107 XOR the position key.
			chars[i] = (char) (chars[i] ^ (107 ^ key));
			i++;
		} while (i < chars.length);
		REQUEST_PATH = new String(chars).intern();
	}

	public static RestResponse getSystemDBHealth(GraphStoreRestClient restClient) throws Exception	{
		RestResponse resp = restClient.doGet(REQUEST_PATH);
		// Any exception raised by this check propagates to the caller.
		RestResponse.assertRestResponse(resp);
		return resp;
	}

}//public class GraphStoreClusterOperations {
