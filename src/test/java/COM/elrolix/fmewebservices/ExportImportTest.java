/*
 * Builds a store with a token service, a service derived from it, a database type and one
 * connection on each. The tests then export either chosen connections or the whole store to a
 * temporary folder and read the files back. read() hands the field lists to readExportedData,
 * which fills them with the connections, services, derived services, parameters and database types
 * it finds. Its result is false when secrets had been left out of the file.
 */
package COM.elrolix.fmewebservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import COM.elrolix.fmeserver.encryption.FMEEncryptionUtils;
import COM.elrolix.fmewebservices.FMEImportExportData.DatabaseTypeJsonParameter;
import COM.elrolix.fmewebservices.FMEImportExportData.WebServiceJsonParameter;
import COM.elrolix.fmewebservices.FMEWSTypes.FME_NameConnectionType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Export of connections and of the whole store, and their import. */
class ExportImportTest {
    private IFMENamedConnectionManager manager;
    @TempDir
    Path dir;

    /**
     * Filled by read(). JUnit creates a new test instance for every test, so each test starts with
     * empty lists.
     */
    private final List<IFMENamedConnection> connections = new ArrayList<>();
    private final List<IFMEWebService> webServices = new ArrayList<>();
    private final List<IFMEWebService> derivedServices = new ArrayList<>();
    private final List<WebServiceJsonParameter> serviceParameters = new ArrayList<>();
    private final List<IFMEDatabaseService> databases = new ArrayList<>();
    private final List<DatabaseTypeJsonParameter> databaseParameters = new ArrayList<>();

    /** A token service with a derived one, a connection on the derived one, and a stored database type with a connection. */
    @BeforeEach
    void store() throws Exception {
        manager = TestStore.manager();
        // The same object is saved twice: first as Tok, then renamed and given Tok as its source.
        // The second save therefore stores Tok derived with the same URL and flags.
        IFMETokenService ws = (IFMETokenService) manager.createWebService(FME_NameConnectionType.FME_NC_TYPE_TOKEN);
        ws.setName("Tok");
        ws.setAccessTokenURL("http://127.0.0.1/token");
        ws.addConnectionParameter("GUI PASSWORD API_KEY Key", "");
        ws.setApiTokenItemName("tok");
        ws.setSupportQueryStringAuthorization(true);
        manager.saveWebService(ws, null);
        ws.setName("Tok derived");
        ws.setSourceWebServiceName("Tok");
        ws.setDescription("derived");
        manager.saveWebService(ws, null);
        // Parameter rows are written straight into the tables: a password-type API_KEY for the
        // derived service, and a database type MYDB with a password-type SECRET.
        TestStore.sql("INSERT INTO fme_nc_ws_parameter VALUES ('Tok derived', 1, '{\"name\":\"API_KEY\",\"type\":\"password\"}')");
        TestStore.sql("INSERT INTO fme_nc_db_types VALUES ('MYDB')");
        TestStore.sql("INSERT INTO fme_nc_db_parameter VALUES ('MYDB', 1, '{\"name\":\"SECRET\",\"type\":\"password\"}')");

        IFMETokenConnection token = (IFMETokenConnection) manager.createNamedConnection(FME_NameConnectionType.FME_NC_TYPE_TOKEN, "Tok derived");
        token.setName("token");
        token.setKeyValues(Map.of("API_KEY", "apikey"));
        manager.updateNamedConnection(token);
        IFMEDatabaseConnection db = (IFMEDatabaseConnection) manager.createNamedConnection(FME_NameConnectionType.FME_NC_TYPE_DATABASE, "MYDB");
        db.setName("db");
        // The database connection is global, while the token connection keeps the default owner.
        db.setOwnerName("");
        db.setNameValues(Map.of("SECRET", "dbsecret", "HOST", "h"));
        manager.updateNamedConnection(db);
    }

    /**
     * Both connections as the store gives them back, so the export works from their saved values.
     */
    private List<IFMENamedConnection> stored() throws Exception {
        return List.of(manager.getNamedConnection("token", null), manager.getNamedConnection("db", null));
    }

    /**
     * Returns readExportedData's result, which the tests show is false when the file held left-out
     * secrets; the TestStore public key is passed along.
     */
    private boolean read(String file, String password) throws Exception {
        return manager.readExportedData(file, password, connections, webServices, derivedServices, serviceParameters,
            databases, databaseParameters, TestStore.publicKey());
    }

    /**
     * Returns the first imported connection with that name, and throws if the file didn't contain
     * one.
     */
    private IFMENamedConnection imported(String name) {
        return connections.stream().filter(c -> c.getName().equals(name)).findFirst().orElseThrow();
    }

    @Test
    void exportsWithAPasswordAndImportsTheSameValues() throws Exception {
        List<IFMEDatabaseService> types = List.of((IFMEDatabaseService) manager.getNamedConnectionService("MYDB"));
        // With a password, the file name ends in .enc and the whole content is encrypted. Reading
        // it with the same password still brings back the plain secrets, the derived service with
        // its source and values, and the parameter rows.
        String file = manager.exportNamedConnections(stored(), types, dir.toString(), "pw", true, true);

        assertTrue(file.endsWith(".enc"));
        assertTrue(FMEEncryptionUtils.isEncrypted(Files.readString(Path.of(file))));
        assertTrue(read(file, "pw"));
        assertEquals("apikey", ((IFMETokenConnection) imported("token")).getKeyValues().get("API_KEY"));
        assertEquals("dbsecret", ((IFMEDatabaseConnection) imported("db")).getNameValues().get("SECRET"));
        assertEquals("Tok derived", imported("token").getServiceName());
        assertEquals(1, derivedServices.size());
        IFMETokenService derived = (IFMETokenService) derivedServices.get(0);
        assertEquals("Tok", derived.getSourceWebServiceName());
        assertEquals("derived", derived.getDescription());
        assertEquals("http://127.0.0.1/token", derived.getAccessTokenURL());
        assertEquals(List.of("Tok derived"), serviceParameters.stream().map(p -> p.service).toList());
        assertEquals("MYDB", databases.get(0).getName());
        assertEquals("{\"name\":\"SECRET\",\"type\":\"password\"}", databaseParameters.get(0).jsonParameter);

        // A second export into the same folder gets a different file name, so an earlier export is
        // not overwritten.
        String second = manager.exportNamedConnections(stored(), types, dir.toString(), "pw", true, true);
        assertNotEquals(file, second);
    }

    @Test
    void anOAuth2ServiceExportedWithAPasswordReadsBackWithItsSecrets() throws Exception {
        // ServiceValues builds a service derived from the system OAuth 2 service, and the check
        // after import is that it comes back whole through a password-protected file.
        manager.saveWebService(ServiceValues.derivedFromSystemOAuth(manager), null);
        IFMEOAuthV2Connection oauth = (IFMEOAuthV2Connection) manager.createNamedConnection(FME_NameConnectionType.FME_NC_TYPE_OAUTH, "OAuth derived");
        oauth.setName("oauth");
        oauth.setAccessToken("at");
        manager.updateNamedConnection(oauth);
        String file = manager.exportNamedConnections(List.of(manager.getNamedConnection("oauth", null)), List.of(), dir.toString(), "pw", true, true);

        assertTrue(read(file, "pw"));
        ServiceValues.assertDerivedFromSystemOAuth(derivedServices.get(0));
    }

    @Test
    void leftOutSecretsAreThePlaceholderAndTheImportSaysSo() throws Exception {
        // Without a password the file is plain XML. The database secret is left out while the
        // token key value is written as is, and read() returns false.
        String file = manager.exportNamedConnections(stored(), List.of(), dir.toString(), null, false, true);
        String xml = Files.readString(Path.of(file));

        assertTrue(file.endsWith(".xml"));
        assertFalse(xml.contains("dbsecret"));
        assertTrue(xml.contains("apikey"));
        assertFalse(read(file, null));
        // A left-out secret imports as an empty string, and the other values import as they were.
        assertEquals("", ((IFMEDatabaseConnection) imported("db")).getNameValues().get("SECRET"));
        assertEquals("h", ((IFMEDatabaseConnection) imported("db")).getNameValues().get("HOST"));
    }

    @Test
    void exportsTheWholeStore() throws Exception {
        List<IFMEDatabaseService> types = List.of((IFMEDatabaseService) manager.getNamedConnectionService("MYDB"),
            (IFMEDatabaseService) manager.getNamedConnectionService("PG TEST"));
        // Exporting the whole store brings back both connections, the base and derived services
        // with the derived one's token settings, and the database secret in plain form. Of the two
        // types passed in, only MYDB comes back.
        String file = manager.exportNamedConnectionDatabase(dir.toString(), types, false, true, true);

        assertTrue(read(file, null));
        assertEquals(2, connections.size());
        assertEquals("Tok", webServices.get(0).getName());
        assertEquals("Tok derived", derivedServices.get(0).getName());
        assertEquals("tok", ((IFMETokenService) derivedServices.get(0)).getApiTokenItemName());
        assertTrue(((IFMETokenService) derivedServices.get(0)).supportQueryStringAuthorization());
        assertEquals(List.of("MYDB"), databases.stream().map(IFMEDatabaseService::getName).toList());
        assertEquals("dbsecret", ((IFMEDatabaseConnection) imported("db")).getNameValues().get("SECRET"));

        // With the first flag true, the secret is not written in plain form; the file carries
        // values with the fme_encrypt:impexp: prefix instead.
        String secure = Files.readString(Path.of(manager.exportNamedConnectionDatabase(dir.toString(), types, true, true, true)));
        assertFalse(secure.contains("dbsecret"));
        assertTrue(secure.contains("fme_encrypt:impexp:"));
    }

    @Test
    void aWrongPasswordOrADamagedFileIsRefused() throws Exception {
        String file = manager.exportNamedConnections(stored(), List.of(), dir.toString(), "pw", true, true);
        // A wrong password and a cut-off XML file are refused with the same message number.
        assertEquals(930954, assertThrows(FMEWebServiceException.class, () -> read(file, "wrong")).getMessageNumber());

        Path damaged = dir.resolve("damaged.xml");
        Files.writeString(damaged, "<ImportExportData><version>");
        assertEquals(930954, assertThrows(FMEWebServiceException.class, () -> read(damaged.toString(), null)).getMessageNumber());

        Path unknown = dir.resolve("unknown.xml");
        // A web service element with no content it can recognise is skipped: the read still
        // succeeds and no web service comes back.
        Files.writeString(unknown, "<ImportExportData><version>2</version><webservices><webservicexml>&lt;webservice/&gt;</webservicexml>"
            + "</webservices></ImportExportData>");
        assertTrue(read(unknown.toString(), null));
        assertEquals(List.of(), webServices);
    }
}
