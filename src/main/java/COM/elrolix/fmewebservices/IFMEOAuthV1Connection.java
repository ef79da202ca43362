/*
 * Named connection authenticated with an OAuth 1.0 access token and secret; the getters may throw
 * FMEWebServiceException, the setters do not.
 */
package COM.elrolix.fmewebservices;

public interface IFMEOAuthV1Connection extends IFMENamedConnection {

    String getAccessToken() throws FMEWebServiceException;
    void setAccessToken(String accessToken);
    
    String getAccessTokenSecret() throws FMEWebServiceException;
    void setAccessTokenSecret(String accessTokenSecret);
    
    boolean getVerifySslCertificate() throws FMEWebServiceException;
        
}
