/*
 * Sends HTTP POST, PUT, GET and DELETE requests to a server and returns the status code, reason
 * phrase and body text as an FMEHttpResponse; getFile writes the body to a file instead. Every
 * public request method takes the same path: copy the caller's headers onto the request, attach a
 * UTF-8 body where the verb has one, call configure to apply an optional proxy and proxy
 * credentials, build a client with the default trust store and FMERedirectStrategy, execute, read
 * the response, then close the client. No state is shared between calls, because each call builds
 * and closes its own client. I/O and SSL set-up failures are rethrown as FMEWebServiceException
 * under one error code. The shorter overloads only fill in default Accept headers, plus
 * Content-Type for verbs that send a body.
 */
package COM.elrolix.fmewebservices;

import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyCredentials;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.net.URI;
import java.security.KeyManagementException;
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
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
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
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.auth.DigestSchemeFactory;
import org.apache.http.impl.auth.NTLMSchemeFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.TrustStrategy;
import org.apache.http.util.EntityUtils;

public class FMEServerHttpUtils implements IWebServicesConstants
{
    /**
     * Lets LaxRedirectStrategy decide which responses are followed, but builds the follow-up
     * request itself, so a redirected request with a body keeps its verb and entity instead of
     * being turned into a GET.
     */
    static class FMERedirectStrategy extends LaxRedirectStrategy 
	{
        public HttpUriRequest getRedirect(
                HttpRequest request, HttpResponse response, HttpContext context)
                throws ProtocolException {
            // getLocationURI reads the response's Location header and resolves it against the
            // original request; a missing or malformed header raises ProtocolException.
            final URI uri = getLocationURI(request, response, context);
            final String method = request.getRequestLine().getMethod();
            // HEAD and GET carry no body, so a new request of the same verb on the new URI is
            // enough.
            if (method.equalsIgnoreCase(HttpHead.METHOD_NAME)) {
                return new HttpHead(uri);
            } else if (method.equalsIgnoreCase(HttpGet.METHOD_NAME)) {
                return new HttpGet(uri);
            } else {
				// Any other verb, such as POST, PUT or DELETE, is copied with its headers and
				// entity and pointed at the new URI, so the method survives the redirect.
				HttpUriRequest newRequest = RequestBuilder.copy(request).setUri(uri).build(); 
				// The client adds its own Content-Length when it sends the entity; a copied one
				// left in place would make the request be rejected with a ProtocolException.
				newRequest.removeHeaders("Content-Length");
                return newRequest;
            }
        }
	}
	
	/**
	 * Send the post to the server using the "post-method"
	 */
	public static FMEHttpResponse post(String url, String postData, IFMEProxyConfig proxyConfig) throws FMEWebServiceException
	{
		// Default JSON headers; the map overload below copies them onto the request.
		Map<String, String> header = new HashMap<String, String>();
		
		header.put("Accept", "application/json");
		header.put("Content-Type", "application/json");
		
		return post(url, header, postData, proxyConfig);
	}

	/**
	 * Send the post to the server using the "post-method"
	 */
	public static FMEHttpResponse post(String url,  Map<String, String> header, String postData, IFMEProxyConfig proxyConfig) throws FMEWebServiceException
	{
		// Stays null until build succeeds, so the finally block only closes a client that was
		// actually created.
		CloseableHttpClient client = null;
		
		// Collects the response text; it stays empty when the response has no entity.
		StringBuilder body = new StringBuilder();
		StatusLine httpStatus = null;

		HttpPost msg = new HttpPost(url);

		// setHeader replaces any header of the same name, so each key ends up with one value; a
		// null map fails before anything is sent.
		for (String key : header.keySet()) 
		   msg.setHeader(key, header.get(key));
		
		// A null payload sends the POST with no entity at all.
		if (postData != null) 
		{
			try
			{
				// The text is encoded as UTF-8. The Content-Type header set
				// above is sent in place of the entity's own text/plain type.
				msg.setEntity(new StringEntity(postData, "UTF-8"));
			}
			catch (UnsupportedCharsetException ex)
			{
				throw new FMEWebServiceException(ex, kFMS_929026, ex.getMessage());
			}
		}

		HttpClientBuilder clientBuilder = HttpClients.custom();
		// Applies any proxy to msg before execution; the returned context is null unless proxy
		// credentials apply, and execute then works without a caller-supplied context.
		HttpClientContext context = configure(msg, proxyConfig);
		
		try
		{
			SSLContextBuilder builder = new SSLContextBuilder();
			// Use the default trust store
			builder.loadTrustMaterial(null, (TrustStrategy) null);

			// Built from the SSL context above, it replaces the client's default socket factory
			// for https URLs.
			SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(builder.build());
			clientBuilder.setSSLSocketFactory(sslsf);
			clientBuilder.setRedirectStrategy(new FMERedirectStrategy());
			// A new client per call, so no connections are pooled or reused between requests.
			client = clientBuilder.build();
			
			// try-with-resources closes the response before the finally block closes the client.
			try (CloseableHttpResponse response = client.execute(msg, context))
			{
				// Kept outside the response scope so the status is still available after the
				// response is closed.
				httpStatus = response.getStatusLine();
				HttpEntity entity = response.getEntity();
				if (entity != null)
				{
					try(BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8)))
					{
						// readLine strips line terminators, so a multi-line body comes back as one
						// string with the breaks removed. The reader decodes UTF-8.
						for (String line = reader.readLine(); line != null; line = reader.readLine())
							body.append(line);	
					}
				}
				// Drains whatever is left of the entity stream so the connection is released; a
				// null entity is ignored.
				EntityUtils.consume(entity);
			}
		}
		catch (IOException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException ex)
		{
			// I/O, trust-store and SSL-context failures are all wrapped under one error code, with
			// the original exception as the cause.
			throw new FMEWebServiceException(ex, kFMS_929026, ex.getMessage());
		}
		finally
		{
			// Closing runs on success and on failure; a failure to close is wrapped the same way.
			if (client != null)
			{
				try
				{
					client.close();
				}
				catch (IOException ex)
				{
					throw new FMEWebServiceException(ex, kFMS_929026, ex.getMessage());
				}
			}
		}

		// Fallbacks for when no status line was recorded, so the result always carries a code and
		// a reason.
		int httpStatusCode = -1;
		String httpStatusReason = "unknown";
		
		if (httpStatus != null)
		{
			httpStatusCode = httpStatus.getStatusCode();
			httpStatusReason = httpStatus.getReasonPhrase();
		}
		
		// Example: a 200 OK reply whose body is {"id":1} gives body {"id":1}, code 200 and reason
		// OK.
		return new FMEHttpResponse(body.toString(), httpStatusCode, httpStatusReason);
	}
	
	/**
	 * Send the put to the server using the "put-method"
	 */
	public static FMEHttpResponse put(String url, String putData, IFMEProxyConfig proxyConfig) throws FMEWebServiceException
	{
		// Same defaults as post, so the request body is sent and answered as JSON.
		Map<String, String> header = new HashMap<String, String>();
		
		header.put("Accept", "application/json");
		header.put("Content-Type", "application/json");
		
		return put(url, header, putData, proxyConfig);
	}

	/**
	 * Send the put to the server using the "put-method"
	 */
	public static FMEHttpResponse put(String url,  Map<String, String> header, String putData, IFMEProxyConfig proxyConfig) throws FMEWebServiceException
	{
		CloseableHttpClient client = null;
		
		StringBuilder body = new StringBuilder();
		StatusLine httpStatus = null;

		HttpPut msg = new HttpPut(url);

		for (String key : header.keySet()) 
		   msg.setHeader(key, header.get(key));
		
		// A null payload sends the PUT with no entity.
		if (putData != null) 
		{
			try
			{
				// Encoded as UTF-8; as in post, the Content-Type from the map is sent instead of
				// the entity's own type.
				msg.setEntity(new StringEntity(putData, "UTF-8"));
			}
			catch (UnsupportedCharsetException ex)
			{
				throw new FMEWebServiceException(ex, kFMS_929026, ex.getMessage());
			}
		}

		HttpClientBuilder clientBuilder = HttpClients.custom();
		HttpClientContext context = configure(msg, proxyConfig);
		
		try
		{
			SSLContextBuilder builder = new SSLContextBuilder();
			// Use the default trust store
			builder.loadTrustMaterial(null, (TrustStrategy) null);

			SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(builder.build());
			clientBuilder.setSSLSocketFactory(sslsf);
			clientBuilder.setRedirectStrategy(new FMERedirectStrategy());
			client = clientBuilder.build();
			
			// From here on the flow matches post exactly; only the verb differs.
			try (CloseableHttpResponse response = client.execute(msg, context))
			{
				httpStatus = response.getStatusLine();
				HttpEntity entity = response.getEntity();
				if (entity != null)
				{
					try(BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8)))
					{
						// Line terminators are dropped here too, so the body comes back as one
						// joined string.
						for (String line = reader.readLine(); line != null; line = reader.readLine())
							body.append(line);	
					}
				}
				EntityUtils.consume(entity);
			}
		}
		catch (IOException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException ex)
		{
			throw new FMEWebServiceException(ex, kFMS_929026, ex.getMessage());
		}
		finally
		{
			if (client != null)
			{
				try
				{
					client.close();
				}
				catch (IOException ex)
				{
					throw new FMEWebServiceException(ex, kFMS_929026, ex.getMessage());
				}
			}
		}

		// Same fallback of -1 and "unknown" as in post.
		int httpStatusCode = -1;
		String httpStatusReason = "unknown";
		
		if (httpStatus != null)
		{
			httpStatusCode = httpStatus.getStatusCode();
			httpStatusReason = httpStatus.getReasonPhrase();
		}
		
		return new FMEHttpResponse(body.toString(), httpStatusCode, httpStatusReason);
	}
	
	/**
	 * Send the get to the server using the "get-method"
	 */
	public static FMEHttpResponse get(String url, IFMEProxyConfig proxyConfig) throws FMEWebServiceException
	{
		Map<String, String> header = new HashMap<String, String>();
		
		// Only Accept is set, since a GET sends no body.
		header.put("Accept", "application/json");
		
		return get(url, header, proxyConfig);
	}
	/**
	 * Send the get to the server using the "get-method"
	 */
	public static FMEHttpResponse get(String url,  Map<String, String> header, IFMEProxyConfig proxyConfig) throws FMEWebServiceException
	{
		CloseableHttpClient client = null;
		
		StringBuilder body = new StringBuilder();
		StatusLine httpStatus = null;

		// No entity is attached; apart from that the flow matches post.
		HttpGet msg = new HttpGet(url);

		for (String key : header.keySet()) 
		   msg.setHeader(key, header.get(key));
		
		HttpClientBuilder clientBuilder = HttpClients.custom();
		HttpClientContext context = configure(msg, proxyConfig);
		
		try
		{
			SSLContextBuilder builder = new SSLContextBuilder();
			// Use the default trust store
			builder.loadTrustMaterial(null, (TrustStrategy) null);

			SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(builder.build());
			clientBuilder.setSSLSocketFactory(sslsf);
			clientBuilder.setRedirectStrategy(new FMERedirectStrategy());
			client = clientBuilder.build();
			
			try (CloseableHttpResponse response = client.execute(msg, context))
			{
				httpStatus = response.getStatusLine();
				HttpEntity entity = response.getEntity();
				if (entity != null)
				{
					try(BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8)))
					{
						// The decoded lines are joined without their breaks, as in post.
						for (String line = reader.readLine(); line != null; line = reader.readLine())
							body.append(line);
					}
				}
				EntityUtils.consume(entity);
			}
		}
		catch (IOException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException ex)
		{
			throw new FMEWebServiceException(ex, kFMS_929026, ex.getMessage());
		}
		finally
		{
			if (client != null)
			{
				try
				{
					client.close();
				}
				catch (IOException ex)
				{
					throw new FMEWebServiceException(ex, kFMS_929026, ex.getMessage());
				}
			}
		}

		int httpStatusCode = -1;
		String httpStatusReason = "unknown";
		
		if (httpStatus != null)
		{
			httpStatusCode = httpStatus.getStatusCode();
			httpStatusReason = httpStatus.getReasonPhrase();
		}
		
		// The status code is returned as sent; callers must check it, because error statuses do
		// not throw here.
		return new FMEHttpResponse(body.toString(), httpStatusCode, httpStatusReason);
	}
	
	/**
	 * Same default Accept header as get; the body goes to filePath and not into the returned
	 * response.
	 */
	public static FMEHttpResponse getFile(String url, String filePath, IFMEProxyConfig proxyConfig) throws FMEWebServiceException
	{
		Map<String, String> header = new HashMap<String, String>();
		
		header.put("Accept", "application/json");
		
		return getFile(url, header, filePath, proxyConfig);
	}
	
	/**
	 * Send the get to the server using the "get-method" and write the response body to a file
	 */
	public static FMEHttpResponse getFile(String url,  Map<String, String> header, String filePath, IFMEProxyConfig proxyConfig) throws FMEWebServiceException
	{
		CloseableHttpClient client = null;
		
		// Never filled in this method, so the returned response always has an empty body and the
		// data exists only in the file.
		StringBuilder body = new StringBuilder();
		StatusLine httpStatus = null;

		HttpGet msg = new HttpGet(url);

		for (String key : header.keySet()) 
		   msg.setHeader(key, header.get(key));
		
		HttpClientBuilder clientBuilder = HttpClients.custom();
		HttpClientContext context = configure(msg, proxyConfig);
		try
		{
			SSLContextBuilder builder = new SSLContextBuilder();
			// Use the default trust store
			builder.loadTrustMaterial(null, (TrustStrategy) null);

			SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(builder.build());
			clientBuilder.setSSLSocketFactory(sslsf);
	        clientBuilder.setRedirectStrategy(new FMERedirectStrategy());
			client = clientBuilder.build();
			
			try (CloseableHttpResponse response = client.execute(msg, context))
			{
				httpStatus = response.getStatusLine();
				HttpEntity entity = response.getEntity();

				/**write to file**/
				if (entity != null)
				{
					// The file is only touched when the response has an entity; otherwise an
					// existing file is left as it was.
					File file = new File(filePath);
					
					// createNewFile throws IOException when the parent directory does not exist,
					// and that is wrapped below like any other I/O error.
					if(!file.exists())
					{
						file.createNewFile();
					}
					
					// FileOutputStream truncates an existing file, and the body is written for any
					// status code, including error replies.
					try (FileOutputStream fileOutputStream = new FileOutputStream(file))
					{
						// toByteArray reads the whole body into memory and then writes it in one
						// call, so the size of the download is bounded by the heap.
						fileOutputStream.write(EntityUtils.toByteArray(entity));
					}
				}
				EntityUtils.consume(entity);
			}
		}
		catch (IOException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException ex)
		{
			throw new FMEWebServiceException(ex, kFMS_929026, ex.getMessage());
		}
		finally
		{
			if (client != null)
			{
				try
				{
					client.close();
				}
				catch (IOException ex)
				{
					throw new FMEWebServiceException(ex, kFMS_929026, ex.getMessage());
				}
			}
		}

		int httpStatusCode = -1;
		String httpStatusReason = "unknown";
		
		if (httpStatus != null)
		{
			httpStatusCode = httpStatus.getStatusCode();
			httpStatusReason = httpStatus.getReasonPhrase();
		}
		
		// Status and reason come from the response as usual; the body string is empty.
		return new FMEHttpResponse(body.toString(), httpStatusCode, httpStatusReason);
	}
	
	/**
	 * Send the delete to the server using the "delete-method"
	 */
	public static FMEHttpResponse delete(String url, IFMEProxyConfig proxyConfig) throws FMEWebServiceException
	{
		Map<String, String> header = new HashMap<String, String>();
		
		// Only Accept is set, since a DELETE here sends no body.
		header.put("Accept", "application/json");
		
		return delete(url, header, proxyConfig);
	}
	/**
	 * Send the delete to the server using the "delete-method"
	 */
	public static FMEHttpResponse delete(String url,  Map<String, String> header, IFMEProxyConfig proxyConfig) throws FMEWebServiceException
	{
		CloseableHttpClient client = null;
		
		StringBuilder body = new StringBuilder();
		StatusLine httpStatus = null;

		// HttpDelete has no entity, so the URL and headers are the only inputs sent.
		HttpDelete msg = new HttpDelete(url);

		for (String key : header.keySet()) 
		   msg.setHeader(key, header.get(key));
		
		HttpClientBuilder clientBuilder = HttpClients.custom();
		HttpClientContext context = configure(msg, proxyConfig);
		try
		{
			SSLContextBuilder builder = new SSLContextBuilder();
			// Use the default trust store
			builder.loadTrustMaterial(null, (TrustStrategy) null);

			SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(builder.build());
			clientBuilder.setSSLSocketFactory(sslsf);
	        clientBuilder.setRedirectStrategy(new FMERedirectStrategy());
			client = clientBuilder.build();

			try (CloseableHttpResponse response = client.execute(msg, context))
			{
				httpStatus = response.getStatusLine();
				HttpEntity entity = response.getEntity();
				if (entity != null)
				{
					try(BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8)))
					{
						for (String line = reader.readLine(); line != null; line = reader.readLine())
							body.append(line);	
					}
				}
				// Releases the connection even when the entity was read to the end above.
				EntityUtils.consume(entity);
			}
		}
		catch (IOException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException ex)
		{
			throw new FMEWebServiceException(ex, kFMS_929026, ex.getMessage());
		}
		finally
		{
			if (client != null)
			{
				try
				{
					client.close();
				}
				catch (IOException ex)
				{
					throw new FMEWebServiceException(ex, kFMS_929026, ex.getMessage());
				}
			}
		}

		int httpStatusCode = -1;
		String httpStatusReason = "unknown";
		
		if (httpStatus != null)
		{
			httpStatusCode = httpStatus.getStatusCode();
			httpStatusReason = httpStatus.getReasonPhrase();
		}
		
		// As with the other verbs, the status is returned and not checked here.
		return new FMEHttpResponse(body.toString(), httpStatusCode, httpStatusReason);
	}

	/**
	 * Method for configuring the HTTP connection. 
	 * 
	 * The connection is configured to use a proxy if one is specified in the configuration.
	 * 
	 * @param msg The HTTPbase request.
	 * 
	 * @param proxyConfig A IFMEProxyConfig object, which can be null.
	 * 
	 */
	public static HttpClientContext configure(HttpRequestBase msg, IFMEProxyConfig proxyConfig)
	{
		// Stays null when there is no proxy, when the proxy needs no authentication, or when its
		// method maps to no scheme.
		HttpClientContext context = null;
		
		// A null config or a disabled proxy leaves msg untouched, and the request goes straight to
		// the server.
		if ((proxyConfig != null) && (proxyConfig.getIsProxyEnabled()))
		{
			// Example: host h, port 8080 and scheme "http" route the request through h:8080 over
			// plain HTTP.
			HttpHost proxy = new HttpHost(proxyConfig.getHost(), proxyConfig.getPort(), proxyConfig.getScheme());
			// The RequestConfig holds only the proxy, so setConfig replaces any config already on
			// msg and other settings fall back to the client's defaults.
			RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
			msg.setConfig(config);

			if (proxyConfig.getRequiresAuthentication())
			{
				String userName = proxyConfig.getAuthenticationCredentials().getUserName();
				String password = proxyConfig.getAuthenticationCredentials().getPassword();

				// Converts the enum into the registry key that getProxyAuth expects; unsupported
				// methods give null, and no context is built.
				String authScheme = getAuthScheme(proxyConfig.getAuthenticationCredentials().getAuthenticationMethod());

				// The context ties the credentials to this proxy's host and port only.
				context = getProxyAuth(proxy, userName, password, authScheme);
			}
		}

		return context;
	}

	/**
	 * Method for converting the authentication mode as specified in the authentication credentials.
	 */
	private static String getAuthScheme(IFMEProxyCredentials.AuthenticationMethod authMethod)
	{
		// The returned strings must match the keys registered in getProxyAuth exactly; a null
		// method or any other enum value falls through to null.
		if (authMethod == IFMEProxyCredentials.AuthenticationMethod.BASIC)
			return "Basic";
		else if (authMethod == IFMEProxyCredentials.AuthenticationMethod.NTLM)
			return "NTLM";
		else if (authMethod == IFMEProxyCredentials.AuthenticationMethod.DIGEST)
			return "Digest";
		else
			return null; // Not supported
	}

	/**
	 * Method for various authentication flavors.
	 */
	private static HttpClientContext getProxyAuth(HttpHost proxy, String userName, String password, String authScheme)
	{
		// A null result means the request runs without proxy credentials.
		HttpClientContext proxyAuth = null;
		
		// A null or empty scheme gives a null context.
		if ((authScheme != null) && (authScheme.length() > 0))
		{
			// A fresh context per request, so credentials never carry over between calls.
			proxyAuth = HttpClientContext.create();
			proxyAuth.setCredentialsProvider(new BasicCredentialsProvider());
			// All three schemes are registered whatever authScheme is; the AuthScope below decides
			// which scheme the credentials answer.
			Registry<AuthSchemeProvider> authSchemeRegistry = RegistryBuilder.<AuthSchemeProvider>create()
					.register("NTLM", new NTLMSchemeFactory())
					.register("Basic", new BasicSchemeFactory())
					.register("Digest", new DigestSchemeFactory())
					.build();
			
			proxyAuth.setAuthSchemeRegistry(authSchemeRegistry);
			
			// The provider set just above; credentials added to it reach the context.
			CredentialsProvider credsProvider = proxyAuth.getCredentialsProvider();

			if ((authScheme != null) && (authScheme.length() > 0))
			{
				Credentials authCredentials = null;

				// The single-string credential constructors split the joined text back at a colon,
				// so user "u" and password "p" are passed as "u:p".
				if (authScheme.equals("NTLM"))
				{
					authCredentials = new NTCredentials(userName+":"+password);
				} 
				else if (authScheme.equals("Basic") || authScheme.equals("Digest"))
				{
					authCredentials = new UsernamePasswordCredentials(userName+":"+password);
				}
				else
				{
					// Not supported
					proxyAuth = null;
					return proxyAuth;
				}

				// The scope names the proxy and the chosen scheme, so if the proxy offers only
				// another registered scheme, no credentials match.
				credsProvider.setCredentials(new AuthScope(proxy.getHostName(), proxy.getPort(), AuthScope.ANY_REALM, authScheme), authCredentials);
			}
		}

		return proxyAuth;
	}
	
}
