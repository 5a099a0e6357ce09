package com.esri.arcgis.datastore.model.dbms;

public class ObjectIdentifier
{
  private String database = null;
  private String schema = null;
  private String tableName = null;
  private String columnName = null;
  boolean column = false;
  
  
  private static final String separator;

  // decodes the pattern used to split identifiers
  static
  {
    char[] chars = "".toCharArray();
    int index = 0;
    do {
      int shift;
      switch (index % 7) {
        case 0:
          shift = 95;
          break;
        case 1:
          shift = 115;
          break;
        case 2:
          shift = 64;
          break;
        case 3:
          shift = 4;
          break;
        case 4:
          shift = 79;
          break;
        case 5:
          shift = 37;
          break;
        default:
          shift = 118;
          break;
      }
      chars[index] = (char) (chars[index] ^ (54 ^ shift));
      index++;
    } while (index < chars.length);
    separator = new String(chars).intern();
  }
  
  public ObjectIdentifier() {}
  
  /**
   * Set the database name.
   * It may be null.
   *
   * @param database the name of the database
   */
  public void setDatabase(String database)
  {
    this.database = database;
  }

  public String getDatabase()
  {
    return this.database;
  }

  public void setSchema(String schema)
  {
    this.schema = schema;
  }

  public String getSchema()
  {
    return this.schema;
  }

  /**
   * Set the table name.
   *
   * @param tableName the name of the table
   */
  public void setTableName(String tableName)
  {
    this.tableName = tableName;
  }

  public String getTableName()
  {
    return this.tableName;
  }

  /**
   * Set the column name.
   *
   * @param columnName the column name
   */
  public void setColumnName(String columnName)
  {
    boolean bool = DataStoreAdminManager.f();
    this.columnName = columnName;
    this.column = ((this.columnName != null) ? true : !bool);
  }

  public String getColumnName()
  {
    return this.columnName;
  }

  public boolean isColumn()
  {
    return this.column;
  }

  /**
   * Set object identifier from a string.
   *
   * @param identifier The string representation for the object identifier
   * @param isColumn If the object identifier represents a column or not. 
   */
  public void parseIdentifier(String identifier, boolean isColumn)
  {
    boolean bool = DataStoreAdminManager.f();
    if ((identifier == null) || (identifier.isEmpty()))
    {
      return;
    }
    String[] parts = identifier.split(separator);

    if (isColumn) {
      this.column = true;
      if (parts.length == 1) {
        this.columnName = identifier;
        if (bool)
          return;
      }
      if (parts.length == 2) {
        this.tableName = parts[0];
        this.columnName = parts[1];
        if (bool)
          return;
      }
      if (parts.length == 3) {
        this.schema = parts[0];
        this.tableName = parts[1];
        this.columnName = parts[2];
        if (bool) {
          return;
        }
      }

      this.database = parts[0];
      this.schema = parts[1];
      this.tableName = parts[2];
      this.columnName = parts[3];
      if (bool)
        return;
    }
    this.column = false;
    if (parts.length == 1) {
      this.tableName = identifier;
      if (bool)
        return;
    }
    if (parts.length == 2) {
      this.schema = parts[0];
      this.tableName = parts[1];
      if (bool) {
        return;
      }
    }
    this.database = parts[0];
    this.schema = parts[1];
    this.tableName = parts[2];
  }

  /**
   * Gets the dot-separated name for the table or the column, prefixed by the
   * table, schema and database names where they are set.
   *
   * @return the qualified name for the column or the table.
   */
  public String getQualifiedName()
  {
    if (this.column) {
      if ((this.columnName == null) || (this.columnName.isEmpty())) {
        return null;
      }
      if ((this.tableName == null) || (this.tableName.isEmpty())) {
        return this.columnName;
      }
      if ((this.schema == null) || (this.schema.isEmpty())) {
        return this.tableName + "." + this.columnName;
      }
      if ((this.database == null) || (this.database.isEmpty())) {
        return this.schema + "." + this.tableName + "." + this.columnName;
      }
      return this.database + "." + this.schema + "." + this.tableName + "." + this.columnName;
    }

    if ((this.tableName == null) || (this.tableName.isEmpty())) {
      return null;
    }
    if ((this.schema == null) || (this.schema.isEmpty())) {
      return this.tableName;
    }
    if ((this.database == null) || (this.database.isEmpty())) {
      return this.schema + "." + this.tableName;
    }
    return this.database + "." + this.schema + "." + this.tableName;
  }
}
