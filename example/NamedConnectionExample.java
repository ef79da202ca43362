/*
 * Sets up the named connection library against a JDBC store and takes one web service and one
 * connection through it. main first sets the installation root and logger, then opens a manager
 * and points it at the database with credentials and the two key files. It saves a basic service,
 * creates a connection tied to that service by name, saves the connection and reads it back by
 * name to print it. The service must be saved before the connection that names it, and
 * try-with-resources closes the manager when main ends.
 */
import COM.elrolix.fmewebservices.FMENamedConnectionEnv;
import COM.elrolix.fmewebservices.FMEWSTypes;
import COM.elrolix.fmewebservices.IFMEBasicConnection;
import COM.elrolix.fmewebservices.IFMEBasicService;
import COM.elrolix.fmewebservices.IFMENamedConnectionManager;
import COM.elrolix.utility.MessageLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Does the host's part: starts the library on a PostgreSQL store with two key files, saves a
 * basic web service and a basic connection, then reads the connection back and prints it.
 * Arguments: installation root, JDBC URL, public key file, private key file, key file password.
 */
public class NamedConnectionExample {
    public static void main(String[] args) throws Exception {
        // Installation root and logger are set on the environment before the manager is asked for.
        FMENamedConnectionEnv env = FMENamedConnectionEnv.getNamedConnectionEnv();
        env.setInstallationRoot(args[0]);
        env.setServerLogger(new MessageLogger());
        // try-with-resources closes the manager when main leaves the block, whether it ends
        // normally or by an exception.
        try (IFMENamedConnectionManager manager = env.getFMENamedConnectionManager()) {
            Map<String, String> props = new HashMap<>();
            props.put("DB_USERNAME", "fme");
            props.put("DB_PASSWORD", "fme");
            // The same password argument, args[4], unlocks both key files.
            props.put("PUBLIC_KEY_FILE", args[2]);
            props.put("PUBLIC_KEY_FILE_PASSWORD", args[4]);
            props.put("PRIVATE_KEY_FILE", args[3]);
            props.put("PRIVATE_KEY_FILE_PASSWORD", args[4]);
            // The store must be set before any service or connection is saved; args[1] is the JDBC
            // URL.
            manager.setNamedConnectionDatabase(FMEWSTypes.FME_NamedConnectionStorageType.FME_NAMEDCONNECTION_JDBC, args[1], props);

            IFMEBasicService service = (IFMEBasicService) manager.createWebService(FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_BASIC);
            service.setName("Example Service");
            service.setDescription("A web service that takes a user name and password");
            // Saved before the connection is created, since the connection refers to this service
            // by name.
            manager.saveWebService(service, null);

            // The second argument ties the connection to the service by its name.
            IFMEBasicConnection connection = (IFMEBasicConnection) manager.createNamedConnection(FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_BASIC, "Example Service");
            connection.setName("example connection");
            connection.setUserName("alice");
            connection.setPassword("s3cret");
            connection.setAuthenticationMethod(FMEWSTypes.FMEHTTPAuthMethod.FME_HTTP_AUTH_METHOD_BASIC);
            // updateNamedConnection stores the connection, and the first save gives it its id.
            manager.updateNamedConnection(connection);

            // A null owner reads the running user's connection, which is the one just saved.
            IFMEBasicConnection saved = (IFMEBasicConnection) manager.getNamedConnection("example connection", null);
            // getPassword gives the value as stored, in its encrypted form, not the password that
            // was set.
            System.out.println("Saved connection '" + saved.getName() + "' (id " + saved.getId() + ", owner " + saved.getOwnerName()
                + ") of service '" + saved.getServiceName() + "': user " + saved.getUserName() + ", method "
                + saved.getAuthenticationMethod() + ", password stored as " + saved.getPassword());
        }
    }
}
