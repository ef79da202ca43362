/*
 * Wraps one FME Server REST v3 endpoint and turns Java calls into HTTP requests for named
 * connections, connection types and web services. The constructor splits the server URI once into
 * a scheme and a scheme-specific base that every method extends with a path and a query string.
 * Each request appends a fresh `fmetoken` from the token server, is sent through FMEHttpUtils, and
 * is checked with `success()`. JSON bodies are converted to and from the model objects by the
 * private `toNamedConnection` and `toWebService` helpers. Failed responses become
 * FMEWebServiceException through `getWebServiceException`.
 */
package COM.elrolix.fmewebservices;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import COM.elrolix.fmewebservices.FMEWSTypes.FMEHTTPAuthMethod;
import COM.elrolix.fmewebservices.FMEWSTypes.FME_NameConnectionType;
import COM.elrolix.fmewebservices.FMEWSTypes.FME_TimeType;
import COM.elrolix.fmewebservices.FMEWSTypes.FME_WebServiceType;

/**
 * Class that wraps around an FME Server REST services URI. Provides various functions for obtaining information about, and managing, FME Web Services.
 *
 */
public class FMEHttpRestServer
{
    // Instance members.
    private final String scheme, baseUri, fragment = null;
    /**
     * Built from the same connection info as this object. It is asked for an access token on every
     * request, so each URI carries whatever token it returns at that moment rather than one cached
     * here.
     */
    private FMEHttpTokenServer tokenServer;
    private FMEHttpServerConnectionInfo connectionInfo;
    
    /**
     * Owner name given to every connection parsed from the server. `updateNamedConnection` treats
     * an id equal to this constant (ignoring case) the same as a missing id.
     */
    private static final String                         kServerOwner                                ="";
    private static final String                         kReservedKeywordBasic                       ="Basic";
    
    /**
     * Constructor 
     * @param     connectionInfo
     */
    public FMEHttpRestServer(FMEHttpServerConnectionInfo connectionInfo)
    {
        // Both fields are set before the URI is split, so the token server exists even if the
        // split below throws.
        this.connectionInfo = connectionInfo;
        this.tokenServer = new FMEHttpTokenServer(connectionInfo);
        
        StringBuilder sbBaseUri = new StringBuilder();
        sbBaseUri.append(connectionInfo.getUri());
        // Every endpoint used by this class lives under this versioned prefix, so it is fixed here
        // once.
        sbBaseUri.append("/fmerest/v3");
        
        String uri = sbBaseUri.toString();
        // The server URI must contain a colon. If it does not, indexOf returns -1 and substring(0,
        // -1) throws StringIndexOutOfBoundsException.
        int schemeSepIdx = uri.indexOf(":");
        scheme = uri.substring(0, schemeSepIdx);
        // Continuing the example, baseUri becomes "//host:8080/fmerest/v3". The leading "//" stays
        // because this string is passed to `buildURI` as the whole scheme-specific part, authority
        // included.
        baseUri = uri.substring(schemeSepIdx +1, uri.length());
    }
    
    /**
     * Get the supported format families. A given format must have an entry in the format families list before it can be tested
     * @return   list of the supported format families
     * @throws  FMEWebServiceException
     */
    public Collection<String> getFormatFamilies()
    throws FMEWebServiceException
    {
        // Builds, for example, "//host/fmerest/v3/namedconnections/types?fields=type&fmetoken=T".
        // Each query parameter ends with "&", so the token must be appended last.
        StringBuilder ssp = new StringBuilder(baseUri);
        ssp.append("/namedconnections/types?");
        ssp.append("fields=type&");
        // The token is requested at call time, so a token that the token server renews between
        // calls is picked up automatically.
        ssp.append("fmetoken=" + tokenServer.getAccessToken());      
        URI uri = buildURI(ssp.toString());
        
        Collection<String> formatFamilies = new ArrayList<String>();
        FMEHttpResponse response = FMEHttpUtils.get(uri.toString());
        if (response.success()) {
            JSONObject json = new JSONObject(response.getResponse());            
            // Expects an object with an "items" array. Only the "type" string of each item is
            // kept. An empty array yields an empty collection, not an exception.
            JSONArray jsonItems = json.getJSONArray("items");
            for (int i = 0; i < jsonItems.length(); i++) {
                JSONObject jsonItem = jsonItems.getJSONObject(i);
                String type = jsonItem.getString("type");
                formatFamilies.add(type);
            }
            
            return formatFamilies;
        }
        
        // Any non-success status, including 404, ends here. The response body must be JSON with a
        // "message" field for the conversion to succeed.
        throw getWebServiceException(response.getResponse());
    }
    
    /**
     * Get a named connection from the server    
     * @param   connectionName      The name of the connection to get
     * @return the connection with the given name, null if not found.
     * @throws FMEWebServiceException
     */
    public IFMENamedConnection getNamedConnection(String connectionName, String userName)
    throws FMEWebServiceException
    {
        StringBuilder ssp = new StringBuilder(baseUri);
        // The name goes into the path unchanged. `buildURI` quotes characters that are illegal in
        // a URI, such as spaces, but characters that are legal in a URI, such as "/" or "?", keep
        // their meaning.
        ssp.append("/namedconnections/connections/" + connectionName + "?");
        ssp.append("fmetoken=" + tokenServer.getAccessToken());
        URI uri = buildURI(ssp.toString());
        
        FMEHttpResponse response = FMEHttpUtils.get(uri.toString());
        if (response.success()) {
            JSONObject jsonItem = new JSONObject(response.getResponse());
            // May still return null on a successful response when the item's category is not one
            // of the five that the parser knows.
            IFMENamedConnection nc = toNamedConnection(jsonItem);
            return nc;
        } else if (response.getHttpStatus() == HttpURLConnection.HTTP_NOT_FOUND) {
            return null;
        }
        throw getWebServiceException(response.getResponse());
    }
    
    /**
     * Gets the defined named connections for the named connection types
     * @param   classTypes                          The named connection types to retrieve
     * @param   ownerName                           Not used
     * @return    returns all named connections of the specified class types, empty if there are failures or no named connections of those class types
     * @throws FMEWebServiceException           Any error that occurs making the Server API Call.
     */
    public Collection<IFMENamedConnection> getNamedConnectionsByClass(List<FME_NameConnectionType> classTypes, String ownerName)
    throws FMEWebServiceException
    {
        // Created before the request so the failure path can return it empty.
        Collection<IFMENamedConnection> namedConnections = new ArrayList<IFMENamedConnection>();
        
        StringBuilder ssp = new StringBuilder(baseUri);
        ssp.append("/namedconnections/connections?");
      
        // Adds one category parameter per entry. For [DATABASE, TOKEN] the query is
        // "category=DATABASE&category=TOKEN&fmetoken=T". A repeated entry repeats the parameter,
        // and a type with no branch adds nothing.
        for (FME_NameConnectionType classType : classTypes) {
            if (classType == FME_NameConnectionType.FME_NC_TYPE_DATABASE) {
                ssp.append("category=DATABASE&");
            } else if (classType == FME_NameConnectionType.FME_NC_TYPE_BASIC) {
                ssp.append("category=BASIC&");
            } else if (classType == FME_NameConnectionType.FME_NC_TYPE_TOKEN) {
                ssp.append("category=TOKEN&");
            } else if (classType == FME_NameConnectionType.FME_NC_TYPE_OAUTH) {
                ssp.append("category=OAUTH&");
            } else if (classType == FME_NameConnectionType.FME_NC_TYPE_OAUTHV1) {
                ssp.append("category=OAUTHV1&");
            }
        }
        ssp.append("fmetoken=" + tokenServer.getAccessToken());
        URI uri = buildURI(ssp.toString());

        FMEHttpResponse response = FMEHttpUtils.get(uri.toString());
        // Unlike the sibling list methods, a failed response does not throw here; the empty
        // collection is returned instead.
        if (response.success()) {
            JSONObject json = new JSONObject(response.getResponse());            
            JSONArray jsonItems = json.getJSONArray("items");
            for (int i = 0; i < jsonItems.length(); i++) {
                JSONObject jsonItem = jsonItems.getJSONObject(i);
                IFMENamedConnection nc = toNamedConnection(jsonItem);
                // Items with an unrecognised category come back as null and are dropped rather
                // than added.
                if (nc != null) {
                    namedConnections.add(nc);
                }
            }
        }
        return namedConnections;
    }
    
    /**
     * Gets the defined named connections for the specified FME (Server) service
     * @param   service                              The (Server) service to retrieve all named connections which support this service
     * @param   ownerName                       Not used
     * @return   returns all named connections which include the specified service, empty if there are none
     * @throws FMEWebServiceException           Any error that occurs making the Server API Call.
     */
    public Collection<IFMENamedConnection> getNamedConnectionsByService(String service, String ownerName)
    throws FMEWebServiceException
    {
        StringBuilder ssp = new StringBuilder(baseUri);
        ssp.append("/namedconnections/connections?");
        // The service name is put into the query unencoded apart from the illegal-character
        // quoting done by `buildURI`. An example query is "type=S&fmetoken=T".
        ssp.append("type=" + service + "&");
        ssp.append("fmetoken=" + tokenServer.getAccessToken());
        URI uri = buildURI(ssp.toString());
        
        Collection<IFMENamedConnection> namedConnections = new ArrayList<IFMENamedConnection>();
        
        FMEHttpResponse response = FMEHttpUtils.get(uri.toString());
        if (response.success()) {
            JSONObject json = new JSONObject(response.getResponse());  
            JSONArray jsonItems = json.getJSONArray("items");
            for (int i = 0; i < jsonItems.length(); i++) {
                JSONObject jsonItem = jsonItems.getJSONObject(i);
                // Same parsing as the other list methods: unknown categories give null and are
                // skipped.
                IFMENamedConnection nc = toNamedConnection(jsonItem);
                if (nc != null) {
                    namedConnections.add(nc);
                }
            }
        
            return namedConnections;
        }
        
        // Here a failure throws, whereas `getNamedConnectionsByClass` returns an empty result.
        throw getWebServiceException(response.getResponse());
    }
    
    /**
    * Returns the collection of named connections defined on the server.
    * @param     ownerName                            Not used
    * @return     returns the collection of named connections, empty if there are none
    * @throws FMEWebServiceException                An exception  for a failed request or an FME Server error.
    */
     public Collection<IFMENamedConnection> getNamedConnectionsForOwner(String ownerName)
     throws FMEWebServiceException
     {
         StringBuilder ssp = new StringBuilder(baseUri);
         // The request carries no owner filter, so the result is every connection the token can
         // see, whatever ownerName is.
         ssp.append("/namedconnections/connections?");
         ssp.append("fmetoken=" + tokenServer.getAccessToken());
         URI uri = buildURI(ssp.toString());
         
         Collection<IFMENamedConnection> namedConnections = new ArrayList<IFMENamedConnection>();
         FMEHttpResponse response = FMEHttpUtils.get(uri.toString());
         if (response.success()) {
             JSONObject json = new JSONObject(response.getResponse());            
             JSONArray jsonItems = json.getJSONArray("items");
             for (int i = 0; i < jsonItems.length(); i++) {
                 JSONObject jsonItem = jsonItems.getJSONObject(i);
                 // Every connection built here is given `kServerOwner` as its owner, not the
                 // ownerName argument.
                 IFMENamedConnection nc = toNamedConnection(jsonItem);
                 if (nc != null) {
                     namedConnections.add(nc);
                 }
             }
             return namedConnections;
         }
         // Failures throw instead of returning the empty collection created above.
         throw getWebServiceException(response.getResponse());
     }
    

    /**
    * Adds a named connection to the server if it has no id, otherwise updates the stored connection.
    * @param     updatedConnection          The named connection to add or update
    * @throws FMEWebServiceException  An exception for a failed request or an FME Server error.
    */
    public void updateNamedConnection(IFMENamedConnection updatedConnection)
    throws FMEWebServiceException
    {
        // The id decides between creating and replacing. A null id, or one equal to
        // `kServerOwner`, is treated as a connection the server does not have yet.
        String id = updatedConnection.getId();
        if (id == null || (id != null && id.equalsIgnoreCase(kServerOwner))) {
            StringBuilder ssp = new StringBuilder(baseUri);
            ssp.append("/namedconnections/connections?");
            ssp.append("fmetoken=" + tokenServer.getAccessToken());
            // Creation posts to the collection URI; the server is sent the name and type inside
            // the body.
            URI uri = buildURI(ssp.toString());
            // Serialises through the `IFMENamedConnection` overload of `toNamedConnection`, which
            // throws for a connection type outside the five known categories.
            String body = toNamedConnection(updatedConnection);
            FMEHttpResponse response = FMEHttpUtils.post(uri.toString(), body);
            if (!response.success()) {
                throw getWebServiceException(response.getResponse());
            }
        } else {
            // We update instead
            StringBuilder ssp = new StringBuilder(baseUri);
            // The update is addressed by the connection's current name, not by its id, so a
            // connection whose name was changed locally targets a path under the new name.
            ssp.append("/namedconnections/connections/" + updatedConnection.getName() + "?");
            ssp.append("fmetoken=" + tokenServer.getAccessToken());
            URI uri = buildURI(ssp.toString());
            String body = toNamedConnection(updatedConnection);
            // PUT replaces the stored connection with the full serialised body, including the id
            // read above.
            FMEHttpResponse response = FMEHttpUtils.put(uri.toString(), body);
            if (!response.success()) {
                throw getWebServiceException(response.getResponse());
            }
        }
    }
    
    /**
     * Delete a named connection from the server   
     * @param   connectionName      The name of the connection to delete
     * @throws FMEWebServiceException
     */
    public void deleteNamedConnection(String connectionName, String userName)
    throws FMEWebServiceException
    {
        StringBuilder ssp = new StringBuilder(baseUri);
        // Same path form as `getNamedConnection`; the userName argument does not take part in the
        // request.
        ssp.append("/namedconnections/connections/" + connectionName + "?");
        ssp.append("fmetoken=" + tokenServer.getAccessToken());
        URI uri = buildURI(ssp.toString());
        
        FMEHttpResponse response = FMEHttpUtils.delete(uri.toString());
        // A 404 is accepted, so deleting a connection that is already gone is a no-op. Every other
        // failure throws.
        if (!response.success() && response.getHttpStatus() != HttpURLConnection.HTTP_NOT_FOUND) {
            throw getWebServiceException(response.getResponse());
        }        
    }
    
    /**
    * Refreshes the access tokens for the specified OAuth connection name whose tokens are expired
    * @param     namedConnection                       The named connection name whose tokens are expired
    * @return     returns the map of authentication information name/value pairs, empty if there are none
    * @throws FMEWebServiceException                An exception  for a failed request or an FME Server error.
    */
     public Map<String,String> refreshAuthorizationInfo(String namedConnection)
     throws FMEWebServiceException
     {
         StringBuilder ssp = new StringBuilder(baseUri);
         // Example path: ".../namedconnections/connections/C/refreshauthorizationinfo?fmetoken=T".
         ssp.append("/namedconnections/connections/" + namedConnection + "/refreshauthorizationinfo?");
         ssp.append("fmetoken=" + tokenServer.getAccessToken());
         URI uri = buildURI(ssp.toString());
         Map<String, String> authInfo = new HashMap<String, String>();
         
         // The POST body is an empty JSON object, "{}"; the connection is identified only by the
         // path.
         JSONObject json = new JSONObject();
         FMEHttpResponse response = FMEHttpUtils.post(uri.toString(), json.toString());
         if (response.success()) {
             // Unlike the list endpoints, this response is a bare JSON array of objects that each
             // have "name" and "value". A repeated name keeps the value that comes last.
             JSONArray jsonArray = new JSONArray(response.getResponse());
             for (int i = 0; i < jsonArray.length(); i++) {
                 JSONObject jsonObj = jsonArray.getJSONObject(i);
                 String name = jsonObj.getString("name");
                 String value = jsonObj.getString("value");
                 authInfo.put(name, value);
             }
             return authInfo;
         }
         throw getWebServiceException(response.getResponse());
     }
    
    /**
    * Get a web service from the server    
    * @param     webServicesName      The name of the web service to get
    * @return     the web service with the given name, null if not found
    * @throws FMEWebServiceException
    */
    public IFMEWebService getWebService(String webServicesName)
    throws FMEWebServiceException
    {
        StringBuilder ssp = new StringBuilder(baseUri);
        // The web service name goes into the path the same way connection names do in
        // `getNamedConnection`.
        ssp.append("/namedconnections/webservices/" + webServicesName + "?");
        ssp.append("fmetoken=" + tokenServer.getAccessToken());
        URI uri = buildURI(ssp.toString());
        
        FMEHttpResponse response = FMEHttpUtils.get(uri.toString());
        if (response.success()) {
            JSONObject json = new JSONObject(response.getResponse());

            // "category" selects the concrete class, while the JSON field "type" carries the
            // service's name. Both must stay in step with the keys that `toWebService` writes.
            String type = json.getString("category");
            if (type.equals("BASIC")) {
                IFMEBasicService ws = new FMEBasicService();
                // Every branch copies the same four common fields first; a missing key makes
                // getString throw JSONException.
                ws.setName(json.getString("type"));
                ws.setDescription(json.getString("description"));
                ws.setHelpURL(json.getString("helpUrl"));
                ws.setSourceWebServiceName(json.getString("sourceWebServiceName"));

                // Parse the authentication method.
                String authMethod = json.getString("authenticationMethod");
                // Maps the text to the enum. Any value outside the four known texts is rejected
                // with error code 929044 and the text itself.
                if (authMethod.equals("BASIC")) {
                    ws.setAuthenticationMethod(FMEHTTPAuthMethod.FME_HTTP_AUTH_METHOD_BASIC);
                } else if (authMethod.equals("DIGEST")) {
                    ws.setAuthenticationMethod(FMEHTTPAuthMethod.FME_HTTP_AUTH_METHOD_DIGEST);
                } else if (authMethod.equals("NTLM")) {
                    ws.setAuthenticationMethod(FMEHTTPAuthMethod.FME_HTTP_AUTH_METHOD_NTLM);
                } else if (authMethod.equals("NONE")) {
                    ws.setAuthenticationMethod(FMEHTTPAuthMethod.FME_HTTP_AUTH_METHOD_NONE);
                } else {
                    throw new FMEWebServiceException(929044, authMethod);
                }
                return ws;
            } else if (type.equals("TOKEN")) {
                IFMETokenService ws = new FMETokenService();
                ws.setName(json.getString("type"));
                ws.setDescription(json.getString("description"));
                ws.setHelpURL(json.getString("helpUrl"));
                ws.setSourceWebServiceName(json.getString("sourceWebServiceName"));

                // Token services add request/response formats, the access-token URL and the header
                // format, all read as strings.
                ws.setAccessTokenRequestFormat(json.getString("accessTokenRequestFormat"));
                ws.setAccessTokenResponseFormat(json.getString("accessTokenResponseFormat"));
                ws.setAccessTokenURL(json.getString("accessTokenUrl"));
                ws.setAuthorizationHeaderFormat(json.getString("authorizationHeaderFormat"));
                // Convert expiryTime
                FME_TimeType timeType = null;
                String expiryTimeType = json.getString("expiryTimeType");
                // Only these three expiry type texts are accepted. Any other value throws with
                // code 929044, the same as an unknown authentication method.
                if (expiryTimeType.equals("TIMEDATE")) {
                    timeType = FME_TimeType.FME_TIMEDATE;
                } else if (expiryTimeType.equals("TIMEDURATION")) {
                    timeType = FME_TimeType.FME_TIMEDURATION;
                } else if (expiryTimeType.equals("TIMESTAMP")) {                  
                    timeType = FME_TimeType.FME_TIMESTAMP;
                } else {
                    throw new FMEWebServiceException(929044, expiryTimeType);
                }
                
                // The expiry format is stored together with the parsed time type, so the type has
                // to be resolved before this call.
                ws.setExpiryTimeFormat(timeType, json.getString("expiryTimeFormat"));
                ws.setExpiryTimeResponseFormat(json.getString("expiryTimeResponseFormat"));

                // Convert the key values array, note that only values are used.
                JSONArray jsonKeyDefinitions = json.getJSONArray("keyDefinitions");
                for (int i = 0; i < jsonKeyDefinitions.length(); i++) {
                    JSONObject jsonKeyDefinition = jsonKeyDefinitions.getJSONObject(i);
                    String value = jsonKeyDefinition.getString("value");
                    ws.addConnectionParameter(value, "");
                }
                return ws;
            } else if (type.equals("OAUTH")) {
                // The category "OAUTH" maps to the version 2 class; version 1 uses "OAUTHV1".
                IFMEOAuthV2WebService ws = new FMEOAuthV2WebService();
                ws.setName(json.getString("type"));
                ws.setDescription(json.getString("description"));
                ws.setHelpURL(json.getString("helpUrl"));
                ws.setSourceWebServiceName(json.getString("sourceWebServiceName"));
                ws.setAuthCodeForTokenURL(json.getString("authCodeForTokenURL"));        
                ws.setTokenRefreshRequestFormat(json.getString("tokenRefreshRequestFormat"));
                ws.setTokenRefreshURL(json.getString("tokenRefreshUrl"));
                ws.setAuthorizationURL(json.getString("authorizationUrl"));
                ws.setClientID(json.getString("clientID"));
                ws.setClientSecret(json.getString("clientSecret"));
                ws.setRedirectURI(json.getString("redirectUri"));
                // These two flags are read with getBoolean, so the server must send JSON booleans
                // here, not strings.
                ws.setSupportHeaderAuthorization(json.getBoolean("supportHeaderAuthorization"));
                ws.setSupportQueryStringAuthorization(json.getBoolean("supportQueryStringAuthorization"));
                ws.setApiTokenItemName(json.getString("apiTokenItemName"));
                return ws;
            } else if (type.equals("OAUTHV1")) {
                IFMEOAuthV1WebService ws = new FMEOAuthV1WebService();
                ws.setName(json.getString("type"));
                ws.setDescription(json.getString("description"));
                ws.setHelpURL(json.getString("helpUrl"));
                ws.setSourceWebServiceName(json.getString("sourceWebServiceName"));
                // The key is spelled "consumerkey" with a lower-case k, as is the matching key in
                // `toWebService`; both must change together.
                ws.setConsumerKey(json.getString("consumerkey"));
                ws.setConsumerSecret(json.getString("consumerSecret"));
                ws.setRequestTokenURL(json.getString("requestTokenUrl"));
                ws.setAccessTokenURL(json.getString("accessTokenUrl"));
                ws.setAuthorizationURL(json.getString("authorizationUrl"));
                ws.setCallbackURL(json.getString("callbackUrl"));
                return ws;
            }
            // An unrecognised category also returns null, which callers such as `saveWebService`
            // cannot tell apart from a 404.
            return null;
        } else if (response.getHttpStatus() == HttpURLConnection.HTTP_NOT_FOUND) {
            return null;
        }
        throw getWebServiceException(response.getResponse());
    }
    
    /**
    * Gets the names of the defined web services of the given types
    * @param     typeFilter                      The web service types (normal, derived, system) to include
    * @return     returns all names of the web services that match the specified type(s), empty if there are none
    * @throws FMEWebServiceException  An exception  for a failed request or an FME Server error.
    */
     public Collection<String> getWebServices(List<FME_WebServiceType> typeFilter)
     throws FMEWebServiceException
     {
         StringBuilder ssp = new StringBuilder(baseUri);
         ssp.append("/namedconnections/webservices?");
         // Only the "type" field, which holds the service name, is requested for each item.
         ssp.append("fields=type&");
         
         // One webServiceType parameter per filter entry. For [NORMAL, SYSTEM] the query is
         // "fields=type&webServiceType=NORMAL&webServiceType=SYSTEM&fmetoken=T". Types without a
         // branch add nothing.
         for (FME_WebServiceType wsType : typeFilter) {
             if (FME_WebServiceType.FME_WS_TYPE_NORMAL == wsType) {
                 ssp.append("webServiceType=NORMAL&");
             } else if (FME_WebServiceType.FME_WS_TYPE_DERIVED == wsType){
                 ssp.append("webServiceType=DERIVED&");
             } else if (FME_WebServiceType.FME_WS_TYPE_SYSTEM ==  wsType) {
                 ssp.append("webServiceType=SYSTEM&");
             }
         }
         
         ssp.append("fmetoken=" + tokenServer.getAccessToken());
         URI uri = buildURI(ssp.toString());
         
         Collection<String> webServiceNames = new ArrayList<String>();
         FMEHttpResponse response = FMEHttpUtils.get(uri.toString());
         if (response.success()) {
             JSONObject json = new JSONObject(response.getResponse());            
             JSONArray jsonItems = json.getJSONArray("items");
             for (int i = 0; i < jsonItems.length(); i++) {
                 JSONObject jsonItem = jsonItems.getJSONObject(i);
                 // Collects names only. Full definitions need one `getWebService` call per name.
                 webServiceNames.add(jsonItem.getString("type"));
             }
             return webServiceNames;
         } 
         throw getWebServiceException(response.getResponse());     
     }
     
     /**
     * Adds a service to the server if it does not exist, otherwise updates the service.
     * @param     ws                      The valid web service
     * @param     originalName              The original name for the web service
     * @throws FMEWebServiceException  An exception for a failed request or an FME Server error.
     */ 
    public void saveWebService(IFMEWebService ws, String originalName)
    throws FMEWebServiceException
    {
        // Checked here because `ws.getName()` and `toWebService` below both need a non-null
        // service.
        if (ws == null) {
            throw new FMEWebServiceException("Attempted to save null Web Service");
        }
        
        // When originalName is given, the service is assumed to exist and the lookup below is
        // skipped, so the request is always a PUT.
        IFMEWebService existingWS = ws;
        if (originalName == null) {
            // With no originalName, the server decides: a null from `getWebService`, whether from
            // a 404 or an unknown category, leads to a POST.
            existingWS = getWebService(ws.getName());
        }
        
        if (existingWS == null) {
            // Creation posts the whole service to the collection URI.
            StringBuilder ssp = new StringBuilder(baseUri);
            ssp.append("/namedconnections/webservices?");
            ssp.append("fmetoken=" + tokenServer.getAccessToken());
            URI uri = buildURI(ssp.toString());
            String json = toWebService(ws);
            FMEHttpResponse response = FMEHttpUtils.post(uri.toString(), json);
            if (!response.success()) {
                throw getWebServiceException(response.getResponse());
            }
        } else {
            StringBuilder ssp = new StringBuilder(baseUri);
            if (originalName != null) {
                // Addressing the PUT by originalName while the body carries the new name allows
                // renaming. With originalName "A" and ws named "B", the request is PUT
                // ".../webservices/A" with "type" set to "B".
                ssp.append("/namedconnections/webservices/" + originalName + "?");
            } else {
                ssp.append("/namedconnections/webservices/" + ws.getName() + "?");
            }
            ssp.append("fmetoken=" + tokenServer.getAccessToken());
            URI uri = buildURI(ssp.toString());
            // Serialisation happens after the URI is built, so an unsupported service class throws
            // before any request is sent.
            String json = toWebService(ws);
            
            FMEHttpResponse response = FMEHttpUtils.put(uri.toString(), json);
            if (!response.success()) {
                throw getWebServiceException(response.getResponse());
            }
        }
    }
    
    /**
    * Deletes a service on the server
    * @param     webServiceName                      The valid web service name
    * @throws FMEWebServiceException  An exception for a failed request or an FME Server error.
    */ 
     public void deleteWebService(String webServiceName)
     throws FMEWebServiceException
     {
         StringBuilder ssp = new StringBuilder(baseUri);
         ssp.append("/namedconnections/webservices/" + webServiceName + "?");
         ssp.append("fmetoken=" + tokenServer.getAccessToken());
         URI uri = buildURI(ssp.toString());
         
         FMEHttpResponse response = FMEHttpUtils.delete(uri.toString());
         // Like `deleteNamedConnection`, a 404 counts as done and only other failures throw.
         if (!response.success() && response.getHttpStatus() != HttpURLConnection.HTTP_NOT_FOUND) {
             throw getWebServiceException(response.getResponse());
         }
     }
     
     
     // Private helpers
    
    // Builds a URI given the scheme and ssp values & fragment=null.
    private URI buildURI(String ssp) 
    throws FMEWebServiceException
    {
        // The three-argument URI constructor quotes illegal characters in the scheme-specific
        // part, such as spaces. Because the fragment is null, no "#" part is added.
        try {
            return new URI(scheme, ssp, fragment);
        }
        catch (URISyntaxException e) {
            // A URISyntaxException is wrapped so that callers only have to handle
            // FMEWebServiceException.
            throw new FMEWebServiceException(e);
        }     
    }
    
    // Helper for converting a IFMEWebService to a JSON object.
    private String toWebService(IFMEWebService ws)
    throws FMEWebServiceException
    {
        // Convert to JSON object.
        JSONObject json = new JSONObject();
        // Common keys are written for every service, and their names mirror those read in
        // `getWebService` so a saved service can be read back.
        json.put("type", ws.getName());
        json.put("description", ws.getDescription());
        json.put("helpUrl", ws.getHelpURL());
        json.put("sourceWebServiceName", ws.getSourceWebServiceName());
        json.put("isDerivedWebService", ws.isDerivedWebService());
        json.put("isInstalledWebService", ws.isInstalledWebService());
                
        // Private data.
        if (ws instanceof FMEBasicService)
        {
            // Dispatch tests the concrete class but casts to the interface, so a different class
            // implementing the same interface falls through to the final exception.
            IFMEBasicService basicWS = (IFMEBasicService)ws;
            json.put("category", "BASIC");
            
            FMEHTTPAuthMethod authMethod = basicWS.getAuthenticationMethod();    
            // Only these four methods are written. The reverse mapping in `getWebService` accepts
            // exactly the same four texts.
            if (authMethod == FMEHTTPAuthMethod.FME_HTTP_AUTH_METHOD_BASIC) {
                json.put("authenticationMethod", "BASIC");
            } else if (authMethod == FMEHTTPAuthMethod.FME_HTTP_AUTH_METHOD_DIGEST) {
                json.put("authenticationMethod", "DIGEST");
            } else if (authMethod == FMEHTTPAuthMethod.FME_HTTP_AUTH_METHOD_NTLM) {
                json.put("authenticationMethod", "NTLM");
            } else if (authMethod == FMEHTTPAuthMethod.FME_HTTP_AUTH_METHOD_NONE) {
                json.put("authenticationMethod", "NONE");
            } else {
                throw new FMEWebServiceException(929044, authMethod.toString());
            }
        }
        else if (ws instanceof FMETokenService) 
        {
            IFMETokenService tokenWS = (IFMETokenService)ws;
            json.put("category", "TOKEN");
            
            FME_TimeType expiryTimeType =  tokenWS.getExpiryTimeType();
            // Writes one of the three expiry type texts that `getWebService` accepts; any other
            // value throws with code 929044.
            if (expiryTimeType == FME_TimeType.FME_TIMEDATE) {
                json.put("expiryTimeType", "TIMEDATE");
            } else if (expiryTimeType == FME_TimeType.FME_TIMEDURATION) {
                json.put("expiryTimeType", "TIMEDURATION");
            } else if (expiryTimeType == FME_TimeType.FME_TIMESTAMP) {
                json.put("expiryTimeType", "TIMESTAMP");
            } else {
                throw new FMEWebServiceException(929044, expiryTimeType.toString());
            }
            
            json.put("accessTokenUrl", tokenWS.getAccessTokenURL());
            json.put("accessTokenRequestFormat", tokenWS.getAccessTokenRequestFormat());
            json.put("accessTokenResponseFormat",  tokenWS.getAccessTokenResponseFormat());
            json.put("expiryTimeResponseFormat", tokenWS.getExpiryTimeResponseFormat());
            json.put("authorizationHeaderFormat", tokenWS.getAuthorizationHeaderFormat());
            json.put("expiryTimeFormat", tokenWS.getExpiryTimeFormat());
            
        
            // Convert the key values array, note that only values are used.
            JSONArray jsonKeyDefinitions = new JSONArray();
            // Each parameter becomes an object holding only "value", taken from `getGuiLine`.
            // Array positions follow the list's iteration order, starting at 0.
            List<IFMEConnectionParameter> keyDefinitions = tokenWS.getConnectionParameters();
            int idx = 0;
            for (IFMEConnectionParameter key : keyDefinitions) {
                JSONObject jsonKeyDefinition = new JSONObject();
                jsonKeyDefinition.put("value", key.getGuiLine());
                jsonKeyDefinitions.put(idx++, jsonKeyDefinition);
            }
            
            json.put("keyDefinitions", jsonKeyDefinitions);
        }
        else if (ws instanceof FMEOAuthV2WebService) 
        {
            IFMEOAuthV2WebService oauthV2WS = (IFMEOAuthV2WebService)ws;
            // Version 2 services are written with category "OAUTH", the same text `getWebService`
            // maps back to FMEOAuthV2WebService.
            json.put("category", "OAUTH");
            
            json.put("clientID", oauthV2WS.getClientID());
            json.put("clientSecret", oauthV2WS.getClientSecret());
            json.put("authorizationUrl", oauthV2WS.getAuthorizationURL());
            json.put("authCodeForTokenURL", oauthV2WS.getAuthCodeForTokenURL());
            json.put("tokenRefreshUrl", oauthV2WS.getTokenRefreshURL());
            json.put("tokenRefreshRequestFormat", oauthV2WS.getTokenRefreshRequestFormat());
            json.put("redirectUri", oauthV2WS.getRedirectURI());
            // Written as booleans to match the getBoolean reads in `getWebService`.
            json.put("supportHeaderAuthorization", oauthV2WS.supportHeaderAuthorization());
            json.put("supportQueryStringAuthorization", oauthV2WS.supportQueryStringAuthorization());
            json.put("apiTokenItemName", oauthV2WS.getApiTokenItemName());
        }
        else if  (ws instanceof FMEOAuthV1WebService) {
            IFMEOAuthV1WebService oauthV1WS = (IFMEOAuthV1WebService)ws;
            // Category text "OAUTHV1" pairs with the last branch of `getWebService`.
            json.put("category", "OAUTHV1");
            json.put("consumerkey", oauthV1WS.getConsumerKey());
            json.put("consumerSecret", oauthV1WS.getConsumerSecret());
            json.put("requestTokenUrl", oauthV1WS.getRequestTokenURL());
            json.put("accessTokenUrl", oauthV1WS.getAccessTokenURL());
            json.put("authorizationUrl", oauthV1WS.getAuthorizationURL());
            json.put("callbackUrl", oauthV1WS.getCallbackURL());
        } else  {
            // Any other implementation of IFMEWebService is refused with code 929044 and its name.
            throw new FMEWebServiceException(929044, ws.getName());
        }
        return json.toString();
    }
    
    
    // Helper for converting a JSON object to an instance of IFMENamedConnection 
    private IFMENamedConnection toNamedConnection(JSONObject jsonItem)
    throws FMEWebServiceException
    {
        // A null item gives null, which the list methods skip.
        if (jsonItem == null) {
            return null;
        }
        
        // These four keys are read for every category, so an item that lacks any of them throws
        // JSONException before the category is checked.
        String category = jsonItem.getString("category");
        String name = jsonItem.getString("name");
        String service = jsonItem.getString("type");
        String id = jsonItem.getString("ID");
        if (category.equals("DATABASE")) {   
            Map<String, String> nameValues = new HashMap<String, String>();
            // Parameter name/value pairs go into a map, so a repeated name keeps its last value
            // and the original order is lost.
            JSONArray jsonParameters = jsonItem.getJSONArray("parameters");
            for (int j = 0; j < jsonParameters.length(); j++) {
                JSONObject jsonParameter = jsonParameters.getJSONObject(j);
                String paramName = jsonParameter.getString("name");
                String paramVal = jsonParameter.getString("value");
                nameValues.put(paramName, paramVal);
            }
            // The owner is always set to `kServerOwner`, whatever owner the server data might
            // carry.
            IFMEDatabaseConnection nc = new FMEDatabaseConnection(null);
            nc.setId(id);
            nc.setName(name);
            nc.setServiceName(service);
            nc.setOwnerName(kServerOwner);
            nc.setNameValues(nameValues);  
            return nc;
        } else if (category.equals("BASIC")) { 
            String authenticationMethod = jsonItem.getString("authenticationMethod");
            FMEHTTPAuthMethod authMethod;
            // Unlike `getWebService`, an unrecognised authentication text does not throw here; it
            // falls back to NONE.
            if (authenticationMethod.equals("BASIC")) {
                authMethod = FMEHTTPAuthMethod.FME_HTTP_AUTH_METHOD_BASIC;
            } else if (authenticationMethod.equals("DIGEST")) {
                authMethod = FMEHTTPAuthMethod.FME_HTTP_AUTH_METHOD_DIGEST;
            } else if (authenticationMethod.equals("NTLM")) {
                authMethod = FMEHTTPAuthMethod.FME_HTTP_AUTH_METHOD_NTLM;
            } else {
                authMethod = FMEHTTPAuthMethod.FME_HTTP_AUTH_METHOD_NONE;
            }
            
            String userName = jsonItem.getString("userName");
            String password = jsonItem.getString("password");
            IFMEBasicConnection nc = new FMEBasicConnection();
            nc.setId(id);
            nc.setName(name);
            nc.setServiceName(service);
            nc.setOwnerName(kServerOwner);
            nc.setAuthenticationMethod(authMethod); 
            nc.setUserName(userName);
            nc.setPassword(password);
            return nc;
        } else if (category.equals("TOKEN")) { 
            String accessToken = jsonItem.getString("accessToken");
            // The expiry time is read as a long, so the server must send a number here.
            long expiryTime = jsonItem.getLong("expiryTime");
            Map<String, String> nameValues = new HashMap<String, String>();
            JSONArray jsonParameters = jsonItem.getJSONArray("parameters");
            for (int j = 0; j < jsonParameters.length(); j++) {
                JSONObject jsonParameter = jsonParameters.getJSONObject(j);
                String paramName = jsonParameter.getString("name");
                String paramVal = jsonParameter.getString("value");
                nameValues.put(paramName, paramVal);
            }
            IFMETokenConnection nc = new FMETokenConnection();
            nc.setId(id);
            nc.setName(name);
            nc.setServiceName(service);
            nc.setOwnerName(kServerOwner);
            nc.setAccessToken(accessToken);
            nc.setExpiryTime(expiryTime); 
            nc.setKeyValues(nameValues);
            return nc;
        } else if (category.equals("OAUTH")) { 
            String accessToken = jsonItem.getString("accessToken");
            String refreshToken = jsonItem.getString("refreshToken");
            long expiryTime = jsonItem.getLong("expiryTime");
            Map<String, String> keyValues = new HashMap<String, String>();
            JSONArray jsonParameters = jsonItem.getJSONArray("parameters");
            for (int j = 0; j < jsonParameters.length(); j++) {
                JSONObject jsonParameter = jsonParameters.getJSONObject(j);
                String paramName = jsonParameter.getString("name");
                String paramVal = jsonParameter.getString("value");
                keyValues.put(paramName, paramVal);
            }
            IFMEOAuthV2Connection nc = new FMEOAuthV2Connection();
            nc.setId(id);
            nc.setName(name);
            nc.setServiceName(service);
            nc.setOwnerName(kServerOwner);
            nc.setAccessToken(accessToken);
            nc.setRefreshToken(refreshToken);
            nc.setExpiryTime(expiryTime);
            nc.setKeyValues(keyValues);
            return nc;
        } else if (category.equals("OAUTHV1")) {
            // Version 1 connections have only an access token and its secret, with no expiry time
            // or parameters.
            String accessToken = jsonItem.getString("accessToken");
            String accessTokenSecret = jsonItem.getString("accessTokenSecret");
            IFMEOAuthV1Connection nc = new FMEOAuthV1Connection();
            nc.setId(id);
            nc.setName(name);
            nc.setServiceName(service);
            nc.setOwnerName(kServerOwner);
            nc.setAccessToken(accessToken);
            nc.setAccessTokenSecret(accessTokenSecret);
            return nc;
        }
        // Unknown categories give null rather than an exception; the list methods drop these
        // items, and `getNamedConnection` returns the null.
        return null; 
    }
    
    // Helper for converting an IFMENamedConnection to a JSON string
    private String toNamedConnection(IFMENamedConnection updatedConnection)
    throws FMEWebServiceException
    {
        // Guards the serialiser; the caller `updateNamedConnection` reads the id before reaching
        // this check.
        if (updatedConnection == null) {
           throw new FMEWebServiceException("Attempted to save null named connection");
        }
        
        String category;
        JSONObject json = new JSONObject();
        
        // The enum is mapped to the same five category texts that the JSON parser above
        // recognises, so a saved connection can be read back.
        FME_NameConnectionType type = updatedConnection.getConnectionType();
        if (type == FME_NameConnectionType.FME_NC_TYPE_DATABASE) {
            category = "DATABASE";
        } else if (type == FME_NameConnectionType.FME_NC_TYPE_BASIC) {
            category = "BASIC";
        } else if (type == FME_NameConnectionType.FME_NC_TYPE_TOKEN) {
            category = "TOKEN";
        } else if (type == FME_NameConnectionType.FME_NC_TYPE_OAUTH) {
            category = "OAUTH";
        } else if (type == FME_NameConnectionType.FME_NC_TYPE_OAUTHV1) {
            category = "OAUTHV1";
        } else {
            throw new FMEWebServiceException("Unknown named connection type");
        }
        json.put("category", category);
        
        String name = updatedConnection.getName();
        json.put("name", name);
        
        String service = updatedConnection.getServiceName();
        json.put("type", service);
        
        String id = updatedConnection.getId();
        // With org.json, putting a null value removes the key, so a connection with no id is sent
        // without an "ID" field.
        json.put("ID", id);
        
        if (category.equals("DATABASE")) { 
            IFMEDatabaseConnection nc = (IFMEDatabaseConnection)updatedConnection;
            Map<String, String> nameVals = nc.getNameValues();  
            JSONArray jsonParameters = new JSONArray();
            // The array is attached before it is filled. This works because the JSONObject holds
            // the array itself, and later puts show up in the output.
            json.put("parameters", jsonParameters);
            int idx = 0;
            // Parameters are written in the map's key iteration order, each as a name/value object
            // at the next index starting from 0.
            for (String key : nameVals.keySet()) {
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("name", key);
                jsonParam.put("value", nameVals.get(key));
                jsonParameters.put(idx++, jsonParam);
            }          
        } else if (category.equals("BASIC")) { 
            IFMEBasicConnection nc = (IFMEBasicConnection)updatedConnection;
            FMEHTTPAuthMethod authenticationMethod = nc.getAuthenticationMethod();
            String password = nc.getPassword();
            String userName = nc.getUserName();
            // An authentication method outside these four leaves the "authenticationMethod" key
            // out of the body entirely instead of throwing.
            if (authenticationMethod == FMEHTTPAuthMethod.FME_HTTP_AUTH_METHOD_BASIC) {
                json.put("authenticationMethod", "BASIC");
            } else if (authenticationMethod == FMEHTTPAuthMethod.FME_HTTP_AUTH_METHOD_DIGEST) {
                json.put("authenticationMethod", "DIGEST");
            } else if (authenticationMethod == FMEHTTPAuthMethod.FME_HTTP_AUTH_METHOD_NTLM) {
                json.put("authenticationMethod", "NTLM");
            } else if (authenticationMethod == FMEHTTPAuthMethod.FME_HTTP_AUTH_METHOD_NONE) {
                json.put("authenticationMethod", "NONE");
            }
            // A null password or user name also drops its key, following the same org.json rule as
            // the id.
            json.put("password", password);
            json.put("userName", userName);
        } else if (category.equals("TOKEN")) {
            IFMETokenConnection nc = (IFMETokenConnection)updatedConnection;
            String accessToken = nc.getAccessToken();
            long expiryTime = nc.getExpiryTime();
            Map<String, String> keyVals = nc.getKeyValues();  
            json.put("accessToken", accessToken);
            // Written as a long to match the getLong read in the parser.
            json.put("expiryTime", expiryTime);
            JSONArray jsonParameters = new JSONArray();
            int idx = 0;
            for (String key : keyVals.keySet()) {
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("name", key);
                jsonParam.put("value", keyVals.get(key));
                jsonParameters.put(idx++, jsonParam);
            }
            // Here the array is attached after filling, unlike the DATABASE branch; both orders
            // give the same JSON.
            json.put("parameters", jsonParameters);
        } else if (category.equals("OAUTH")) {
            IFMEOAuthV2Connection nc = (IFMEOAuthV2Connection)updatedConnection;
            String accessToken = nc.getAccessToken();
            String refreshToken = nc.getRefreshToken();
            long expiryTime = nc.getExpiryTime();
            Map<String, String> keyVals = nc.getKeyValues();  
            json.put("accessToken", accessToken);
            json.put("refreshToken", refreshToken);
            // Version 2 connections send both tokens and the expiry time, mirroring the fields the
            // parser reads for "OAUTH".
            json.put("expiryTime", expiryTime);
            JSONArray jsonParameters = new JSONArray();
            int idx = 0;
            for (String key : keyVals.keySet()) {
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("name", key); 
                jsonParam.put("value", keyVals.get(key));
                jsonParameters.put(idx++, jsonParam);
            }
            json.put("parameters", jsonParameters);
        } else if (category.equals("OAUTHV1")) {
            IFMEOAuthV1Connection nc = (IFMEOAuthV1Connection)updatedConnection;
            String accessToken = nc.getAccessToken();
            String accessTokenSecret = nc.getAccessTokenSecret();
            json.put("accessToken", accessToken);
            // Only the token pair is sent for version 1, matching what the parser reads back.
            json.put("accessTokenSecret", accessTokenSecret);
        }
        return json.toString();
    }
    
    // Helper for processing errors and converting them to an FMEWebServiceException.
    private FMEWebServiceException getWebServiceException(String jsonErrorResponse)
    {
        // The failure body must be a JSON object with a "message" string; otherwise org.json
        // throws JSONException and that exception propagates in place of the
        // FMEWebServiceException.
        JSONObject jsonError = new JSONObject(jsonErrorResponse);
        String errorMsg = jsonError.getString("message");
        if (errorMsg == null) {
            return new FMEWebServiceException(929038);
        } else {
            // A message of the form "code:text" is split at the first colon. For "42:Not found"
            // the code is 42 and the text is "Not found".
            int errorMsgDelimIdx = errorMsg.indexOf(":");
            if (errorMsgDelimIdx >= 0) {
                // The text before the colon must parse as an int, or Integer.valueOf throws
                // NumberFormatException.
                int msgNum = Integer.valueOf(errorMsg.substring(0, errorMsgDelimIdx));
                // Everything after the first colon is kept unchanged, including a leading space
                // and any later colons.
                String msg = errorMsg.substring(errorMsgDelimIdx + 1);
                return new FMEWebServiceException(msgNum, msg);
            }
        }
        // Messages without a colon are passed through whole as the exception text.
        return new FMEWebServiceException(errorMsg); 
    }
}
