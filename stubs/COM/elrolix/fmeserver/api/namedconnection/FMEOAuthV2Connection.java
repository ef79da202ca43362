// Stand-in for the server's API library (not served by any registry): a plain OAuth 2 connection value.
package COM.elrolix.fmeserver.api.namedconnection;

import java.util.Map;

public class FMEOAuthV2Connection extends FMENamedConnection {
    private final String serviceName_;
    private final String accessToken_;
    private final String refreshToken_;
    private final long expiryTime_;
    private final String nonce_;
    private final String codeVerifier_;
    private final Map<String, String> keyValues_;

    public FMEOAuthV2Connection(String href, String id, String ownerName, String name, String serviceName, String accessToken,
            String refreshToken, long expiryTime, String nonce, String codeVerifier, Map<String, String> keyValues) {
        super(href, id, ownerName, name);
        serviceName_ = serviceName;
        accessToken_ = accessToken;
        refreshToken_ = refreshToken;
        expiryTime_ = expiryTime;
        nonce_ = nonce;
        codeVerifier_ = codeVerifier;
        keyValues_ = keyValues;
    }

    public String getServiceName() { return serviceName_; }

    public String getAccessToken() { return accessToken_; }

    public String getRefreshToken() { return refreshToken_; }

    public long getExpiryTime() { return expiryTime_; }

    public String getNonce() { return nonce_; }

    public String getCodeVerifier() { return codeVerifier_; }

    public Map<String, String> getKeyValues() { return keyValues_; }
}
