package com.esri.arcgis.datastore.model.couchdb;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;

public class HttpClient {

	/**
     * Sends a GET request and returns the response body
     * @param url - the url that has to be invoked
     * @param parameters - the request params map
     * @param headers - the header params map
     * @return InputStream of the response
     */
    public static InputStream get(String url, Map<String, String> parameters, Map<String, String> headers) {
        DefaultHttpClient httpclient = null;
        InputStream resultInStream = null;
        byte[] resultBytes;
        try {
            // Get a client for the URL's protocol
            httpclient = getNewHttpClient(url);
            // Create the params String
            String params = "";
            if (parameters != null) {
                Iterator<String> paramsKeyItr = parameters.keySet().iterator();
                String key;
                while (paramsKeyItr.hasNext()) {
                    key = paramsKeyItr.next();
                    String value = parameters.get(key);
                    params += URLEncoder.encode(key, STRINGS[1]) + "" + URLEncoder.encode(value, STRINGS[2]) + "";
                }
            }
            url = url + "" + params;
            // Execute and get the response.
            HttpGet httpget = new HttpGet(url);
            if (headers != null) {
                Iterator<String> headersKeyItr = headers.keySet().iterator();
                String key;
                while (headersKeyItr.hasNext()) {
                    key = headersKeyItr.next();
                    httpget.setHeader(key, headers.get(key));
                }
            }
            HttpResponse httpResponse = httpclient.execute(httpget);
            // Verify if we got a good reply
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                throw new Exception(STRINGS[0] + statusCode + STRINGS[3] + url);
            }
            // Read the response into memory
            HttpEntity httpResponseEntity = httpResponse.getEntity();
            InputStream httpResponseInStream = httpResponseEntity.getContent();
            resultBytes = StreamUtil.readBytesFromStream(httpResponseInStream);
            resultInStream = new ByteArrayInputStream(resultBytes);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (httpclient != null) {
                httpclient.getConnectionManager().shutdown();
            }
        }
        return resultInStream;
    }

    /**
     * Sends a POST request with the parameters as form entity and returns the response body
     * @param url - the url that has to be invoked
     * @param parameters - the params map
     * @param headers - the headers map
     * @return InputStream of the response
     */
    public static InputStream post(String url, Map<String, String> parameters, Map<String, String> headers) {
        DefaultHttpClient httpclient = null;
        InputStream resultInStream = null;
        byte[] resultBytes;
        try {
            // Get a client for the URL's protocol
            httpclient = getNewHttpClient(url);
            HttpPost httppost = new HttpPost(url);
            if (headers != null) {
                Iterator<String> headersKeyItr = headers.keySet().iterator();
                String key;
                while (headersKeyItr.hasNext()) {
                    key = headersKeyItr.next();
                    httppost.setHeader(key, headers.get(key));
                }
            }

            List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
            if (parameters != null) {
                // Put all your parameter names and values in a List as NameValuePair objects
                Iterator<String> paramsKeyItr = parameters.keySet().iterator();
                String key;
                while (paramsKeyItr.hasNext()) {
                    key = paramsKeyItr.next();
                    String value = parameters.get(key);
                    nameValuePairList.add(new BasicNameValuePair(key, value));
                }
                // Encode the list into a Http Entity
                UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(nameValuePairList, STRINGS[7]);
                httppost.setEntity(formEntity);
            }
            HttpResponse httpResponse = httpclient.execute(httppost);
            // Verify if we got a good reply
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                throw new Exception(STRINGS[9] + statusCode + STRINGS[8] + url);
            }
            // Read the response into memory
            HttpEntity httpResponseEntity = httpResponse.getEntity();
            InputStream httpResponseInStream = httpResponseEntity.getContent();
            resultBytes = StreamUtil.readBytesFromStream(httpResponseInStream);
            resultInStream = new ByteArrayInputStream(resultBytes);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (httpclient != null) {
                httpclient.getConnectionManager().shutdown();
            }
        }
        return resultInStream;
    }

    /**
     * Checks whether the received response reports an error and throws an exception
     * describing it if so.
     * @param jsonRespObj the response json
     * @param url the requested url, used in the error message
     * @throws Exception if the response reports an error
     */
    public static void assertResponseSuccess(JSONObject jsonRespObj, String url) throws Exception {
        StringBuilder errs;
        if (jsonRespObj.has(STRINGS[23])) {
            if (jsonRespObj.getString(STRINGS[15]).equalsIgnoreCase(STRINGS[26])) {
                errs = new StringBuilder();
                errs.append(STRINGS[10]);
                JSONArray errsArr = jsonRespObj.optJSONArray(STRINGS[14]);
                if (errsArr != null) {
                    // The listed errors replace the default message
                    errs = new StringBuilder();
                    for (int i = 0; i < errsArr.length(); i++) {
                        errs.append(errsArr.get(i));
                    }
                }
                throw new Exception(STRINGS[19] + url + STRINGS[12] + errs.toString());
            }
        } else if (jsonRespObj.has(STRINGS[24])) {
            if (!jsonRespObj.getBoolean(STRINGS[28])) {
                errs = new StringBuilder();
                errs.append(STRINGS[16]);
                JSONArray errsArr = jsonRespObj.optJSONArray(STRINGS[11]);
                if (errsArr != null) {
                    // The listed errors replace the default message
                    errs = new StringBuilder();
                    for (int i = 0; i < errsArr.length(); i++) {
                        errs.append(errsArr.get(i));
                    }
                }
                throw new Exception(STRINGS[27] + url + STRINGS[13] + errs.toString());
            }
        }
        if (jsonRespObj.has(STRINGS[20])) {
            JSONObject errJObj = jsonRespObj.getJSONObject(STRINGS[17]);
            String errMsg = errJObj.optString(STRINGS[25]);
            if (errMsg == null) {
                errMsg = STRINGS[18];
            }
            throw new Exception(STRINGS[21] + url + STRINGS[22] + errMsg);
        }
    }

    /**
     * Returns a Http client for the given URL. For protocols other than the plain one the
     * client checks the server certificate against the JVM's default trust and its host name.
     * @param url The URL to which communication is to be made
     * @return the client
     */
    public static DefaultHttpClient getNewHttpClient(String url) throws MalformedURLException, KeyManagementException, NoSuchAlgorithmException {
        Args.checkForNull(url);
        URL parsedUrl = new URL(url);
        // Return the default client for the plain protocol
        if (parsedUrl.getProtocol().equalsIgnoreCase(STRINGS[5])) {
            return new DefaultHttpClient();
        }
        // Else return a SSL Http Client
        SSLContext sslContext = SSLContext.getInstance(STRINGS[4]);
        // Initialize the SSL context with the JVM's default trust managers
        sslContext.init(null, null, new SecureRandom());
        SSLSocketFactory sslf = new SSLSocketFactory(sslContext, SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        // Now form a custom Scheme with the SSL socket factory and set it to the client
        int port = parsedUrl.getPort() != -1 ? parsedUrl.getPort() : parsedUrl.getDefaultPort();
        Scheme sslScheme = new Scheme(STRINGS[6], port, sslf);
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(sslScheme);
        ThreadSafeClientConnManager connManager = new ThreadSafeClientConnManager(registry);
        // return a Http/s Client with SSL enabled
        return new DefaultHttpClient(connManager);
    }

    private static final String[] STRINGS;
    static {
        // Encoded strings, decoded by XOR with a five-value key
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        };
        String[] ss = new String[29];
        for (int k = 0; k < encoded.length; k++) {
            char[] ac = encoded[k].toCharArray();
            for (int j = 0; j < ac.length; j++) {
                ac[j] = (char) (ac[j] ^ (j % 5 == 0 ? 107 : j % 5 == 1 ? 42 : j % 5 == 2 ? 26 : j % 5 == 3 ? 95 : 86));
            }
            ss[k] = new String(ac).intern();
        }
        STRINGS = ss;
    }
}
