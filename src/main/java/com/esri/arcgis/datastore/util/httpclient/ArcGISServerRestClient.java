package com.esri.arcgis.datastore.util.httpclient;

import com.esri.arcgis.datastore.util.DataStoreAdminTokenUtil;
import com.esri.arcgis.discovery.util.RSACrypto;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ArcGISServerRestClient
  extends RestClient
{
  private String userName = null;
  private String password = null;
  private String referer = DataStoreAdminTokenUtil.ADMIN_REFERRER;
  private String token = null;
  
  public ArcGISServerRestClient(String rootURL)
  {
    super(rootURL);
  }
  
  public ArcGISServerRestClient(String rootURL, String userName, String password)
  {
    super(rootURL);
    this.userName = userName;
    this.password = password;
  }
  
  public ArcGISServerRestClient(String rootURL, String userName, String password, Map<String, String> headers)
  {
    super(rootURL);
    this.userName = userName;
    this.password = password;
    if (headers == null) {
      return;
    }
    Iterator<String> itr = headers.keySet().iterator();
    while (itr.hasNext())
    {
      String key = itr.next();
      // the referer header is kept aside and sent with each request instead of as a fixed header
      if ((key.equals(decode(13374, -2176))) || (key.equals(decode(13375, -23207))))
      {
        this.referer = headers.get(key);
        continue;
      }
      addHeader(key, headers.get(key));
    }
  }
  
  @Override
  public RestClient.TargetServerType getTargetServerType()
  {
    return RestClient.TargetServerType.AGSServer;
  }
  
  @Override
  public int hashCode()
  {
    return getHashCode(getRootURL(), this.userName, this.password);
  }
  
  public static int getHashCode(String url, String username, String password)
  {
    String input = url;
    if (!url.endsWith("")) {
      input += "";
    }
    if (username != null) {
      input += username;
    }
    if (password != null) {
      input += password;
    }
    return input.hashCode();
  }
  
  public String generateAgsServerToken(String httpReferer, String clientIP)
    throws Exception
  {
    try
    {
      if ((userName == null) || (password == null)) {
        return null;
      }
      RestResponse rootResponse = super.doGet(decode(13357, -17251));
      RestResponse.assertRestResponse(rootResponse);
      
      Map<String, String> params = new HashMap();
      
      String publicKey = rootResponse.optString(decode(13358, -10304), null);
      
      String exponent = rootResponse.optString(decode(13355, -5639), null);
      if ((publicKey == null) || (exponent == null)) {
        return null;
      }
      // credentials are sent RSA-encrypted with the key published by the server
      RSACrypto rsa = new RSACrypto(publicKey, exponent);
      
      params.put(decode(13366, -5626), rsa.encrypt(userName));
      
      params.put(decode(13349, -22300), rsa.encrypt(password));
      
      params.put("", decode(13350, 19363));
      if (httpReferer == null)
      {
        httpReferer = decode(13374, -2176);
        clientIP = DataStoreAdminTokenUtil.ADMIN_REFERRER;
      }
      if (httpReferer.equalsIgnoreCase(decode(13374, -2176)))
      {
        params.put(decode(13348, -10141), rsa.encrypt(decode(13374, -2176)));
        params.put(decode(13374, -2176), rsa.encrypt(clientIP));
      }
      else
      {
        params.put(decode(13345, 11776), rsa.encrypt(decode(13369, -10610)));
      }
      params.put(decode(13363, -23810), decode(13344, -5596));
      RestResponse tokenResponse = super.doPost(decode(13365, -16887), params);
      RestResponse.assertRestResponse(tokenResponse);
      return tokenResponse.optString(decode(13356, -20997), null);
    }
    catch (Exception exception)
    {
      throw exception;
    }
  }
  
  public void setUserName(String userName)
  {
    this.userName = userName;
  }
  
  public void setPassword(String password)
  {
    this.password = password;
  }
  
  public String getToken()
    throws Exception
  {
    try
    {
      if (token == null)
      {
        String httpReferer = decode(13374, -2176);
        token = generateAgsServerToken(httpReferer, referer);
      }
    }
    catch (Exception exception)
    {
      throw exception;
    }
    return token;
  }
  
  public void setToken(String token)
  {
    this.token = token;
  }
  
  public void setReferer(String referer)
  {
    this.referer = referer;
  }
  
  @Override
  public RestResponse doGet(String command)
    throws Exception
  {
    RestResponse rootResponse = doGet(command, new HashMap());
    
    return rootResponse;
  }
  
  public RestResponse doGet(String command, Map<String, String> params)
    throws Exception
  {
    if (params == null) {
      params = new HashMap();
    }
    // a caller-supplied token is never replaced by a freshly generated one
    boolean canRefreshToken = true;
    if (params.containsKey(decode(13356, -20997))) {
      canRefreshToken = false;
    } else if (token != null) {
      params.put(decode(13356, -20997), token);
    }
    String httpReferer;
    if ((params != null) && (params.containsKey(decode(13374, -2176))))
    {
      httpReferer = params.get(decode(13374, -2176));
      params.remove(decode(13374, -2176));
    }
    else
    {
      httpReferer = referer;
    }
    if (httpReferer != null) {
      addHeader(decode(13374, -2176), httpReferer);
    }
    if (!params.containsKey("")) {
      params.put("", decode(13371, 9613));
    }
    String paramString = "";
    if (params != null) {
      for (Iterator<String> itr = params.keySet().iterator(); itr.hasNext();)
      {
        String key = itr.next();
        paramString = paramString + URLEncoder.encode(key, decode(13361, 24020)) + "" + URLEncoder.encode(params.get(key), decode(13362, -31802)) + "";
      }
    }
    RestResponse rootResponse = super.doGet(command + "" + paramString);
    if (rootResponse.has(decode(13372, 16901))) {
      rootResponse.setCode(Integer.valueOf(rootResponse.getInt(decode(13372, 16901))));
    } else {
      try
      {
        if ((rootResponse.has(decode(13347, -25932))) && (rootResponse.getJSONObject(decode(13347, -25932)).has(decode(13372, 16901)))) {
          rootResponse.setCode(Integer.valueOf(rootResponse.getJSONObject(decode(13347, -25932)).getInt(decode(13372, 16901))));
        }
      }
      catch (Exception exception) {}
    }
    rootResponse.setTargetServerType(RestClient.TargetServerType.AGSServer);
    // 401, 498 and 499 mean a missing, invalid or expired token: retry once with a new one
    if ((rootResponse.getCode().intValue() == 401) || (rootResponse.getCode().intValue() == 498) || (rootResponse.getCode().intValue() == 499)) {
      if ((userName != null) && (password != null) && (canRefreshToken))
      {
        token = generateAgsServerToken(decode(13374, -2176), referer);
        
        params.put(decode(13356, -20997), token);
        
        addHeader(decode(13374, -2176), referer);
        
        paramString = "";
        if (params != null) {
          for (Iterator<String> itr = params.keySet().iterator(); itr.hasNext();)
          {
            String key = itr.next();
            paramString = paramString + URLEncoder.encode(key, decode(13362, -31802)) + "" + URLEncoder.encode(params.get(key), decode(13362, -31802)) + "";
          }
        }
        rootResponse = super.doGet(command + "" + paramString);
        if (rootResponse.has(decode(13372, 16901))) {
          rootResponse.setCode(Integer.valueOf(rootResponse.getInt(decode(13372, 16901))));
        } else {
          try
          {
            if ((rootResponse.has(decode(13347, -25932))) && (rootResponse.getJSONObject(decode(13347, -25932)).has(decode(13372, 16901)))) {
              rootResponse.setCode(Integer.valueOf(rootResponse.getJSONObject(decode(13347, -25932)).getInt(decode(13372, 16901))));
            }
          }
          catch (Exception exception) {}
        }
        rootResponse.setTargetServerType(RestClient.TargetServerType.AGSServer);
      }
    }
    if ((rootResponse.getCode().intValue() != 200) && (rootResponse.getCode().intValue() != 201) && (rootResponse.getCode().intValue() != 202))
    {
      String errorMsg = rootResponse.getError();
      if (errorMsg == null) {
        errorMsg = rootResponse.toString();
      }
      throw new Exception(decode(13367, -6570) + command + decode(13354, -13595) + rootResponse.getCode() + decode(13353, -25927) + errorMsg);
    }
    RestResponse.assertRestResponse(rootResponse);
    return rootResponse;
  }
  
  @Override
  public RestResponse doPost(String command, Map<String, String> params)
    throws Exception
  {
    if (params == null) {
      params = new HashMap();
    }
    boolean canRefreshToken = true;
    if (params.containsKey(decode(13364, -11980))) {
      canRefreshToken = false;
    } else if (token != null) {
      params.put(decode(13356, -20997), token);
    }
    String httpReferer;
    if ((params != null) && (params.containsKey(decode(13359, -5040))))
    {
      httpReferer = params.get(decode(13374, -2176));
      params.remove(decode(13374, -2176));
    }
    else
    {
      httpReferer = referer;
    }
    if (httpReferer != null) {
      addHeader(decode(13374, -2176), httpReferer);
    }
    if (!params.containsKey("")) {
      params.put("", decode(13352, 15245));
    }
    RestResponse rootResponse = super.doPost(command, params);
    if (rootResponse.has(decode(13346, 12644))) {
      rootResponse.setCode(Integer.valueOf(rootResponse.getInt(decode(13372, 16901))));
    } else {
      try
      {
        if ((rootResponse.has(decode(13368, -7978))) && (rootResponse.getJSONObject(decode(13347, -25932)).has(decode(13372, 16901)))) {
          rootResponse.setCode(Integer.valueOf(rootResponse.getJSONObject(decode(13347, -25932)).getInt(decode(13372, 16901))));
        }
      }
      catch (Exception exception) {}
    }
    rootResponse.setTargetServerType(RestClient.TargetServerType.AGSServer);
    if ((rootResponse.getCode().intValue() == 401) || (rootResponse.getCode().intValue() == 498) || (rootResponse.getCode().intValue() == 499)) {
      if ((userName != null) && (password != null) && (canRefreshToken))
      {
        token = generateAgsServerToken(decode(13374, -2176), referer);
        
        params.put(decode(13356, -20997), token);
        
        addHeader(decode(13374, -2176), referer);
        
        rootResponse = super.doPost(command, params);
        if (rootResponse.has(decode(13372, 16901))) {
          rootResponse.setCode(Integer.valueOf(rootResponse.getInt(decode(13372, 16901))));
        } else {
          try
          {
            if ((rootResponse.has(decode(13347, -25932))) && (rootResponse.getJSONObject(decode(13347, -25932)).has(decode(13372, 16901)))) {
              rootResponse.setCode(Integer.valueOf(rootResponse.getJSONObject(decode(13347, -25932)).getInt(decode(13372, 16901))));
            }
          }
          catch (Exception exception) {}
        }
        rootResponse.setTargetServerType(RestClient.TargetServerType.AGSServer);
      }
    }
    if ((rootResponse.getCode().intValue() != 200) && (rootResponse.getCode().intValue() != 201) && (rootResponse.getCode().intValue() != 202))
    {
      String errorMsg = rootResponse.getError();
      if (errorMsg == null) {
        errorMsg = rootResponse.toString();
      }
      throw new Exception(decode(13360, 14121) + command + decode(13370, -17973) + rootResponse.getCode() + decode(13351, 26869) + errorMsg);
    }
    RestResponse.assertRestResponse(rootResponse);
    return rootResponse;
  }
  
  // per-string key derived from the first encrypted character
  private static final int[] KEY_TABLE = {
    165, 50, 103, 237, 240, 133, 152, 98, 214, 201,
    145, 174, 116, 204, 184, 58, 120, 149, 137, 252,
    117, 166, 217, 67, 14, 23, 15, 70, 48, 27,
    132, 32, 167, 64, 113, 21, 138, 199, 45, 230,
    110, 41, 85, 26, 101, 4, 168, 128, 63, 141,
    91, 38, 158, 105, 171, 179, 53, 3, 249, 92,
    9, 62, 224, 20, 241, 213, 151, 177, 35, 206,
    78, 140, 75, 190, 111, 220, 22, 193, 176, 55,
    29, 202, 119, 146, 143, 197, 180, 255, 161, 157,
    210, 173, 189, 81, 162, 226, 227, 86, 69, 191,
    198, 74, 228, 122, 239, 104, 87, 253, 43, 200,
    18, 107, 150, 242, 82, 187, 211, 135, 112, 47,
    218, 229, 181, 71, 90, 28, 60, 42, 7, 30,
    17, 125, 6, 5, 209, 196, 134, 13, 231, 194,
    1, 77, 254, 195, 221, 185, 73, 172, 40, 245,
    61, 222, 11, 108, 235, 246, 80, 183, 8, 215,
    216, 31, 25, 76, 164, 39, 37, 121, 232, 154,
    247, 89, 203, 178, 34, 243, 12, 95, 16, 223,
    2, 129, 175, 136, 114, 139, 153, 10, 148, 192,
    244, 124, 156, 186, 68, 96, 208, 57, 126, 250,
    182, 44, 84, 66, 93, 33, 100, 144, 225, 170,
    251, 106, 127, 130, 109, 188, 219, 159, 51, 56,
    65, 248, 99, 83, 54, 234, 79, 238, 233, 36,
    131, 118, 72, 94, 59, 102, 115, 155, 24, 212,
    97, 52, 160, 163, 142, 236, 46, 147, 0, 207,
    205, 88, 49, 169, 19, 123
  };
  
  private static final String[] encryptedStrings;
  private static final String[] decodedStrings;
  
  static
  {
    String[] strings = new String[32];
    int count = 0;
    String data = "";
    int dataLength = "".length();
    char chunkLength = '\u000e';
    int position = -1;
    int[] mask = { 17, 114, 50, 53, 6, 32, 122 };
    outer:
    for (;;)
    {
      int key = 9;
      position++;
      String chunk = data.substring(position, position + chunkLength);
      int mode = -1;
      for (;;)
      {
        char[] chars = chunk.toCharArray();
        int index = 0;
        do
        {
          chars[index] = ((char)(chars[index] ^ (key ^ mask[index % 7])));
          index++;
        } while (index < chars.length);
        String value = new String(chars).intern();
        switch (mode)
        {
        case 0: 
          strings[count++] = value;
          if ((position += chunkLength) < dataLength)
          {
            chunkLength = data.charAt(position);
            break;
          }
          encryptedStrings = strings;
          decodedStrings = new String[32];
          break outer;
        default: 
          strings[count++] = value;
          if ((position += chunkLength) < dataLength)
          {
            chunkLength = data.charAt(position);
            continue outer;
          }
          data = "";
          dataLength = "".length();
          chunkLength = '\u0007';
          position = -1;
          break;
        }
        key = 66;
        position++;
        chunk = data.substring(position, position + chunkLength);
        mode = 0;
      }
    }
  }
  
  private static String decode(int id, int seed)
  {
    int index = (id ^ 0x3435) & 0xFFFF;
    if (decodedStrings[index] == null)
    {
      char[] cArray = encryptedStrings[index].toCharArray();
      int tableKey = KEY_TABLE[cArray[0] & 0xFF];
      int evenKey = (seed & 0xFF) - tableKey;
      if (evenKey < 0) {
        evenKey += 256;
      }
      int oddKey = ((seed & 0xFFFF) >>> 8) - tableKey;
      if (oddKey < 0) {
        oddKey += 256;
      }
      for (int k = 0; k < cArray.length; k++) {
        if (k % 2 == 0)
        {
          cArray[k] = ((char)(cArray[k] ^ evenKey));
          evenKey = ((evenKey >>> 3 | evenKey << 5) ^ cArray[k]) & 0xFF;
        }
        else
        {
          cArray[k] = ((char)(cArray[k] ^ oddKey));
          oddKey = ((oddKey >>> 3 | oddKey << 5) ^ cArray[k]) & 0xFF;
        }
      }
      decodedStrings[index] = new String(cArray).intern();
    }
    return decodedStrings[index];
  }
}
