/*
 * Runs FMEServerHttpUtils against two local TestServer instances, one as the target and one as a
 * proxy, and checks what each server receives. The proxy demands Proxy-Authorization before
 * anything else and then answers in place of the target. A reply from the proxy therefore shows
 * that a request went through it. proxyConfig() builds proxy settings the way the host hands them
 * in, and the last test gives them to a manager. Both servers are closed after each test.
 */
package COM.elrolix.fmewebservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyCredentials;
import COM.elrolix.fmewebservices.FMEWSTypes.FME_NameConnectionType;
import COM.elrolix.utility.ds.MultipartFileRequest;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The HTTP helper, direct and through the proxy that the host names. */
class HttpUtilsTest {
    /**
     * The target echoes the HTTP method as JSON with a trailing newline, and answers 404 for any
     * path starting with /missing.
     */
    private final TestServer target = new TestServer(request -> request.uri().startsWith("/missing")
        ? new TestServer.Reply(404, "{\"error\": \"not found\"}")
        : new TestServer.Reply(200, "{\"method\": \"" + request.method() + "\"}\n"));
    /** Answers for the target once its own credentials come: a challenge for /secured, a late answer for /slow. */
    private final TestServer proxy = new TestServer(request -> {
        // Without proxy credentials, the first reply is a 407 with a Basic challenge, so the
        // helper must send the request again with Proxy-Authorization.
        if (!request.headers().containsKey("Proxy-Authorization")) {
            return new TestServer.Reply(407, "", "Proxy-Authenticate", "Basic realm=\"proxy\"");
        }
        // A 401 challenge for /secured checks that the helper passes the status back and doesn't
        // answer it with the proxy credentials.
        if (request.uri().endsWith("/secured")) {
            return new TestServer.Reply(401, "", "WWW-Authenticate", "Basic realm=\"target\"");
        }
        // Sleeps 2000 ms on /slow, longer than the timeout the test passes.
        if (request.uri().endsWith("/slow")) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return new TestServer.Reply(200, "{\"access_token\": \"via proxy\"}");
    });
    @TempDir
    Path dir;

    HttpUtilsTest() throws Exception {}

    @AfterEach
    void stop() {
        target.close();
        proxy.close();
    }

    /** The proxy settings the host hands in: the test proxy, with Basic credentials, bypassed for one host name. */
    private IFMEProxyConfig proxyConfig() {
        IFMEProxyCredentials credentials = new IFMEProxyCredentials() {
            public String getUserName() { return "proxyuser"; }
            public String getPassword() { return "proxypass"; }
            public AuthenticationMethod getAuthenticationMethod() { return AuthenticationMethod.BASIC; }
        };
        return new IFMEProxyConfig() {
            public boolean getIsProxyEnabled() { return true; }
            // Only the host name localhost is bypassed; the target.url requests go through the
            // proxy, as the proxy test shows.
            public boolean bypassProxy(String host) { return host.equals("localhost"); }
            public String getHost() { return "127.0.0.1"; }
            public int getPort() { return proxy.port(); }
            public String getScheme() { return "http"; }
            public boolean getRequiresAuthentication() { return true; }
            public IFMEProxyCredentials getAuthenticationCredentials() { return credentials; }
        };
    }

    @Test
    void eachVerbReachesTheServer() throws Exception {
        // The body and the custom header must arrive unchanged, and the reply text is returned
        // without the server's trailing newline.
        FMEHttpResponse post = FMEServerHttpUtils.post(target.url("/post"), new HashMap<>(Map.of("X-Test", "1")), "a=b", null);
        assertEquals(200, post.getHttpStatus());
        assertEquals("{\"method\": \"POST\"}", post.getResponse());
        assertEquals("a=b", target.last().body());
        assertEquals("1", target.last().headers().getFirst("X-Test"));

        // put sends its string body as application/json.
        assertEquals("{\"method\": \"PUT\"}", FMEServerHttpUtils.put(target.url("/put"), "{}", null).getResponse());
        assertEquals("{}", target.last().body());
        assertEquals("application/json", target.last().headers().getFirst("Content-Type"));
        assertEquals("{\"method\": \"GET\"}", FMEServerHttpUtils.get(target.url("/get"), null).getResponse());
        assertEquals("{\"method\": \"DELETE\"}", FMEServerHttpUtils.delete(target.url("/delete"), null).getResponse());

        Path file = dir.resolve("download.json");
        // getFile writes the body to the file with its trailing newline kept, and leaves the
        // response text empty.
        FMEHttpResponse download = FMEServerHttpUtils.getFile(target.url("/file"), file.toString(), null);
        assertEquals("", download.getResponse());
        assertEquals("{\"method\": \"GET\"}\n", Files.readString(file));

        Path upload = dir.resolve("upload.txt");
        Files.writeString(upload, "file body");
        // A multipart post sends the form fields and file parts in one multipart/form-data body,
        // and each file part takes its file name from the file.
        FMEServerHttpUtils.post(target.url("/upload"), new HashMap<>(), Map.of("options", "{\"x\":1}"),
            List.of(new MultipartFileRequest("files", List.of(upload.toFile()))), null);
        String body = target.last().body();
        assertTrue(target.last().headers().getFirst("Content-Type").startsWith("multipart/form-data"));
        assertTrue(body.contains("name=\"files\"; filename=\"upload.txt\""), body);
        assertTrue(body.contains("file body"));
        assertTrue(body.contains("name=\"options\"") && body.contains("{\"x\":1}"), body);

        // A 404 comes back as a response with its status and body, not as an exception.
        FMEHttpResponse missing = FMEServerHttpUtils.get(target.url("/missing"), null);
        assertEquals(404, missing.getHttpStatus());
        assertEquals("{\"error\": \"not found\"}", missing.getResponse());
    }

    @Test
    void goesThroughTheProxyWithItsCredentialsUnlessTheHostIsBypassed() throws Exception {
        // The proxy's own reply comes back. The proxy received the full target URL as the request
        // URI and Basic credentials of user:password in Base64, and the target received nothing.
        FMEHttpResponse proxied = FMEServerHttpUtils.get(target.url("/get"), proxyConfig());
        assertEquals("{\"access_token\": \"via proxy\"}", proxied.getResponse());
        assertEquals(target.url("/get"), proxy.last().uri());
        assertEquals("Basic " + Base64.getEncoder().encodeToString("proxyuser:proxypass".getBytes(StandardCharsets.UTF_8)),
            proxy.last().headers().getFirst("Proxy-Authorization"));
        assertEquals(0, target.requests.size());

        // The same server reached by the name localhost is bypassed, so it gets the request
        // directly.
        FMEServerHttpUtils.get("http://localhost:" + target.port() + "/direct", proxyConfig());
        assertEquals("/direct", target.last().uri());
    }

    @Test
    void theProxyCredentialsGoOnlyToTheProxyAndTheSocketTimeoutStillHolds() throws Exception {
        // The target's 401 comes back as a status, and none of the requests the proxy received
        // carried an Authorization header.
        assertEquals(401, FMEServerHttpUtils.get(target.url("/secured"), proxyConfig()).getHttpStatus());
        assertTrue(proxy.requests.stream().noneMatch(r -> r.headers().containsKey("Authorization")));

        // The third argument sets a timeout of 1, shorter than the proxy's delay on /slow, so the
        // call fails with this message number.
        assertEquals(929026, assertThrows(FMEWebServiceException.class,
            () -> FMEServerHttpUtils.get(target.url("/slow"), proxyConfig(), 1)).getMessageNumber());
    }

    @Test
    void theManagersProxyCarriesTokenRequests() throws Exception {
        IFMENamedConnectionManager manager = TestStore.manager();
        // A token service whose token URL is the target; the token is read from the access_token
        // field and written into an Authorization header.
        IFMETokenService ws = (IFMETokenService) manager.createWebService(FME_NameConnectionType.FME_NC_TYPE_TOKEN);
        ws.setName("Tok");
        ws.setAccessTokenURL(target.url("/token"));
        ws.setAccessTokenResponseFormat("access_token");
        ws.setAuthorizationHeaderFormat("Authorization:Bearer [TOKEN]");
        manager.saveWebService(ws, null);
        IFMETokenConnection c = (IFMETokenConnection) manager.createNamedConnection(FME_NameConnectionType.FME_NC_TYPE_TOKEN, "Tok");
        c.setName("token");
        c.setKeyValues(Map.of("USER", "u"));
        manager.updateNamedConnection(c);

        // Once the manager has the proxy settings, asking for the header makes the token request,
        // and the proxy answers it with its own token. The format splits into the key
        // "Authorization:" and a value with [TOKEN] replaced.
        manager.setProxyConfig(proxyConfig());
        try {
            assertEquals(Map.of("Authorization:", "Bearer via proxy"), c.getAuthorizationHeader());
        } finally {
            // Cleared in finally so the proxy setting doesn't outlast this check, whether or not
            // it passes.
            manager.setProxyConfig(null);
        }
        // The proxy received the token URL, so the token request went through it.
        assertEquals(target.url("/token"), proxy.last().uri());
    }
}
