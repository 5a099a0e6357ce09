/*
 * Static helpers that send HTTP GET and POST requests through Apache HttpClient and return the
 * reply as a parsed JSONObject or as an in-memory stream, plus small URL helpers for host, port
 * and host replacement. Each request method builds a fresh client with getNewHttpClient, attaches
 * basic credentials when both user and password are given, sets headers, executes, and shuts the
 * client's connection manager down in its finally block. Any IOException, including HTTP error
 * statuses, is replaced by a connection-error message that names only the host from getHost.
 * Header names, parameter names and other fixed text come from decodeString, which needs the
 * static initializer to have filled encodedStrings first and caches each result.
 */
package com.esri.arcgis.datastore.util;

import com.esri.arcgis.datastore.common.DataStoreLogCode;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Holds no instance state; the only shared state is the pair of static string tables filled at
 * class load and the lazily filled decode cache.
 */
public class HttpUtil {

	/**
	 * Stored as a boxed Integer in a request parameter by postFilesToURL, postInputStreamToURL,
	 * postToURL with name/value pairs, and both GET methods; the entity-based postToURL does not
	 * set it.
	 */
	public static final int CONNECTION_TIMEOUT = 5000;

	private static TrustManager[] trustManagers = null;

	// Masked string entries, unmasked lazily by decodeString
	private static final String[] encodedStrings;
	/**
	 * Cache parallel to encodedStrings, indexed the same way; a null slot means that entry has not
	 * yet been decoded.
	 */
	private static final String[] decodedStrings;

	// Per-position masks used when unpacking the string blobs
	private static final int[] UNPACK_MASKS = { 109, 94, 107, 14, 79, 40, 10 };

	// Key lookup indexed by the first character of an encoded string
	private static final int[] KEY_TABLE = {
		165, 133, 251, 98, 79, 254, 17, 242, 40, 34,
		94, 101, 192, 183, 160, 117, 89, 241, 30, 185,
		96, 152, 80, 243, 179, 233, 11, 41, 238, 218,
		102, 197, 111, 155, 163, 156, 33, 115, 125, 159,
		175, 214, 180, 234, 166, 168, 124, 56, 64, 66,
		130, 24, 154, 92, 112, 135, 191, 126, 181, 128,
		5, 172, 3, 49, 169, 65, 53, 145, 198, 0,
		84, 71, 100, 200, 59, 184, 213, 211, 87, 201,
		146, 231, 132, 162, 63, 108, 85, 202, 110, 35,
		78, 39, 121, 16, 9, 244, 48, 129, 136, 140,
		227, 74, 237, 50, 77, 106, 81, 60, 118, 7,
		82, 37, 208, 14, 109, 95, 83, 99, 23, 212,
		113, 15, 164, 19, 255, 27, 240, 209, 55, 206,
		253, 245, 225, 134, 93, 230, 142, 22, 188, 189,
		88, 4, 116, 239, 195, 105, 6, 171, 149, 170,
		252, 232, 204, 249, 226, 161, 229, 122, 57, 18,
		235, 90, 224, 25, 153, 158, 207, 194, 199, 173,
		151, 67, 143, 137, 97, 221, 248, 203, 28, 247,
		215, 20, 236, 193, 62, 43, 205, 176, 167, 86,
		228, 220, 131, 10, 91, 114, 31, 138, 42, 13,
		107, 12, 123, 177, 51, 187, 44, 72, 52, 190,
		127, 21, 196, 216, 103, 178, 150, 58, 8, 186,
		73, 147, 182, 141, 250, 222, 47, 217, 223, 32,
		144, 36, 148, 61, 46, 246, 68, 69, 219, 2,
		157, 174, 38, 26, 29, 76, 210, 75, 119, 1,
		104, 139, 45, 70, 54, 120
	};

	static {
		// Both tables hold 34 slots, so every index decodeString derives must fall in 0..33; for
		// example id 21053 gives 0x523D ^ 0x521C = 33, the highest slot used.
		String[] strings = new String[34];
		// The returned count is the next free slot, so the second blob is written directly after
		// the first and both fill one array in order.
		int count = unpackStrings(strings, 0, "", 4, 94);
		unpackStrings(strings, count, "", 5, 68);
		encodedStrings = strings;
		// Starts with every slot null, so each string is decoded at most once per slot after its
		// first use.
		decodedStrings = new String[34];
		trustManagers = null;
	}

	/**
	 * Post files and properties to a URL as a multipart request.
	 */
	public static JSONObject postFilesToURL(String urlStr, 
			Map<String, String> filesToPost, Map<String, String> props, 
			String user, String password) 
	throws Exception {
		// Declared outside the try so the finally block can shut the client down even when
		// building or executing the request throws.
		DefaultHttpClient httpClient = null;
		try {
			
			// A non-null caller map gets the default entry added in place, so the caller sees the
			// change and an unmodifiable map would throw here.
			if (props == null) props = new HashMap<String, String>();
			// The default entry is added only when the map lacks that key, so a value the caller
			// supplied for it is kept.
			if (!props.containsKey("")) props.put("", decodeString(20993, -14631));

			// Create http client
			httpClient = getNewHttpClient(urlStr);
			
			// Set basic auth - User/Pass credentials
			if ((user != null) && (password != null)) {
				// AuthScope.ANY offers these credentials to whatever host, port or realm
				// challenges the client, not only the host in urlStr.
				Credentials defaultCreds = new UsernamePasswordCredentials(user, password);
				httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, defaultCreds);
			}

			// Create HTTP Post
			HttpPost httpPost = new HttpPost(urlStr);
			// The parameter name comes from decodeString; the value is CONNECTION_TIMEOUT boxed as
			// an Integer.
			httpPost.getParams().setParameter(decodeString(21004, -10680),	new Integer(CONNECTION_TIMEOUT));
			
			// Add files
			MultipartEntity mpEntity = new MultipartEntity();
			// With a null file map the request carries only the property parts.
			if (filesToPost != null) {
				for (String name: filesToPost.keySet()) {
					String filePathStr = filesToPost.get(name);
					// FileBody reads the file when the entity is written during execute, so a
					// missing path fails there as an IOException and is reported as a connection
					// error.
					FileBody filebody = new FileBody(new File(filePathStr));
					mpEntity.addPart(name, filebody);
				}
			}

			// Add non-file props
			if (props != null) {
				for (String name: props.keySet()) {
					StringBody stringbody1 = new StringBody(props.get(name));
					mpEntity.addPart(name, stringbody1);
				}
			}
			
			// Submit request
			httpPost.setEntity(mpEntity);
			// Both headers get the same ADMIN_REFERRER value; setHeader replaces any earlier
			// header of the same name.
			httpPost.setHeader(decodeString(20995, -2561), DataStoreAdminTokenUtil.ADMIN_REFERRER);
	    	httpPost.setHeader(decodeString(21014, -6974), DataStoreAdminTokenUtil.ADMIN_REFERRER);
			HttpContext httpContext = new BasicHttpContext();
			// BasicResponseHandler returns the body as a string for statuses below 300 and throws
			// HttpResponseException, an IOException, otherwise, so an error status reaches the
			// catch block below.
			String resultAsString = httpClient.execute(httpPost, new BasicResponseHandler());
			
			// Check for response
			if (resultAsString == null) {
				String s = DataStoreLogCode.DSADMIN_HOST_REMOTE_ADMIN_UNRESPONSIVE.params(urlStr).message();
				throw new Exception(s);
			}
			
			// Parse response and return it
			JSONObject jObj = new JSONObject(resultAsString);
			return jObj;
		} catch (IOException ioe) {
			// The original exception and any HTTP status are dropped; getHost returns null for an
			// unparsable URL, so the message may carry null as the host.
			String host = getHost(urlStr);
			throw new IOException(DataStoreLogCode.DSADMIN_HOST_CONNECTION_ERROR.params(host).message());
		} finally {
			// Clients are never reused, so every call opens and then releases its own connections.
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Post input streams and properties to a URL as a multipart request.
	 */
	public static JSONObject postInputStreamToURL(String urlStr, 
			Map<String, InputStream> inputStreamToPost, Map<String, String> props, 
			Map<String, String> headers,
			String user, String password) throws Exception {
		DefaultHttpClient httpClient = null;
		try {
			
			if (props == null) props = new HashMap<String, String>();
			if (!props.containsKey("")) props.put("", decodeString(21020, -18453));

			// Create http client
			httpClient = getNewHttpClient(urlStr);
			
			// Set basic auth - User/Pass credentials
			if ((user != null) && (password != null)) {
				Credentials defaultCreds = new UsernamePasswordCredentials(user, password);
				httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, defaultCreds);
			}

			// Create HTTP Post
			HttpPost httpPost = new HttpPost(urlStr);
			httpPost.getParams().setParameter(decodeString(21007, -15108),	new Integer(CONNECTION_TIMEOUT));
			
			// Add input streams
			MultipartEntity mpEntity = new MultipartEntity();
			if (inputStreamToPost != null) {
				for (String name: inputStreamToPost.keySet()) {
					InputStream in = inputStreamToPost.get(name);
					// The map key serves as both the part name and the part's file name; the
					// streams are consumed during execute and are not closed here, so the caller
					// still owns them.
					InputStreamBody inbody = new InputStreamBody(in, name);
					mpEntity.addPart(name, inbody);
				}
			}

			// Add non-file props
			if (props != null) {
				for (String name: props.keySet()) {
					StringBody stringbody1 = new StringBody(props.get(name));
					mpEntity.addPart(name, stringbody1);
				}
			}
			
			// Build name/value pairs from props
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			if (props != null) {
				for (String name: props.keySet()) {
					nvps.add(new BasicNameValuePair(name,props.get(name)));
				}
			}

			// Submit request
			httpPost.setEntity(mpEntity);
			// Unlike postToURL, a non-null header map replaces the two default headers entirely,
			// so a caller wanting them must include them.
			if (headers == null) {
				httpPost.setHeader(decodeString(21003, -19755), DataStoreAdminTokenUtil.ADMIN_REFERRER);
		    	httpPost.setHeader(decodeString(21000, -24269), DataStoreAdminTokenUtil.ADMIN_REFERRER);
			} else {
				for (String name: headers.keySet()) {
					httpPost.setHeader(name,headers.get(name));
				}				
			}
			String resultAsString = httpClient.execute(httpPost, new BasicResponseHandler());
			
			// Check for response
			if (resultAsString == null) {
				String s = DataStoreLogCode.DSADMIN_HOST_REMOTE_ADMIN_UNRESPONSIVE.params(urlStr).message();
				throw new Exception(s);
			}
			
			// Parse response and return it
			JSONObject jObj = new JSONObject(resultAsString);
			return jObj;
		} catch (IOException ioe) {
			String host = getHost(urlStr);
			throw new IOException(DataStoreLogCode.DSADMIN_HOST_CONNECTION_ERROR.params(host).message());
		} finally {
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Post an Input Stream to a URL
	 */
	public static JSONObject postInputStreamToURL(String urlStr, 
			Map<String, InputStream> inputStreamToPost, Map<String, String> props, 
			String user, String password) throws Exception {
		// Passing null headers makes the full overload send its two default headers.
		return HttpUtil.postInputStreamToURL(urlStr,inputStreamToPost,props,null,user,password);
	}

	/**
	 * Post properties to a URL
	 */
	public static JSONObject postPropsToURL(String urlStr, 
			Map<String, String> props, String user, String password) 
	throws Exception {
		
		// Add default property
		if (props == null) props = new HashMap<String, String>();
		try {
			if (!props.containsKey("")) {
				// Same default entry as postFilesToURL, added only when the key is absent.
				props.put("", decodeString(20993, -14631));
			}
		} catch (Exception e) {
			throw e;
		}
		
		// Post to URL
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		if (props != null) {
			for (String name: props.keySet()) {
				nvps.add(new BasicNameValuePair(name,props.get(name)));
			}
		}
		// Headers are null here, so postToURL adds its two default headers.
		return postToURL(urlStr, nvps, null, user, password);
	}

	/**
	 * Post params to a URL
	 */
	public static JSONObject postMultValPropsToURL(String urlStr, 
			Map<String, List<String>> props, String user, String password) 
	throws Exception {
		
		// One pair per value
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		// Each value becomes its own pair, so a name with several values is sent several times;
		// for example {a:[1,2]} yields a=1 and a=2. Names mapped to null lists are skipped.
		if (props != null) {
			for (String name: props.keySet()) {
				List<String> valList = props.get(name);
				if (valList != null)
					for (String val: valList) {
						nvps.add(new BasicNameValuePair(name,val));
					}
			}
		}
		// Appended unconditionally after the caller's pairs, so if the caller already used that
		// name it is sent twice.
		nvps.add(new BasicNameValuePair("", decodeString(20993, -14631)));
		
		// Post to URL
		return postToURL(urlStr, nvps, null, user, password);
	}

	/**
	 * Post a list of name value pairs to a URL
	 */
	public static JSONObject postToURL(String urlStr, 
			List<NameValuePair> props, Map<String, String> headers,
			String user, String password) 
	throws Exception {
		DefaultHttpClient httpClient = null;
		try {
			// Create http client
			httpClient = getNewHttpClient(urlStr);
			
			// Set basic auth - User/Pass credentials
			if ((user != null) && (password != null)) {
				Credentials defaultCreds = new UsernamePasswordCredentials(user, password);
				httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, defaultCreds);
			}

			// Create HTTP Post
			HttpPost httpPost = new HttpPost(urlStr);
			httpPost.getParams().setParameter(decodeString(21004, -10680),	new Integer(CONNECTION_TIMEOUT));
			
			// Set params
			httpPost.setEntity(new UrlEncodedFormEntity(props, decodeString(21016, 106)));
			// Because && binds tighter than ||, the defaults are set when headers is null or when
			// the caller supplied neither of the two names; a caller who sets only one of them
			// suppresses both defaults.
			if (headers == null || !headers.containsKey(decodeString(20995, -2561)) && !headers.containsKey(decodeString(21014, -6974))) {
				httpPost.setHeader(decodeString(20995, -2561), DataStoreAdminTokenUtil.ADMIN_REFERRER);
		    	httpPost.setHeader(decodeString(21014, -6974), DataStoreAdminTokenUtil.ADMIN_REFERRER);
			}
			// Caller headers are applied after the defaults, so a caller value for the same name
			// replaces a default.
			if (headers != null) {
				for (String name: headers.keySet()) {
					httpPost.setHeader(name,headers.get(name));
				}				
			}
			
			// Submit request
			String resultAsString = httpClient.execute(httpPost, new BasicResponseHandler());
			
			// Check for response
			if (resultAsString == null) {
				String s = DataStoreLogCode.DSADMIN_HOST_REMOTE_ADMIN_UNRESPONSIVE.params(urlStr).message();
				throw new Exception(s);
			}
			
			// Parse response and return it
			JSONObject jObj = new JSONObject(resultAsString);
			return jObj;
		} catch (IOException ioe) {
			String host = getHost(urlStr);
			throw new IOException(DataStoreLogCode.DSADMIN_HOST_CONNECTION_ERROR.params(host).message());
		} finally {
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Post an entity to a URL
	 */
	public static JSONObject postToURL(String urlStr, 
			HttpEntity httpEntity, Map<String, String> headers,
			String user, String password) 
	throws Exception {
		// getNewHttpClient returns a DefaultHttpClient, which is assigned here through its
		// CloseableHttpClient supertype.
		CloseableHttpClient httpClient = null;
		try {
			// Create http client
			httpClient = getNewHttpClient(urlStr);

			// Create HTTP Post
			HttpPost httpPost = new HttpPost(urlStr);
			
			// Set basic auth - User/Pass credentials
			HttpClientContext context = null;
			// Unlike the other POST methods, credentials are scoped to the URL's host on any port
			// (-1) and passed through a per-request context instead of the client's own provider.
			if ((user != null) && (password != null)) {
				CredentialsProvider defaultCreds = new BasicCredentialsProvider();
				defaultCreds.setCredentials(new AuthScope(getHost(urlStr), -1), 
						new UsernamePasswordCredentials(user, password));
	            context = HttpClientContext.create();
	            context.setCredentialsProvider(defaultCreds);
			}
			
			// Set params
			httpPost.setEntity(httpEntity);
			if (headers == null || !headers.containsKey(decodeString(20995, -2561)) && !headers.containsKey(decodeString(21014, -6974))) {
				httpPost.setHeader(decodeString(20995, -2561), DataStoreAdminTokenUtil.ADMIN_REFERRER);
		    	httpPost.setHeader(decodeString(21014, -6974), DataStoreAdminTokenUtil.ADMIN_REFERRER);
			}
			if (headers != null) {
				for (String name: headers.keySet()) {
					httpPost.setHeader(name,headers.get(name));
				}				
			}
			
			// Submit request
			BasicResponseHandler brh = new BasicResponseHandler();
			// The context overload is used only when credentials were built; otherwise the request
			// runs without a context.
			String resultAsString = (context == null)
					? httpClient.execute(httpPost, brh)
					: httpClient.execute(httpPost, brh, context);
			
			// Check for response
			if (resultAsString == null) {
				String s = DataStoreLogCode.DSADMIN_HOST_REMOTE_ADMIN_UNRESPONSIVE.params(urlStr).message();
				throw new Exception(s);
			}
			
			// Parse response and return it
			JSONObject jObj = new JSONObject(resultAsString);
			return jObj;
		} catch (IOException ioe) {
			String host = getHost(urlStr);
			throw new IOException(DataStoreLogCode.DSADMIN_HOST_CONNECTION_ERROR.params(host).message());
		} finally {
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Post properties to a URL with the given headers
	 */
	public static JSONObject postPropsToURL(String urlStr, 
			Map<String, String> props, Map<String, String> headers) 
	throws Exception {
		// Add default property
		if (props == null) props = new HashMap<String, String>();
		try {
			if (!props.containsKey("")) {
				props.put("", decodeString(20993, -14631));
			}
		} catch (Exception e) {
			throw e;
		}
		
		// Post to URL
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		if (props != null) {
			for (String name: props.keySet()) {
				nvps.add(new BasicNameValuePair(name,props.get(name)));
			}
		}
		// No user or password is sent; the caller's headers go through postToURL, so they can
		// override or suppress the defaults as described there.
		return postToURL(urlStr, nvps, headers, null, null);
	}

	/**
	 * Get the response body of a URL as a stream
	 */
	public static InputStream getFromURL(String urlStr, 
			Map<String, String> props, String user, String password) 
	throws Exception {
		// Null headers make the full overload send its two default headers.
		return HttpUtil.getFromURL(urlStr, props, user, password, null);
	}

	/**
	 * Get the response body of a URL as a stream
	 */
	public static InputStream getFromURL(String urlStr, 
			Map<String, String> props, String user, String password,
			Map<String, String> headers) 
	throws Exception {
		DefaultHttpClient httpClient = null;
		InputStream jInObj = null;
		try {
			// Add default property
			if (props == null) props = new HashMap<String, String>();
			try {
				if (!props.containsKey("")) {
					// Same default entry as the POST helpers, added only when the key is absent.
					props.put("", decodeString(20993, -14631));
				}
			} catch (Exception e) {
				throw e;
			}

			String bStr = "";
			if (props != null) {
				for (String name: props.keySet()) {
					// URLEncoder.encode throws NullPointerException on a null map value; that is
					// not an IOException, so it escapes the catch below unchanged. Names and
					// values are encoded with charsets named by two separate decodeString entries.
					bStr += URLEncoder.encode(name, decodeString(20998, -16035)) + "" +
					URLEncoder.encode(props.get(name), decodeString(21016, 106)) + "";
				}
			}
			// urlStr is reassigned, so the client, the GET request and the host in any error
			// message all use the extended URL.
			urlStr = urlStr + "" + bStr;

			// Create http client
			httpClient = getNewHttpClient(urlStr);
			
			// Set basic auth - User/Pass credentials
			if ((user != null) && (password != null)) {
				Credentials defaultCreds = new UsernamePasswordCredentials(user, password);
				httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, defaultCreds);
			}

			// Create HTTP Get
			HttpGet httpGet = new HttpGet(urlStr);
			
			// Set params
			httpGet.getParams().setParameter(decodeString(21004, -10680),	new Integer(CONNECTION_TIMEOUT));
			// Same rule as postToURL: defaults are sent only when headers is null or holds neither
			// of the two names.
			if (headers == null || !headers.containsKey(decodeString(20995, -2561)) && !headers.containsKey(decodeString(21014, -6974))) {
				httpGet.setHeader(decodeString(20995, -2561), DataStoreAdminTokenUtil.ADMIN_REFERRER);
		    	httpGet.setHeader(decodeString(21014, -6974), DataStoreAdminTokenUtil.ADMIN_REFERRER);
			}
			if (headers != null) {
				for (String name: headers.keySet()) {
					httpGet.setHeader(name,headers.get(name));
				}				
			}
			
			// Submit request
			HttpResponse resp = httpClient.execute(httpGet);
			HttpEntity entity = resp.getEntity();
			// Statuses of 300 and above become HttpResponseException, an IOException, so they are
			// reported through the connection-error message.
			if (resp.getStatusLine().getStatusCode() >= 300)
				throw new HttpResponseException(resp.getStatusLine().getStatusCode(), resp.getStatusLine().getReasonPhrase());
			InputStream fIn = entity.getContent();
			// The whole body is buffered in memory because the finally block shuts down the
			// connection manager, which would otherwise close the live entity stream before the
			// caller reads it.
			byte[] zipContent = StreamUtil.readBytesFromStream(fIn);
			jInObj = new ByteArrayInputStream(zipContent);
			return jInObj;
		} catch (IOException ioe) {
			String host = getHost(urlStr);
			throw new IOException(DataStoreLogCode.DSADMIN_HOST_CONNECTION_ERROR.params(host).message());
		} finally {
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Get a download file response from a URL
	 */
	public static DownloadFileResponse getDownloadFileResponseFromURL(String urlStr, 
			Map<String, String> props, String user, String password) 
	throws Exception {
		// Created before the request so it can be filled step by step and returned once the body
		// is buffered.
		DownloadFileResponse dfResp = new DownloadFileResponse();
		DefaultHttpClient httpClient = null;
		try {
			// Ensure props exist
			if (props == null) props = new HashMap<String, String>();

			// URL-encode properties onto the URL
			String bStr = "";
			if (props != null) {
				for (String name: props.keySet()) {
					bStr += URLEncoder.encode(name, decodeString(21016, 106)) + "" +
					URLEncoder.encode(props.get(name), decodeString(21016, 106)) + "";
				}
			}
			urlStr = urlStr + "" + bStr;
			
			// Create an HTTP Client
			httpClient = getNewHttpClient(urlStr);

			// Set basic auth - User/Pass credentials
			if ((user != null) && (password != null)) {
				Credentials defaultCreds = new UsernamePasswordCredentials(user, password);
				httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, defaultCreds);
			}

			// Create HTTP GET request
			HttpGet httpGet = new HttpGet(urlStr);

			// Set params
			httpGet.getParams().setParameter(decodeString(21004, -10680),	new Integer(CONNECTION_TIMEOUT));
			// The two default headers are always set here; this method takes no caller headers.
			httpGet.setHeader(decodeString(20995, -2561), DataStoreAdminTokenUtil.ADMIN_REFERRER);
	    	httpGet.setHeader(decodeString(21014, -6974), DataStoreAdminTokenUtil.ADMIN_REFERRER);
			
			// Execute
			HttpResponse response = httpClient.execute(httpGet);
			HttpEntity entity = response.getEntity();
			if (response.getStatusLine().getStatusCode() >= 300)
				throw new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
			
			// Get file name from the first matching header
			int idx = 0;
			String fileName = "";
			Header[] origHeaders = response.getAllHeaders();
			for (idx = 0; idx < origHeaders.length; idx++) {
				if (origHeaders[idx].getName().equalsIgnoreCase(decodeString(21010, -31758))) {
					String s = origHeaders[idx].getValue();
					if (s == null) break;
					// When the marker is found at a position above 0, the name runs from 10
					// characters past it up to, but not including, the last character; for a
					// 30-character value with the marker at 5, characters 15 through 28 are taken.
					// Otherwise fileName stays empty.
					int index = s.indexOf(decodeString(20992, 7984));
					if (index > 0)
						fileName = s.substring(index + 10, s.length() - 1);
					break;
				}
			}
			dfResp.setFilename(fileName);

			// GET->inputstream
			byte[] zipContent = StreamUtil.readBytesFromStream(entity.getContent());
			// The length is the byte count of the buffered body, not a value taken from a response
			// header.
			dfResp.setFileLength(zipContent.length);
			dfResp.setInstream(new ByteArrayInputStream(zipContent));

			return dfResp;
		} catch (IOException ioe) {
			String host = getHost(urlStr);
			throw new IOException(DataStoreLogCode.DSADMIN_HOST_CONNECTION_ERROR.params(host).message());
		} finally {
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();

		}
	}

	/**
	 * Download response object
	 */
	public static class DownloadFileResponse {
		/**
		 * Defaults are 0 and null; the fields are package-private, so code in this package can
		 * also set them without the setters.
		 */
		int fileLength = 0;
		String filename = null;
		InputStream instream = null;
		
		public DownloadFileResponse() {
			
		}

		/**
		 * Only super() runs before the fields are assigned; no argument is checked or copied.
		 */
		public DownloadFileResponse(int fileLength, String filename, InputStream instream) {
			super();
			this.fileLength = fileLength;
			this.filename = filename;
			this.instream = instream;
		}

		public int getFileLength() {
			return fileLength;
		}

		public void setFileLength(int fileLength) {
			this.fileLength = fileLength;
		}

		public String getFilename() {
			return filename;
		}

		public void setFilename(String filename) {
			this.filename = filename;
		}

		public InputStream getInstream() {
			return instream;
		}

		public void setInstream(InputStream instream) {
			this.instream = instream;
		}
	}
	
	/**
	 * Throws an exception if the JSON response reports a failure.
	 */
	public static void assertResponseSuccess(JSONObject jsonRespObj, String requestURL) 
	throws Exception {

		try {

			// The first two checks are exclusive: the state-based check runs when its key is
			// present, and the boolean check is only tried when that key is absent. A null
			// jsonRespObj throws NullPointerException here.
			if (jsonRespObj.has(decodeString(21015, 8899))) {
				String stateStr = jsonRespObj.getString(decodeString(21019, 6148));
				// The state string is compared ignoring case; any other state value falls through
				// to the error-object check below.
				if (stateStr.equalsIgnoreCase(decodeString(21012, 4295))) {
					StringBuilder sb = new StringBuilder();
					sb.append(decodeString(21009, 23039));
					JSONArray detailArr = jsonRespObj.optJSONArray(decodeString(21017, 2206));
					if (detailArr != null) {
						// When a detail array exists, the builder is replaced, so the leading text
						// is discarded and the details are joined with no separator.
						sb = new StringBuilder();
						for (int idx = 0; idx < detailArr.length(); idx++) {
							sb.append(detailArr.get(idx));
						}
					}
					throw new Exception(DataStoreLogCode.DSADMIN_HOST_RETURNED_ERROR.params(requestURL, sb).message());
				}
			} else if (jsonRespObj.has(decodeString(21013, -25909)) && !jsonRespObj.getBoolean(decodeString(20994, -20343))) {
				StringBuilder sb = new StringBuilder();
				sb.append(decodeString(21005, -17715));
				if (jsonRespObj.has(decodeString(21018, 13657))) {
					sb.append("" + jsonRespObj.getString(decodeString(20997, -13386)) + "");
				}
				sb.append("");
				JSONArray detailArr = jsonRespObj.optJSONArray(decodeString(21008, 1739));
				if (detailArr != null) {
					// As above, a detail array replaces everything built so far in the message.
					sb = new StringBuilder();
					for (int idx = 0; idx < detailArr.length(); idx++) {
						sb.append(detailArr.get(idx));
					}
				}
				throw new Exception(DataStoreLogCode.DSADMIN_HOST_RETURNED_ERROR.params(requestURL, sb).message());
			}

			// Reached when neither earlier check threw; a nested error object always causes an
			// exception, using its text field or a fixed fallback when that field is absent.
			if (jsonRespObj.has(decodeString(21002, 6623))) {
				JSONObject innerObj = jsonRespObj.getJSONObject(decodeString(21002, 6623));
				String text = innerObj.optString(decodeString(21011, -10217),null);
				if (text == null) text = decodeString(21021, -29812);
				throw new Exception(DataStoreLogCode.DSADMIN_HOST_RETURNED_ERROR.params(requestURL, text).message());
			}

		} catch (Exception e) {
			// Rethrows the same exception unchanged, so callers see the host-returned-error
			// message as thrown above.
			throw e;
		}
	}

	/**
	 * Checks whether a URL can be reached.
	 */
	public static boolean isURLAlive(String urlStr) {
		DefaultHttpClient httpClient = null;
		HttpGet httpGet = null;
		try {
			// A null URL is reported as unreachable without attempting anything.
			if (urlStr == null) return false;
			URL url = new URL(urlStr);
			String protocol = url.getProtocol().toLowerCase();
			// For one protocol, a plain URLConnection connect is enough; nothing is read. Other
			// protocols go through an HttpClient GET.
			if (protocol.equals(decodeString(20996, -20857))) {
				URLConnection urlConnection = url.openConnection();
				urlConnection.connect();
				return true;
			} 
			httpGet = new HttpGet(urlStr);	
			httpClient = getNewHttpClient(urlStr);
			// Any HTTP response counts as alive, whatever its status; only an exception, including
			// a malformed URL, yields false.
			HttpResponse httpResp = httpClient.execute(httpGet);
			HttpEntity entity = httpResp.getEntity();
			return true;
		} catch (Exception e) {
			// Aborting releases a request that may be half-sent before the connection manager is
			// shut down.
			if (httpGet != null)
				httpGet.abort();
			return false;
		} finally {
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Returns the host of a URL, or null if it cannot be parsed.
	 */
	public static String getHost(String urlStr) {
		try {
			// Both a null and an unparsable URL give null instead of an exception; callers place
			// this value in error messages and in an AuthScope.
			if (urlStr == null) return null;
			return (new URL(urlStr)).getHost();
		} catch (Exception e) {
			return null;
		}
	}

	public static DefaultHttpClient getNewHttpClient(String urlStr) throws Exception {

		// Create HTTP client
		Args.checkForNull(urlStr);
		// A malformed URL throws MalformedURLException, an IOException; callers build the client
		// inside their try, so it is reported as a connection error.
		URL url = new URL(urlStr);

		// Plain client when the protocol matches
		if (url.getProtocol().equalsIgnoreCase(decodeString(21006, -25698))) {
			return new DefaultHttpClient();
		}

		// Otherwise a client using the default SSL socket factory
		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		// Without an explicit port, the protocol's default port is used; for an https URL with no
		// port, getPort returns -1 and getDefaultPort gives 443.
		int portNumber = (url.getPort() != -1) ? url.getPort() : url.getDefaultPort();
		Scheme sch = new Scheme(decodeString(21052, 29619), portNumber, sslSocketFactory);
		SchemeRegistry schemeRegistry = new SchemeRegistry();                        
		schemeRegistry.register(sch);
		// The connection manager knows only the single scheme registered above, bound to that
		// port.
		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(schemeRegistry);
		return new DefaultHttpClient(cm);
	}

	/**
	 * Extracts port number from a URL string
	 */
	public static Integer getPortNumberInURL(String urlStr) {

		String regex = decodeString(21022, 19257);
		Pattern pattern = Pattern.compile(regex);
		Matcher matchr = pattern.matcher(urlStr);
		// When the pattern matches anywhere, the whole string after replaceAll must be digits or
		// parseInt throws NumberFormatException; no match returns null, and a null urlStr throws
		// NullPointerException.
		if (matchr.find()) {
			return Integer.parseInt(urlStr.replaceAll(regex, decodeString(21001, -16697)));
		}
		return null;
	}
	
	/**
	 * Replaces the host name in a URL with the host identifier
	 * resolved by IPUtil.
	 */
	public static String convertHostNameToIPInURL(String urlStr) throws Exception {
		// The presence check and the index lookup use two different decodeString entries (slots 33
		// and 3).
		if (urlStr.contains(decodeString(21053, -13598))) {
			int markerIdx = urlStr.indexOf(decodeString(21023, 7049));
			int hostEnd = urlStr.indexOf("",markerIdx+3);
			// When no end is found, the host text runs to the end of the URL.
			if (hostEnd < 0) hostEnd = urlStr.length();
			
			// Host name
			String hostName = urlStr.substring(markerIdx+3, hostEnd);
			String tmpStr = new String(hostName);
			int tmpIdx = tmpStr.indexOf("");
			if (tmpIdx > -1) tmpStr = hostName.substring(0,tmpIdx);
			// IPUtil supplies the replacement text; String.replace changes every literal
			// occurrence of the host text, so the same text elsewhere in the URL is changed as
			// well.
			String hostIP = IPUtil.getHostIdentifier(tmpStr, true);
			String newURLStr = urlStr.replace(tmpStr, hostIP);
			return newURLStr;
		}
		return urlStr;		
	}
	
	/**
	 * Extracts the host name from a URL; returns the input
	 * unchanged when no host part is found.
	 */
	public static String getHostNameInURL(String urlStr) throws Exception {
		// Here the presence check and the index lookup use the same entry, so markerIdx is never
		// -1.
		if (urlStr.contains(decodeString(21023, 7049))) {
			int markerIdx = urlStr.indexOf(decodeString(21023, 7049));
			int hostEnd = urlStr.indexOf("",markerIdx+3);
			if (hostEnd < 0) hostEnd = urlStr.length();
			
			// Host name
			String hostName = urlStr.substring(markerIdx+3, hostEnd);
			String tmpStr = new String(hostName);
			int tmpIdx = tmpStr.indexOf("");
			if (tmpIdx > -1) tmpStr = hostName.substring(0,tmpIdx);
			return tmpStr;
		}
		// Input without the marker is returned unchanged rather than null.
		return urlStr;
	}

	/**
	 * Splits a packed blob of length-prefixed entries into target,
	 * unmasking each entry; returns the new entry count.
	 */
	private static int unpackStrings(String[] target, int count, String packed, int firstLength, int mask) {
		// The caller gives the first entry's length; every later length is read from the character
		// just before that entry.
		int length = firstLength;
		int pos = 0;
		while (true) {
			char[] chars = packed.substring(pos, pos + length).toCharArray();
			int idx = 0;
			do {
				// Each character is XORed with mask ^ UNPACK_MASKS[idx % 7], so the pattern
				// repeats every seven characters and restarts for each entry; with mask 94,
				// position 1 uses 94 ^ 94 = 0 and is left as is.
				chars[idx] = (char) (chars[idx] ^ (mask ^ UNPACK_MASKS[idx % 7]));
				idx++;
			} while (idx < chars.length);
			// Entries are interned, and count advances so the next entry lands in the following
			// slot.
			target[count++] = new String(chars).intern();
			pos += length;
			// Reaching the end of the blob ends the loop, and the returned count is the next free
			// slot for a later call.
			if (pos >= packed.length()) {
				return count;
			}
			// The length prefix is a single char read as its numeric value, so an entry can be at
			// most 65535 characters.
			length = packed.charAt(pos);
			pos++;
		}
	}

	/**
	 * Unmasks and caches one of the packed strings.
	 */
	private static String decodeString(int id, int seed) {
		// The slot is id XOR 0x521C, kept to 16 bits; for example 20993 is 0x5201, giving 0x001D =
		// 29, and 21020 gives slot 0.
		int index = (id ^ 0x521c) & 0xffff;
		// There is no locking; two threads may both decode the same slot, but each stores an equal
		// interned string.
		if (decodedStrings[index] == null) {
			char[] chars = encodedStrings[index].toCharArray();
			// The starting key is chosen from KEY_TABLE by the low byte of the entry's first
			// encoded character.
			int key = KEY_TABLE[chars[0] & 0xff];
			// Even positions start from the seed's low byte and odd positions from its next byte,
			// each minus the key modulo 256; seed -14631 is 0xC6D9 in its low 16 bits, giving (217
			// - key) & 0xff and (198 - key) & 0xff.
			int evenKey = ((seed & 0xff) - key) & 0xff;
			int oddKey = (((seed & 0xffff) >>> 8) - key) & 0xff;
			for (int idx = 0; idx < chars.length; idx++) {
				if (idx % 2 == 0) {
					chars[idx] = (char) (chars[idx] ^ evenKey);
					// The key rotates right by three bits within one byte and then mixes in the
					// character just decoded, so each character depends on the one before it at
					// the same parity; for example key 0x01 rotates to 0x20 before the XOR.
					evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[idx]) & 0xff;
				} else {
					chars[idx] = (char) (chars[idx] ^ oddKey);
					oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[idx]) & 0xff;
				}
			}
			// Stored so later calls with the same id return the cached, interned string without
			// decoding again.
			decodedStrings[index] = new String(chars).intern();
		}
		return decodedStrings[index];
	}

}
