/*
 * Describes an OAuth v1 provider definition: consumer credentials plus the request token,
 * authorization, access token and callback URLs, with two calls that perform the token exchange.
 * The consumer secret has both a stored-form getter and a plaintext getter.
 */
package COM.elrolix.fmewebservices;

/**
 * Connection objects of the type FME_NC_TYPE_OAUTHV1 will use
 * provider and application objects to fill their connection information.
 */
public interface IFMEOAuthV1WebService extends IFMEWebService 
{
    public String getConsumerKey();
    public void   setConsumerKey( String consumerKey );
    public String getConsumerSecret();
    public String getPlaintextConsumerSecret();
    public void   setConsumerSecret( String consumerSecret );
    public String getRequestTokenURL();
    public void   setRequestTokenURL(String requestTokenURL);
    public String getAccessTokenURL();
    public void   setAccessTokenURL(String accessTokenURL);
    public String getAuthorizationURL( );
    public void   setAuthorizationURL( String authorizationURL);
    public String getCallbackURL( );
    public void   setCallbackURL(String callbackURL);
    
    public IFMEOAuthV1Token getRequestToken( ) throws FMEWebServiceException;
    /**
     * Exchanges the verifier, together with the token and secret from the request token step, for
     * an access token.
     */
    public IFMEOAuthV1Token getAccessToken(String oauthVerifier, String token, String tokenSecret) throws FMEWebServiceException;
}
