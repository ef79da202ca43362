package COM.elrolix.fmewebservices;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.json.JSONObject;

/**
* \brief Represents a named connection of type FME_NC_TYPE_DATABASE.
* 
* The service name of the connection is the database format family name, the value
* found after "FAMILY:" in the format's connection definition.
* 
* The configuration of database format specific named connection
* information is done using name-value pairs, whose keys come from the
* format's _connection.fmi file.
*/

///< @cond INTERNAL
@XmlRootElement(name = "database_connection")
@XmlAccessorType(XmlAccessType.NONE)
class FMEDatabaseConnection extends FMENamedConnection implements IFMEDatabaseConnection {

    public FMEDatabaseConnection(FMENamedConnectionDB db)
    {
        super(db);
    }

	protected FMEDatabaseConnection()
	{
	}
    ///< @endcond

    /**
     * Returns FME_NC_TYPE_DATABASE.
     */
    @Override
	public FMEWSTypes.FME_NameConnectionType getConnectionType() {
		return FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_DATABASE;
	}

    ///< @cond INTERNAL
    @Override
    public Set<String> encryptedKeyValues(boolean includeSensitive) throws FMEWebServiceException {
        // Encrypted keys come from the family's declared parameters. If none qualify, the
        // parameter list stored in the database for this service is parsed instead.
        Set<String> vals = new HashSet<>();
        IFMENamedConnectionService service = getService();
        if (service != null) {
            for (IFMEConnectionParameter p : service.getConnectionParameters()) {
                if (p.valueIsEncrypted() || (includeSensitive && ((FMEConnectionParameter)p).isSensitive())) {
                    vals.add(p.getKeyName());
                }
            }
            // This fallback also runs when parameters exist but none of them is encrypted or
            // sensitive.
            if (vals.isEmpty()) {
                List<JSONObject> jsonParams = getDatabaseJSONParameters(service.getName()).stream().map(JSONObject::new).toList();
                vals.addAll(JSONParameterParser.getParameterKeysToEncrypt(jsonParams, new HashSet<>()));
            }
        } else {
            throw new FMEWebServiceException(929019, getServiceName());
        }
        return vals;
    }

    /**
     * This makes at most two attempts. A second attempt is made only when the first fails and its
     * connection reports itself invalid. A failure on a valid connection is rethrown at once. If
     * both attempts fail this way, the wrapped exception is thrown.
     */
    private Set<String> getDatabaseJSONParameters(String databaseTypeName) throws FMEWebServiceException {
        if (null == db_) {
            // With no database there is nothing to parse, and the caller gets no keys from this
            // path.
            return Collections.emptySet();
        }
        FMENamedConnectionDB.DbHolder dbConn = null;
        int retry = -1;
        FMEWebServiceException exceptionToThrow = null;
        do {
            try {
                dbConn = db_.getDBConnection();
                return new HashSet<>(db_.getDatabaseServiceParameters(dbConn, databaseTypeName));
            }
            catch (FMEWebServiceException e) {
                if (dbConn != null && !dbConn.isValid()) {
                    // If the dbConn is dirty we immediately try one more retry 
                    exceptionToThrow = new FMEWebServiceException(e);
                    continue;
                }
                throw e;
            }
            finally {
                if (null != exceptionToThrow) {
                    // The counter goes from -1 to 1 after the first invalid-connection failure,
                    // then to 0 after the second, which ends the loop.
                    retry = (-1 == retry) ? FMENamedConnectionManager.kRetryCount : 0;
                }
                if (dbConn != null) {
                    // The connection is released after every attempt, whether it succeeded or
                    // failed.
                    db_.releaseDBConnection(dbConn);
                }
            }
        } while (retry > 0);
        throw exceptionToThrow;
    }
    ///< @endcond

    ///< @cond INTERNAL
    // This should be the Format family name, which is the value after "FAMILY:" in the
    // GuiLine. It is the same as the service name.
    @Override
	public String getFamilyName() {
        return getServiceName();
    }
    ///< @endcond

    /**
     * Gets a name/value collection representing the parameters supplied to the named connection. The parameters are first
     * loaded from the database if one is set.
     */
    @Override
	public Map<String, String> getNameValues() throws FMEWebServiceException {
        if (db_ != null) {
            // This refreshes from the database, then returns the live map, so changes a caller
            // makes to it change this connection.
            getKeyValuesFromDatabase();
        }

        return keyValues_;
    }

    /**
     * Sets a name/value collection representing the parameters supplied to the named connection. Values of known
     * parameters are translated through the parameter's lookup table.
     */
@Override
    public void setNameValues(Map<String, String> nameValues) throws FMEWebServiceException {
        // All pairs are stored as given first. Then values whose key matches a declared parameter
        // are translated through its lookup table. Unknown keys stay untouched.
        keyValues_.putAll(nameValues);
        FMEDatabaseService service = (FMEDatabaseService)this.getService();
        if (service != null) {
            List<IFMEConnectionParameter> params = service.getConnectionParameters();
            for (String key : nameValues.keySet()) {
                for (IFMEConnectionParameter p : params) {
                    if (key.equals(p.getKeyName())) {
                        keyValues_.put(key, ((FMEConnectionParameter)p).lookupValue(keyValues_.get(key)));
                    }
                }
            }
        } else {
            // The pairs are already stored in keyValues_ when this throws.
            throw new FMEWebServiceException(929019, getServiceName());
        }
    }

    /**
     * Clear all set name values.
     */
    @Override
	public void clearNameValues() {
        keyValues_.clear();
    }

    ///< @cond INTERNAL
}
