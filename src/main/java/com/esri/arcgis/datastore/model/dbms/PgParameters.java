package com.esri.arcgis.datastore.model.dbms;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Set;

public class PgParameters
{
  private LinkedHashMap<String, String> parameters = new LinkedHashMap<>();

  public void addParameter(String paramString1, String paramString2)
  {
    this.parameters.put(paramString1, paramString2);
  }

  public String[] getParameterNames()
  {
    Set localSet = this.parameters.keySet();
    String[] arrayOfString = new String[localSet.size()];
    localSet.toArray(arrayOfString);
    return arrayOfString;
  }

  public String getParameterValue(String paramString)
  {
    return this.parameters.get(paramString);
  }

  public void fromJson(JSONObject paramJSONObject)
  {
    JSONArray localJSONArray = paramJSONObject.names();
    boolean bool = DataStoreAdminManager.g();
    for (int i = 0; i < localJSONArray.length(); i++) {
      String str1 = localJSONArray.getString(i);
      String str2 = paramJSONObject.getString(str1);
      this.parameters.put(str1, str2);
      if (bool) break;
    }
  }

  public JSONObject toJson() {
    boolean bool = DataStoreAdminManager.g();
    JSONObject localJSONObject = new JSONObject();
    Set<String> localSet = this.parameters.keySet();
    for (String str : localSet) {
      localJSONObject.put(str, this.parameters.get(str));
      if (bool) break;
    }
    return localJSONObject;
  }

  public int getSize() {
    return this.parameters.size();
  }
}
