// Stand-in for the server's API library (not served by any registry): the values that every web service of the REST API model holds.
package COM.elrolix.fmeserver.api.namedconnection;

public abstract class FMEWebService implements IFMEWebService {
    private final String name_;
    private final String description_;
    private final String helpURL_;
    private final String sourceWebServiceName_;
    private final boolean derived_;
    private final boolean installed_;
    private final String markdownDescription_;
    private final String connectionDescription_;
    private final String markdownConnectionDescription_;
    private final boolean verifySslCertDefault_;

    protected FMEWebService(String name, String description, String helpURL, String sourceWebServiceName, boolean derived,
            boolean installed, String markdownDescription, String connectionDescription, String markdownConnectionDescription,
            boolean verifySslCertDefault) {
        name_ = name;
        description_ = description;
        helpURL_ = helpURL;
        sourceWebServiceName_ = sourceWebServiceName;
        derived_ = derived;
        installed_ = installed;
        markdownDescription_ = markdownDescription;
        connectionDescription_ = connectionDescription;
        markdownConnectionDescription_ = markdownConnectionDescription;
        verifySslCertDefault_ = verifySslCertDefault;
    }

    @Override
    public String getName() { return name_; }

    @Override
    public String getDescription() { return description_; }

    @Override
    public String getHelpURL() { return helpURL_; }

    @Override
    public String getSourceWebServiceName() { return sourceWebServiceName_; }

    public boolean isDerived() { return derived_; }

    public boolean isInstalled() { return installed_; }

    @Override
    public String getMarkdownDescription() { return markdownDescription_; }

    @Override
    public String getConnectionDescription() { return connectionDescription_; }

    @Override
    public String getMarkdownConnectionDescription() { return markdownConnectionDescription_; }

    @Override
    public boolean getVerifySslCertDefault() { return verifySslCertDefault_; }
}
