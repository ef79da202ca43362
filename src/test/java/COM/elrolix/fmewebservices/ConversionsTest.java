/*
 * Checks how FMENamedConnectionUtils converts this package's web service and connection objects to
 * and from the server API's objects. ServiceValues fills the web services, which are then
 * converted to the server form and back and compared value by value. Connections are built through
 * a TestStore manager and converted one way only. The enum and URI helpers are called directly,
 * and refusals come as FMEWebServiceException with a message number that the tests compare.
 */
package COM.elrolix.fmewebservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import COM.elrolix.fmeserver.api.IFMEParameter;
import COM.elrolix.fmeserver.api.namedconnection.FMEHTTPAuthMethod;
import COM.elrolix.fmeserver.api.namedconnection.FMEWebServiceType;
import COM.elrolix.fmewebservices.FMEWSTypes.FME_NameConnectionType;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The conversions the server makes for its REST API. */
class ConversionsTest {
    private IFMENamedConnectionManager manager;

    @BeforeEach
    void store() throws Exception {
        manager = TestStore.manager();
    }

    @Test
    void webServicesOfEachTypeRoundTrip() throws Exception {
        // Every web service type the manager creates must survive a round trip to the server form
        // and back.
        for (FME_NameConnectionType type : List.of(FME_NameConnectionType.FME_NC_TYPE_BASIC, FME_NameConnectionType.FME_NC_TYPE_TOKEN,
                FME_NameConnectionType.FME_NC_TYPE_OAUTH, FME_NameConnectionType.FME_NC_TYPE_OAUTHV1)) {
            // ServiceValues.full sets every value, including the name "svc", so assertSameValues
            // can compare all of them after the round trip.
            IFMEWebService ws = ServiceValues.full(manager.createWebService(type));
            // A source name makes the service derived, and the server form reports this through
            // isDerived.
            ws.setSourceWebServiceName("source");
            COM.elrolix.fmeserver.api.namedconnection.IFMEWebService server = FMENamedConnectionUtils.toWebService(ws);
            assertEquals("svc", server.getName());
            assertTrue(((COM.elrolix.fmeserver.api.namedconnection.FMEWebService) server).isDerived());

            IFMEWebService back = FMENamedConnectionUtils.toWebService(server);
            ServiceValues.assertSameValues(ws, back);
            assertEquals("source", back.getSourceWebServiceName());
        }
    }

    @Test
    void tokenParametersComeFromTheirGuiLines() throws Exception {
        // The server form's key definitions follow the order of the connection parameter GUI
        // lines, REGION before API_KEY. Each parameter takes its type, description, aux data and
        // flags from its line, so the first is optional and enabled while the second is not
        // enabled.
        IFMETokenService token = ServiceValues.full((IFMETokenService) manager.createWebService(FME_NameConnectionType.FME_NC_TYPE_TOKEN));
        COM.elrolix.fmeserver.api.namedconnection.FMETokenService server =
            (COM.elrolix.fmeserver.api.namedconnection.FMETokenService) FMENamedConnectionUtils.toWebService(token);
        assertEquals(List.of("REGION", "API_KEY"), List.copyOf(server.getKeyDefinitions().keySet()));
        IFMEParameter region = server.getParameters().get(0);
        assertEquals("REGION", region.getName());
        assertEquals("CHOICE", region.getType());
        assertEquals("Region name", region.getDescription());
        assertEquals("us%eu", region.getAuxData());
        assertTrue(region.isOptional() && region.isEnabled());
        assertFalse(server.getParameters().get(1).isEnabled());
    }

    @Test
    void unknownTypesAndBadGuiLinesAreRefused() {
        // An anonymous subclass matches none of the known service types, so conversion refuses it.
        COM.elrolix.fmeserver.api.namedconnection.IFMEWebService unknown = new COM.elrolix.fmeserver.api.namedconnection.FMEWebService(
            "odd", "", "", "", false, false, "", "", "", true) {};
        assertEquals(929044, assertThrows(FMEWebServiceException.class, () -> FMENamedConnectionUtils.toWebService(unknown)).getMessageNumber());

        IFMETokenService token = (IFMETokenService) manager.createWebService(FME_NameConnectionType.FME_NC_TYPE_TOKEN);
        // A connection parameter that doesn't parse as a GUI line makes the whole conversion fail,
        // with a different message number.
        token.addConnectionParameter("not a gui line", "");
        assertEquals(930998, assertThrows(FMEWebServiceException.class, () -> FMENamedConnectionUtils.toWebService(token)).getMessageNumber());
    }

    @Test
    void connectionsOfEachTypeConvert() throws Exception {
        // This database connection isn't saved, since conversion needs only its name, family and
        // name values.
        IFMEDatabaseConnection db = (IFMEDatabaseConnection) manager.createNamedConnection(FME_NameConnectionType.FME_NC_TYPE_DATABASE, "PG TEST");
        db.setName("db");
        db.setNameValues(Map.of("HOST", "h"));
        var dbServer = assertInstanceOf(COM.elrolix.fmeserver.api.namedconnection.FMEDatabaseConnection.class, FMENamedConnectionUtils.toNamedConnection(db));
        assertEquals("db", dbServer.getName());
        assertEquals("PG TEST", dbServer.getFamilyName());
        assertEquals(Map.of("HOST", "h"), dbServer.getNameValues());

        IFMEBasicConnection basic = (IFMEBasicConnection) manager.createNamedConnection(FME_NameConnectionType.FME_NC_TYPE_BASIC, "SysBasic");
        basic.setName("basic");
        basic.setUserName("alice");
        basic.setPassword("pw");
        // Saved so that id and owner get filled in. The owner defaults to the running user, and
        // the password comes across as the plain value that was set.
        manager.updateNamedConnection(basic);
        var basicServer = assertInstanceOf(COM.elrolix.fmeserver.api.namedconnection.FMEBasicConnection.class, FMENamedConnectionUtils.toNamedConnection(basic));
        assertEquals(basic.getId(), basicServer.getId());
        assertEquals(System.getProperty("user.name"), basicServer.getOwnerName());
        assertEquals("SysBasic", basicServer.getServiceName());
        assertEquals("alice", basicServer.getUserName());
        assertEquals("pw", basicServer.getPassword());
        // No auth method was set, so the server form shows NONE.
        assertEquals(FMEHTTPAuthMethod.NONE, basicServer.getAuthenticationMethod());

        IFMETokenConnection token = (IFMETokenConnection) manager.createNamedConnection(FME_NameConnectionType.FME_NC_TYPE_TOKEN, "Tok");
        // The server value is trimmed and cut back to scheme, host and port, with http added
        // because none was given; cleanupFMEServerURI below does the same.
        token.setKeyValues(Map.of("FME_SERVER_SERVER", " fme.example.test:8080/fmerest/v3 "));
        token.setAccessToken("t");
        token.setExpiryTime(99);
        var tokenServer = assertInstanceOf(COM.elrolix.fmeserver.api.namedconnection.FMETokenConnection.class, FMENamedConnectionUtils.toNamedConnection(token));
        assertEquals(Map.of("FME_SERVER_SERVER", "http://fme.example.test:8080"), tokenServer.getKeyValues());
        assertEquals("t", tokenServer.getAccessToken());
        assertEquals(99, tokenServer.getExpiryTime());

        IFMEOAuthV2Connection oauth2 = (IFMEOAuthV2Connection) manager.createNamedConnection(FME_NameConnectionType.FME_NC_TYPE_OAUTH, "OA2");
        oauth2.setAccessToken("a");
        oauth2.setRefreshToken("r");
        oauth2.setNonce("n");
        oauth2.setCodeVerifier("v");
        oauth2.setExpiryTime(7);
        var oauth2Server = assertInstanceOf(COM.elrolix.fmeserver.api.namedconnection.FMEOAuthV2Connection.class, FMENamedConnectionUtils.toNamedConnection(oauth2));
        // The service name is the one passed to createNamedConnection, and the other values carry
        // over unchanged.
        assertEquals(List.of("OA2", "a", "r", "n", "v"), List.of(oauth2Server.getServiceName(), oauth2Server.getAccessToken(),
            oauth2Server.getRefreshToken(), oauth2Server.getNonce(), oauth2Server.getCodeVerifier()));
        assertEquals(7, oauth2Server.getExpiryTime());

        IFMEOAuthV1Connection oauth1 = (IFMEOAuthV1Connection) manager.createNamedConnection(FME_NameConnectionType.FME_NC_TYPE_OAUTHV1, "OA1");
        oauth1.setAccessToken("a1");
        oauth1.setAccessTokenSecret("s1");
        var oauth1Server = assertInstanceOf(COM.elrolix.fmeserver.api.namedconnection.FMEOAuthV1Connection.class, FMENamedConnectionUtils.toNamedConnection(oauth1));
        assertEquals(List.of("a1", "s1"), List.of(oauth1Server.getAccessToken(), oauth1Server.getAccessTokenSecret()));
    }

    @Test
    void typesAndMethodsMapBothWays() throws Exception {
        // Each web service type maps to exactly one server type.
        assertEquals(FMEWSTypes.FME_WebServiceType.FME_WS_TYPE_DERIVED, FMENamedConnectionUtils.toWebServiceType(FMEWebServiceType.DERIVED));
        assertEquals(FMEWSTypes.FME_WebServiceType.FME_WS_TYPE_NORMAL, FMENamedConnectionUtils.toWebServiceType(FMEWebServiceType.NORMAL));
        assertEquals(FMEWSTypes.FME_WebServiceType.FME_WS_TYPE_SYSTEM, FMENamedConnectionUtils.toWebServiceType(FMEWebServiceType.SYSTEM));
        // Every auth method maps to the server enum whose name is its own name minus the
        // FME_HTTP_AUTH_METHOD_ prefix, and maps back to itself.
        for (FMEWSTypes.FMEHTTPAuthMethod method : FMEWSTypes.FMEHTTPAuthMethod.values()) {
            FMEHTTPAuthMethod server = FMENamedConnectionUtils.toHTTPAuthMethod(method);
            assertEquals(method.name(), "FME_HTTP_AUTH_METHOD_" + server.name());
            assertEquals(method, FMENamedConnectionUtils.toHTTPAuthMethod(server));
        }
        assertEquals("https://fme.example.test", FMENamedConnectionUtils.cleanupFMEServerURI("https://fme.example.test/fmeserver"));
        assertEquals("http://fme.example.test", FMENamedConnectionUtils.cleanupFMEServerURI("fme.example.test"));
        assertEquals("", FMENamedConnectionUtils.cleanupFMEServerURI("  "));
        assertEquals("", FMENamedConnectionUtils.cleanupFMEServerURI(null));
    }
}
