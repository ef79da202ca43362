package COM.elrolix.fmewebservices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//The implementation of the OAuth web service
class FMEOAuthV2WebService extends FMEWebService implements IFMEOAuthV2WebService
{

    //A no argument constructor
    public FMEOAuthV2WebService()
    {
        // Both authorization styles start switched off until they are set explicitly.
        supportQueryStringAuth_ = false;
        supportHdrStringAuth_ = false;
    }

    //A copy constructor 
    public FMEOAuthV2WebService( FMEOAuthV2WebService os )
    {
        //call the copy constructor of our parent
        super( os );

        //now do our own initialization
        clientId_ = os.getClientID();
        clientSecret_ = os.clientSecret_;
        redirectURI_ = os.getRedirectURI();
        authorizationURL_ = os.getAuthorizationURL();
        tokenRefreshURL_ = os.getTokenRefreshURL();
        tokenRefreshRequestFormat_ = os.getTokenRefreshRequestFormat();
        authCodeForTokenURL_ = os.getAuthCodeForTokenURL();
        supportQueryStringAuth_ = os.supportQueryStringAuthorization();
        supportHdrStringAuth_ = os.supportHeaderAuthorization();
        apiItemName_ = os.getApiTokenItemName();
        authCodeForTokenHeaders_.putAll(os.authCodeForTokenHeaders_);
        tokenRefreshHeaders_.putAll(os.tokenRefreshHeaders_);
        keyDefinitions_.addAll(os.keyDefinitions_);
    }

    //Get the authentication mechanism that this named connection utilizes
    public FMEWSTypes.FME_NameConnectionType getServiceType()
    {
        return FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_OAUTH;
    }

    //Get the connection-specific parameters for the named connection
    public List<IFMEConnectionParameter> getConnectionParameters()
    {
        return new ArrayList<IFMEConnectionParameter>();
    }

    //Get the client ID assigned to the application in the authorization process
    public String getClientID()
    {
        return clientId_;
    }
    //Set the client ID assigned to the application in the authorization process
    public void setClientID(String clientID)
    {
        clientId_ = clientID;
    }

    //get the client secret decoded, no magic happens
    public String getClientSecretDecoded() throws FMEWebServiceException
    {
        return FMENamedConnectionUtils.AESdecryptData( clientSecret_, 
            FMENamedConnectionEnv.getNamedConnectionEnv().getKeyForOwner(null) ); 
    }

    //Get the client secret assigned to the application in the authorization process
    public String getClientSecret()
    {
        // The secret is held in decrypted form, so it is encrypted again on every read. If
        // encryption throws, the stored value is handed back as it is instead of failing the
        // getter.
        try
        {
            //encrypt on the way out
            return FMENamedConnectionUtils.AESencryptData( clientSecret_, 
            	FMENamedConnectionEnv.getNamedConnectionEnv().getKeyForOwner(null) );
        
        }
        catch (Exception e)
        {
            return clientSecret_;
        }      
    }

    //Set the client secret assigned to the application in the authorization process
    public void setClientSecret(String clientSecret)
    {
        //decrypt on the way in if possible, otherwise, just store what they sent.
        clientSecret_ = clientSecret;
        // Decryption is tried on whatever was passed in. If it throws, the value assigned above
        // stays, so both encrypted and plain input are accepted.
        try
        {
            clientSecret_ = FMENamedConnectionUtils.AESdecryptData(clientSecret_,
                FMENamedConnectionEnv.getNamedConnectionEnv().getKeyForOwner(null));
        }
        catch ( Exception e )
        {
        }
    }

    //Get the authorization URL for the service
    public String getAuthorizationURL()
    {
        return authorizationURL_;
    }

    //Set the authorization URL for the service
    public void setAuthorizationURL(String authorizationURL)
    {
        authorizationURL_ = authorizationURL;
    }

    //Get the access token refresh URL for the service
    public String getTokenRefreshURL()
    {
        return tokenRefreshURL_;
    }

    //Set the access token refresh URL for the service
    public void setTokenRefreshURL(String tokenRefreshURL)
    {
        tokenRefreshURL_ = tokenRefreshURL;
    }

    //Get the access token refresh request format for the service
    public String getTokenRefreshRequestFormat()
    {
        return tokenRefreshRequestFormat_;
    }

    //Set the access token refresh request format, '&name=value;' for example
    public void setTokenRefreshRequestFormat(String accessTokenRequestFormat)
    {
        tokenRefreshRequestFormat_ = accessTokenRequestFormat;
    }

    //Set the authorization code for token URL for the service
    public void setAuthCodeForTokenURL(String authCodeForTokenURL)
    {
        authCodeForTokenURL_ = authCodeForTokenURL;
    }

    //Get the authorization code for token URL for the service
    public String getAuthCodeForTokenURL()
    {
        return authCodeForTokenURL_;
    }

    //Get the redirect URL assigned to the application in the authorization process
    public String getRedirectURI()
    {
        return redirectURI_;
    }

    //Set the redirect URL assigned to the application in the authorization process
    public void setRedirectURI( String redirectURI )
    {
        redirectURI_ = redirectURI;
    }

    //returns true if the support header authorization flag is set
    //else returns false
    public boolean supportHeaderAuthorization()
    {
        return supportHdrStringAuth_;
    }

    //set the support header authorization flag
    public void setSupportHeaderAuthorization( boolean supported )
    {
        supportHdrStringAuth_ = supported;

    }

    //returns true if the support query string authorization flag is set
    //else returns false
    public boolean supportQueryStringAuthorization()
    {
        return supportQueryStringAuth_;
    }

    //set the support query string authorization flag
    public void setSupportQueryStringAuthorization( boolean supported )
    {
        supportQueryStringAuth_ = supported;
    }

    //returns true if the web service has all the required parts of information in complete form
    public boolean isComplete()
    {

        //test for client ID
        //... if missing, then not complete
        if ( isParameterMissing( clientId_ ) )
        {
            return false;
        }

        //test for client secret
        //... if missing, then not complete
        if ( isParameterMissing( clientSecret_ ) )
        {
            return false;
        }

        // test for authorization URL
        // ... if missing, then not complete
        if ( isParameterMissing( authorizationURL_ ) )
        {
            return false;
        }

        //test for authorization code for token URL
        //... if missing, then not complete
        if ( isParameterMissing( authCodeForTokenURL_ ) )
        {
            return false;
        }

        // Only the client ID, client secret, authorization URL and authorization code for token
        // URL are required. The redirect URI, token refresh URL, request format and API item name
        // may all be missing.
        return true;
    }

    //utility function to clear out all connection parameter definitions
    public void clearConnectionParameters()
    {
        keyDefinitions_.clear();
    }
    public void addConnectionParameter( String guiLine, String defaultValue )
    {
        // Each call appends a new definition, and the same GUI line added twice is kept twice.
        // Call clearConnectionParameters first to rebuild the list.
        FMEConnectionParameter p = new FMEConnectionParameter();
        p.setGuiLine( guiLine );
        p.setDefaultValue( defaultValue );
        keyDefinitions_.add( p );
    }

    // Get access to the API token item name 
    public String getApiTokenItemName()
    {
        return apiItemName_;
    }
    //set the api token item name
    public void setApiTokenItemName(String keyName)
    {
        apiItemName_ = keyName;
    }

    //do a test for a place holder string here
    boolean hasPlaceHolderData()
    {
        //testing with the client ID only
        return clientId_.equals( FMENamedConnectionUtils.kPlaceHolderString );
    }

    public void setAuthCodeForTokenHeaders(Map<String, String> hdrs)
    {
        // This replaces the whole header set instead of merging into it. The clear runs first, so
        // a null map leaves the headers empty when putAll throws.
        authCodeForTokenHeaders_.clear();
        authCodeForTokenHeaders_.putAll(hdrs);
    }
    public Map<String, String> getAuthCodeForTokenHeaders()
    {
        // This hands back a separate map, so changes made by the caller never reach the stored
        // headers.
        Map<String, String> copy = new HashMap<String, String>();
        copy.putAll(authCodeForTokenHeaders_);
        return copy;
    }
    //add 1 header to the map
    void addAuthCodeHeader(String key, String val)
    {
        // This adds one header or overwrites it, so a repeated key keeps only the last value.
        authCodeForTokenHeaders_.put(key, val);
    }

    public void setTokenRefreshHeaders(Map<String, String> hdrs)
    {
        // This replaces the whole refresh header set, with the same clear-first behaviour as the
        // authorization code headers.
        tokenRefreshHeaders_.clear();
        tokenRefreshHeaders_.putAll(hdrs);
    }
    public Map<String, String> getTokenRefreshHeaders()
    {
        // This returns a copy, so the stored refresh headers are only changed through the setter
        // or the add method.
        Map<String, String> copy = new HashMap<String, String>();
        copy.putAll(tokenRefreshHeaders_);
        return copy;
    }
    void addTokenRefreshHeader(String key, String val)
    {
        // A repeated key overwrites the earlier refresh header value.
        tokenRefreshHeaders_.put(key, val);
    }




    //static configuration parameter data
    private String clientId_ = "";
    /**
     * The secret is kept decrypted in this field, and getClientSecret encrypts it on the way out.
     */
    private String clientSecret_ = "";
    private String redirectURI_ = "";
    private String authorizationURL_ = "";
    private String authCodeForTokenURL_ = "";
    private String tokenRefreshURL_ = "";
    private String tokenRefreshRequestFormat_ = "";
    private String apiItemName_ = "";
    private boolean supportQueryStringAuth_ = false;
    private boolean supportHdrStringAuth_ = false;
    private Map<String, String> authCodeForTokenHeaders_ = new HashMap<String, String>();
    private Map<String, String> tokenRefreshHeaders_ = new HashMap<String, String>();
    private List<IFMEConnectionParameter> keyDefinitions_ = new ArrayList<IFMEConnectionParameter>();

}
