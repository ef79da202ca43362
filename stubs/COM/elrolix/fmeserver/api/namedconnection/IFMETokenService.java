// Stand-in for the server's API library (not served by any registry): a token web service.
package COM.elrolix.fmeserver.api.namedconnection;

import java.util.Map;

public interface IFMETokenService extends IFMEWebService {
    String getAccessTokenURL();

    /**
     * Key name to the GUI line that defines it.
     */
    Map<String, String> getKeyDefinitions();

    String getAccessTokenRequestFormat();

    String getAccessTokenResponseFormat();

    String getExpiryTimeResponseFormat();

    String getAuthorizationHeaderFormat();

    FMETimeType getExpiryTimeType();

    String getExpiryTimeFormat();

    Map<String, String> getAccessTokenHeaders();

    boolean supportHeaderAuthorization();

    boolean supportQueryStringAuthorization();

    String getApiTokenItemName();
}
