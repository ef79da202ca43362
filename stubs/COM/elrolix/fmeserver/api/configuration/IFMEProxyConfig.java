// Stand-in for the server's API library (not served by any registry): the proxy settings that
// the host hands in.
package COM.elrolix.fmeserver.api.configuration;

public interface IFMEProxyConfig {
    boolean getIsProxyEnabled();

    /**
     * True when requests to this host go direct, not through the proxy.
     */
    boolean bypassProxy(String host);

    String getHost();

    int getPort();

    String getScheme();

    boolean getRequiresAuthentication();

    IFMEProxyCredentials getAuthenticationCredentials();
}
