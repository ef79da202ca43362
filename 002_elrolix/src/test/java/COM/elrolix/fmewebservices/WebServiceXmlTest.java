package COM.elrolix.fmewebservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import COM.elrolix.fmeserver.encryption.FMEEncryptionKey;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeyAccessorDefault;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessor;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 16: web service XML round trips, with secrets under the given key. */
class WebServiceXmlTest {
    private static final IFMEEncryptionKeyAccessor key =
        new FMEEncryptionKeyAccessorDefault(new FMEEncryptionKey("xmlkey", new byte[16]));

    @BeforeAll
    static void store() throws Exception {
        TestStore.manager();
    }

    private static FMEWebService roundTrip(IFMEWebService ws, boolean includeSensitive) throws Exception {
        String xml = FMEWebServiceParser.generateWebServiceXml(ws, null, key, false, includeSensitive);
        return FMEWebServiceParser.parseWebService(xml, null, key);
    }

    private static void common(IFMEWebService ws) {
        ws.setName("svc");
        ws.setDescription("desc");
        ws.setMarkdownDescription("*desc*");
        ws.setConnectionDescription("conn");
        ws.setMarkdownConnectionDescription("*conn*");
        ws.setHelpURL("http://127.0.0.1/help");
        ws.setVerifySslCertDefault(false);
        ws.setVersion(3);
    }

    private static void assertCommon(IFMEWebService read) {
        assertEquals("svc", read.getName());
        assertEquals("desc", read.getDescription());
        assertEquals("*desc*", read.getMarkdownDescription());
        assertEquals("conn", read.getConnectionDescription());
        assertEquals("*conn*", read.getMarkdownConnectionDescription());
        assertEquals("http://127.0.0.1/help", read.getHelpURL());
        assertFalse(read.getVerifySslCertDefault());
        assertEquals(3, read.getVersion());
    }

    @Test
    void basicAndTokenServicesRoundTrip() throws Exception {
        FMEBasicService basic = new FMEBasicService();
        common(basic);
        basic.setAuthenticationMethod(FMEWSTypes.FMEHTTPAuthMethod.FME_HTTP_AUTH_METHOD_NTLM);
        FMEBasicService basicRead = assertInstanceOf(FMEBasicService.class, roundTrip(basic, true));
        assertCommon(basicRead);
        assertEquals(FMEWSTypes.FMEHTTPAuthMethod.FME_HTTP_AUTH_METHOD_NTLM, basicRead.getAuthenticationMethod());

        FMETokenService token = new FMETokenService();
        common(token);
        token.setAccessTokenURL("http://127.0.0.1/token");
        token.setAccessTokenRequestFormat("key=[API_KEY]");
        token.setAccessTokenResponseFormat("data.token");
        token.setExpiryTimeResponseFormat("data.expires");
        token.setExpiryTimeFormat(FMEWSTypes.FME_TimeType.FME_TIMEDATE, "%Y-%m-%d");
        token.setAuthorizationHeaderFormat("Authorization:Bearer [TOKEN]");
        token.setApiTokenItemName("tok");
        token.setSupportQueryStringAuthorization(true);
        token.setSupportHeaderAuthorization(false);
        token.setAccessTokenHeaders(Map.of("Content-Type", "application/json"));
        token.addConnectionParameter("GUI PASSWORD API_KEY Key", "");
        FMETokenService tokenRead = assertInstanceOf(FMETokenService.class, roundTrip(token, true));
        assertCommon(tokenRead);
        assertEquals("http://127.0.0.1/token", tokenRead.getAccessTokenURL());
        assertEquals("key=[API_KEY]", tokenRead.getAccessTokenRequestFormat());
        assertEquals("data.token", tokenRead.getAccessTokenResponseFormat());
        assertEquals("data.expires", tokenRead.getExpiryTimeResponseFormat());
        assertEquals(FMEWSTypes.FME_TimeType.FME_TIMEDATE, tokenRead.getExpiryTimeType());
        assertEquals("%Y-%m-%d", tokenRead.getExpiryTimeFormat());
        assertEquals("Authorization:Bearer [TOKEN]", tokenRead.getAuthorizationHeaderFormat());
        assertEquals("tok", tokenRead.getApiTokenItemName());
        assertTrue(tokenRead.supportQueryStringAuthorization());
        assertFalse(tokenRead.supportHeaderAuthorization());
        assertEquals(Map.of("Content-Type", "application/json"), tokenRead.getAccessTokenHeaders());
        assertEquals("GUI PASSWORD API_KEY Key", tokenRead.getConnectionParameters().get(0).getGuiLine());
    }

    @Test
    void oauthServicesRoundTripWithTheirSecretsUnderTheKey() throws Exception {
        FMEOAuthV2WebService oauth2 = new FMEOAuthV2WebService();
        common(oauth2);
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
        oauth2.setPKCECodeChallengeMethod("S256");
        oauth2.setPKCECodeVerifierLength(64);
        oauth2.setAuthCodeForTokenHeaders(Map.of("X-Code", "1"));
        oauth2.setTokenRefreshHeaders(Map.of("X-Refresh", "2"));
        oauth2.setPriorClientIDs(List.of("old"));
        oauth2.setPriorClientSecrets(List.of("oldsecret"));
        oauth2.setPriorClientStates(List.of(1));
        String xml = FMEWebServiceParser.generateWebServiceXml(oauth2, null, key, false, true);
        assertFalse(xml.contains(">secret<") || xml.contains(">client<") || xml.contains("oldsecret"));

        FMEOAuthV2WebService read = assertInstanceOf(FMEOAuthV2WebService.class, FMEWebServiceParser.parseWebService(xml, null, key));
        assertCommon(read);
        assertEquals("client", read.getClientID());
        assertEquals("secret", read.getPlaintextClientSecret());
        assertEquals("http://127.0.0.1/auth", read.getAuthorizationURL());
        assertEquals("http://127.0.0.1/code", read.getAuthCodeForTokenURL());
        assertEquals("http://127.0.0.1/refresh", read.getTokenRefreshURL());
        assertEquals("refresh_token=[REFRESH_TOKEN]", read.getTokenRefreshRequestFormat());
        assertEquals("http://127.0.0.1/back", read.getRedirectURI());
        assertEquals("agent", read.getUserAgent());
        assertEquals("access", read.getApiTokenItemName());
        assertTrue(read.supportHeaderAuthorization());
        assertFalse(read.clientSecretRequired());
        assertEquals("S256", read.getPKCECodeChallengeMethod());
        assertEquals(64, read.getPKCECodeVerifierLength());
        assertEquals(Map.of("X-Code", "1"), read.getAuthCodeForTokenHeaders());
        assertEquals(Map.of("X-Refresh", "2"), read.getTokenRefreshHeaders());
        assertEquals(List.of("old"), read.getPriorClientIDs());
        assertEquals(List.of("oldsecret"), read.getPlaintextPriorClientSecrets());
        assertEquals(List.of(1), read.getPriorClientStates());
        assertFalse(read.hasPlaceHolderData());

        FMEOAuthV1WebService oauth1 = new FMEOAuthV1WebService();
        common(oauth1);
        oauth1.setConsumerKey("consumer");
        oauth1.setConsumerSecret("consumersecret");
        oauth1.setRequestTokenURL("http://127.0.0.1/request");
        oauth1.setAccessTokenURL("http://127.0.0.1/access");
        oauth1.setAuthorizationURL("http://127.0.0.1/authorize");
        oauth1.setCallbackURL("http://127.0.0.1/callback");
        FMEOAuthV1WebService read1 = assertInstanceOf(FMEOAuthV1WebService.class, roundTrip(oauth1, true));
        assertCommon(read1);
        assertEquals("consumer", read1.getConsumerKey());
        assertEquals("consumersecret", read1.getPlaintextConsumerSecret());
        assertEquals("http://127.0.0.1/request", read1.getRequestTokenURL());
        assertEquals("http://127.0.0.1/access", read1.getAccessTokenURL());
        assertEquals("http://127.0.0.1/authorize", read1.getAuthorizationURL());
        assertEquals("http://127.0.0.1/callback", read1.getCallbackURL());
    }

    @Test
    void leftOutSecretsBecomeThePlaceholder() throws Exception {
        FMEOAuthV2WebService oauth2 = new FMEOAuthV2WebService();
        oauth2.setClientID("client");
        oauth2.setClientSecret("secret");
        FMEOAuthV2WebService read = (FMEOAuthV2WebService) roundTrip(oauth2, false);
        assertEquals(FMENamedConnectionUtils.kPlaceHolderString, read.getClientID());
        assertEquals(FMENamedConnectionUtils.kPlaceHolderString, read.getPlaintextClientSecret());
        assertTrue(read.hasPlaceHolderData());

        FMEOAuthV1WebService oauth1 = new FMEOAuthV1WebService();
        oauth1.setConsumerKey("consumer");
        oauth1.setConsumerSecret("consumersecret");
        assertTrue(((FMEOAuthV1WebService) roundTrip(oauth1, false)).hasPlaceHolderData());
    }

    @Test
    void aSecretUnderAnotherKeyFailsTheParse() throws Exception {
        FMEOAuthV1WebService oauth1 = new FMEOAuthV1WebService();
        oauth1.setConsumerSecret("consumersecret");
        String xml = FMEWebServiceParser.generateWebServiceXml(oauth1, null, key, false, true);
        IFMEEncryptionKeyAccessor other = new FMEEncryptionKeyAccessorDefault(new FMEEncryptionKey("xmlkey", new byte[] {
            1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16}));
        assertEquals(929027, org.junit.jupiter.api.Assertions.assertThrows(FMEWebServiceException.class,
            () -> FMEWebServiceParser.parseWebService(xml, null, other)).getMessageNumber());
    }
}
