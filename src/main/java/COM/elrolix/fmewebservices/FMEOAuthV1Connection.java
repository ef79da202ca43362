/*
 * Holds an OAuth 1 connection's access token and token secret in the inherited key-value map,
 * marking both as encrypted fields. The SSL-verification setting comes from a stored value, or
 * else from the web service's default. JAXB binds it under the root element oauth_v1_connection,
 * with no field mapped automatically.
 */
package COM.elrolix.fmewebservices;

import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "oauth_v1_connection")
@XmlAccessorType(XmlAccessType.NONE)
class FMEOAuthV1Connection extends FMENamedConnection implements IFMEOAuthV1Connection 
{

	private static final String k_ACCESS_TOKEN = "ACCESS_TOKEN";
	private static final String k_TOKEN_SECRET = "TOKEN_SECRET";
	private static final String kVerifySslCertificate = "VERIFY_SSL_CERT";
    
    
	public FMEOAuthV1Connection(FMENamedConnectionDB db) {
		super(db);
	}

	protected FMEOAuthV1Connection() {
		super();
	}

	@Override
	public FMEWSTypes.FME_NameConnectionType getConnectionType() {
		return FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_OAUTHV1;
	}
	
	/**
	 * includeSensitive is ignored; the same two keys are returned either way.
	 */
	@Override
	public Set<String> encryptedKeyValues( boolean includeSensitive ) throws FMEWebServiceException
	{
		Set<String> vals = new HashSet<>();
		vals.add ( k_ACCESS_TOKEN );
		vals.add ( k_TOKEN_SECRET );
		return vals;
	}
	
	//
	// IFMEOAuthV1Connection interface
	//
	
	@Override
	public String getAccessToken() throws FMEWebServiceException {
		return getKeyValue(k_ACCESS_TOKEN);
	}

	/**
	 * Setters write keyValues_ directly; nothing reaches the database here.
	 */
	@Override
	public void setAccessToken(String token) {
		keyValues_.put(k_ACCESS_TOKEN, token);
	}

	@Override
	public String getAccessTokenSecret() throws FMEWebServiceException {
		return getKeyValue(k_TOKEN_SECRET);
	}

	@Override
	public void setAccessTokenSecret(String secret) {
		keyValues_.put(k_TOKEN_SECRET, secret);
	}
	
	
	@Override
	public boolean getVerifySslCertificate() throws FMEWebServiceException
	{
		getKeyValuesFromDatabase(); // Need this here because we aren't calling getKeyValue() further down
		
		if (keyValues_.containsKey(kVerifySslCertificate)) {
			String verifyString = keyValues_.get(kVerifySslCertificate);
			// Only the exact string "true" gives true, so "TRUE" or "yes" gives false.
			return (verifyString.equals("true"));
		} 
		
		// Otherwise use the default value from the web service definition
		FMEOAuthV1WebService v1_service = (FMEOAuthV1WebService)getService();
		if (v1_service == null) {
			throw new FMEWebServiceException(929019, getServiceName());
		}
		return v1_service.getVerifySslCertDefault();
		
	}
}
