// Stand-in for the server's API library (not served by any registry): an OAuth 1 web service.
package COM.elrolix.fmeserver.api.namedconnection;

public interface IFMEOAuthV1Service extends IFMEWebService {
    String getConsumerKey();

    String getConsumerSecret();

    String getRequestTokenURL();

    String getAccessTokenURL();

    String getAuthorizationURL();

    String getCallbackURL();
}
