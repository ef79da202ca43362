package COM.elrolix.fmewebservices;

import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

// Named connection of type FME_NC_TYPE_BASIC.
//
// The following properties are included in the named connection:
//
// USERNAME: 			The user name used to log in to the web service.
// PASSWORD: 			The password used to log in to the web service.
// METHOD:				Indicates which method of authentication to use with the web service: NTLM, BASIC, DIGEST.
// VERIFY_SSL_CERT:		"true" or another value. If not set, the default value from the Basic Authentication Service is used.

///< @cond INTERNAL
@XmlRootElement(name = "basic_connection")
@XmlAccessorType(XmlAccessType.NONE)
class FMEBasicConnection extends FMENamedConnection implements IFMEBasicConnection {

    /**
     * These are the keys in keyValues_. Renaming one stops values already stored under the old key
     * from being found.
     */
    private static final String kPassword = "PASSWORD";
    private static final String kUserName = "USERNAME";
    private static final String kMethod = "METHOD";
    private static final String kBasic = "BASIC";
    private static final String kNTLM = "NTLM";
    private static final String kDigest = "DIGEST";
    private static final String kVerifySslCertificate = "VERIFY_SSL_CERT";

    public FMEBasicConnection(FMENamedConnectionDB db)
    {
        super(db);
    }

    protected FMEBasicConnection()
    {
    }

    ///< @endcond

    ///< @cond INTERNAL
    /**
     * Get the connection type. This will always be FME_NC_TYPE_BASIC.
     */
    @Override
	public FMEWSTypes.FME_NameConnectionType getConnectionType() {
		return FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_BASIC;
	}
    ///< @endcond

    ///< @cond INTERNAL
    @Override
    public Set<String> encryptedKeyValues(boolean includeSensitive) throws FMEWebServiceException {
        // Only the password is always encrypted. The user name joins it only when sensitive values
        // are requested.
        HashSet<String> vals = new HashSet<>();
        vals.add(kPassword);
        if (includeSensitive)
            vals.add(kUserName);
        return vals;
    }
    ///< @endcond

    /**
     * Get the user name used to log in to the web service.
     */
    @Override
	public String getUserName() throws FMEWebServiceException  {
		return getKeyValue(kUserName);
	}

    /**
     * Set the user name used to log in to the web service. Null or empty strings can be passed in.
     */
    @Override
	public void setUserName(String userName)  {
        keyValues_.put(kUserName,userName);
	}

    /**
     * Get the password used to log in to the web service.
     */
    @Override
	public String getPassword() throws FMEWebServiceException  {
		return getKeyValue(kPassword);
	}

    /**
     * Set the password used to log in to the web service. Null or empty strings can be passed in.
     */
    @Override
	public void setPassword(String password)  {
        keyValues_.put(kPassword,password);
	}

    /**
     * Get the authentication method to use when authenticating with the web service. This can be NTLM, BASIC, DIGEST or NONE.
     */
    @Override
	public FMEWSTypes.FMEHTTPAuthMethod getAuthenticationMethod() throws FMEWebServiceException  {
        // A stored METHOD value that matches none of BASIC, DIGEST or NTLM reads back as NONE.
        FMEWSTypes.FMEHTTPAuthMethod method = FMEWSTypes.FMEHTTPAuthMethod.FME_HTTP_AUTH_METHOD_NONE;
        String val = getKeyValue(kMethod);
        switch (val) {
            case kBasic -> {
                method = FMEWSTypes.FMEHTTPAuthMethod.FME_HTTP_AUTH_METHOD_BASIC;
            }
            case kDigest -> {
                method = FMEWSTypes.FMEHTTPAuthMethod.FME_HTTP_AUTH_METHOD_DIGEST;
            }
            case kNTLM -> {
                method = FMEWSTypes.FMEHTTPAuthMethod.FME_HTTP_AUTH_METHOD_NTLM;
            }
        }
        return method;
	}

    /**
     * Specifies which authentication method will be used when authenticating with the web service. Only BASIC, DIGEST and NTLM are stored.
     */
    @Override
	public void setAuthenticationMethod(FMEWSTypes.FMEHTTPAuthMethod authMethod)  {
        // NONE, or any method other than these three, writes nothing, so any METHOD value stored
        // earlier is kept.
        switch (authMethod) {
            case FME_HTTP_AUTH_METHOD_BASIC -> {
                keyValues_.put(kMethod, kBasic);
            }
            case FME_HTTP_AUTH_METHOD_DIGEST -> {
                keyValues_.put(kMethod, kDigest);
            }
            case FME_HTTP_AUTH_METHOD_NTLM -> {
                keyValues_.put(kMethod, kNTLM);
            }
        }
	}

    /**
     * Gets whether a server SSL certificate verification will be done when authenticating with basic authentication.
     */
    @Override
    public boolean getVerifySslCertificate() throws FMEWebServiceException {
        // Stored key values are loaded first, so an explicit setting in the database wins over the
        // service default.
        getKeyValuesFromDatabase();
        if (keyValues_.containsKey(kVerifySslCertificate)) {
            // Only the exact lowercase string "true" turns verification on. "TRUE" or "yes" read
            // as false.
            return keyValues_.get(kVerifySslCertificate).equals("true");
        }

        // Default values come from the service
        FMEBasicService ws = (FMEBasicService) getService();
        if (ws == null) {
            // There is no service under this connection's service name, so there is no default to
            // fall back on.
            throw new FMEWebServiceException(929019, getServiceName());
        }

        return ws.getVerifySslCertDefault();
    }
}
