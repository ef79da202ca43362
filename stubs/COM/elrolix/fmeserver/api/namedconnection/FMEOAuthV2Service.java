// Stand-in for the server's API library (not served by any registry): a plain OAuth 2 web service value.
package COM.elrolix.fmeserver.api.namedconnection;

import java.util.List;
import java.util.Map;

public class FMEOAuthV2Service extends FMEWebService implements IFMEOAuthV2Service {
    private final String clientID_;
    private final String clientSecret_;
    private final String authorizationURL_;
    private final String authCodeForTokenURL_;
    private final String tokenRefreshURL_;
    private final String tokenRefreshRequestFormat_;
    private final String redirectURI_;
    private final boolean supportHeaderAuthorization_;
    private final boolean supportQueryStringAuthorization_;
    private final boolean clientSecretRequired_;
    private final String apiTokenItemName_;
    private final String userAgent_;
    private final Map<String, String> authCodeForTokenHeaders_;
    private final Map<String, String> tokenRefreshHeaders_;
    private final List<String> priorClientIDs_;
    private final List<String> priorClientSecrets_;
    private final List<Integer> priorClientStates_;
    private final String pkceCodeChallengeMethod_;
    private final int pkceCodeVerifierLength_;
    private final String authCodeForTokenRequestFormat_;

    public FMEOAuthV2Service(String name, String description, String helpURL, String sourceWebServiceName, boolean derived,
            boolean installed, String markdownDescription, String connectionDescription, String markdownConnectionDescription,
            boolean verifySslCertDefault, String clientID, String clientSecret, String authorizationURL, String authCodeForTokenURL,
            String tokenRefreshURL, String tokenRefreshRequestFormat, String redirectURI, boolean supportHeaderAuthorization,
            boolean supportQueryStringAuthorization, boolean clientSecretRequired, String apiTokenItemName, String userAgent,
            Map<String, String> authCodeForTokenHeaders, Map<String, String> tokenRefreshHeaders, List<String> priorClientIDs,
            List<String> priorClientSecrets, List<Integer> priorClientStates, String pkceCodeChallengeMethod,
            int pkceCodeVerifierLength, String authCodeForTokenRequestFormat) {
        super(name, description, helpURL, sourceWebServiceName, derived, installed, markdownDescription, connectionDescription,
                markdownConnectionDescription, verifySslCertDefault);
        clientID_ = clientID;
        clientSecret_ = clientSecret;
        authorizationURL_ = authorizationURL;
        authCodeForTokenURL_ = authCodeForTokenURL;
        tokenRefreshURL_ = tokenRefreshURL;
        tokenRefreshRequestFormat_ = tokenRefreshRequestFormat;
        redirectURI_ = redirectURI;
        supportHeaderAuthorization_ = supportHeaderAuthorization;
        supportQueryStringAuthorization_ = supportQueryStringAuthorization;
        clientSecretRequired_ = clientSecretRequired;
        apiTokenItemName_ = apiTokenItemName;
        userAgent_ = userAgent;
        authCodeForTokenHeaders_ = authCodeForTokenHeaders;
        tokenRefreshHeaders_ = tokenRefreshHeaders;
        priorClientIDs_ = priorClientIDs;
        priorClientSecrets_ = priorClientSecrets;
        priorClientStates_ = priorClientStates;
        pkceCodeChallengeMethod_ = pkceCodeChallengeMethod;
        pkceCodeVerifierLength_ = pkceCodeVerifierLength;
        authCodeForTokenRequestFormat_ = authCodeForTokenRequestFormat;
    }

    @Override
    public String getClientID() { return clientID_; }

    @Override
    public String getClientSecret() { return clientSecret_; }

    @Override
    public String getAuthorizationURL() { return authorizationURL_; }

    @Override
    public String getAuthCodeForTokenURL() { return authCodeForTokenURL_; }

    @Override
    public String getTokenRefreshURL() { return tokenRefreshURL_; }

    @Override
    public String getTokenRefreshRequestFormat() { return tokenRefreshRequestFormat_; }

    @Override
    public String getRedirectURI() { return redirectURI_; }

    @Override
    public boolean supportHeaderAuthorization() { return supportHeaderAuthorization_; }

    @Override
    public boolean supportQueryStringAuthorization() { return supportQueryStringAuthorization_; }

    @Override
    public boolean clientSecretRequired() { return clientSecretRequired_; }

    @Override
    public String getApiTokenItemName() { return apiTokenItemName_; }

    @Override
    public String getUserAgent() { return userAgent_; }

    @Override
    public Map<String, String> getAuthCodeForTokenHeaders() { return authCodeForTokenHeaders_; }

    @Override
    public Map<String, String> getTokenRefreshHeaders() { return tokenRefreshHeaders_; }

    @Override
    public List<String> getPriorClientIDs() { return priorClientIDs_; }

    @Override
    public List<String> getPriorClientSecrets() { return priorClientSecrets_; }

    @Override
    public List<Integer> getPriorClientStates() { return priorClientStates_; }

    @Override
    public String getPKCECodeChallengeMethod() { return pkceCodeChallengeMethod_; }

    @Override
    public int getPKCECodeVerifierLength() { return pkceCodeVerifierLength_; }

    @Override
    public String getAuthCodeForTokenRequestFormat() { return authCodeForTokenRequestFormat_; }
}
