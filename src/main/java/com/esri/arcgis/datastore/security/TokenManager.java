/*
 * Contract for a security token service. It is set up from properties plus user and role stores,
 * issues tokens from TokenParams, and checks token strings against request details.
 */
package com.esri.arcgis.datastore.security;

import java.util.Map;

public interface TokenManager {
    String USERNAME = "username";
    String PASSWORD = "password";
    String CLIENTID = "clientid";
    String CLIENT = "client";
    String EXPIRATION = "expiration";
    String IP = "ip";
    String REFERER= "referer";
    String REF = "ref";
    String REQUESTIP = "requestip";

     void initialize(Map<String, String> prop, UserStore userStore, RoleStore roleStore) throws DataStoreSecurityException;

     Token generateToken(TokenParams tokenParams) throws DataStoreSecurityException;

     /**
      * Returns the TokenParams recovered from a token that passes. A rejected token surfaces as
      * InvalidTokenException.
      */
     TokenParams validateToken(String token, RequestParams requestParams) throws InvalidTokenException, DataStoreSecurityException;

     String encrypt(String message);

     String decrypt(String encrypted);
}
