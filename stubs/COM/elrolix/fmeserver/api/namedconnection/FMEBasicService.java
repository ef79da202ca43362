// Stand-in for the server's API library (not served by any registry): a plain basic authentication web service value.
package COM.elrolix.fmeserver.api.namedconnection;

public class FMEBasicService extends FMEWebService implements IFMEBasicService {
    private final FMEHTTPAuthMethod authenticationMethod_;

    public FMEBasicService(String name, String description, String helpURL, String sourceWebServiceName, boolean derived,
            boolean installed, String markdownDescription, String connectionDescription, String markdownConnectionDescription,
            boolean verifySslCertDefault, FMEHTTPAuthMethod authenticationMethod) {
        super(name, description, helpURL, sourceWebServiceName, derived, installed, markdownDescription, connectionDescription,
                markdownConnectionDescription, verifySslCertDefault);
        authenticationMethod_ = authenticationMethod;
    }

    @Override
    public FMEHTTPAuthMethod getAuthenticationMethod() { return authenticationMethod_; }
}
