/*
 * Stores and reads named connections, their key/value pairs and web service definitions through
 * SQL kept in one abstract class, leaving the database driver, transactions and the lock statement
 * to subclasses. Every public query method takes a DbHolder that callers get from getDBConnection
 * and hand back through releaseDBConnection, which reuse holders from a shared pool. Connection
 * reads run through retrieveConnections, which turns the numeric connectiontype column into a
 * concrete connection object and keeps one result per connection name. Web service reads run
 * through retrieveWebServices, which loads a derived service's source service first by calling
 * back into getWebService. Key values and OAuth service XML are encrypted on write and decrypted
 * on read with a per-owner key, and the recrypt methods rewrite them with a new key.
 */
package COM.elrolix.fmewebservices;

import COM.elrolix.fmeserver.encryption.FMEEncryptionUtils;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessor;
import COM.elrolix.fmewebservices.FMEWSTypes.FME_NameConnectionType;
import COM.elrolix.fmewebservices.FMEWSTypes.FME_WebServiceType;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class for the named connection store: subclasses supply how a connection is opened and how
 * bound SQL runs, and this class builds every statement, binds values as strings with a parallel
 * array of java.sql.Types codes, and pools the open connections.
 */
abstract class FMENamedConnectionDB implements AutoCloseable {
    /**
     * Idle holders waiting for reuse; getDBConnection takes from the front and releaseDBConnection
     * appends, and the constructor wraps the list as synchronized so those two calls can run from
     * different threads.
     */
    protected List<DbHolder> connectionPool_;           //collection of available database connections
    /**
     * Wraps one driver connection object together with a validity flag and a close-on-error flag;
     * invalidate drops the wrapped object and marks the holder invalid, so releaseDBConnection
     * will not return it to the pool.
     */
    public class DbHolder {
        private Object dbObj_;
        public DbHolder(Object conn) {dbObj_ = conn;}
        public Object getDb() { return dbObj_;}
        boolean isValid() {return valid_;}
        void invalidate() {valid_ = false; dbObj_ = null;}
        void setCloseOnError(boolean val) {autoClose_ = val;}
        boolean getCloseOnError() {return autoClose_;}
        private boolean valid_ = true;
        private boolean autoClose_ = true;
    }
    //Manages connection to database, need to override
    protected abstract DbHolder createDbConnection() throws FMEWebServiceException;
    
    //All internal DB functions to read/write to database
    public abstract int executeUpdate(DbHolder dbConnection, String query, List<String> bindVals, int[] bindTypes) throws FMEWebServiceException;
    /**
     * Runs a SELECT with the bound values and returns one list of strings per row; every caller
     * here passes as the last argument the number of columns it selected, such as 5 for the five
     * connection columns.
     */
    public abstract List<List<String>> executeQuery(DbHolder dbConnection, String query, List<String> bindVals, int[] bindTypes, int returnCount) throws FMEWebServiceException;
    /**
     * Starts a transaction on the given holder; the multi-statement writes below, such as
     * deleteWebService and updateWebService, run their statements one after another and rely on
     * the caller to wrap them in this and commit or roll back.
     */
    public abstract void beginTransaction(DbHolder dbConnection) throws FMEWebServiceException;
    public abstract void commitTransaction(DbHolder dbConnection) throws FMEWebServiceException;
    public abstract void rollbackTransaction(DbHolder dbConnection) throws FMEWebServiceException;
    /**
     * Returns the statement that locks one fme_nc_namedconnections row by ncid;
     * lockNamedConnection checks whether the text contains "SELECT" to decide whether to run it as
     * a query or as an update.
     */
    public abstract String lockConnectionQuery();
    //Functions to read/write to database for Named Connections
    
    public List<List<String>> getKeyValuesFromDatabaseQuery(DbHolder dbConnection, FMENamedConnection nc) throws FMEWebServiceException {
        // An unsaved connection has an empty id, and it has no stored pairs, so an empty list is
        // returned without asking the database.
        if (nc.getId().length() == 0) {
            return new ArrayList<>();
        }

        String query = "SELECT field, value FROM fme_nc_keyvalues WHERE ncid = ?";
        List<String> bindVals = new ArrayList<>();
        bindVals.add(nc.getId());
        // The id is carried as a string but the ncid column is numeric, so it is bound as INTEGER.
        int[] bindTypes = {Types.INTEGER};

        List<List<String>> results = executeQuery(dbConnection, query, bindVals, bindTypes, 2);

        // Keys outside the set returned by encryptedKeyValues(false) have their value passed
        // through AES decryption with the owner's key; keys in that set keep the stored text as
        // is, and rows with fewer than two columns are left untouched.
        Set<String> encodedKeys = nc.encryptedKeyValues(false);
        for (List<String> col : results) {
            if (col.size() < 2) {
                continue;
            }
            String key = col.get(0);
            String value = col.get(1);
            if (!encodedKeys.contains(key)) {
                col.set(1, FMENamedConnectionUtils.AESdecryptData(value, FMENamedConnectionEnv.getNamedConnectionEnv().getKeyForOwner(nc.getOwnerName())));
            } else {
                col.set(1, value);
            }
        }

        return results;
    }
    
    /**
     * Lists every stored connection for every owner; with no bind values, retrieveConnections gets
     * an empty bind type array.
     */
    public Collection<IFMENamedConnection> getNamedConnections(DbHolder dbConnection) throws FMEWebServiceException {
        List<String> bindVals  = new ArrayList<>();

        String sqlSelectNC = "SELECT ncid, connectionname, connectiontype, servicename, username FROM fme_nc_namedconnections";
        return retrieveConnections(dbConnection, sqlSelectNC, bindVals);
    }
    
    public Collection<IFMENamedConnection> getNamedConnectionsByUser(DbHolder dbConnection, String userName) throws FMEWebServiceException {
        List<String> bindVals  = new ArrayList<>();

        String sqlSelectNC;
        // With a user, both that user's connections and the shared ones (null owner) are selected,
        // and retrieveConnections keeps the owned one where both share a name; with a null or
        // empty user, only shared connections are returned.
        if (userName != null && userName.length() != 0) {
            sqlSelectNC = "SELECT ncid, connectionname, connectiontype, servicename, username " +
                " FROM fme_nc_namedconnections WHERE fme_nc_namedconnections.username = ? "  +
                " OR fme_nc_namedconnections.username IS NULL ORDER BY username DESC";
            bindVals.add(userName);
        } else {
            sqlSelectNC = "SELECT ncid, connectionname, connectiontype, servicename, username FROM fme_nc_namedconnections WHERE username IS NULL ORDER BY username DESC";
        }

        return retrieveConnections(dbConnection, sqlSelectNC, bindVals);
    }
    
    public Collection<IFMENamedConnection> getNamedConnectionsByService(DbHolder dbConnection, String serviceName, String userName) throws FMEWebServiceException {
        List<String> bindVals = new ArrayList<>();

        // The UNION adds connections whose service is derived from the given one, found through
        // fme_nc_webservices.sourceservicename, so a caller asking for a source service also gets
        // connections made against its derived services.
        String sqlSelectNC = "";
        if (userName != null && userName.length() != 0) {
            sqlSelectNC =
                "SELECT fme_nc_namedconnections.ncid, fme_nc_namedconnections.connectionname, fme_nc_namedconnections.connectiontype, fme_nc_namedconnections.servicename, fme_nc_namedconnections.username " +
                " FROM fme_nc_namedconnections WHERE fme_nc_namedconnections.servicename = ? AND (fme_nc_namedconnections.username = ? OR fme_nc_namedconnections.username IS NULL) " +
                " UNION SELECT fme_nc_namedconnections.ncid, fme_nc_namedconnections.connectionname, fme_nc_namedconnections.connectiontype, fme_nc_namedconnections.servicename, fme_nc_namedconnections.username " +
                "FROM fme_nc_namedconnections, fme_nc_webservices  WHERE fme_nc_namedconnections.servicename = fme_nc_webservices.servicename AND fme_nc_webservices.sourceservicename = ? AND (fme_nc_namedconnections.username = ? OR fme_nc_namedconnections.username IS NULL) ";
            // The four bind values follow the order of the placeholders, service then user in each
            // half of the UNION; reordering them would bind the user name to a service column.
            bindVals.add(serviceName);
            bindVals.add(userName);
            bindVals.add(serviceName);
            bindVals.add(userName);
        } else {
            sqlSelectNC =
                "SELECT fme_nc_namedconnections.ncid, fme_nc_namedconnections.connectionname, fme_nc_namedconnections.connectiontype, fme_nc_namedconnections.servicename, fme_nc_namedconnections.username " +
                " FROM fme_nc_namedconnections WHERE fme_nc_namedconnections.servicename = ? AND fme_nc_namedconnections.username IS NULL " +
                " UNION SELECT fme_nc_namedconnections.ncid, fme_nc_namedconnections.connectionname, fme_nc_namedconnections.connectiontype, fme_nc_namedconnections.servicename, fme_nc_namedconnections.username " +
                " FROM fme_nc_namedconnections, fme_nc_webservices  WHERE fme_nc_namedconnections.servicename = fme_nc_webservices.servicename AND fme_nc_webservices.sourceservicename = ? AND fme_nc_namedconnections.username IS NULL ";
            bindVals.add(serviceName);
            bindVals.add(serviceName);
        }

        return retrieveConnections(dbConnection, sqlSelectNC, bindVals);
    }

    public Collection<IFMENamedConnection> getNamedConnectionsByClass(DbHolder dbConnection,
        List<FME_NameConnectionType> classTypes, String userName) throws FMEWebServiceException { 
        List<String> bindVals =  new ArrayList<>();

        StringBuilder sqlSelectNC;
        if (userName != null && userName.length() != 0) {
            sqlSelectNC = new StringBuilder("SELECT ncid, connectionname, connectiontype, servicename, username " +
                    "FROM fme_nc_namedconnections " +
                    "WHERE (fme_nc_namedconnections.username IS NULL OR fme_nc_namedconnections.username = ?) " +
                    "AND connectiontype IN (");
            bindVals.add(userName);
        } else {
            sqlSelectNC = new StringBuilder("SELECT ncid, connectionname, connectiontype, servicename, username " +
                    " FROM fme_nc_namedconnections WHERE fme_nc_namedconnections.username IS NULL AND connectiontype IN (");
        }

        // Each requested type becomes one or more numeric connectiontype codes in the IN list,
        // with a comma before every entry after the first; the web service type expands to all
        // four web service codes. For a list of database and OAuth, the clause ends as IN (1,4). A
        // repeated type only repeats a number inside IN, which does not change the rows matched.
        Iterator<FME_NameConnectionType> iter = classTypes.iterator();
        boolean first = true;
        while (iter.hasNext()) {
            FME_NameConnectionType cType = iter.next();
            if (!first) {
                sqlSelectNC.append(",");
            }

            first = false;
            switch (cType) {
                case FME_NC_TYPE_DATABASE:
                    sqlSelectNC.append("1");
                    break;
                case FME_NC_TYPE_BASIC:
                    sqlSelectNC.append("2");
                    break;
                case FME_NC_TYPE_OAUTH:
                    sqlSelectNC.append("4");
                    break;
                case FME_NC_TYPE_TOKEN:
                    sqlSelectNC.append("8");
                    break;
                case FME_NC_TYPE_OAUTHV1:
                    sqlSelectNC.append("16");
                    break;
                case FME_NC_TYPE_WEBSERVICE:
                    sqlSelectNC.append("2,4,8,16");
                    break;
            }
        }

        // Unlike the other connection queries, this one orders by name, and retrieveConnections
        // keeps that order because it collects into a LinkedHashMap.
        sqlSelectNC.append(")");
        sqlSelectNC.append(" ORDER BY connectionname ASC");

        return retrieveConnections(dbConnection, sqlSelectNC.toString(), bindVals);
    }
    
    public IFMENamedConnection getNamedConnection(DbHolder dbConnection, String connectionName, String userName) throws FMEWebServiceException {
        List<String> bindVals =  new ArrayList<>();
        bindVals.add(connectionName);

        String sqlSelectNC;
        // With a user, a shared connection and the user's own connection with the same name can
        // both match; retrieveConnections lets the owned one replace the shared one, so the first
        // value returned is the user's.
        if (userName != null && userName.length() != 0) {
            sqlSelectNC = "SELECT ncid, connectionname, connectiontype, servicename, username"+
                " FROM fme_nc_namedconnections WHERE fme_nc_namedconnections.connectionname = ? AND " +
                "(fme_nc_namedconnections.username IS NULL OR fme_nc_namedconnections.username = ?) ORDER BY username DESC";
            bindVals.add(userName);
        } else {
            sqlSelectNC =  "SELECT ncid, connectionname, connectiontype, servicename, username" +
                " FROM fme_nc_namedconnections WHERE fme_nc_namedconnections.username IS NULL AND fme_nc_namedconnections.connectionname = ? ";
        }

        // Null is returned when no row matches; only the first connection of the result is used.
        Collection<IFMENamedConnection> retVal = retrieveConnections(dbConnection, sqlSelectNC, bindVals);
        if (retVal.size() > 0) {
            return retVal.iterator().next();
        }

        return null; 
    }

    public IFMENamedConnection getNamedConnection(DbHolder dbConnection, String identifier, boolean idIsNonce) throws FMEWebServiceException {
        List<String>bindVals =  new ArrayList<>();
        int[] bindTypes = new int[1];
        String sqlSelectNC = "";

        // A nonce is looked up by joining on the key/value row whose field is NONCE and whose
        // value equals the identifier, so it is bound as VARCHAR; otherwise the identifier is a
        // numeric ncid and is bound as INTEGER.
        if (idIsNonce) {
            bindVals.add(identifier);
            bindTypes[0] = Types.VARCHAR;
            sqlSelectNC = "SELECT fme_nc_namedconnections.ncid, fme_nc_namedconnections.connectionname, fme_nc_namedconnections.connectiontype, fme_nc_namedconnections.servicename, " +
                        "fme_nc_namedconnections.username FROM fme_nc_namedconnections, fme_nc_keyvalues WHERE fme_nc_namedconnections.ncid = fme_nc_keyvalues.ncid  " +
                        " AND fme_nc_keyvalues.field = 'NONCE' AND fme_nc_keyvalues.value = ?";
        } else {
            bindVals.add(identifier);
            bindTypes[0] = Types.INTEGER;
            sqlSelectNC = "SELECT ncid, connectionname, connectiontype, servicename, username FROM fme_nc_namedconnections WHERE fme_nc_namedconnections.ncid = ?";
        }

        // This goes through the four-argument retrieveConnections because the bind type chosen
        // above must not be replaced by the all-VARCHAR default.
        Collection<IFMENamedConnection> retVal = retrieveConnections(dbConnection, sqlSelectNC, bindVals, bindTypes);
        if (retVal.size() > 0) {
            return retVal.iterator().next();
        }

        return null; 
    }

    public boolean lockNamedConnection(DbHolder dbConnection, String id) throws FMEWebServiceException {
        if (id == null || id.length() == 0) {
            return false;  //don't allow locking on invalid connection
        }

        List<String> bindVals =  new ArrayList<>();
        bindVals.add(id);

        // The statement comes from the subclass, so the same method serves databases that lock
        // with a SELECT and those that lock with an UPDATE; either way it returns true only when
        // at least one row was locked or changed.
        String query = lockConnectionQuery();

        int[] bindTypes = {Types.INTEGER};
        if (query.contains("SELECT")) {
            List<List<String>> results = executeQuery(dbConnection, query, bindVals, bindTypes, 1);
            return results.size() > 0;
        } else {
            int numRows = executeUpdate(dbConnection, query, bindVals, bindTypes);
            return numRows > 0;
        }
    }

    public void deleteNamedConnection(DbHolder dbConnection, String connectionName, String userName) throws FMEWebServiceException {
        List<String> bindVals =  new ArrayList<>();
        bindVals.add(connectionName);
        String sqlDeleteNC;
        // With a user, only that user's connection is deleted, never a shared one of the same
        // name; with no user, only the shared connection is deleted.
        if (userName != null && userName.length() != 0) {
            sqlDeleteNC = "DELETE FROM fme_nc_namedconnections WHERE fme_nc_namedconnections.connectionname = ? AND fme_nc_namedconnections.username = ?";
            bindVals.add(userName);
        } else {
            sqlDeleteNC = "DELETE FROM fme_nc_namedconnections WHERE fme_nc_namedconnections.username IS NULL AND fme_nc_namedconnections.connectionname = ? ";
        }

        int[] bindTypes = getStringBindTypes(bindVals);
        executeUpdate(dbConnection, sqlDeleteNC, bindVals, bindTypes);
    }

    public void updateNamedConnectionInfo(DbHolder dbConnection, FMENamedConnection c) throws FMEWebServiceException {
        List<String>bindVals =  new ArrayList<>();
        String sqlUpdateNC = "UPDATE fme_nc_namedconnections SET connectionname = ?, username = ?, servicename = ?, connectiontype = ? WHERE fme_nc_namedconnections.ncid = ?";
        bindVals.add(c.getName());
        bindVals.add(c.getOwnerName());
        bindVals.add(c.getServiceName());
        // The type is stored as its numeric value, so it is bound as INTEGER below, and the id in
        // the WHERE clause is likewise numeric.
        bindVals.add(String.valueOf(c.getConnectionType().value()));
        bindVals.add(c.getId());
        int[] bindTypes = getStringBindTypes(bindVals);
        bindTypes[3] = Types.INTEGER;
        bindTypes[4] = Types.INTEGER;
        int rowsChanged = executeUpdate(dbConnection, sqlUpdateNC, bindVals, bindTypes);
        // No row changed means no connection with this id exists, and the caller gets an exception
        // naming the connection instead of a silent no-op.
        if (rowsChanged == 0) {
            throw new FMEWebServiceException(929021, c.getName());
        }
    }

    public List<String> getWebServiceNames(DbHolder dbConnection, List<FME_WebServiceType> typeFilter) throws FMEWebServiceException {
        List<String> bindVals =  new ArrayList<>();
        List<String> retVal = new ArrayList<>();

        String sqlSelectNC = "SELECT servicename  FROM fme_nc_webservices ";
        // The filter list decides which WHERE clause is added; an empty list matches neither type.
        boolean getDerived = typeFilter.contains(FME_WebServiceType.FME_WS_TYPE_DERIVED);
        boolean getNormal = typeFilter.contains(FME_WebServiceType.FME_WS_TYPE_NORMAL);

        // With neither type nothing is listed. Without the derived type, only services with no
        // source are listed. With derived but not normal, only derived ones are listed. With both,
        // no filter is added.
        if (!getNormal && !getDerived){
            return retVal;
        } else if (!getDerived) {
            sqlSelectNC+=" WHERE sourceservicename IS NULL";
        } else if (!getNormal) {
            sqlSelectNC+=" WHERE sourceservicename IS NOT NULL";
        }

        // No values are bound, so null is passed for the bind types; rows with no column are
        // skipped below.
        List<List<String>> results = executeQuery(dbConnection, sqlSelectNC, bindVals, null, 1);

        for (List<String> val : results) {
            if (val.size() < 1) {
                continue;
            }

            retVal.add(val.get(0));
        }

        return retVal;
    }

    public boolean databaseServiceExists(DbHolder dbConnection, String serviceName) throws FMEWebServiceException {
        List<String> bindVals =  new ArrayList<>();
        bindVals.add(serviceName);

        String sql = "SELECT type_name FROM fme_nc_db_types WHERE type_name = ?";

        // One matching row is enough; the result tells whether the type name exists in
        // fme_nc_db_types.
        List<List<String>> results = executeQuery(dbConnection, sql, bindVals, null, 1);

        return !results.isEmpty();
    }

    public List<String> getDatabaseServiceNames(DbHolder dbConnection) throws FMEWebServiceException {
        String sql = "SELECT type_name FROM fme_nc_db_types";

        List<List<String>> results = executeQuery(dbConnection, sql, new ArrayList<>(), null, 1);

        List<String> databaseServices = new ArrayList<>();
        for (List<String> val : results) {
            databaseServices.add(val.get(0));
        }

        return databaseServices;
    }

    public List<String> getDatabaseServiceParameters(DbHolder dbConnection, String serviceName) throws FMEWebServiceException {
        List<String> bindVals =  new ArrayList<>();
        bindVals.add(serviceName);

        // Parameters come back in order_id order, and retrieveDatabaseServiceParameters keeps that
        // order while taking the first column of each row.
        String sqlSelectNC = "SELECT json_format FROM fme_nc_db_parameter WHERE type_name = ? ORDER BY order_id";

        List<List<String>> results = executeQuery(dbConnection, sqlSelectNC, bindVals, null, 1);
        return retrieveDatabaseServiceParameters(results);
    }

    /**
     * Collects the first column of each row and skips rows that came back with no columns.
     */
    private List<String> retrieveDatabaseServiceParameters(List<List<String>> results) {
        List<String> retVal = new ArrayList<>();

        for (List<String> val : results) {
            if (val.size() < 1) {
                continue;
            }

            retVal.add(val.get(0));
        }

        return retVal;
    }

    public IFMEWebService getWebService(DbHolder dbConnection, String serviceName) throws FMEWebServiceException {
        List<String> bindVals =  new ArrayList<>();
        bindVals.add(serviceName);

        String sqlSelectNC = "SELECT servicename, sourceservicename, servicexml FROM fme_nc_webservices WHERE fme_nc_webservices.servicename = ? ";

        // Three columns are read because retrieveWebServices needs the name, the source name and
        // the XML, and skips any row with fewer.
        List<List<String>> results = executeQuery(dbConnection, sqlSelectNC, bindVals, null, 3);

        Collection<IFMEWebService> wscol = retrieveWebServices(dbConnection, results);

        // Null is returned when no stored service has this name; retrieveWebServices uses that
        // null to fall back to the system web services.
        if (wscol.size() > 0) {
            return wscol.iterator().next();
        }

        return null;
    }

    public Collection<FMEImportExportData.WebServiceJsonParameter> getWebServiceParameters(DbHolder dbConnection, String serviceName) throws FMEWebServiceException {
        List<String> bindVals =  new ArrayList<>();
        bindVals.add(serviceName);

        String sqlSelectNC = "SELECT service_name, json_format FROM fme_nc_ws_parameter WHERE service_name = ? ORDER BY order_id";

        List<List<String>> results = executeQuery(dbConnection, sqlSelectNC, bindVals, null, 2);

        return retrieveWebServiceParameters(results);
    }

    /**
     * Both placeholders in each statement take the service name, so one bind list serves both
     * deletes.
     */
    public void deleteWebService(DbHolder dbConnection, String serviceName) throws FMEWebServiceException {
        List<String> bindVals =  new ArrayList<>();
        bindVals.add(serviceName);
        bindVals.add(serviceName);
        int[] bindTypes = new int[bindVals.size()];
        Arrays.fill(bindTypes, Types.VARCHAR);

        String deleteNCs = "DELETE FROM fme_nc_namedconnections WHERE fme_nc_namedconnections.servicename IN "  +
            " (SELECT fme_nc_webservices.servicename FROM fme_nc_webservices WHERE " +
            " fme_nc_webservices.servicename = ? OR fme_nc_webservices.sourceservicename = ?)";

        // Named connections are deleted first, because the subquery finds the service and its
        // directly derived services in fme_nc_webservices, and the second delete removes exactly
        // those rows; run the other way round, the subquery would match nothing and the
        // connections would stay.
        executeUpdate(dbConnection, deleteNCs, bindVals, bindTypes);

        String sqlDeleteWS = "DELETE FROM  fme_nc_webservices WHERE fme_nc_webservices.servicename = ? OR fme_nc_webservices.sourceservicename = ?";
        executeUpdate(dbConnection, sqlDeleteWS, bindVals, bindTypes);
    }

    public void insertWebService(DbHolder dbConnection, IFMEWebService ws, String wsXml) throws FMEWebServiceException {
        List<String> bindVals =  new ArrayList<>();
        bindVals.add(ws.getName());
        bindVals.add(ws.getSourceWebServiceName());
        bindVals.add(wsXml);

        String sqlInsert = "INSERT INTO fme_nc_webservices(servicename, sourceservicename, servicexml) values (?, ?, ?)";
        int[] bindTypes =  getStringBindTypes(bindVals);

        executeUpdate(dbConnection, sqlInsert, bindVals, bindTypes);
    }

    public void updateWebService(DbHolder dbConnection, IFMEWebService ws, String originalName, String wsXml) throws FMEWebServiceException {
        // A rename is only done when a non-empty original name differs from the new one; otherwise
        // the row is found by its current name.
        boolean doRename = (originalName != null && originalName.length() != 0 && !originalName.equals(ws.getName()));

        List<String> bindVals =  new ArrayList<>();
        String sqlUpdate = "UPDATE fme_nc_webservices SET servicexml = ?, servicename = ? WHERE servicename = ?";
        bindVals.add(wsXml);
        bindVals.add(ws.getName());
        if (doRename) {
            bindVals.add(originalName);
        } else {
            bindVals.add(ws.getName());
        }
        // The row must also match on its source service, compared with IS NULL when the service
        // has none, because a plain equals test against a null bind value would match no row.
        if (ws.getSourceWebServiceName() == null || ws.getSourceWebServiceName().length() == 0) {
            sqlUpdate += " AND sourceservicename IS NULL";
        } else {
            bindVals.add(ws.getSourceWebServiceName());
            sqlUpdate += " AND sourceservicename = ?";
        }

        int[] bindTypes = getStringBindTypes(bindVals);

        int rowsChanged = executeUpdate(dbConnection, sqlUpdate, bindVals, bindTypes);
        // No row changed means no matching service, which is reported by throwing an exception
        // with the service name.
        if (rowsChanged == 0) {
            throw new FMEWebServiceException(929022, ws.getName());
        }

        // After a rename, services derived from the old name and connections using the old name
        // are pointed at the new one; both updates bind the new name then the old name, so one
        // bind list and type array serve both. Renaming A to B turns sourceservicename A into B
        // and servicename A into B.
        if (doRename) {
            bindVals.clear();
            sqlUpdate = "UPDATE fme_nc_webservices SET sourceservicename = ? WHERE sourceservicename = ?";
            bindVals.add(ws.getName());
            bindVals.add(originalName);
            bindTypes = getStringBindTypes(bindVals);
            executeUpdate(dbConnection, sqlUpdate, bindVals, bindTypes);
            sqlUpdate = "UPDATE fme_nc_namedconnections SET servicename = ? WHERE servicename = ?";
            executeUpdate(dbConnection, sqlUpdate, bindVals, bindTypes);
        }
    }

    public String insertNamedConnectionInfo(DbHolder dbConnection, FMENamedConnection c) throws FMEWebServiceException {
        List<String> bindVals =  new ArrayList<>();
        String sqlInsertNC = "INSERT INTO fme_nc_namedconnections (connectionname, username, servicename, connectiontype) VALUES (?, ?, ?, ?)";
        bindVals.add(c.getName());
        bindVals.add(c.getOwnerName());
        bindVals.add(c.getServiceName());
        // The connection type is stored as its numeric value and is bound as INTEGER; the other
        // three values stay VARCHAR.
        bindVals.add(String.valueOf(c.getConnectionType().value()));
        int[] bindTypes = getStringBindTypes(bindVals);
        bindTypes[3] = Types.INTEGER;
        executeUpdate(dbConnection, sqlInsertNC, bindVals, bindTypes);

        // The new ncid is read back by name and owner, which assumes a name is unique per owner,
        // including per the shared null owner.
        bindVals.clear();
        bindVals.add(c.getName());
        String sqlRetrieveId;

        if (c.getOwnerName() == null || c.getOwnerName().length() == 0) {
            sqlRetrieveId = "SELECT NCID FROM fme_nc_namedconnections WHERE connectionname = ? AND username IS NULL";
        } else {
            sqlRetrieveId = "SELECT NCID FROM fme_nc_namedconnections WHERE connectionname = ? AND username = ?";
            bindVals.add(c.getOwnerName());
        }

        List<List<String>> id = executeQuery(dbConnection, sqlRetrieveId, bindVals, null, 1);
        String genId = "";
        if (id.size() > 0 && id.get(0) != null && id.get(0).size() > 0) {
            genId = id.get(0).get(0);
        }

        // An empty id means the inserted row could not be found again, and the caller gets an
        // exception naming the connection instead of an empty id.
        if (genId.length() == 0) {
            throw new FMEWebServiceException(929022, c.getName());
        }

        return genId;
    }

    /**
     * The connection's id must already be set, such as from insertNamedConnectionInfo, because it
     * is bound as the numeric ncid of every inserted row.
     */
    public void insertKeyValuePairs(DbHolder dbConnection, FMENamedConnection nc)  throws FMEWebServiceException {
        List<String> bindVals =  new ArrayList<>();
        String sqlInsertNC = "INSERT INTO fme_nc_keyvalues (field, value, ncid) VALUES (?, ?, ?)";
        Iterator<Map.Entry<String, String>> it = nc.getKeyValuesForDatabase().entrySet().iterator();
        int[] bindTypes = new int[3];
        bindTypes[0] = Types.VARCHAR;
        bindTypes[1] = Types.VARCHAR;
        bindTypes[2] = Types.INTEGER;

        // Values whose key is in this set are AES-encrypted with the owner's key before they are
        // written; all other values are stored as given.
        Set<String> encodedKeyVals = nc.encryptedKeyValues(true);

        while (it.hasNext()) {
            Map.Entry<String, String> keyVal = it.next();

            bindVals.add(keyVal.getKey());

            if (encodedKeyVals.contains(keyVal.getKey())) {
                bindVals.add(FMENamedConnectionUtils.AESencryptData(keyVal.getValue(), FMENamedConnectionEnv.getNamedConnectionEnv().getKeyForOwner(nc.getOwnerName())));
            } else {
                bindVals.add(keyVal.getValue());
            }
            bindVals.add(nc.getId());
            // Each pair is written with its own INSERT, and a pair that adds no row stops the loop
            // with an exception; the bind list is cleared afterwards so the next pair starts again
            // at three values.
            int rowsChanged = executeUpdate(dbConnection, sqlInsertNC, bindVals, bindTypes);
            if (rowsChanged == 0) {
                throw  new FMEWebServiceException(929023);
            }

            bindVals.clear();
        }
    }

    public void deleteKeyValuePairs(DbHolder dbConnection, String ncId) throws FMEWebServiceException {
        List<String> bindVals =  new ArrayList<>();
        String sqlDeleteNC = "DELETE FROM fme_nc_keyvalues WHERE ncid = ?";
        // Deletes every key/value row of one connection; the string id is bound as INTEGER to
        // match the numeric column.
        int[] bindTypes = {Types.INTEGER};
        bindVals.add(ncId);
        executeUpdate(dbConnection, sqlDeleteNC, bindVals, bindTypes);
    }

    public void recryptWebServices(DbHolder dbConnection, IFMEEncryptionKeyAccessor keyAccessor, boolean validateEncryption) throws FMEWebServiceException {
        String sqlSelectWS = "SELECT servicename, sourceservicename, servicexml from fme_nc_webservices";

        // Every stored service is loaded and parsed, which also resolves derived services'
        // sources, before any of them are rewritten.
        List<List<String>> results = executeQuery(dbConnection, sqlSelectWS, new ArrayList<>(), null, 3);

        Collection<IFMEWebService> wsList = retrieveWebServices(dbConnection, results);

        String updateWS = "update fme_nc_webservices set servicexml = ? where servicename = ?";
        List<String> updateBindVals = new ArrayList<>();
        int[] updateBindTypes = {Types.VARCHAR, Types.VARCHAR};
        for (IFMEWebService ws : wsList) {
            try {
                //only OAuth web services are regenerated with the given key
                if (ws instanceof FMEOAuthV2WebService || ws instanceof FMEOAuthV1WebService) {
                    // The XML is rebuilt with the given key accessor; when validateEncryption is
                    // true it is only generated, so failures still show up, and nothing is written
                    // back.
                    String xml = FMEWebServiceParser.generateWebServiceXml(ws, null,
                            keyAccessor, validateEncryption, true);

                    if (!validateEncryption) {
                        updateBindVals.clear();
                        updateBindVals.add(xml);
                        updateBindVals.add(ws.getName());
                        executeUpdate(dbConnection, updateWS, updateBindVals, updateBindTypes);
                    }
                }
            } catch (FMEWebServiceException wEx) {
                FMENamedConnectionEnv.getNamedConnectionEnv().logInform(930958, ws.getName());
                throw wEx;
            }
        }
    }

    public void recryptKeyValues(DbHolder dbConnection, String userName, IFMEEncryptionKeyAccessor keyAccessor, boolean validateEncryption) throws FMEWebServiceException {
        List<String> bindVals =  new ArrayList<>();
        String sqlSelectNC;
        // Only values with the fme_enc prefix are selected, for the given owner or, with no user,
        // for shared connections; the connection name comes along so a failure can be logged by
        // name.
        if (userName != null && userName.length() != 0) {
            sqlSelectNC = "SELECT fme_nc_keyvalues.value, fme_nc_namedconnections.connectionname FROM fme_nc_keyvalues, fme_nc_namedconnections " +
                    " WHERE username = ? AND fme_nc_keyvalues.ncid = fme_nc_namedconnections.ncid AND fme_nc_keyvalues.value like 'fme_enc%'";
            bindVals.add(userName);
        } else {
            sqlSelectNC = "SELECT fme_nc_keyvalues.value, fme_nc_namedconnections.connectionname FROM fme_nc_keyvalues, fme_nc_namedconnections " +
                    " WHERE username IS NULL AND fme_nc_keyvalues.ncid = fme_nc_namedconnections.ncid AND fme_nc_keyvalues.value like 'fme_enc%'";
        }
        int[] bindTypes = getStringBindTypes(bindVals);
        List<List<String>> results = executeQuery(dbConnection, sqlSelectNC, bindVals, bindTypes, 2);

        // Rows are matched by their old encrypted text instead of by id, so every key/value row
        // holding that same text is rewritten by one update.
        String updateNC = "UPDATE fme_nc_keyvalues SET value = ? WHERE value = ?";
        List<String> updateBindVals = new ArrayList<>();
        int[] updateBindTypes = {Types.VARCHAR, Types.VARCHAR};
        for (List<String> rowData : results) {
            if (rowData.isEmpty()) {
                continue;
            }

            String oldData = rowData.get(0);
            try {
                // In validate mode nothing is written: an encrypted value that the given key did
                // not produce ends the run with an exception.
                if (validateEncryption) {
                    //make sure that encrypted values are already encrypted with the given key
                    if (FMEEncryptionUtils.isEncrypted(oldData) && !FMEEncryptionUtils.AESalreadyEncryptedWithKey(oldData, keyAccessor)) {
                        throw new FMEWebServiceException(930962);
                    }

                } else {

                    String newData = FMENamedConnectionUtils.AESencryptData(oldData, keyAccessor);
                    updateBindVals.clear();
                    updateBindVals.add(newData);
                    updateBindVals.add(oldData);
                    executeUpdate(dbConnection, updateNC, updateBindVals, updateBindTypes);
                }
            } catch (FMEWebServiceException wEx) {
                // The name of the connection that owns the failing value is logged, and the
                // exception is rethrown so the caller sees the first failure.
                FMENamedConnectionEnv.getNamedConnectionEnv().logInform(930958, rowData.get(1));
                throw wEx;
            }
        }
    }

    public FMENamedConnectionDB() {
        // Wrapping the list as synchronized makes single add and remove calls atomic, so two
        // threads taking from the pool never get the same holder.
        connectionPool_ = Collections.synchronizedList(new ArrayList<>());
    }

    public void releaseDBConnection(DbHolder db) {
        // Invalid or null holders are dropped instead of pooled; close-on-error is set back to
        // true so a holder that had it turned off leaves the pool in the default state.
        if (db != null && db.isValid()) {
            db.setCloseOnError(true);
            connectionPool_.add(db);
        }
    }

    public DbHolder getDBConnection() throws FMEWebServiceException {
        try {
            // An empty pool is not an error here: the exception from remove(0) is swallowed and a
            // new connection is opened below.
            DbHolder obj = connectionPool_.remove(0); //remove will throw IndexOutOfBoundsException with empty list
            // Close-on-error is reset for each caller, so a flag changed by an earlier user of the
            // holder does not carry over.
            obj.setCloseOnError(true);
            return obj;
        } catch (IndexOutOfBoundsException e) {
        }

        DbHolder db = createDbConnection();
        // A subclass that fails to open a connection can return null, and that becomes an
        // exception here, so callers never get a null holder.
        if (db == null) {
            throw new FMEWebServiceException(929024);
        }

        return db;
    }

    /**
     * Turns rows of name, source name and XML into web service objects, skipping rows with fewer
     * than three columns.
     */
    private Collection<IFMEWebService> retrieveWebServices   (DbHolder dbConnection, List<List<String>> results) throws FMEWebServiceException {
        Collection<IFMEWebService> retVal = new ArrayList<>();

        for (List<String> val : results) {
            if (val.size() < 3) {
                continue;
            }

            String sourceService = val.get(1);
            String serviceName = val.get(0);

            IFMEWebService sourceWebservice = null;

            // A service naming itself as its source is not resolved, which prevents getWebService
            // from recursing into the same row forever. Every other source is loaded through
            // getWebService, which comes back into this method, so each level of derivation costs
            // one more query. A source that is not stored is a system web service.
            if (!StringUtils.isEmpty(sourceService) && !sourceService.equals(serviceName)) {
                sourceWebservice = getWebService(dbConnection, sourceService);
                if (sourceWebservice == null) {
                    sourceWebservice = FMENamedConnectionEnv.getNamedConnectionEnv().getSystemWebServices().getWebService(sourceService);
                }
            }

            // The XML is parsed on top of the resolved source service using the key for the null
            // owner, the same key for every stored service; rows the parser returns as null are
            // left out of the result.
            FMEWebService ws = FMEWebServiceParser.parseWebService(val.get(2), sourceWebservice, FMENamedConnectionEnv.getNamedConnectionEnv().getKeyForOwner(null));

            if (ws != null) {
                // Name and source name are set from the row after parsing, so the stored columns,
                // not the XML, decide them, and each result is marked as not installed.
                ws.setName(serviceName);
                ws.setSourceWebServiceName(sourceService);
                ws.setIsInstalledWebService(false);            
                retVal.add(ws);
            }
        }

        return retVal;
    }

    /**
     * Pairs each row's service name with its JSON parameter text, keeping the query's order and
     * skipping rows with fewer than two columns.
     */
    private Collection<FMEImportExportData.WebServiceJsonParameter> retrieveWebServiceParameters(List<List<String>> results) {
        Collection<FMEImportExportData.WebServiceJsonParameter> retVal = new ArrayList<>();
        for (List<String> val : results) {
            if (val.size() < 2) {
                continue;
            }

            FMEImportExportData.WebServiceJsonParameter parameter = new FMEImportExportData.WebServiceJsonParameter();
            parameter.service = val.get(0);
            parameter.jsonParameter = val.get(1);

            retVal.add(parameter);
        }

        return retVal;
    }

    private Collection<IFMENamedConnection> retrieveConnections(DbHolder dbConnection, String query, List<String> bindVals) throws FMEWebServiceException {
        // Defaults every bind value to VARCHAR; callers that need a numeric bind call the
        // four-argument form directly.
        int[] bindTypes = getStringBindTypes(bindVals);
        return retrieveConnections(dbConnection, query, bindVals, bindTypes);
    }

    private Collection<IFMENamedConnection> retrieveConnections(DbHolder dbConnection, String query, List<String> bindVals, int[] bindTypes) throws FMEWebServiceException {
        List<List<String>> results = executeQuery(dbConnection, query, bindVals, bindTypes, 5);

        //LinkedHashMap keeps the query's order
        HashMap<String, IFMENamedConnection> retVal = new LinkedHashMap<>();
        for (List<String> row : results) {
            if (row.size() < 5) {
                continue;
            }

            FMENamedConnection nc = null;
            // The numeric type column picks which connection class is built; each is given this
            // store, and a type with no case here leaves nc null so the row is skipped.
            FME_NameConnectionType val = FME_NameConnectionType.fromInt(Integer.parseInt(row.get(2)));
            switch (val) {
                case FME_NC_TYPE_DATABASE:
                    nc = new FMEDatabaseConnection(this);
                    break;
                case FME_NC_TYPE_BASIC:
                    nc = new FMEBasicConnection(this);
                    break;
                case FME_NC_TYPE_OAUTH:
                    nc = new FMEOAuthV2Connection(this);
                    break;
                case FME_NC_TYPE_TOKEN:
                    nc = new FMETokenConnection(this);
                    break;
                case FME_NC_TYPE_OAUTHV1:
                    nc = new FMEOAuthV1Connection(this);
                    break;
            }

            if (nc == null) {
                continue;
            }

            nc.setId(row.get(0));
            nc.setName(row.get(1));
            nc.setServiceName(row.get(3));
            nc.setOwnerName(row.get(4));

            //connection with valid owner takes precedence
            if (!retVal.containsKey(nc.getName()) || (retVal.containsKey(nc.getName()) && nc.getOwnerName().length() > 0)) {
                retVal.put(nc.getName(), nc);
            }
        }


        return retVal.values();
    }

    /**
     * Builds one VARCHAR entry per bind value, such as three entries for three values; callers
     * then overwrite the positions that hold numbers with Types.INTEGER.
     */
    protected int[] getStringBindTypes(List<String> bindVals) {
        int[] bindTypes = new int[bindVals.size()];

        for (int i = 0; i < bindVals.size(); i++) {
            bindTypes[i] =  Types.VARCHAR;
        }

        return bindTypes;
    }

}
