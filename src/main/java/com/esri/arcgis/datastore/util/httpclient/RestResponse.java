package com.esri.arcgis.datastore.util.httpclient;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * Response of a REST request: the JSON object of its body, with the HTTP status code, the error
 * the server reported and the cookies it set.
 */
public class RestResponse extends JSONObject
{
  /**
   * All four stay null until RestClient fills them. Code, cookies and server type are always set
   * there; the error is set only for status 400 and above.
   */
  private Integer code = null;
  private String error = null;
  private JSONArray cookies = null;
  private RestClient.TargetServerType targetServerType = null;

  public RestResponse()
  {
    super();
  }

  public RestResponse(String body) throws JSONException
  {
    super(body);
  }

  public Integer getCode()
  {
    return this.code;
  }

  public void setCode(Integer code)
  {
    this.code = code;
  }

  public String getError()
  {
    return this.error;
  }

  /**
   * Package-private, so only the client sets the error and the cookies.
   */
  void setError(String error)
  {
    this.error = error;
  }

  public JSONArray getCookies()
  {
    return this.cookies;
  }

  void setCookies(JSONArray cookies)
  {
    this.cookies = cookies;
  }

  public void setTargetServerType(RestClient.TargetServerType targetServerType)
  {
    this.targetServerType = targetServerType;
  }
}
