/*
 * Checks startup in order. Before TestStore.manager() is called, asking the env for a manager
 * fails with message number 929018. After that call, the manager is JDBC-backed and holds no
 * connections. The same manager object still answers after close() and TestStore.open().
 */
package COM.elrolix.fmewebservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/** The host starts the library. Runs first, before any test has made the manager. */
@Order(1)
class StartTest {
    @Test
    void startsOnTheStoreOnlyWithARoot() throws Exception {
        FMENamedConnectionEnv env = FMENamedConnectionEnv.getNamedConnectionEnv();
        FMEWebServiceException noRoot = assertThrows(FMEWebServiceException.class, env::getFMENamedConnectionManager);
        assertEquals(929018, noRoot.getMessageNumber());

        IFMENamedConnectionManager manager = TestStore.manager();
        assertEquals(FMEWSTypes.FME_NamedConnectionStorageType.FME_NAMEDCONNECTION_JDBC, manager.getStorageType());
        assertEquals(0, manager.getNamedConnectionsForOwner(null).size());

        manager.close();
        TestStore.open();
        assertEquals(0, manager.getNamedConnectionsForOwner(null).size());
    }
}
