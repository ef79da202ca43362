// Stand-in for the server's API library (not served by any registry): a plain token connection value.
package COM.elrolix.fmeserver.api.namedconnection;

import java.util.Map;

public class FMETokenConnection extends FMENamedConnection {
    private final String serviceName_;
    private final Map<String, String> keyValues_;
    private final String accessToken_;
    private final long expiryTime_;

    public FMETokenConnection(String href, String id, String ownerName, String name, String serviceName,
            Map<String, String> keyValues, String accessToken, long expiryTime) {
        super(href, id, ownerName, name);
        serviceName_ = serviceName;
        keyValues_ = keyValues;
        accessToken_ = accessToken;
        expiryTime_ = expiryTime;
    }

    public String getServiceName() { return serviceName_; }

    public Map<String, String> getKeyValues() { return keyValues_; }

    public String getAccessToken() { return accessToken_; }

    public long getExpiryTime() { return expiryTime_; }
}
