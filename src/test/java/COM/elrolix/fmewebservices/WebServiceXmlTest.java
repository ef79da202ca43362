/*
 * Checks FMEWebServiceParser by writing each web service type to XML and reading it back with one
 * fixed key accessor. The last argument of generateWebServiceXml decides whether secrets are
 * written under the key or left out. Left-out secrets read back as the placeholder string, and a
 * secret written under one key fails to read under another key of the same name. @BeforeAll runs
 * TestStore.manager() once so that the shared environment exists.
 */
package COM.elrolix.fmewebservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import COM.elrolix.fmeserver.encryption.FMEEncryptionKey;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeyAccessorDefault;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessor;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Web service XML round trips, with secrets under the given key. */
class WebServiceXmlTest {
    /**
     * A 16-byte key named xmlkey, shared by every test here.
     */
    private static final IFMEEncryptionKeyAccessor key =
        new FMEEncryptionKeyAccessorDefault(new FMEEncryptionKey("xmlkey", new byte[16]));

    @BeforeAll
    static void store() throws Exception {
        TestStore.manager();
    }

    private static FMEWebService roundTripWithoutSecrets(IFMEWebService ws) throws Exception {
        // false as the last argument leaves the secrets out of the XML.
        String xml = FMEWebServiceParser.generateWebServiceXml(ws, null, key, false, false);
        return FMEWebServiceParser.parseWebService(xml, null, key);
    }

    @Test
    void eachServiceTypeRoundTripsWithItsSecretsUnderTheKey() throws Exception {
        for (IFMEWebService ws : List.of(new FMEBasicService(), new FMETokenService(), new FMEOAuthV2WebService(), new FMEOAuthV1WebService())) {
            // Version 3 checks that the version is carried through the round trip.
            ServiceValues.full(ws).setVersion(3);
            String xml = FMEWebServiceParser.generateWebServiceXml(ws, null, key, false, true);
            // The plain values must not appear in the XML. The XML is passed as the failure
            // message, so a failing run shows it.
            assertFalse(xml.contains(">client<") || xml.contains(">consumer<") || xml.contains("secret<"), xml);

            FMEWebService read = FMEWebServiceParser.parseWebService(xml, null, key);
            ServiceValues.assertSameValues(ws, read);
            assertEquals(3, read.getVersion());
            // A complete round trip leaves no placeholder data.
            assertFalse(read.hasPlaceHolderData());
        }
    }

    @Test
    void leftOutSecretsBecomeThePlaceholder() throws Exception {
        FMEOAuthV2WebService oauth2 = new FMEOAuthV2WebService();
        oauth2.setClientID("client");
        oauth2.setClientSecret("secret");
        FMEOAuthV2WebService read = (FMEOAuthV2WebService) roundTripWithoutSecrets(oauth2);
        // Both the client ID and the secret are left out, not just the secret.
        assertEquals(FMENamedConnectionUtils.kPlaceHolderString, read.getClientID());
        assertEquals(FMENamedConnectionUtils.kPlaceHolderString, read.getPlaintextClientSecret());
        assertTrue(read.hasPlaceHolderData());

        FMEOAuthV1WebService oauth1 = new FMEOAuthV1WebService();
        oauth1.setConsumerKey("consumer");
        oauth1.setConsumerSecret("consumersecret");
        // The OAuth1 consumer key and secret are left out the same way.
        assertTrue(((FMEOAuthV1WebService) roundTripWithoutSecrets(oauth1)).hasPlaceHolderData());
    }

    @Test
    void aSecretUnderAnotherKeyFailsTheParse() throws Exception {
        FMEOAuthV1WebService oauth1 = new FMEOAuthV1WebService();
        oauth1.setConsumerSecret("consumersecret");
        String xml = FMEWebServiceParser.generateWebServiceXml(oauth1, null, key, false, true);
        // This key has the same name but different bytes. Reading the consumer secret with it must
        // fail with this message number rather than give back wrong text.
        IFMEEncryptionKeyAccessor other = new FMEEncryptionKeyAccessorDefault(new FMEEncryptionKey("xmlkey", new byte[] {
            1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16}));
        assertEquals(929027, org.junit.jupiter.api.Assertions.assertThrows(FMEWebServiceException.class,
            () -> FMEWebServiceParser.parseWebService(xml, null, other)).getMessageNumber());
    }
}
