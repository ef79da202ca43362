/*
 * Implements the named-connection database backend over SQLite by forwarding each operation to
 * native methods from the fme_webservices_java library. The constructor loads that library,
 * creates one JNISqlite wrapper and points it at the database location. Connections are native
 * handles boxed as Long inside DbHolder objects, and each statement, update or query passes that
 * handle down. Query results arrive as a native JNISqliteResults object, which executeQuery copies
 * cell by cell into string lists before releasing it. migrateSchema steps a stored schema version
 * forward through each upgrade in order.
 */
package COM.elrolix.fmewebservices;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class FMENamedConnectionSQLite extends FMENamedConnectionDB {

  /**
   * Wraps a native result set identified by nativeHandle_, with counts and cell text read through
   * native calls; executeQuery reads every cell it needs before passing the object to
   * releaseResults.
   */
  class JNISqliteResults
  {
      private long nativeHandle_= 0;
      /**
       * Starts true, and setNativeHandle sets it back to true; in this class the flag is only
       * stored and returned through getOwnsNative.
       */
      private boolean ownsNativeObject_ = true;

      long getNativeHandle() {
        return nativeHandle_;
       }

      void setNativeHandle(long handle) {
        nativeHandle_ = handle;
        setOwnsNative(true);
      }

      boolean getOwnsNative() {
        return ownsNativeObject_;
      }
      
      void setOwnsNative(boolean ownsNative)
      {
        ownsNativeObject_ = ownsNative;
      }
      /**
       * Used by createJNISqliteResults; the ownership flag keeps its default of true.
       */
      JNISqliteResults(long nativeHandle) {
        nativeHandle_ = nativeHandle;
      }
      
      private JNISqliteResults() {
        
      }
      
      public int getRows()
      {
        return _jni_getRows();
      }
      
      public int getColumns()
      {
        return _jni_getColumns();
      }
      
      /**
       * Indexes are zero-based, as executeQuery uses them, and stay below getRows() and
       * getColumns().
       */
      public String getValueAt(int rowIdx, int colIdx) throws FMEWebServiceException
      {
        return _jni_getValueAt(rowIdx, colIdx);
      }
  
      private native int _jni_getRows();

      private native int _jni_getColumns();

      private native String _jni_getValueAt(int rowIdx, int colIdx) throws FMEWebServiceException;
  }
  
  /**
   * The public constructor initializes a native context and close() deletes it. Every database
   * method casts DbHolder.getDb() to Long, so the holder must carry a handle from
   * createDbConnection or the cast throws ClassCastException.
   */
  class JNISqlite implements AutoCloseable
  {
    private long nativeHandle_= 0;
    private boolean ownsNativeObject_ = true;

    long getNativeHandle() { 
      return nativeHandle_;
    }

    void setNativeHandle(long handle) {
      nativeHandle_ = handle;
      setOwnsNative(true);
    }

    boolean getOwnsNative() {
      return ownsNativeObject_;
    }

    // For special cases when destruction is managed internally.
    void setOwnsNative(boolean ownsNative) {
      ownsNativeObject_ = ownsNative;
    }
    
    /**
     * Unlike the no-argument constructor this skips _jni_initialize and only stores the given
     * handle.
     */
    JNISqlite(long nativeHandle) {
     nativeHandle_ = nativeHandle;
      //Constructor used for special cases
    }
        
    public JNISqlite() {
      _jni_initialize();
    }
    
    @Override
    public void close() throws Exception {
       _jni_delete();
    }
    
    /**
     * The error builder is not written here; the native handle is boxed so DbHolder can keep it as
     * an Object.
     */
    public Long createDbConnection(StringBuilder error) throws FMEWebServiceException {
      long retVal = _jni_createDbConnection();
      return new Long(retVal);
    }
    
   public void execute(FMENamedConnectionDB.DbHolder conn, String query ) throws FMEWebServiceException
    {
      try {
        _jni_execute((Long)conn.getDb(), query);
      } catch (FMEWebServiceException e) {
        // The connection is probed first so a broken one is marked invalid, then the original
        // exception is rethrown unchanged.
        this.checkConnection(conn);
        throw e; 
      }
    }
    
   public int executeUpdate(FMENamedConnectionDB.DbHolder conn, String query, List<String> bindVals) throws FMEWebServiceException 
    {
      try {
        return _jni_executeUpdate((Long)conn.getDb(), query, bindVals);
      } catch (FMEWebServiceException e) {
        this.checkConnection(conn);
        throw e; 
      }
    }
    
    /**
     * numResults goes straight to the native query; the callers in this file pass the number of
     * selected columns, 1 or 3.
     */
    public JNISqliteResults executeQuery(FMENamedConnectionDB.DbHolder conn, String query, List<String> bindVals, int numResults) throws FMEWebServiceException
    {
      try {
        return _jni_executeQuery((Long)conn.getDb(), query, bindVals, numResults);
      } catch (FMEWebServiceException e) {
        this.checkConnection(conn);
        throw e; 
      }
    }
    
    public void releaseResults(JNISqliteResults results)
    {
      _jni_releaseResults(results);
    }
    
    public void releaseConnection(FMENamedConnectionDB.DbHolder conn)
    {
      // The native handle is freed before the holder is invalidated, so the holder is never left
      // valid around a released handle.
      _jni_releaseConnection((Long)conn.getDb());
      conn.invalidate();
    }
    
    public void checkConnection(FMENamedConnectionDB.DbHolder conn)
    {
      try
      {
        // A read-only catalog query serves as the probe; if even it fails the holder is
        // invalidated and the exception swallowed, so this method never throws.
        _jni_execute((Long)conn.getDb(), "SELECT name FROM sqlite_master WHERE type = \"table\"");
      } catch (FMEWebServiceException e)
      {
      //We did our best. 
        conn.invalidate();
      }

    }
    
    public void setLocation(String location)
    {
      _jni_setLocation(location);
    }
    
    public JNISqliteResults createJNISqliteResults(long nativeHandle)
    {
      return new JNISqliteResults(nativeHandle);
    }
    
    public void migrateWebServices(FMENamedConnectionDB.DbHolder conn) throws FMEWebServiceException
    {
      _jni_migrateWebServices((Long)conn.getDb());
    }
    
    public String decryptBlowfish(String encrypted)
    {
      return _jni_decrypt(encrypted);
    }
    
    private native void _jni_initialize();
    private native void _jni_delete();

    private native long _jni_createDbConnection();

    private native JNISqliteResults _jni_executeQuery(long connection, String query, List<String>bindVals, int numResults) throws FMEWebServiceException;

    private native int _jni_executeUpdate(long connection, String query, List<String>bindVals) throws FMEWebServiceException;

    private native void _jni_releaseResults(JNISqliteResults results);
    
    private native void _jni_releaseConnection(long connection);
    
    private native void _jni_setLocation(String location);

    private native void _jni_execute(long connection, String query) throws FMEWebServiceException;
    
    private native void _jni_migrateWebServices(long connection) throws FMEWebServiceException;
    
    private native String _jni_decrypt(String data);
  }
  
  private String dbURI_;
  private JNISqlite jniSqlite_;

  public FMENamedConnectionSQLite(String dbURI, Map<String, String> keyValueArgs)
  {
    dbURI_ = dbURI;
    // A null URI becomes an empty string before it reaches the native side as the location.
    if (dbURI_ == null) {
      dbURI_ = "";
    }
    // The library must be loaded before new JNISqlite(), whose constructor calls a native method.
    System.loadLibrary("fme_webservices_java");
    jniSqlite_ = new JNISqlite();
    jniSqlite_.setLocation(dbURI_);
  }
  
  @Override
  public void close() throws Exception {
    // Holding the pool's lock keeps other threads from taking or returning a connection while each
    // pooled one is released.
    synchronized(connectionPool_) {
      Iterator<DbHolder> it = connectionPool_.iterator();
      while (it.hasNext()) {
        jniSqlite_.releaseConnection(it.next());
      }
    }
  }

  @Override
  protected String getDbType() {
    return "sqlite";
  }
  
  @Override
  public DbHolder createDbConnection() throws FMEWebServiceException {
    // The builder is passed to the native wrapper but not read afterwards.
    StringBuilder sb = new StringBuilder();
    Object dbHandle = jniSqlite_.createDbConnection(sb);
    return new DbHolder(dbHandle);
  }
  
  @Override
  public void beginTransaction(FMENamedConnectionDB.DbHolder db) throws FMEWebServiceException {
    // BEGIN IMMEDIATE takes SQLite's write lock at once rather than at the first write, so a
    // competing writer fails at the begin and not partway through.
    executeStatement(db, "BEGIN IMMEDIATE");
  }

  @Override
  public void commitTransaction(FMENamedConnectionDB.DbHolder db) throws FMEWebServiceException {
    executeStatement(db, "COMMIT TRANSACTION");
  }

  @Override
  public void rollbackTransaction(FMENamedConnectionDB.DbHolder db) throws FMEWebServiceException {
    // An invalidated holder gets no rollback statement, since a connection that failed
    // checkConnection cannot run one.
    if(db.isValid()){
      executeStatement(db, "ROLLBACK TRANSACTION");
    }
  }

  @Override
  public void executeStatement(DbHolder db, String query)
      throws FMEWebServiceException {
    jniSqlite_.execute(db, query);
  }


  @Override
  public String lockConnectionQuery() {
    // The row with the bound ncid is set to its own value, so no data changes, but the statement
    // still counts as a write and takes SQLite's write lock for the enclosing transaction.
    String sqlLockNC = "UPDATE fme_nc_namedconnections set connectiontype = connectiontype "
        + " WHERE fme_nc_namedconnections.ncid = ? ";
    return sqlLockNC;
  }

  @Override
  public int executeUpdate(FMENamedConnectionDB.DbHolder db,String query, List<String> bindVals, int[] bindTypes) throws FMEWebServiceException {
    // bindTypes is not passed on; only the values list reaches the native call.
    return jniSqlite_.executeUpdate(db, query, bindVals);
  }
  
  @Override
  public List<List<String>>  executeQuery(FMENamedConnectionDB.DbHolder db,String query, List<String> bindVals, int[] bindTypes, int numResults) throws FMEWebServiceException {
 
    // results stays non-null only if copying fails, so the finally block releases the native
    // results just on that path; on success they are released once and nulled.
    JNISqliteResults results = null;
    List<List<String>> retVal = new ArrayList<List<String>>();
    try {
      results = jniSqlite_.executeQuery(db, query, bindVals, numResults);
      int numRows = results.getRows();
      int numCols = results.getColumns();
      for (int row = 0; row< numRows; ++row)
      {
        // Each row receives exactly numCols cells, so 2 rows by 3 columns yields two lists of
        // three strings.
        List<String> newRow = new ArrayList<String>(numCols);
        for (int col = 0; col < numCols; ++col)
        {
          newRow.add(results.getValueAt(row,col));
        }
        retVal.add(newRow);
      }
      jniSqlite_.releaseResults(results);
      results = null;
    } finally {
      if (results != null)
        jniSqlite_.releaseResults(results);
    }
    return retVal;
  }
  
  @Override
  public void migrateSchema(FMENamedConnectionDB.DbHolder db, String installedVersion, String desiredVersion) throws FMEWebServiceException {

    // rollback is true only between a begin and its commit, so the finally block rolls back just
    // the transaction open when an exception escaped.
    boolean rollback = false;
    try {
      // A null version means no version is recorded; the conversion runs in its own transaction
      // and the schema then counts as version 1. Trace: null runs the conversion, "1" becomes "2",
      // the 2-to-3 step runs, "3" runs the 3-to-4 step.
      if (installedVersion == null) {
        this.beginTransaction(db);
        rollback = true;
        migrateSchema2015To2016(db, installedVersion);
        installedVersion  = "1";
        this.commitTransaction(db);
        rollback = false;
      }
      // Version 1 advances to 2 without any SQL.
      if (installedVersion.equals("1")) {
        installedVersion = "2";
      }
      if (installedVersion.equals("2")) {
        // This step runs without a transaction of its own.
        migrateSchema2to3(db);
        installedVersion = "3";
      }
      if (installedVersion.equals("3")) {
        this.beginTransaction(db);
        rollback = true;
        migrateSchema3To4(db);
        this.commitTransaction(db);
        rollback = false;
      }
    } finally {
      if (rollback && db.isValid()) {
        this.rollbackTransaction(db);
      }
    }
  }
  /**
   * Copies legacy NamedConnections and KeyValues rows into the fme_nc tables, but only when the
   * legacy table exists and fme_nc_namedconnections is still empty.
   */
  public void migrateSchema2015To2016(FMENamedConnectionDB.DbHolder db, String installedVersion) throws FMEWebServiceException {
    
    List<String> bindVals = new ArrayList<String>();

    // bindVals is empty for these queries and is reused later to hold the insert's bound values.
    List<List<String>> result = executeQuery(db,"SELECT 1 FROM sqlite_master WHERE type='table' AND name='NamedConnections'", bindVals, null, 1);
    if (result.size() == 0) {
      return; //The old NamedConnections table doesn't exist. Nothing to convert
    }
    FMENamedConnectionEnv.getNamedConnectionEnv().getLogger().logWarning(930956,"1", "2");
    

    // We were at  Version 1 if we had a fme_nc_webservices table, but there was no "version" setting it in.  We are therefore upgrading to Version 2.
    
    jniSqlite_.migrateWebServices(db);
    
    //Now we need to move any existing named connections from NamedConnections to fme_nc_namedconnections.
    
    result = executeQuery(db,"select count(*) from fme_nc_namedconnections", bindVals, null, 1);
    if ( result.size() > 0 ) {
      // count(*) returns one row whose single cell is the count as text, so any value but "0"
      // skips the copy.
      String numConns = result.get(0).get(0);
      if (!numConns.equals("0")) {
        // named connections already exist; nothing to convert.
        return;
      }
    }

    // no records. can use the old FME named connections.

    String query = "insert into fme_nc_namedconnections (ncid, connectionname, servicename, username, connectiontype) "
        + " SELECT NamedConnections.ncid, connectionname, webservicename, user, 1 from NamedConnections, KeyValues "
        + "   WHERE  NamedConnections.ncid = KeyValues.ncid AND KeyValues.Field='NC_TYPE' AND KeyValues.Value='DATABASE' ";

    // Each insert copies one legacy NC_TYPE, setting connectiontype to 1 for DATABASE, 8 for
    // TOKEN, 4 for OAUTHV2 and 2 for BASIC.
    executeStatement(db, query);
    
    query = "insert into fme_nc_namedconnections (ncid, connectionname, servicename, username, connectiontype) "
        + " SELECT NamedConnections.ncid, connectionname, webservicename, user, 8 from NamedConnections, KeyValues "
        + "   WHERE  NamedConnections.ncid = KeyValues.ncid AND KeyValues.Field='NC_TYPE' AND KeyValues.Value='TOKEN' ";

    executeStatement(db, query);

    query = "insert into fme_nc_namedconnections (ncid, connectionname, servicename, username, connectiontype) "
        + " SELECT NamedConnections.ncid, connectionname, webservicename, user, 4 from NamedConnections, KeyValues "
        + "   WHERE  NamedConnections.ncid = KeyValues.ncid AND KeyValues.Field='NC_TYPE' AND KeyValues.Value='OAUTHV2' ";

    executeStatement(db, query);

    query = "insert into fme_nc_namedconnections (ncid, connectionname, servicename, username, connectiontype) "
        + " SELECT NamedConnections.ncid, connectionname, webservicename, user, 2 from NamedConnections, KeyValues "
        + "   WHERE  NamedConnections.ncid = KeyValues.ncid AND NamedConnections.webservicename IS NOT NULL AND NOT NamedConnections.webservicename = ''  "
        + "and KeyValues.Field='NC_TYPE' AND KeyValues.Value='BASIC' ";
    
    executeStatement(db, query);

    // BASIC rows with a null or empty web service name get the fixed name 'HTTP Authentication';
    // the two BASIC conditions are complementary, so each such row is inserted exactly once.
    query = "insert into fme_nc_namedconnections (ncid, connectionname, servicename, username, connectiontype) "
        + " SELECT NamedConnections.ncid, connectionname, 'HTTP Authentication', user, 2 from NamedConnections, KeyValues "
        + "   WHERE  NamedConnections.ncid = KeyValues.ncid AND (NamedConnections.webservicename IS NULL OR NamedConnections.webservicename = '') "
        + " and KeyValues.Field='NC_TYPE' AND KeyValues.Value='BASIC' ";
    
    executeStatement(db, query);
    
    // Empty user names are stored as NULL.
    query = "update fme_nc_namedconnections SET userName = NULL WHERE username = '' ";
       
    executeStatement(db, query);
    

    // Every field except NC_TYPE is re-encoded into fme_nc_keyvalues.
    query = "select ncid, field, value from KeyValues WHERE NOT KeyValues.Field = 'NC_TYPE' ";
    List<List<String>> results = executeQuery(db, query, new ArrayList<String>(), null, 3);
    Iterator<List<String>> rowIter = results.iterator();
    int[] bindTypes = new int[3];
    bindTypes[0] = Types.VARCHAR;
    bindTypes[1] = Types.VARCHAR;
    bindTypes[2] = Types.INTEGER;
    bindVals.clear();

    while (rowIter.hasNext()) {
      String rawData;
      List<String> row = rowIter.next();
      // Rows with fewer than three cells are skipped rather than read out of range.
      if (row.size() < 3) {
        continue;
      }
      String key = row.get(1);
      // These three fields are read as stored; every other field is Blowfish-decrypted first, and
      // then each value is AES-encrypted before insertion.
      if (key.equals("ACCESS_TOKEN") || key.equals("METHOD") || key.equals("EXPIRY_TIME") ) {
        rawData = row.get(2);
      }
      else {
        rawData = jniSqlite_.decryptBlowfish((String)row.get(2));
      }
      // Bind order follows the placeholders: field, value, then ncid.
      String sqlInsertNC = "INSERT INTO fme_nc_keyvalues (field, value, ncid) VALUES (?, ?, ?)";
      bindVals.add(key);
      bindVals.add(FMENamedConnectionUtils.AESencryptData(rawData, null));
      bindVals.add(row.get(0));
      int rowsChanged = executeUpdate(db, sqlInsertNC, bindVals, bindTypes);
      // A zero change count aborts the migration; when called from migrateSchema this happens
      // inside the open transaction, which is then rolled back.
      if (rowsChanged == 0) {
        throw new FMEWebServiceException(929023);

      }
      // Clearing lets the next row bind exactly three fresh values.
      bindVals.clear();
    }
  }

  /**
   * Removes one web service, whose name is the single bound value, then records version 3. The
   * second delete's subquery reads fme_nc_webservices, so it must run before that table's rows are
   * deleted.
   */
  public void migrateSchema2to3(FMENamedConnectionDB.DbHolder db) throws FMEWebServiceException {
    FMENamedConnectionEnv.getNamedConnectionEnv().getLogger().logWarning(930956,"2", "3");
    
    List<String> bindVals = new ArrayList<String>();
    bindVals.add("Google Maps Engine");
    int[] bindTypes = getStringBindTypes(bindVals);    
   
    executeUpdate(db,"delete from fme_nc_namedconnections where serviceName = ?", bindVals, bindTypes);
    
    executeUpdate(db, "delete from fme_nc_namedconnections where fme_nc_namedconnections.servicename IN "
        + " (select fme_nc_webservices.servicename from fme_nc_webservices where fme_nc_webservices.sourceservicename = ?)", bindVals, bindTypes);
    
    executeUpdate(db,"delete from fme_nc_webservices where sourceservicename = ?", bindVals, bindTypes);
    
    insertVersionInfo(db,"3");
  }

  /**
   * Renames a service in both tables, prefixes stored values and records version 4; bind order is
   * new name then old name, matching "set ... = ? where ... = ?".
   */
  public void migrateSchema3To4(FMENamedConnectionDB.DbHolder db) throws FMEWebServiceException {
    FMENamedConnectionEnv.getNamedConnectionEnv().getLogger().logWarning(930956,"3", "4");
    
    List<String> bindVals = new ArrayList<String>();
    bindVals.add("Google Sheets");
    bindVals.add("Google Spreadsheets");
    int[] bindTypes = getStringBindTypes(bindVals);    
   
    executeUpdate(db,"update fme_nc_namedconnections set serviceName = ? where serviceName = ?", bindVals, bindTypes);
  
    executeUpdate(db, "update fme_nc_webservices set sourceservicename = ? where sourceservicename = ?", bindVals, bindTypes);
        
    bindVals.clear();
    bindTypes = null;
    
    // Adds the 'fme_encrypt:' prefix to each non-empty value that does not already match 'fme_%',
    // so 'abc' becomes 'fme_encrypt:abc' while 'fme_encrypt:abc' is left as is.
    executeUpdate(db,"update fme_nc_keyvalues set value = 'fme_encrypt:'|| value where value IS NOT NULL AND NOT value = '' and NOT value like 'fme_%'", bindVals, bindTypes);
  
    insertVersionInfo(db,"4");
  }

  private native void _jni_initialize();
}
