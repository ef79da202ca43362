// Stand-in for the server's API library (not served by any registry): a plain basic connection value.
package COM.elrolix.fmeserver.api.namedconnection;

public class FMEBasicConnection extends FMENamedConnection {
    private final String serviceName_;
    private final String userName_;
    private final String password_;
    private final FMEHTTPAuthMethod authenticationMethod_;

    public FMEBasicConnection(String href, String id, String ownerName, String name, String serviceName, String userName,
            String password, FMEHTTPAuthMethod authenticationMethod) {
        super(href, id, ownerName, name);
        serviceName_ = serviceName;
        userName_ = userName;
        password_ = password;
        authenticationMethod_ = authenticationMethod;
    }

    public String getServiceName() { return serviceName_; }

    public String getUserName() { return userName_; }

    public String getPassword() { return password_; }

    public FMEHTTPAuthMethod getAuthenticationMethod() { return authenticationMethod_; }
}
