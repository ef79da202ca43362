package COM.elrolix.fmewebservices;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A FMEOAuthV2Connection represents an OAuth user account. It has a unique name
 * which identifies it within the set of all connections. It also includes the
 * authorization information.
 * 
 * OAuth only requires a redirect_uri, grant_type, and code (retrieved from the
 * authcode URL). Services that use OAuth often add more parameters to the
 * request that are service-specific.
 * 
 *
 */
@XmlRootElement(name = "oauth_connection")
@XmlAccessorType(XmlAccessType.NONE)
class FMEOAuthV2Connection extends FMENamedConnection implements
        IFMEOAuthV2Connection {

    private static final String kAccessToken = "ACCESS_TOKEN"; //$NON-NLS-1$

    private static final String kExpiryTime = "EXPIRY_TIME"; //$NON-NLS-1$

    private static final String kRefreshToken = "REFRESH_TOKEN"; //$NON-NLS-1$

    private static final String kNonceValue = "NONCE"; //$NON-NLS-1$

    private static final String kVerifySslCertificate = "VERIFY_SSL_CERT"; //$NON-NLS-1$

    // Internal keys should be stored in the DB but not be returned as part of
    // the user defined key-value pairs
    ArrayList<String> internalKeys(){
        // VERIFY_SSL_CERT is not listed, so it is returned by getKeyValues and can be replaced
        // through setKeyValues like a user key.
        ArrayList<String> retVal = new ArrayList<String>();
        retVal.add(kAccessToken);
        retVal.add(kExpiryTime);
        retVal.add(kRefreshToken);
        retVal.add(kNonceValue);
        return retVal;
    }

    public FMEOAuthV2Connection(
            FMENamedConnectionDB db) {
        super(db);
    }

    protected FMEOAuthV2Connection() {
        super();
    }

    @Override
    public FMEWSTypes.FME_NameConnectionType getConnectionType() {
        return FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_OAUTH;
    }

    @Override
    public Set<String> encryptedKeyValues(boolean includeSensitive)
            throws FMEWebServiceException {
        // The same two keys are returned whatever the value of includeSensitive.
        HashSet<String> vals = new HashSet<String>();

        vals.add(kAccessToken);
        vals.add(kRefreshToken);
        return vals;
    }

    /**
     * Get the access token
     * 
     * @return The access token.
     * @throws FMEWebServiceException
     */
    @Override
    public String getAccessToken() throws FMEWebServiceException {
        return this.getKeyValue(kAccessToken);
    }

    /**
     * Get the nonce, an optional String parameter for authorization
     * 
     * @return The nonce value
     * @throws FMEWebServiceException
     */
    @Override
    public String getNonce() throws FMEWebServiceException {
        return this.getKeyValue(kNonceValue);
    }

    @Override
    public void setNonce(String val) {
        // A non-empty value is always stored. A null or empty value is stored only when no nonce
        // key exists yet; if one exists, it is removed instead.
        if ((val != null && !val.isEmpty()) || !keyValues_.containsKey(kNonceValue)) {
            keyValues_.put(kNonceValue, val);
        } else {
            keyValues_.remove(kNonceValue);
        }

    }

    /**
     * Set the access token
     * 
     * @param accessToken
     *            The access token.
     */
    @Override
    public void setAccessToken(String accessToken) {
        keyValues_.put(kAccessToken, accessToken);
    }

    /**
     * Get the refresh token
     * 
     * @return The refresh token.
     * @throws FMEWebServiceException
     */
    @Override
    public String getRefreshToken() throws FMEWebServiceException {
        return this.getKeyValue(kRefreshToken);
    }

    /**
     * Set the refresh token
     * 
     * @param refreshToken
     *            The refresh token.
     */
    @Override
    public void setRefreshToken(String refreshToken) {
        keyValues_.put(kRefreshToken, refreshToken);
    }

    /**
     * Set the expiry time in UTC seconds.
     * 
     * @param utcUnixTime
     *            the UTC seconds of the expiry time.
     */
    @Override
    public void setExpiryTime(long utcUnixTime) {
        keyValues_.put(kExpiryTime, String.valueOf(utcUnixTime));
    }

    /**
     * Get the expiry time in UTC seconds
     * 
     * @return The long being the UTC seconds for the expiry time, 0 for no
     *         expiry time
     * @throws FMEWebServiceException
     */
    @Override
    public long getExpiryTime() throws FMEWebServiceException {
        String val = this.getKeyValue(kExpiryTime);
        if (val != null) {
            try {
                // A missing or unparseable value yields 0, which callers treat as no expiry.
                return Long.valueOf(val).longValue();
            } catch (NumberFormatException e) {
            }
        }

        return 0;
    }
    
    /**
     * Whether to verify the SSL certificate of the server for this connection
     * 
     * 
     *
     */
    @Override
    public boolean getVerifySslCertificate() throws FMEWebServiceException
    {
        // The stored values are reloaded from the database before the setting is read.
        this.getKeyValuesFromDatabase();
        if (keyValues_.containsKey(kVerifySslCertificate))
            return keyValues_.get(kVerifySslCertificate).equals("true"); //$NON-NLS-1$
        
        // check ancestor service to see what the default option is
        FMEOAuthV2WebService ws = (FMEOAuthV2WebService)this.getService();
        // With no stored setting, the service default applies. A missing service is an error
        // rather than a default.
        if(ws == null)
        {
            throw new FMEWebServiceException(929019, this.getServiceName());
        }
        
        return ws.getVerifySslCertDefault();
    }

    /**
     * Get the key value pairs for this connection, excluding the internal
     * token, expiry and nonce keys. It can have additional keys depending on
     * the service.
     * 
     * @throws FMEWebServiceException
     *             , throws FMEWebServiceException when the database access
     *             fails.
     * @return The key-value pairs, where the key and value are both strings.
     */
    @Override
    public Map<String, String> getKeyValues() throws FMEWebServiceException {
        getKeyValuesFromDatabase();

        // exclude the internal keys; they are stored in the DB but should
        // never be returned to the caller as part of the user key-value
        // settings
        HashMap<String,String> retVal = new HashMap<String,String>();
        retVal.putAll(keyValues_);

        Iterator<String> internalKeys = this.internalKeys().iterator();
        while(internalKeys.hasNext())
        {
            retVal.remove(internalKeys.next());
        }
        return retVal;
    }

    /**
     * Sets the key value pairs for this connection. This sets the default
     * key-value but preserves the internal keys.
     * 
     * @param keyValues the new user key-value pairs
     */
    @Override
    public void setKeyValues(Map<String, String> keyValues)  {

        // preserve the internal keys (not sent by the user)
        HashMap<String, String> savedValues = new HashMap<String, String>();
        savedValues.putAll(keyValues_);

        // reset key values with input values
        keyValues_.clear();
        keyValues_.putAll(keyValues);

        Iterator<String> internalKeys = this.internalKeys().iterator();
        while(internalKeys.hasNext())
        {
            String key = internalKeys.next();
            // An internal key supplied in the input wins. Only internal keys absent from the input
            // are restored from the previous values.
            if(!keyValues_.containsKey(key) && savedValues.containsKey(key))
            {
                keyValues_.put(key, savedValues.get(key));
            }
        }
    }


    /**
     * Get the oauth authorization header from the authorization values. It
     * returns the authorization header for this connection after refreshing the
     * tokens if necessary. The header is Authorization: Bearer access_token"
     * 
     * @return A map containing the authorization header name as the key and
     *         the bearer access token as the value.
     * @throws FMEWebServiceException
     * 
     */
    @Override
    public Map<String, String> getAuthorizationHeader()
            throws FMEWebServiceException {

        long expiryTime = this.getExpiryTime();
        String accessTok = this.getAccessToken();
        // This is in seconds, to match the unit that setExpiryTime stores.
        long curTime = System.currentTimeMillis() / 1000;
        FMENamedConnectionEnv
                .getNamedConnectionEnv()
                .getLogger()
                .logDebug(
                        929043,
                        "current time: " + curTime //$NON-NLS-1$
                                + "expiry time" + expiryTime); //$NON-NLS-1$ 

        // Need to refresh token when either expiry has expired or we are doing
        // the initial authentication
        if ((this.getRefreshToken().length() > 0 && accessTok.length() == 0)
                || (expiryTime != 0 && expiryTime <= curTime)) {

            IFMEWebService ws = (IFMEWebService) this.getService();
            if (ws == null) {
                throw new FMEWebServiceException(
                        929019,
                        this.getServiceName());
            }
            // use refresh token
            ((FMENamedConnectionManager) FMENamedConnectionEnv
                    .getNamedConnectionEnv().getFMENamedConnectionManager())
                    .refreshAuthorizationInfo(this, ws);
            accessTok = this.getAccessToken();
        }

        if (accessTok.length() == 0) {
            throw new FMEWebServiceException(
                    929020,
                    this.getName());
        }

        // Tokens are stored encrypted with the owner's key.
        accessTok = FMENamedConnectionUtils
                .AESdecryptData(
                        accessTok,
                        FMENamedConnectionEnv.getNamedConnectionEnv()
                                .getKeyForOwner(this.getOwnerName()));

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Authorization: ", "Bearer " + accessTok); //$NON-NLS-1$ //$NON-NLS-2$
        return map;
    }

    /**
     * Get the oauth query string from the authorization values. It returns the
     * authorization string for this connection after refreshing the tokens if
     * necessary. The authorization string is of the form access_token(name
     * configurable)=value
     * 
     * @return A map containing the access token item name as the key and access
     *         token as the value.
     * @throws FMEWebServiceException
     * 
     */
    @Override
    public Map<String, String> getAuthorizationQueryString()
            throws FMEWebServiceException {
        FMEOAuthV2WebService ws = (FMEOAuthV2WebService) this.getService();
        if (ws == null) {
            throw new FMEWebServiceException(
                    929019,
                    this.getServiceName());
        }

        long expiryTime = this.getExpiryTime();
        String accessTok = this.getAccessToken();
        long curTime = System.currentTimeMillis() / 1000;
        FMENamedConnectionEnv
                .getNamedConnectionEnv()
                .getLogger()
                .logDebug(
                        929043,
                        "current time: " + curTime //$NON-NLS-1$
                                + "expiry time" + expiryTime); //$NON-NLS-1$ 

        // Unlike the header path, an empty access token here triggers a refresh even when no
        // refresh token is stored.
        if (accessTok.length() == 0 || (expiryTime != 0 && expiryTime <= curTime)) {
            // use refresh token
            ((FMENamedConnectionManager) FMENamedConnectionEnv
                    .getNamedConnectionEnv().getFMENamedConnectionManager())
                    .refreshAuthorizationInfo(this, ws);
            accessTok = this.getAccessToken();
        }

        if (accessTok.length() == 0) {
            throw new FMEWebServiceException(
                    929020,
                    this.getName());
        }

        // The stored token is decrypted with the key for this connection's owner name.
        accessTok = FMENamedConnectionUtils.AESdecryptData(accessTok,
                FMENamedConnectionEnv.getNamedConnectionEnv().getKeyForOwner(this.getOwnerName()));
        HashMap<String, String> map = new HashMap<String, String>();

        String itemName = ws.getApiTokenItemName();
        // A null or empty item name from the service falls back to "access_token".
        if (itemName == null || itemName.isEmpty()) {
            itemName = "access_token"; //$NON-NLS-1$
        }

        map.put(itemName, accessTok);
        return map;
    }

    Map<String, String> getAuthorizationInfo() throws FMEWebServiceException {
        HashMap<String, String> retVal = new HashMap<String, String>();
        retVal.put(kAccessToken, this.getAccessToken());
        retVal.put(kRefreshToken, this.getRefreshToken());
        // The expiry is returned as the stored string, unparsed, and may be null.
        retVal.put(kExpiryTime, this.getKeyValue(kExpiryTime));
        return retVal;
    }

    void setAuthorizationInfo(Map<String, String> authVals) {
        // Only keys present in authVals are overwritten; the others keep their current values.
        if (authVals.containsKey(kExpiryTime)) {
            keyValues_.put(kExpiryTime, authVals.get(kExpiryTime));
        }

        if (authVals.containsKey(kAccessToken)) {
            setAccessToken(authVals.get(kAccessToken));
        }

        if (authVals.containsKey(kRefreshToken)) {
            setRefreshToken(authVals.get(kRefreshToken));
        }
    }

    void setAdditionalJsonConnectionData(JSONObject jo) {
        // The following items are parsed in the auth code request and are not
        // added as key values
        HashMap<String, String> retVal = new HashMap<String, String>();
        // Standard OAuth request and response fields are excluded so they never become user
        // key-values.
        ArrayList<String> oauthkeys = new ArrayList<String>();
        oauthkeys.add("client_id"); //$NON-NLS-1$
        oauthkeys.add("client_secret"); //$NON-NLS-1$
        oauthkeys.add("response_type"); //$NON-NLS-1$
        oauthkeys.add("redirect_uri"); //$NON-NLS-1$
        oauthkeys.add("scope"); //$NON-NLS-1$
        oauthkeys.add("state"); //$NON-NLS-1$
        oauthkeys.add("code"); //$NON-NLS-1$
        oauthkeys.add("error_description"); //$NON-NLS-1$
        oauthkeys.add("error_uri"); //$NON-NLS-1$
        oauthkeys.add("grant_type"); //$NON-NLS-1$
        oauthkeys.add("access_token"); //$NON-NLS-1$
        oauthkeys.add("token_type"); //$NON-NLS-1$
        oauthkeys.add("expires_in"); //$NON-NLS-1$
        oauthkeys.add("username"); //$NON-NLS-1$
        oauthkeys.add("password"); //$NON-NLS-1$
        oauthkeys.add("refresh_token"); //$NON-NLS-1$

        // traverse the JSONobject and store every non-empty value whose key
        // is not one of the oauthkeys
        Iterator<String> joKeys = jo.keys();
        while (joKeys.hasNext()) {
            String key = joKeys.next();
            try {
                if (!oauthkeys.contains(key)) {
                    String val = jo.getString(key);
                    if (val != null && !val.isEmpty()) {
                        // Stored fields become ordinary key-values and are returned by
                        // getKeyValues.
                        keyValues_.put(key, val);
                    }
                }
            } catch (JSONException e) {
                // values that cannot be read as strings are skipped
            }
        }
    }
    
    private void substHeaderTokens(FMEOAuthV2WebService ws, Map<String, String> hdrMap)
            throws FMEWebServiceException  {

        // An empty map returns before any secret or token is decrypted.
        if (hdrMap.size() == 0) {
            return;
        }
        
        // the [CLIENT_ID], [CLIENT_SECRET] and [REFRESH_TOKEN] tokens in the
        // header values are replaced with the actual values
        String clientId = ws.getClientID();
        clientId = Matcher.quoteReplacement(clientId);

        // the client secret is stored encrypted in the web service
        String clientSecret = 
                FMENamedConnectionUtils.AESdecryptData(
                        ws.getClientSecret(),                       
                        FMENamedConnectionEnv.getNamedConnectionEnv().getKeyForOwner(null));
        clientSecret = Matcher.quoteReplacement(clientSecret);

        String refreshToken = 
                FMENamedConnectionUtils
                .AESdecryptData(this.getRefreshToken(),
                        FMENamedConnectionEnv.getNamedConnectionEnv().getKeyForOwner(this.getOwnerName()));
        refreshToken = Matcher.quoteReplacement(refreshToken);
        
        for (Map.Entry<String, String> item : hdrMap.entrySet()) {
            // Only values containing '[' can hold a placeholder, so the rest are left untouched.
            if (item.getValue().contains("[")) {
                String val = item.getValue();
                val = val.replaceAll("\\[CLIENT_ID\\]", clientId);
                val = val.replaceAll("\\[CLIENT_SECRET\\]", clientSecret);
                val = val.replaceAll("\\[REFRESH_TOKEN\\]", refreshToken);
                val = val.trim();
                
                // After substitution, a Basic Authorization value has everything after the "Basic
                // " prefix Base64-encoded. For example, "Basic [CLIENT_ID]:[CLIENT_SECRET]" with
                // id "abc" and secret "xyz" becomes "Basic YWJjOnh5eg==". This applies only when
                // the header key is exactly "Authorization".
                if(item.getKey().equals("Authorization") && val.startsWith("Basic ")) //$NON-NLS-1$ //$NON-NLS-2$
                {
                    val = val.replaceFirst("Basic ", ""); //$NON-NLS-1$ //$NON-NLS-2$
                    try
                    {
                        byte bytes[] = Base64.getEncoder().encode(val.getBytes("UTF-8")); //$NON-NLS-1$
                        val = new String(bytes);
                    }
                    catch (UnsupportedEncodingException ex) {
                        // If encoding fails, the value is logged and sent un-encoded with the
                        // prefix restored.
                        FMENamedConnectionEnv
                            .getNamedConnectionEnv()
                            .getLogger()
                            .logWarning(929043,
                                    "failed to get bytes for: " + val); //$NON-NLS-1$
                    }
                    val = "Basic " + val; //$NON-NLS-1$
                }
                // substitute out the key with the actual text
                item.setValue(val);
            }
        }
    }


    /**
     * Request the access token for the collected authorization code
     * 
     * @param authCode
     *            The authorization code returned to the callback url.
     * @throws FMEWebServiceException
     */
    @Override
    public void retrieveAccessTokenForCode(String authCode)
            throws FMEWebServiceException {

        FMEOAuthV2WebService ws = (FMEOAuthV2WebService) this.getService();
        String clientSecret = ws.getClientSecretDecoded();

        // Each value is form-encoded, so reserved characters such as '&' and '+' survive.
        StringBuilder postData = new StringBuilder();
        postData.append("code="+URLEncoder.encode(authCode, StandardCharsets.UTF_8)); //$NON-NLS-1$
        postData.append("&client_id="+URLEncoder.encode(ws.getClientID(), StandardCharsets.UTF_8)); //$NON-NLS-1$
        postData.append("&client_secret="+URLEncoder.encode(clientSecret, StandardCharsets.UTF_8)); //$NON-NLS-1$
        postData.append("&redirect_uri="+ URLEncoder.encode(ws.getRedirectURI(), StandardCharsets.UTF_8)); //$NON-NLS-1$
        postData.append("&grant_type=authorization_code"); //$NON-NLS-1$

        Map<String, String> hdrMap = ws.getAuthCodeForTokenHeaders();
        this.substHeaderTokens(ws, hdrMap);
        String json = ""; //$NON-NLS-1$
        try {

            // Expiry time is in seconds and the server returns expires_in
            // in seconds
            long curTime = System.currentTimeMillis() / 1000;
            String authURL = ws.getAuthCodeForTokenURL();
            json = ws.postMessage(authURL, postData.toString(), hdrMap);

            // parse the JSON looking for the access_token, refresh_token
            // expires_in

            JSONTokener tok = new JSONTokener(json);
            JSONObject jo = new JSONObject(tok);

            // default values
            Boolean gotToken = false;

            // get the refresh token
            if (jo.has("refresh_token")) { //$NON-NLS-1$
                this.setRefreshToken((String) jo.get("refresh_token")); //$NON-NLS-1$
                gotToken = true;
            }

            if (jo.has("access_token")) { //$NON-NLS-1$
                this.setAccessToken((String) jo.get("access_token")); //$NON-NLS-1$
                gotToken = true;
            }

            // get the expires in
            this.setExpiryTime(0);
            try {
                long expirySec = jo.getLong("expires_in"); //$NON-NLS-1$
                this.setExpiryTime(curTime + expirySec);
            } catch (Exception e) {
                // no expires_in, this is fine, it just doesnt expire
            }

            // determine if there was an error or not
            if (jo.has("error")) { //$NON-NLS-1$
                FMENamedConnectionEnv
                        .getNamedConnectionEnv()
                        .getLogger()
                        .logWarning(
                                929026,
                                (String) jo.get("error")); //$NON-NLS-1$
                throw new FMEWebServiceException(
                        929026,
                        (String) jo.get("error")); //$NON-NLS-1$
            }

            if (!gotToken) {
                throw new FMEWebServiceException(930952);
            }

            // Reset the nonce value and the rest of the json
            this.setNonce(""); //$NON-NLS-1$          
            
            this.setAdditionalJsonConnectionData(jo);
            
            
            // A connection without a database or a non-empty id is only updated in memory.
            boolean inDb = (db_ != null && this.getId() != null && this.getId()
                    .length() != 0);
            if (inDb) {
                // update the tokens for this connection
                FMENamedConnectionEnv
                        .getNamedConnectionEnv()
                        .getFMENamedConnectionManager()
                        .updateNamedConnection(this);
            }
        } catch (FMEWebServiceException webEx) {
            // Rethrown as is, so the generic handler below does not wrap it.
            throw webEx;
        } catch (JSONException jEx) {
            // The raw response text is carried in the exception to show what failed to parse.
            FMEWebServiceException e = new FMEWebServiceException(jEx,
                    929046, json);
            FMENamedConnectionEnv
                    .getNamedConnectionEnv()
                    .getLogger()
                    .logDebug(929026,
                            e.getStackTraceMessage());
            FMENamedConnectionEnv
                    .getNamedConnectionEnv()
                    .getLogger()
                    .logDebug(929047,
                            jEx.getMessage());
            throw e;
        } catch (Exception e) {
            FMENamedConnectionEnv
                    .getNamedConnectionEnv()
                    .getLogger()
                    .logWarning(929026,
                            new FMEWebServiceException(e).getStackTraceMessage());
            throw new FMEWebServiceException(929026,
                    e.getMessage());
        }
    }

    void refreshAuthorizationInfo(IFMEWebService in_ws)
            throws FMEWebServiceException {

        FMENamedConnectionEnv
                .getNamedConnectionEnv()
                .getLogger()
                .logInfo(929039,
                        this.getName());

        FMEOAuthV2WebService ws = (FMEOAuthV2WebService) in_ws;
        FMENamedConnectionDB.DbHolder dbConn = null;
        boolean rollback = false;
        String json = null;
        boolean hasError = false;
        
        try {
            boolean inDb = db_ != null && this.getId() != null
                    && this.getId().length() != 0;

            if (inDb) {
                int retry = -1;
                FMEWebServiceException exception = null;

                // At most two attempts are made to open the transaction. retry starts at -1; the
                // first failure on an invalid connection sets it to 1 and loops once more, and a
                // second failure sets it to 0, which ends the loop and rethrows that exception.
                do {
                    try {
                        dbConn = db_.getDBConnection();
                        db_.beginTransaction(dbConn);
                        exception = null;
                    } catch (FMEWebServiceException e) {
                        // A failure with no connection, or on a connection that is still valid,
                        // is not treated as a dropped connection, so it is rethrown at once
                        // without a retry.
                        if (dbConn == null || dbConn.isValid()) {
                            throw e;
                        }
                        exception = e;
                        db_.releaseDBConnection(dbConn);
                        retry = retry == -1 ? FMENamedConnectionManager.kRetryCount : (retry - 1);
                    }

                } while (retry > 0 && exception != null);
                if (exception != null) {
                    throw exception;
                }
                // From here until the commit, any exit path rolls the transaction back in the
                // finally block.
                rollback = true;
                // inDb now reflects whether the row lock was taken. If the lock fails, the token
                // comparison is skipped, the refresh still runs, and nothing is written back or
                // committed.
                inDb = db_.lockNamedConnection(dbConn, this.getId());
            }
            // check if access token is the same
            if (inDb) {
                // Under the lock, the stored token is re-read and compared with the one this
                // object held. A difference means another caller has already refreshed, so this
                // one returns and the finally block rolls back and releases the connection.
                String preAccessToken = this.getAccessToken();
                this.getKeyValuesFromDatabaseWithConn(dbConn, true);
                if (!Objects.equals(preAccessToken, this.getAccessToken())) {
                    return; // someone else has already refreshed the access token
                }
            }

            String clientId = ws.getClientID();
            
            // the client secret is decrypted with the FME Server key, the
            // refresh token with the owner's key
            String clientSecret = FMENamedConnectionUtils
                    .AESdecryptData(ws.getClientSecret(),
                            FMENamedConnectionEnv.getNamedConnectionEnv()
                                    .getKeyForOwner(null));

            String accessTokenRequest = ws.getTokenRefreshRequestFormat();
            String refreshToken = FMENamedConnectionUtils
                    .AESdecryptData(this.getRefreshToken(),
                            FMENamedConnectionEnv.getNamedConnectionEnv()
                                    .getKeyForOwner(this.getOwnerName()));
            String postData = accessTokenRequest;
            
            // Matcher.quoteReplacement is needed because replaceAll gives '$' and '\' in the
            // replacement a special meaning. A secret containing "$1" would otherwise be read as a
            // group reference and either throw or be mangled.
            clientId = Matcher.quoteReplacement(clientId);
            postData = postData.replaceAll("\\[CLIENT_ID\\]", clientId);
            clientSecret = Matcher.quoteReplacement(clientSecret);
            postData = postData.replaceAll("\\[CLIENT_SECRET\\]", clientSecret);
            refreshToken = Matcher.quoteReplacement(refreshToken);
            postData = postData.replaceAll("\\[REFRESH_TOKEN\\]", refreshToken);
            String url = ws.getTokenRefreshURL();            
            
            // With no refresh URL, the method returns without a request. The open transaction is
            // rolled back in the finally block.
            if (url.isEmpty()) {
                return;
            }
            Map<String, String> hdrMap = ws.getTokenRefreshHeaders();
            this.substHeaderTokens(ws, hdrMap);
            json = ws.postMessage(url, postData, hdrMap);
            // parse the JSON
            JSONTokener tok = new JSONTokener(json);
            JSONObject jo = new JSONObject(tok);

            boolean newRefreshToken = false;
            if (jo.has("error")) { //$NON-NLS-1$

                String desc = ""; //$NON-NLS-1$
                String errortok = jo.getString("error"); //$NON-NLS-1$
                if (jo.has("error_description")) { //$NON-NLS-1$
                    desc = jo.getString("error_description"); //$NON-NLS-1$
                }
                FMENamedConnectionEnv
                        .getNamedConnectionEnv()
                        .getLogger()
                        .logWarning(929035,
                                errortok, desc);
                if (jo.has("error_uri")) { //$NON-NLS-1$
                    String uri = jo.getString("error_uri"); //$NON-NLS-1$
                    FMENamedConnectionEnv.getNamedConnectionEnv().getLogger()
                            .logWarning(929048, uri);
                }
                // An error response leaves rollback set, so nothing is committed. The refresh and
                // access tokens in memory stay unchanged.
                hasError = true;                
            } else {
                boolean hasToken = false;

                if (jo.has("refresh_token")) { //$NON-NLS-1$
                    String newRToken = jo.getString("refresh_token"); //$NON-NLS-1$
                    this.setRefreshToken(newRToken);
                }
                if (jo.has("access_token")) { //$NON-NLS-1$
                    hasToken = true;

                    String newtok = jo.getString("access_token"); //$NON-NLS-1$
                    this.setAccessToken(newtok);
                }

                // expires_in is relative, so it is added to the current time in seconds. For
                // example, 3600 at a current time of 1,000,000 stores 1,003,600. A missing value
                // stores 0, meaning the token never expires.
                long expiry = 0;
                if (jo.has("expires_in")) { //$NON-NLS-1$

                    try {
                        expiry = jo.getLong("expires_in"); //$NON-NLS-1$
                    } catch (JSONException jEx) {
                        // Value is a string that represents an int , try to
                        // parse it
                        expiry = Long.parseLong(jo.getString("expires_in")); //$NON-NLS-1$
                    }
                    this.setExpiryTime(System.currentTimeMillis() / 1000
                            + expiry);
                } else {
                    this.setExpiryTime(0);
                }

                // Extra response fields are copied only when an access token came back.
                if (hasToken) {
                    this.setAdditionalJsonConnectionData(jo);
                }

                if (inDb) {
                    // clear all the key values and reinsert
                    db_.deleteKeyValuePairs(dbConn, this.getId());
                    db_.insertKeyValuePairs(dbConn, this);

                    db_.commitTransaction(dbConn);
                    // Once committed, the finally block only releases the connection.
                    rollback = false;
                }
            }
        } catch (FMEWebServiceException webEx) {
            hasError = true;
            throw webEx;
        } catch (JSONException jEx) {
            // JSON errors and other exceptions are logged here and not rethrown. The caller then
            // sees the token unchanged or empty, which getAuthorizationHeader and
            // getAuthorizationQueryString report as 929020.
            FMEWebServiceException e = new FMEWebServiceException(jEx);

            FMENamedConnectionEnv.getNamedConnectionEnv().getLogger()
            .logDebug(929026,
                    e.getStackTraceMessage());
            FMENamedConnectionEnv.getNamedConnectionEnv().getLogger()
            .logDebug(929047,
                    jEx.getMessage());
            FMENamedConnectionEnv.getNamedConnectionEnv().getLogger()
            .logWarning(929046, json);
            hasError = true;
            
        } catch (Exception e) {
            hasError = true;
            FMENamedConnectionEnv.getNamedConnectionEnv().getLogger()
                    .logWarning(929026,
                            new FMEWebServiceException(e).getStackTraceMessage());
            FMENamedConnectionEnv
                    .getNamedConnectionEnv()
                    .getLogger()
                    .logWarning(929026, e.getMessage());
        } finally {

            if (dbConn != null) {
                // no action if committed
                if (rollback) {
                    db_.rollbackTransaction(dbConn);
                }
                db_.releaseDBConnection(dbConn);
            }
            // Every failed path logs 929040 once here, whether or not an exception propagates.
            if(hasError)
            {
                FMENamedConnectionEnv
                .getNamedConnectionEnv()
                .getLogger()
                .logWarning(929040, this.getName());       
            }
        }
    }
}
