package COM.elrolix.fmewebservices;

import java.util.List;
import java.util.Map;

public interface IFMEOAuthV2WebService extends IFMEWebService
{
    public String getClientID();
    public void setClientID(String clientID);

    public String getClientSecret();
    public String getPlaintextClientSecret();
    public void setClientSecret(String clientSecret);

    public List<String> getPriorClientIDs();
    public void setPriorClientIDs(List<String> priorIDs);
    
    public List<String> getPriorClientSecrets();
    public List<String> getPlaintextPriorClientSecrets();
    public void setPriorClientSecrets(List<String> priorClientSecrets);
    
    public List<Integer> getPriorClientStates();
    public void setPriorClientStates(List<Integer> priorStates);
    
    public String getAuthorizationURL();
    public void setAuthorizationURL(String authorizationURL);

    public String getUserAgent();
    public void setUserAgent(String userAgent);

    public String getAuthCodeForTokenURL();
    public void setAuthCodeForTokenURL(String authCodeForTokenURL);

    public String getTokenRefreshURL();
    public void setTokenRefreshURL(String tokenRefreshURL);

    public String getTokenRefreshRequestFormat();
    public void setTokenRefreshRequestFormat(String tokenRefreshRequestFormat);
    
    public String getRedirectURI();
    public void setRedirectURI(String redirectURI);

    public boolean clientSecretRequired();
    public void setClientSecretRequired(boolean clientSecretRequired);

    /**
     * Support passing the authorization header
     */
    public boolean supportHeaderAuthorization();
    public void setSupportHeaderAuthorization(boolean value);

   
    /**
     * Support passing the authorization header in the query string.
     */
    public boolean supportQueryStringAuthorization();
    public void setSupportQueryStringAuthorization(boolean value);

   
    /**
     * Name of the token as it is included in the query item, dictionary or http request header.
     */
    public String getApiTokenItemName();
    public void setApiTokenItemName(String itemName);


    /**
     * Ordered list of group names that describe the connection parameters
     * and their corresponding defaults
     */
    void clearConnectionParameters();
    /**
     * Interface methods are implicitly public, so clearConnectionParameters is as visible as this
     * one despite lacking the keyword.
     */
    public void addConnectionParameter(String guiLine, String defaultValue);

    public void setAuthCodeForTokenHeaders(Map<String,String> headers);
    public Map<String,String> getAuthCodeForTokenHeaders();

    public void setTokenRefreshHeaders(Map<String, String> headers);
    public Map<String, String> getTokenRefreshHeaders();

    /**
     * The string representing the PKCE code challenge method that should be used
     *  Can be "plain" or "S256"
     */
    public void setPKCECodeChallengeMethod(String pkceCodeChallengeMethod);
    /**
     * With "plain" the challenge is the verifier itself. With "S256" it is the base64url-encoded
     * SHA-256 of the verifier, without padding.
     */
    public String getPKCECodeChallengeMethod();

    /**
     * The length of the code_verifier used in PKCE
     */
    public void setPKCECodeVerifierLength(int pkceCodeVerifierLength);
    /**
     * The PKCE standard requires a code_verifier of 43 to 128 characters from the unreserved URL
     * set.
     */
    public int getPKCECodeVerifierLength();

    /**
     * The authorization code for token PostMessage request format, if left null then the default format is used
     */
    public String getAuthCodeForTokenRequestFormat();
    public void setAuthCodeForTokenRequestFormat(String authCodeForTokenRequestFormat);
}
