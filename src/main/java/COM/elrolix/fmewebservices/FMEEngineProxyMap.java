package COM.elrolix.fmewebservices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.auth.DigestSchemeFactory;
import org.apache.http.impl.auth.NTLMSchemeFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;

/**
 * Communicates with an FME engine to read proxy configurations and provide HTTP
 * proxy info to an \ref FMENamedConnectionEnv "FMENamedConnectionEnv"
 *
 * This class is for internal use by FMENamedConnectionEnv in providing the proxy settings
 * to the FME HTTP library.
 */
public class FMEEngineProxyMap implements IFMENetworkProxyMap
{
    class JNIProxyMap
    {
    	private long nativeHandle_ = 0;
    	private boolean ownsNativeObject_ = false;
    	/**
    	 * Returns the native handle of the instance, for JNI use
    	 */
    	long getNativeHandle() { return nativeHandle_; }
    	/**
    	 * Sets the native handle of the instance, ownership is assumed
    	 */
    	void setNativeHandle(long handle) { nativeHandle_ = handle; setOwnsNative(true); }
    	/**
    	 * Returns true if this instance owns its native object
    	 */
    	boolean getOwnsNative() { return ownsNativeObject_; }
    	/**
    	 * Sets ownership of this instance
    	 */
    	void setOwnsNative(boolean ownsNative) { ownsNativeObject_ = ownsNative; }

        /**
         * Constructor taking a native handle
         */
        JNIProxyMap(long nativeHandle)
        {
            // Unlike setNativeHandle, this leaves ownsNativeObject_ false.
            nativeHandle_ = nativeHandle;
        }
    	/**
    	 * Constructor without a native handle
    	 */
    	public JNIProxyMap()
    	{
    	}
    	
    	/**
    	*Retrieves the list of proxy servers defined in the FME engine configuration
    	*/
        private native Map<String, String> _jni_getProxyInfo(String srcUrl);
        private native void _jni_initialize();

    	/**
    	*Retrieves the list of proxy servers defined in the FME engine configuration
    	*/
        public Map<String, String> getProxyInfo(String srcUrl)
        {
            return _jni_getProxyInfo(srcUrl);
        }
    }

    /**
    *Retrieves the list of proxy servers defined in the FME engine configuration
    */
    public void getProxyInfo(String sourceUrl)
    {
        // Clear previously built HTTP context and proxy host for this URL
        hostForUrl_.remove(sourceUrl);
        contextForUrl_.remove(sourceUrl);
        // With no JNI map created, nothing is cached for this URL.
        if (proxyMap_ == null)
            return;
        Map<String, String> proxyInfo = proxyMap_.getProxyInfo(sourceUrl);
        // An empty map means no proxy for this URL, which is cached as null so that it outranks
        // a shorter URL's proxy.
        if (proxyInfo.size() == 0)
        {
            contextForUrl_.put(sourceUrl, null);
            hostForUrl_.put(sourceUrl, null);
            return;
        }

        // Create a new http context for the URL
        HttpClientContext httpContext = HttpClientContext.create();

        // Set up registry of the supported auth schemes
        Registry<AuthSchemeProvider> authSchemeRegistry = RegistryBuilder.<AuthSchemeProvider>create()
                .register(AuthSchemes.NTLM, new NTLMSchemeFactory())
                .register(AuthSchemes.DIGEST, new DigestSchemeFactory())
                .register(AuthSchemes.BASIC, new BasicSchemeFactory())
                .build();
        httpContext.setAuthSchemeRegistry(authSchemeRegistry);

        // Set up credentialsProvider to pass to every request
        CredentialsProvider credsProvider = new BasicCredentialsProvider();

        // PORT must be present and decimal, or Integer.parseInt throws NumberFormatException
        // before anything is cached.
        String authScheme = proxyInfo.get("AUTH_SCHEME");

        // Make an HttpHost to pass when executing requests to proxy servers
        int portNum = Integer.parseInt(proxyInfo.get("PORT"));
        HttpHost host = new HttpHost(proxyInfo.get("HOST"), portNum);

        // Add credentials to context if an auth scheme is given
        if (authScheme != null && authScheme.length() > 0) {
            Credentials credentials = null;
            if (authScheme.equals(AuthSchemes.NTLM))
            {
                // The single-string NTCredentials form takes user and password joined by a colon.
                credentials = new NTCredentials(proxyInfo.get("USER_NAME")
                        + ":" + proxyInfo.get("PASSWORD"));
            }
            else if (authScheme.equals(AuthSchemes.BASIC)
                    || authScheme.equals(AuthSchemes.DIGEST))
            {
                credentials = new UsernamePasswordCredentials(
                        proxyInfo.get("USER_NAME"), proxyInfo.get("PASSWORD"));
            }

            // The credentials are offered only to the proxy's host and port, for any realm.
            credsProvider.setCredentials(new AuthScope(host), credentials);
            httpContext.setCredentialsProvider(credsProvider);
        }
        // Cache the context and host by URL to reuse for same URL
        contextForUrl_.put(sourceUrl, httpContext);
        hostForUrl_.put(sourceUrl, host);
    }

	/**
	 * Initializes the proxy maps with data for the given URL.
	 * If this is the first use of this URL, the proxy data will be fetched from the FME engine.
	 * @param srcUrl The URL to be used to match proxy hosts
	 */
    private void initProxyInfo(String srcUrl)
    {
        // Each exact URL is fetched only once, even when it found no proxy. Callers hold the lock
        // on this object.
        if (!loadedUrls_.contains(srcUrl))
        {
            getProxyInfo(srcUrl);
            loadedUrls_.add(srcUrl);
        }
    }

	/**
	 * Returns an HTTP context matching the given URL
	 * This will query for proxy info if it has not yet been loaded
	 * @param srcUrl The source URL for the connection
	 * @return an HttpContext to be used with the proxy server and credentials matching the source URL
	 */
	@Override
	public HttpClientContext getHttpContext(String srcUrl)
	{
        // The caches and loadedUrls_ are plain collections, so fetching and lookup happen under
        // one lock.
        synchronized (this)
        {
            initProxyInfo(srcUrl);
            // The longest cached URL that is a prefix of srcUrl wins.
            String found = null;
            for (Map.Entry<String, HttpClientContext> entry : contextForUrl_.entrySet())
            {
                if (srcUrl.regionMatches(true, 0, entry.getKey(), 0,
                        entry.getKey().length())
                        && (found == null || entry.getKey().length() > found.length()))
                {
                    found = entry.getKey();
                }
            }
            // Null means no cached URL is a prefix of srcUrl, or the longest one has no proxy.
            return found == null ? null : contextForUrl_.get(found);
        }
	}

	/**
	 * Returns an HTTP host matching the given URL
	 * This will query for proxy info if it has not yet been loaded
	 * @param srcUrl The source URL for the connection
	 * @return an HttpHost with the proxy server URL matching the source URL
	 */
	@Override
	public HttpHost getProxyHost(String srcUrl)
	{
        synchronized (this)
        {
            // Same fetch and prefix rule as getHttpContext.
            initProxyInfo(srcUrl);
            String found = null;
            for (Map.Entry<String, HttpHost> entry: hostForUrl_.entrySet())
            {
                if (srcUrl.regionMatches(true, 0, entry.getKey(), 0,
                        entry.getKey().length())
                        && (found == null || entry.getKey().length() > found.length()))
                {
                    found = entry.getKey();
                }
            }
            return found == null ? null : hostForUrl_.get(found);
        }
	}

    /**
     * Creates an IFMENetworkProxyMap using the JNI interface to the FME engine
     * @param nativeHandle The native handle of the underlying FME engine JNI interface.
     */
    public void createJNIProxyMap(long nativeHandle)
    {
    	// Runs before JNIProxyMap is built so its native methods can link; later loads of the same
    	// library are ignored.
    	System.loadLibrary("fme_webservices_java");
        // URLs already in loadedUrls_ keep results from the previous map.
        proxyMap_ = new JNIProxyMap(nativeHandle);
    }

    private ArrayList<String> loadedUrls_ = new ArrayList<String>();
    private HashMap<String, HttpHost> hostForUrl_ = new HashMap<String, HttpHost>();
    private HashMap<String, HttpClientContext> contextForUrl_ = new HashMap<String, HttpClientContext>();
    private JNIProxyMap proxyMap_ = null;

}
