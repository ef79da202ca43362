/*
 * Sends single HTTP requests with Apache HttpClient and returns the response body text with its
 * status code and reason phrase wrapped in an FMEHttpResponse. Each public verb method builds a
 * new client for one call: it copies caller headers onto the request, attaches an optional UTF-8
 * body, picks a proxy, loads the default JVM trust store for TLS and installs a redirect strategy
 * that keeps non-GET methods and their bodies. Proxy choice and proxy credentials come from the
 * environment object returned by FMENamedConnectionEnv.getNamedConnectionEnv(), which every call
 * reads. Checked network, TLS and close failures all surface as FMEWebServiceException with the
 * code kFMS_929026.
 */
package COM.elrolix.fmewebservices;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.StatusLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;

/**
 * The class declares no superclass, so the unqualified kFMS_929026 used in every error path is
 * inherited from IWebServicesConstants; each verb has a short overload that fills in JSON headers
 * and delegates to the overload taking a header map.
 */
public class FMEHttpUtils implements IWebServicesConstants {
    
    /**
     * Decides what request to send after a redirect response; the lax parent class decides whether
     * a redirect is followed at all, and this override only changes the request it rebuilds.
     */
    static class FMERedirectStrategy extends LaxRedirectStrategy {
        
        @Override
        public HttpUriRequest getRedirect(final HttpRequest request, final HttpResponse response,
                final HttpContext context) throws ProtocolException {
            // Resolves the Location header against the original request and throws
            // ProtocolException when it is missing or malformed, which aborts the execute call.
            final URI uri = getLocationURI(request, response, context);
            final String method = request.getRequestLine().getMethod();
            if (method.equalsIgnoreCase(HttpHead.METHOD_NAME)) {
                return new HttpHead(uri);
            } else if (method.equalsIgnoreCase(HttpGet.METHOD_NAME)) {
                return new HttpGet(uri);
            } else {
                // Any other method (POST, PUT, DELETE) is copied with its method, headers and
                // entity intact, so a POST body is sent again to the new URI instead of becoming a
                // bodiless GET.
                final HttpUriRequest r = RequestBuilder.copy(request).setUri(uri).build();
                // The copied Content-Length must go because HttpClient adds its own from the
                // entity and rejects a request that already carries one with a ProtocolException.
                r.removeHeaders("Content-Length");
                return r;
            }
        }

    }
    
    /**
     * Sends postData as JSON; the caller's map passed on below contains exactly Accept and
     * Content-Type, both set to application/json.
     */
    public static FMEHttpResponse post(final String url, final String postData) 
            throws FMEWebServiceException {
        
        final Map<String, String> header = new HashMap<>();
        header.put("Accept", "application/json");
        header.put("Content-Type", "application/json");
        return post(url, header, postData);
    }
    
    /**
     * Headers in the map are applied before the body, and the request's Content-Type header
     * outranks the text/plain type a StringEntity carries, because HttpClient only adds the
     * entity's type when the request lacks one.
     */
    public static FMEHttpResponse post(final String url, final Map<String, String> header, 
            final String postData) 
                    throws FMEWebServiceException {
        
        CloseableHttpClient client = null;
        final StringBuilder body = new StringBuilder();
        StatusLine httpStatus = null;
        final HttpPost msg = new HttpPost(url);

        // setHeader replaces rather than adds, so each key yields one header; a null map throws
        // NullPointerException here before any network work.
        for (final String key: header.keySet()) {
            msg.setHeader(key, header.get(key));
        }
        // A null postData sends a POST with no body and no Content-Length.
        if (postData != null) {
            try {
                // UTF-8 support is required of every JVM, so this catch is kept only because the
                // constructor declares the exception.
                msg.setEntity(new StringEntity(postData, "UTF-8"));
            } catch (UnsupportedCharsetException e) {
                throw new FMEWebServiceException(e, kFMS_929026, e.getMessage());
            }
        }
        
        // The callback may map each URL to its own proxy host and HTTP context; with no callback
        // both stay null below.
        final IFMENetworkProxyMap map = FMENamedConnectionEnv.getNamedConnectionEnv().getProxyOverloadCallback();
        final boolean useSystemProxyInfo = FMENamedConnectionEnv.getNamedConnectionEnv().getUseSystemProxy();
        HttpClientContext context = null;
        HttpHost proxy = null;
        if (map != null) {
            context = map.getHttpContext(url);
            proxy = map.getProxyHost(url);
        }
        final HttpClientBuilder clientBuilder = HttpClients.custom();

        // A proxy from the callback wins; only when it gives none and the system flag is set does
        // the client read the JVM proxy properties, and then the callback's context is replaced by
        // getProxyAuth. Example: callback returns a context but a null proxy and the flag is true,
        // so that context is discarded. With neither, the request goes direct using whatever
        // context the callback gave, possibly null.
        if ((proxy == null) && useSystemProxyInfo) {
            clientBuilder.useSystemProperties();
            context = FMENamedConnectionEnv.getNamedConnectionEnv().getProxyAuth();
        } else if (proxy != null) {
            // The proxy is set on this request's config rather than on the client, so it also
            // applies to requests rebuilt by RequestBuilder.copy during a redirect.
            RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
            msg.setConfig(config);
        }
        
        try {
            final SSLContextBuilder builder = new SSLContextBuilder();
            // default JVM trust store, certificates are verified
            builder.loadTrustMaterial((KeyStore) null, null);
            // The one-argument constructor keeps HttpClient's default hostname verification in
            // addition to certificate checks.
            final SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(builder.build());
            clientBuilder.setSSLSocketFactory(sslsf);
            clientBuilder.setRedirectStrategy(new FMERedirectStrategy());
            // A new client per call; it is closed in the finally block, so nothing is pooled
            // between calls.
            client = clientBuilder.build();
            // A null context is accepted and makes HttpClient create a fresh one for this
            // execution.
            try (CloseableHttpResponse response = client.execute(msg, context)) {
                httpStatus = response.getStatusLine();
                HttpEntity entity = response.getEntity();
                
                if (entity != null) {
                    // readLine drops line terminators, so a multi-line body comes back as one line
                    // with no separators. Bytes are decoded as UTF-8.
                    try ( BufferedReader reader = 
                            new BufferedReader(new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8))) {
                        String inputLine = reader.readLine();
                        while (inputLine != null) {
                            body.append(inputLine);
                            inputLine = reader.readLine();
                        }
                    }
                }
                // Runs after the reader has closed the stream; consume accepts a null entity, so
                // bodiless responses such as 204 pass through without error.
                EntityUtils.consume(entity);
            }
        } catch ( IOException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            // Only these checked exceptions are wrapped; runtime exceptions from the client or the
            // proxy callback propagate unchanged.
            throw new FMEWebServiceException(e, kFMS_929026, e.getMessage());
        } finally {
            // client is still null when SSL setup fails, so there is nothing to close.
            if (client != null) {
                try {
                    client.close();
                }catch(IOException e) {
                    // An exception thrown here replaces any FMEWebServiceException already leaving
                    // the try block, so the caller then sees only the close failure.
                    throw new FMEWebServiceException(e, kFMS_929026, e.getMessage());
                }
            }
        }
      
        // The fallbacks, code -1 and reason "unknown", appear only when no status line was
        // recorded; a completed execute normally records one.
        int httpStatusCode = -1;
        String httpStatusReason = "unknown";
        if (httpStatus != null) {
            httpStatusCode = httpStatus.getStatusCode();
            httpStatusReason = httpStatus.getReasonPhrase();
        }
        // The body is whatever was read, possibly empty, regardless of whether the status is a
        // success code.
        return new FMEHttpResponse(body.toString(), httpStatusCode, httpStatusReason);
    }
    
    /**
     * PUT counterpart of the JSON POST convenience overload, with the same two default headers.
     */
    public static FMEHttpResponse put(final String url, final String putData) 
            throws FMEWebServiceException {
        
        final Map<String, String> header = new HashMap<>();
        header.put("Accept", "application/json");
        header.put("Content-Type", "application/json");
        return put(url, header, putData);
    }
    
    /**
     * Follows the same steps as the POST overload with a header map; a redirect rebuilds the PUT
     * through RequestBuilder.copy, so the body is resent to the new location.
     */
    public static FMEHttpResponse put(final String url, final Map<String, String> header, 
            final String putData) 
                    throws FMEWebServiceException {
        
        CloseableHttpClient client = null;
        final StringBuilder body = new StringBuilder();
        StatusLine httpStatus = null;
        // HttpPut carries the optional UTF-8 entity set below; a null putData sends an empty PUT.
        final HttpPut msg = new HttpPut(url);

        for (final String key: header.keySet()) {
            msg.setHeader(key, header.get(key));
        }
        if (putData != null) {
            try {
                msg.setEntity(new StringEntity(putData, "UTF-8"));
            } catch (UnsupportedCharsetException e) {
                throw new FMEWebServiceException(e, kFMS_929026, e.getMessage());
            }
        }
        
        final IFMENetworkProxyMap map = FMENamedConnectionEnv.getNamedConnectionEnv().getProxyOverloadCallback();
        final boolean useSystemProxyInfo = FMENamedConnectionEnv.getNamedConnectionEnv().getUseSystemProxy();
        HttpClientContext context = null;
        HttpHost proxy = null;
        if (map != null) {
            context = map.getHttpContext(url);
            proxy = map.getProxyHost(url);
        }
        final HttpClientBuilder clientBuilder = HttpClients.custom();

        // Same precedence as POST: a callback proxy goes on the request config, otherwise the
        // system properties and getProxyAuth context are used when enabled.
        if ((proxy == null) && useSystemProxyInfo) {
            clientBuilder.useSystemProperties();
            context = FMENamedConnectionEnv.getNamedConnectionEnv().getProxyAuth();
        } else if (proxy != null) {
            RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
            msg.setConfig(config);
        }
        
        try {
            final SSLContextBuilder builder = new SSLContextBuilder();
            // default JVM trust store, certificates are verified
            builder.loadTrustMaterial((KeyStore) null, null);
            final SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(builder.build());
            clientBuilder.setSSLSocketFactory(sslsf);
            clientBuilder.setRedirectStrategy(new FMERedirectStrategy());
            client = clientBuilder.build();
            // Status and body are captured inside the try-with-resources, so they survive after
            // the response is closed.
            try (CloseableHttpResponse response = client.execute(msg, context)) {
                httpStatus = response.getStatusLine();
                HttpEntity entity = response.getEntity();
                
                if (entity != null) {
                    try ( BufferedReader reader = 
                            new BufferedReader(new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8))) {
                        String inputLine = reader.readLine();
                        while (inputLine != null) {
                            body.append(inputLine);
                            inputLine = reader.readLine();
                        }
                    }
                }
                EntityUtils.consume(entity);
            }
        } catch ( IOException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            throw new FMEWebServiceException(e, kFMS_929026, e.getMessage());
        } finally {
            if (client != null) {
                try {
                    client.close();
                }catch(IOException e) {
                    // As with POST, a failure while closing the client overrides any earlier
                    // exception from the request.
                    throw new FMEWebServiceException(e, kFMS_929026, e.getMessage());
                }
            }
        }
      
        // Falls back to -1 and "unknown" only when no status line was stored.
        int httpStatusCode = -1;
        String httpStatusReason = "unknown";
        if (httpStatus != null) {
            httpStatusCode = httpStatus.getStatusCode();
            httpStatusReason = httpStatus.getReasonPhrase();
        }
        return new FMEHttpResponse(body.toString(), httpStatusCode, httpStatusReason);
    }
    
    /**
     * Only Accept is set because a GET built here carries no body, so there is no Content-Type to
     * declare.
     */
    public static FMEHttpResponse get(final String url) 
            throws FMEWebServiceException {
        
        final Map<String, String> header = new HashMap<>();
        header.put("Accept", "application/json");
        return get(url, header);
    }
    
    /**
     * Same flow as the POST overload minus the entity step; a redirect is rebuilt as a fresh
     * HttpGet, which drops any custom headers the caller placed in the map.
     */
    public static FMEHttpResponse get(final String url, final Map<String, String> header) 
            throws FMEWebServiceException {
        
        CloseableHttpClient client = null;
        final StringBuilder body = new StringBuilder();
        StatusLine httpStatus = null;
        // HttpGet throws IllegalArgumentException for a malformed URL, and this is not wrapped as
        // FMEWebServiceException.
        final HttpGet msg = new HttpGet(url);

        for (final String key: header.keySet()) {
            msg.setHeader(key, header.get(key));
        }

        final IFMENetworkProxyMap map = FMENamedConnectionEnv.getNamedConnectionEnv().getProxyOverloadCallback();
        final boolean useSystemProxyInfo = FMENamedConnectionEnv.getNamedConnectionEnv().getUseSystemProxy();
        HttpClientContext context = null;
        HttpHost proxy = null;
        if (map != null) {
            context = map.getHttpContext(url);
            proxy = map.getProxyHost(url);
        }
        final HttpClientBuilder clientBuilder = HttpClients.custom();

        // A callback proxy takes precedence over system proxy settings; the getProxyAuth context
        // is used only in the system-property branch.
        if ((proxy == null) && useSystemProxyInfo) {
            clientBuilder.useSystemProperties();
            context = FMENamedConnectionEnv.getNamedConnectionEnv().getProxyAuth();
        } else if (proxy != null) {
            RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
            msg.setConfig(config);
        }
        
        try {
            final SSLContextBuilder builder = new SSLContextBuilder();
            // default JVM trust store, certificates are verified
            builder.loadTrustMaterial((KeyStore) null, null);
            final SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(builder.build());
            clientBuilder.setSSLSocketFactory(sslsf);
            clientBuilder.setRedirectStrategy(new FMERedirectStrategy());
            client = clientBuilder.build();
            try (CloseableHttpResponse response = client.execute(msg, context)) {
                httpStatus = response.getStatusLine();
                HttpEntity entity = response.getEntity();
                
                if (entity != null) {
                    try ( BufferedReader reader = 
                            new BufferedReader(new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8))) {
                        String inputLine = reader.readLine();
                        while (inputLine != null) {
                            body.append(inputLine);
                            inputLine = reader.readLine();
                        }
                    }
                }
                // Draining the entity releases the connection before the client is closed in
                // finally.
                EntityUtils.consume(entity);
            }
        } catch ( IOException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            throw new FMEWebServiceException(e, kFMS_929026, e.getMessage());
        } finally {
            if (client != null) {
                try {
                    client.close();
                }catch(IOException e) {
                    throw new FMEWebServiceException(e, kFMS_929026, e.getMessage());
                }
            }
        }
      
        int httpStatusCode = -1;
        String httpStatusReason = "unknown";
        if (httpStatus != null) {
            httpStatusCode = httpStatus.getStatusCode();
            httpStatusReason = httpStatus.getReasonPhrase();
        }
        // Callers receive the joined body lines plus the status; interpreting a non-2xx code is
        // left to them.
        return new FMEHttpResponse(body.toString(), httpStatusCode, httpStatusReason);
    }
    
    /**
     * Sends a DELETE asking for JSON; only Accept is set since no body is attached.
     */
    public static FMEHttpResponse delete(final String url) 
            throws FMEWebServiceException {
        
        final Map<String, String> header = new HashMap<>();
        header.put("Accept", "application/json");
        return delete(url, header);
    }
    
    /**
     * Mirrors the GET overload with HttpDelete; on redirect the strategy copies the DELETE with
     * its headers instead of turning it into a GET.
     */
    public static FMEHttpResponse delete(final String url, final Map<String, String> header) 
            throws FMEWebServiceException {
        
        CloseableHttpClient client = null;
        final StringBuilder body = new StringBuilder();
        StatusLine httpStatus = null;
        // No entity is ever set on this request, so the copied redirect request has no
        // Content-Length to remove.
        final HttpDelete msg = new HttpDelete(url);

        for (final String key: header.keySet()) {
            msg.setHeader(key, header.get(key));
        }

        final IFMENetworkProxyMap map = FMENamedConnectionEnv.getNamedConnectionEnv().getProxyOverloadCallback();
        final boolean useSystemProxyInfo = FMENamedConnectionEnv.getNamedConnectionEnv().getUseSystemProxy();
        HttpClientContext context = null;
        HttpHost proxy = null;
        if (map != null) {
            context = map.getHttpContext(url);
            proxy = map.getProxyHost(url);
        }
        final HttpClientBuilder clientBuilder = HttpClients.custom();

        // With no callback and the system flag off, both proxy and context stay null and the
        // client connects directly.
        if ((proxy == null) && useSystemProxyInfo) {
            clientBuilder.useSystemProperties();
            context = FMENamedConnectionEnv.getNamedConnectionEnv().getProxyAuth();
        } else if (proxy != null) {
            RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
            msg.setConfig(config);
        }
        
        try {
            final SSLContextBuilder builder = new SSLContextBuilder();
            // default JVM trust store, certificates are verified
            builder.loadTrustMaterial((KeyStore) null, null);
            final SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(builder.build());
            clientBuilder.setSSLSocketFactory(sslsf);
            clientBuilder.setRedirectStrategy(new FMERedirectStrategy());
            client = clientBuilder.build();
            try (CloseableHttpResponse response = client.execute(msg, context)) {
                httpStatus = response.getStatusLine();
                HttpEntity entity = response.getEntity();
                
                if (entity != null) {
                    try ( BufferedReader reader = 
                            new BufferedReader(new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8))) {
                        String inputLine = reader.readLine();
                        while (inputLine != null) {
                            body.append(inputLine);
                            inputLine = reader.readLine();
                        }
                    }
                }
                EntityUtils.consume(entity);
            }
        } catch ( IOException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            // All four checked failure kinds share kFMS_929026, so the cause's message is the only
            // way to tell them apart.
            throw new FMEWebServiceException(e, kFMS_929026, e.getMessage());
        } finally {
            if (client != null) {
                try {
                    client.close();
                }catch(IOException e) {
                    throw new FMEWebServiceException(e, kFMS_929026, e.getMessage());
                }
            }
        }
      
        // A captured status line supplies its code and reason phrase; otherwise the -1 and
        // "unknown" defaults are returned with the body.
        int httpStatusCode = -1;
        String httpStatusReason = "unknown";
        if (httpStatus != null) {
            httpStatusCode = httpStatus.getStatusCode();
            httpStatusReason = httpStatus.getReasonPhrase();
        }
        return new FMEHttpResponse(body.toString(), httpStatusCode, httpStatusReason);
    }


}
