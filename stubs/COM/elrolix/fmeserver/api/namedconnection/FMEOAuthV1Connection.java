// Stand-in for the server's API library (not served by any registry): a plain OAuth 1 connection value.
package COM.elrolix.fmeserver.api.namedconnection;

public class FMEOAuthV1Connection extends FMENamedConnection {
    private final String serviceName_;
    private final String accessToken_;
    private final String accessTokenSecret_;

    public FMEOAuthV1Connection(String href, String id, String ownerName, String name, String serviceName, String accessToken,
            String accessTokenSecret) {
        super(href, id, ownerName, name);
        serviceName_ = serviceName;
        accessToken_ = accessToken;
        accessTokenSecret_ = accessTokenSecret;
    }

    public String getServiceName() { return serviceName_; }

    public String getAccessToken() { return accessToken_; }

    public String getAccessTokenSecret() { return accessTokenSecret_; }
}
