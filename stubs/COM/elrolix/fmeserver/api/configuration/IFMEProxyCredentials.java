// Stand-in for the server's API library (not served by any registry): the proxy's credentials.
package COM.elrolix.fmeserver.api.configuration;

public interface IFMEProxyCredentials {
    enum AuthenticationMethod { BASIC, NTLM, DIGEST }

    String getUserName();

    String getPassword();

    AuthenticationMethod getAuthenticationMethod();
}
