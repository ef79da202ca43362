/*
 * Drives a manager from TestStore through saving, reading, listing and deleting named connections
 * of every type. Each test checks both the objects that come back and the raw rows in the store's
 * tables. The row counts of 0 and 1 that the tests assert rely on each test starting from an empty
 * store. basic() builds and saves a basic connection on the SysBasic service. Secrets read back in
 * encrypted form, so checks on them go through decrypt(): the private key opens connections owned
 * by the running user, and the public key opens global ones.
 */
package COM.elrolix.fmewebservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import COM.elrolix.fmeserver.encryption.FMEEncryptionUtils;
import COM.elrolix.fmewebservices.FMEWSTypes.FME_NameConnectionType;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Save, find and delete named connections of each type. */
class ConnectionsTest {
    private IFMENamedConnectionManager manager;
    /**
     * The owner a connection gets when none is set, which the tests compare with getOwnerName.
     */
    private final String user = System.getProperty("user.name");

    @BeforeEach
    void store() throws Exception {
        manager = TestStore.manager();
    }

    /**
     * Creates a basic connection on SysBasic and saves it. A null owner keeps the default owner,
     * which the tests show is the running user, while "" makes the connection global. Returns the
     * saved object with its id filled in.
     */
    private IFMEBasicConnection basic(String name, String owner, String password) throws Exception {
        IFMEBasicConnection c = (IFMEBasicConnection) manager.createNamedConnection(FME_NameConnectionType.FME_NC_TYPE_BASIC, "SysBasic");
        c.setName(name);
        if (owner != null) {
            c.setOwnerName(owner);
        }
        c.setUserName("alice");
        c.setPassword(password);
        manager.updateNamedConnection(c);
        return c;
    }

    /**
     * Opens a stored secret with the given key accessor; which key works depends on the owner, as
     * secretsAreStoredUnderTheOwnersKey shows.
     */
    private static String decrypt(String value, COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessor key) throws Exception {
        return FMEEncryptionUtils.AESdecryptData(value, key);
    }

    @Test
    void savesEachTypeAndReadsItBack() throws Exception {
        // Saves one connection of each type, each with the fields its type carries, so every kind
        // of row and key value goes through the store.
        IFMEDatabaseConnection db = (IFMEDatabaseConnection) manager.createNamedConnection(FME_NameConnectionType.FME_NC_TYPE_DATABASE, "PG TEST");
        db.setName("db");
        // SSLMODE is given as "on" and is expected back as "require" after the save.
        db.setNameValues(Map.of("HOST", "db.local", "PASS", "dbpw", "SSLMODE", "on"));
        manager.updateNamedConnection(db);

        IFMEBasicConnection basic = basic("basic", null, "pw");
        // Changed after the first save and saved again, so the auth method must survive an update
        // of an existing row.
        basic.setAuthenticationMethod(FMEWSTypes.FMEHTTPAuthMethod.FME_HTTP_AUTH_METHOD_DIGEST);
        manager.updateNamedConnection(basic);

        IFMETokenConnection token = (IFMETokenConnection) manager.createNamedConnection(FME_NameConnectionType.FME_NC_TYPE_TOKEN, "Tok");
        token.setName("token");
        token.setKeyValues(Map.of("API_KEY", "k1"));
        token.setAccessToken("tok");
        manager.updateNamedConnection(token);

        IFMEOAuthV2Connection oauth2 = (IFMEOAuthV2Connection) manager.createNamedConnection(FME_NameConnectionType.FME_NC_TYPE_OAUTH, "OA2");
        oauth2.setName("oauth2");
        oauth2.setAccessToken("at");
        oauth2.setRefreshToken("rt");
        oauth2.setNonce("nonce-1");
        oauth2.setExpiryTime(12345);
        manager.updateNamedConnection(oauth2);

        IFMEOAuthV1Connection oauth1 = (IFMEOAuthV1Connection) manager.createNamedConnection(FME_NameConnectionType.FME_NC_TYPE_OAUTHV1, "OA1");
        oauth1.setName("oauth1");
        oauth1.setAccessToken("v1token");
        oauth1.setAccessTokenSecret("v1secret");
        manager.updateNamedConnection(oauth1);

        // Every save must have given its connection a non-empty id; the name serves as the failure
        // message.
        for (IFMENamedConnection c : List.of(db, basic, token, oauth2, oauth1)) {
            assertFalse(c.getId().isEmpty(), c.getName());
        }
        var key = TestStore.privateKey();

        IFMEDatabaseConnection dbRead = (IFMEDatabaseConnection) manager.getNamedConnection("db", null);
        assertEquals("PG TEST", dbRead.getFamilyName());
        assertEquals("db.local", dbRead.getNameValues().get("HOST"));
        assertEquals("require", dbRead.getNameValues().get("SSLMODE"));
        assertEquals("dbpw", decrypt(dbRead.getNameValues().get("PASS"), key));
        dbRead.setNameValues(Map.of("SSLMODE", "require"));
        assertEquals("require", dbRead.getNameValues().get("SSLMODE"));

        IFMEBasicConnection basicRead = (IFMEBasicConnection) manager.getNamedConnection("basic", null);
        assertEquals(user, basicRead.getOwnerName());
        assertEquals("SysBasic", basicRead.getServiceName());
        assertEquals("alice", basicRead.getUserName());
        assertEquals("pw", decrypt(basicRead.getPassword(), key));
        assertEquals(FMEWSTypes.FMEHTTPAuthMethod.FME_HTTP_AUTH_METHOD_DIGEST, basicRead.getAuthenticationMethod());

        IFMETokenConnection tokenRead = (IFMETokenConnection) manager.getNamedConnection("token", null);
        assertEquals(Map.of("API_KEY", "k1"), tokenRead.getKeyValues());
        assertEquals("tok", decrypt(tokenRead.getAccessToken(), key));

        // An OAuth 2 connection can also be found by its nonce alone, through the one-argument
        // lookup.
        IFMEOAuthV2Connection oauth2Read = (IFMEOAuthV2Connection) manager.getNamedConnection("nonce-1");
        assertEquals("oauth2", oauth2Read.getName());
        assertEquals("at", decrypt(oauth2Read.getAccessToken(), key));
        assertEquals("rt", decrypt(oauth2Read.getRefreshToken(), key));
        assertEquals(12345, oauth2Read.getExpiryTime());

        IFMEOAuthV1Connection oauth1Read = (IFMEOAuthV1Connection) manager.getNamedConnection("oauth1", null);
        assertEquals("v1token", decrypt(oauth1Read.getAccessToken(), key));
        assertEquals("v1secret", decrypt(oauth1Read.getAccessTokenSecret(), key));
    }

    @Test
    void secondSaveUpdatesTheSameRow() throws Exception {
        // The second save keeps the id and the table still holds one row, so a repeat save updates
        // the row rather than inserting a copy.
        IFMEBasicConnection c = basic("again", null, "first");
        String id = c.getId();
        c.setPassword("second");
        manager.updateNamedConnection(c);

        assertEquals(id, c.getId());
        assertEquals("1", TestStore.sql("SELECT count(*) FROM fme_nc_namedconnections"));
        IFMEBasicConnection read = (IFMEBasicConnection) manager.getNamedConnection("again", null);
        assertEquals("second", decrypt(read.getPassword(), TestStore.privateKey()));
    }

    @Test
    void refusesForbiddenNamesAndEmptyConnections() throws Exception {
        // A slash in the name is refused when basic() saves the connection, and the refusal
        // carries its own message number.
        FMEWebServiceException badName = assertThrows(FMEWebServiceException.class, () -> basic("a/b", null, "pw"));
        assertEquals(930950, badName.getMessageNumber());

        IFMENamedConnection empty = manager.createNamedConnection(FME_NameConnectionType.FME_NC_TYPE_BASIC, "SysBasic");
        empty.setName("empty");
        // A connection with a name but no values is refused on save, and neither refusal leaves a
        // row behind.
        FMEWebServiceException noValues = assertThrows(FMEWebServiceException.class, () -> manager.updateNamedConnection(empty));
        assertEquals(929018, noValues.getMessageNumber());
        assertEquals("0", TestStore.sql("SELECT count(*) FROM fme_nc_namedconnections"));
    }

    @Test
    void secretsAreStoredUnderTheOwnersKey() throws Exception {
        // owned keeps the default owner and global gets "", so the two passwords are encrypted
        // under different keys.
        basic("owned", null, "ownedpw");
        basic("global", "", "globalpw");
        String owned = TestStore.sql("SELECT value FROM fme_nc_keyvalues JOIN fme_nc_namedconnections USING (ncid)"
            + " WHERE connectionname = 'owned' AND field = 'PASSWORD'");
        String global = TestStore.sql("SELECT value FROM fme_nc_keyvalues JOIN fme_nc_namedconnections USING (ncid)"
            + " WHERE connectionname = 'global' AND field = 'PASSWORD'");

        // The owned password is stored encrypted and opens only with the private key. The global
        // one opens only with the public key, and its username column is null.
        assertTrue(FMEEncryptionUtils.isEncrypted(owned));
        assertEquals("ownedpw", decrypt(owned, TestStore.privateKey()));
        assertThrows(Exception.class, () -> decrypt(owned, TestStore.publicKey()));
        assertEquals("globalpw", decrypt(global, TestStore.publicKey()));
        assertThrows(Exception.class, () -> decrypt(global, TestStore.privateKey()));
        assertNull(TestStore.sql("SELECT username FROM fme_nc_namedconnections WHERE connectionname = 'global'"));
    }

    @Test
    void anOwnersConnectionWinsOverAGlobalOne() throws Exception {
        // A global shared, the running user's shared, and another owner's other.
        basic("shared", "", "globalpw");
        basic("shared", null, "ownedpw");
        basic("other", "someone else", "pw");

        // A null owner asks for the running user's copy first. "" asks for the global one, and an
        // owner with no copy of its own falls back to the global one.
        assertEquals(user, manager.getNamedConnection("shared", null).getOwnerName());
        assertEquals("", manager.getNamedConnection("shared", "").getOwnerName());
        assertEquals("", manager.getNamedConnection("shared", "nobody").getOwnerName());
        // A connection owned by someone else is not visible to the running user, and the lookup
        // gives null rather than throwing.
        assertNull(manager.getNamedConnection("other", null));
        // Listing for the running user returns only that user's own connections, without the
        // global shared copy.
        Set<String> mine = manager.getNamedConnectionsForOwner(null).stream()
            .map(c -> c.getName() + "/" + c.getOwnerName()).collect(Collectors.toSet());
        assertEquals(Set.of("shared/" + user), mine);
    }

    @Test
    void listsByClassAndByServiceWithDerivedServices() throws Exception {
        // Derived names Base as its source, so when listing by service, a connection on Derived
        // counts as a connection of Base.
        IFMEWebService base = manager.createWebService(FME_NameConnectionType.FME_NC_TYPE_BASIC);
        base.setName("Base");
        manager.saveWebService(base, null);
        IFMEWebService derived = manager.createWebService(FME_NameConnectionType.FME_NC_TYPE_BASIC);
        derived.setName("Derived");
        derived.setSourceWebServiceName("Base");
        manager.saveWebService(derived, null);

        IFMEBasicConnection onBase = basic("on base", null, "pw");
        onBase.setServiceName("Base");
        manager.updateNamedConnection(onBase);
        // on derived is global, so it is the only one left when the service listing asks for owner
        // "".
        IFMEBasicConnection onDerived = basic("on derived", "", "pw");
        onDerived.setServiceName("Derived");
        manager.updateNamedConnection(onDerived);
        // An OAuth 1 connection appears under the web service class but not under the basic class.
        IFMEOAuthV1Connection oauth1 = (IFMEOAuthV1Connection) manager.createNamedConnection(FME_NameConnectionType.FME_NC_TYPE_OAUTHV1, "OA1");
        oauth1.setName("oauth1");
        oauth1.setAccessToken("t");
        manager.updateNamedConnection(oauth1);

        assertEquals(Set.of("on base", "on derived"), names(manager.getNamedConnectionsByService("Base", null)));
        assertEquals(Set.of("on derived"), names(manager.getNamedConnectionsByService("Base", "")));
        assertEquals(Set.of("on base", "on derived"),
            names(manager.getNamedConnectionsByClass(List.of(FME_NameConnectionType.FME_NC_TYPE_BASIC), null)));
        // The web service class takes in both basic and OAuth 1 connections. The database class
        // finds nothing, because no database connection was saved here.
        assertEquals(Set.of("on base", "on derived", "oauth1"),
            names(manager.getNamedConnectionsByClass(List.of(FME_NameConnectionType.FME_NC_TYPE_WEBSERVICE), null)));
        assertEquals(Set.of(), names(manager.getNamedConnectionsByClass(List.of(FME_NameConnectionType.FME_NC_TYPE_DATABASE), null)));
    }

    /**
     * Collects only the names, as a set, so the assertions don't depend on the order the manager
     * lists in.
     */
    private static Set<String> names(java.util.Collection<IFMENamedConnection> connections) {
        return connections.stream().map(IFMENamedConnection::getName).collect(Collectors.toSet());
    }

    @Test
    void deleteTakesTheKeyValuesWithIt() throws Exception {
        // kept is global and stays. Deleting gone under the running user's name removes its row
        // and, going by the count on its id, all its key value rows too.
        IFMEBasicConnection c = basic("gone", null, "pw");
        basic("kept", "", "pw");
        manager.deleteNamedConnection("gone", user);

        assertNull(manager.getNamedConnection("gone", null));
        assertNotNull(manager.getNamedConnection("kept", null));
        assertEquals("0", TestStore.sql("SELECT count(*) FROM fme_nc_keyvalues WHERE ncid = " + c.getId()));
    }
}
