/*
 * Keeps named connections and the web and database services they use in a storage backend that can
 * be swapped out. setNamedConnectionDatabase installs that backend, and until it runs most storage
 * calls fail with 929018. Nearly every storage call follows one pattern: take a pooled connection,
 * make one backend call or run one transaction, and release the connection in finally. A
 * FMEWebServiceException raised on a connection that reports itself invalid gets exactly one
 * retry. Service lookup tries installed database types, then system web services from the shared
 * environment, then stored web services, then stored database types. Export and import move
 * connections and their services through FMEImportExportData, using an encryption key kept as
 * shared static state in FMENamedConnectionUtils.
 */
package COM.elrolix.fmewebservices;

import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessor;
import COM.elrolix.fmewebservices.FMEImportExportData.DatabaseTypeJsonParameter;
import COM.elrolix.fmewebservices.FMEImportExportData.WebServiceJsonParameter;
import COM.elrolix.fmewebservices.FMEWSTypes.FME_NameConnectionType;
import COM.elrolix.fmewebservices.FMEWSTypes.FME_NamedConnectionStorageType;
import COM.elrolix.fmewebservices.FMEWSTypes.FME_WebServiceType;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements IFMENamedConnectionManager on top of an FMENamedConnectionDB backend. The class is
 * package-private, so instances are created from within this package.
 */
class FMENamedConnectionManager implements IFMENamedConnectionManager {

    /**
     * Resolves the default owner name once, here. Any later call that passes a null owner uses
     * this cached value, and so does every connection built by createNamedConnection.
     */
    FMENamedConnectionManager() {
        setDefaultUserName();
    }

    @Override
    public void close() throws Exception {
        // The guard is needed because storage stays optional until setNamedConnectionDatabase
        // runs. The field is not cleared afterwards, so the closed backend remains referenced.
        if (this.internalManager_ != null) {
            this.internalManager_.close();
        }
    }

    @Override
    public void setNamedConnectionDatabase(FME_NamedConnectionStorageType storageType, String dbURI, Map<String, String> keyValueArgs) throws FMEWebServiceException {
        // The previous backend is kept so that it is closed only after the new one has been built
        // and installed. If the FMENamedConnectionJDBC constructor throws, the old backend stays
        // in place and open.
        FMENamedConnectionDB oldDb = internalManager_;
        if (storageType == FME_NamedConnectionStorageType.FME_NAMEDCONNECTION_JDBC) {
            FMENamedConnectionDB newDb = new FMENamedConnectionJDBC(dbURI, keyValueArgs);
            internalManager_ = newDb;
            // The key-file settings go to the shared environment object rather than to this
            // manager, so they apply to every user of that environment.
            FMENamedConnectionEnv.getNamedConnectionEnv().setPublicEncryptionFile(keyValueArgs.get(kKeyPublicKeyFile), keyValueArgs.get(kKeyPublicKeyFilePassword));
            FMENamedConnectionEnv.getNamedConnectionEnv().setPrivateEncryptionFile(keyValueArgs.get(kKeyPrivateKeyFile), keyValueArgs.get(kKeyPrivateKeyFilePassword));
            storageType_ = storageType;
            
            // Closing the old backend comes last, so at no point is there no backend. A failure
            // while closing is swallowed because the switch has already happened.
            if (oldDb != null) {
                // close the old connection if we have one
                try {
                    oldDb.close();
                }
                catch (Exception ex){
                    // eat this exception
                }
            }    
        }
        else {
            // The storage type and the current backend are left unchanged.
            throw new FMEWebServiceException(930973);
        }
    }
 
    @Override
    public FME_NamedConnectionStorageType getStorageType()
    {
        // Stays null until a JDBC database has been set.
        return this.storageType_;
    }

    /* (non-Javadoc)
     * @see IFMENamedConnectionManager#setProxyConfig(IFMEProxyConfig)
     */
    @Override
    public void setProxyConfig(IFMEProxyConfig proxyConfig) {
        // Proxy settings live in the shared environment returned by the static accessor; this
        // manager keeps no copy.
        FMENamedConnectionEnv.getNamedConnectionEnv().setProxyConfig(proxyConfig);
    }

    @Override
    public void recrypt(boolean publicKey, boolean validateEncryption) throws FMEWebServiceException {
        String user = publicKey ? "" : this.defaultUserName_;
        // The key accessor is fetched once, outside the loop, so both attempts use the same key.
        IFMEEncryptionKeyAccessor keyAccessor = FMENamedConnectionEnv.getNamedConnectionEnv().getKeyForOwner(user);
        FMEWebServiceException exceptionToThrow = null;
        // -1 means no failure so far. The first failure sets it to kRetryCount (1), and the next
        // pass sets it to 0. Trace: the first attempt fails, retry becomes 1 and the loop repeats;
        // the second attempt succeeds, retry becomes 0 and the loop ends with recryptSuccess true.
        int retry = -1;// initialize retry to something other than zero
        FMENamedConnectionDB.DbHolder dbConn = null;
        boolean rollback = false;
        boolean recryptSuccess = false;
        do {
            try {
                // Inside the try, so a missing backend surfaces as 929018. No connection exists at
                // that point, so the error is rethrown without a retry.
                checkInternalManager();
                dbConn = internalManager_.getDBConnection();
                internalManager_.beginTransaction(dbConn);
                // Set only after beginTransaction succeeds, so finally rolls back only a
                // transaction that was actually opened.
                rollback = true;
                internalManager_.recryptKeyValues(dbConn, user, keyAccessor, validateEncryption);
                if (publicKey) {
                    // Web services are re-encrypted only in the public-key case, and in the same
                    // transaction as the key values.
                    internalManager_.recryptWebServices(dbConn, keyAccessor, validateEncryption);
                }
                internalManager_.commitTransaction(dbConn);
                // Cleared right after the commit so that finally does not roll back work that has
                // been committed.
                rollback = false;
                recryptSuccess = true;
            }
            catch (FMEWebServiceException wEx) {
                // Only a connection that reports itself invalid counts as a soft error worth a
                // retry; any other FMEWebServiceException is treated as final.
                if (dbConn != null && !dbConn.isValid()) {
                    // we have an invalid connection
                    exceptionToThrow = wEx;
                }
                else {
                    throw wEx;
                }
            }
            catch (Exception ex) {
                // Any other exception, such as a runtime error from the backend, is wrapped as
                // 929026. It counts toward a retry whatever the state of the connection.
                exceptionToThrow = new FMEWebServiceException(929026, ex.getMessage());
            }
            finally {
                if (exceptionToThrow != null) {
                    // Runs on every pass once a failure has been recorded. A second attempt that
                    // succeeds therefore still drops retry to 0, which ends the loop.
                    retry = (retry == -1) ? kRetryCount : retry - 1;
                }
                if (dbConn != null) {
                    if (rollback) {
                        try {
                            // A failed rollback is only logged as a warning, so the caller
                            // receives the original exception rather than the rollback's.
                            this.internalManager_.rollbackTransaction(dbConn);
                        }
                        catch (FMEWebServiceException wEx) {
                            FMENamedConnectionEnv.getNamedConnectionEnv().logWarn(929026, wEx.getStackTraceMessage());
                        }
                        // Reset so that the next attempt starts with no rollback pending.
                        rollback = false;
                    }
                    // Released on every pass, whether it succeeded or failed; the next attempt
                    // takes a fresh connection.
                    this.internalManager_.releaseDBConnection(dbConn);
                }
            }
        }
        while (retry > 0);
        // recryptSuccess decides the outcome, not the recorded exception. A failed first attempt
        // followed by a successful retry returns normally even though exceptionToThrow is set.
        if (!recryptSuccess) {
            if (exceptionToThrow != null) {
                throw exceptionToThrow;
            }
            else {
                // Reached only when the loop ends with neither success nor a recorded exception.
                throw new FMEWebServiceException(930963);
            }
        }
    }
    
    @Override
    public List<String> getWebServiceJSONParameters(String webService) throws FMEWebServiceException {
        Collection<WebServiceJsonParameter> parameters = getWebServiceParameters(webService);
        List<String> jsonParams = new ArrayList<>();
        for (WebServiceJsonParameter parameter : parameters) {
            // Only the JSON text is kept, in the order of the collection; the rest of each
            // parameter object is dropped.
            jsonParams.add(parameter.jsonParameter);
        }
        return jsonParams;
    }

    /* (non-Javadoc)
     * @see IFMENamedConnectionManager#getNamedConnectionsForOwner(String)
     */
    @Override
    public Collection<IFMENamedConnection> getNamedConnectionsForOwner(String ownerName) throws FMEWebServiceException {
        // Allows at most kRetryCount + 1 = 2 attempts, and retries only when the failing
        // connection reports itself invalid.
        int retry = -1;// initialize retry to something other than zero
        FMEWebServiceException exceptionToThrow = null;
        FMENamedConnectionDB.DbHolder dbConn = null;
        do {
            try {
                checkInternalManager();
                String user = resolveUserName(ownerName);
                dbConn = internalManager_.getDBConnection();
                // Returning from inside try still runs finally, which releases the connection
                // before the caller receives the result.
                return internalManager_.getNamedConnectionsByUser(dbConn, user);
            }
            catch (FMEWebServiceException wEx) {
                if (dbConn != null && !dbConn.isValid()) {
                    // we have an invalid connection
                    exceptionToThrow = wEx;
                    // continue goes through finally to the loop condition. The connection is
                    // released and retry is set to 1 before the second attempt.
                    continue; 
                }
                // Not retried: errors on a valid connection, and errors raised before any
                // connection was obtained, such as storage not being set.
                throw wEx;
            }
            finally {
                if (exceptionToThrow != null) {
                    retry = (retry == -1) ? kRetryCount : retry - 1;
                }
                if (dbConn != null) {
                    this.internalManager_.releaseDBConnection(dbConn);
                }
            }
        }
        while (retry > 0);
        // Reached only when the second attempt also fails on an invalid connection; the exception
        // from that last attempt is thrown.
        throw exceptionToThrow;
    }
    
    /* (non-Javadoc)
     * @see IFMENamedConnectionManager#getNamedConnectionsByService(String, String)
     */
    @Override
    public Collection<IFMENamedConnection> getNamedConnectionsByService(String service, String ownerName) throws FMEWebServiceException {
        FMEWebServiceException exceptionToThrow = null;
        FMENamedConnectionDB.DbHolder dbConn = null;
        int retry = -1;// initialize retry to something other than zero
        do {
            try {
                checkInternalManager();
                String user = resolveUserName(ownerName);
                dbConn = internalManager_.getDBConnection();
                return internalManager_.getNamedConnectionsByService(dbConn, service, user);
            }
            catch (FMEWebServiceException wEx) {
                if (dbConn != null && !dbConn.isValid()) {
                    // we have an invalid connection
                    exceptionToThrow = wEx;
                    continue; 
                }
                throw wEx;
            }
            finally {
                if (exceptionToThrow != null) {
                    retry = (retry == -1) ? kRetryCount : retry - 1;
                }
                if (dbConn != null) {
                    this.internalManager_.releaseDBConnection(dbConn);
                }
            }
        } while (retry > 0);
        throw exceptionToThrow;
    }
    
    /* (non-Javadoc)
     * @see IFMENamedConnectionManager#getNamedConnectionsByClass(List, String)
     */
    @Override
    public Collection<IFMENamedConnection> getNamedConnectionsByClass(List<FME_NameConnectionType> classTypes, String ownerName) throws FMEWebServiceException {
        FMEWebServiceException exceptionToThrow = null;
        FMENamedConnectionDB.DbHolder dbConn = null;
        int retry = -1;// initialize retry to something other than zero
        do {
            try {
                checkInternalManager();
                String user = resolveUserName(ownerName);
                dbConn = internalManager_.getDBConnection();
                return internalManager_.getNamedConnectionsByClass(dbConn, classTypes, user);
            }
            catch (FMEWebServiceException wEx) {
                if (dbConn != null && !dbConn.isValid()) {
                    // we have an invalid connection
                    exceptionToThrow = wEx;
                    continue; 
                }
                throw wEx;
            }
            finally {
                if (exceptionToThrow != null) {
                    retry = (retry == -1) ? kRetryCount : retry - 1;
                }
                if (dbConn != null) {
                    this.internalManager_.releaseDBConnection(dbConn);
                }
            }
        } while (retry > 0);
        throw exceptionToThrow;
    }
    
    /* (non-Javadoc)
     * @see IFMENamedConnectionManager#getNamedConnection(String, String)
     */
    @Override
    public IFMENamedConnection getNamedConnection(String connectionName, String userName) throws FMEWebServiceException {
        FMEWebServiceException exceptionToThrow = null;
        FMENamedConnectionDB.DbHolder dbConn = null;
        int retry = -1;// initialize retry to something other than zero
        do {
            try {
                checkInternalManager();
                String user = resolveUserName(userName);
                dbConn = internalManager_.getDBConnection();
                return internalManager_.getNamedConnection(dbConn, connectionName, user);
            }
            catch (FMEWebServiceException wEx) {
                if (dbConn != null && !dbConn.isValid()) {
                    // we have an invalid connection
                    exceptionToThrow = wEx;
                    continue; 
                }
                throw wEx;
            }
            finally {
                if (exceptionToThrow != null) {
                    retry = (retry == -1) ? kRetryCount : retry - 1;
                }
                if (dbConn != null) {
                    this.internalManager_.releaseDBConnection(dbConn);
                }
            }
        } while (retry > 0);
        throw exceptionToThrow;
    }

    @Override
    public IFMENamedConnection getNamedConnection(String nonce) throws FMEWebServiceException {
        FMEWebServiceException exceptionToThrow = null;
        FMENamedConnectionDB.DbHolder dbConn = null;
        int retry = -1;// initialize retry to something other than zero
        do {
            try {
                // This test and checkInternalManager check the same field. This one fires first,
                // so an unset backend gives 929044 naming this method rather than 929018.
                if (this.internalManager_ == null) {
                    throw new FMEWebServiceException(929044, "getNamedConnection(String)");
                }
                checkInternalManager();
                dbConn = internalManager_.getDBConnection();
                return internalManager_.getNamedConnection(dbConn, nonce, true);
            }
            catch (FMEWebServiceException wEx) {
                if (dbConn != null && !dbConn.isValid()) {
                    // we have an invalid connection
                    exceptionToThrow = wEx;
                    continue; 
                }
                throw wEx;
            }
            finally {
                if (exceptionToThrow != null) {
                    retry = (retry == -1) ? kRetryCount : retry - 1;
                }
                if (dbConn != null) {
                    this.internalManager_.releaseDBConnection(dbConn);
                }
            }
        } while (retry > 0);
        throw exceptionToThrow;
    }

    /* (non-Javadoc)
     * @see IFMENamedConnectionManager#createNamedConnection(FME_NameConnectionType, String)
     */
    @Override
    public IFMENamedConnection createNamedConnection(FME_NameConnectionType type, String serviceName) {
        IFMENamedConnection c;
        switch (type){
            case FME_NC_TYPE_DATABASE:
                c = new FMEDatabaseConnection(this.internalManager_ );
                break;
            case FME_NC_TYPE_BASIC:
                c = new FMEBasicConnection(this.internalManager_ );
                break;
            case FME_NC_TYPE_TOKEN:
                c = new FMETokenConnection(this.internalManager_ );
                break;
            case FME_NC_TYPE_OAUTH:
                c = new FMEOAuthV2Connection(this.internalManager_ );
                break;
            case FME_NC_TYPE_OAUTHV1:
                c = new FMEOAuthV1Connection(this.internalManager_ );
                break;
            default:
                c = null;
                break;
        }
        // The service and owner are set only when a connection object was actually created.
        if (c != null) {
            c.setServiceName(serviceName);
            c.setOwnerName(this.defaultUserName_);
        }
        return c;
    }
    
    /* (non-Javadoc)
     * @see IFMENamedConnectionManager#updateNamedConnection(IFMENamedConnection)
     */
    @Override
    public void updateNamedConnection(IFMENamedConnection updatedConnection) throws FMEWebServiceException {
        FMEWebServiceException exceptionToThrow = null;
        FMENamedConnectionDB.DbHolder dbConn = null;
        int retry = -1;// initialize retry to something other than zero
        do {
            // Declared inside the loop so that each attempt starts with no rollback pending.
            boolean rollback = false;
            try {
                checkInternalManager();
                FMENamedConnection fmeConn = (FMENamedConnection) updatedConnection;
                // Rejected before any connection is taken, so an empty map never reaches storage
                // and is never retried.
                if (fmeConn.getKeyValuesForDatabase().size() == 0) {
                    throw new FMEWebServiceException(929018, "no connection information specified for named connection");
                }
                dbConn = internalManager_.getDBConnection();
                internalManager_.beginTransaction(dbConn);
                rollback = true;
                // A null or empty id means the connection has never been stored.
                if (updatedConnection.getId() != null && updatedConnection.getId().length() != 0) {
                    // A name containing any character of kInvalidChars is tolerated only when the
                    // record already carries that exact name. Such names survive an edit, but a
                    // rename cannot introduce one.
                    if (!isValidName(updatedConnection.getName())) {
                        // if we have an invalid character in the name we only allow the name to be updated
                        // if the name doesn't change
                        IFMENamedConnection nc = internalManager_.getNamedConnection(dbConn, updatedConnection.getId(), false);
                        // Compares against the stored name, read inside the same transaction.
                        // Renaming such a record fails with 930950 and the transaction rolls back.
                        if (!nc.getName().equals(updatedConnection.getName())) {                            
                            throw new FMEWebServiceException(930950, updatedConnection.getName(), kInvalidChars);
                        }
                    }
                    internalManager_.updateNamedConnectionInfo(dbConn, (FMENamedConnection) updatedConnection);
                    // The old pairs are deleted and the full current map is inserted below, so
                    // keys removed from the object disappear from storage.
                    internalManager_.deleteKeyValuePairs(dbConn, updatedConnection.getId());
                }
                else {
                    if (!isValidName(updatedConnection.getName())) {
                        throw new FMEWebServiceException(930950, updatedConnection.getName(), kInvalidChars);
                    }
                    // The generated id is written back to the caller's object. That object is also
                    // fmeConn, so the key-value insert below sees the id.
                    String updatedId = internalManager_.insertNamedConnectionInfo(dbConn, (FMENamedConnection) updatedConnection);
                    updatedConnection.setId(updatedId);
                }
                internalManager_.insertKeyValuePairs(dbConn, fmeConn);
                internalManager_.commitTransaction(dbConn);
                // Cleared after the commit so that finally leaves saved work alone.
                rollback = false;
            }
            catch (FMEWebServiceException wEx) {
                if (dbConn != null && !dbConn.isValid()) {
                    // we have an invalid connection
                    exceptionToThrow = wEx;
                    continue;
                }
                throw wEx;
            }
            finally {
                if (exceptionToThrow != null) {
                    retry = (retry == -1) ? kRetryCount : retry - 1;
                }
                if (dbConn != null) {
                    if (rollback) {
                        try {
                            internalManager_.rollbackTransaction(dbConn);
                        }
                        catch (FMEWebServiceException wEx) {
                            FMENamedConnectionEnv.getNamedConnectionEnv().logWarn(929026, wEx.getStackTraceMessage());
                        }
                    }
                    this.internalManager_.releaseDBConnection(dbConn);
                }
            }
            // Reached only after a successful attempt; a retry skips it because continue goes
            // straight to the loop condition.
            return;
        } while (retry > 0);
        // Reached when both attempts failed on invalid connections.
        throw exceptionToThrow;
    }

    /* (non-Javadoc)
     * @see IFMENamedConnectionManager#deleteNamedConnection(String, String)
     */
    @Override
    public void deleteNamedConnection(String connectionName, String userName) throws FMEWebServiceException {
        FMEWebServiceException exceptionToThrow = null;
        FMENamedConnectionDB.DbHolder dbConn = null;
        int retry = -1;// initialize retry to something other than zero
        do {
            try {
                checkInternalManager();
                dbConn = internalManager_.getDBConnection();
                internalManager_.deleteNamedConnection(dbConn, connectionName, userName);
            }
            catch (FMEWebServiceException wEx) {
                if (dbConn != null && !dbConn.isValid()) {
                    // we have an invalid connection
                    exceptionToThrow = wEx;
                    continue; 
                }
                throw wEx;
            }
            finally {
                if (exceptionToThrow != null) {
                    retry = (retry == -1) ? kRetryCount : retry - 1;
                }
                if (dbConn != null) {
                    this.internalManager_.releaseDBConnection(dbConn); 
                }
            }
            return;
        } while (retry > 0);
        throw exceptionToThrow;
    }

    @Override
    public Collection<String> getFormatFamilies() throws FMEWebServiceException {
        FMEWebServiceException exceptionToThrow = null;
        FMENamedConnectionDB.DbHolder dbConn = null;
        int retry = -1;// initialize retry to something other than zero
        do {
            try {
                checkInternalManager();
                // installed database services are not included in this list
                dbConn = internalManager_.getDBConnection();
                return internalManager_.getDatabaseServiceNames(dbConn);
            }
            catch (FMEWebServiceException wEx) {
                if (dbConn != null && !dbConn.isValid()) {
                    // we have an invalid connection
                    exceptionToThrow = wEx;
                    continue; 
                }
                throw wEx;
            }
            finally {
                if (exceptionToThrow != null) {
                    retry = (retry == -1) ? kRetryCount : retry - 1;
                }
                if (dbConn != null) {
                    this.internalManager_.releaseDBConnection(dbConn); 
                }
            }
        } while (retry > 0);
        throw exceptionToThrow;
    }

    /* (non-Javadoc)
     * @see IFMENamedConnectionManager#getNamedConnectionService(String)
     */
    @Override
    public IFMENamedConnectionService getNamedConnectionService(String serviceName) throws FMEWebServiceException {
        FMEWebServiceException exceptionToThrow = null;
        FMENamedConnectionDB.DbHolder dbConn = null;
        int retry = -1;// initialize retry to something other than zero
        do {
            try {
                // Installed database types are recognised without storage, so this branch works
                // before any backend has been set.
                if (FMEDatabaseFileReader.isInstalledDatabaseService(serviceName)) {
                    boolean installedDatabaseType = true;
                    // Marked as installed, which is the flag the export code uses to leave the
                    // service out.
                    FMEDatabaseService dbService = new FMEDatabaseService(installedDatabaseType);
                    dbService.setName(serviceName);
                    return dbService;
                }
                // System web services come from the shared environment and also need no backend.
                if (FMENamedConnectionEnv.getNamedConnectionEnv().getSystemWebServices().webServiceExists(serviceName)) {
                    return FMENamedConnectionEnv.getNamedConnectionEnv().getSystemWebServices().getWebService(serviceName);
                }
                else {
                    checkInternalManager();
                    dbConn = internalManager_.getDBConnection();
                    IFMEWebService webService = this.internalManager_.getWebService(dbConn, serviceName);
                    if (webService != null) {
                        return webService;
                    }
                    // Reuses the same pooled connection for the database-type check; a null result
                    // means the name is unknown.
                    return getNonInstalledDatabaseService(dbConn, serviceName);
                }
            }
            catch (FMEWebServiceException wEx) {
                if (dbConn != null && !dbConn.isValid()) {
                    // we have an invalid connection
                    exceptionToThrow = wEx;
                    continue; 
                }
                throw wEx;
            }
            finally {
                if (exceptionToThrow != null) {
                    retry = (retry == -1) ? kRetryCount : retry - 1;
                }
                if (dbConn != null) {
                    this.internalManager_.releaseDBConnection(dbConn);
                }
            }
        } while (retry > 0);
        throw exceptionToThrow;
    }

    /**
     * Returns a non-installed database service object when storage knows the name, and null
     * otherwise. It runs on the caller's connection with no retry of its own, so failures go to
     * the caller's retry loop.
     */
    private IFMEDatabaseService getNonInstalledDatabaseService(FMENamedConnectionDB.DbHolder dbConn, String serviceName) 
                                                                                        throws FMEWebServiceException {
        if (this.internalManager_.databaseServiceExists(dbConn, serviceName)) {
            boolean installedDatabaseType = false;
            IFMEDatabaseService databaseService = new FMEDatabaseService(installedDatabaseType);
            databaseService.setName(serviceName);
            return databaseService;
        }
        else {
            return null;
        }
    }
    
    @Override
    public IFMEWebService createWebService(FME_NameConnectionType type) {
        IFMEWebService retVal = null;
        if (type == FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_BASIC) {
            retVal = new FMEBasicService();
        }
        else if (type == FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_OAUTH) {
            retVal = new FMEOAuthV2WebService();
        }
        else if (type == FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_TOKEN) {
            retVal = new FMETokenService();
        }
        else if (type == FME_NameConnectionType.FME_NC_TYPE_OAUTHV1) {
            retVal = new FMEOAuthV1WebService();
        }
        return retVal;
    }
    
    @Override
    public void saveWebService(IFMEWebService ws, String originalName) throws FMEWebServiceException {
        // ws must be an FMEWebService because it is cast.
        if (!((FMEWebService)ws).isComplete()) {
            throw new FMEWebServiceException(930951);
        }
        FMEWebServiceException exceptionToThrow = null;
        FMENamedConnectionDB.DbHolder dbConn = null;
        int retry = -1;// initialize retry to something other than zero
        boolean rollback = false;
        if (!isValidName(ws.getName())) {
            throw new FMEWebServiceException(930950, ws.getName(), kInvalidChars);
        }
        do {
            try {
                checkInternalManager();
                // System service names are reserved; 929042 is treated as a plain failure and is
                // not retried.
                if (FMENamedConnectionEnv.getNamedConnectionEnv().getSystemWebServices().webServiceExists(ws.getName())) {
                    throw new FMEWebServiceException(929042, ws.getName());
                }
                IFMEWebService srcWs = null;
                if (ws.getSourceWebServiceName() != null && ws.getSourceWebServiceName().length() != 0) {
                    // This lookup takes and releases its own connection before dbConn is taken.
                    // The result may be a system service or a stored one.
                    srcWs = (IFMEWebService)getNamedConnectionService(ws.getSourceWebServiceName()); 
                    // Only one level of derivation is allowed: a derived service cannot be the
                    // source of another.
                    if (srcWs != null && srcWs.isDerivedWebService()) {
                        throw new FMEWebServiceException(929018, "Unable to create derived service from a derived service.");
                    }
                }
                // The XML is built before a connection is taken, encrypted with the key for the
                // null owner, and given the source service when there is one.
                String wsXml = FMEWebServiceParser.generateWebServiceXml(ws, srcWs, FMENamedConnectionEnv.getNamedConnectionEnv().getKeyForOwner(null), false, true);
                dbConn = internalManager_.getDBConnection();
                // without an original name, try an insert first and fall back to an update
                boolean doUpdate = true;
                if (originalName == null || originalName.length() == 0) {
                    // The insert runs outside a transaction. When it succeeds, doUpdate is cleared
                    // and no update follows.
                    try { 
                        this.internalManager_.insertWebService(dbConn, ws, wsXml);
                        doUpdate = false;
                    }
                    catch (FMEWebServiceException wEx) {
                        // the web service is already present, so update it instead
                        if (wEx.msgNum_ == 929028) {
                            doUpdate = true;
                        }
                    }
                }
                // The update runs in its own transaction. originalName may be null or empty here
                // when the insert path fell through to this point.
                if (doUpdate) {
                    internalManager_.beginTransaction(dbConn);
                    rollback = true;
                    internalManager_.updateWebService(dbConn, ws, originalName, wsXml);
                    internalManager_.commitTransaction(dbConn);
                    // Cleared only after the commit so that finally leaves committed work alone.
                    rollback = false;
                }
            }
            catch (FMEWebServiceException wEx) {
                if (dbConn != null && !dbConn.isValid()) {
                    // we have an invalid connection
                    exceptionToThrow = wEx;
                    continue;
                }
                throw wEx;
            }
            finally {
                if (exceptionToThrow != null) {
                    retry = (retry == -1) ? kRetryCount : retry - 1;
                }
                if (dbConn != null) {
                    if (rollback) {
                        try {
                            internalManager_.rollbackTransaction(dbConn);
                        }
                        catch (FMEWebServiceException wEx) {
                            FMENamedConnectionEnv.getNamedConnectionEnv().logWarn(929026, wEx.getStackTraceMessage());
                        }
                        // Cleared so that a retry does not roll back a transaction it never began.
                        rollback = false;
                    }
                    this.internalManager_.releaseDBConnection(dbConn);
                }
            }
            return;
        } while (retry > 0);
        throw exceptionToThrow;
    }

    /* (non-Javadoc)
     * @see IFMENamedConnectionManager#deleteWebService(String)
     */
    @Override
    public void deleteWebService(String webServiceName) throws FMEWebServiceException {
        FMEWebServiceException exceptionToThrow = null;
        FMENamedConnectionDB.DbHolder dbConn = null;
        int retry = -1;// initialize retry to something other than zero
        do {
            try {
                checkInternalManager();
                dbConn = internalManager_.getDBConnection();
                internalManager_.deleteWebService(dbConn, webServiceName);
            }
            catch (FMEWebServiceException wEx) {
                if (dbConn != null && !dbConn.isValid()) {
                    // we have an invalid connection
                    exceptionToThrow = wEx;
                    continue; 
                }
                throw wEx;
            }
            finally {
                if (exceptionToThrow != null) {
                    retry = (retry == -1) ? kRetryCount : retry - 1;
                }
                if (dbConn != null) {
                    this.internalManager_.releaseDBConnection(dbConn);
                }
            }
            return;
        } while (retry > 0);
        throw exceptionToThrow;
    }

    @Override
    public Map<String, String> refreshAuthorizationInfo(String connectionName, String userName) throws FMEWebServiceException {
        IFMENamedConnection nc = getNamedConnection(connectionName, userName);
        if (nc == null) {
            throw new FMEWebServiceException(929045, connectionName);
        }
        // The service is looked up by the name stored on the connection, using the usual
        // installed, system, stored order.
        IFMEWebService ws = (IFMEWebService)getNamedConnectionService(nc.getServiceName());
        if (ws == null) {
            throw new FMEWebServiceException(929019, nc.getServiceName());
        }
        return refreshAuthorizationInfo(nc, ws);
    }
    
    /**
     * Only token and OAuth v2 connections can refresh; any other type fails with 929043 up front.
     * The refreshed map is read back, set on the connection again and returned. This method itself
     * makes no storage call.
     */
    public Map<String, String> refreshAuthorizationInfo(IFMENamedConnection nc, IFMEWebService ws) throws FMEWebServiceException {
        if ((nc.getConnectionType() != FME_NameConnectionType.FME_NC_TYPE_TOKEN)
            &&
             nc.getConnectionType() != FME_NameConnectionType.FME_NC_TYPE_OAUTH) {
            throw new FMEWebServiceException(929043, "named connection type does not support getAuthorizationInfo()");
        }
        FMEWebServiceException exceptionToThrow = null;
        int retry = -1;// initialize retry to something other than zero
        do {
            try {
                // After the type check above, exactly one of these two branches runs, and it
                // returns.
                if (nc.getConnectionType() == FME_NameConnectionType.FME_NC_TYPE_TOKEN) {
                    FMETokenConnection tokenConnection = (FMETokenConnection)nc;
                    tokenConnection.refreshAuthorizationInfo(ws);
                    Map<String, String> retVal = tokenConnection.getAuthorizationInfo();
                    tokenConnection.setAuthorizationInfo(retVal); 
                    return retVal;
                }
                else if (nc.getConnectionType() == FME_NameConnectionType.FME_NC_TYPE_OAUTH) {
                    FMEOAuthV2Connection oauthConnection = (FMEOAuthV2Connection)nc;
                    oauthConnection.refreshAuthorizationInfo(ws);
                    Map<String, String> retVal = oauthConnection.getAuthorizationInfo();
                    oauthConnection.setAuthorizationInfo(retVal);
                    return retVal;
                }
            }
            catch (FMEWebServiceException wEx) {
               throw wEx;
            }
            finally {
                if (exceptionToThrow != null) {
                    retry = (retry == -1) ? kRetryCount : retry - 1;
                }
            }
        } while (retry > 0);
        throw exceptionToThrow;
    }

    @Override
    public String exportNamedConnections(List<IFMENamedConnection> namedConnections, List<IFMEDatabaseService> databaseServices, String exportDir, String password, boolean includeSensitiveDbData, boolean includeSensitiveWebData) throws FMEWebServiceException {
        FMEImportExportData data = new FMEImportExportData();
        Iterator<IFMENamedConnection> it = namedConnections.iterator();
        HashMap<String, IFMEWebService> importedWs = new HashMap<String, IFMEWebService>();
        HashMap<String, IFMEDatabaseService> importedDatabaseServices = new HashMap<String, IFMEDatabaseService>();
        // The key is kept as shared static state in FMENamedConnectionUtils. The helper methods
        // below read it back, so it must be set before they run.
        FMENamedConnectionUtils.setImportExportEncryptionKey(password);
        while (it.hasNext()) {
            FMENamedConnection nc = (FMENamedConnection)it.next();
            // A bitwise test against the web-service mask separates web-service connection types
            // from database ones. Each side uses its own sensitive-data flag.
            if ((nc.getConnectionType().value() & FME_NameConnectionType.FME_NC_TYPE_WEBSERVICE.value()) != 0) {
                // The map removes duplicates: ten connections to one service cause one lookup and
                // one export.
                if (!importedWs.containsKey(nc.getServiceName())) {
                    IFMEWebService ws = (IFMEWebService)this.getNamedConnectionService(nc.getServiceName());
                    importedWs.put(nc.getServiceName(), ws);
                }
                // The flag is set on the caller's own connection objects, so it is still set on
                // them after the export.
                nc.setIncludeSensitiveDataInXml(includeSensitiveWebData);
            }
            else {
                nc.setIncludeSensitiveDataInXml(includeSensitiveDbData);
                if (!importedDatabaseServices.containsKey(nc.getServiceName())) {
                    IFMEDatabaseService databaseService = (IFMEDatabaseService) getNamedConnectionService(nc.getServiceName());
                    importedDatabaseServices.put(nc.getServiceName(), databaseService);
                }
            }
            data.namedConnections.add(nc);
        }
        // Web services are added first and database types second; both append to the same data
        // object before it is written out.
        exportWebServices(importedWs.values(), data, includeSensitiveWebData);
        exportDatabaseTypes(importedDatabaseServices.values(), data);
        // Written to exportDir under the same password; the result is whatever
        // FMEImportExportData.exportData returns.
        return data.exportData(exportDir, password);
    }

    /**
     * Records only non-installed database types. Names are collected first, then each one's stored
     * parameters are loaded through the retrying helper, which uses one connection per name.
     */
    private void exportDatabaseTypes(Collection<IFMEDatabaseService> databaseServices, FMEImportExportData data) throws FMEWebServiceException {
        List<String> exportedServices = new ArrayList<>();
        for (IFMEDatabaseService databaseService : databaseServices) {
            if (!((FMEDatabaseService)databaseService).isInstalled()) {
                exportedServices.add(databaseService.getName());
                data.databaseTypes.add(databaseService.getName());
            }
        }
        for (String exported : exportedServices) {
            List<FMEImportExportData.DatabaseTypeJsonParameter> parameters = getDatabaseServiceParameters(exported);
            data.databaseTypeJsonParameters.addAll(parameters);
        }
        
    }

    /**
     * Installed services are skipped. A derived service's XML is built with or without its source,
     * depending on that source's state. Every processed name then has its stored parameters
     * appended.
     */
    private void exportWebServices(Collection<IFMEWebService> webServices, FMEImportExportData data, boolean includeSensitiveData) throws FMEWebServiceException {
        List<String> exportedServices = new ArrayList<>();
        for (IFMEWebService ws : webServices){
            if (ws.isInstalledWebService()) {
                continue;
            }
            if (ws.isDerivedWebService()) {
                IFMEWebService srcWs = (IFMEWebService)this.getNamedConnectionService(ws.getSourceWebServiceName());
                // When the source was found, is not installed and has not been processed earlier
                // in this loop, the XML is generated with a null source. exportedServices holds
                // only services handled earlier, so the outcome depends on the HashMap's iteration
                // order.
                if (srcWs != null && !exportedServices.contains(srcWs.getName()) && !srcWs.isInstalledWebService()) {
                    FMEImportExportData.DerivedWebService dws = new FMEImportExportData.DerivedWebService();
                    dws.xml = FMEWebServiceParser.generateWebServiceXml(ws, null, FMENamedConnectionUtils.getImportExportEncryptionKey(), false, includeSensitiveData);
                    dws.source = ws.getSourceWebServiceName();
                    data.derivedServiceXml.add(dws);
                }
                else if (StringUtils.isNotEmpty(ws.getSourceWebServiceName())) {
                    FMEImportExportData.DerivedWebService dws = new FMEImportExportData.DerivedWebService();
                    dws.xml = FMEWebServiceParser.generateWebServiceXml(ws, srcWs, FMENamedConnectionUtils.getImportExportEncryptionKey(), false, includeSensitiveData);
                    dws.source = ws.getSourceWebServiceName();
                    data.derivedServiceXml.add(dws);
                }
            }
            else {
                // An ordinary service is exported on its own, encrypted with the shared
                // import/export key.
                data.webServiceXml.add(FMEWebServiceParser.generateWebServiceXml(ws, null, FMENamedConnectionUtils.getImportExportEncryptionKey(), false, includeSensitiveData));
            }
            // Every non-installed service processed is recorded here. That includes a derived
            // service with an empty source name for which no XML was added, so its parameters are
            // still exported.
            exportedServices.add(ws.getName());
            
        }
        // Parameter lookups run after all XML is built, each through the retrying helper with its
        // own connection.
        for (String exported : exportedServices) {
            Collection<FMEImportExportData.WebServiceJsonParameter> parameters = getWebServiceParameters(exported);
            data.webServiceJsonParameters.addAll(parameters);
        }
    }

    /**
     * Uses the same single-retry pattern as the public lookups and returns the backend's parameter
     * objects for one web service.
     */
    private Collection<FMEImportExportData.WebServiceJsonParameter> getWebServiceParameters(String webServiceName) throws FMEWebServiceException {
        FMEWebServiceException exceptionToThrow = null;
        FMENamedConnectionDB.DbHolder dbConn = null;
        int retry = -1; // initialize retry to something other than zero
        do {
            try {
                checkInternalManager();
                dbConn = internalManager_.getDBConnection();
                return this.internalManager_.getWebServiceParameters(dbConn, webServiceName);
            } catch (FMEWebServiceException wEx) {
                if (dbConn != null && !dbConn.isValid()) {
                    // we have an invalid connection
                    exceptionToThrow = wEx;
                    continue;
                }
                throw wEx;
            } finally {
                if (exceptionToThrow != null) {
                    retry = (retry == -1) ? kRetryCount : retry - 1;
                }
                if (dbConn != null) {
                    this.internalManager_.releaseDBConnection(dbConn);
                }
            }
        } while (retry > 0);
        throw exceptionToThrow;
    }

    /**
     * Wraps each stored JSON string as a DatabaseTypeJsonParameter tagged with the service name.
     * For example, two strings for type X give two parameters, both of type X. toList returns an
     * unmodifiable list, and callers only addAll from it.
     */
    private List<FMEImportExportData.DatabaseTypeJsonParameter> getDatabaseServiceParameters(String databaseServiceName) throws FMEWebServiceException {
        FMEWebServiceException exceptionToThrow = null;
        FMENamedConnectionDB.DbHolder dbConn = null;
        int retry = -1; // initialize retry to something other than zero
        do {
            try {
                checkInternalManager();
                dbConn = internalManager_.getDBConnection();
                List<String> paramList = this.internalManager_.getDatabaseServiceParameters(dbConn, databaseServiceName);
                return paramList.stream().map(paramVal -> {
                    FMEImportExportData.DatabaseTypeJsonParameter parameter = new FMEImportExportData.DatabaseTypeJsonParameter();
                    parameter.type = databaseServiceName;
                    parameter.jsonParameter = paramVal;
                    return parameter;
                }).toList();
            } catch (FMEWebServiceException wEx) {
                if (dbConn != null && !dbConn.isValid()) {
                    // we have an invalid connection
                    exceptionToThrow = wEx;
                    continue;
                }
                throw wEx;
            } finally {
                if (exceptionToThrow != null) {
                    retry = (retry == -1) ? kRetryCount : retry - 1;
                }
                if (dbConn != null) {
                    this.internalManager_.releaseDBConnection(dbConn);
                }
            }
        } while (retry > 0);
        throw exceptionToThrow;
    }

    /* (non-Javadoc)
     * @see IFMENamedConnectionManager#exportNamedConnectionDatabase(String, List, boolean, boolean, boolean)
     */
    @Override
    public String exportNamedConnectionDatabase(String exportDir, List<IFMEDatabaseService> databaseServices, boolean useSecureKey, boolean includeSensitiveDbData, boolean includeSensitiveWebData) throws FMEWebServiceException {
        FMEWebServiceException exceptionToThrow = null;
        FMENamedConnectionDB.DbHolder dbConn = null;
        int retry = -1;// initialize retry to something other than zero
        // With useSecureKey, the export key is the bytes of the null owner's encryption key;
        // otherwise the shared key is set to null. Either way the file itself is written with a
        // null password.
        if (useSecureKey) {
            FMENamedConnectionUtils.setImportExportEncryptionKey(FMENamedConnectionEnv.getNamedConnectionEnv().getKeyForOwner(null).getKeyUsedForEncryption().getBytes());
        }
        else {
            FMENamedConnectionUtils.setImportExportEncryptionKey((String)null);
        }
        do {
            try {
                checkInternalManager();
                dbConn = internalManager_.getDBConnection();
                Collection<IFMENamedConnection> ncs = internalManager_.getNamedConnections(dbConn);
                // A fresh data object is built on each attempt, so a retried export does not
                // duplicate entries.
                FMEImportExportData data = new FMEImportExportData();
                for (IFMENamedConnection nc : ncs) {
                    // Uses the same split as exportNamedConnections: a bitwise test against the
                    // web-service mask chooses which sensitive-data flag applies.
                    if ((nc.getConnectionType().value() & FME_NameConnectionType.FME_NC_TYPE_WEBSERVICE.value()) != 0){
                        ((FMENamedConnection)nc).setIncludeSensitiveDataInXml(includeSensitiveWebData);
                    }
                    else {
                        ((FMENamedConnection)nc).setIncludeSensitiveDataInXml(includeSensitiveDbData);
                    }
                    data.namedConnections.add((FMENamedConnection)nc);
                }
                // Normal services are handled first, then the same list is reused for derived
                // ones, so the two groups land in separate sections of the data.
                List<FME_WebServiceType> types = new ArrayList<FME_WebServiceType>();
                types.add(FME_WebServiceType.FME_WS_TYPE_NORMAL);
                Collection<String> webServices = this.internalManager_.getWebServiceNames(dbConn, types);
                for (String ws : webServices) {
                    IFMEWebService webService = this.internalManager_.getWebService(dbConn, ws);
                    // A name that is listed but no longer resolves to a service is skipped.
                    if (webService != null) {
                        data.webServiceXml.add(FMEWebServiceParser.generateWebServiceXml(webService, null, FMENamedConnectionUtils.getImportExportEncryptionKey(), false, includeSensitiveWebData));
                        Collection<FMEImportExportData.WebServiceJsonParameter> parameters = this.internalManager_.getWebServiceParameters(dbConn, ws);
                        data.webServiceJsonParameters.addAll(parameters);
                    }
                }
                types.clear();
                types.add(FME_WebServiceType.FME_WS_TYPE_DERIVED);
                webServices = this.internalManager_.getWebServiceNames(dbConn, types);
                for (String ws : webServices) {
                    IFMEWebService webService = this.internalManager_.getWebService(dbConn, ws);
                    IFMEWebService srcWs = null;
                    if (webService != null) {
                        // The source is resolved through getNamedConnectionService, which takes
                        // its own pooled connection while dbConn is still held.
                        srcWs = (IFMEWebService)getNamedConnectionService(webService.getSourceWebServiceName());
                    }
                    String wsXml = FMEWebServiceParser.generateWebServiceXml(webService, srcWs, FMENamedConnectionUtils.getImportExportEncryptionKey(), false, includeSensitiveWebData);
                    FMEImportExportData.DerivedWebService exportWs = new FMEImportExportData.DerivedWebService();
                    exportWs.xml = wsXml;
                    exportWs.source = webService.getSourceWebServiceName();
                    data.derivedServiceXml.add(exportWs);
                    Collection<FMEImportExportData.WebServiceJsonParameter> parameters = this.internalManager_.getWebServiceParameters(dbConn, ws);
                    data.webServiceJsonParameters.addAll(parameters);
                }
                // Works on dbConn with no retry of its own; its failures go to this method's
                // retry.
                exportNonInstalledDatabaseServices(dbConn, data, databaseServices);
                return data.exportData(exportDir, null);
            }
            catch (FMEWebServiceException wEx) {
                if (dbConn != null && !dbConn.isValid()) {
                    // we have an invalid connection
                    exceptionToThrow = wEx;
                    continue; 
                }
                throw wEx;
            }
            finally {
                if (exceptionToThrow != null) {
                    retry = (retry == -1) ? kRetryCount : retry - 1;
                }
                if (dbConn != null) {
                    this.internalManager_.releaseDBConnection(dbConn);
                }
            }
        } while (retry > 0);
        throw exceptionToThrow;
    }


    /**
     * Writes only the non-installed services from the caller's list: each name goes to
     * databaseTypes, and each stored JSON string becomes a parameter tagged with that name.
     */
    private void exportNonInstalledDatabaseServices(FMENamedConnectionDB.DbHolder dbConn, FMEImportExportData data, List<IFMEDatabaseService> databaseServices)
                                                                                                    throws FMEWebServiceException {
        for (IFMEDatabaseService databaseService : databaseServices) {
            if (!((FMEDatabaseService) databaseService).isInstalled()) {
                String databaseServiceName = databaseService.getName();
                data.databaseTypes.add(databaseServiceName);
                List<FMEImportExportData.DatabaseTypeJsonParameter> parameters = this.internalManager_.getDatabaseServiceParameters(dbConn, databaseServiceName).stream()
                                                                            .map(paramVal -> {
                                                                                FMEImportExportData.DatabaseTypeJsonParameter parameter = new FMEImportExportData.DatabaseTypeJsonParameter();
                                                                                parameter.type = databaseServiceName;
                                                                                parameter.jsonParameter = paramVal;
                                                                                return parameter;
                                                                            }).toList();
                data.databaseTypeJsonParameters.addAll(parameters);
            }
        }
        
    }

    @Override
    public boolean readExportedData(String exportFile, String password, List<IFMENamedConnection> connections, 
                                 List<IFMEWebService> webServices, List<IFMEWebService> derivedWebServices,
                                 List<WebServiceJsonParameter> webServiceJsonParameters, 
                                 List<IFMEDatabaseService> databaseServices, List<DatabaseTypeJsonParameter> databaseTypeJsonParameters,
                                 IFMEEncryptionKeyAccessor keyAccessor) throws FMEWebServiceException {
        try {
            // The shared key is set from password before the file is read. If it is null
            // afterwards, the caller's keyAccessor decrypts the service XML instead.
            FMENamedConnectionUtils.setImportExportEncryptionKey(password);
            FMEImportExportData data = FMEImportExportData.importData(exportFile);
            // Service XML exported with a password is encrypted with the key made from it.
            IFMEEncryptionKeyAccessor xmlKeyAccessor = FMENamedConnectionUtils.getImportExportEncryptionKey() != null ? FMENamedConnectionUtils.getImportExportEncryptionKey() : keyAccessor;
            return readExportedData(data, connections, webServices, derivedWebServices, webServiceJsonParameters, databaseServices, databaseTypeJsonParameters, xmlKeyAccessor);
        }
        catch (FMEWebServiceException wEx) {
            throw new FMEWebServiceException(wEx, 930954, exportFile, wEx.getMessage());
        }
    }

    /**
     * Fills the output lists from data that has already been read. Connections are bound to this
     * manager's backend, web services are parsed and deduplicated by name, and derived services
     * are parsed against a copy of their source. Database types come back as non-installed.
     */
    private boolean readExportedData(FMEImportExportData data, List<IFMENamedConnection> connections, List<IFMEWebService> webServices, 
                                     List<IFMEWebService> derivedWebServices,
                                     List<WebServiceJsonParameter> webServiceJsonParameters,
                                     List<IFMEDatabaseService> databaseServices, List<DatabaseTypeJsonParameter> databaseTypeJsonParameters,
                                     IFMEEncryptionKeyAccessor keyAccessor) throws FMEWebServiceException {
        // Starts true and can only become false: any placeholder, in a connection value or in
        // service XML, clears it.
        boolean includesSensitiveData = true;
        for (FMENamedConnection nc : data.namedConnections) {
            if (nc.getConnectionType().equals(FME_NameConnectionType.FME_NC_TYPE_TOKEN)) {
                // Token connections for the service named "FME Server" get default values for two
                // keys when the file lacks them.
                if (nc.getServiceName().equals("FME Server")) {
                    // Copied so that the defaults are added to a new map rather than to the map
                    // the connection holds.
                    Map<String, String> newKeyValues = new HashMap<>(nc.getKeyValuesForDatabase());
                    // putIfAbsent inserts the default only when the key is missing and then
                    // returns null. For example, a map that has the authentication method but no
                    // Azure AD key gets only "<Unused>" added.
                    String currentAuthenticationMethodValue = newKeyValues.putIfAbsent(kKeyServerAuthenticationMethod, "BASIC");
                    String currentAzureADConnectionValue = newKeyValues.putIfAbsent(kKeyServerAzureADConnection, "<Unused>");
                    if (currentAuthenticationMethodValue == null || currentAzureADConnectionValue == null) {
                        // default values were added for keys missing from the imported connection
                        nc.setKeyValuesForDatabase(newKeyValues);
                    }
                }
            }
            // Imported connections are bound to this manager's current backend, which may still be
            // null.
            nc.setDatabase(internalManager_);
            Map<String, String> ncData = new HashMap<String, String>();
            Iterator<Entry<String, String>> it = nc.getKeyValuesForDatabase().entrySet().iterator();
            boolean changedData = false;
            while (it.hasNext()) {
                Entry<String, String> itData = it.next();
                String val = itData.getValue();
                // Each placeholder value is replaced by an empty string and clears
                // includesSensitiveData. A password exported without sensitive data, for example,
                // comes back as "".
                if (val.equals(FMENamedConnectionUtils.kPlaceHolderString)) {
                    includesSensitiveData = false;
                    ncData.put(itData.getKey(), "");
                    changedData = true;
                }
                else {
                    ncData.put(itData.getKey(), itData.getValue());
                }
            }
            // The connection's map is replaced only when at least one value changed.
            if (changedData) {
                nc.setKeyValuesForDatabase(ncData);
            }
            connections.add(nc);
        }
        HashMap<String, IFMEWebService> importedWs = new HashMap<>();
        for (String webServiceXml : data.webServiceXml) {
            // Plain services are parsed without a source. A later XML with the same name replaces
            // the earlier one in the map, and a null parse result is dropped.
            FMEWebService ws = FMEWebServiceParser.parseWebService(webServiceXml, null, keyAccessor);
            if (ws != null) {
                importedWs.put(ws.getName(), ws);
            }
            // Once the flag is false, later services are no longer checked.
            if (includesSensitiveData && ws != null) {
                includesSensitiveData = !ws.hasPlaceHolderData();
            }
        }
        webServices.addAll(importedWs.values());
        for (FMEImportExportData.DerivedWebService derivedWebService : data.derivedServiceXml) {
            String srcServiceName = derivedWebService.source;
            IFMEWebService srcService;
            // A source exported in the same file takes precedence over one that already exists on
            // this system.
            if (importedWs.containsKey(srcServiceName)) {
                srcService = importedWs.get(srcServiceName);
            }
            else {
                // Otherwise the usual lookup runs, which may find an installed, system or stored
                // service.
                srcService = (IFMEWebService)this.getNamedConnectionService(srcServiceName);
            }
            if (srcService != null) {
                // Parsing receives a copy rather than the source object itself, which may also be
                // in the webServices list.
                IFMEWebService srcServiceCopy = deepCopyWebService(srcService);
                FMEWebService ws = FMEWebServiceParser.parseWebService(derivedWebService.xml, srcServiceCopy, keyAccessor);
                ws.setSourceWebServiceName(srcServiceName);
                derivedWebServices.add(ws);
                if (includesSensitiveData) {
                    includesSensitiveData = !ws.hasPlaceHolderData();
                }
            }
            else if (StringUtils.isNotEmpty(derivedWebService.source)) {
                FMEWebService ws = FMEWebServiceParser.parseWebService(derivedWebService.xml, null, keyAccessor);
                ws.setSourceWebServiceName(derivedWebService.source);
                derivedWebServices.add(ws);
                if (includesSensitiveData) {
                    includesSensitiveData = !ws.hasPlaceHolderData();
                }
            }
        }
        webServiceJsonParameters.addAll(data.webServiceJsonParameters);
        for (String databaseTypeName : data.databaseTypes) {
            boolean installedDatabaseService = false;
            // Every imported database type is marked as not installed.
            IFMEDatabaseService databaseService = new FMEDatabaseService(installedDatabaseService);
            databaseService.setName(databaseTypeName);
            databaseServices.add(databaseService);
        }
        databaseTypeJsonParameters.addAll(data.databaseTypeJsonParameters);
        return includesSensitiveData;
    }
    
    /**
     * Copies the service through the copy constructor of its concrete class, testing in a fixed
     * order where the first instanceof match wins. Any other class yields null, and the derived
     * service is then parsed with no source.
     */
    private IFMEWebService deepCopyWebService(IFMEWebService webService) {
        if (webService instanceof FMEOAuthV2WebService) {
            return new FMEOAuthV2WebService((FMEOAuthV2WebService)webService);
        }
        if (webService instanceof FMETokenService) {
            return new FMETokenService((FMETokenService)webService);
        }
        if (webService instanceof FMEBasicService) {
            return new FMEBasicService((FMEBasicService)webService);
        }
        if (webService instanceof FMEOAuthV1WebService) {
            return new FMEOAuthV1WebService((FMEOAuthV1WebService)webService);
        }
        return null;
        
    }
    
    @Override
    public Collection<String> getWebServices(List<FME_WebServiceType> typeFilter) throws FMEWebServiceException {
        FMEWebServiceException exceptionToThrow = null;
        FMENamedConnectionDB.DbHolder dbConn = null;
        int retry = -1;// initialize retry to something other than zero
        do {
            try {
                // A new list is built on each attempt, so a retry does not repeat the system
                // names.
                List<String> retVal = new ArrayList<String>();
                if (typeFilter.contains(FME_WebServiceType.FME_WS_TYPE_SYSTEM)) {
                    retVal.addAll(FMENamedConnectionEnv.getNamedConnectionEnv().getSystemWebServices().getWebServices());
                }
                if ((typeFilter.contains(FME_WebServiceType.FME_WS_TYPE_DERIVED))
                   || typeFilter.contains(FME_WebServiceType.FME_WS_TYPE_NORMAL)) {
                    checkInternalManager();
                    dbConn = this.internalManager_.getDBConnection();
                    retVal.addAll(this.internalManager_.getWebServiceNames(dbConn, typeFilter));
                }
                return retVal;
            }
            catch (FMEWebServiceException wEx) {
                if (dbConn != null && !dbConn.isValid()) {
                    // we have an invalid connection
                    exceptionToThrow = wEx;
                    continue; 
                }
                throw wEx;
            }
            finally {
                if (exceptionToThrow != null) {
                    retry = (retry == -1) ? kRetryCount : retry - 1;
                }
                if (dbConn != null) {
                    this.internalManager_.releaseDBConnection(dbConn);
                }
            }
        } while (retry > 0);
        throw exceptionToThrow;
    }

    /**
     * Captures the operating-system login name through reflection on the JDK's
     * com.sun.security.auth.module classes, chosen by the os.name property. Windows names are
     * lowercased. Any other OS falls back to the user.name system property. Any failure is logged
     * and leaves the name as the empty string set first.
     */
    private void setDefaultUserName() {
        Class<?> c = null;
        Method method = null;
        try {
            this.defaultUserName_ = "";
            boolean isWindows = false;
            if (System.getProperty("os.name").toLowerCase().contains("windows")) {
                c = Class.forName("com.sun.security.auth.module.NTSystem");
                method = c.getDeclaredMethod("getName");
                isWindows = true;
            }
            else if (System.getProperty("os.name").toLowerCase().contains("linux")) {
                c = Class.forName("com.sun.security.auth.module.UnixSystem");
                method = c.getDeclaredMethod("getUsername");
            }
            else if (System.getProperty("os.name").toLowerCase().contains("solaris")) {
                c = Class.forName("com.sun.security.auth.module.SolarisSystem");
                method = c.getDeclaredMethod("getUsername");
            }
            if (c != null) {
                // A missing class or method has already thrown before this point and landed in the
                // catch below.
                Object o = c.newInstance();
                this.defaultUserName_ = method.invoke(o).toString();
                if (isWindows) {
                    // For example, "Admin" becomes "admin".
                    this.defaultUserName_ = this.defaultUserName_.toLowerCase();
                }
            }
            else {
                // Reached for any OS name that matches none of the three above; the result may be
                // null if the property is unset.
                this.defaultUserName_ = System.getProperty("user.name");
            }
        }
        catch (Exception e) {
            FMENamedConnectionEnv.getNamedConnectionEnv().logDebug(929026, new FMEWebServiceException(e).getStackTraceMessage());
            FMENamedConnectionEnv.getNamedConnectionEnv().logInform(929038, e.getMessage());
        }
    }

    /**
     * if username is null, then we resolve it to the user which started this object
     */
    private String resolveUserName(String userName) {
        // Only null is replaced. An empty string is kept as a real owner name; recrypt uses "" for
        // the public-key owner.
        if (userName == null) {
            return this.defaultUserName_;
        }
        return userName;
    }
    
    /**
     * The shared guard for storage-backed calls. Its 929018 is raised before any connection is
     * taken, so it is never retried.
     */
    private void checkInternalManager() throws FMEWebServiceException {
        if (this.internalManager_ == null) {
            throw new FMEWebServiceException(929018, "Named Connection Storage is not initialized.");
        }
    }

    /**
     * Returns false when name contains any of the 16 characters in kInvalidChars; for example,
     * "sales/eu" fails on '/'. name must be non-null.
     */
    private boolean isValidName(String name) {
        for (int i = 0; i < kInvalidChars.length(); i++) {
            if (name.indexOf(kInvalidChars.charAt(i)) != -1) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Set only by setNamedConnectionDatabase.
     */
    private FME_NamedConnectionStorageType storageType_;
    /**
     * The storage backend used by every operation and handed to new connection objects. It is
     * package-visible, and setNamedConnectionDatabase replaces it but never clears it.
     */
    FMENamedConnectionDB internalManager_ = null;
    /**
     * Set once, in the constructor. It is "" if the lookup failed.
     */
    private String defaultUserName_;
    
    /**
     * Keys read from the keyValueArgs passed to setNamedConnectionDatabase.
     */
    private static final String kKeyPublicKeyFile            = "PUBLIC_KEY_FILE";
    private static final String kKeyPublicKeyFilePassword    = "PUBLIC_KEY_FILE_PASSWORD";
    private static final String kKeyPrivateKeyFile           = "PRIVATE_KEY_FILE";
    private static final String kKeyPrivateKeyFilePassword   = "PRIVATE_KEY_FILE_PASSWORD";
    /**
     * Keys given default values on imported token connections for the "FME Server" service.
     */
    private static final String kKeyServerAuthenticationMethod = "FME_SERVER_AUTHENTICATION_METHOD";
    private static final String kKeyServerAzureADConnection = "FME_SERVER_AZURE_AD_CONNECTION";
    private static final int    kFMEKeyStoreLineSize = 3;
    
    /**
     * Each retrying method therefore makes at most two attempts.
     */
    static final public int kRetryCount = 1; // how many times to retry on a soft error (currently database error)
    /**
     * Used both for the check in isValidName and in the 930950 message, so changing it changes
     * both.
     */
    private static final String kInvalidChars = "^\\/:*?\"<>|&='+%#"; // characters which are not allowed in named service or connection

}
