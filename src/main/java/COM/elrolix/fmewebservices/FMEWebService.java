/*
 * Holds the descriptive settings shared by every web service definition on top of
 * FMENamedConnectionService: descriptions, help link, source service, install flag, version and
 * certificate-check default. It leaves the service kind and the completeness and placeholder
 * checks to subclasses. Subclasses such as FMETokenService call the copy constructor first to
 * duplicate these fields, then copy their own. postMessage gives subclasses one shared path for
 * form posts through the environment's proxy, logging failures through the named connection
 * environment.
 */
package COM.elrolix.fmewebservices;

import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Thin abstract base class for the web service instances.
 */
abstract class FMEWebService extends FMENamedConnectionService implements IFMEWebService 
{
    @Override
    public abstract FMEWSTypes.FME_NameConnectionType getServiceType();


    FMEWebService() {}


    // Copy Constructor
    public FMEWebService(FMEWebService ws)
    {
        // The parent constructor copies the base fields first. The lines below copy this class's
        // fields through the getters, except version, which is read straight from the field
        // because both objects are of this class.
        super(ws);
        this.helpURL_ = ws.getHelpURL();
        this.desc_ = ws.getDescription();
        this.markdownDesc_ = ws.getMarkdownDescription();
        this.connDesc_ = ws.getConnectionDescription();
        this.markdownConnDesc_ = ws.getMarkdownConnectionDescription();
        this.sourceWebService_ = ws.getSourceWebServiceName();
        this.installed_ = ws.isInstalledWebService();
        this.version_ = ws.version_;
        this.verifySslCert_ = ws.getVerifySslCertDefault();
    }


    /**
     * Version of the WebService?
     */
    public int getVersion()
    {
        return this.version_;
    }
    public void setVersion(int version)
    {
        this.version_ = version;
    }
    
    
    /**
     * Default description of the WebService
     */
    @Override
    public String getDescription()
    {
        return this.desc_;
    }
    @Override
    public void setDescription(String desc)
    {
        this.desc_ = desc;
    }
    @Override
    public String getMarkdownDescription()
    {
        return this.markdownDesc_;
    }
    @Override
    public void setMarkdownDescription(String markdownDesc)
    {
        this.markdownDesc_ = markdownDesc;
    }


    /**
     *  Connection description of the WebService
     */
    @Override
    public String getConnectionDescription()
    {
        return this.connDesc_;
    }
    @Override
    public void setConnectionDescription(String connDesc)
    {
        this.connDesc_ = connDesc;
    }
    @Override
    public String getMarkdownConnectionDescription()
    {
        return this.markdownConnDesc_;
    }
    @Override
    public void setMarkdownConnectionDescription(String markdownConnDesc)
    {
        this.markdownConnDesc_ = markdownConnDesc;
    }


    /**
     * Optional link to a help URL
     */
    @Override
    public String getHelpURL()
    {
        return this.helpURL_;
    }
    @Override
    public void setHelpURL(String webServiceHelpURL)
    {
        this.helpURL_ = webServiceHelpURL;
    }


    /**
     * Optional configuration to verify SSL Certificate.
     */
    @Override
    public boolean getVerifySslCertDefault()
    {
        return this.verifySslCert_;
    }
    @Override
    public void setVerifySslCertDefault(boolean verifySslCertDefault)
    {
        this.verifySslCert_ = verifySslCertDefault;
    }

    /**
     * Originating WebService. This is an optional field
     */
    @Override
    public String getSourceWebServiceName()
    {
        return this.sourceWebService_;
    }
    @Override
    public void setSourceWebServiceName(String sourceService)
    {
        this.sourceWebService_ = sourceService;
    }


    /**
     * Is this normally presented in the list of WebServices?
     */
    @Override
    public boolean isDerivedWebService()
    {
        // A service counts as derived only when a non-empty source service name is set; null and
        // an empty name both mean it is not derived, and the field starts empty.
        return (this.sourceWebService_ != null && this.sourceWebService_.length() > 0);
    }


    /**
     * Was this web service installed by an administrator?
     */
    @Override
    public boolean isInstalledWebService()
    {
        return this.installed_;
    }
    public void setIsInstalledWebService(boolean installed)
    {
        this.installed_ = installed;
    }


    /**
     * Helper function for sub-classes. Sends the post data to the specified URL with the specified headers
     */
    String postMessage(String url, String postData, Map<String,String> hdrs) throws FMEWebServiceException
    {
        // The defaults are written into the caller's map, so hdrs must be mutable, and the caller
        // sees the added Accept and Content-Type entries afterwards. Keys the caller already set
        // are left alone.
        if ( !hdrs.containsKey("Accept") )
        {
            hdrs.put("Accept", "application/json");
        }

        if ( !hdrs.containsKey("Content-Type") )
        {
            hdrs.put("Content-Type", "application/x-www-form-urlencoded");
        }

         try {
             // The proxy configuration comes from the shared named connection environment, so
             // every post from every subclass goes through the same proxy settings.
             FMEHttpResponse resp = FMEServerHttpUtils.post(url, hdrs, postData, FMENamedConnectionEnv.getNamedConnectionEnv().getProxyConfig());
             
             // A non-200 status is logged as warning 929037 with the status and reason, plus a
             // second warning with the body when there is one. The body is still returned, so
             // callers must judge the content themselves rather than expect an exception.
             if (resp != null && resp.getHttpStatus() != HttpURLConnection.HTTP_OK)
             {
                 FMENamedConnectionEnv.getNamedConnectionEnv().logWarn(929037 , String.valueOf(resp.getHttpStatus()), resp.getHttpReason());
                  if (resp.getResponse() != null && resp.getResponse().length() > 0)
                 {
                     FMENamedConnectionEnv.getNamedConnectionEnv().logWarn(929037 , String.valueOf(resp.getHttpStatus()), resp.getResponse());
                 }
             }
             
             return resp.getResponse();
         }
         catch (FMEWebServiceException wEx)
         {
             // On failure, the full stack trace text and the short message are both logged under
             // 929026 before the same exception is rethrown unchanged.
             FMENamedConnectionEnv.getNamedConnectionEnv().logWarn( 929026 , wEx.getStackTraceMessage());
             FMENamedConnectionEnv.getNamedConnectionEnv().logWarn( 929026 , wEx.getMessage());
             
             throw wEx;
         }
    }

    /**
     * The instance has been instantiated correctly must make sense.  
     */
    public abstract boolean isComplete();


    /**
     * We will not return credential data for Connections corresponding to WebService instances that contain 
     * placeholder data.
     */
    abstract boolean hasPlaceHolderData();


    /**
     * Treats null, empty and whitespace-only values alike as missing; FMETokenService uses this to
     * decide whether any handshake setting is present.
     */
    protected boolean isParameterMissing(String parameter) {
        return parameter == null || parameter.trim().isEmpty();
    }


    /* data members */
    private String helpURL_ = "";
    private String desc_ = "";
    private String markdownDesc_ = "";
    private String connDesc_ = "";
    private String markdownConnDesc_ = "";
    private boolean installed_ = false;
    private boolean verifySslCert_ = true;

    private String sourceWebService_ = "";
    private int version_ = 1;
}
