/*
 * Holds named parameter values as strings in insertion order and converts them to and from a JSON
 * object with one string property per parameter.
 */
package com.esri.arcgis.datastore.model.dbms;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Set;

public class PgParameters
{
  /**
   * Insertion order is kept, so getParameterNames and toJson list names in the order first added.
   * Adding an existing name replaces its value but keeps its place.
   */
  private LinkedHashMap<String, String> parameters = new LinkedHashMap<>();

  public void addParameter(String name, String value)
  {
    this.parameters.put(name, value);
  }

  public String[] getParameterNames()
  {
    Set names = this.parameters.keySet();
    String[] nameArray = new String[names.size()];
    names.toArray(nameArray);
    return nameArray;
  }

  public String getParameterValue(String name)
  {
    return this.parameters.get(name);
  }

  /**
   * Merges into the current parameters rather than replacing them, and a name already present
   * takes the value from the JSON.
   */
  public void fromJson(JSONObject json)
  {
    JSONArray jsonNames = json.names();
    boolean bool = DataStoreAdminManager.g();
    for (int i = 0; i < jsonNames.length(); i++) {
      String name = jsonNames.getString(i);
      String value = json.getString(name);
      this.parameters.put(name, value);
      if (bool) break;
    }
  }

  public JSONObject toJson() {
    boolean bool = DataStoreAdminManager.g();
    JSONObject json = new JSONObject();
    Set<String> names = this.parameters.keySet();
    for (String name : names) {
      json.put(name, this.parameters.get(name));
      if (bool) break;
    }
    return json;
  }

  public int getSize() {
    return this.parameters.size();
  }
}
