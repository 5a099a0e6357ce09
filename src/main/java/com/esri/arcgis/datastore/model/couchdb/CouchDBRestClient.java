/*
 * Wraps the generic REST client for a CouchDB server, adding one automatic login-and-retry on a
 * 401 and, for each HTTP verb, a rule for which status codes count as success. Each request
 * override calls the matching superclass method, tags the response as CouchDB and, when both
 * credentials were given, runs authenticate and repeats the request once. Success codes return the
 * response, a 404 on GET or POST becomes an empty response that holds only that code, and any
 * other code throws. The authentication URL, form field names and error-message fragments are kept
 * in encoded tables that the static block builds once and decode turns back into strings on first
 * use.
 */
package com.esri.arcgis.datastore.model.couchdb;

import com.esri.arcgis.datastore.common.DataStoreException;
import com.esri.arcgis.datastore.common.DataStoreLogCode;
import com.esri.arcgis.datastore.util.httpclient.RestClient;
import com.esri.arcgis.datastore.util.httpclient.RestResponse;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class CouchDBRestClient
  extends RestClient
{
  /**
   * Both fields must be non-null for the 401 retry in the request methods to run; if either is
   * null, a 401 is never retried and ends in the failing-status exception.
   */
  private String userName = null;
  private String password = null;
  
  /**
   * With no credentials a 401 is not retried: GET and POST throw on it, just as PUT and DELETE do.
   */
  public CouchDBRestClient(String rootURL)
  {
    super(rootURL);
  }
  
  public CouchDBRestClient(String rootURL, String user, String password)
  {
    super(rootURL);
    
    this.userName = user;
    this.password = password;
  }
  
  @Override
	public TargetServerType getTargetServerType()
	{
		return TargetServerType.CouchDB;
	}

  @Override
	public int hashCode()
  {
    // Gives the same value as the static getHashCode for this client's URL and credentials, so a
    // caller holding only the raw strings can compute it without an instance.
    return getHashCode(getRootURL(), this.userName, this.password);
  }
	
  public static int getHashCode(String url, String userName, String password)
  {
		// url must be non-null, because the first method call on s throws NullPointerException
		// otherwise.
		String s = url;
		if (!s.endsWith("")) {
			s = s + "";
		}
		// A null credential is skipped rather than appended as "null", so a client made with the
		// one-argument constructor hashes to its URL alone. The parts are joined with no
		// separator, so user "ab" with password "c" gives the same hash as user "a" with password
		// "bc".
		if (userName != null) {
			s = s + userName;
		}
		if (password != null) {
			s = s + password;
		}
		return s.hashCode();
	}
	
  @Override
	public RestResponse doGet(String cmdURL)
    throws Exception
  {
    RestResponse response = super.doGet(cmdURL);
    // The response is tagged before the 401 check; the response from a retry comes straight from
    // the superclass call and is not tagged here again.
    response.setTargetServerType(TargetServerType.CouchDB);
    // The retry happens at most once: if the repeated request also returns 401, control falls
    // through to the exception below.
    if ((response.getCode().intValue() == 401) &&
      (this.userName != null) && (this.password != null))
    {
      // If login fails, authenticate throws DataStoreException, and that exception leaves this
      // method instead of the generic Exception built below.
      authenticate();
      response = super.doGet(cmdURL);
    }
    if (response.getCode().intValue() == 200) {
      return response;
    }
    // A 404 does not throw, so callers check the code to detect a missing resource instead of
    // catching an exception.
    if (response.getCode().intValue() == 404)
    {
      // The new response carries only the code, so the body and error text of the 404 reply are
      // dropped.
      RestResponse resp = new RestResponse();
      resp.setCode(Integer.valueOf(404));
      return resp;
    }
    // The message joins encoded fragments with the URL, the status code and the server's error
    // text, or the whole response's toString when it has no error text.
    throw new Exception(decode(-27529, -1681) + cmdURL + decode(-27525, -28776) + response.getCode() + decode(-27524, 10549) + (
      response.getError() == null ? response.toString() : response.getError()));
  }
  
  @Override
	public RestResponse doGet(String cmdURL, JSONObject requestBody)
    throws Exception
  {
    // Follows the same retry, 200 and 404 rules as the GET without a body; only the request sent
    // to the superclass differs.
    RestResponse response = super.doGet(cmdURL, requestBody);
    response.setTargetServerType(TargetServerType.CouchDB);
    if ((response.getCode().intValue() == 401) &&
      (this.userName != null) && (this.password != null))
    {
      authenticate();
      response = super.doGet(cmdURL, requestBody);
    }
    if (response.getCode().intValue() == 200) {
      return response;
    }
    if (response.getCode().intValue() == 404)
    {
      RestResponse resp = new RestResponse();
      resp.setCode(Integer.valueOf(404));
      return resp;
    }
    throw new Exception(decode(-27534, 19291) + cmdURL + decode(-27533, 11595) + response.getCode() + decode(-27532, -1193) + (
      response.getError() == null ? response.toString() : response.getError()));
  }
  
  @Override
	public RestResponse doPost(String cmdURL, JSONObject requestBody)
    throws Exception
  {
    RestResponse response = super.doPost(cmdURL, requestBody);
    response.setTargetServerType(TargetServerType.CouchDB);
    if ((response.getCode().intValue() == 401) &&
      (this.userName != null) && (this.password != null))
    {
      authenticate();
      response = super.doPost(cmdURL, requestBody);
    }
    // POST accepts 200, 201 and 202 as success; every other code except 404 throws.
    if (response.getCode().intValue() == 200) {
      return response;
    }
    if (response.getCode().intValue() == 201) {
      return response;
    }
    if (response.getCode().intValue() == 202) {
      return response;
    }
    if (response.getCode().intValue() == 404)
    {
      // As with GET, a 404 comes back as a bare response holding only the code.
      RestResponse resp = new RestResponse();
      resp.setCode(Integer.valueOf(404));
      return resp;
    }
    throw new Exception(decode(-27528, -20519) + cmdURL + decode(-27533, 11595) + response.getCode() + decode(-27532, -1193) + (
      response.getError() == null ? response.toString() : response.getError()));
  }
  
  @Override
	public RestResponse doPost(String cmdURL, HttpEntity inputEntity)
    throws Exception
  {
    // Same retry and status rules as the JSON-body POST, with the entity passed to the superclass
    // unchanged.
    RestResponse response = super.doPost(cmdURL, inputEntity);
    response.setTargetServerType(TargetServerType.CouchDB);
    if ((response.getCode().intValue() == 401) &&
      (this.userName != null) && (this.password != null))
    {
      authenticate();
      response = super.doPost(cmdURL, inputEntity);
    }
    if (response.getCode().intValue() == 200) {
      return response;
    }
    if (response.getCode().intValue() == 201) {
      return response;
    }
    if (response.getCode().intValue() == 202) {
      return response;
    }
    if (response.getCode().intValue() == 404)
    {
      RestResponse resp = new RestResponse();
      resp.setCode(Integer.valueOf(404));
      return resp;
    }
    throw new Exception(decode(-27526, -3171) + cmdURL + decode(-27533, 11595) + response.getCode() + decode(-27532, -1193) + (
      response.getError() == null ? response.toString() : response.getError()));
  }
  
  @Override
	public RestResponse doPost(String cmdURL, Map<String, String> parameters)
    throws Exception
  {
    // Same retry and status rules as the other POST overloads, with the parameter map handed to
    // the superclass.
    RestResponse response = super.doPost(cmdURL, parameters);
    response.setTargetServerType(TargetServerType.CouchDB);
    if ((response.getCode().intValue() == 401) &&
      (this.userName != null) && (this.password != null))
    {
      authenticate();
      response = super.doPost(cmdURL, parameters);
    }
    if (response.getCode().intValue() == 200) {
      return response;
    }
    if (response.getCode().intValue() == 201) {
      return response;
    }
    if (response.getCode().intValue() == 202) {
      return response;
    }
    if (response.getCode().intValue() == 404)
    {
      RestResponse resp = new RestResponse();
      resp.setCode(Integer.valueOf(404));
      return resp;
    }
    throw new Exception(decode(-27528, -20519) + cmdURL + decode(-27533, 11595) + response.getCode() + decode(-27532, -1193) + (
      response.getError() == null ? response.toString() : response.getError()));
  }
  
  @Override
	public RestResponse doPut(String cmdURL, HttpEntity inputEntity)
    throws Exception
  {
    RestResponse response = super.doPut(cmdURL, inputEntity);
    response.setTargetServerType(TargetServerType.CouchDB);
    if ((response.getCode().intValue() == 401) &&
      (this.userName != null) && (this.password != null))
    {
      authenticate();
      response = super.doPut(cmdURL, inputEntity);
    }
    // PUT has no 404 branch, so a missing resource throws like any other failing code.
    if (response.getCode().intValue() == 200) {
      return response;
    }
    if (response.getCode().intValue() == 201) {
      return response;
    }
    if (response.getCode().intValue() == 202) {
      return response;
    }
    throw new Exception(decode(-27536, 14077) + cmdURL + decode(-27533, 11595) + response.getCode() + decode(-27532, -1193) + (
      response.getError() == null ? response.toString() : response.getError()));
  
  }
  
  @Override
	public RestResponse doPut(String cmdURL, JSONObject requestBody)
    throws Exception
  {
    // Same status rules as the entity PUT: 200, 201 or 202 return the response, and anything else,
    // 404 included, throws.
    RestResponse response = super.doPut(cmdURL, requestBody);
    response.setTargetServerType(TargetServerType.CouchDB);
    if ((response.getCode().intValue() == 401) &&
      (this.userName != null) && (this.password != null))
    {
      authenticate();
      response = super.doPut(cmdURL, requestBody);
    }
    if (response.getCode().intValue() == 200) {
      return response;
    }
    if (response.getCode().intValue() == 201) {
      return response;
    }
    if (response.getCode().intValue() == 202) {
      return response;
    }
    throw new Exception(decode(-27536, 14077) + cmdURL + decode(-27533, 11595) + response.getCode() + decode(-27532, -1193) + (
      response.getError() == null ? response.toString() : response.getError()));
  
  }
  
  @Override
	public RestResponse doPut(String cmdURL, Map<String, String> parameters)
    throws Exception
  {
    // Same status rules as the other PUT overloads, with the parameter map passed through.
    RestResponse response = super.doPut(cmdURL, parameters);
    response.setTargetServerType(TargetServerType.CouchDB);
    if ((response.getCode().intValue() == 401) &&
      (this.userName != null) && (this.password != null))
    {
      authenticate();
      response = super.doPut(cmdURL, parameters);
    }
    if (response.getCode().intValue() == 200) {
      return response;
    }
    if (response.getCode().intValue() == 201) {
      return response;
    }
    if (response.getCode().intValue() == 202) {
      return response;
    }
    throw new Exception(decode(-27521, 22323) + cmdURL + decode(-27533, 11595) + response.getCode() + decode(-27532, -1193) + (
      response.getError() == null ? response.toString() : response.getError()));
  }
  
  @Override
	public RestResponse doDelete(String cmdURL)
    throws Exception
  {
    RestResponse response = super.doDelete(cmdURL);
    response.setTargetServerType(TargetServerType.CouchDB);
    if ((response.getCode().intValue() == 401) &&
      (this.userName != null) && (this.password != null))
    {
      authenticate();
      response = super.doDelete(cmdURL);
    }
    // DELETE accepts only 200; a 202 or a 404 throws.
    if (response.getCode().intValue() == 200) {
      return response;
    }
    throw new Exception(decode(-27522, -15581) + cmdURL + decode(-27533, 11595) + response.getCode() + decode(-27532, -1193) + (
      response.getError() == null ? response.toString() : response.getError()));
  }
  
  @Override
	public RestResponse doDelete(String cmdURL, JSONObject requestBody)
    throws Exception
  {
    // Same rule as the DELETE without a body: only 200 succeeds.
    RestResponse response = super.doDelete(cmdURL, requestBody);
    response.setTargetServerType(TargetServerType.CouchDB);
    if ((response.getCode().intValue() == 401) &&
      (this.userName != null) && (this.password != null))
    {
      authenticate();
      response = super.doDelete(cmdURL, requestBody);
    }
    if (response.getCode().intValue() == 200) {
      return response;
    }
    throw new Exception(decode(-27523, -1937) + cmdURL + decode(-27533, 11595) + response.getCode() + decode(-27532, -1193) + (
      response.getError() == null ? response.toString() : response.getError()));
  }
  
  private void authenticate()
    throws DataStoreException
  {
    // Guard for a direct call; every caller in this class checks both fields before calling
    // authenticate.
    if ((this.userName == null) || (this.password == null)) {
      throw new DataStoreException(DataStoreLogCode.COUCHDB_AUTHENTICATION_FAILED, decode(-27535, -6419));
    }
    try
    {
      String cmdURL = decode(-27530, 7176);
      // The credentials go in a URL-encoded form body under two field names taken from the encoded
      // table.
      List<NameValuePair> nvps = new ArrayList<>();
      nvps.add(new BasicNameValuePair(decode(-27531, -15072), this.userName));
      nvps.add(new BasicNameValuePair(decode(-27527, 16409), this.password));
      
      // super.doPost is called instead of this class's override, so a 401 here cannot lead back
      // into authenticate and recurse. Nothing from the login response is stored in this class.
      RestResponse response = super.doPost(cmdURL, new UrlEncodedFormEntity(nvps));
      // Only a 401 counts as a failed login; any other code, including a server error, lets the
      // method return normally.
      if (response.getCode().intValue() == 401) {
        throw new DataStoreException(DataStoreLogCode.COUCHDB_AUTHENTICATION_FAILED, this.userName);
      }
    }
    catch (Exception e)
    {
      // This also catches the DataStoreException thrown just above, along with any encoding or I/O
      // error, and replaces it with one that has the same code and user name, so the original
      // cause is not kept.
      throw new DataStoreException(DataStoreLogCode.COUCHDB_AUTHENTICATION_FAILED, this.userName);
    }
  }

		/**
		 * Sixteen encoded entries, in the order the static block builds them; decode reads them by
		 * index.
		 */
		private static final String[] encodedStrings;
		/**
		 * Cache that runs parallel to encodedStrings: a null slot has not been decoded yet.
		 */
		private static final String[] decodedStrings;

		static
		{
			// index is not bounds-checked, so the two blocks together must produce no more than 16
			// chunks.
			String[] s = new String[16];
			int index = 0;

			String s0 = "";
			int l = "".length();
			// nc is the length of the first chunk; the length of each later chunk is read from the
			// character just before it.
			int nc = 18;
			int key = 106;
			boolean secondBlock = false;
			// i starts at -1 because the i++ at the top of the loop moves past the length
			// character that comes before each chunk.
			int i = -1;

			// the strings are stored as length-prefixed chunks in two blocks, each masked with its own key
			for (;;)
			{
				i++;
				char[] s2 = s0.substring(i, i + nc).toCharArray();
				int j = 0;
				do {
					int mask;
					switch (j % 7) {
					case 0: mask = 5; break;
					case 1: mask = 110; break;
					case 2: mask = 122; break;
					case 3: mask = 99; break;
					case 4: mask = 126; break;
					case 5: mask = 31; break;
					default: mask = 59; break;
					}
					// Each character is XORed with key ^ mask, where the mask cycles through seven
					// values by position, so positions j and j+7 in a chunk share a mask.
					s2[j] = (char)(s2[j] ^ (key ^ mask));
					j++;
				} while (j < s2.length);
				s[index++] = new String(s2).intern();

				// Moves i past the chunk; if characters remain, the one at i is the next chunk's
				// length, and the next i++ moves past it.
				if ((i += nc) < l) {
					nc = s0.charAt(i);
					continue;
				}
				// Running out of the first block switches to the second, with its own first length
				// and key; running out of the second ends the loop.
				if (secondBlock)
					break;
				secondBlock = true;
				s0 = "";
				l = "".length();
				nc = 8;
				i = -1;
				key = 34;
			}
			encodedStrings = s;
			// Starts with every slot null; decode fills a slot the first time that index is asked
			// for.
			decodedStrings = new String[16];
		}

		/**
		 * Decodes entry index on first use and caches the result, so the arguments from any later
		 * call for the same index are ignored.
		 */
		private static String decode(int encodingSeed, int encodedPWHashCode)
		{
			// Example: -27529 is 0xFFFF9477, and XOR with 0xFFFF9472 leaves 5, so it selects entry
			// 5. The seeds used in this class, -27536 through -27521, map onto indices 0 through
			// 15.
			int index = (encodingSeed ^ 0xffff9472) & 0xFFFF;
			if (null == decodedStrings[index])
			{
				char[] s = encodedStrings[index].toCharArray();
				// 15 stays only for a first byte of 255, because the switch lists every value from
				// 0 to 254.
				int p = 15;
				// Only the low byte of the first encoded character picks p, and that character is
				// still decoded by the loop below like all the others.
				switch (s[0]&0xFF)
				{
				case 0: p=112; break;
				case 1: p=128; break;
				case 2: p=154; break;
				case 3: p=168; break;
				case 4: p=162; break;
				case 5: p=183; break;
				case 6: p=86; break;
				case 7: p=251; break;
				case 8: p=224; break;
				case 9: p=136; break;
				case 10: p=60; break;
				case 11: p=230; break;
				case 12: p=142; break;
				case 13: p=35; break;
				case 14: p=34; break;
				case 15: p=9; break;
				case 16: p=43; break;
				case 17: p=234; break;
				case 18: p=125; break;
				case 19: p=240; break;
				case 20: p=57; break;
				case 21: p=243; break;
				case 22: p=55; break;
				case 23: p=127; break;
				case 24: p=77; break;
				case 25: p=182; break;
				case 26: p=13; break;
				case 27: p=131; break;
				case 28: p=205; break;
				case 29: p=22; break;
				case 30: p=16; break;
				case 31: p=105; break;
				case 32: p=180; break;
				case 33: p=241; break;
				case 34: p=38; break;
				case 35: p=18; break;
				case 36: p=30; break;
				case 37: p=68; break;
				case 38: p=62; break;
				case 39: p=232; break;
				case 40: p=36; break;
				case 41: p=174; break;
				case 42: p=233; break;
				case 43: p=195; break;
				case 44: p=98; break;
				case 45: p=6; break;
				case 46: p=84; break;
				case 47: p=204; break;
				case 48: p=94; break;
				case 49: p=2; break;
				case 50: p=157; break;
				case 51: p=254; break;
				case 52: p=130; break;
				case 53: p=216; break;
				case 54: p=106; break;
				case 55: p=215; break;
				case 56: p=147; break;
				case 57: p=33; break;
				case 58: p=102; break;
				case 59: p=78; break;
				case 60: p=133; break;
				case 61: p=97; break;
				case 62: p=160; break;
				case 63: p=119; break;
				case 64: p=46; break;
				case 65: p=126; break;
				case 66: p=207; break;
				case 67: p=152; break;
				case 68: p=83; break;
				case 69: p=49; break;
				case 70: p=185; break;
				case 71: p=37; break;
				case 72: p=220; break;
				case 73: p=209; break;
				case 74: p=120; break;
				case 75: p=73; break;
				case 76: p=122; break;
				case 77: p=53; break;
				case 78: p=48; break;
				case 79: p=252; break;
				case 80: p=226; break;
				case 81: p=74; break;
				case 82: p=29; break;
				case 83: p=141; break;
				case 84: p=44; break;
				case 85: p=242; break;
				case 86: p=66; break;
				case 87: p=151; break;
				case 88: p=249; break;
				case 89: p=31; break;
				case 90: p=67; break;
				case 91: p=114; break;
				case 92: p=91; break;
				case 93: p=42; break;
				case 94: p=236; break;
				case 95: p=166; break;
				case 96: p=200; break;
				case 97: p=104; break;
				case 98: p=123; break;
				case 99: p=113; break;
				case 100: p=118; break;
				case 101: p=45; break;
				case 102: p=181; break;
				case 103: p=64; break;
				case 104: p=213; break;
				case 105: p=214; break;
				case 106: p=170; break;
				case 107: p=85; break;
				case 108: p=255; break;
				case 109: p=202; break;
				case 110: p=132; break;
				case 111: p=190; break;
				case 112: p=87; break;
				case 113: p=65; break;
				case 114: p=88; break;
				case 115: p=158; break;
				case 116: p=148; break;
				case 117: p=218; break;
				case 118: p=228; break;
				case 119: p=17; break;
				case 120: p=187; break;
				case 121: p=7; break;
				case 122: p=109; break;
				case 123: p=208; break;
				case 124: p=110; break;
				case 125: p=206; break;
				case 126: p=124; break;
				case 127: p=116; break;
				case 128: p=159; break;
				case 129: p=219; break;
				case 130: p=210; break;
				case 131: p=150; break;
				case 132: p=246; break;
				case 133: p=145; break;
				case 134: p=164; break;
				case 135: p=3; break;
				case 136: p=129; break;
				case 137: p=59; break;
				case 138: p=203; break;
				case 139: p=155; break;
				case 140: p=101; break;
				case 141: p=40; break;
				case 142: p=89; break;
				case 143: p=231; break;
				case 144: p=134; break;
				case 145: p=175; break;
				case 146: p=58; break;
				case 147: p=54; break;
				case 148: p=32; break;
				case 149: p=227; break;
				case 150: p=81; break;
				case 151: p=47; break;
				case 152: p=12; break;
				case 153: p=76; break;
				case 154: p=99; break;
				case 155: p=201; break;
				case 156: p=143; break;
				case 157: p=192; break;
				case 158: p=222; break;
				case 159: p=156; break;
				case 160: p=178; break;
				case 161: p=211; break;
				case 162: p=56; break;
				case 163: p=63; break;
				case 164: p=69; break;
				case 165: p=139; break;
				case 166: p=239; break;
				case 167: p=21; break;
				case 168: p=39; break;
				case 169: p=121; break;
				case 170: p=8; break;
				case 171: p=163; break;
				case 172: p=107; break;
				case 173: p=95; break;
				case 174: p=115; break;
				case 175: p=24; break;
				case 176: p=82; break;
				case 177: p=165; break;
				case 178: p=19; break;
				case 179: p=96; break;
				case 180: p=161; break;
				case 181: p=229; break;
				case 182: p=92; break;
				case 183: p=71; break;
				case 184: p=171; break;
				case 185: p=149; break;
				case 186: p=108; break;
				case 187: p=194; break;
				case 188: p=237; break;
				case 189: p=52; break;
				case 190: p=244; break;
				case 191: p=0; break;
				case 192: p=1; break;
				case 193: p=245; break;
				case 194: p=198; break;
				case 195: p=184; break;
				case 196: p=167; break;
				case 197: p=247; break;
				case 198: p=72; break;
				case 199: p=191; break;
				case 200: p=189; break;
				case 201: p=199; break;
				case 202: p=250; break;
				case 203: p=70; break;
				case 204: p=188; break;
				case 205: p=26; break;
				case 206: p=248; break;
				case 207: p=111; break;
				case 208: p=238; break;
				case 209: p=193; break;
				case 210: p=137; break;
				case 211: p=28; break;
				case 212: p=186; break;
				case 213: p=25; break;
				case 214: p=79; break;
				case 215: p=169; break;
				case 216: p=4; break;
				case 217: p=223; break;
				case 218: p=146; break;
				case 219: p=217; break;
				case 220: p=20; break;
				case 221: p=153; break;
				case 222: p=172; break;
				case 223: p=176; break;
				case 224: p=235; break;
				case 225: p=100; break;
				case 226: p=173; break;
				case 227: p=14; break;
				case 228: p=117; break;
				case 229: p=80; break;
				case 230: p=75; break;
				case 231: p=90; break;
				case 232: p=103; break;
				case 233: p=140; break;
				case 234: p=138; break;
				case 235: p=196; break;
				case 236: p=23; break;
				case 237: p=61; break;
				case 238: p=144; break;
				case 239: p=197; break;
				case 240: p=11; break;
				case 241: p=135; break;
				case 242: p=27; break;
				case 243: p=41; break;
				case 244: p=5; break;
				case 245: p=179; break;
				case 246: p=225; break;
				case 247: p=50; break;
				case 248: p=93; break;
				case 249: p=212; break;
				case 250: p=177; break;
				case 251: p=10; break;
				case 252: p=221; break;
				case 253: p=51; break;
				case 254: p=253; break;
				}
				 
				// bx is the low byte of the second argument minus p, wrapped into 0..255, and by
				// is the next byte treated the same way. Example: 11595 is 0x2D4B, whose bytes are
				// 75 and 45; with p = 100, bx = 75 - 100 + 256 = 231 and by = 45 - 100 + 256 =
				// 201.
				int bx = (encodedPWHashCode&0xFF) - p;
				if (0>bx) bx += 256;
				
				int by = ((encodedPWHashCode>>8)&0xFF) - p;
				if (0>by) by += 256;
		         
				// even positions use one rolling key, odd positions the other
				for (int i = 0; i < s.length; i++)
				{
					// Even and odd positions each keep their own rolling key, so the two halves of
					// the string are decoded independently.
					if (i % 2 == 0) {
						s[i] = (char)(s[i] ^ bx);
						// After the XOR, the key is rotated right by 3 within eight bits and mixed
						// with the decoded character, so each key depends on every earlier decoded
						// character of the same parity. Example: 231 (11100111) rotates to 252
						// (11111100) before the XOR.
						bx = (((bx >>> 3) | (bx << 5)) ^ s[i]) & 0xFF;
					} else {
						s[i] = (char)(s[i] ^ by);
						by = (((by >>> 3) | (by << 5)) ^ s[i]) & 0xFF;
					}
				}
			 
				// The interned result goes in the cache, and later calls for this index return it
				// without decoding again.
				decodedStrings[index] = new String(s).intern();
			}
			return decodedStrings[index];
		}
}
