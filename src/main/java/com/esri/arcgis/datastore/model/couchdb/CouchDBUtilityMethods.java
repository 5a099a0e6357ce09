/*
 * Static helpers that trim the last segment off a file path or URL, look up the host name, and
 * read a whole stream into a string. On Linux the host name is the first output line of an
 * external process; on other systems it comes from InetAddress. Any exception prints a message and
 * returns null. The methods read their text from the strings table.
 */
package com.esri.arcgis.datastore.model.couchdb;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.Scanner;

public class CouchDBUtilityMethods {
  public static String pathComponentTrimmer(String path) {
    int lastIndexOf = path.lastIndexOf(File.separator);
    // With no separator the path comes back unchanged; otherwise "a/b/c" with "/" yields "a/b".
    if (lastIndexOf > -1)
      return path.substring(0, lastIndexOf); 
    return path;
  }
  
  public static String URLComponentTrimmer(String URL) {
    int index = URL.lastIndexOf('/');
    if (index > -1)
      return URL.substring(0, index); 
    return URL;
  }
  
  public static String getComputerName(CouchDBManager.SupportedOS runningInOS) {
    try {
      if (runningInOS == CouchDBManager.SupportedOS.LINUX) {
        Process exec = Runtime.getRuntime().exec(strings[1]);
        try (BufferedReader br = new BufferedReader(new InputStreamReader(exec.getInputStream()))) {
          // Yields null when the process printed nothing.
          return br.readLine();
        } finally {
          // Runs even if readLine throws, so the process is always released.
          exec.destroy();
        }
      } 
      InetAddress localHost = InetAddress.getLocalHost();
      return localHost.getHostName();
    } catch (Exception e) {
      System.out.println(strings[0]);
      return null;
    } 
  }
  
  public static String convertStreamToString(InputStream is) {
    Scanner s = (new Scanner(is)).useDelimiter(strings[2]);
    // An empty stream gives "" instead of a NoSuchElementException from next().
    return s.hasNext() ? s.next() : "";
  }
  private static final String[] strings = new String[3];
  // The strings are stored XOR-encoded and decoded once when the class loads.
  static {
    String[] arrayOfString = { "", "", "" };
    for (int b = 0; b < arrayOfString.length; b++) {
      char[] arrayOfChar = arrayOfString[b].toCharArray();
      for (int k = 0; k < arrayOfChar.length; k++)
        arrayOfChar[k] = (char)(arrayOfChar[k] ^ "90.o\t".charAt(k % 5)); 
      strings[b] = (new String(arrayOfChar)).intern();
    } 
  }
}
