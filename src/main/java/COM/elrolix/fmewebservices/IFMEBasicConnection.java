/*
 * Named connection that carries a user name, password and HTTP authentication method; the getters
 * may throw FMEWebServiceException, the setters do not.
 */
package COM.elrolix.fmewebservices;

import COM.elrolix.fmewebservices.FMEWSTypes.FMEHTTPAuthMethod;

public interface IFMEBasicConnection extends IFMENamedConnection {

	String getUserName() throws FMEWebServiceException;
	String getPassword() throws FMEWebServiceException;
	FMEHTTPAuthMethod getAuthenticationMethod() throws FMEWebServiceException;
	
	void setUserName(String userName);
	void setPassword(String password);
	void setAuthenticationMethod(FMEHTTPAuthMethod authenticationMethod);
	/**
	 * Same signature as in IFMEOAuthV1Connection, but no shared parent declares it.
	 */
	boolean getVerifySslCertificate() throws FMEWebServiceException;
	
}
