/*
 * Models an OAuth 2 named connection whose tokens, expiry, nonce and PKCE code verifier live in
 * the inherited keyValues_ map under fixed internal keys, which getKeyValues hides and
 * setKeyValues keeps. retrieveAccessTokenForCode exchanges an authorization code for tokens by
 * filling the service's request template. refreshAuthorizationInfo trades the refresh token for a
 * new access token while holding a database transaction and row lock. getAuthorizationHeader and
 * getAuthorizationQueryString check the expiry, ask the connection manager to refresh when needed,
 * then decrypt the stored access token with the owner's key. Stored secrets go through
 * AESdecryptData only when they are put into a request or header.
 */
package COM.elrolix.fmewebservices;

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

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * XmlAccessType.NONE binds only members that carry their own JAXB annotations, and none are
 * declared in this class.
 */
@XmlRootElement(name = "oauth_connection")
@XmlAccessorType(XmlAccessType.NONE)
class FMEOAuthV2Connection extends FMENamedConnection implements IFMEOAuthV2Connection{
	private static final String kAccessToken = "ACCESS_TOKEN";
    private static final String kExpiryTime = "EXPIRY_TIME";
    private static final String kRefreshToken = "REFRESH_TOKEN";
    private static final String kNonceValue = "NONCE";
    private static final String kCodeVerifierValue = "CODE_VERIFIER";
    /**
     * Optional per-connection override read by getVerifySslCertificate. Unlike the other keys it
     * is not in internalKeys, so getKeyValues shows it and setKeyValues can replace or drop it.
     */
    private static final String kVerifySslCertificate = "VERIFY_SSL_CERT";
    /**
     * Message id passed to logDebug along with the current time and the stored expiry, both in
     * seconds.
     */
    private static final int kFormatCurrTimeAndTokenExpiry = 938550;

    /**
     * Keys that getKeyValues strips from its result and that setKeyValues carries over when the
     * new map lacks them. A new list is built on each call.
     */
    ArrayList<String> internalKeys(){
        ArrayList<String> retVal = new ArrayList<>();
        retVal.add(kAccessToken);
        retVal.add(kExpiryTime);
        retVal.add(kRefreshToken);
        retVal.add(kNonceValue);
        retVal.add(kCodeVerifierValue);
        return retVal;
    }

    /**
     * The database is handed to the superclass. Refresh and code exchange write back only when db_
     * is non-null and the connection has an id.
     */
    public FMEOAuthV2Connection(FMENamedConnectionDB db){
        super(db);
    }

    /**
     * JAXB needs a no-argument constructor to create instances while unmarshalling.
     */
    protected FMEOAuthV2Connection() {
    }

    @Override
    public FMEWSTypes.FME_NameConnectionType getConnectionType() {
        return FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_OAUTH;
    }

    @Override
    public Set<String> encryptedKeyValues(boolean includeSensitive) throws FMEWebServiceException {
        HashSet<String> vals = new HashSet<String>();
        vals.add(kAccessToken);
        vals.add(kRefreshToken);
        vals.add(kCodeVerifierValue);
        return vals;
    }

    @Override
    public String getAccessToken() throws FMEWebServiceException {
        return getKeyValue(kAccessToken);
    }

    @Override
    public String getNonce() throws FMEWebServiceException {
        return getKeyValue(kNonceValue);
    }

    @Override
    public String getCodeVerifier() throws FMEWebServiceException {return getKeyValue(kCodeVerifierValue);}

    @Override
    public void setNonce(final String val){
        // A null or empty value removes an existing nonce. When no nonce is stored yet, the value
        // is put as given, so setNonce("") on a fresh connection stores an empty string.
        if ((val != null && !val.isEmpty()) || !keyValues_.containsKey(kNonceValue)){
            keyValues_.put(kNonceValue, val);
        }else{
            keyValues_.remove(kNonceValue);
        }
    }

    @Override
    public void setCodeVerifier(final String val){
        // Same rule as setNonce: clearing removes an existing verifier, but on a connection
        // without one the null or empty value is stored.
        if ((val != null && !val.isEmpty()) || !keyValues_.containsKey(kCodeVerifierValue)){
            keyValues_.put(kCodeVerifierValue, val);
        }else{
            keyValues_.remove(kCodeVerifierValue);
        }
    }

    @Override
    public void setAccessToken(final String accessToken) {
        // Stored as given, with no encryption here. getAuthorizationHeader and
        // getAuthorizationQueryString pass it through AESdecryptData with the owner's key before
        // use.
        this.keyValues_.put(kAccessToken, accessToken);
    }

    @Override
    public String getRefreshToken() throws FMEWebServiceException {
        return getKeyValue(kRefreshToken);
    }

    @Override
    public void setRefreshToken(final String refreshToken) {
        this.keyValues_.put(kRefreshToken, refreshToken);
    }

    @Override
    public void setExpiryTime(final long utcUnixTime) {
        // Seconds since the Unix epoch, stored as decimal text. A value of 0 means no expiry,
        // because the refresh checks only fire on a non-zero expiry.
        this.keyValues_.put(kExpiryTime, String.valueOf(utcUnixTime));
    }

    @Override
    public long getExpiryTime() throws FMEWebServiceException {
        // A missing key, or text that is not a whole number, yields 0, the same value that means
        // the token never expires.
        String val = getKeyValue(kExpiryTime);
        if (val != null){
            try {
                return Long.parseLong(val);
            }catch (NumberFormatException numE) {
                return 0;
            }
        }
        return 0;
    }

    @Override
    public boolean getVerifySslCertificate() throws FMEWebServiceException{
        // Reloads the stored values before reading the flag. The flag is true only for the exact
        // lowercase text "true".
        getKeyValuesFromDatabase();
        if(keyValues_.containsKey(kVerifySslCertificate)){
            return keyValues_.get(kVerifySslCertificate).equals("true");
        }else {
            // Without a per-connection value the service's default applies. A missing service is
            // an error rather than a fallback to true or false.
            FMEOAuthV2WebService ws = (FMEOAuthV2WebService) getService();
            if (ws == null) {
                throw new FMEWebServiceException(929019, getServiceName());
            } else {
                return ws.getVerifySslCertDefault();
            }

        }
    }

    @Override
    public Map<String, String> getKeyValues() throws FMEWebServiceException {
        // Loads stored values into keyValues_ first, then works on a copy, so removing the
        // internal keys leaves the connection's own map intact.
        getKeyValuesFromDatabase();

        HashMap<String,String> retVal = new HashMap<>(keyValues_);
        //remove the ones we don't want to show
        for (String s : internalKeys()) {
            retVal.remove(s);
        }
        return retVal;
    }

    @Override
    public void setKeyValues(Map<String, String> keyValues) {
        // The whole map is replaced by the caller's entries. Internal keys the caller omits are
        // copied back from the snapshot, while an internal key the caller supplies overrides the
        // stored one. Example: stored {ACCESS_TOKEN=a, x=1} with new {y=2} ends as {y=2,
        // ACCESS_TOKEN=a}.
        HashMap<String, String> savedValues = new HashMap<>(keyValues_);
        keyValues_.clear();
        keyValues_.putAll(keyValues);
        //restore
        for(String key: internalKeys()){
            if((!keyValues_.containsKey(key)) && savedValues.containsKey(key) ){
                keyValues_.put(key, savedValues.get(key));
            }
        }
    }

    @Override
    public Map<String, String> getAuthorizationHeader() throws FMEWebServiceException {
        long expiryTime = this.getExpiryTime();
        String accessTok = this.getAccessToken();

        // Milliseconds divided by 1000 give seconds, the unit stored by setExpiryTime.
        long curTime = System.currentTimeMillis()/1000;
        FMENamedConnectionEnv.getNamedConnectionEnv().logDebug(kFormatCurrTimeAndTokenExpiry,String.valueOf(curTime), String.valueOf(expiryTime));

        // Refreshes when a refresh token exists but no access token is stored, or when the expiry
        // has been reached. With expiry 1000 and current time 1000 the token counts as expired,
        // while an expiry of 0 never triggers a time-based refresh.
        if ((this.getRefreshToken().length() > 0 && accessTok.length() == 0) || (expiryTime != 0 && expiryTime <= curTime) ){
            IFMEWebService ws = (IFMEWebService) getService();
            if (ws == null) {
                throw new FMEWebServiceException(929019, getServiceName());
            }else {
                ((FMENamedConnectionManager)FMENamedConnectionEnv.getNamedConnectionEnv().getFMENamedConnectionManager()).refreshAuthorizationInfo(this, ws);
            }
            //get the new access token
            accessTok = this.getAccessToken();
        }
        // The token is re-read after a refresh. A refresh that produced no token ends here as an
        // error naming the connection.
        if (accessTok.length() == 0){
            throw new FMEWebServiceException(929020, this.getName());
        }
        // The stored token is decrypted with the connection owner's key just before it goes into
        // the header.
        accessTok = FMENamedConnectionUtils.AESdecryptData(accessTok,FMENamedConnectionEnv.getNamedConnectionEnv().getKeyForOwner(getOwnerName()));
        Map<String, String> map = new HashMap<>();
        map.put("Authorization: ", "Bearer " + accessTok);//need to include a space after the colon to get a space in the final result
        return map;
    }

    @Override
    public Map<String, String> getAuthorizationQueryString() throws FMEWebServiceException{
        // Unlike getAuthorizationHeader, this method requires the service up front, because the
        // service also names the query parameter.
        FMEOAuthV2WebService ws = (FMEOAuthV2WebService) getService();
        if (ws == null) {
            throw new FMEWebServiceException(929019, getServiceName());
        }

        long expiryTime = this.getExpiryTime();
        String accessTok = this.getAccessToken();

        long curTime = System.currentTimeMillis()/1000;
        FMENamedConnectionEnv.getNamedConnectionEnv().logDebug(kFormatCurrTimeAndTokenExpiry,String.valueOf(curTime), String.valueOf(expiryTime));

        // Refreshes whenever the access token is empty, even with no refresh token, or when a
        // non-zero expiry is at or before now.
        if (accessTok.length() == 0 || (expiryTime != 0 && expiryTime <= curTime) ){
            ((FMENamedConnectionManager)FMENamedConnectionEnv.getNamedConnectionEnv().getFMENamedConnectionManager()).refreshAuthorizationInfo(this, ws);
            //get the new access token
            accessTok = this.getAccessToken();
        }
        if (accessTok.length() == 0){
            throw new FMEWebServiceException(929020, this.getName());
        }
        accessTok = FMENamedConnectionUtils.AESdecryptData(accessTok,FMENamedConnectionEnv.getNamedConnectionEnv().getKeyForOwner(getOwnerName()));

        Map<String, String> map = new HashMap<>();
        // The service can name the parameter. A null or empty name falls back to access_token,
        // giving a single entry access_token mapped to the decrypted token.
        String itemName = ws.getApiTokenItemName();
        if (itemName == null || itemName.isEmpty()){
            itemName = "access_token";
        }
        map.put(itemName, accessTok);
        return map;
    }

    /**
     * Returns the access token, refresh token and raw expiry text as stored, without decryption.
     * setAuthorizationInfo accepts the same keys back.
     */
    Map<String, String> getAuthorizationInfo() throws FMEWebServiceException {
        HashMap<String, String> retVal = new HashMap<>();
        retVal.put(kAccessToken, this.getAccessToken());
        retVal.put(kRefreshToken, this.getRefreshToken());
        retVal.put(kExpiryTime, this.getKeyValue(kExpiryTime));
        return retVal;
    }
    void setAuthorizationInfo(Map<String,String> authVals){
        // Only keys present in authVals are written, so a partial map leaves the other values
        // untouched. The expiry text is stored without parsing.
        if (authVals.containsKey(kExpiryTime)){
            keyValues_.put(kExpiryTime, authVals.get(kExpiryTime));
        }
        if (authVals.containsKey(kAccessToken)){
            setAccessToken(authVals.get(kAccessToken));
        }
        if (authVals.containsKey(kRefreshToken)){
            setRefreshToken(authVals.get(kRefreshToken));
        }
    }

    /**
     * Copies fields outside the listed standard OAuth names from a token response into keyValues_.
     * Token and expiry fields are saved by the callers through their own setters.
     */
    void setAdditionalJsonConnectionData( JSONObject jo){
        //There are lots of possible key values in the response
        //Lets make a hard coded list of them (the ones we don't already save)
        ArrayList<String> oauthkeys = new ArrayList<String>();
        oauthkeys.add("client_id");
        oauthkeys.add("client_secret");
        oauthkeys.add("response_type");
        oauthkeys.add("redirect_uri");
        oauthkeys.add("scope");
        oauthkeys.add("state");
        oauthkeys.add("code");
        oauthkeys.add("error_description");
        oauthkeys.add("error_uri");
        oauthkeys.add("grant_type");
        oauthkeys.add("access_token");
        oauthkeys.add("token_type");
        oauthkeys.add("expires_in");
        oauthkeys.add("username");
        oauthkeys.add("password");
        oauthkeys.add("refresh_token");

        // Each field is handled on its own. A value that getString cannot return as a string
        // raises JSONException, and only that field is skipped. Empty strings are not saved, so an
        // existing value under that key stays.
        for (Iterator<String> joKeys = jo.keys(); joKeys.hasNext(); ) {
            String key = joKeys.next();
            try {

                if (!oauthkeys.contains(key)){
                    //these are values not provided by oauth standard- just save these
                    String val = jo.getString(key);
                    if (val != null && !val.isEmpty()){
                        keyValues_.put(key, val);
                    }
                }

            }catch(JSONException jEx){
                //ignore
            }
        }
    }

    /**
     * Fills [CLIENT_ID], [CLIENT_SECRET] and [REFRESH_TOKEN] in header values, editing hdrMap in
     * place. An empty map returns before any secret is decrypted.
     */
    private void substHeaderTokens( FMEOAuthV2WebService ws, Map<String, String> hdrMap) throws FMEWebServiceException {
        if (hdrMap.size() == 0){return;}
        String clientId = ws.getClientID();
        // quoteReplacement makes $ and \ literal in replaceAll, so a value such as a$1 is not read
        // as a group reference.
        clientId = Matcher.quoteReplacement(clientId);
        // The client secret belongs to the service and is decrypted with the key for a null owner.
        // The refresh token uses the connection owner's key.
        String clientSecret = FMENamedConnectionUtils.AESdecryptData(ws.getClientSecret(),
                FMENamedConnectionEnv.getNamedConnectionEnv().getKeyForOwner(null));
        clientSecret = Matcher.quoteReplacement(clientSecret);
        String refreshToken = FMENamedConnectionUtils.AESdecryptData(this.getRefreshToken(),
                FMENamedConnectionEnv.getNamedConnectionEnv().getKeyForOwner(getOwnerName()));
        refreshToken = Matcher.quoteReplacement(refreshToken);
        for (Map.Entry<String, String> item : hdrMap.entrySet()){
            // Only values containing "[" can hold a placeholder, so other headers pass through
            // unchanged.
            if (item.getValue().contains("[")){
                String val = item.getValue();
                val = val.replaceAll("\\[CLIENT_ID]", clientId);
                val = val.replaceAll("\\[CLIENT_SECRET]", clientSecret);
                val = val.replaceAll("\\[REFRESH_TOKEN]", refreshToken);

                // Avoid having extra spaces
                val = val.trim();

                // A Basic Authorization value is written as clear text in the template, e.g.
                // "Basic [CLIENT_ID]:[CLIENT_SECRET]". After substitution the part after "Basic "
                // is Base64-encoded, so id:pw becomes Basic aWQ6cHc=.
                if (item.getKey().equals(org.apache.http.HttpHeaders.AUTHORIZATION) && val.startsWith("Basic ")){
                    val = val.replaceFirst("Basic ","");
                    byte[] bytes = Base64.getEncoder().encode(val.getBytes(StandardCharsets.UTF_8));
                    val = new String(bytes);
                    val = "Basic " + val;
                }

                item.setValue(val);
            }
        }
    }

    @Override
    public void retrieveAccessTokenForCode(String authCode)  throws FMEWebServiceException {
        FMEOAuthV2WebService ws = (FMEOAuthV2WebService) getService();
        String postData = ws.getAuthCodeForTokenRequestFormat();
        // The stored values are loaded first, so the update below keeps them.
        getKeyValuesFromDatabase();

        // When the template asks for a client secret but none is configured and the service does
        // not require one, the whole &client_secret=[CLIENT_SECRET] parameter is cut out, so no
        // empty secret is posted.
        if ((postData.contains("&client_secret=[CLIENT_SECRET]") && StringUtils.isEmpty(ws.getClientSecret())) && !ws.clientSecretRequired()){
            //allow posting without the client secret
            postData = postData.replaceAll("&client_secret=\\[CLIENT_SECRET]","");

        }

        //For secret, we need to get clear text and then url encode
        String clientSecret = URLEncoder.encode(ws.getClientSecretDecoded(), StandardCharsets.UTF_8);

        // URL-encoding leaves only letters, digits and . - * _ as they are (space becomes +).
        // These values therefore carry no $ or \ and can go straight into replaceAll.
        String clientID = URLEncoder.encode(ws.getClientID(), StandardCharsets.UTF_8);

        postData = postData.replaceAll("\\[CODE]", Matcher.quoteReplacement(URLEncoder.encode(authCode, StandardCharsets.UTF_8)));
        postData = postData.replaceAll("\\[CLIENT_ID]",clientID);
        postData = postData.replaceAll("\\[CLIENT_SECRET]", clientSecret);
        // The redirect URI is inserted as the service returns it, without URL-encoding.
        postData = postData.replaceAll("\\[REDIRECT_URI]", ws.getRedirectURI());

        // Header placeholders are filled from the service's stored values, not from the
        // URL-encoded values built above.
        Map<String, String> hdrMap = ws.getAuthCodeForTokenHeaders();
        substHeaderTokens(ws, hdrMap);

        // With a PKCE method configured, the stored code verifier is appended as a form parameter.
        // A non-blank secret also becomes a Basic header built from the URL-encoded secret,
        // replacing any Authorization header from the template.
        if (StringUtils.isNotBlank(ws.getPKCECodeChallengeMethod())) {
            // PKCE requires the original code_verifier value when exchanging the authorization code for an access token
            postData += getCodeVerifierParameter();
            // If private client, attach client credentials as http header
            if (StringUtils.isNotBlank(clientSecret)) {
                attachPKCEAuthHeader(ws, clientSecret, hdrMap);
            }
        }

        String json = "";
        try {
            // The time is taken before the post, so expires_in counts from when the request was
            // sent. With curTime 1000 and expires_in 3600, the expiry becomes 4600.
            long curTime = System.currentTimeMillis() / 1000;
            String authURL = ws.getAuthCodeForTokenURL();
            json = ws.postMessage(authURL, postData, hdrMap);
            JSONTokener tok = new JSONTokener(json);
            JSONObject jo = new JSONObject(tok);
            // Either token is enough for success, so a response with only a refresh token still
            // counts.
            boolean gotToken = false;
            //check for both refresh and access token
            if (jo.has("refresh_token")) {
                FMENamedConnectionEnv.getNamedConnectionEnv().logInform(930999, getName());
                setRefreshToken((String) jo.get("refresh_token"));
                gotToken = true;
            }
            if (jo.has("access_token")) {
                FMENamedConnectionEnv.getNamedConnectionEnv().logInform(929039, this.getName());
                setAccessToken((String) jo.get("access_token"));
                gotToken = true;
            }

            // Reset first, so a response without a readable expires_in leaves no expiry from an
            // earlier grant.
            setExpiryTime(0); //no expiry unless one is returned
            //but if this is returned, update the expiry time
            try {
                long expirySec = jo.getLong("expires_in");
                setExpiryTime(curTime + expirySec );
            } catch (Exception numEx) {
                // Just ignore, nothing to do
            }

            // An error field is logged but does not stop the method. It fails below only if no
            // token came back.
            if (jo.has("error")) {
                logErrorFromJson(jo);
            }

            if (!gotToken) {
                throw new FMEWebServiceException(930952);
            }

            //remove the nonce
            setNonce("");

            setAdditionalJsonConnectionData(jo);

            // Only a connection with a database and a non-empty id is written back. A new
            // connection without an id keeps these values in memory only here.
            boolean inDb = db_ != null && (getId() != null && getId().length() != 0); //this not created yet if false
            if (inDb) {
                FMENamedConnectionEnv.getNamedConnectionEnv().getFMENamedConnectionManager().updateNamedConnection(this);
            }

        }catch (FMEWebServiceException webEx){
            // Errors already in the web-service form pass through unchanged. JSON parse failures
            // carry the raw response text, and any other exception is wrapped with its message.
            throw webEx;
        }catch(JSONException jEx) {
            //if any error occurs, throw an exception so that the caller will clean up
            FMEWebServiceException e = new FMEWebServiceException(jEx, 929046, json);
            FMENamedConnectionEnv.getNamedConnectionEnv().logDebug(929026, e.getStackTraceMessage());
            FMENamedConnectionEnv.getNamedConnectionEnv().logDebug(929047, jEx.getMessage());
            throw e;
        }catch (Exception e) {
            //if any error occurs, throw an exception so that the caller will clean up
            FMENamedConnectionEnv.getNamedConnectionEnv().logWarn(929026, new FMEWebServiceException(e).getStackTraceMessage());
            throw new FMEWebServiceException(929026, e.getMessage());
        }
    }

    /**
     * Joins the client id and the given secret with a colon and Base64-encodes them as Basic
     * credentials. This replaces any Authorization entry already in hdrMap.
     */
    private static void attachPKCEAuthHeader(FMEOAuthV2WebService ws, String clientSecret, Map<String, String> hdrMap) {
        String auth = ws.getClientID() + ":" + clientSecret;
        hdrMap.put(org.apache.http.HttpHeaders.AUTHORIZATION, "Basic " + new String(Base64.getEncoder().encode(auth.getBytes(StandardCharsets.UTF_8))));
    }


    /**
     * Trades the refresh token for a new access token. Failures other than FMEWebServiceException
     * are logged and not thrown, so callers re-read the access token to see whether a new one
     * arrived.
     */
    void refreshAuthorizationInfo(IFMEWebService in_ws) throws FMEWebServiceException {
        FMENamedConnectionEnv.getNamedConnectionEnv().logInform(929039, this.getName());

        FMEOAuthV2WebService ws = (FMEOAuthV2WebService) in_ws;
        FMENamedConnectionDB.DbHolder dbConn = null;
        boolean rollback = false;
        String json = null;
        boolean hasError = false;
        try {
            // A connection not yet stored has no id, so the refresh then works on memory only.
            boolean inDb = db_ != null && (getId() != null && getId().length() != 0); //this might not be set yet- e.g. refresh on create
            if (inDb) {
                //we need to lock the db entry to ensure that a different service thread does not beat us to it
                int retry = -1;
                FMEWebServiceException exception;
                do {
                    try {
                        dbConn = db_.getDBConnection();
                        db_.beginTransaction(dbConn);
                        exception = null;
                    } catch (FMEWebServiceException e) {
                        if (dbConn == null || dbConn.isValid()) {
                            throw e;
                        }
                        exception = e;
                        db_.releaseDBConnection(dbConn);
                        retry = (retry == -1) ? FMENamedConnectionManager.kRetryCount : retry-1;
                    }
                } while(retry > 0 && exception != null);

                if (exception != null){
                    throw exception;
                }

                // From here any exit must roll back the open transaction. The flag is cleared only
                // after a commit.
                rollback = true;
                // The lock result replaces inDb. A row that cannot be locked skips both the
                // stored-token check and the write-back below, and finally rolls the transaction
                // back.
                inDb = db_.lockNamedConnection(dbConn, getId());
            }

            //We need to check if the named connection on the database has been updated or not
            if (inDb) {
                //get the current token
                String preAccessToken = this.getAccessToken(); //get the in-memory copy
                //get the current info from the database
                this.getKeyValuesFromDatabaseWithConn(dbConn, true);
                // A stored access token that differs from the in-memory copy means a newer token
                // is already saved. The reload has put it in memory, so the method returns, and
                // finally rolls back and releases the connection. Objects.equals treats two nulls
                // as equal.
                if (!Objects.equals(preAccessToken, this.getAccessToken())) {
                    //the token was already updated elsewhere
                    return;
                }
            }

            // Client id and secret are URL-encoded for the form body. The refresh token below is
            // only decrypted, not URL-encoded.
            String clientId = ws.getClientID();
            clientId = URLEncoder.encode(clientId, StandardCharsets.UTF_8);
            String clientSecret = FMENamedConnectionUtils.AESdecryptData(ws.getClientSecret(),
                    FMENamedConnectionEnv.getNamedConnectionEnv().getKeyForOwner(null));
            clientSecret = URLEncoder.encode(clientSecret, StandardCharsets.UTF_8);
            String postData = ws.getTokenRefreshRequestFormat();//make the request

            String refreshToken = FMENamedConnectionUtils.AESdecryptData(this.getRefreshToken(),
                    FMENamedConnectionEnv.getNamedConnectionEnv().getKeyForOwner(this.getOwnerName()));
            //we need to quote things so that extra chars like $ get treated properly
            clientId = Matcher.quoteReplacement(clientId);
            // Each value is quoted after encoding so $ and \ stay literal in replaceAll.
            postData = postData.replaceAll("\\[CLIENT_ID]",clientId);
            clientSecret = Matcher.quoteReplacement(clientSecret);
            postData = postData.replaceAll("\\[CLIENT_SECRET]",clientSecret);
            refreshToken = Matcher.quoteReplacement(refreshToken);
            postData = postData.replaceAll("\\[REFRESH_TOKEN]",refreshToken);
            String url = ws.getTokenRefreshURL();
            // An empty refresh URL means the service offers no refresh. The method returns with
            // the reloaded values and sends no request.
            if (url.isEmpty()){
                return; //refresh token not supported
            }

            Map<String, String> hdrMap = ws.getTokenRefreshHeaders();
            substHeaderTokens(ws, hdrMap);

            // Same PKCE handling as in retrieveAccessTokenForCode, with the URL-encoded secret in
            // the Basic header.
            if (StringUtils.isNotBlank(ws.getPKCECodeChallengeMethod())) {
                // PKCE requires the original code_verifier value when exchanging the authorization code for an access token
                postData += getCodeVerifierParameter();
                // If private client, attach client credentials as http header
                if (StringUtils.isNotBlank(clientSecret)) {
                    attachPKCEAuthHeader(ws, clientSecret, hdrMap);
                }
            }

            //post the request for a refresh token
            json = ws.postMessage(url,postData, hdrMap);

            JSONTokener tok = new JSONTokener(json);
            JSONObject jo = new JSONObject(tok);

            boolean newRefreshToken = false;

            if (jo != null) {
                // An error field skips every update, so the old tokens stay and finally rolls back
                // the transaction.
                if (jo.has("error")) {
                    logErrorFromJson(jo);
                    hasError = true;
                } else {
                    boolean hasToken = false;
                    // A new refresh token is optional. Without one, the old refresh token is kept
                    // for the next refresh.
                    if (jo.has("refresh_token")) {
                        String newRToken = jo.getString("refresh_token");
                        FMENamedConnectionEnv.getNamedConnectionEnv().logInform(930999, this.getName());
                        setRefreshToken(newRToken);
                    }
                    if (jo.has("access_token")) {
                        String newtok = jo.getString("access_token");
                        FMENamedConnectionEnv.getNamedConnectionEnv().logInform(929039, this.getName());
                        setAccessToken(newtok);
                        hasToken = true;
                    }

                    // expires_in may be a number or numeric text. When getLong fails, the string
                    // is parsed instead, and non-numeric text raises NumberFormatException, caught
                    // below. Example: "3600" at time 1000 gives 4600. Without the field the expiry
                    // is set to 0, which turns off time-based refresh.
                    if (jo.has("expires_in")) {
                        //the number of seconds that the token is good for
                        long expiry ;
                        try {
                            expiry = jo.getLong("expires_in");
                        }catch(JSONException jEx){
                            //could be stored as a string
                            expiry = Long.parseLong(jo.getString("expires_in"));
                        }
                        setExpiryTime((System.currentTimeMillis()/1000) + expiry);
                    }else{
                        setExpiryTime(0);
                    }
                    // Extra response fields are stored only when an access token came back.
                    if (hasToken) {
                        setAdditionalJsonConnectionData(jo);
                    }

                    // All stored key-value rows are replaced from keyValues_ and committed in the
                    // same transaction that holds the lock.
                    if (inDb) {
                        //also need to update all the other values for the named connection
                        db_.deleteKeyValuePairs(dbConn, this.getId());
                        db_.insertKeyValuePairs(dbConn, this);
                        db_.commitTransaction(dbConn);
                        rollback = false;
                    }
                }
            }
        }catch (FMEWebServiceException webEx) {
            // Web-service errors are rethrown after finally runs. JSON and other errors are only
            // logged, so the method returns normally with the old token in place.
            hasError = true;
            throw webEx;
        } catch(JSONException jEx) {
            hasError = true;
            FMENamedConnectionEnv.getNamedConnectionEnv().logDebug(929026, new FMEWebServiceException(jEx).getStackTraceMessage());
            FMENamedConnectionEnv.getNamedConnectionEnv().logDebug(929047, jEx.getMessage());
            FMENamedConnectionEnv.getNamedConnectionEnv().logWarn(929046, json);
        }catch (Exception e) {
            hasError = true;
            FMENamedConnectionEnv.getNamedConnectionEnv().logWarn(929026, new FMEWebServiceException(e).getStackTraceMessage());
            FMENamedConnectionEnv.getNamedConnectionEnv().logWarn(929026, e.getMessage());
        }finally {
            //unlock the named connection if it was locked
            if (dbConn != null) {
                // rollback is still true for any exit after the transaction began and before the
                // commit, including the early returns.
                if (rollback){
                    db_.rollbackTransaction(dbConn);
                }
                db_.releaseDBConnection(dbConn);
            }

            // hasError covers error responses and caught exceptions. An empty refresh URL or a
            // token already changed in the database is not logged as a failure.
            if (hasError) {
                FMENamedConnectionEnv.getNamedConnectionEnv().logWarn(929040, this.getName());
            }
        }
    }

    /**
     * Handles both a flat error string and an "error" field holding an object. In the second case,
     * all fields are read from the nested object, whose whole text stands in for a missing inner
     * error field.
     */
    private static void logErrorFromJson( JSONObject error) {
        //{"error":{"code":401,"message":"Invalid Credentials","type":"OAuthException"}}
        Object nestedError = error.get("error");
        if (nestedError instanceof JSONObject) {
            error = (JSONObject) nestedError;
        }
        String errorString = error.optString("error", error.toString());
        // A missing description is logged as an empty string. error_uri, when present, is logged
        // as a separate warning.
        String desc = error.has("error_description") ? error.getString("error_description") : "";
        FMENamedConnectionEnv.getNamedConnectionEnv().logWarn(929035, errorString, desc);
        if (error.has("error_uri")) {
            String uri = error.getString("error_uri");
            FMENamedConnectionEnv.getNamedConnectionEnv().logWarn(929048, uri);
        }
    }

    /**
     * The verifier is decrypted with the owner's key and appended as &code_verifier= without
     * URL-encoding, joined after the template's last parameter.
     */
    private String getCodeVerifierParameter() throws FMEWebServiceException {
        return "&code_verifier=" + FMENamedConnectionUtils.AESdecryptData(getCodeVerifier(),
                FMENamedConnectionEnv.getNamedConnectionEnv().getKeyForOwner(this.getOwnerName()));
    }
}
