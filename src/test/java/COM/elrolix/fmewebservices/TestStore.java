/*
 * Keeps one manager for all test classes in static state. The first manager() call writes the root
 * files and key files, rebuilds the tables, binds the environment and calls open(); later calls
 * from any test class reuse the same root, key files and manager. The order matters: open() runs
 * last because it reads the key file paths set above. The other methods are helpers a test calls
 * directly: open() to reattach the manager, addKey() to add a key to a file, publicKey() and
 * privateKey() to decrypt stored values, and sql() to query or seed the tables.
 */
package COM.elrolix.fmewebservices;

import COM.elrolix.fmeserver.encryption.FMEEncryptionKeyAccessorFile;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessor;
import COM.elrolix.utility.MessageLogger;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;

/**
 * Does the host's part for the tests: an installation root with two system web services and one
 * database family, two key files, and the store on the test database, laid fresh once a run and
 * emptied before each test.
 */
final class TestStore {
    /**
     * Each setting can be overridden with a system property of the shown name, otherwise the
     * default is used. sql() and the properties in open() use the same three values, so the tests
     * and the manager always reach the same database.
     */
    static final String URL = System.getProperty("fme.test.jdbc.url", "jdbc:postgresql://127.0.0.1:5432/fme_test");
    static final String USER = System.getProperty("fme.test.jdbc.user", "fme");
    static final String PASSWORD = System.getProperty("fme.test.jdbc.password", "fme");
    /**
     * One password guards both key files and every entry in them; addKey, open and the two
     * accessors all depend on it matching.
     */
    static final String KEY_PASSWORD = "keypass";

    /**
     * These stay null until the first manager() call, and open(), publicKey() and privateKey()
     * dereference the key paths, so none of them may run before manager().
     */
    static Path root;
    static Path publicKeyFile;
    static Path privateKeyFile;
    /**
     * Also serves as the once-a-run flag: setup runs only while this is still null.
     */
    private static IFMENamedConnectionManager manager_;

    private TestStore() {}

    /** The manager on an empty store, with the key files in their first state. */
    static synchronized IFMENamedConnectionManager manager() throws Exception {
        // The method is synchronized on the class, so if test classes start in parallel, only one
        // of them lays out the root and the schema.
        if (manager_ == null) {
            root = Files.createTempDirectory("fmenc");
            Files.createDirectories(root.resolve("WebServices"));
            // WebServicesTest reads this description back from the installed service, so a change
            // to the text here must be matched there.
            Files.writeString(root.resolve("WebServices/SysBasic.xml"),
                "<webservice><authentication><type>BASIC</type><description>System basic</description>"
                + "<auth_type>1</auth_type></authentication></webservice>");
            // The test for installed services expects both the client secret and the prior
            // client's secret back in plain text. The header values carry [CLIENT_ID] and
            // [CLIENT_SECRET] placeholders.
            Files.writeString(root.resolve("WebServices/SysOAuth.xml"), "<webservice><authentication><type>OAUTHV2</type>"
                + "<description>System OAuth</description><client_id>sysclient</client_id><client_secret>syssecret</client_secret>"
                + "<authorization_url>http://127.0.0.1/auth</authorization_url><auth_code_for_token>http://127.0.0.1/code</auth_code_for_token>"
                + "<access_token_url>http://127.0.0.1/refresh</access_token_url>"
                + "<nc_authcode_header_fields><nc_authcode_header_key>Authorization</nc_authcode_header_key>"
                + "<nc_authcode_header_val>Basic [CLIENT_ID]:[CLIENT_SECRET]</nc_authcode_header_val></nc_authcode_header_fields>"
                + "<nc_refreshtoken_header_fields><nc_refreshtoken_header_key>X-Refresh</nc_refreshtoken_header_key>"
                + "<nc_refreshtoken_header_val>[CLIENT_ID]</nc_refreshtoken_header_val></nc_refreshtoken_header_fields>"
                + "<prior_clients><prior_client><id>sysold</id><secret>sysoldsecret</secret><state>1</state></prior_client></prior_clients>"
                + "</authentication></webservice>");
            Files.createDirectories(root.resolve("metafile"));
            // The <space> in the family name gives the name PG TEST that WebServicesTest looks up.
            // HOST gets a default and is marked sensitive, PASS is an optional password, and the
            // LOOKUP line maps choice values to stored ones, so on becomes require. The trailing
            // empty string ends the file with a newline.
            Files.writeString(root.resolve("metafile/pgtest_connection.fmi"), String.join("\n",
                "# test family",
                "NAMED_DB_CONNECTION FAMILY:PG<space>TEST",
                "GUI TEXT HOST Host",
                "GUI OPTIONAL PASSWORD PASS Password",
                "GUI CHOICE SSLMODE on%off SSL mode",
                "GUI LOOKUP SSLMODE on,require,off,disable",
                "DEFAULT_VALUE HOST localhost",
                "NAMED_CONNECTION_SENSITIVE_DATA PG HOST", ""));
            publicKeyFile = root.resolve("public.p12");
            privateKeyFile = root.resolve("private.p12");
            // Both files start with an entry under alias key1, but each addKey call generates its
            // own random key.
            addKey(publicKeyFile, "key1");
            addKey(privateKeyFile, "key1");
            try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD); Statement s = c.createStatement()) {
                // All tables are dropped first, so a run starts over even if an earlier run left
                // the schema behind. The schema resource then recreates them as one string in a
                // single execute.
                s.execute("DROP TABLE IF EXISTS fme_nc_keyvalues, fme_nc_namedconnections, fme_nc_webservices, fme_nc_ws_parameter,"
                    + " fme_nc_db_types, fme_nc_db_parameter, fme_nc_version");
                // getResourceAsStream gives null if the script is not on the test classpath, and
                // readAllBytes then fails with a NullPointerException.
                try (InputStream in = TestStore.class.getResourceAsStream("/fme_nc_schema.sql")) {
                    s.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            // The root and the logger are set on the environment before the manager is taken from
            // it; open() then attaches the store and the key files.
            FMENamedConnectionEnv env = FMENamedConnectionEnv.getNamedConnectionEnv();
            env.setInstallationRoot(root.toString());
            env.setServerLogger(new MessageLogger());
            manager_ = env.getFMENamedConnectionManager();
            open();
        }
        // This runs on every call, the first one included, so each test sees empty tables.
        // fme_nc_version is left out and keeps whatever the schema script put in it. The installed
        // files under the root are never touched.
        sql("TRUNCATE fme_nc_keyvalues, fme_nc_namedconnections, fme_nc_webservices, fme_nc_ws_parameter, fme_nc_db_types, fme_nc_db_parameter");
        return manager_;
    }

    /** Points the manager at the store and the key files, as the host does. */
    static void open() throws FMEWebServiceException {
        // The manager gets the same credentials as sql(), so rows that tests seed by hand are the
        // rows it reads.
        Map<String, String> props = new HashMap<>();
        props.put("DB_USERNAME", USER);
        props.put("DB_PASSWORD", PASSWORD);
        props.put("DB_DRIVER", "org.postgresql.Driver");
        props.put("DB_CONNECT_EXPIRY", "10");
        props.put("PUBLIC_KEY_FILE", publicKeyFile.toString());
        props.put("PUBLIC_KEY_FILE_PASSWORD", KEY_PASSWORD);
        props.put("PRIVATE_KEY_FILE", privateKeyFile.toString());
        props.put("PRIVATE_KEY_FILE_PASSWORD", KEY_PASSWORD);
        manager_.setNamedConnectionDatabase(FMEWSTypes.FME_NamedConnectionStorageType.FME_NAMEDCONNECTION_JDBC, URL, props);
    }

    /** Adds a new AES key under the alias to a PKCS12 key file, as keytool -genseckey does. */
    static void addKey(Path file, String alias) throws Exception {
        // If the file already exists, its entries are loaded first, so a later call adds an alias
        // beside key1 instead of replacing the file. Reusing an alias overwrites that entry.
        KeyStore store = KeyStore.getInstance("PKCS12");
        char[] password = KEY_PASSWORD.toCharArray();
        if (Files.exists(file)) {
            try (InputStream in = new FileInputStream(file.toFile())) {
                store.load(in, password);
            }
        } else {
            // Loading from a null stream gives an empty store to fill.
            store.load(null, password);
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128);
        store.setEntry(alias, new KeyStore.SecretKeyEntry(generator.generateKey()), new KeyStore.PasswordProtection(password));
        // The whole store is written back under the same password. The file is opened for writing
        // only after the reading stream has closed.
        try (OutputStream out = new FileOutputStream(file.toFile())) {
            store.store(out, password);
        }
    }

    /**
     * Each call builds a new accessor over the public key file, opened with the shared password.
     */
    static IFMEEncryptionKeyAccessor publicKey() {
        return new FMEEncryptionKeyAccessorFile(publicKeyFile.toString(), KEY_PASSWORD);
    }

    /**
     * TokenAuthorizationTest decrypts the stored access token with this accessor.
     */
    static IFMEEncryptionKeyAccessor privateKey() {
        return new FMEEncryptionKeyAccessorFile(privateKeyFile.toString(), KEY_PASSWORD);
    }

    /** Runs one statement, or a query whose first column of the first row comes back. */
    static String sql(String statement) throws Exception {
        // Each call opens a new connection and closes it. JDBC connections autocommit by default,
        // so every statement is committed before the manager reads the tables.
        try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD); Statement s = c.createStatement()) {
            // execute returns false for updates, truncates and DDL, so those give null. A query
            // with no rows also gives null, as the token lookup does after a failed fetch.
            if (!s.execute(statement)) {
                return null;
            }
            var rs = s.getResultSet();
            // Only the first column of the first row is read, so count(*) comes back as the string
            // "0".
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
