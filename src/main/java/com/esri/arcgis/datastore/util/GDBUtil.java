/*
 * Static helpers that each run one prepared query on a DBConnection and read a single named column
 * from the first row of its result. Query text and column names come from STRINGS, which is filled
 * once when the class loads, so every method depends on its fixed index into that table. Any
 * failure, from preparing, running or reading, is rethrown as a DataStoreException with
 * CONFIGSTORE_READ_FAILED.
 */
package com.esri.arcgis.datastore.util;

import com.esri.arcgis.datastore.common.DataStoreException;
import com.esri.arcgis.datastore.common.DataStoreLogCode;
import com.esri.arcgis.datastore.model.dbms.DBConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class GDBUtil {

    /**
     * Cycled by position, so character i is combined with KEY[i % 5]; index 7, for example, uses
     * KEY[2] = 99.
     */
    private static final int[] KEY = { 29, 14, 99, 53, 68 };

    private static final String[] STRINGS;

    static {
        // Order matters: the methods below read STRINGS by index, so entry n here must stay at
        // position n.
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "" };
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            STRINGS[i] = decode(encoded[i]);
        }
    }

    // Reverses the XOR masking applied to the string table.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ KEY[i % KEY.length]);
        }
        return new String(chars).intern();
    }

    public static boolean isGDB(DBConnection gdbConn) throws DataStoreException{
        String v_isgdb=null;
        // Try-with-resources closes the result set and then the statement, even when a read
        // throws.
        try(PreparedStatement pstmt = gdbConn.prepareStatement(STRINGS[2]);
                ResultSet rs = pstmt.executeQuery()){

            // Only the first row is used; an empty result leaves the value null.
            if (rs.next()){
                v_isgdb = rs.getString(STRINGS[3]);
            }


        }catch(Exception e){

            throw new DataStoreException(DataStoreLogCode.CONFIGSTORE_READ_FAILED,e);
        }
       // Boolean.parseBoolean gives true only for "true" in any case, so other text such as "1",
       // or no row at all, yields false.
       return v_isgdb!=null? Boolean.parseBoolean(v_isgdb):false;
    }

    public static String getReleasePG(DBConnection gdbConn)throws DataStoreException{
        String v_pgrelease=null;
        try(PreparedStatement pstmt = gdbConn.prepareStatement(STRINGS[6]);
                ResultSet rs = pstmt.executeQuery()){

            if (rs.next()){
                String release = rs.getString(STRINGS[4]);
                if(release != null && !release.isEmpty()){

                    // replaceFirst treats STRINGS[5] as a regular expression and replaces only its
                    // first match; a null or empty release leaves the result null.
                    v_pgrelease= release.replaceFirst(STRINGS[5],STRINGS[7]);
                }

            }
        }catch(Exception e){

            throw new DataStoreException(DataStoreLogCode.CONFIGSTORE_READ_FAILED,e);
        }
       return v_pgrelease;
    }

    public static String getReleaseGeometry(DBConnection gdbConn) throws DataStoreException{
            String v_geometry=null;
            try(PreparedStatement pstmt = gdbConn.prepareStatement(STRINGS[1]);
                    ResultSet rs = pstmt.executeQuery()){

                if (rs.next()){
                    v_geometry = rs.getString(STRINGS[0]);

                }
            }catch(Exception e){

            	 throw new DataStoreException(DataStoreLogCode.CONFIGSTORE_READ_FAILED,e);
            }
           return v_geometry;
    }

    public static String getReleaseGeometryLib(DBConnection gdbConn)throws DataStoreException{
        String v_geometry=null;
        try(PreparedStatement pstmt = gdbConn.prepareStatement(STRINGS[8]);
                ResultSet rs = pstmt.executeQuery()){

            if (rs.next()){
                v_geometry = rs.getString(STRINGS[9]);

            }

        }catch(Exception e){

        	 throw new DataStoreException(DataStoreLogCode.CONFIGSTORE_READ_FAILED,e);
        }
       return v_geometry;
    }
    public static Integer getReleaseSDE(DBConnection gdbConn)throws DataStoreException{
        Integer v_sderelease= null ;

        try(PreparedStatement pstmt = gdbConn.prepareStatement(STRINGS[10]);
                ResultSet rs = pstmt.executeQuery()){

            if (rs.next()){
                // getInt returns 0 for an SQL NULL, so null comes back only when there is no row.
                v_sderelease = rs.getInt(STRINGS[11]);

            }


        }catch(Exception e){

        	 throw new DataStoreException(DataStoreLogCode.CONFIGSTORE_READ_FAILED,e);
        }
       return v_sderelease;
    }
}
