/*
 * Tests the manager's web service catalogue on the shared store: user services saved in the table,
 * derived services that keep only their differences from a source, the system services TestStore
 * installs under the root, and database families from the metafile or from rows seeded straight
 * into the tables. Each test starts from emptied tables but the same installation files, so
 * SysBasic, SysOAuth and PG TEST are always there. token() builds an unsaved token service with
 * one parameter. services() lists the names the manager reports for the given kinds.
 */
package COM.elrolix.fmewebservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import COM.elrolix.fmewebservices.FMEWSTypes.FME_NameConnectionType;
import COM.elrolix.fmewebservices.FMEWSTypes.FME_WebServiceType;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Web service definitions, system services, database families. */
class WebServicesTest {
    private IFMENamedConnectionManager manager;

    @BeforeEach
    void store() throws Exception {
        manager = TestStore.manager();
    }

    /**
     * The service is returned unsaved, and callers save it themselves, sometimes after changing
     * it. A non-null source makes it a derived service.
     */
    private IFMETokenService token(String name, String source) {
        IFMETokenService ws = (IFMETokenService) manager.createWebService(FME_NameConnectionType.FME_NC_TYPE_TOKEN);
        ws.setName(name);
        ws.setSourceWebServiceName(source);
        ws.setDescription("tokens");
        ws.setAccessTokenURL("http://127.0.0.1/token");
        ws.addConnectionParameter("GUI TEXT API_KEY Key", "");
        return ws;
    }

    private Set<String> services(FME_WebServiceType... types) throws Exception {
        // Set.copyOf ignores order and folds duplicates, so comparisons here do not depend on the
        // order the manager lists names in.
        return Set.copyOf(manager.getWebServices(List.of(types)));
    }

    @Test
    void savesUpdatesAndDeletesAWebService() throws Exception {
        IFMETokenService ws = token("Tok", null);
        // null and an empty string both serve as no previous name here. The second save overwrites
        // the description stored by the first.
        manager.saveWebService(ws, null);
        ws.setDescription("changed");
        manager.saveWebService(ws, "");

        IFMETokenService read = (IFMETokenService) manager.getNamedConnectionService("Tok");
        assertEquals("changed", read.getDescription());
        assertEquals("http://127.0.0.1/token", read.getAccessTokenURL());
        assertEquals("API_KEY", read.getConnectionParameters().get(0).getKeyName());
        // A service saved by the user is not an installed one and is listed as a NORMAL service.
        assertFalse(read.isInstalledWebService());
        assertEquals(Set.of("Tok"), services(FME_WebServiceType.FME_WS_TYPE_NORMAL));

        // After deletion the lookup gives null rather than throwing.
        manager.deleteWebService("Tok");
        assertNull(manager.getNamedConnectionService("Tok"));
    }

    @Test
    void aDerivedServiceKeepsOnlyWhatDiffersFromItsSource() throws Exception {
        IFMETokenService source = token("Tok", null);
        // The source's expiry format is %Y and the derived one's is %d, so the derived read must
        // show its own value, not the source's.
        source.setExpiryTimeFormat(FMEWSTypes.FME_TimeType.FME_TIMEDATE, "%Y");
        manager.saveWebService(source, null);
        IFMETokenService derived = token("Tok derived", "Tok");
        derived.setDescription("derived tokens");
        derived.setExpiryTimeFormat(FMEWSTypes.FME_TimeType.FME_TIMEDATE, "%d");
        manager.saveWebService(derived, null);

        // The derived service's stored XML holds its own description but not the URL it shares
        // with Tok, so shared values live only on the source.
        String xml = TestStore.sql("SELECT servicexml FROM fme_nc_webservices WHERE servicename = 'Tok derived'");
        assertTrue(xml.contains("derived tokens"));
        assertFalse(xml.contains("127.0.0.1"));
        // The read merges the source back in: the URL comes from Tok, while the description and
        // format come from the derived service.
        IFMETokenService read = (IFMETokenService) manager.getNamedConnectionService("Tok derived");
        assertTrue(read.isDerivedWebService());
        assertEquals("derived tokens", read.getDescription());
        assertEquals("http://127.0.0.1/token", read.getAccessTokenURL());
        assertEquals(FMEWSTypes.FME_TimeType.FME_TIMEDATE, read.getExpiryTimeType());
        assertEquals("%d", read.getExpiryTimeFormat());
        assertEquals(Set.of("Tok derived"), services(FME_WebServiceType.FME_WS_TYPE_DERIVED));
        // Asking for all three kinds also lists the two services installed under the root.
        assertEquals(Set.of("Tok", "Tok derived", "SysBasic", "SysOAuth"), services(FME_WebServiceType.FME_WS_TYPE_NORMAL,
            FME_WebServiceType.FME_WS_TYPE_DERIVED, FME_WebServiceType.FME_WS_TYPE_SYSTEM));

        // A service can also derive from an installed service. Here the description equals the
        // source's, the help URL is its own, and the authentication method comes from the system
        // definition.
        IFMEBasicService fromSystem = (IFMEBasicService) manager.createWebService(FME_NameConnectionType.FME_NC_TYPE_BASIC);
        fromSystem.setName("Sys derived");
        fromSystem.setSourceWebServiceName("SysBasic");
        fromSystem.setDescription("System basic");
        fromSystem.setHelpURL("http://127.0.0.1/help");
        manager.saveWebService(fromSystem, null);
        IFMEBasicService fromSystemRead = (IFMEBasicService) manager.getNamedConnectionService("Sys derived");
        assertEquals("System basic", fromSystemRead.getDescription());
        assertEquals("http://127.0.0.1/help", fromSystemRead.getHelpURL());
        assertEquals(FMEWSTypes.FMEHTTPAuthMethod.FME_HTTP_AUTH_METHOD_BASIC, fromSystemRead.getAuthenticationMethod());

        // A service derived from a derived service is refused with this message number.
        FMEWebServiceException twice = assertThrows(FMEWebServiceException.class,
            () -> manager.saveWebService(token("Tok twice", "Tok derived"), null));
        assertEquals(929018, twice.getMessageNumber());
    }

    @Test
    void derivedOAuth2ServicesReadBackOverASystemOrAStoredSource() throws Exception {
        manager.saveWebService(ServiceValues.derivedFromSystemOAuth(manager), null);
        ServiceValues.assertDerivedFromSystemOAuth((IFMEWebService) manager.getNamedConnectionService("OAuth derived"));

        // The derived service below names svc as its source, so this save must store the full
        // OAuth2 service under that name.
        manager.saveWebService(ServiceValues.full(manager.createWebService(FME_NameConnectionType.FME_NC_TYPE_OAUTH)), null);
        IFMEWebService derived = ServiceValues.full(manager.createWebService(FME_NameConnectionType.FME_NC_TYPE_OAUTH));
        derived.setName("svc derived");
        derived.setSourceWebServiceName("svc");
        derived.setDescription("derived");
        ((IFMEOAuthV2WebService) derived).setAuthCodeForTokenHeaders(Map.of("X-Code", "changed"));
        // Only the auth-code header map differs from the source, yet the merged read must match
        // the saved service field by field, the changed headers included.
        manager.saveWebService(derived, null);
        ServiceValues.assertSameValues(derived, (IFMEWebService) manager.getNamedConnectionService("svc derived"));
    }

    @Test
    void aRenameIsCarriedToDerivedServicesAndConnections() throws Exception {
        IFMETokenService ws = token("Old", null);
        manager.saveWebService(ws, null);
        manager.saveWebService(token("Child", "Old"), null);
        IFMETokenConnection c = (IFMETokenConnection) manager.createNamedConnection(FME_NameConnectionType.FME_NC_TYPE_TOKEN, "Old");
        c.setName("conn");
        c.setKeyValues(Map.of("API_KEY", "k"));
        manager.updateNamedConnection(c);

        // Saving with the previous name Old renames the service. Both the derived Child and the
        // connection conn follow it to New.
        ws.setName("New");
        manager.saveWebService(ws, "Old");

        assertEquals(Set.of("New"), services(FME_WebServiceType.FME_WS_TYPE_NORMAL));
        assertEquals("New", ((IFMEWebService) manager.getNamedConnectionService("Child")).getSourceWebServiceName());
        assertEquals("New", manager.getNamedConnection("conn", null).getServiceName());

        // Deleting the source also removes its derived service and its connection, so both lists
        // come back empty and the connection lookup gives null.
        manager.deleteWebService("New");
        assertEquals(Set.of(), services(FME_WebServiceType.FME_WS_TYPE_NORMAL, FME_WebServiceType.FME_WS_TYPE_DERIVED));
        assertNull(manager.getNamedConnection("conn", null));
    }

    @Test
    void refusesIncompleteServicesAndSystemNames() throws Exception {
        IFMEOAuthV2WebService incomplete = (IFMEOAuthV2WebService) manager.createWebService(FME_NameConnectionType.FME_NC_TYPE_OAUTH);
        incomplete.setName("OA2");
        // Three saves are refused, each with its own message number: an OAuth2 service with only a
        // name, a service reusing an installed service's name, and a name containing a question
        // mark.
        assertEquals(930951, assertThrows(FMEWebServiceException.class, () -> manager.saveWebService(incomplete, null)).getMessageNumber());
        assertEquals(929042, assertThrows(FMEWebServiceException.class, () -> manager.saveWebService(token("SysBasic", null), null)).getMessageNumber());
        assertEquals(930950, assertThrows(FMEWebServiceException.class, () -> manager.saveWebService(token("a?b", null), null)).getMessageNumber());
        // None of the refused saves left a row, so each check fails before anything is written.
        assertEquals("0", TestStore.sql("SELECT count(*) FROM fme_nc_webservices"));
    }

    @Test
    void systemServicesAreReadFromTheInstallation() throws Exception {
        assertEquals(Set.of("SysBasic", "SysOAuth"), services(FME_WebServiceType.FME_WS_TYPE_SYSTEM));
        IFMEBasicService sys = (IFMEBasicService) manager.getNamedConnectionService("SysBasic");
        // The installed XML holds no name element, so the name SysBasic comes from the file name.
        assertTrue(sys.isInstalledWebService());
        assertEquals("SysBasic", sys.getName());
        assertEquals("System basic", sys.getDescription());
        assertEquals(FMEWSTypes.FMEHTTPAuthMethod.FME_HTTP_AUTH_METHOD_DIGEST, sys.getAuthenticationMethod());

        // Changing the returned object does not reach what a later lookup returns.
        sys.setDescription("changed by the caller");
        assertEquals("System basic", ((IFMEWebService) manager.getNamedConnectionService("SysBasic")).getDescription());
        IFMEOAuthV2WebService sysOAuth = (IFMEOAuthV2WebService) manager.getNamedConnectionService("SysOAuth");
        // Secrets held in plain text in the installed XML read back in plain text, the prior
        // client's included.
        assertEquals("syssecret", sysOAuth.getPlaintextClientSecret());
        assertEquals(List.of("sysoldsecret"), sysOAuth.getPlaintextPriorClientSecrets());
    }

    @Test
    void findsInstalledFamiliesThenStoredDatabaseTypes() throws Exception {
        IFMEDatabaseService family = (IFMEDatabaseService) manager.getNamedConnectionService("PG TEST");
        // toMap fails on a duplicate key, so each parameter key must occur once.
        Map<String, IFMEConnectionParameter> params = family.getConnectionParameters().stream()
            .collect(Collectors.toMap(IFMEConnectionParameter::getKeyName, p -> p));
        // Only GUI lines become parameters. The LOOKUP line adds a value map to SSLMODE instead of
        // a fourth parameter.
        assertEquals(Set.of("HOST", "PASS", "SSLMODE"), params.keySet());
        assertEquals("localhost", params.get("HOST").getDefaultValue());
        // HOST is sensitive because the metafile names it in NAMED_CONNECTION_SENSITIVE_DATA.
        assertTrue(((FMEConnectionParameter) params.get("HOST")).isSensitive());
        // A PASSWORD-type parameter is stored encrypted, and OPTIONAL does not change its type.
        assertTrue(params.get("PASS").valueIsEncrypted());
        assertEquals("PASSWORD", params.get("PASS").getType());
        assertEquals("require", ((FMEConnectionParameter) params.get("SSLMODE")).lookupValue("on"));
        assertTrue(((FMEDatabaseService) family).isInstalled());

        TestStore.sql("INSERT INTO fme_nc_db_types VALUES ('MYDB')");
        // Tok is not saved as a service in this test, yet its JSON parameter is still returned
        // below.
        TestStore.sql("INSERT INTO fme_nc_ws_parameter VALUES ('Tok', 1, '{\"name\":\"API_KEY\",\"type\":\"password\"}')");
        FMEDatabaseService stored = (FMEDatabaseService) manager.getNamedConnectionService("MYDB");
        assertFalse(stored.isInstalled());
        // getFormatFamilies lists only the type from the table, not the installed PG TEST family.
        assertEquals(List.of("MYDB"), List.copyOf(manager.getFormatFamilies()));
        assertEquals(List.of("{\"name\":\"API_KEY\",\"type\":\"password\"}"), manager.getWebServiceJSONParameters("Tok"));
        // An unknown name gives null.
        assertNull(manager.getNamedConnectionService("nothing"));
    }

    @Test
    void aStoredDatabaseTypeEncryptsItsJsonPasswordParameters() throws Exception {
        TestStore.sql("INSERT INTO fme_nc_db_types VALUES ('MYDB')");
        // A group parameter that nests a password parameter and a text parameter.
        TestStore.sql("INSERT INTO fme_nc_db_parameter VALUES ('MYDB', 1, '{\"type\":\"group\",\"parameters\":"
            + "[{\"name\":\"SECRET\",\"type\":\"password\"},{\"name\":\"HOST\",\"type\":\"text\"}]}')");
        IFMEDatabaseConnection c = (IFMEDatabaseConnection) manager.createNamedConnection(FME_NameConnectionType.FME_NC_TYPE_DATABASE, "MYDB");
        c.setName("mydb");
        // Database connections take their values through setNameValues, where token connections
        // use setKeyValues.
        c.setNameValues(Map.of("SECRET", "s", "HOST", "h"));
        manager.updateNamedConnection(c);

        // Only the nested password value is stored with the fme_encrypt: prefix and the text value
        // stays plain, so encryption reaches parameters inside a group.
        assertTrue(TestStore.sql("SELECT value FROM fme_nc_keyvalues WHERE field = 'SECRET'").startsWith("fme_encrypt:"));
        assertEquals("h", TestStore.sql("SELECT value FROM fme_nc_keyvalues WHERE field = 'HOST'"));
    }
}
