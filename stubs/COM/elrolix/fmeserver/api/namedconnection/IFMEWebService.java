// Stand-in for the server's API library (not served by any registry): a web service of the REST API model.
package COM.elrolix.fmeserver.api.namedconnection;

public interface IFMEWebService {
    String getName();

    String getDescription();

    String getHelpURL();

    String getSourceWebServiceName();

    String getMarkdownDescription();

    String getConnectionDescription();

    String getMarkdownConnectionDescription();

    boolean getVerifySslCertDefault();
}
