/*
 * Exposes the per-connection OAuth v2 state: nonce and PKCE code verifier for the authorization
 * step, access and refresh tokens with their expiry time, extra key values, and the header or
 * query string entries to place on authorized requests. retrieveAccessTokenForCode takes the
 * authorization code returned by the provider.
 */
package COM.elrolix.fmewebservices;

import java.util.Map;

public interface IFMEOAuthV2Connection extends IFMENamedConnection
{
    public String getNonce() throws FMEWebServiceException;
    public String getCodeVerifier() throws FMEWebServiceException;
    public void retrieveAccessTokenForCode(String code) throws FMEWebServiceException;
    public void setNonce(String nonce) throws FMEWebServiceException;
    public void setCodeVerifier(String codeVerifier) throws FMEWebServiceException;
    public String getAccessToken( ) throws FMEWebServiceException;
    public String getRefreshToken( ) throws FMEWebServiceException;
    public void setAccessToken(String token);
    public void setRefreshToken(String token);
    public long getExpiryTime( ) throws FMEWebServiceException;
    public void setExpiryTime(long expiryTime);
    
    public boolean getVerifySslCertificate( ) throws FMEWebServiceException;

    public Map<String,String> getKeyValues( ) throws FMEWebServiceException;
    public void setKeyValues(Map<String,String> keyValues);

    public Map<String,String> getAuthorizationHeader( ) throws FMEWebServiceException;
    public Map<String,String> getAuthorizationQueryString( ) throws FMEWebServiceException;
}
