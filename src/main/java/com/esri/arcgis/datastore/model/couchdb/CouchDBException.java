/*
 * Checked exception for CouchDB failures that carries only a message.
 */
package com.esri.arcgis.datastore.model.couchdb;

public class CouchDBException extends Exception
{
  public CouchDBException(String message)
  {
    super(message);
  }
}
