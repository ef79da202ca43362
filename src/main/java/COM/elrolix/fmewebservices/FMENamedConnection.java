/*
 * Base class for a named connection: identity fields, a lazily resolved web service, and a map of
 * key values. The map is filled on demand from the database, set directly by callers, or set from
 * imported XML, and keyValuesInitialized_ keeps later reads from querying the database again.
 * During XML export each stored value is decrypted with the owner's key; values the subclass marks
 * as sensitive are then re-encrypted with the import/export key or replaced by a placeholder. On
 * import every value is decrypted with the import/export key.
 */
package COM.elrolix.fmewebservices;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;

@XmlSeeAlso({FMEOAuthV2Connection.class, FMEOAuthV1Connection.class,
	FMEBasicConnection.class, FMETokenConnection.class, 
	FMEDatabaseConnection.class})
@XmlAccessorType(XmlAccessType.NONE)
abstract class FMENamedConnection implements IFMENamedConnection {
	public abstract FMEWSTypes.FME_NameConnectionType getConnectionType();

	protected FMENamedConnection(FMENamedConnectionDB db){
		this();
		db_ = db;
	}
	
	protected FMENamedConnection() {}
	
	// Looks up the service by name on first call and caches it; later changes to the service name
	// do not clear the cache.
	public IFMENamedConnectionService getService() throws FMEWebServiceException
	{
		if (webService_ == null) {
			webService_ = FMENamedConnectionEnv.getNamedConnectionEnv().getFMENamedConnectionManager()
					.getNamedConnectionService(getServiceName());
		} 
		return webService_;
	}
	
	public String getId() {
		return id_;
	}
	
	public void setId(String id) {
		id_ = id;
	}
	
	@XmlElement(name="name")
	public String getName() {
		return name_;
	}
	
	public void setName(String name) {
		name_ = name;
	}
	
	@XmlElement(name="ownername")
	public String getOwnerName() {
		return ownerName_;
	}
	
	public void setOwnerName(String name) {
		ownerName_ = name;
	}
	
	@XmlElement(name="servicename")
	public String getServiceName() {
		return serviceName_;
	}
	
	public void setServiceName(String name) {
		serviceName_ = name;
	}
	
	// A miss triggers a database load, which does nothing if the values were already loaded. Keys
	// still absent come back as "", so callers cannot tell a missing key from an empty value.
	protected String getKeyValue(String key) throws FMEWebServiceException {
		String val =  keyValues_.get(key);
		if (val == null) {
			getKeyValuesFromDatabase();
			val = keyValues_.get(key);
		}
		
		if (val == null)
			return "";
		
		return val;
	}
	
	// Only a failure on a connection that reports itself invalid is retried; other failures are
	// rethrown at once. The first failure sets retry to kRetryCount and each later one lowers it,
	// so if kRetryCount were 2 there would be at most three attempts. Each attempt's connection is
	// released in finally.
	protected void getKeyValuesFromDatabase() throws FMEWebServiceException {
		if (db_ == null)
			return;
		
		FMENamedConnectionDB.DbHolder dbConn = null;
		FMEWebServiceException exceptionToThrow = null;
		int retry = -1;
		
		// retry once if the connection turned out to be invalid
		do {
			try {
				dbConn = db_.getDBConnection();
				getKeyValuesFromDatabaseWithConn(dbConn, false);
				return;
			} catch (FMEWebServiceException e) {
				if (dbConn != null && !dbConn.isValid()) {
					exceptionToThrow = new FMEWebServiceException(e);
				} else {
					throw e;
				}
			} finally {
				if (exceptionToThrow != null) {
					retry = retry == -1 ? FMENamedConnectionManager.kRetryCount : retry-1;
				}
				
				if (dbConn != null) {
					db_.releaseDBConnection(dbConn);
				}
			}
		} while (retry > 0);
		
		throw exceptionToThrow;
	}
	
	// Values already in the map win over database rows, so in-memory edits survive a forced
	// update, and for a repeated key only its first row counts. Rows with fewer than two columns
	// are ignored.
	protected void getKeyValuesFromDatabaseWithConn(final FMENamedConnectionDB.DbHolder dbConn, boolean forceUpdate) throws FMEWebServiceException {

		if (!forceUpdate && keyValuesInitialized_)
			return;
		
		List<List<String>> keyValues = db_.getKeyValuesFromDatabaseQuery(dbConn, this);
		
		for(List<String> row : keyValues) {
			if (row.size() < 2)
				continue;
			
			String key = row.get(0);
			
			if (!keyValues_.containsKey(key)) {
				keyValues_.put(key, row.get(1));				
			}
		}

		keyValuesInitialized_ = true;
	}

	// Returns the live map, so callers' changes alter this connection directly.
	public Map<String, String> getKeyValuesForDatabase() {
		return keyValues_;
	}

	public void setKeyValuesForDatabase(final Map<String, String> newKeyValues) {
		
		keyValues_.clear();
		keyValues_.putAll(newKeyValues);
		
		// FME_SERVER_SERVER is normalized before it is stored
		if(keyValues_.containsKey("FME_SERVER_SERVER")) {
			String cleanedName = FMENamedConnectionUtils.cleanupFMEServerURI(keyValues_.get("FME_SERVER_SERVER"));
			keyValues_.put("FME_SERVER_SERVER", cleanedName);
		}

		// user specified keyvalues. do not call the db
		keyValuesInitialized_ = true;
	}
	
	public void setDatabase(final FMENamedConnectionDB db) {
		db_ = db;
	}
	
	void setIncludeSensitiveDataInXml(boolean encode) {
		includeSensitiveDataInXml_ = encode;
	}
	
	// Private JAXB getter for the "keyvalues" element; the map it builds is separate from
	// keyValues_.
	@XmlElement(name="keyvalues")
	private Map<String, String> getKeyValuesXml() throws FMEWebServiceException {
		// make sure the key values are loaded before they are written to XML
		getKeyValuesFromDatabase();  
	
		Map<String, String> keyValues = new HashMap<>();
		
		// With no service name this stays the key view of the map being built. Each key from
		// keyValues_ is added only once, so none counts as sensitive and every value is written
		// decrypted.
		Set<String> encryptedKeyVals = keyValues.keySet();
		
		if (serviceName_ != null && serviceName_.length() > 0) {
			encryptedKeyVals = encryptedKeyValues(true);
		}
		
		for (Map.Entry<String, String> keyVal : keyValues_.entrySet() ) {
			// Null or empty owner names select the public key in getKeyForOwner.
			String rawData = FMENamedConnectionUtils.AESdecryptData(keyVal.getValue(), FMENamedConnectionEnv.getNamedConnectionEnv().getKeyForOwner(getOwnerName()));

			if (encryptedKeyVals.contains(keyVal.getKey())) {
				// sensitive data: re-encrypted with the import/export key, or replaced by a placeholder
				if (includeSensitiveDataInXml_) {
					keyValues.put(keyVal.getKey(), FMENamedConnectionUtils.AESencryptData(rawData, FMENamedConnectionUtils.getImportExportEncryptionKey()));
				} else {
					keyValues.put(keyVal.getKey(), FMENamedConnectionUtils.kPlaceHolderString);					
				}
			} else {
				keyValues.put(keyVal.getKey(), rawData);
			}
		}

		return keyValues; 
	}
	
	// JAXB setter used on import; the values decrypted here with the import/export key are what
	// keyValues_ then holds.
	private void setKeyValuesXml(Map<String, String> keyValues) throws FMEWebServiceException {
		keyValues_.clear();
		for (Map.Entry<String, String> keyVal : keyValues.entrySet() ) {
			String rawData = FMENamedConnectionUtils.AESdecryptData(keyVal.getValue(), FMENamedConnectionUtils.getImportExportEncryptionKey());

			keyValues_.put(keyVal.getKey(), rawData);
		}
		
		// Marks the map as loaded so that getKeyValue does not query the database afterwards.
		keyValuesInitialized_ = true;
	}
	
	public abstract Set<String> encryptedKeyValues(boolean forExport) throws FMEWebServiceException;
	
	private String id_ = "";
	private String name_ = "";
	private String ownerName_ = "";
	private String serviceName_ = "";
	// Set by any of the three loading paths; it is what stops repeat database queries.
	private boolean keyValuesInitialized_ = false;
	private IFMENamedConnectionService webService_ = null;
	protected FMENamedConnectionDB db_ = null;
	protected Map<String,String> keyValues_ = new HashMap<>();
	
	// Defaults to true, so sensitive values are exported encrypted unless a caller turns this off.
	private boolean includeSensitiveDataInXml_ = true; 
	
}
