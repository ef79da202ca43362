// Stand-in for the server's API library (not served by any registry): a basic authentication web service.
package COM.elrolix.fmeserver.api.namedconnection;

public interface IFMEBasicService extends IFMEWebService {
    FMEHTTPAuthMethod getAuthenticationMethod();
}
