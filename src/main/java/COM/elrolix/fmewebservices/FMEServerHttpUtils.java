/*
 * Sends GET, POST, PUT and DELETE requests through Apache HttpClient and returns each reply as an
 * FMEHttpResponse holding the body text, status code and reason phrase. Each request method sets
 * headers and an optional body, then passes the request to buildHttpResponse. That method builds a
 * fresh client for each call, using the default SSL factory and FMERedirectStrategy, and applies
 * an optional socket timeout. It then asks configureContext for proxy routing and proxy
 * credentials before executing. The convenience overloads default Accept to application/json and
 * the timeout to -1, which leaves the client's own timeout in place. getFile writes the body to a
 * file instead of returning it.
 */
package COM.elrolix.fmewebservices;

import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyCredentials;
import COM.elrolix.utility.IOUtils;
import COM.elrolix.utility.ds.MultipartFileRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.FormBodyPartBuilder;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.auth.DigestSchemeFactory;
import org.apache.http.impl.auth.NTLMSchemeFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Holds no state. Every method is static and each request gets its own client, so calls share only
 * the constants inherited from IWebServicesConstants.
 */
public class FMEServerHttpUtils implements IWebServicesConstants {

  /**
   * Installed by configureSSLAndRedirects on every client. The parent class still decides whether
   * a redirect is followed; this override only chooses the request that replaces the original.
   */
  static class FMERedirectStrategy extends LaxRedirectStrategy {
    // Add an override so we can control how redirects via HEAD, GET and others
    // are handled.
    @Override
    public HttpUriRequest getRedirect(HttpRequest request, HttpResponse response, HttpContext context) throws ProtocolException {
      // Resolves the Location header against the original request, so a relative location becomes
      // an absolute URI.
      final URI uri = getLocationURI(request, response, context);
      final String method = request.getRequestLine().getMethod();
      // HEAD and GET carry no body, so they are rebuilt as bare requests on the new URI. For
      // example, a GET to /a answered by a 302 to /b becomes a fresh GET to /b.
      if (method.equalsIgnoreCase(HttpHead.METHOD_NAME)) {
        return new HttpHead(uri);
      }
      else if (method.equalsIgnoreCase(HttpGet.METHOD_NAME)) {
        return new HttpGet(uri);
      }
      else {
        // Any other method, such as POST or PUT, is copied with its headers and entity, so the
        // same body is sent again to the new location.
        final HttpUriRequest r = RequestBuilder.copy(request).setUri(uri).build();
        // The copied Content-Length is dropped because the client adds this header itself when
        // sending and rejects a request that already has one.
        r.removeHeaders("Content-Length");
        return r;
      }
    }
  }

  /**
   * Sends raw bytes as an octet-stream body, and a null postData sends the POST with no body.
   * Unlike the String overloads, this one fixes the header set and takes none from the caller.
   */
  public static FMEHttpResponse post(String url, byte[] postData, IFMEProxyConfig proxyConfig, int socketTimeoutSeconds) throws FMEWebServiceException {
    Map<String, String> header = new HashMap<>();
    header.put("Accept", "application/json");
    header.put("Content-Type", "application/octet-stream");

    HttpPost msg = new HttpPost(url);
    setHeaders(msg, header);
    setEntity(msg, postData);

    return buildHttpResponse(msg, proxyConfig, null, socketTimeoutSeconds);
  }

  /**
   * Fixes both Accept and Content-Type to application/json and uses no socket timeout.
   */
  public static FMEHttpResponse post(String url, String postData, IFMEProxyConfig proxyConfig) throws FMEWebServiceException {
    Map<String, String> header = new HashMap<>();
    header.put("Accept", "application/json");
    header.put("Content-Type", "application/json");

    return post(url, header, postData, proxyConfig);
  }

  /**
   * A timeout of -1 fails the greater-than-zero check in buildHttpResponse, so no request-level
   * timeout is set.
   */
  public static FMEHttpResponse post(String url, Map<String, String> header, String postData, IFMEProxyConfig proxyConfig)
      throws FMEWebServiceException {
    return post(url, header, postData, proxyConfig, -1);
  }

  /**
   * The caller's header map is applied exactly as given. A null postData leaves the request
   * without an entity.
   */
  public static FMEHttpResponse post(String url, Map<String, String> header, String postData, IFMEProxyConfig proxyConfig, int socketTimeoutSeconds)
      throws FMEWebServiceException {

    HttpPost msg = new HttpPost(url);
    setHeaders(msg, header);
    setEntity(msg, postData);

    return buildHttpResponse(msg, proxyConfig, null, socketTimeoutSeconds);
  }

  public static FMEHttpResponse post(String url, Map<String, String> header, Map<String, String> formData, List<MultipartFileRequest> fileRequest,
      IFMEProxyConfig proxyConfig) throws FMEWebServiceException {

    return post(url, header, formData, fileRequest, proxyConfig, -1);
  }

  /**
   * Builds a multipart/form-data POST with one part per file of every MultipartFileRequest,
   * followed by one text part per form entry.
   */
  public static FMEHttpResponse post(String url, Map<String, String> header, Map<String, String> formData, List<MultipartFileRequest> fileRequest,
      IFMEProxyConfig proxyConfig, int socketTimeoutSeconds) throws FMEWebServiceException {

    Map<String, String> defaultHeader = new HashMap<>();
    defaultHeader.put("Accept", "application/json");
    // putAll writes Accept into the caller's own map, replacing any Accept value already there, so
    // the map is changed after the call.
    header.putAll(defaultHeader);

    HttpPost msg = new HttpPost(url);
    // The multipart entity supplies its own Content-Type carrying the boundary, and that header is
    // only added when the request has no Content-Type of its own.
    setHeaders(msg, header);

    // Create the MultipartEntityBuilder and add the body parts.
    MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
    // Files are added before form fields, so file parts come first in the body.
    entityBuilder = setFileEntities(entityBuilder, fileRequest);
    entityBuilder = setFormDataEntities(entityBuilder, formData);

    // Set the entity/body of the post request.
    HttpEntity entity = entityBuilder.build();
    msg.setEntity(entity);

    return buildHttpResponse(msg, proxyConfig, null, socketTimeoutSeconds);
  }

  /**
   * Short form used by the PUT methods, with no file target and no socket timeout.
   */
  private static FMEHttpResponse buildHttpResponse(HttpRequestBase msg, IFMEProxyConfig proxyConfig) throws FMEWebServiceException {
    return buildHttpResponse(msg, proxyConfig, null, -1);
  }

  /**
   * Runs one request end to end. With a null or empty filePath the body is returned as text;
   * otherwise it is written to that file and the returned body is empty.
   */
  private static FMEHttpResponse buildHttpResponse(HttpRequestBase msg, IFMEProxyConfig proxyConfig, String filePath, int socketTimeoutSeconds) throws FMEWebServiceException {
    // Use the default SSL certificate and host name verification
    HttpClientBuilder clientBuilder = HttpClients.custom();
    clientBuilder = configureSSLAndRedirects(clientBuilder);
    if (socketTimeoutSeconds > 0) {
      // The setting is in milliseconds, so 30 seconds becomes 30000. Values above 2147483 seconds
      // overflow the int product. It is set on the request, where configureContext keeps it.
      RequestConfig config = RequestConfig.custom().setSocketTimeout(socketTimeoutSeconds * 1000).build();
      msg.setConfig(config);
    }

    // May return null when no proxy credentials apply. Any proxy route is placed on msg itself
    // rather than in the context.
    HttpClientContext context = configureContext(msg, proxyConfig);

    StatusLine httpStatus;
    String responseBody;

    // Build the rest of the request and receive a response.
    try (CloseableHttpClient client = clientBuilder.build()) {

      // Both the response and the client are closed when these blocks end, so the body must be
      // fully read inside them, which readResponseEntity does.
      try (CloseableHttpResponse response = client.execute(msg, context)) {
        httpStatus = response.getStatusLine();
        responseBody = readResponseEntity(response, filePath);
      }
    }
    catch (IOException e) {
      // Covers creation of CloseableHttpClient as well as execution of
      // the request and processing the response.
      throw new FMEWebServiceException(e, kFMS_929026, e.getMessage());
    }

    // Populate the StatusLine information.
    int httpStatusCode = -1;
    // These fallbacks apply only when no status line was received; -1 lets callers tell this case
    // apart from any real HTTP code.
    String httpStatusReason = "unknown";
    if (httpStatus != null) {
      httpStatusCode = httpStatus.getStatusCode();
      httpStatusReason = httpStatus.getReasonPhrase();
    }

    return new FMEHttpResponse(responseBody, httpStatusCode, httpStatusReason);
  }

  /**
   * setHeader replaces any header of the same name already on the request, so each key ends up
   * with exactly one value.
   */
  private static void setHeaders(HttpRequestBase msg, Map<String, String> header) {
    for (String key: header.keySet()) {
      msg.setHeader(key, header.get(key));
    }
  }

  private static void setEntity(HttpEntityEnclosingRequestBase msg, String data) {
    if (data != null) {
      msg.setEntity(new StringEntity(data, StandardCharsets.UTF_8));
    }
  }

  /**
   * The byte body is typed application/octet-stream, and a null array leaves the request without a
   * body.
   */
  private static void setEntity(HttpEntityEnclosingRequestBase msg, byte[] data) {
    if (data != null) {
      msg.setEntity(new ByteArrayEntity(data, ContentType.APPLICATION_OCTET_STREAM));
    }
  }

  /**
   * Each file becomes its own part under the request's name, so a request holding three files
   * yields three parts that share one field name. A null list adds nothing.
   */
  private static MultipartEntityBuilder setFileEntities(MultipartEntityBuilder entityBuilder, List<MultipartFileRequest> fileRequests) {
    if (fileRequests != null) {

      for (MultipartFileRequest fileRequest : fileRequests) {
        for (File file : fileRequest.getFiles()) {

          // Supplying Content-Disposition here stops the builder from generating its own, since
          // the builder only adds one when the part lacks it.
          FormBodyPart formBodyPart = FormBodyPartBuilder.create()
              .setName(fileRequest.getName())
              .addField("Content-Disposition", IOUtils.getMultipartContentDisposition(file.getName(), fileRequest.getName()))
              .setBody(new FileBody(file, ContentType.MULTIPART_FORM_DATA.withCharset(StandardCharsets.UTF_8), file.getName()))
              .build();

          entityBuilder.addPart(formBodyPart);
        }
      }
    }
    return entityBuilder;
  }

  /**
   * Each form entry becomes a text part typed application/json, whatever its content. Part order
   * follows the map's iteration order, and a null map adds nothing.
   */
  private static MultipartEntityBuilder setFormDataEntities(MultipartEntityBuilder entityBuilder, Map<String, String> formData) {
    if (formData != null) {

      for (Map.Entry<String, String> entry : formData.entrySet()) {
        String key = entry.getKey();
        String value = entry.getValue();

        entityBuilder.addTextBody(key, value, ContentType.APPLICATION_JSON);
      }
    }
    return entityBuilder;
  }

  private static HttpClientBuilder configureSSLAndRedirects(HttpClientBuilder clientBuilder) throws FMEWebServiceException {
    // Use the default SSL socket factory, which verifies certificates and host names
    SSLConnectionSocketFactory sslsf = SSLConnectionSocketFactory.getSocketFactory();
    clientBuilder.setSSLSocketFactory(sslsf);
    // Set our custom redirect strategy for the client.
    return clientBuilder.setRedirectStrategy(new FMERedirectStrategy());
  }

  /**
   * Reading line by line drops the line breaks, so a body of two lines "a" and "b" comes back as
   * "ab". The text is decoded as UTF-8 regardless of the charset the response declares.
   */
  private static String readResponseEntity(CloseableHttpResponse response, String filePath) throws IOException {
    StringBuilder stringBuilder = new StringBuilder();

    HttpEntity entity = response.getEntity();
    if (entity != null) {
      if (StringUtils.isEmpty(filePath)) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8))) {
          String line = reader.readLine();
          while (line != null) {
            stringBuilder.append(line);
            line = reader.readLine();
          }
        }
      }
      else{
        File file = new File(filePath);
        if(!file.exists())
          file.createNewFile();

        // Opening the stream without append replaces any earlier contents, and toByteArray holds
        // the whole body in memory before it is written.
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
          fileOutputStream.write(EntityUtils.toByteArray(entity));
        }
      }
    }
    // Releases the entity's stream in both branches, including after the body was written to a
    // file.
    EntityUtils.consume(entity);

    return stringBuilder.toString();
  }

  /**
   * Sends a PUT with both Accept and Content-Type fixed to application/json.
   */
  public static FMEHttpResponse put(String url, String putData, IFMEProxyConfig proxyConfig) throws FMEWebServiceException {
    Map<String, String> header = new HashMap<>();
    header.put("Accept", "application/json");
    header.put("Content-Type", "application/json");

    return put(url, header, putData, proxyConfig);
  }

  /**
   * PUT has no timeout parameter and always goes through the short buildHttpResponse form.
   */
  public static FMEHttpResponse put(String url, Map<String, String> header, String putData, IFMEProxyConfig proxyConfig) throws FMEWebServiceException {

    HttpPut msg = new HttpPut(url);
    setHeaders(msg, header);
    setEntity(msg, putData);

    return buildHttpResponse(msg, proxyConfig);
  }

  public static FMEHttpResponse get(String url, IFMEProxyConfig proxyConfig) throws FMEWebServiceException {
    Map<String, String> header = new HashMap<>();
    header.put("Accept", "application/json");

    return get(url, header, proxyConfig);
  }

  /**
   * Works like the plain GET but adds a socket timeout in seconds; a value of 0 or less sets none.
   */
  public static FMEHttpResponse get(String url, IFMEProxyConfig proxyConfig, int socketTimeoutSeconds) throws FMEWebServiceException {
    Map<String, String> header = new HashMap<>();
    header.put("Accept", "application/json");

    return get(url, header, proxyConfig, socketTimeoutSeconds);
  }

  public static FMEHttpResponse get(String url, Map<String, String> header, IFMEProxyConfig proxyConfig) throws FMEWebServiceException {
    return get(url, header, proxyConfig, -1);
  }

  public static FMEHttpResponse get(String url, Map<String, String> header, IFMEProxyConfig proxyConfig, int socketTimeoutSeconds) throws FMEWebServiceException {

    HttpGet msg = new HttpGet(url);
    setHeaders(msg, header);

    return buildHttpResponse(msg, proxyConfig, null, socketTimeoutSeconds);
  }

  /**
   * Downloads the body into filePath with only the Accept header set. The returned FMEHttpResponse
   * keeps the status but has an empty body.
   */
  public static FMEHttpResponse getFile(String url, String filePath, IFMEProxyConfig proxyConfig) throws FMEWebServiceException {
    Map<String, String> header = new HashMap<>();
    header.put("Accept", "application/json");

    return getFile(url, header, filePath, proxyConfig);
  }

  /**
   * A null or empty filePath makes this behave like get, returning the body as text.
   */
  public static FMEHttpResponse getFile(String url, Map<String, String> header, String filePath, IFMEProxyConfig proxyConfig) throws FMEWebServiceException {

    HttpGet msg = new HttpGet(url);
    setHeaders(msg, header);

    return buildHttpResponse(msg, proxyConfig, filePath, -1);
  }

  public static FMEHttpResponse delete(String url, IFMEProxyConfig proxyConfig) throws FMEWebServiceException {
    Map<String, String> header = new HashMap<>();
    header.put("Accept", "application/json");

    return delete(url, header, proxyConfig);
  }

  public static FMEHttpResponse delete(String url, Map<String, String> header, IFMEProxyConfig proxyConfig) throws FMEWebServiceException {
    return delete(url, header, proxyConfig, -1);
  }
  
  public static FMEHttpResponse delete(String url, Map<String, String> header, IFMEProxyConfig proxyConfig, int socketTimeoutSeconds) throws FMEWebServiceException {
    
    HttpDelete msg = new HttpDelete(url);
    setHeaders(msg, header);

    return buildHttpResponse(msg, proxyConfig, null, socketTimeoutSeconds);
  }

  /**
   * Routes through the proxy only when one is enabled and the target host is not bypassed. For
   * example, if the proxy is enabled but bypassProxy is true for the host, the request goes direct
   * and null is returned.
   */
  public static HttpClientContext configureContext(HttpRequestBase msg, IFMEProxyConfig proxyConfig) {
    HttpClientContext context = null;

    // this is run per host
    String targetHost = msg.getURI().getHost();

    if (proxyConfig != null && proxyConfig.getIsProxyEnabled() && !proxyConfig.bypassProxy(targetHost)) {
      // The proxy is placed on this request's config, so it affects only this request.
      HttpHost proxy = new HttpHost(proxyConfig.getHost(), proxyConfig.getPort(), proxyConfig.getScheme());
      // Settings already on the request, such as its socket timeout, are kept.
      RequestConfig config = RequestConfig.copy(msg.getConfig() != null ? msg.getConfig() : RequestConfig.DEFAULT).setProxy(proxy).build();
      msg.setConfig(config);

      // add proxy authentication if required
      if (proxyConfig.getRequiresAuthentication()) {
        String userName = proxyConfig.getAuthenticationCredentials().getUserName();
        String password = proxyConfig.getAuthenticationCredentials().getPassword();
        // Any authentication method other than the three mapped ones gives null. In that case no
        // credentials context is made, although the proxy route stays set.
        String authScheme = getAuthScheme(proxyConfig.getAuthenticationCredentials().getAuthenticationMethod());

        // this is also run per host
        context = getProxyAuth(proxy, userName, password, authScheme);
      }
    }

    return context;
  }

  /**
   * Returns the exact names under which getProxyAuth registers its scheme factories and scopes its
   * credentials, so the strings must match.
   */
  private static String getAuthScheme(IFMEProxyCredentials.AuthenticationMethod authMethod) {
    if (authMethod == IFMEProxyCredentials.AuthenticationMethod.BASIC)
      return "Basic";
    else if (authMethod == IFMEProxyCredentials.AuthenticationMethod.NTLM)
      return "NTLM";
    else if (authMethod == IFMEProxyCredentials.AuthenticationMethod.DIGEST)
      return "Digest";

    return null;
  }

  private static HttpClientContext getProxyAuth(HttpHost proxy, String userName, String password, String authScheme) {
    HttpClientContext proxyAuth = null;

    // A null or empty scheme yields a null context.
    if (authScheme != null && authScheme.length() > 0) {
      // A fresh context for each request holds its own credentials store and scheme registry.
      proxyAuth = HttpClientContext.create();
      proxyAuth.setCredentialsProvider(new BasicCredentialsProvider());

      // set the auth scheme from the one chosen. Need a registry to establish the mapping of auth method to auth scheme
      Registry<AuthSchemeProvider> authSchemeRegistry = RegistryBuilder.<AuthSchemeProvider> create().register("NTLM", new NTLMSchemeFactory())
          .register("Basic", new BasicSchemeFactory()).register("Digest", new DigestSchemeFactory()).build();

      // use it for the context
      proxyAuth.setAuthSchemeRegistry(authSchemeRegistry);

      Credentials credentials;
      CredentialsProvider credsProvider = proxyAuth.getCredentialsProvider();

      // set the real credentials
      if (authScheme.equals("NTLM")) {
        // Both credential types receive a single "user:password" string, which their constructors
        // split at the colon.
        credentials = new NTCredentials(userName + ":" + password);
      }
      else if (authScheme.equals("Basic") || authScheme.equals("Digest")) {
        credentials = new UsernamePasswordCredentials(userName + ":" + password);
      }
      else {
        // not implemented
        proxyAuth = null;
        return proxyAuth;
      }

      // The credentials apply to the proxy's host and port, any realm, and only the chosen scheme.
      credsProvider.setCredentials(new AuthScope(proxy.getHostName(), proxy.getPort(), AuthScope.ANY_REALM, authScheme), credentials);
    }

    return proxyAuth;
  }

}
