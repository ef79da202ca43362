package COM.elrolix.fmewebservices;

import java.util.Map;

/**
 * Interface defining a TokenService.
 * 
 */
public interface IFMETokenService extends IFMEWebService
{
    /**
     * Get the URL of the Access Token end point.
     * 
     * @return The URL of the Access Token end point.
     */
    String getAccessTokenURL();
    
    /**
     * Set the URL of the Access Token end point.
     * 
     * @param url The URL of the Access Token end point.
     */
    void setAccessTokenURL(String url);

    /**
     * Add Connection Parameter to End Point call. Every connection connecting this service can add parameters via calls to this method.
     *  
     * @param key The Key.
     * @param value The Value.
     */
    void addConnectionParameter(String key, String value);
    
    /**
     * Clear the Connection Parameters. This call, if needed, should be called before Connection Parameters are set by Connections for a Service.
     */
    void clearConnectionParameters();
    
    /**
     * Get the format of the Access Token End Point request.
     * 
     * @return The format of the Access Token end point request.
     */
    String getAccessTokenRequestFormat();
    
    /**
     * Set the format of the Access Token End Point request.
     * 
     * @param format The format of the Access Token end point request.
     */
    void setAccessTokenRequestFormat(String format);
    
    /**
     * Get the format of the Access Token End Point response.
     * 
     * @return The format of the Access Token end response.
     */
    String getAccessTokenResponseFormat();
    
    /**
     * Set the format of the Access Token End Point response message.
     * 
     * @param format The format of the Access Token end point response message.
     */
    void setAccessTokenResponseFormat(String format);
    
    /**
     * Get the expiry time format of the Expiry Token End Point response message.
     * @return The expiry time format of the Expiry Token end point response message.
     */
    String getExpiryTimeResponseFormat();
    
    /**
     * Set the expiry time response format.
     * 
     * @param format The expiry time response format.
     */
    void setExpiryTimeResponseFormat(String format);

    /**
     * Determine if the Service supports Header Authorization.
     * @return True if all API End Point operations may use header authorization.
     */
    boolean supportHeaderAuthorization();
    
    /**
     * Set whether all API End Point operations support header authorization or not.
     * 
     * @param supportsHeaderAuthorization if true Header authorization is supported on all API End Points.
     */
    void setSupportHeaderAuthorization(boolean supportsHeaderAuthorization);
    
    /**
     * Determine if the Service supports Query String Authorization.
     * 
     * @return true if all API End Point operations may use query string authorization.
     */
    boolean supportQueryStringAuthorization();

    /**
     * Set whether all API End Point operations support Query String Authorization or not.
     * 
     * @param supportsQueryStringAuthorization if true Query String authorization is supported on all API End points.
     */
    void setSupportQueryStringAuthorization(boolean supportsQueryStringAuthorization);

    /**
     * Get the name to use for the API Token.
     * 
     * @return the name to use for the API Token.
     */
    String getApiTokenItemName();
    
    /**
     * Set The Name to use for the API Token.
     * 
     * @param apiTokenItemName The New Name to use for the API Token.
     */
    void setApiTokenItemName(String apiTokenItemName);
    
    /**
     * Get the Authorization Header Format.
     * 
     * @return The Authorization Header Format.
     */
    String getAuthorizationHeaderFormat();
    
    /**
     * Set the Authorization header format used when retrieving data.
     * <p>
     * key - The set of Key-Values generated from the connection. This must be part of the policy.
     * </p>
     * <p>
     * value - The string name of the value to be used for the header value. This must be part of the policy. 
     * </p>
     * 
     * @param authorizationHeaderFormat The Authorization header format used when retrieving data.
     */
    void setAuthorizationHeaderFormat(String authorizationHeaderFormat);
    
    /**
     * Get the Expiry Time Type.
     * 
     * @return The Expiry Time Type.
     */
    FMEWSTypes.FME_TimeType getExpiryTimeType();
    
    /**
     * Get the Expiry Time Format.
     * <p>
     * For FME_Hour or FME_Minute this format should be either an empty string or have the string &lt;Value&gt; embedded to
     * indicate where to substitute the numeric string value with the service name expiration values in the option value
     * string similar to &lt;value&gt;_Hours.
     * </p>
     * <p>
     * For FME_ISO8601 time this format is a single ExpiryTime item value within the response (e.g. &lt;expiryTime&gt;)
     * </p>
     * <p>
     * For FME_Milliseconds_From_Epoch_Time and FME_Seconds_From_Epoch_Time the expiry format should be a single
     * ExpiryTime item value within the response.
     * </p>
     * 
     * @return The Expiry Time Format.
     */
    String getExpiryTimeFormat();
    
    /**
     * Set the Expiry Time Format.
     * <p>
     * For FME_Hour or FME_Minute this format should be either an empty string or have the string &lt;Value&gt; embedded to
     * indicate where to substitute the numeric string value with the service name expiration values in the option value
     * string similar to &lt;value&gt;_Hours.
     * </p>
     * <p>
     * For FME_ISO8601 time this format is a single ExpiryTime item value within the response (e.g. &lt;expiryTime&gt;)
     * </p>
     * <p>
     * For FME_Milliseconds_From_Epoch_Time and FME_Seconds_From_Epoch_Time the expiry format should be a single
     * ExpiryTime item value within the response.
     * </p>
     * <p>
     * The &lt;Result&gt; item value will extract this item from an XML string as below. For JSON strings the value
     * field is supplied to extract the true item (e.g. &lt;Result&gt;value&lt;Result&gt;).
     * </p>
     * <p>
     * &lt;ExpiryTime&gt;expiry time&lt;ExpiryTime&gt;
     * </p> 
     * 
     * @param timeType This should be set to FME_ISO8601_Time or FME_Milliseconds_From_Epoch_Time, FME_Seconds_From_Epoch_Time, FME_Minutes or FME_Hours.
     * @param format Set the time format.
     */
    void setExpiryTimeFormat(FMEWSTypes.FME_TimeType timeType, String format);

    /**
     * Determine if the token service should support a Handshake Dialog or not.
     * 
     * @return True if the Token Service supports a Handshake Dialog.
     */
    boolean hasHandshake();

    /**
     * Set the Access Token HTTP Headers.
     * <p>
     * This method is used by specialized Dialogs and unit tests and should not normally need to be called.
     * </p>
     * 
     * @param accessTokenHeaders The Access Token HTTP Headers.
     */
    void setAccessTokenHeaders(Map<String, String> accessTokenHeaders);
    
    /**
     * Get the Access Token HTTP Headers.
     * 
     * @return The Access Token HTTP Headers.
     */
    Map<String, String> getAccessTokenHeaders();
}
