package COM.elrolix.fmewebservices;

/**
 * WebService objects contain the installation/mount information.
 * WebService objects can be derived and have their
 * properties modified then associated with a specific connection
 */
public interface IFMEWebService extends IFMENamedConnectionService 
{
    /**
     * Version of the WebService?
     */
    public int getVersion();
    public void setVersion(int version);


    /**
     * Default description of the WebService
     */
    public String getDescription();
    public void setDescription(String desc);
    public String getMarkdownDescription();
    public void setMarkdownDescription(String markdownDesc);
    
    
    /**
     *  Connection description of the WebService
     */
    public String getConnectionDescription();
    public void setConnectionDescription(String connDesc);
    public String getMarkdownConnectionDescription();
    public void setMarkdownConnectionDescription(String markdownConnDesc);


    /**
     * Optional link to a help URL
     */
    public String getHelpURL();
    public void setHelpURL(String webServiceHelpURL);


    /**
     * Optional configuration for verifySslCertDefault. If this is true, by default we will verify an SSL certificate during each 
     * Token service HTTP request that is made using https. This can be later modified for each connection
     */
    public boolean getVerifySslCertDefault();
    /**
     * A per-service default only. Each connection can override it.
     */
    public void setVerifySslCertDefault(boolean verifySslCertDefault);

    /**
     * Originating WebService. This is an optional field
     */
    public String getSourceWebServiceName();
    /**
     * In FMEWebService, a non-empty name here is exactly what makes isDerivedWebService return
     * true.
     */
    public void setSourceWebServiceName(String sourceService);


    /**
     * Is this normally presented in the list of WebServices?
     */
    public boolean isDerivedWebService();


    /**
     * Was this web service installed by an administrator?
     */
    public boolean isInstalledWebService();
}
