/*
 * Holds process-wide settings shared by the web-service and named-connection code: the
 * installation root, the format family directories, proxy settings and credentials, a logger, and
 * the key files used for encryption. A single instance is created lazily under a static lock, and
 * the named-connection manager is also created lazily, once an installation root has been set.
 * getKeyForOwner builds key accessors on demand and caches them. On server-type storage they come
 * from JSON returned by a native library; otherwise they are loaded from the public and private
 * key files given to the setters. Setting a key file drops its cached accessor, so the next
 * request rebuilds it.
 */
package COM.elrolix.fmewebservices;

import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.encryption.FMEEncryptionException;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeyAccessorFile;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.auth.DigestSchemeFactory;
import org.apache.http.impl.auth.NTLMSchemeFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;

public class FMENamedConnectionEnv
{
    /**
     * Pairs a native handle with an ownership flag and exposes the native call that returns
     * encryption data.
     */
    class JNIEncryptionData
	{
		private long nativeHandle_;
		private boolean ownsNativeObject_;
		long getNativeHandle()
		{
			return nativeHandle_;
		}
		void setNativeHandle(long value)
		{
			nativeHandle_ = value;
			// Storing a handle through this setter also marks it as owned.
			setOwnsNative(true);
		}
		boolean getOwnsNative()
		{
			return ownsNativeObject_;
		}
		void setOwnsNative(boolean value)
		{
			ownsNativeObject_ = value;
		}
		/**
		 * Keeps the given handle with ownership left false, and does not load the native library.
		 */
		JNIEncryptionData(long handle)
		{
			nativeHandle_ = 0;
			ownsNativeObject_ = false;
			nativeHandle_ = handle;
		}
		
		public JNIEncryptionData()
		{
			nativeHandle_ = 0;
			ownsNativeObject_ = false;
			// The library has to be loaded before _jni_getEncryptionData can run, and
			// buildKeyFiles creates its instance through this constructor.
			System.loadLibrary("fme_webservices_java");
		}


		// Returns the encryption data from the native side as a JSON string.
		public String getEncryptionData(){
			return _jni_getEncryptionData();
		}

		// native interface API functions

		native private String _jni_getEncryptionData();
		

	}

    /**
     * The root is only checked while no manager exists. Once one is created, later calls return it
     * without checking the root, even if the root has since been cleared.
     */
    public IFMENamedConnectionManager getFMENamedConnectionManager() throws FMEWebServiceException
    {
        if (namedConnMgr_ == null)
        {
            synchronized (lock_)
            {
                if (installationRoot_ == null || installationRoot_.length() == 0)
                    throw new FMEWebServiceException(929018, "no installation root specified");
                // A second check inside the lock stops two threads that both saw null from each
                // creating a manager.
                if (namedConnMgr_ == null)
                    namedConnMgr_ = new FMENamedConnectionManager();
            }
        }
        return namedConnMgr_;
    }

    /**
     * Any exception from close is swallowed. The field is always reset, so the next
     * getFMENamedConnectionManager call builds a fresh manager.
     */
    public void closeFMENamedConnectionManager()
    {
        synchronized (lock_)
        {
            if (namedConnMgr_ != null)
            {
                try
                {
                    namedConnMgr_.close();
                } catch (Exception e)
                {
                }
                namedConnMgr_ = null;
            }
        }
    }

    public static FMENamedConnectionEnv getNamedConnectionEnv()
    {
        // Only synchronize when creating the singleton instance.
        if (env_ == null)
        {
            synchronized (lock_)
            {
                // A second check inside the lock ensures that threads racing past the first check
                // create only one instance.
                if (env_ == null)
                    env_ = new FMENamedConnectionEnv();
            }
        }
        return env_;
    }

    /**
     * Each call replaces the system web services object, and getSystemWebServices returns null
     * until this has run once.
     */
    public void setInstallationRoot(String root)
    {
        installationRoot_ = root;
        systemWebServices_ = new FMESystemWebServices();
    }

    public String getInstallationRoot()
    {
        return installationRoot_;
    }

    public FMESystemWebServices getSystemWebServices()
    {
        return systemWebServices_;
    }

    public void setFormatFamilyResourceDirectories(Collection<String> fmeFamilyResDirs)
    {
        // The caller's elements are copied into the list held here, so later changes to the
        // argument have no effect.
        formatFamilyDirs_.clear();
        formatFamilyDirs_.addAll(fmeFamilyResDirs);
    }

    /**
     * Returns the live internal list, not a copy.
     */
    public Collection<String> formatFamilyDirectories()
    {
        // if no format directories were set, fall back to the metafile
        // directory under the installation root.
        if (formatFamilyDirs_.isEmpty() && installationRoot_ != null)
        {
            // For example, a root of "/app" or "/app/" both give "/app/metafile" on a system whose
            // separator is "/". The default is stored in the list, so setting a new root later
            // does not change it.
            if (installationRoot_.endsWith(File.separator))
                formatFamilyDirs_.add(installationRoot_ + "metafile");
            else
                formatFamilyDirs_.add(installationRoot_ + File.separatorChar + "metafile");
        }
        return formatFamilyDirs_;
    }

    public IFMEProxyConfig getProxyConfig()
    {
        return proxyConfig_;
    }

    public void setProxyConfig(IFMEProxyConfig config)
    {
        proxyConfig_ = config;
    }

    /**
     * The flag is always stored. The auth context is cleared and rebuilt only when a scheme is
     * given, so a null or empty scheme leaves proxyAuth_ null.
     */
    public void setUseSystemProxy(boolean bUseSystemProxy, String userName, String password, String scheme)
    {
        useSystemProxy_ = bUseSystemProxy;
        proxyAuth_ = null;
        if ((scheme != null) && (scheme.length() > 0))
        {
            // Create the execution context
            proxyAuth_ = HttpClientContext.create();

            // Add a credentials provider to the execution context
            proxyAuth_.setCredentialsProvider(new BasicCredentialsProvider());


            // Register the supported auth schemes
            Registry<AuthSchemeProvider> r = RegistryBuilder.<AuthSchemeProvider>create()
                    .register("NTLM", new NTLMSchemeFactory()).register("Basic", new BasicSchemeFactory())
                    .register("Digest", new DigestSchemeFactory()).build();

            proxyAuth_.setAuthSchemeRegistry(r);

            CredentialsProvider cp = proxyAuth_.getCredentialsProvider();

            if ((scheme != null) && (scheme.length() > 0))
            {
                Credentials creds = null;
                // Scheme names are matched case-sensitively against the three registered names.
                // Username and password are joined with a colon, in the single-string form these
                // credential constructors take.
                if (scheme.equals("NTLM"))
                    creds = new NTCredentials(userName + ":" + password);
                else if (scheme.equals("Basic") ||
                         scheme.equals("Digest"))
                {
                    creds = new UsernamePasswordCredentials(userName + ":" + password);
                }
                else
                {
                    // An unrecognised scheme discards the half-built context, so no proxy
                    // authentication is used.
                    proxyAuth_ = null;
                    return;
                }

                // The credentials apply to any host, port and realm, but only for the chosen
                // scheme.
                cp.setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, AuthScope.ANY_REALM, scheme),
                                  creds);
            }
        }
    }

    public boolean getUseSystemProxy()
    {
        return useSystemProxy_;
    }

    public HttpClientContext getProxyAuth()
    {
        return proxyAuth_;
    }

    public void setProxyOverloadCallback(IFMENetworkProxyMap map)
    {
        proxyOverloads_ = map;
    }

    public IFMENetworkProxyMap getProxyOverloadCallback()
    {
        return proxyOverloads_;
    }

    public IFMELogger getLogger()
    {
        return logger_;
    }

    public void setLogger(IFMELogger logger)
    {
        logger_ = logger;
    }

	public void setPublicEncryptionFile(String filename, String password)
	{
		synchronized (lock_)
		{
			publicEncryptionFile_ = filename;
			// A null password is stored as an empty string. Clearing the cached accessor makes the
			// next getKeyForOwner load the new file.
			if (password == null)
				publicEncryptionFilePassword_ = "";
			else
				publicEncryptionFilePassword_ = password;
			publicKeyAccessor_ = null;
		}
	}

	String getPublicEncryptionFile()
	{
		return publicEncryptionFile_;
	}

	String getPublicEncryptionFilePassword()
	{
		return publicEncryptionFilePassword_;
	}

	public void setPrivateEncryptionFile(String filename, String password)
	{
		synchronized (lock_)
		{
			privateEncryptionFile_ = filename;
			// Same as the public setter: a null password becomes empty, and the cached private
			// accessor is dropped.
			if (password == null)
				privateEncryptionFilePassword_ = "";
			else
				privateEncryptionFilePassword_ = password;
			privateKeyAccessor_ = null;
		}
	}

	String getPrivateEncryptionFile()
	{
		return privateEncryptionFile_;
	}

	String getPrivateEncryptionFilePassword()
	{
		return privateEncryptionFilePassword_;
	}

	/**
	 * A null or empty owner selects the public accessor, and any other owner selects the private
	 * one. Because this goes through getFMENamedConnectionManager, it throws 929018 when no
	 * manager exists and no root is set.
	 */
	public IFMEEncryptionKeyAccessor getKeyForOwner(String owner) throws FMEWebServiceException
	{
		boolean isPub = owner == null || owner.isEmpty();
		synchronized (lock_)
		{
			buildKeyFiles(getFMENamedConnectionManager().getStorageType());
			if (isPub)
				return publicKeyAccessor_;
			return privateKeyAccessor_;
		}
	}

	/**
	 * Caller must hold lock_. Only accessors that are still null are built, so a cached accessor
	 * is reused until a setter clears it.
	 */
	private void buildKeyFiles(FMEWSTypes.FME_NamedConnectionStorageType storageType) throws FMEWebServiceException
	{
		if (storageType == FMEWSTypes.FME_NamedConnectionStorageType.FME_NAMEDCONNECTION_FMESERVER)
		{
			if (publicKeyAccessor_ == null){
				if (jniEncryptData_ == null)
					jniEncryptData_ = new JNIEncryptionData();

				String jsonEncryptionData = jniEncryptData_.getEncryptionData();
				// When the native side returns an empty string, both accessors stay null. In that
				// case getKeyForOwner returns null, and the native call is repeated on the next
				// request.
				if (!jsonEncryptionData.isEmpty()){

					try
					{
						publicKeyAccessor_ = FMEEncryptionKeyAccessorFile.fromJson(jsonEncryptionData);
						// Server storage uses one accessor for both public and private owners.
						privateKeyAccessor_ = publicKeyAccessor_;
					}
					catch (FMEEncryptionException e)
					{
						throw new FMEWebServiceException(929043, e.getLocalizedMessage());
					}
				}
			}
			// Covers a private accessor that was cleared by setPrivateEncryptionFile while the
			// public one stayed cached.
			if (privateKeyAccessor_ == null)
				privateKeyAccessor_ = publicKeyAccessor_;
		}
		else
		{
			if (publicKeyAccessor_ == null)
			{
				try
				{
					publicKeyAccessor_ = new FMEEncryptionKeyAccessorFile(publicEncryptionFile_, publicEncryptionFilePassword_);
				}
				catch (FMEEncryptionException e)
				{
					// The error carries the file name, not the underlying encryption message, and
					// the private file below is not attempted.
					throw new FMEWebServiceException(930959, publicEncryptionFile_);
				}
			}
			if (privateKeyAccessor_ == null)
			{
				try
				{
					privateKeyAccessor_ = new FMEEncryptionKeyAccessorFile(privateEncryptionFile_, privateEncryptionFilePassword_);
				}
				catch (FMEEncryptionException e)
				{
					throw new FMEWebServiceException(930960, privateEncryptionFile_);
				}
			}
		}			
	}

	/**
	 * Private so that instances come only from getNamedConnectionEnv.
	 */
	private FMENamedConnectionEnv()
    {
    }




	private String       installationRoot_;
    private Collection<String> formatFamilyDirs_           = new ArrayList<String>();
    private IFMENamedConnectionManager namedConnMgr_           = null;
    private IFMEProxyConfig            proxyConfig_            = null;
    private boolean                    useSystemProxy_;
    private HttpClientContext                 proxyAuth_              = null;
    private IFMENetworkProxyMap        proxyOverloads_;
    FMESystemWebServices   systemWebServices_;
	private String                     publicEncryptionFile_ = "", publicEncryptionFilePassword_ = "";
	private String                     privateEncryptionFile_ = "", privateEncryptionFilePassword_ = "";
	private IFMEEncryptionKeyAccessor  publicKeyAccessor_ = null;
	private IFMEEncryptionKeyAccessor  privateKeyAccessor_ = null;
    /**
     * This one static lock guards singleton creation, the manager's lifecycle and the key-file
     * state. The proxy, logger and root setters do not take it.
     */
    private static Integer             lock_                   = new Integer(0);
    private static FMENamedConnectionEnv        env_;
    /**
     * Every instance starts with an engine logger until setLogger replaces it.
     */
    private IFMELogger           logger_ = new FMEEngineLogger();
	/**
	 * Created on the first server-type key build and kept for later calls.
	 */
	private JNIEncryptionData jniEncryptData_;

}
