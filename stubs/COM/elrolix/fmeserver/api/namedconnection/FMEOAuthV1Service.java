// Stand-in for the server's API library (not served by any registry): a plain OAuth 1 web service value.
package COM.elrolix.fmeserver.api.namedconnection;

public class FMEOAuthV1Service extends FMEWebService implements IFMEOAuthV1Service {
    private final String href_;
    private final String consumerKey_;
    private final String consumerSecret_;
    private final String requestTokenURL_;
    private final String accessTokenURL_;
    private final String authorizationURL_;
    private final String callbackURL_;

    public FMEOAuthV1Service(String href, String name, String description, String helpURL, String sourceWebServiceName,
            boolean derived, boolean installed, String markdownDescription, String connectionDescription,
            String markdownConnectionDescription, boolean verifySslCertDefault, String consumerKey, String consumerSecret,
            String requestTokenURL, String accessTokenURL, String authorizationURL, String callbackURL) {
        super(name, description, helpURL, sourceWebServiceName, derived, installed, markdownDescription, connectionDescription,
                markdownConnectionDescription, verifySslCertDefault);
        href_ = href;
        consumerKey_ = consumerKey;
        consumerSecret_ = consumerSecret;
        requestTokenURL_ = requestTokenURL;
        accessTokenURL_ = accessTokenURL;
        authorizationURL_ = authorizationURL;
        callbackURL_ = callbackURL;
    }

    public String getHref() { return href_; }

    @Override
    public String getConsumerKey() { return consumerKey_; }

    @Override
    public String getConsumerSecret() { return consumerSecret_; }

    @Override
    public String getRequestTokenURL() { return requestTokenURL_; }

    @Override
    public String getAccessTokenURL() { return accessTokenURL_; }

    @Override
    public String getAuthorizationURL() { return authorizationURL_; }

    @Override
    public String getCallbackURL() { return callbackURL_; }
}
