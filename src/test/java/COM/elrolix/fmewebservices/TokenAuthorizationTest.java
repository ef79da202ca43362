/*
 * Before each test, saves a token web service whose access-token request goes to a local
 * TestServer, plus one connection with ACCOUNT and API_KEY values. The tests then check how the
 * connection fills in the request, reads the JSON answer, stores the token and reuses it. The
 * server builds its reply from the answer field at request time, so each test sets answer before
 * the first fetch. Each # becomes the running request count, which makes the tokens t1, t2 and so
 * on distinct. An answer containing error is sent with status 400.
 */
package COM.elrolix.fmewebservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import COM.elrolix.fmeserver.encryption.FMEEncryptionUtils;
import COM.elrolix.fmewebservices.FMEWSTypes.FME_NameConnectionType;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A token connection fetches its token from the token service's access-token URL. */
class TokenAuthorizationTest {
    private IFMENamedConnectionManager manager;
    private TestServer provider;
    /**
     * JUnit makes a fresh instance for each test method, so this counter restarts and the first
     * token is always t1.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    private String answer;

    @BeforeEach
    void store() throws Exception {
        manager = TestStore.manager();
        provider = new TestServer(request -> new TestServer.Reply(answer.contains("error") ? 400 : 200,
            answer.replace("#", String.valueOf(fetches.incrementAndGet()))));
        IFMETokenService ws = (IFMETokenService) manager.createWebService(FME_NameConnectionType.FME_NC_TYPE_TOKEN);
        ws.setName("Tok");
        ws.setAccessTokenURL(provider.url("/token?account=[ACCOUNT]"));
        // [ACCOUNT] and [API_KEY] are filled from the connection's key values. The test expects
        // the key k y to arrive form-encoded as k+y in the body.
        ws.setAccessTokenRequestFormat("key=[API_KEY]&grant=client");
        // These are dotted paths into the JSON answer: one picks the token, the other its
        // lifetime.
        ws.setAccessTokenResponseFormat("data.access_token");
        ws.setExpiryTimeResponseFormat("data.expires_in");
        // The test expects this split into the map key Authorization:, with the colon kept, and
        // the value Bearer followed by the token.
        ws.setAuthorizationHeaderFormat("Authorization:Bearer [TOKEN]");
        // This is the name under which getAuthorizationQueryString returns the token.
        ws.setApiTokenItemName("tok");
        ws.addConnectionParameter("GUI TEXT ACCOUNT Account", "");
        ws.addConnectionParameter("GUI PASSWORD API_KEY Key", "");
        manager.saveWebService(ws, null);
        IFMETokenConnection c = (IFMETokenConnection) manager.createNamedConnection(FME_NameConnectionType.FME_NC_TYPE_TOKEN, "Tok");
        c.setName("token");
        c.setKeyValues(Map.of("ACCOUNT", "acme", "API_KEY", "k y"));
        manager.updateNamedConnection(c);
    }

    @AfterEach
    void stop() {
        provider.close();
    }

    private IFMETokenConnection connection() throws Exception {
        return (IFMETokenConnection) manager.getNamedConnection("token", null);
    }

    private String storedToken() throws Exception {
        return TestStore.sql("SELECT value FROM fme_nc_keyvalues WHERE field = 'ACCESS_TOKEN'");
    }

    @Test
    void fetchesAToken_StoresIt_AndUsesItUntilItExpires() throws Exception {
        // An expires_in of -10 makes the first token already expired, so the next use fetches
        // again and gets t2.
        answer = "{\"data\": {\"access_token\": \"t#\", \"expires_in\": -10}}";
        assertEquals(Map.of("Authorization:", "Bearer t1"), connection().getAuthorizationHeader());
        assertEquals("/token?account=acme", provider.last().uri());
        assertEquals("key=k+y&grant=client", provider.last().body());
        // The token is stored encrypted, and decrypting it with the private key file gives t1
        // back.
        assertEquals("t1", FMEEncryptionUtils.AESdecryptData(storedToken(), TestStore.privateKey()));

        // With a lifetime of 3600, t2 is reused: the two query-string reads and the header read
        // send no request, so there are two requests in all.
        answer = "{\"data\": {\"access_token\": \"t#\", \"expires_in\": 3600}}";
        assertEquals(Map.of("tok", "t2"), connection().getAuthorizationQueryString());
        assertEquals(Map.of("tok", "t2"), connection().getAuthorizationQueryString());
        assertEquals(Map.of("Authorization:", "Bearer t2"), connection().getAuthorizationHeader());
        assertEquals(2, provider.requests.size());

        // refreshAuthorizationInfo fetches even though t2 is still valid, and later reads use the
        // new t3.
        assertEquals("t3", manager.refreshAuthorizationInfo("token", null).get("ACCESS_TOKEN"));
        assertEquals(Map.of("tok", "t3"), connection().getAuthorizationQueryString());
    }

    @Test
    void aProviderErrorLeavesNoToken() throws Exception {
        answer = "{\"error\": \"invalid_client\", \"error_description\": \"no\"}";
        IFMETokenConnection c = connection();
        // When the server answers 400, both ways of reading fail with the same message number. The
        // failed fetch leaves no ACCESS_TOKEN row.
        assertEquals(929020, assertThrows(FMEWebServiceException.class, c::getAuthorizationHeader).getMessageNumber());
        assertEquals(929020, assertThrows(FMEWebServiceException.class, c::getAuthorizationQueryString).getMessageNumber());
        assertNull(storedToken());
    }
}
