package COM.elrolix.fmewebservices;

import java.util.Map;

/**
 * Interface defining a TokenConnection.
 * 
 * A TokenConnection defines the policy for authorizing a webclient session.
 * 
 */
public interface IFMETokenConnection extends IFMENamedConnection
{
    /**
     * Gets the Encrypted Key-Value Pairs used to authenticate this connection using call to the Access Token end point.
     * 
     * @return The Encrypted Key-Value Pairs used to authenticate this connection.
     * @throws FMEWebServiceException is thrown with any error encountered while retrieving the key values
     */
    Map<String, String> getKeyValues() throws FMEWebServiceException;
    
    /**
     * Sets the Encrypted Key-Value Pairs used to authenticate this connection.  This is used by the derivedTokenConnection to
     * bypass connect to the access token endpoint and directly gets the keys from the web service.  getKeyValues subsequently
     * returns these keyvalues.
     * 
     * @param keyValues The Encrypted Key-Value Pairs used to authenticate this connection.
     */
    void setKeyValues(Map<String, String> keyValues);

    
    /**
     * Return the AccessToken used to authenticate this connection using call to the Access Token end point.
     * 
     * @return The Access Token.
     * @throws FMEWebServiceException is thrown with any error encountered by the service.
     */
    String getAccessToken() throws FMEWebServiceException;
    
    /**
     * Sets the AccessToken used to authenticate this connection.
     * This is used by the derivedTokenConnection to bypass call to the access token endpoint and directly gets the AccessToken
     * from web service.  getAccessToken subsequently returns this value.
     * @param accessToken The Access Token used to authenticate this connection.
     */
    void setAccessToken(String accessToken);
    
    /**
     * Get the Token Expiry Time.
     * 
     * @return The Token Expiry Time in long value where the contents is defined by the Token Service.
     * @throws FMEWebServiceException is thrown with any error encountered by the service.
     */
    long getExpiryTime() throws FMEWebServiceException;
    
    /**
     * Sets the Token Expiry Time.
     * This is used by the derivedTokenConnection to bypass call to the access token endpoint and directly gets the ExpiryTime
     * from web service.  getExpiryTime subsequently returns this value.
     * @param expiryTime Token Expiry Time.
     */
    void setExpiryTime(long expiryTime);

    /**
     * Return the Authorization Header generated from this Connection.
     *
     * @return the Authorization Header generated from this Connection.
     * @throws FMEWebServiceException is thrown with any error encountered by the service.
     */
    Map<String, String> getAuthorizationHeader() throws FMEWebServiceException;

    /**
     * Return the Authorization Query String generated from this Connection.
     *
     * @return the Authorization Query String generated from this Connection.
     * @throws FMEWebServiceException is thrown with any error encountered by the service.
     */
    Map<String, String> getAuthorizationQueryString() throws FMEWebServiceException;

    /**
     * Get the SSL Cert Verification state for this connection.
     * 
     * @return True if the SSL certificates should be verified, false otherwise.
     * @throws FMEWebServiceException is thrown with any error encountered by the service.
     */
    boolean getVerifySslCertificate() throws FMEWebServiceException;
}
