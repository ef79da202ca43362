/*
 * Stores two basic connections and an OAuth 2 service, all encrypted under the first key. The
 * connection "owned" has no owner set, and "global" has the empty owner. The test then adds a new
 * key under a fresh alias to both key files, reopens the store and calls recrypt. With a first
 * argument of false, recrypt moved only "owned" and left "global" under key1; true then moved
 * "global" and the service XML. With a second argument of true, recrypt only checks: it throws
 * 930962 while that set still holds old-key secrets, and changes nothing.
 */
package COM.elrolix.fmewebservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import COM.elrolix.fmeserver.encryption.FMEEncryptionUtils;
import COM.elrolix.fmewebservices.FMEWSTypes.FME_NameConnectionType;

import org.junit.jupiter.api.Test;

/** Secrets move to the newest key; validate mode finds those that have not. */
class RecryptTest {
    /**
     * Gives each call a distinct alias in the form "key1-0001", "key1-0002" and so on.
     */
    private static int keys_ = 0;

    private static String stored(String connection) throws Exception {
        return TestStore.sql("SELECT value FROM fme_nc_keyvalues JOIN fme_nc_namedconnections USING (ncid)"
            + " WHERE connectionname = '" + connection + "' AND field = 'PASSWORD'");
    }

    @Test
    void recryptsUnderTheNewestKey() throws Exception {
        IFMENamedConnectionManager manager = TestStore.manager();
        // Null leaves the owner unset ("owned"), and "" sets an empty owner ("global").
        for (String owner : new String[] {null, ""}) {
            IFMEBasicConnection c = (IFMEBasicConnection) manager.createNamedConnection(FME_NameConnectionType.FME_NC_TYPE_BASIC, "SysBasic");
            c.setName(owner == null ? "owned" : "global");
            if (owner != null) {
                c.setOwnerName(owner);
            }
            c.setPassword("pw-" + c.getName());
            manager.updateNamedConnection(c);
        }
        IFMEOAuthV2WebService ws = (IFMEOAuthV2WebService) manager.createWebService(FME_NameConnectionType.FME_NC_TYPE_OAUTH);
        ws.setName("OA2");
        ws.setClientID("client");
        ws.setClientSecret("secret");
        ws.setAuthorizationURL("http://127.0.0.1/auth");
        ws.setAuthCodeForTokenURL("http://127.0.0.1/code");
        manager.saveWebService(ws, null);
        String ownedBefore = stored("owned");

        String alias = String.format("key1-%04d", ++keys_);
        TestStore.addKey(TestStore.publicKeyFile, alias);
        TestStore.addKey(TestStore.privateKeyFile, alias);
        TestStore.open();

        // Both checks fail before anything has moved, and the stored value is still the same.
        assertEquals(930962, assertThrows(FMEWebServiceException.class, () -> manager.recrypt(false, true)).getMessageNumber());
        assertEquals(930962, assertThrows(FMEWebServiceException.class, () -> manager.recrypt(true, true)).getMessageNumber());
        assertEquals(ownedBefore, stored("owned"));

        manager.recrypt(false, false);
        assertTrue(stored("owned").startsWith("fme_encrypt:" + alias + ":"));
        assertTrue(stored("global").startsWith("fme_encrypt:key1:"));
        // This check now passes because the owned set is all under the new alias.
        manager.recrypt(false, true);

        manager.recrypt(true, false);
        assertTrue(stored("global").startsWith("fme_encrypt:" + alias + ":"));
        assertTrue(TestStore.sql("SELECT servicexml FROM fme_nc_webservices").contains("fme_encrypt:" + alias + ":"));
        manager.recrypt(true, true);

        // The plain values survive both passes, including the service's client secret.
        assertEquals("pw-owned", FMEEncryptionUtils.AESdecryptData(stored("owned"), TestStore.privateKey()));
        assertEquals("pw-global", FMEEncryptionUtils.AESdecryptData(
            ((IFMEBasicConnection) manager.getNamedConnection("global", "")).getPassword(), TestStore.publicKey()));
        assertEquals("secret", ((FMEOAuthV2WebService) manager.getNamedConnectionService("OA2")).getPlaintextClientSecret());
    }
}
