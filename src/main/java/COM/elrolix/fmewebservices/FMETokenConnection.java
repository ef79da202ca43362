/*
 * Stores a token-based connection as a key/value map that also holds a hidden access token and
 * expiry time, and turns it into authorization headers or query-string parameters. Before either
 * is built, the stored token is checked against the current time, and an empty or expired token is
 * refreshed through the connection manager. refreshAuthorizationInfo first refreshes any
 * connections named by this service's named-connection parameters. It then locks this record and
 * re-reads it to see whether another thread already refreshed. Otherwise it fills the service's
 * request templates with key values, posts the request, reads the token and expiry from the JSON
 * reply, and writes everything back in one database transaction.
 */
package COM.elrolix.fmewebservices;

import COM.elrolix.utility.FMEParsableTextUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * With XmlAccessType.NONE, JAXB binds only members that carry annotations, and none in this class
 * do.
 */
@XmlRootElement(name = "token_connection")
@XmlAccessorType(XmlAccessType.NONE)
class FMETokenConnection extends FMENamedConnection implements IFMETokenConnection
{
  /**
   * The database handle is kept by the base class; getKeyValuesFromDatabase and
   * refreshAuthorizationInfo use it to read and rewrite this connection's key/value pairs.
   */
  public FMETokenConnection (FMENamedConnectionDB db)
  {
    super(db);
  }

  /**
   * JAXB needs a no-argument constructor to create instances while unmarshalling.
   */
  protected FMETokenConnection()
  {
    super();
  }

  /**
   * The token and expiry live in the same keyValues_ map as the user-visible values; getKeyValues
   * removes them, and getKeyValue reads them.
   */
  static private final String kAccessToken = "ACCESS_TOKEN";
  static private final String kExpiryTime = "EXPIRY_TIME";  // Expressed in UTC seconds
  static private final String kVerifySslCertificate = "VERIFY_SSL_CERT";
  /**
   * Message number passed to logDebug, with the current time and the expiry as its two arguments.
   */
  static private final int kFormatCurrTimeAndTokenExpiry = 938550;

  @Override
  public FMEWSTypes.FME_NameConnectionType getConnectionType()
  {
    return FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_TOKEN;
  }

  /**
   * The access token key is always included. Each service parameter is added when it is flagged as
   * encrypted, or every parameter is added when includeSensitive is set. With no service, only the
   * token key is returned.
   */
  @Override
    public Set<String> encryptedKeyValues(boolean includeSensitive) throws FMEWebServiceException 
    {
        HashSet<String> vals = new HashSet<String>();
        vals.add(kAccessToken);

        IFMENamedConnectionService service = getService();

        if(service != null) 
        {
            for (IFMEConnectionParameter p : service.getConnectionParameters()) 
            {
                if(p.valueIsEncrypted() || includeSensitive) 
                {
                    vals.add(p.getKeyName());
                }
            }

            // A size of one means no service parameter qualified, so the JSON parameter
            // definitions stored for the service decide which keys get encrypted.
            if (vals.size() == 1) 
            {
                List<JSONObject> jsonParams = this.getWebServiceJSONParameters(service.getName()).stream().map(JSONObject::new).toList();
                vals.addAll(JSONParameterParser.getParameterKeysToEncrypt(jsonParams, new HashSet<String>()));
            }
        }

        return vals;
    }

  @Override
  public Map<String, String> getKeyValues() throws FMEWebServiceException
  {
    // The values are reloaded first, and then copied, so removing the hidden keys below leaves
    // keyValues_ untouched.
    getKeyValuesFromDatabase();
    HashMap<String, String> retVal = new HashMap<String, String>(keyValues_);
    retVal.remove(kAccessToken); // Strip out hidden values
    retVal.remove(kExpiryTime);
    return retVal;
  }

  @Override
  public void setKeyValues(Map<String, String> keyValues)
  {
    // The current token and expiry are carried over unless the incoming map sets them. This way,
    // replacing the values with a map that lacks them, like the one getKeyValues returns, does not
    // drop a valid token.
    String savedAccess = keyValues_.get(kAccessToken);
    String savedExpiry = keyValues_.get(kExpiryTime);
    keyValues_.clear();
    keyValues_.putAll(keyValues);
    if (savedAccess != null && !keyValues_.containsKey(kAccessToken))
      keyValues_.put(kAccessToken, savedAccess);
    if (savedExpiry != null && !keyValues_.containsKey(kExpiryTime))
      keyValues_.put(kExpiryTime, savedExpiry);

    // Clean up URI for FME Server
    if(keyValues_.containsKey("FME_SERVER_SERVER"))
    {
      String cleanedName = FMENamedConnectionUtils.cleanupFMEServerURI(keyValues_.get("FME_SERVER_SERVER"));
      keyValues_.put("FME_SERVER_SERVER", cleanedName);
    }
  }

  @Override
  public String getAccessToken() throws FMEWebServiceException
  {
     // Since this is a hidden value, we won't get it by default when pulling from the DB
    return getKeyValue(kAccessToken);
  }

  @Override
  public void setAccessToken(String tok)
  {
    // This changes only the in-memory map; in this class, refreshAuthorizationInfo is what writes
    // the map back to the database.
    keyValues_.put(kAccessToken, tok);
  }

  @Override
  public long getExpiryTime() throws FMEWebServiceException
  {
    // An absent or empty value gives 0, which the expiry checks treat as "no known expiry", so the
    // token is never judged expired by time. A non-numeric value throws NumberFormatException.
    String val = getKeyValue(kExpiryTime);
    if (val != null && val.length() > 0)
      return Long.parseLong(val);
    return 0;
  }

  @Override
  public void setExpiryTime(long utcUnixTime)
  {
    keyValues_.put(kExpiryTime, String.valueOf(utcUnixTime));
  }

  @Override
  public boolean getVerifySslCertificate() throws FMEWebServiceException
  {
    // The setting is reloaded, and only the exact string "true" counts as true. When no value is
    // stored, the service default applies, and a missing service is an error.
    getKeyValuesFromDatabase();

    if(keyValues_.containsKey(kVerifySslCertificate))
    {
      return keyValues_.get(kVerifySslCertificate).equals("true");
    }
    else
    {
      FMETokenService ws = (FMETokenService)this.getService();
      if (ws == null)
      {
        throw new FMEWebServiceException(929019,
                                         getServiceName());
      }
      return ws.getVerifySslCertDefault();
    }
  }

  @Override
  public Map<String, String> getAuthorizationHeader() throws FMEWebServiceException
  {
    // Example: the format "Authorization:Bearer [TOKEN]" with token abc becomes
    // "Authorization:Bearer abc". Splitting that gives two parts, and the result is the map
    // {"Authorization:" → "Bearer abc"}.
    FMETokenService ws = (FMETokenService)this.getService();
    if (ws == null)
    {
      throw new FMEWebServiceException(929019,
                                       getServiceName());
    }

    String hdrFormat = ws.getAuthorizationHeaderFormat();
    // Only services with a handshake hold an access token; for the others the header comes purely
    // from key-value substitution.
    if(ws.hasHandshake())
    {
      long expiryTime = getExpiryTime();
      String accessTok = getAccessToken();

      // Milliseconds are divided down to seconds so they can be compared with the stored expiry,
      // which is in UTC seconds.
      long curTime = System.currentTimeMillis() / 1000;
      FMENamedConnectionEnv.getNamedConnectionEnv().logDebug(kFormatCurrTimeAndTokenExpiry,
          String.valueOf(curTime), String.valueOf(expiryTime));

      // A refresh happens when the token is empty, or when a non-zero expiry has been reached. For
      // example, expiry 1000 at current time 1000 refreshes, because the check uses <=.
      if (accessTok.length() == 0 || (expiryTime != 0 && expiryTime <= curTime))
      {
        FMENamedConnectionManager manager = (FMENamedConnectionManager)FMENamedConnectionEnv.getNamedConnectionEnv().getFMENamedConnectionManager();
        manager.refreshAuthorizationInfo(this, ws);
        // The token is read again, since the refresh may have replaced it in keyValues_.
        accessTok = getAccessToken();
      }
      if (accessTok.length() == 0)
      {
        throw new FMEWebServiceException(929020,
                                         getName());
      }

      // Before the token goes into replaceAll, the stored value is decrypted with the owner's key
      // and quoted. Quoting is needed because replaceAll treats "$" and "\" in the replacement
      // text as special.
      String quotedTok = Matcher.quoteReplacement(FMENamedConnectionUtils.AESdecryptData(getAccessToken(), FMENamedConnectionEnv.getNamedConnectionEnv().getKeyForOwner(getOwnerName())));
      hdrFormat = hdrFormat.replaceAll("\\[TOKEN\\]", quotedTok);  // So access tokens don't have to interpret subs
    }

    hdrFormat = substKeyValues(hdrFormat, false, ws); // Make sure other keys are subst'd else they may break the below split

    // Since it may be appropriate for headers to have the same key more than once,
    // we put all header values into colon delimited format for consistency.
    String[] keyVals = hdrFormat.split(":");
    HashMap<String, String> retVal = new HashMap<String, String>();
    // Parts are taken in key/value pairs, and an odd part left over at the end is dropped.
    for (int i = 0; i + 1 < keyVals.length; i += 2)
    {
      retVal.put(keyVals[i] + ":", keyVals[i+1]);  // re-append ":" since it was stripped when split
    }
    return retVal;
  }

  @Override
  public Map<String, String> getAuthorizationQueryString() throws FMEWebServiceException
  {
    // The same expiry and refresh check runs here as for headers, but it always runs, whatever the
    // handshake setting.
    FMETokenService ws = (FMETokenService)this.getService();
    if (ws == null)
      throw new FMEWebServiceException(929019,
                                       getServiceName());

    long expiryTime = getExpiryTime();
    String accessTok = getAccessToken();

    long curTime = System.currentTimeMillis() / 1000;
    FMENamedConnectionEnv.getNamedConnectionEnv().logDebug(kFormatCurrTimeAndTokenExpiry,
        String.valueOf(curTime), String.valueOf(expiryTime));

    if (accessTok.length() == 0 || (expiryTime != 0 && expiryTime <= curTime))
    {
      FMENamedConnectionManager manager = (FMENamedConnectionManager)FMENamedConnectionEnv.getNamedConnectionEnv().getFMENamedConnectionManager();
      manager.refreshAuthorizationInfo(this, ws);
      accessTok = getAccessToken();
    }
    if (accessTok.length() == 0)
    {
      throw new FMEWebServiceException(929020,
                                       getName());
    }

    // The stored token is decrypted with the owner's key before it is handed out as a query
    // parameter value.
    accessTok = FMENamedConnectionUtils.AESdecryptData(accessTok, FMENamedConnectionEnv.getNamedConnectionEnv().getKeyForOwner(getOwnerName()));

    HashMap<String, String> map = new HashMap<String, String>();
    String itemName = ws.getApiTokenItemName();
    // The parameter name falls back to "access_token" when the service does not configure one.
    if (itemName == null || itemName.isEmpty())
      itemName = "access_token";
    map.put(itemName, accessTok);

    return map;
  }

  /**
   * Returns the stored token and expiry under their internal key names; setAuthorizationInfo
   * accepts a map in the same form.
   */
  public Map<String, String> getAuthorizationInfo()
    throws FMEWebServiceException
  {
    HashMap<String, String> retVal = new HashMap<String, String>();
    retVal.put(kAccessToken, this.getAccessToken());
    retVal.put(kExpiryTime, getKeyValue(kExpiryTime));
    return retVal;
  }

  /**
   * Only keys present in authVals are overwritten, so a map holding just the token leaves the
   * current expiry as it is.
   */
  void setAuthorizationInfo(Map<String, String> authVals)
  {
    if (authVals.containsKey(kExpiryTime))
      keyValues_.put(kExpiryTime, authVals.get(kExpiryTime));
    if (authVals.containsKey(kAccessToken))
      setAccessToken(authVals.get(kAccessToken));
  }


  /**
   * Each "[KEY]" placeholder is replaced by that key's decrypted value; for example, USER=bob
   * turns "u=[USER]" into "u=bob". Because getKeyValues strips the token and expiry, those two are
   * not available as placeholders here.
   */
  private String substKeyValues(String inputString, boolean urlencode, IFMEWebService in_ws) throws FMEWebServiceException
  {
    String retVal = inputString;
    Iterator<Map.Entry<String, String>> iter = getKeyValues().entrySet().iterator();
    IFMENamedConnectionManager namedConnectionManager = FMENamedConnectionEnv.getNamedConnectionEnv().getFMENamedConnectionManager();
    List<String> dependentValues = getDependentConnectionNameValues(in_ws);

    FMETokenConnection tokenConnection;
    FMEOAuthV2Connection oauthConnection;

    while (iter.hasNext())
    {
      Map.Entry<String, String> item = iter.next();
      String key = item.getKey();
      String val = FMENamedConnectionUtils.AESdecryptData(item.getValue(), FMENamedConnectionEnv.getNamedConnectionEnv().getKeyForOwner(getOwnerName()));
      // A value that matches one of the named-connection parameter values refers to another
      // connection. If that connection is a token or OAuth connection, its access token is
      // substituted instead.
      if(dependentValues.contains(val))
      {
        // The stored name is decoded before lookup. When no connection is found under that name,
        // the value is substituted as it stands.
        IFMENamedConnection namedConnection = namedConnectionManager.getNamedConnection(FMEParsableTextUtil.FMEParsableTextDecode(val),null);
        if(namedConnection != null)
        {
          FMEWSTypes.FME_NameConnectionType type = namedConnection.getConnectionType();

          if(type.equals(FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_TOKEN)) {
            tokenConnection = (FMETokenConnection)namedConnection;
            val = tokenConnection.getAccessToken();
            }
          if(type.equals(FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_OAUTH)) {
            oauthConnection = (FMEOAuthV2Connection)namedConnection;
            val = oauthConnection.getAccessToken();
            }
          }
        }
      // URL encoding is used for form-encoded request bodies, so characters like "&" or "=" inside
      // a value cannot break the parameter list.
      if (urlencode)
      {
        val = URLEncoder.encode(val, StandardCharsets.UTF_8);
      }
      retVal = retVal.replace("[" + key + "]", val);
    }
    // After substitution, parameters whose value is the encoded "<Unused>" marker are removed from
    // the string.
    if (retVal.contains(this.getUnusedUrlEncode()))
    {
      retVal = this.removeUnusedValues(retVal);
    }
    return retVal;
  }

  /**
   * Example: "a=1&b=%3CUnused%3E&c" becomes "a=1". A part is kept only if splitting on "=" gives
   * exactly two pieces and the value is not the marker. So "c", "a=" and "x=y=z" are dropped as
   * well.
   */
  private String removeUnusedValues(String retVal)
  {
    List<String> paramsToUse = new ArrayList<>();
    String[] params = retVal.split("&");
    for (String param : params)
    {
      String[] keyVal = param.split("=");
      if (keyVal.length == 2)
      {
        if (!keyVal[1].equals(this.getUnusedUrlEncode()))
        {
          paramsToUse.add(param);
        }
      }
    }
    return String.join("&", paramsToUse);

  }

  /**
   * URLEncoder turns "<Unused>" into "%3CUnused%3E", which matches how the value appears after
   * urlencode substitution.
   */
  private String getUnusedUrlEncode()
  {
    return URLEncoder.encode("<Unused>",
                             StandardCharsets.UTF_8);
  }

  /**
   * Parameters whose type starts with NAMED_CONNECTION hold the name of another connection rather
   * than a plain value.
   */
  private List<String> getNamedConnectionParameterNames(FMETokenService ws)
  {
    List<IFMEConnectionParameter> params = ws.getConnectionParameters();
    return params.stream()
        .filter(param -> param.getType() != null && param.getType().startsWith("NAMED_CONNECTION"))
        .map(IFMEConnectionParameter::getName)
        .collect(Collectors.toList());
  }

  /**
   * The values are returned in parameter order. A parameter with no stored value gives a null
   * entry.
   */
  private List<String> getDependentConnectionNameValues(IFMEWebService in_ws) throws FMEWebServiceException
  {
    FMETokenService ws = (FMETokenService)in_ws;
    List<String> names = getNamedConnectionParameterNames(ws);
    Map<String, String> keyValues = this.getKeyValues();
    return names.stream()
        .map(keyValues::get)
        .collect(Collectors.toList());
  }

  /**
   * The key is a dot-separated path; for example, "data.token" reads jo.data.token. A missing
   * intermediate key is skipped, and the lookup carries on in the current object. Null is returned
   * when the last key is absent.
   */
  private String getJSONObjectValue(JSONObject startJo, String key) throws JSONException
  {
    JSONObject jo = startJo;
    String[] pathKeys = key.split("\\.");
    int keyIdx;
    for (keyIdx = 0; keyIdx < pathKeys.length - 1; ++keyIdx)
    {
      if (jo.has(pathKeys[keyIdx]))
      {
        jo = jo.getJSONObject(pathKeys[keyIdx]);
      }
    }

    if (jo.has(pathKeys[keyIdx]))
    {
      try
      {
        return jo.getString(pathKeys[keyIdx]);
      }
      catch (JSONException ex)
      {
        // A value that is not a string, such as expires_in: 3600, is read as a long and returned
        // as "3600".
        return String.valueOf(jo.getLong(pathKeys[keyIdx]));
      }
    }

    return null;
  }

  public Set<String> getWebServiceJSONParameters(String serviceName) throws FMEWebServiceException
  {
    // Without a database there are no stored parameter definitions, so an empty set is returned.
    if(db_ == null) {
       return Collections.emptySet();
    }
    FMENamedConnectionDB.DbHolder dbConn = null;
    FMEWebServiceException exceptionToThrow = null;
    int retry = -1;
    do{ 
      try
      {
         dbConn = db_.getDBConnection();
         return new HashSet<>(db_.getWebServiceParameters(dbConn, serviceName)).stream().map(p -> p.jsonParameter).collect(Collectors.toSet());
      }
      catch (FMEWebServiceException e)
      {
        // An invalid connection marks the failure as a dropped connection and triggers another
        // attempt. With a valid connection, the error is rethrown unchanged.
        if(dbConn != null && !dbConn.isValid()){
          exceptionToThrow = new FMEWebServiceException(e);
          continue;
        } else {
          throw e;
        }
      }
      finally
      {    
         if(exceptionToThrow != null){
          // The first failure sets the retry count to kRetryCount, and any later failure sets it
          // to 0. So when kRetryCount is positive, one further attempt is made, and a second
          // failure ends the loop and throws the latest wrapped exception.
          retry = (retry == -1) ? FMENamedConnectionManager.kRetryCount : 0;
         }
         // The connection is released after every attempt, including the one that returns.
         if(dbConn != null)
           db_.releaseDBConnection(dbConn);
      }
    } while(retry > 0);
    throw exceptionToThrow;
  }

  void refreshAuthorizationInfo(IFMEWebService in_ws) throws FMEWebServiceException
  {
    FMETokenService ws = (FMETokenService)in_ws;
    FMETokenConnection tokenConnection;
    FMEOAuthV2Connection oauthConnection;
    IFMENamedConnectionManager namedConnectionManager = FMENamedConnectionEnv.getNamedConnectionEnv().getFMENamedConnectionManager();

    // Dependent connections are refreshed first, so that substKeyValues below inserts their
    // current tokens.
    List<String> names = getNamedConnectionParameterNames(ws);
    Map<String, String> keyValues = this.getKeyValues();
    String value;
    for (String name : names)
    {
      value = keyValues.get(name);

      IFMENamedConnection namedConnection = namedConnectionManager.getNamedConnection(FMEParsableTextUtil.FMEParsableTextDecode(value), null);
      if(namedConnection != null)
      {
        FMEWSTypes.FME_NameConnectionType type = namedConnection.getConnectionType();

        if(type.equals(FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_TOKEN)) {
          tokenConnection = (FMETokenConnection)namedConnection;
          // Each dependent connection is refreshed against its own service, looked up by that
          // connection's service name.
          IFMEWebService dependentService = (IFMEWebService)namedConnectionManager.getNamedConnectionService(namedConnection.getServiceName());
          tokenConnection.refreshAuthorizationInfo(dependentService);
        }
        if(type.equals(FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_OAUTH)) {
          oauthConnection = (FMEOAuthV2Connection)namedConnection;
          IFMEWebService dependentService = (IFMEWebService)namedConnectionManager.getNamedConnectionService(namedConnection.getServiceName());
          oauthConnection.refreshAuthorizationInfo(dependentService);
        }
      }
    }

    FMENamedConnectionEnv.getNamedConnectionEnv().logInform(929039, getName());
    // Now continue with our request to refresh ourselves
    FMENamedConnectionDB.DbHolder dbConn = null;
    boolean rollback = false;
    String json = null;
    boolean hasError = false;
    try
    {
      // Database work is done only for a stored record, which needs a database and a non-empty id.
      boolean inDb = (db_ != null && getId() != null && getId().length() != 0);
      if (inDb)
      {
          FMEWebServiceException exception;
          int retry = -1;
          do{
            try {
              dbConn = db_.getDBConnection();
              db_.beginTransaction(dbConn);
              exception = null;
            }
            catch (FMEWebServiceException e)
            {
              // Without a connection, or with a valid one, the failure is not a dropped
              // connection, so it is rethrown. Otherwise the connection is released, and the retry
              // count starts at kRetryCount and goes down by one per failure.
              if(dbConn == null || dbConn.isValid())
                throw(e);
              exception = e;
              db_.releaseDBConnection(dbConn);
              retry = (retry == -1) ? FMENamedConnectionManager.kRetryCount : retry - 1;
            }
          } while(retry > 0 && exception != null);
          if(exception != null)
            throw(exception);
          // From here on, the finally block rolls the transaction back unless the commit below
          // clears this flag.
          rollback = true;

          // Lock our record and see if another thread has beat us to it
          inDb = db_.lockNamedConnection(dbConn, getId());
      }

      if(inDb)
      {
        // See if another thread has done our work while we were waiting
        String preAccessToken = getAccessToken();
        // If the token changed after the re-read, another thread already refreshed it, so this one
        // returns; the finally block then rolls back and releases the connection.
        getKeyValuesFromDatabaseWithConn(dbConn, true);

        if(!Objects.equals(preAccessToken, getAccessToken()))
          return;
      }


      String accessTokUrl = ws.getAccessTokenURL();
      accessTokUrl = substKeyValues(accessTokUrl, false, in_ws);

      String requestFormat = ws.getAccessTokenRequestFormat();
      Map<String, String> headers = ws.getAccessTokenHeaders();

      // The body is URL-encoded when no headers are configured or the content type is
      // form-urlencoded; other bodies, such as JSON, get raw values.
      boolean urlencode = headers.isEmpty() || "application/x-www-form-urlencoded".equals(headers.get("Content-Type"));

      requestFormat = substKeyValues(requestFormat, urlencode, in_ws);

      if (headers.containsKey("Authorization"))
      {
        String val = headers.get("Authorization");
        // Example: "Basic [CLIENT_ID]:[SECRET]" with id and sec becomes "id:sec" and then "Basic
        // aWQ6c2Vj". The encoding happens only if substitution changed the text, so a literal
        // header is left as configured.
        if (val.startsWith("Basic "))
        {
          String substitutedVal = substKeyValues(val, false, in_ws);
          if (!substitutedVal.equals(val))
          {
            substitutedVal = substitutedVal.replaceFirst("Basic ", "");
            String encoded = new String(java.util.Base64.getEncoder().encode(substitutedVal.getBytes(StandardCharsets.UTF_8)));
            headers.put("Authorization", "Basic " + encoded);
          }
        }
      }

      // A reply that is not valid JSON raises JSONException, which is caught below, where the raw
      // reply is logged.
      json = ws.postMessage(accessTokUrl, requestFormat, headers);
      JSONTokener tok = new JSONTokener(json);
      JSONObject jo = new JSONObject(tok);
      String tokResponseKey = ws.getAccessTokenResponseFormat();

      // The token is read from the path the service configures; null means the reply held no
      // token.
      String accessToken = getJSONObjectValue(jo, tokResponseKey);
      if(accessToken != null)
      {
        setAccessToken(accessToken);
        String expiryResponse = ws.getExpiryTimeResponseFormat();
        String expires = getJSONObjectValue(jo, expiryResponse);

        if(expires != null)
        {
          {
            long expiryTime = 0;
            try
            {
              // There are three expiry kinds. A duration in seconds is added to now, so 3600 at
              // now 1,700,000,000 gives 1,700,003,600. A date is parsed with the converted format.
              // A timestamp is in milliseconds and is divided by 1000.
              switch(ws.getExpiryTimeType())
              {
                case FME_TIMEDURATION:
                {
                  long duration = Long.parseLong(expires);
                  expiryTime = duration + System.currentTimeMillis()/1000;
                  break;
                }
                case FME_TIMEDATE:
                {
                  String dateFormatSpec = ensureJavaDateFormat(ws.getExpiryTimeFormat());
                  SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatSpec);
                  Date parsedDate = dateFormat.parse(expires);
                  expiryTime = parsedDate.getTime()/1000;
                  break;
                }
                case FME_TIMESTAMP:
                {
                  expiryTime = Long.parseLong(expires)/1000;
                  break;
                }
              }
            }
            catch(ParseException | NumberFormatException pEx)
            {
              FMENamedConnectionEnv.getNamedConnectionEnv().logInform(
                  929036, expires);
            }
            // If parsing failed, the expiry stays 0, and the new token is then used until it
            // becomes empty.
            keyValues_.put(kExpiryTime, String.valueOf(expiryTime));
          }
        }
        else
        {
          keyValues_.put(kExpiryTime, "0"); // Since we don't know when this expires
        }

        if (inDb)
        {
          // The whole key/value set is deleted and inserted again, and committing clears the
          // rollback flag.
          db_.deleteKeyValuePairs(dbConn, getId());
          db_.insertKeyValuePairs(dbConn, this);
          db_.commitTransaction(dbConn);
          rollback = false;
        }
      }
      else if(jo.has("error"))
      {
        // A reply with no token but an "error" field logs the error, its description and any
        // error_uri, and changes nothing stored.
        hasError = true;
        String errortok = jo.getString("error");
        String desc = "";
        if (jo.has("error_description"))
          desc = jo.getString("error_description");

        FMENamedConnectionEnv.getNamedConnectionEnv().logWarn(
            929035,
            errortok, desc);

        // If error_uri exists, print it out also
        if(jo.has("error_uri"))
        {
          String uri = jo.getString("error_uri");
          FMENamedConnectionEnv.getNamedConnectionEnv().logWarn(
              929048,
              uri
              );

        }
      }
    }
    catch (FMEWebServiceException webEx)
    {
      // Web service exceptions are passed on. Every other exception is only logged, so callers see
      // the token unchanged and, if it is still empty, throw on their own.
      hasError = true;
      throw(webEx);
    }
    catch (JSONException jEx)
    {
      hasError = true;
      FMENamedConnectionEnv.getNamedConnectionEnv().logDebug(
          929026, new FMEWebServiceException(jEx).getStackTraceMessage());
      FMENamedConnectionEnv.getNamedConnectionEnv().logWarn(929046, json);
      FMENamedConnectionEnv.getNamedConnectionEnv().logWarn(
          929047, jEx.getMessage());
    }
    catch (Exception e)
    {
      hasError = true;
      FMENamedConnectionEnv.getNamedConnectionEnv().logDebug(
          929026, new FMEWebServiceException(e).getStackTraceMessage());
      FMENamedConnectionEnv.getNamedConnectionEnv().logWarn(
          929026, e.getMessage());
    }
    finally
    {
      // An uncommitted transaction is rolled back, and the connection is always released.
      if(dbConn != null)
      {
        if (rollback)
          db_.rollbackTransaction(dbConn);
        db_.releaseDBConnection(dbConn);
      }
      if(hasError)
      {
        FMENamedConnectionEnv.getNamedConnectionEnv().logWarn(929040, getName());
      }
    }
  }

  /**
   * convert the formats that FME uses into the formats that java date formatters use
   * @param dateFormat The date format that FME uses
   * @return The java date format
   */
  String ensureJavaDateFormat(String dateFormat)
  {
    // Only strings containing "%" are converted. For example, "%Y-%m-%d %H:%M:%S" becomes "y-M-d
    // H:m:s", and "%s" maps to milliseconds, "S". None of the replacements put a "%" back, so one
    // token's output is never matched again by a later step.
    if ( dateFormat.contains("%") )
    {
      String retVal = dateFormat;
      retVal = retVal.replaceAll("%Y", "y");
      retVal = retVal.replaceAll("%m", "M");
      retVal = retVal.replaceAll("%d", "d");
      retVal = retVal.replaceAll("%H", "H");
      retVal = retVal.replaceAll("%M", "m");
      retVal = retVal.replaceAll("%S", "s");
      retVal = retVal.replaceAll("%s", "S");
      return retVal;
    }
    else
    {
      return dateFormat;
    }

  }

}
