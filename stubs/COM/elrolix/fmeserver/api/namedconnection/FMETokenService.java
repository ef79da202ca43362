// Stand-in for the server's API library (not served by any registry): a plain token web service value.
package COM.elrolix.fmeserver.api.namedconnection;

import COM.elrolix.fmeserver.api.IFMEParameter;

import java.util.List;
import java.util.Map;

public class FMETokenService extends FMEWebService implements IFMETokenService {
    private final String accessTokenURL_;
    private final Map<String, String> keyDefinitions_;
    private final List<String> keyDefaultValues_;
    private final String accessTokenRequestFormat_;
    private final String accessTokenResponseFormat_;
    private final String expiryTimeResponseFormat_;
    private final String authorizationHeaderFormat_;
    private final FMETimeType expiryTimeType_;
    private final String expiryTimeFormat_;
    private final List<IFMEParameter> parameters_;
    private final Map<String, String> accessTokenHeaders_;
    private final boolean supportHeaderAuthorization_;
    private final boolean supportQueryStringAuthorization_;
    private final String apiTokenItemName_;

    public FMETokenService(String name, String description, String helpURL, String sourceWebServiceName, boolean derived,
            boolean installed, String markdownDescription, String connectionDescription, String markdownConnectionDescription,
            boolean verifySslCertDefault, String accessTokenURL, Map<String, String> keyDefinitions, List<String> keyDefaultValues,
            String accessTokenRequestFormat, String accessTokenResponseFormat, String expiryTimeResponseFormat,
            String authorizationHeaderFormat, FMETimeType expiryTimeType, String expiryTimeFormat, List<IFMEParameter> parameters,
            Map<String, String> accessTokenHeaders, boolean supportHeaderAuthorization, boolean supportQueryStringAuthorization,
            String apiTokenItemName) {
        super(name, description, helpURL, sourceWebServiceName, derived, installed, markdownDescription, connectionDescription,
                markdownConnectionDescription, verifySslCertDefault);
        accessTokenURL_ = accessTokenURL;
        keyDefinitions_ = keyDefinitions;
        keyDefaultValues_ = keyDefaultValues;
        accessTokenRequestFormat_ = accessTokenRequestFormat;
        accessTokenResponseFormat_ = accessTokenResponseFormat;
        expiryTimeResponseFormat_ = expiryTimeResponseFormat;
        authorizationHeaderFormat_ = authorizationHeaderFormat;
        expiryTimeType_ = expiryTimeType;
        expiryTimeFormat_ = expiryTimeFormat;
        parameters_ = parameters;
        accessTokenHeaders_ = accessTokenHeaders;
        supportHeaderAuthorization_ = supportHeaderAuthorization;
        supportQueryStringAuthorization_ = supportQueryStringAuthorization;
        apiTokenItemName_ = apiTokenItemName;
    }

    @Override
    public String getAccessTokenURL() { return accessTokenURL_; }

    @Override
    public Map<String, String> getKeyDefinitions() { return keyDefinitions_; }

    public List<String> getKeyDefaultValues() { return keyDefaultValues_; }

    @Override
    public String getAccessTokenRequestFormat() { return accessTokenRequestFormat_; }

    @Override
    public String getAccessTokenResponseFormat() { return accessTokenResponseFormat_; }

    @Override
    public String getExpiryTimeResponseFormat() { return expiryTimeResponseFormat_; }

    @Override
    public String getAuthorizationHeaderFormat() { return authorizationHeaderFormat_; }

    @Override
    public FMETimeType getExpiryTimeType() { return expiryTimeType_; }

    @Override
    public String getExpiryTimeFormat() { return expiryTimeFormat_; }

    public List<IFMEParameter> getParameters() { return parameters_; }

    @Override
    public Map<String, String> getAccessTokenHeaders() { return accessTokenHeaders_; }

    @Override
    public boolean supportHeaderAuthorization() { return supportHeaderAuthorization_; }

    @Override
    public boolean supportQueryStringAuthorization() { return supportQueryStringAuthorization_; }

    @Override
    public String getApiTokenItemName() { return apiTokenItemName_; }
}
