/*
 * Runs OAuth 2 flows against a local provider that answers every path with the same JSON. Its
 * access token counts up with `grants` ("a1", then "a2"), so the token shows how many grants the
 * provider has made. Each test saves service "OA2" and a connection "oauth" with nonce "nonce-7"
 * through connection(). It then exchanges a code or lets an expired token refresh. Finally it
 * checks the recorded request, the values in fme_nc_keyvalues and the authorization the connection
 * gives.
 */
package COM.elrolix.fmewebservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import COM.elrolix.fmeserver.encryption.FMEEncryptionUtils;
import COM.elrolix.fmewebservices.FMEWSTypes.FME_NameConnectionType;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The OAuth 2 code exchange, refresh, and the authorization a connection gives. */
class OAuthV2AuthorizationTest {
    private IFMENamedConnectionManager manager;
    private TestServer provider;
    /**
     * JUnit makes a new instance for each test, so every test's first grant is "a1".
     */
    private final AtomicInteger grants = new AtomicInteger();
    private IFMEOAuthV2WebService ws;

    @BeforeEach
    void store() throws Exception {
        manager = TestStore.manager();
        provider = new TestServer(request -> new TestServer.Reply(200,
            "{\"access_token\": \"a" + grants.incrementAndGet() + "\", \"refresh_token\": \"r1\", \"expires_in\": 3600, \"team\": \"blue\"}"));
        ws = (IFMEOAuthV2WebService) manager.createWebService(FME_NameConnectionType.FME_NC_TYPE_OAUTH);
        ws.setName("OA2");
        ws.setClientID("client");
        ws.setClientSecret("s$cret");
        ws.setAuthorizationURL(provider.url("/authorize"));
        ws.setAuthCodeForTokenURL(provider.url("/code"));
        ws.setTokenRefreshURL(provider.url("/refresh"));
        // The placeholders are filled from the connection's refresh token and the service's client
        // ID; with refresh token "r0" this gives the body checked in the refresh test.
        ws.setTokenRefreshRequestFormat("grant_type=refresh_token&refresh_token=[REFRESH_TOKEN]&client_id=[CLIENT_ID]");
        ws.setRedirectURI("http://127.0.0.1/back");
        ws.setApiTokenItemName("access");
    }

    @AfterEach
    void stop() {
        provider.close();
    }

    /**
     * The service is saved first because the connection is created against its name. The nonce
     * lets the connection be found before it holds any token, and a null verifier leaves the
     * verifier unset.
     */
    private IFMEOAuthV2Connection connection(String codeVerifier) throws Exception {
        manager.saveWebService(ws, null);
        IFMEOAuthV2Connection c = (IFMEOAuthV2Connection) manager.createNamedConnection(FME_NameConnectionType.FME_NC_TYPE_OAUTH, "OA2");
        c.setName("oauth");
        c.setKeyValues(Map.of("VERIFY_SSL_CERT", "false"));
        c.setNonce("nonce-7");
        if (codeVerifier != null) {
            c.setCodeVerifier(codeVerifier);
        }
        manager.updateNamedConnection(c);
        return c;
    }

    /**
     * Each test stores only one connection, so the field name alone picks the row.
     */
    private String stored(String field) throws Exception {
        return TestStore.sql("SELECT value FROM fme_nc_keyvalues WHERE field = '" + field + "'");
    }

    @Test
    void exchangesTheCodeAndAuthorizesWithTheStoredToken() throws Exception {
        connection(null);
        // The one-argument lookup finds the connection by its nonce.
        IFMEOAuthV2Connection c = (IFMEOAuthV2Connection) manager.getNamedConnection("nonce-7");
        c.retrieveAccessTokenForCode("c0de");

        assertEquals("/code", provider.last().uri());
        // The client secret is form-encoded ('$' becomes %24), while the redirect URI is sent as
        // is and grant_type comes last.
        assertEquals("code=c0de&client_id=client&client_secret=s%24cret&redirect_uri=http://127.0.0.1/back"
            + "&grant_type=authorization_code", provider.last().body());
        assertEquals("a1", FMEEncryptionUtils.AESdecryptData(stored("ACCESS_TOKEN"), TestStore.privateKey()));
        assertEquals("r1", FMEEncryptionUtils.AESdecryptData(stored("REFRESH_TOKEN"), TestStore.privateKey()));
        assertEquals("blue", stored("team"));
        // After a successful exchange, the nonce no longer finds the connection, and its NONCE row
        // is gone.
        assertNull(manager.getNamedConnection("nonce-7"));
        assertEquals("0", TestStore.sql("SELECT count(*) FROM fme_nc_keyvalues WHERE field = 'NONCE'"));

        IFMEOAuthV2Connection read = (IFMEOAuthV2Connection) manager.getNamedConnection("oauth", null);
        // The header name is given with its colon and trailing space.
        assertEquals(Map.of("Authorization: ", "Bearer a1"), read.getAuthorizationHeader());
        assertEquals(Map.of("access", "a1"), read.getAuthorizationQueryString());
        assertFalse(read.getVerifySslCertificate());
        // Reading the stored token back made no further request, so only the code exchange reached
        // the provider.
        assertEquals(1, provider.requests.size());
    }

    @Test
    void withPkceSendsTheVerifierAndBasicCredentials() throws Exception {
        ws.setPKCECodeChallengeMethod("S256");
        connection("verifier-0123").retrieveAccessTokenForCode("c0de");

        assertEquals("code=c0de&client_id=client&client_secret=s%24cret&redirect_uri=http://127.0.0.1/back"
            + "&grant_type=authorization_code&code_verifier=verifier-0123", provider.last().body());
        // The Basic credentials carry the form-encoded secret "s%24cret", not the plain one.
        assertEquals("Basic " + Base64.getEncoder().encodeToString("client:s%24cret".getBytes(StandardCharsets.UTF_8)),
            provider.last().headers().getFirst("Authorization"));
    }

    @Test
    void anExpiredTokenIsRefreshedWithTheRefreshToken() throws Exception {
        IFMEOAuthV2Connection c = connection(null);
        c.setAccessToken("old");
        c.setRefreshToken("r0");
        // An expiry time of 1 counts as expired, so the next read refreshes the token with "r0"
        // instead of using "old".
        c.setExpiryTime(1);
        manager.updateNamedConnection(c);

        IFMEOAuthV2Connection read = (IFMEOAuthV2Connection) manager.getNamedConnection("oauth", null);
        assertEquals(Map.of("Authorization: ", "Bearer a1"), read.getAuthorizationHeader());
        assertEquals("/refresh", provider.last().uri());
        assertEquals("grant_type=refresh_token&refresh_token=r0&client_id=client", provider.last().body());
        assertEquals("a1", FMEEncryptionUtils.AESdecryptData(stored("ACCESS_TOKEN"), TestStore.privateKey()));

        // Forces another refresh, which sends "r1" (the refresh token the first refresh stored)
        // and gets "a2".
        assertEquals("a2", manager.refreshAuthorizationInfo("oauth", null).get("ACCESS_TOKEN"));
        assertEquals("grant_type=refresh_token&refresh_token=r1&client_id=client", provider.last().body());
        assertEquals(Map.of("access", "a2"), ((IFMEOAuthV2Connection) manager.getNamedConnection("oauth", null)).getAuthorizationQueryString());
    }
}
