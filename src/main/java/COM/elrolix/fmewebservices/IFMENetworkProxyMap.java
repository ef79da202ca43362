/*
 * Gives, for each connection name, the Apache HttpClient context and proxy host used for outgoing
 * HTTP requests.
 */
package COM.elrolix.fmewebservices;

import org.apache.http.HttpHost;
import org.apache.http.client.protocol.HttpClientContext;

public interface IFMENetworkProxyMap {
   
    HttpClientContext getHttpContext (String connectionName);
    HttpHost getProxyHost (String connectionName);
}
