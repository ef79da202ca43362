package COM.elrolix.fmewebservices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FMETokenService extends FMEWebService implements IFMETokenService
{
    public FMETokenService() {}


    // Copy constructor
    public FMETokenService(FMETokenService ts)
    {
        super(ts);
        this.accessTokenURL_ = ts.getAccessTokenURL();
        this.accessTokRequestFormat_ = ts.getAccessTokenRequestFormat();
        this.accessTokResponseFormat_ = ts.getAccessTokenResponseFormat();
        this.authHeaderFormat_ = ts.getAuthorizationHeaderFormat();
        this.expiryTimeResponseFormat_ = ts.getExpiryTimeResponseFormat();
        this.timeType_ = ts.getExpiryTimeType();
        this.timeFormat_ = ts.getExpiryTimeFormat();
        this.apiTokenItemName_ = ts.getApiTokenItemName();
        this.supportHeaderAuth_ = ts.supportHeaderAuthorization();
        this.supportQueryStringAuth_ = ts.supportQueryStringAuthorization();
        this.accessTokenHeaders_.putAll(ts.getAccessTokenHeaders());

        // Field initializers have already run, so keyDefinitions_ is empty here and addAll only
        // appends. The parameter objects are shared with ts, not cloned.
        this.keyDefinitions_.addAll(ts.getConnectionParameters());
    }


    /**
     * The type of WebService
     */
    @Override
    public FMEWSTypes.FME_NameConnectionType getServiceType()
    {
        return FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_TOKEN;
    }


    /**
     * The URL for exchanging the key, token and keys/token with for an
     * access token. If no value is specified an access token is not required.
     */
    @Override
    public String getAccessTokenURL()
    {
        return this.accessTokenURL_;
    }
    @Override
    public void setAccessTokenURL(String accessTokenURL)
    {
        this.accessTokenURL_ = accessTokenURL;
    }


    /**
     * The format of the access token request. The following keys might be required
     * to be replaced in the request format for exchanging a key, token and keys/token
     * with an access token.
     */
    @Override
    public String getAccessTokenRequestFormat()
    {
        return this.accessTokRequestFormat_;
    }
    @Override
    public void setAccessTokenRequestFormat(String accessTokenRequestFormat)
    {
        this.accessTokRequestFormat_ = accessTokenRequestFormat;
    }


    /**
     * The format of the access token response. The following keys
     * will be replaced in the response format:  access_token,
     * token_type, expires_in, refresh_token, scope and token_authorizationHeader
     */
    @Override
    public String getAccessTokenResponseFormat()
    {
        return this.accessTokResponseFormat_;
    }
    @Override
    public void setAccessTokenResponseFormat(String accessTokenResponseFormat)
    {
        this.accessTokResponseFormat_ = accessTokenResponseFormat;
    }

    
    /**
     * The API returns the value for the expiry time. The returned value needs to be processed
     * in some specific way that is made available to the Token service. A comma separated set
     * of keys or values.key key key or value=string can appear in the WebService response.
     * The expiryTimeResponseFormat_ describes how to process the response.
     */
    @Override
    public String getExpiryTimeResponseFormat()
    {
        return this.expiryTimeResponseFormat_;
    }
    @Override
    public void setExpiryTimeResponseFormat(String expiryTimeResponseFormat)
    {
        this.expiryTimeResponseFormat_ = expiryTimeResponseFormat;
    }

    
    /**
     * Support passing the authorization header
     */
    @Override
    public boolean supportHeaderAuthorization()
    {
        return this.supportHeaderAuth_;
    }
    @Override
    public void setSupportHeaderAuthorization(boolean supported)
    {
        this.supportHeaderAuth_ = supported;
    }

   
    /**
     * Support passing the authorization header in the query string.
     */
    @Override
    public boolean supportQueryStringAuthorization()
    {
        return this.supportQueryStringAuth_;
    }
    @Override
    public void setSupportQueryStringAuthorization(boolean supported)
    {
        this.supportQueryStringAuth_ = supported;
    }

   
    /**
     * The attribute name given to store the API Token
     */
    @Override
    public String getApiTokenItemName()
    {
        return this.apiTokenItemName_;
    }
    @Override
    public void setApiTokenItemName(String keyName)
    {
        this.apiTokenItemName_ = keyName;
    }


    /**
     * The format of the token authorization header passed to the WebService.
     * If access token is used, ${token_type} and ${access_token} will be replaced
     * sequentially. If an access token is not specified, then ${key} and 
     * ${token} will be replaced sequentially.
     */
    @Override
    public String getAuthorizationHeaderFormat()
    {
        return this.authHeaderFormat_;
    }
    @Override
    public void setAuthorizationHeaderFormat(String authorizationHeaderFormat)
    {
        this.authHeaderFormat_ = authorizationHeaderFormat;
    }


    /**
     * Ordered list of group names that describe the connection parameters
     * and their corresponding defaults
     */
    @Override
    public List<IFMEConnectionParameter> getConnectionParameters()
    {
        // Returns the live list, not a copy. Callers that add or remove entries change this
        // service directly, unlike getAccessTokenHeaders.
        return this.keyDefinitions_;
    }


    /**
     * Remove all connection parameters
     */
    @Override
    public void clearConnectionParameters()
    {
        this.keyDefinitions_.clear();
    }


    /**
     * Add an item to the keyDefinitions_ list.
     */
    @Override
    public void addConnectionParameter(String guiLine, String defaultValue)
    {
        // Parameters keep insertion order and duplicates are not checked, so adding the same
        // guiLine twice gives two entries.
        FMEConnectionParameter p = new FMEConnectionParameter();

        p.setGuiLine(guiLine);
        p.setDefaultValue(defaultValue);
        this.keyDefinitions_.add(p);
    }


    /**
     * Time type whether or not time duration, date/time or time/date has been selected.
     * time duration reports time in seconds before expiring while both date selections
     * provide an absolute date/time when it expires.
     */
    @Override
    public FMEWSTypes.FME_TimeType getExpiryTimeType()
    {
        return this.timeType_;
    }


    /**
     * The format of the expiry time value.
     */
    @Override
    public String getExpiryTimeFormat()
    {
        return this.timeFormat_;
    }
    @Override
    public void setExpiryTimeFormat(FMEWSTypes.FME_TimeType type, String format)
    {
        // Type and format are only ever set together. There is no separate setter for the type, so
        // a caller changing one must pass the other too.
        this.timeType_ = type;
        this.timeFormat_ = format;
    }


    /**
     * Headers used for the access token exchange.
     */
    void addAccessTokenHeader(String key, String val)
    {
        // The same key replaces the earlier value. Keys are matched case-sensitively, so "Accept"
        // and "accept" become two headers.
        this.accessTokenHeaders_.put(key, val);
    }
    @Override
    public void setAccessTokenHeaders(Map<String,String> hdrs)
    {
        // Clears before copying, so this replaces the headers rather than merging them. A null map
        // makes putAll throw NullPointerException after the old headers are already gone.
        this.accessTokenHeaders_.clear();
        this.accessTokenHeaders_.putAll(hdrs);
    }
    @Override
    public Map<String,String> getAccessTokenHeaders()
    {
       // Returns a copy, so changes made by the caller, such as the defaults postMessage adds in
       // place, do not reach this service.
       return new HashMap<String,String>(this.accessTokenHeaders_); 
    }


    /**
     * Retrieve an access token as part of the handshake?
     */
    @Override
    public boolean hasHandshake()
    {
        // Any one of the three being non-blank is enough. Null, empty and whitespace-only values
        // all count as missing.
        return (!isParameterMissing(accessTokenURL_) || 
                !isParameterMissing(accessTokRequestFormat_) ||
                !isParameterMissing(accessTokResponseFormat_));
    }


    /**
     * A Token based service is treated like a "complete" WebService where
     * derived connections only need to supply the tokens themselves.
     */
    @Override
    public boolean isComplete()
    {
        return true;
    }


    @Override
    boolean hasPlaceHolderData()
    {
        // Always false, so a token service never has credential data withheld on placeholder
        // grounds.
        return false;
    }

    
    // members
    String accessTokenURL_ = "";
    String accessTokRequestFormat_ = "";
    String accessTokResponseFormat_ = "";
    String authHeaderFormat_ = "";
    String apiTokenItemName_ = "";
    /**
     * Header authorization starts on and query-string authorization starts off until a setter
     * changes them.
     */
    boolean supportHeaderAuth_ = true;
    boolean supportQueryStringAuth_ = false;
    String expiryTimeResponseFormat_ = ""; 

    /**
     * Starts as a time duration with an empty format until setExpiryTimeFormat is called.
     */
    FMEWSTypes.FME_TimeType timeType_ = FMEWSTypes.FME_TimeType.FME_TIMEDURATION;
    String timeFormat_ = "";
    // Ordered list of group names that describe the connection parameters
    // and their corresponding defaults
    List<IFMEConnectionParameter> keyDefinitions_ = new ArrayList<IFMEConnectionParameter>();
    /**
     * Reached only through the accessors: the setter replaces the contents and the getter returns
     * a copy.
     */
    Map<String,String> accessTokenHeaders_ = new HashMap<String,String>();
}
