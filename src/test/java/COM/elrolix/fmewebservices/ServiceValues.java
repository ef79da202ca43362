/*
 * Test helper with no instances. full() sets the common fields and then the fields of the first
 * interface the service implements: basic, token, OAuth 2 or OAuth 1. A service stored and read
 * back can then be compared with assertSameValues. That method checks the class, then the common
 * getters, then the getters of the same branch. Both instanceof chains run in the same order, so a
 * service is filled and compared on the same branch. derivedFromSystemOAuth and
 * assertDerivedFromSystemOAuth form a pair: the first builds a service sourced from "SysOAuth",
 * and the second checks what reading it back gives.
 */
package COM.elrolix.fmewebservices;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** Web services of each type with every value set, and a check that two services hold the same values. */
final class ServiceValues {
    private ServiceValues() {}

    /**
     * Sets the values on the given object and returns it with its own type, so callers can use it
     * directly. Only the first matching branch runs.
     */
    static <T extends IFMEWebService> T full(T ws) {
        ws.setName("svc");
        ws.setDescription("desc");
        ws.setMarkdownDescription("*desc*");
        ws.setConnectionDescription("conn");
        ws.setMarkdownConnectionDescription("*conn*");
        ws.setHelpURL("http://127.0.0.1/help");
        ws.setVerifySslCertDefault(false);
        if (ws instanceof IFMEBasicService basic) {
            basic.setAuthenticationMethod(FMEWSTypes.FMEHTTPAuthMethod.FME_HTTP_AUTH_METHOD_NTLM);
        } else if (ws instanceof IFMETokenService token) {
            token.setAccessTokenURL("http://127.0.0.1/token");
            token.setAccessTokenRequestFormat("key=[API_KEY]");
            token.setAccessTokenResponseFormat("data.token");
            token.setExpiryTimeResponseFormat("data.expires");
            // Both the time type and the pattern are set, and both are compared later through
            // getExpiryTimeType and getExpiryTimeFormat.
            token.setExpiryTimeFormat(FMEWSTypes.FME_TimeType.FME_TIMEDATE, "%Y-%m-%d");
            token.setAuthorizationHeaderFormat("Authorization:Bearer [TOKEN]");
            token.setApiTokenItemName("tok");
            token.setSupportQueryStringAuthorization(true);
            token.setSupportHeaderAuthorization(false);
            token.setAccessTokenHeaders(Map.of("Content-Type", "application/json"));
            // Connection parameters are given as GUI lines, and assertSameValues compares them as
            // the list of their getGuiLine values, in order.
            token.addConnectionParameter("GUI OPTIONAL CHOICE REGION us%eu Region<space>name", "");
            token.addConnectionParameter("GUI NO_OP PASSWORD API_KEY Key", "");
        } else if (ws instanceof IFMEOAuthV2WebService oauth2) {
            oauth2.setClientID("client");
            oauth2.setClientSecret("secret");
            oauth2.setAuthorizationURL("http://127.0.0.1/auth");
            oauth2.setAuthCodeForTokenURL("http://127.0.0.1/code");
            oauth2.setTokenRefreshURL("http://127.0.0.1/refresh");
            oauth2.setTokenRefreshRequestFormat("refresh_token=[REFRESH_TOKEN]");
            oauth2.setRedirectURI("http://127.0.0.1/back");
            oauth2.setUserAgent("agent");
            oauth2.setApiTokenItemName("access");
            oauth2.setSupportHeaderAuthorization(true);
            oauth2.setClientSecretRequired(false);
            // With S256 and a verifier length of 64, the PKCE fields differ from an unset service,
            // so a round trip that dropped them would fail the comparison.
            oauth2.setPKCECodeChallengeMethod("S256");
            oauth2.setPKCECodeVerifierLength(64);
            oauth2.setAuthCodeForTokenRequestFormat("code=[CODE]");
            oauth2.setAuthCodeForTokenHeaders(Map.of("X-Code", "1"));
            oauth2.setTokenRefreshHeaders(Map.of("X-Refresh", "2"));
            // The prior-client lists are set alongside the current client so their round trip is
            // checked too.
            oauth2.setPriorClientIDs(List.of("old"));
            oauth2.setPriorClientSecrets(List.of("oldsecret"));
            oauth2.setPriorClientStates(List.of(1));
        } else if (ws instanceof IFMEOAuthV1WebService oauth1) {
            oauth1.setConsumerKey("consumer");
            oauth1.setConsumerSecret("consumersecret");
            oauth1.setRequestTokenURL("http://127.0.0.1/request");
            oauth1.setAccessTokenURL("http://127.0.0.1/access");
            oauth1.setAuthorizationURL("http://127.0.0.1/authorize");
            oauth1.setCallbackURL("http://127.0.0.1/callback");
        }
        return ws;
    }

    /** An OAuth 2 service on the system one that differs from it in its description, client secret and prior client. */
    static IFMEOAuthV2WebService derivedFromSystemOAuth(IFMENamedConnectionManager manager) {
        IFMEOAuthV2WebService ws = (IFMEOAuthV2WebService) manager.createWebService(FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_OAUTH);
        ws.setName("OAuth derived");
        // Names the service whose values fill in whatever this one leaves unset.
        ws.setSourceWebServiceName("SysOAuth");
        ws.setDescription("derived");
        ws.setClientID("sysclient");
        ws.setClientSecret("derivedsecret");
        ws.setAuthorizationURL("http://127.0.0.1/auth");
        ws.setAuthCodeForTokenURL("http://127.0.0.1/code");
        ws.setTokenRefreshURL("http://127.0.0.1/refresh");
        ws.setPriorClientIDs(List.of("old"));
        ws.setPriorClientSecrets(List.of("oldsecret"));
        // The prior state 2 differs from the 1 that full() uses.
        ws.setPriorClientStates(List.of(2));
        return ws;
    }

    /** The derived service read back: its own values over the system service's header templates. */
    static void assertDerivedFromSystemOAuth(IFMEWebService read) {
        IFMEOAuthV2WebService oauth2 = (IFMEOAuthV2WebService) read;
        assertEquals("derived", oauth2.getDescription());
        // Secrets are compared through the plaintext getters.
        assertEquals("derivedsecret", oauth2.getPlaintextClientSecret());
        assertEquals(Map.of("Authorization", "Basic [CLIENT_ID]:[CLIENT_SECRET]"), oauth2.getAuthCodeForTokenHeaders());
        assertEquals(Map.of("X-Refresh", "[CLIENT_ID]"), oauth2.getTokenRefreshHeaders());
        assertEquals(List.of("old"), oauth2.getPriorClientIDs());
        assertEquals(List.of("oldsecret"), oauth2.getPlaintextPriorClientSecrets());
    }

    /**
     * Applies each getter to both objects and asserts the results are equal. The first mismatch
     * fails the test, so the list order decides which field is reported. T lets each list be typed
     * by the interface its getters belong to.
     */
    private static <T> void same(T expected, T actual, List<Function<T, Object>> getters) {
        for (Function<T, Object> getter : getters) {
            assertEquals(getter.apply(expected), getter.apply(actual));
        }
    }

    static void assertSameValues(IFMEWebService expected, IFMEWebService actual) {
        // Checking the class first means the casts of `actual` in the branches below cannot fail.
        assertEquals(expected.getClass(), actual.getClass());
        same(expected, actual, List.of(IFMEWebService::getName, IFMEWebService::getDescription, IFMEWebService::getMarkdownDescription,
            IFMEWebService::getConnectionDescription, IFMEWebService::getMarkdownConnectionDescription, IFMEWebService::getHelpURL,
            IFMEWebService::getVerifySslCertDefault));
        if (expected instanceof IFMEBasicService basic) {
            assertEquals(basic.getAuthenticationMethod(), ((IFMEBasicService) actual).getAuthenticationMethod());
        } else if (expected instanceof IFMETokenService token) {
            same(token, (IFMETokenService) actual, List.of(IFMETokenService::getAccessTokenURL, IFMETokenService::getAccessTokenRequestFormat,
                IFMETokenService::getAccessTokenResponseFormat, IFMETokenService::getExpiryTimeResponseFormat, IFMETokenService::getExpiryTimeType,
                IFMETokenService::getExpiryTimeFormat, IFMETokenService::getAuthorizationHeaderFormat, IFMETokenService::getApiTokenItemName,
                IFMETokenService::supportQueryStringAuthorization, IFMETokenService::supportHeaderAuthorization,
                IFMETokenService::getAccessTokenHeaders,
                t -> t.getConnectionParameters().stream().map(IFMEConnectionParameter::getGuiLine).toList()));
        } else if (expected instanceof IFMEOAuthV2WebService oauth2) {
            same(oauth2, (IFMEOAuthV2WebService) actual, List.of(IFMEOAuthV2WebService::getClientID,
                IFMEOAuthV2WebService::getPlaintextClientSecret, IFMEOAuthV2WebService::getAuthorizationURL,
                IFMEOAuthV2WebService::getAuthCodeForTokenURL, IFMEOAuthV2WebService::getTokenRefreshURL,
                IFMEOAuthV2WebService::getTokenRefreshRequestFormat, IFMEOAuthV2WebService::getRedirectURI, IFMEOAuthV2WebService::getUserAgent,
                IFMEOAuthV2WebService::getApiTokenItemName, IFMEOAuthV2WebService::supportHeaderAuthorization,
                IFMEOAuthV2WebService::supportQueryStringAuthorization, IFMEOAuthV2WebService::clientSecretRequired,
                IFMEOAuthV2WebService::getPKCECodeChallengeMethod, IFMEOAuthV2WebService::getPKCECodeVerifierLength,
                IFMEOAuthV2WebService::getAuthCodeForTokenRequestFormat, IFMEOAuthV2WebService::getAuthCodeForTokenHeaders,
                IFMEOAuthV2WebService::getTokenRefreshHeaders, IFMEOAuthV2WebService::getPriorClientIDs,
                IFMEOAuthV2WebService::getPlaintextPriorClientSecrets, IFMEOAuthV2WebService::getPriorClientStates));
        } else if (expected instanceof IFMEOAuthV1WebService oauth1) {
            same(oauth1, (IFMEOAuthV1WebService) actual, List.of(IFMEOAuthV1WebService::getConsumerKey,
                IFMEOAuthV1WebService::getPlaintextConsumerSecret, IFMEOAuthV1WebService::getRequestTokenURL,
                IFMEOAuthV1WebService::getAccessTokenURL, IFMEOAuthV1WebService::getAuthorizationURL, IFMEOAuthV1WebService::getCallbackURL));
        }
    }
}
