/*
 * Runs FMEOAuthV1WebService through the OAuth 1 request-token and access-token legs against a
 * local provider. The provider checks each request's signature itself and answers with fixed
 * tokens. It picks the token secret from the path: the request leg is signed with an empty token
 * secret, and the access leg with "rts", the secret that the request-leg reply hands out. Verified
 * parameters are appended to `signed` in arrival order, so index 0 is the request leg and index 1
 * the access leg. The access token is then kept on a named connection, and its secret is read back
 * encrypted.
 */
package COM.elrolix.fmewebservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import COM.elrolix.fmeserver.encryption.FMEEncryptionUtils;
import COM.elrolix.fmewebservices.FMEWSTypes.FME_NameConnectionType;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The OAuth 1 request and access token legs, signed with HMAC-SHA1. */
class OAuthV1AuthorizationTest {
    /** Base64 characters that percent-encoding changes, so the signing key differs unless each secret is encoded. */
    private static final String CONSUMER_SECRET = "Zm9v+YmFy/cXV4=";
    private TestServer provider;
    private FMEOAuthV1WebService ws;
    /**
     * When set, every request gets 401 before any check, so nothing is added to `signed`.
     */
    private boolean refuse;
    private final List<Map<String, String>> signed = new ArrayList<>();

    @BeforeEach
    void provider() throws Exception {
        // The returned manager is not kept here; the first test asks TestStore for it again when
        // it stores the connection.
        TestStore.manager();
        provider = new TestServer(request -> {
            if (refuse) {
                return new TestServer.Reply(401, "signature_invalid");
            }
            // The comparison is exact and includes any query string, so the request leg's URI
            // "/request?scope=read%20write" never matches and that leg is checked with an empty
            // token secret.
            boolean access = request.uri().equals("/access");
            // verify throws on a wrong signature, so that request is neither recorded nor answered
            // with 200.
            Map<String, String> params = verify(request, access ? "rts" : "");
            signed.add(params);
            return new TestServer.Reply(200, access ? "oauth_token=at&oauth_token_secret=ats" : "oauth_token=rt&oauth_token_secret=rts&oauth_callback_confirmed=true");
        });
        ws = new FMEOAuthV1WebService();
        ws.setName("OA1");
        ws.setConsumerKey("consumer");
        ws.setConsumerSecret(CONSUMER_SECRET);
        // The query parameter has to enter the signature base string, and the test expects it
        // decoded as "read write".
        ws.setRequestTokenURL(provider.url("/request?scope=read%20write"));
        ws.setAccessTokenURL(provider.url("/access"));
        ws.setAuthorizationURL(provider.url("/authorize"));
        ws.setCallbackURL("http://127.0.0.1/callback");
    }

    @AfterEach
    void stop() {
        provider.close();
    }

    /**
     * Gives RFC 3986 encoding from URLEncoder's form encoding, which writes a space as '+', leaves
     * '*' as is and escapes '~'. A literal '+' is already "%2B" before the first replace, so only
     * spaces turn into "%20". For example, "read write" becomes "read+write" and then
     * "read%20write".
     */
    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    /** Checks the request's HMAC-SHA1 signature (RFC 5849) and gives its signed parameters. */
    private Map<String, String> verify(TestServer.Request request, String tokenSecret) {
        // The sorted keys give the parameter order of the base string. A repeated name keeps only
        // its last value.
        TreeMap<String, String> params = new TreeMap<>();
        // Takes each key="value" pair from the Authorization header and percent-decodes the value.
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(request.headers().getFirst("Authorization"));
        while (m.find()) {
            params.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
        }
        // Limit 2 splits only at the first '?', so target[0] is the path and target[1] the raw
        // query.
        String[] target = request.uri().split("\\?", 2);
        // The form body and the query are parsed together. An empty body leaves an empty first
        // pair, and any piece without '=' fails the length check and is skipped.
        for (String pair : (request.body() + (target.length > 1 ? "&" + target[1] : "")).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        // The signature itself is excluded from the string it signs, and it is not returned with
        // the parameters.
        String signature = params.remove("oauth_signature");
        StringBuilder normalized = new StringBuilder();
        params.forEach((k, v) -> normalized.append(normalized.length() == 0 ? "" : "&").append(encode(k)).append('=').append(encode(v)));
        // Each part is encoded once more, so the '&' and '=' inside the normalized parameters
        // become %26 and %3D. The URL is rebuilt without the query from scheme, host, port and
        // path.
        String base = request.method() + "&" + encode(provider.url(target[0])) + "&" + encode(normalized.toString());
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            // With the empty token secret of the request leg, the key ends in a bare '&'.
            mac.init(new SecretKeySpec((encode(CONSUMER_SECRET) + "&" + encode(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8))), signature);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return params;
    }

    @Test
    void signsBothLegsAndTheConnectionKeepsTheAccessToken() throws Exception {
        IFMEOAuthV1Token request = ws.getRequestToken();
        assertEquals("rt", request.getToken());
        assertEquals("rts", request.getSecret());
        assertEquals("http://127.0.0.1/callback", signed.get(0).get("oauth_callback"));
        assertEquals("consumer", signed.get(0).get("oauth_consumer_key"));
        assertEquals("read write", signed.get(0).get("scope"));

        IFMEOAuthV1Token access = ws.getAccessToken(request.getToken(), request.getSecret(), "verif");
        assertEquals("at", access.getToken());
        assertEquals("ats", access.getSecret());
        assertEquals("verif", signed.get(1).get("oauth_verifier"));
        assertEquals("rt", signed.get(1).get("oauth_token"));

        IFMENamedConnectionManager manager = TestStore.manager();
        // The connection is made for service "OA1" and stored under the name "oauth1".
        IFMEOAuthV1Connection c = (IFMEOAuthV1Connection) manager.createNamedConnection(FME_NameConnectionType.FME_NC_TYPE_OAUTHV1, "OA1");
        c.setName("oauth1");
        c.setAccessToken(access.getToken());
        c.setAccessTokenSecret(access.getSecret());
        manager.updateNamedConnection(c);
        IFMEOAuthV1Connection read = (IFMEOAuthV1Connection) manager.getNamedConnection("oauth1", null);
        // The secret reads back as ciphertext, which decrypts to "ats" with TestStore's private
        // key.
        assertEquals("ats", FMEEncryptionUtils.AESdecryptData(read.getAccessTokenSecret(), TestStore.privateKey()));
    }

    @Test
    void aRefusedLegGivesItsError() {
        refuse = true;
        // Both legs fail with FMEWebServiceException, and each has its own message number. The
        // access leg is given made-up values because the request leg never returned a token.
        assertEquals(930964, assertThrows(FMEWebServiceException.class, ws::getRequestToken).getMessageNumber());
        assertEquals(930966, assertThrows(FMEWebServiceException.class, () -> ws.getAccessToken("rt", "rts", "verif")).getMessageNumber());
    }
}
