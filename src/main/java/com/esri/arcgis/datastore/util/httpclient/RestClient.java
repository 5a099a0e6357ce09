/*
 * Sends HTTP requests to paths under a fixed root URL through one Apache HttpClient per instance,
 * whose cookie store carries cookies from each response to later requests. Each request method
 * builds a request with a JSON body, form parameters or an entity the caller gives, and passes it
 * to execute. execute asks for JSON, reads the whole body and returns it as a RestResponse with
 * the status code, the server type, error text for codes of 400 and above, and the raw Set-Cookie
 * values. Subclasses only name the type of server.
 */
package com.esri.arcgis.datastore.util.httpclient;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Client of a REST server at a root URL. Commands are paths under the root; the cookies the server
 * sets (a login session, for one) are kept and sent with the client's later requests.
 */
public abstract class RestClient
{
  /**
   * Each response is tagged with the value the subclass returns from getTargetServerType.
   */
  public enum TargetServerType
  {
    CouchDB
  }

  private final String rootURL;
  /**
   * Built once per instance, so a session cookie set by one request is sent with the next.
   */
  private final CloseableHttpClient httpClient;

  public RestClient(String rootURL)
  {
    this.rootURL = rootURL;
    this.httpClient = HttpClients.custom().setDefaultCookieStore(new BasicCookieStore()).build();
  }

  public String getRootURL()
  {
    return this.rootURL;
  }

  public abstract TargetServerType getTargetServerType();

  public RestResponse doGet(String cmdURL) throws Exception
  {
    return execute(new HttpGet(resolve(cmdURL)));
  }

  /**
   * BodyRequest is used because the library's GET cannot carry a body; with a null body the GET
   * goes out without one.
   */
  public RestResponse doGet(String cmdURL, JSONObject requestBody) throws Exception
  {
    return execute(withBody(new BodyRequest("GET", resolve(cmdURL)), requestBody));
  }

  public RestResponse doPost(String cmdURL, JSONObject requestBody) throws Exception
  {
    return execute(withBody(new HttpPost(resolve(cmdURL)), requestBody));
  }

  public RestResponse doPost(String cmdURL, HttpEntity inputEntity) throws Exception
  {
    HttpPost post = new HttpPost(resolve(cmdURL));
    post.setEntity(inputEntity);
    return execute(post);
  }

  /**
   * A null map gives an empty form, still sent as a URL-encoded UTF-8 body.
   */
  public RestResponse doPost(String cmdURL, Map<String, String> parameters) throws Exception
  {
    return doPost(cmdURL, toForm(parameters));
  }

  public RestResponse doPut(String cmdURL, HttpEntity inputEntity) throws Exception
  {
    HttpPut put = new HttpPut(resolve(cmdURL));
    put.setEntity(inputEntity);
    return execute(put);
  }

  public RestResponse doPut(String cmdURL, JSONObject requestBody) throws Exception
  {
    return execute(withBody(new HttpPut(resolve(cmdURL)), requestBody));
  }

  public RestResponse doPut(String cmdURL, Map<String, String> parameters) throws Exception
  {
    return doPut(cmdURL, toForm(parameters));
  }

  public RestResponse doDelete(String cmdURL) throws Exception
  {
    return execute(new HttpDelete(resolve(cmdURL)));
  }

  public RestResponse doDelete(String cmdURL, JSONObject requestBody) throws Exception
  {
    return execute(withBody(new BodyRequest("DELETE", resolve(cmdURL)), requestBody));
  }

  /** The command's URL: the command's path under the root URL, joined by one slash. */
  private String resolve(String cmdURL)
  {
    // A null or empty command targets the root URL exactly as given.
    if (cmdURL == null || cmdURL.isEmpty())
      return this.rootURL;
    return this.rootURL.replaceAll("/+$", "") + "/" + cmdURL.replaceAll("^/+", "");
  }

  private static HttpRequestBase withBody(HttpEntityEnclosingRequestBase request, JSONObject requestBody)
  {
    // A null body leaves the request without an entity.
    if (requestBody != null)
      request.setEntity(new StringEntity(requestBody.toString(), ContentType.APPLICATION_JSON));
    return request;
  }

  private static HttpEntity toForm(Map<String, String> parameters)
  {
    List<NameValuePair> pairs = new ArrayList<>();
    if (parameters != null) {
      for (Map.Entry<String, String> parameter : parameters.entrySet())
        pairs.add(new BasicNameValuePair(parameter.getKey(), parameter.getValue()));
    }
    return new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8);
  }

  private RestResponse execute(HttpRequestBase request) throws Exception
  {
    // Set on every request, replacing any Accept header already there.
    request.setHeader("Accept", ContentType.APPLICATION_JSON.getMimeType());
    HttpResponse httpResponse = this.httpClient.execute(request);
    // A response with no entity reads as an empty string; reading consumes the entity, so the
    // connection is free for the next request.
    String body = httpResponse.getEntity() == null ? "" : EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8);
    String text = body.trim();
    // Only a body that starts with "{" is parsed; an array, plain text or an empty body gives an
    // empty object, so callers read the code and error instead. A body that starts with "{" but is
    // not valid JSON throws out of the call.
    RestResponse response = text.startsWith("{") ? new RestResponse(text) : new RestResponse();
    int code = httpResponse.getStatusLine().getStatusCode();
    response.setCode(Integer.valueOf(code));
    response.setTargetServerType(getTargetServerType());
    if (code >= 400) {
      // The error text is the JSON "reason", else "error", else the body text, else the status
      // reason phrase; for example, a 404 with {"error":"not_found","reason":"missing"} gives
      // "missing". Codes below 400 leave the error null.
      String reason = response.optString("reason", response.optString("error", null));
      response.setError(reason != null ? reason : text.isEmpty() ? httpResponse.getStatusLine().getReasonPhrase() : text);
    }
    // The cookies array is always set, and is empty when the server sets none; each entry is the
    // whole header value, attributes included.
    JSONArray cookies = new JSONArray();
    for (Header header : httpResponse.getHeaders("Set-Cookie"))
      cookies.put(header.getValue());
    response.setCookies(cookies);
    return response;
  }

  /** A request of the given method that carries a body, as GET and DELETE do not in the library. */
  private static class BodyRequest extends HttpEntityEnclosingRequestBase
  {
    /**
     * getMethod returns this name, such as "GET" or "DELETE", and it becomes the request's method.
     */
    private final String method;

    BodyRequest(String method, String url)
    {
      this.method = method;
      // An invalid URL throws here, before any request is sent.
      setURI(java.net.URI.create(url));
    }

    @Override
    public String getMethod()
    {
      return this.method;
    }
  }
}
