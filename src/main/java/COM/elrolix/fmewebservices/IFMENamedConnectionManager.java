package COM.elrolix.fmewebservices;

import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessor;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Being AutoCloseable, a manager can be held in try-with-resources and released through close().
 */
public interface IFMENamedConnectionManager extends java.lang.AutoCloseable
{
    /**
     * Set the URL of the root directory in which to store the WebService Export files.
     * Set the optional platform id http/servlet properties, which are of the form http.name
     * to tell the WSE to use an external plaform.  Set the optional path to a file which 
     * contains basic secret.
     */
    public void setNamedConnectionDatabase(FMEWSTypes.FME_NamedConnectionStorageType storageType, String homeUrl, Map<String,String> props) throws FMEWebServiceException;


    /**
     * JDBC is the only value the storage enum defines.
     */
    public FMEWSTypes.FME_NamedConnectionStorageType getStorageType();


    /**
     * Add proxy configuration to the Named Connection environment
     * @param proxyConfig The proxy configuration to append to the environment
     */
    void setProxyConfig(IFMEProxyConfig proxyConfig);


    /**
     * Returns the list of named connections for each owner
     */
    public Collection<IFMENamedConnection> getNamedConnectionsForOwner(String owner) throws FMEWebServiceException;


    /**
     * Retrieves the list of connections according to type without loading the datadase entries.
     */
    public Collection<IFMENamedConnection> getNamedConnectionsByClass(List<FMEWSTypes.FME_NameConnectionType> connectionTypes, String owner) throws FMEWebServiceException;
    /**
     * Takes the same owner argument as getNamedConnectionsByClass, but filters by web service name
     * instead of by type.
     */
    public Collection<IFMENamedConnection> getNamedConnectionsByService(String serviceName, String owner) throws FMEWebServiceException;


    /**
     * Declares no checked exception, unlike the lookup, update and delete methods.
     */
    public IFMENamedConnection createNamedConnection(FMEWSTypes.FME_NameConnectionType meType, String owner);


    /**
     * Owner-scoped lookup. The one-argument overload below looks only at global connections.
     */
    public IFMENamedConnection getNamedConnection(String name, String owner) throws FMEWebServiceException;


    /**
     * Retrieves a Global connection specifically.
     */
    public IFMENamedConnection getNamedConnection(String name) throws FMEWebServiceException;


    /**
     * Update a named connection by replacing the entry in the database. You can not change the
     * owner using this function
     */
    public void updateNamedConnection(IFMENamedConnection meConnection) throws FMEWebServiceException;


    /**
     * Delete a given connection from the database.
     */
    public void deleteNamedConnection(String meName, String owner) throws FMEWebServiceException;


    /**
     * Get a list of format families available in the FME Server Database
     */
    public Collection<String> getFormatFamilies() throws FMEWebServiceException;


    /**
     * Get a lightweight object corresponding to the named connection information that is suitable 
     * to be returned as part of the REST API. If the user only wants the basic connection view,
     * a limited info object will be provided, otherwise the full IFMENamedConnectionService information
     * will be returned.
     */
    public IFMENamedConnectionService getNamedConnectionService(String meName) throws FMEWebServiceException;


    /**
     * Typed by FME_NameConnectionType, the same enum used for connections, not by
     * FME_WebServiceType.
     */
    public IFMEWebService createWebService(FMEWSTypes.FME_NameConnectionType type);


    /**
     * The name is used as the file name.
     */
    public void saveWebService(IFMEWebService  webService, String name) throws FMEWebServiceException;


    public void deleteWebService(String webServiceName) throws FMEWebServiceException;


    public Collection<String> getWebServices(List<FMEWSTypes.FME_WebServiceType> filter) throws FMEWebServiceException;


    /**
     * Export the named connections to the url. If a null or empty name is provided, data for all users will be exported. 
     */
    public String exportNamedConnections(List<IFMENamedConnection> namedConnections, List<IFMEDatabaseService> databases, String exportUserName, String exportFileName, boolean exportWebServices, boolean exportDatabases) throws FMEWebServiceException;
    /**
     * Three separate flags control credential conversion and whether secrets stay in the export.
     * The result comes back as a String.
     */
    public String exportNamedConnectionDatabase( String exportUserName, List<IFMEDatabaseService> databaseServices, boolean convertNamedConnectionCredentials, boolean convertAdminOwnedCredentials, boolean keepSecrets) throws FMEWebServiceException;


    /**
     * Read the contents of the exported Named Connection file. The filtered connections are read into the given
     * colllection. If owner is null or empty all users will be returned
     */
    public boolean readExportedData(String userName, String exportFile
                            , List<IFMENamedConnection> connections
                            , List<IFMEWebService> webServices
                            , List<IFMEWebService> installedWebServices
                            , List<FMEImportExportData.WebServiceJsonParameter> serviceJsonList
                            , List<IFMEDatabaseService> databases
                            , List<FMEImportExportData.DatabaseTypeJsonParameter> databasesJsonList
                            , IFMEEncryptionKeyAccessor encrKeyAccessor) throws FMEWebServiceException;
    
    
    /**
     * Return the data that an OAuthV1 or OAuthV2 connection will placed within authorized requests. 
     * @param providerName The named connection owner/connection
     * @param callingUser The logged in user to get the connection for
     * @throws FMEWebServiceException
     */
    public Map<String, String> refreshAuthorizationInfo(String providerName, String callingUser) throws FMEWebServiceException;
    
    
    /**
     * Goes through all webservice definitions and connections that use encryption
     * and re-encrypts or decrypts the sensitive data with the latest master key. 
     * Allows sensitive data to be removed if the WSE is being returned to a 
     * non-upgraded state. Throws an exception if both clearSensitiveData and encryptData
     * are true.
     * @param clearSensitiveData - If true, then if necessary and possible, any currently-encrypted secrets will be decrypted.
     * @param encryptData - If true, then if any non-encrypted secrets are found, they will be encrypted and re-saved.
     * @throws FMEWebServiceException 
     */
    public void recrypt(boolean clearSensitiveData, boolean encryptData) throws FMEWebServiceException;
    
    
    /**
     * Get a list of all the JSON parameter names that are used by this web service and
     * by connections that are derived from this web service.
     */
    public List<String> getWebServiceJSONParameters(String webServiceName) throws FMEWebServiceException;
}
