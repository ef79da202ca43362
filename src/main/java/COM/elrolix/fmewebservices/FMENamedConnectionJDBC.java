/*
 * Opens and runs JDBC connections for the named-connection store. The constructor reads the URL,
 * credentials, driver class and login timeout from a key/value map. createDbConnection wraps each
 * new DriverManager connection in a DbHolder; the base class's connectionPool_ holds the pooled
 * ones. Queries and updates take a cached PreparedStatement for their connection and SQL text,
 * bind string values converted by JDBC type, and on a SQLException call testForConnectionError
 * before rethrowing as FMEWebServiceException. That check may close and invalidate the holder and
 * drop its statement cache. Transactions switch auto-commit off in beginTransaction and back on in
 * commit or rollback.
 */
package COM.elrolix.fmewebservices;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/** JDBC Wrapper */
class FMENamedConnectionJDBC extends FMENamedConnectionDB
{
    // prepared statement cache 1 per db/session
    private final HashMap<Connection,HashMap<String,PreparedStatement>> statements_ = new HashMap<Connection,HashMap<String,PreparedStatement>>();
    /**
     * Not final because the constructor may replace an empty argument with the DB_JDBC_URL value.
     */
    private String dbURI_;
    // fme-specific params
    private final String driver_;
    private final String userName_;
    private final String password_;
    /**
     * Login timeout in seconds for DriverManager; 0 leaves the JVM-wide setting untouched.
     */
    private int connectTimeout_ = 0;

    public FMENamedConnectionJDBC(String dbURI, Map<String,String> keyValueArgs) 
    {
        dbURI_ = dbURI;
        if(dbURI_ == null || dbURI_.length() == 0)
        {
            dbURI_ = keyValueArgs.get("DB_JDBC_URL");
        }
        userName_ = keyValueArgs.get("DB_USERNAME");
        password_ = keyValueArgs.get("DB_PASSWORD");
        driver_ = keyValueArgs.get("DB_DRIVER");
        if(keyValueArgs.containsKey("DB_CONNECT_EXPIRY"))
        {
            // A non-numeric DB_CONNECT_EXPIRY throws NumberFormatException out of the constructor.
            connectTimeout_ = Integer.parseInt(keyValueArgs.get("DB_CONNECT_EXPIRY"));
        }
    }
    
    @Override
    public void close() throws Exception
    {
        // The pool lock is taken before the statement-cache lock. No shown code holds statements_
        // while it waits for connectionPool_.
        synchronized (connectionPool_) {
            synchronized (statements_) {
                // The cached statements belong to the connections about to be closed, so the cache
                // is emptied first.
                statements_.clear();
            }
            Iterator<DbHolder> it = connectionPool_.iterator();
            while (it.hasNext()) {
                try {
                    // A failure to close one connection is logged, and the loop goes on to the
                    // next.
                    Connection c = (Connection) it.next().getDb();
                    c.close();
                } catch (SQLException e) {
                    FMENamedConnectionEnv.getNamedConnectionEnv().logInform(929028, "close connection"); 
                }
            }
        }
    }
    
    @Override
    public DbHolder createDbConnection() throws FMEWebServiceException {
        try {
                // fail early in case not found
                if (driver_ != null && driver_.length() > 0) {
                        try {
                                // Loading the class lets an older driver register itself with
                                // DriverManager before getConnection.
                                Class.forName(driver_);
                        } catch (ClassNotFoundException e) {
                                // DriverManager may still locate the driver through its service descriptor
                        }
                }
                
                if(connectTimeout_ > 0)
                {
                    // setLoginTimeout is global to DriverManager, so this also affects logins made
                    // elsewhere in the JVM.
                    DriverManager.setLoginTimeout(connectTimeout_);
                }

                Properties prop = new Properties();
                // Null or empty credentials are left out of the properties rather than sent as
                // empty values.
                if(userName_ != null && userName_.length() > 0)
                    prop.setProperty("user", userName_);
                if(password_ != null && password_.length() > 0)
                    prop.setProperty("password", password_);

                Connection con = DriverManager.getConnection(dbURI_, prop);
                return new DbHolder(con);

        } catch (SQLException e) {
            throw new FMEWebServiceException(e, 929028, dbURI_, e.getMessage());
        }
    }
    
    @Override
    public String lockConnectionQuery() {
        if(!dbURI_.contains(":sqlserver:"))
            return "SELECT ncid FROM fme_nc_namedconnections  WHERE ncid = ? FOR UPDATE";
        else // Can't use FOR UPDATE on SQL SERVER --  have to add table locking hints instead
            return "SELECT connectionname"   // a non-key column is selected for the lock hint
                + " FROM fme_nc_namedconnections WITH (UPDLOCK, ROWLOCK)"
                + " WHERE ncid = ? "; 
    }
    
    
    
    @Override
    public void beginTransaction(DbHolder db) throws FMEWebServiceException {
        try
        {
            Connection con = (Connection) db.getDb();
            // With auto-commit off, later statements on this same connection stay uncommitted
            // until commitTransaction or rollbackTransaction.
            con.setAutoCommit(false);
        } catch (SQLException e) {
            testForConnectionError(db, e);
            throw new FMEWebServiceException(e, 929028, "begin transaction", e.getMessage());
        }
    }
    
    @Override
    public void commitTransaction(DbHolder db) throws FMEWebServiceException {
        try
        {
            Connection con = (Connection) db.getDb();
            con.commit();
            // Restores auto-commit so that the pooled connection is not handed to the next user
            // inside a transaction.
            con.setAutoCommit(true);
        }
        catch (SQLException e)
        {
            testForConnectionError(db, e);
            throw new FMEWebServiceException(e, 929028, "commit", e.getMessage());
        }
    }
    
    @Override
    public void rollbackTransaction(DbHolder db) throws FMEWebServiceException {
        Connection con = (Connection) db.getDb();
        boolean connError = false;
        try {
            // Rollback is skipped on a holder that is already invalidated. If the rollback failure
            // was a connection error, or the holder was invalidated, the connection may already be
            // closed, so auto-commit is not reset in that case.
            if(db.isValid())
                con.rollback();
        } catch (SQLException e) {
            connError = testForConnectionError(db, e);
            // A rollback failure is only logged. The method throws only when restoring auto-commit
            // fails.
            FMENamedConnectionEnv.getNamedConnectionEnv().logWarn(929028, "rollback", e.getMessage());
        } finally {
            if (!connError && db.isValid())
            {
                try {
                    con.setAutoCommit(true);
                } catch (SQLException e) {
                    testForConnectionError(db, e);
                    throw new FMEWebServiceException(e, 929028, "autocommit", e.getMessage());
                }
            }
        }
        
    }
    
    @Override
    public int executeUpdate(DbHolder db, String query, List<String> bindVals, int[] bindTypes) throws FMEWebServiceException {
        Connection con = (Connection) db.getDb();
        try
        {
            PreparedStatement s = getStatement(con, query);
            setBindVars(s, bindVals, bindTypes);
            return s.executeUpdate(); // do NOT close a prepared statement.
        }
        catch (SQLException e)
        {
            testForConnectionError(db, e);
            throw new FMEWebServiceException(e, 929028, query, e.getMessage());
        }
    }
    
    @Override
    public List<List<String>> executeQuery(DbHolder db, String query, List<String> bindVals, int[] bindTypes, int numResults) throws FMEWebServiceException {
        Connection con = (Connection) db.getDb();

        try 
        {
            PreparedStatement s = getStatement(con, query);
            setBindVars(s, bindVals, bindTypes);
            
            // Try-with-resources closes the result set, while the cached statement stays open for
            // reuse.
            try (ResultSet results = s.executeQuery()) 
            {
                List<List<String>> retVal = new ArrayList<List<String>>();
                while (results.next()) {
                    List<String> row = new ArrayList<String>();
                    // Columns are read by index from 1 up to numResults. A numResults larger than
                    // the result's column count makes getString throw SQLException.
                    for (int col = 1; col <= numResults; col++) {
                        String result = results.getString(col);
                        // SQL NULL becomes "". For example, a row (5, NULL) read with numResults 2
                        // yields ["5", ""].
                        if (result == null) {
                            row.add("");
                        } else {
                            row.add(result);  // be consistent with OCI
                        }
                    }
                    retVal.add(row);
                }
                return retVal;
            }
        } catch (SQLException e) {
            testForConnectionError(db, e);
            throw new FMEWebServiceException(e, 929028, query, e.getMessage());
        }
    }
    
    /**
     * Caches statements by connection and then by exact SQL text, preparing each one lazily on
     * first use. The lookup and insert happen under the statements_ lock.
     */
    private PreparedStatement getStatement(Connection con, String statement) throws SQLException {
        PreparedStatement s;
        synchronized (statements_) {
            HashMap<String,PreparedStatement> statementPerConn = statements_.get(con);
            if (statementPerConn == null) {
                statementPerConn = new HashMap<String,PreparedStatement>();
                statements_.put(con, statementPerConn);
            }
            s = statementPerConn.get(statement);
            if (s == null) {
                s = con.prepareStatement(statement);
                statementPerConn.put(statement, s);
            }
        }
        // Drops bindings from the statement's previous use, so stale values cannot fill parameters
        // left unbound this time.
        s.clearParameters();
        return s;
    }

    /**
     * Binds value i to parameter i+1. An entry in bindTypes sets the type; positions past its end,
     * or every position when it is null, take their type from ParameterMetaData, fetched once.
     * Example: three values with bindTypes {Types.VARCHAR} bind parameter 1 as VARCHAR, and
     * parameters 2 and 3 by metadata.
     */
    private void setBindVars(PreparedStatement s, List<String> bindVals, int[] bindTypes) throws SQLException {
        // Returning here with no values skips the metadata lookup.
        if (bindVals.size() == 0)
        {
            return;
        }
        ParameterMetaData pmd = null;
        if (bindTypes == null || bindTypes.length < bindVals.size()) {
            pmd = s.getParameterMetaData();
        }
        for (int i= 0; i<bindVals.size(); i++) {
            int sqlParamIdx = i + 1;
            int paramType;
            if (bindTypes == null || i>=bindTypes.length) {
                paramType = pmd.getParameterType(sqlParamIdx);
            } else {
                paramType = bindTypes[i];
            }
            String bindVal = bindVals.get(i);
            // A null or empty value becomes SQL NULL of the resolved type, so an empty string is
            // never bound as text.
            if (bindVal == null || bindVal.length() == 0) {
                s.setNull(sqlParamIdx, paramType);
                continue;
            }

            switch (paramType) 
            {
                case Types.TINYINT: // -6
                case Types.SMALLINT: // 5 -> short
                    // Short.parseShort throws NumberFormatException for non-numeric or
                    // out-of-range text, such as "40000".
                    s.setShort(sqlParamIdx, Short.parseShort(bindVal));
                    break;
                case Types.INTEGER: //4
                    s.setLong(sqlParamIdx, Integer.parseInt(bindVal));
                    break;
                case Types.BIGINT: // -5
                    s.setLong(sqlParamIdx, Long.parseLong(bindVal));
                    break;
                case Types.BIT:   // -7
                case Types.FLOAT: // 6
                case Types.REAL:  // 7
                case Types.DOUBLE: // 8
                    // UnsupportedOperationException is not a SQLException. It passes through the
                    // callers' catch blocks unwrapped, and no connection test runs.
                    throw new UnsupportedOperationException();
                case Types.NUMERIC: // 2                    
                case Types.DECIMAL: // 3
                    // new BigDecimal accepts forms such as "12.50" or "1E3", and throws
                    // NumberFormatException on anything else.
                    s.setBigDecimal(sqlParamIdx, new BigDecimal(bindVal));
                    break;
                case Types.BINARY: // -2
                case Types.BOOLEAN: // 16
                case Types.BLOB:    // 2004
                case Types.VARBINARY: // -3
                case Types.LONGVARBINARY: // -4
                case Types.DATE: // 91
                case Types.TIME: // 92
                case Types.TIMESTAMP: // 93
                    throw new UnsupportedOperationException();
                case Types.STRUCT:    // 2002
                case Types.OTHER:   // 1111
                    throw new UnsupportedOperationException();

                case Types.CHAR: // 1
                case Types.VARCHAR: // 12
                case Types.LONGVARCHAR: //-1
                case Types.NCHAR: //-15
                case Types.NVARCHAR: // -9
                case Types.LONGNVARCHAR: //-16
                case Types.CLOB:    // 2005
                case Types.NCLOB:   // 2011
                    s.setString(sqlParamIdx, bindVal);
                    break;
                    
                default:
                    // Any other type code binds nothing for this parameter.
                    break;
            }
            
        }
    }

    /**
     * Decides whether a failure means the connection is unusable: it is closed, isClosed itself
     * fails, the SQLState is in class "08" (connection exception), or a probe query fails. For
     * example, SQLState "08S01" counts as a connection error without running the probe. Cleanup
     * happens only when the holder's close-on-error flag is set. The return value lets
     * rollbackTransaction skip resetting auto-commit.
     */
    private boolean testForConnectionError(DbHolder db, SQLException e) {
        Connection conn = (Connection) db.getDb();
        boolean connectionError;
        try {
            connectionError = conn.isClosed();
        } catch (SQLException validCheckE) {
            connectionError=true;
        }
        String sqlState = e.getSQLState();
        if (sqlState != null && sqlState.startsWith("08")) {  // SQL state is an X/OPEN standard
            connectionError = true;
        }
        if (!connectionError) {
            // The probe runs a trivial count on fme_nc_version. Any exception, not just
            // SQLException, marks the connection as failed.
            try (Statement s = conn.createStatement()) {
                s.execute("select count(versionnum) from fme_nc_version where versionnum = 1");
            } catch (Exception ignoreE) {
                FMENamedConnectionEnv.getNamedConnectionEnv().logDebug(929028, "test connection", e.getMessage());
                connectionError=true;
            }
        }
        
        if (connectionError && db.getCloseOnError()) {
            try {
                // Errors from rollback and close are ignored because the connection is being
                // discarded either way.
                conn.rollback();
            } catch (SQLException e1) {
            }
            try {
                conn.close();
            } catch (SQLException e1) {
            }
            // The closed connection's statements leave the cache with it.
            synchronized (statements_) {
                statements_.remove(conn);
            }
            // After invalidation, rollbackTransaction skips both the rollback and the auto-commit
            // reset for this holder.
            db.invalidate();
        }
    
        return connectionError;
    }
}
