/*
 * Converts named-connection web services and connections between this module's local types and the
 * server API's namedconnection types in both directions, and keeps one static AES key for
 * import/export. That key is set from raw bytes or derived from a password, and the AES wrappers
 * turn any FMEEncryptionUtils failure into an FMEWebServiceException. Each converter dispatches on
 * instanceof across the basic, token, OAuth v2 and OAuth v1 kinds (plus database for connections),
 * copies fields one by one and maps enums through small helpers. Unknown kinds raise code 929044,
 * except toNamedConnection, which returns null. Server-to-local conversion builds objects through
 * the named connection manager of the shared FMENamedConnectionEnv, so that environment must be
 * ready first. A last helper cuts a server URI down to scheme plus host.
 */
package COM.elrolix.fmewebservices;

import COM.elrolix.fmeserver.FMEGuiLineParser;
import COM.elrolix.fmeserver.api.FMEParameter;
import COM.elrolix.fmeserver.api.IFMEParameter;
import COM.elrolix.fmeserver.api.namedconnection.FMEHTTPAuthMethod;
import COM.elrolix.fmeserver.api.namedconnection.FMEOAuthV1Service;
import COM.elrolix.fmeserver.api.namedconnection.FMEOAuthV2Service;
import COM.elrolix.fmeserver.api.namedconnection.FMETimeType;
import COM.elrolix.fmeserver.api.namedconnection.FMEWebServiceType;
import COM.elrolix.fmeserver.api.namedconnection.IFMEOAuthV1Service;
import COM.elrolix.fmeserver.api.namedconnection.IFMEOAuthV2Service;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKey;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeyAccessorDefault;
import COM.elrolix.fmeserver.encryption.FMEEncryptionUtils;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessor;
import COM.elrolix.utility.FMEParsableTextUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility methods for Named Connection.
 *
 */
public class FMENamedConnectionUtils {
    static String kPlaceHolderString = "<PLACEHOLDER>";

    /**
     * The encryption key used to encrypt/decrypt data for
     * importing/exporting NamedConnection.
     */
    static IFMEEncryptionKeyAccessor importExportEncryptionKey_;

    /**
     * Gets the encryption key used to encrypt/decrypt data for
     * importing/exporting NamedConnection.
     */
    static IFMEEncryptionKeyAccessor getImportExportEncryptionKey() {
        // Returns null until a setter has run, and again after the key was set from a null or
        // empty password; callers must allow for a null key.
        return importExportEncryptionKey_;
    }

    /**
     * Sets the encryption key used to encrypt/decrypt data for
     * importing/exporting NamedConnection.
     *
     * @param key
     *            encryption key.
     */
    static void setImportExportEncryptionKey(byte[] key) {
        // Uses the key name "impexp", the same name as password-derived keys, so each setter
        // simply replaces whatever key was stored before. The byte array is passed straight
        // through with no length check here.
        importExportEncryptionKey_ = new FMEEncryptionKeyAccessorDefault(new FMEEncryptionKey("impexp", key));
    }

    /**
     * Gets key for password.
     *
     * @param password password
     * @return key for password
     * @throws FMEWebServiceException any exception
     */
    static IFMEEncryptionKeyAccessor getKeyForPassword(String password) throws FMEWebServiceException {
        // A null or empty password yields null rather than an exception, so no key is derived for
        // it.
        if (password != null && !password.isEmpty())
            try {
                MessageDigest sha = MessageDigest.getInstance("SHA-1");
                // The digest is taken over the UTF-8 bytes, so the same password gives the same
                // key whatever the platform's default charset; SHA-1 produces 20 bytes.
                byte[] key = sha.digest(password.getBytes(StandardCharsets.UTF_8));
                // Arrays.copyOf keeps only the first 16 of the 20 digest bytes, giving a 128-bit
                // AES key; for example, digest bytes 0 to 15 are kept and bytes 16 to 19 are
                // dropped.
                return new FMEEncryptionKeyAccessorDefault(
                        new FMEEncryptionKey("impexp", Arrays.copyOf(key, 16)));
            } catch (Exception e) {
                // A failure such as a missing digest algorithm is rethrown with code 929026 and
                // the original message, with the cause kept.
                throw new FMEWebServiceException(e, 929026, e.getMessage());
            }
        return null;
    }

    /**
     * Sets the encryption key used to encrypt/decrypt data for import/export NamedConnection.
     * @param password the password.
     * @throws FMEWebServiceException any exception
     */
    static void setImportExportEncryptionKey(String password) throws FMEWebServiceException {
        // A null or empty password stores null here, which clears any key set earlier.
        importExportEncryptionKey_ = getKeyForPassword(password);
    }

    /**
     * Encrypts the given text using AES.
     *
     * @param data the data to be encrypted.
     * @param key key used to encrypt data.
     * @return encrypted text.
     * @throws FMEWebServiceException any exception
     */
    public static String AESencryptData(String data, IFMEEncryptionKeyAccessor key) throws FMEWebServiceException {
        try {
            // Any failure from the library is rethrown with code 929026 and the cause's message.
            return FMEEncryptionUtils.AESencryptData(data, key);
        } catch (Exception e) {
            throw new FMEWebServiceException(e, 929026, e.getMessage());
        }
    }

    /**
     * Decrypts the given text using AES.
     *
     * @param data the data to be decrypted.
     * @param key key used to decrypt data.
     * @return decrypted text.
     * @throws FMEWebServiceException any exception
     */
    public static String AESdecryptData(String data, IFMEEncryptionKeyAccessor key) throws FMEWebServiceException {
        try {
            // Decryption failures use code 930953 and pass no message, so callers can tell them
            // apart from encryption failures.
            return FMEEncryptionUtils.AESdecryptData(data, key);
        } catch (Exception e) {
            throw new FMEWebServiceException(e, 930953);
        }
    }

    /**
     * Utility method for local types to server types HTTP Authentication Method.
     *
     * @param authMethod authentication method.
     * @return Java server type HTTP Authentication Method.
     * @throws FMEWebServiceException Invalid Authentication Method
     */
    public static FMEHTTPAuthMethod toHTTPAuthMethod(FMEWSTypes.FMEHTTPAuthMethod authMethod) throws FMEWebServiceException {
        FMEHTTPAuthMethod serverAuthMethod;
        // Maps the four local constants one-to-one onto server constants; any other value throws
        // 929044 carrying the value's text.
        if(authMethod == FMEWSTypes.FMEHTTPAuthMethod.FME_HTTP_AUTH_METHOD_BASIC) {
            serverAuthMethod = FMEHTTPAuthMethod.BASIC;
        }
        else if (authMethod == FMEWSTypes.FMEHTTPAuthMethod.FME_HTTP_AUTH_METHOD_DIGEST) {
            serverAuthMethod = FMEHTTPAuthMethod.DIGEST;
        }
        else if (authMethod == FMEWSTypes.FMEHTTPAuthMethod.FME_HTTP_AUTH_METHOD_NTLM) {
            serverAuthMethod = FMEHTTPAuthMethod.NTLM;
        }
        else if (authMethod == FMEWSTypes.FMEHTTPAuthMethod.FME_HTTP_AUTH_METHOD_NONE) {
            serverAuthMethod = FMEHTTPAuthMethod.NONE;
        }
        else {
            throw new FMEWebServiceException(929044, authMethod.toString());
        }
        return serverAuthMethod;
    }

    /**
     * Utility method for server types to local types HTTP Authentication Method.
     *
     * @param serverAuthMethod authentication method.
     * @return local type HTTP Authentication Method.
     * @throws FMEWebServiceException Invalid Authentication Method
     */
    public static FMEWSTypes.FMEHTTPAuthMethod toHTTPAuthMethod(FMEHTTPAuthMethod serverAuthMethod) throws FMEWebServiceException {
        FMEWSTypes.FMEHTTPAuthMethod authMethod;
        // Exact inverse of the overload above, so converting BASIC, DIGEST, NTLM or NONE there and
        // back returns the starting constant.
        if(serverAuthMethod == FMEHTTPAuthMethod.BASIC) {
            authMethod = FMEWSTypes.FMEHTTPAuthMethod.FME_HTTP_AUTH_METHOD_BASIC;
        }
        else if (serverAuthMethod == FMEHTTPAuthMethod.DIGEST) {
            authMethod = FMEWSTypes.FMEHTTPAuthMethod.FME_HTTP_AUTH_METHOD_DIGEST;
        }
        else if (serverAuthMethod == FMEHTTPAuthMethod.NTLM) {
            authMethod = FMEWSTypes.FMEHTTPAuthMethod.FME_HTTP_AUTH_METHOD_NTLM;
        }
        else if (serverAuthMethod == FMEHTTPAuthMethod.NONE) {
            authMethod = FMEWSTypes.FMEHTTPAuthMethod.FME_HTTP_AUTH_METHOD_NONE;
        }
        else {
            throw new FMEWebServiceException(929044, serverAuthMethod.toString());
        }
        return authMethod;
    }

    /**
     * Converts java server web service to local web service.
     *
     * @param serverWS web service.
     * @return local type web service.
     * @throws FMEWebServiceException Invalid Authentication Method or web service type
     */
    public static IFMEWebService toWebService(COM.elrolix.fmeserver.api.namedconnection.IFMEWebService serverWS) throws FMEWebServiceException {
        // A null server service converts to null, not an exception.
        if (serverWS == null) {
            return null;
        }

        if (serverWS instanceof COM.elrolix.fmeserver.api.namedconnection.IFMEBasicService) {
            COM.elrolix.fmeserver.api.namedconnection.IFMEBasicService serverBasicWS = (COM.elrolix.fmeserver.api.namedconnection.IFMEBasicService) serverWS;
            // The local object comes from the manager of the shared environment, and the cast
            // relies on that manager returning a basic service for FME_NC_TYPE_BASIC. Its fields
            // are then filled one by one.
            IFMEBasicService ws = (IFMEBasicService) FMENamedConnectionEnv.getNamedConnectionEnv()
                    .getFMENamedConnectionManager()
                    .createWebService(FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_BASIC);
            // These eight common fields are copied the same way in every branch; derived and
            // installed flags are not copied in this direction.
            ws.setName(serverBasicWS.getName());
            ws.setDescription(serverBasicWS.getDescription());
            ws.setHelpURL(serverBasicWS.getHelpURL());
            ws.setSourceWebServiceName(serverBasicWS.getSourceWebServiceName());
            ws.setMarkdownDescription(serverBasicWS.getMarkdownDescription());
            ws.setConnectionDescription(serverBasicWS.getConnectionDescription());
            ws.setMarkdownConnectionDescription(serverBasicWS.getMarkdownConnectionDescription());
            ws.setVerifySslCertDefault(serverBasicWS.getVerifySslCertDefault());
            // Goes through the auth-method mapper, so an unmapped method aborts the whole
            // conversion with 929044.
            ws.setAuthenticationMethod(toHTTPAuthMethod(serverBasicWS.getAuthenticationMethod()));
            return ws;
        }
        else if (serverWS instanceof COM.elrolix.fmeserver.api.namedconnection.IFMETokenService) {
            COM.elrolix.fmeserver.api.namedconnection.IFMETokenService serverTokenWS = (COM.elrolix.fmeserver.api.namedconnection.IFMETokenService) serverWS;

            IFMETokenService ws = (IFMETokenService) FMENamedConnectionEnv.getNamedConnectionEnv()
                    .getFMENamedConnectionManager()
                    .createWebService(FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_TOKEN);
            ws.setName(serverTokenWS.getName());
            ws.setDescription(serverTokenWS.getDescription());
            ws.setHelpURL(serverTokenWS.getHelpURL());
            ws.setSourceWebServiceName(serverTokenWS.getSourceWebServiceName());
            ws.setMarkdownDescription(serverTokenWS.getMarkdownDescription());
            ws.setConnectionDescription(serverTokenWS.getConnectionDescription());
            ws.setMarkdownConnectionDescription(serverTokenWS.getMarkdownConnectionDescription());
            ws.setVerifySslCertDefault(serverTokenWS.getVerifySslCertDefault());
            ws.setAccessTokenRequestFormat(serverTokenWS.getAccessTokenRequestFormat());
            ws.setAccessTokenResponseFormat(serverTokenWS.getAccessTokenResponseFormat());
            ws.setAccessTokenURL(serverTokenWS.getAccessTokenURL());
            ws.setAuthorizationHeaderFormat(serverTokenWS.getAuthorizationHeaderFormat());
            ws.setSupportHeaderAuthorization(serverTokenWS.supportHeaderAuthorization());
            ws.setSupportQueryStringAuthorization(serverTokenWS.supportQueryStringAuthorization());
            ws.setApiTokenItemName(serverTokenWS.getApiTokenItemName());
            // Stays null when the server expiry type is none of the three known ones. The expiry
            // format is set together with its type, so in that case it is skipped entirely.
            FMEWSTypes.FME_TimeType timeType = null;
            FMETimeType serverTimeType = serverTokenWS.getExpiryTimeType();
            if (serverTimeType == FMETimeType.TIMEDATE) {
                timeType = FMEWSTypes.FME_TimeType.FME_TIMEDATE;
            } else if (serverTimeType == FMETimeType.TIMEDURATION) {
                timeType = FMEWSTypes.FME_TimeType.FME_TIMEDURATION;
            } else if (serverTimeType == FMETimeType.TIMESTAMP) {
                timeType = FMEWSTypes.FME_TimeType.FME_TIMESTAMP;
            }
            if (timeType != null)
                ws.setExpiryTimeFormat(timeType, serverTokenWS.getExpiryTimeFormat());
            ws.setExpiryTimeResponseFormat(serverTokenWS.getExpiryTimeResponseFormat());
            ws.setAccessTokenHeaders(serverTokenWS.getAccessTokenHeaders());

            // Only the map's values are passed on, each with an empty default value; the keys
            // themselves are not given to the local service. The reverse conversion stores key
            // name to GUI line in this map, so the values are GUI lines.
            Map<String, String> defns = serverTokenWS.getKeyDefinitions();
            for (String key : defns.keySet()) {
                ws.addConnectionParameter(defns.get(key), "");
            }
            return ws;
        } else if (serverWS instanceof IFMEOAuthV2Service) {
            // The OAuth v2 branch also carries prior client IDs, secrets and states and the PKCE
            // settings, so tokens issued under earlier client credentials keep their context.
            IFMEOAuthV2Service serverOAuthV2WS = (IFMEOAuthV2Service) serverWS;

            IFMEOAuthV2WebService ws = (IFMEOAuthV2WebService) FMENamedConnectionEnv.getNamedConnectionEnv()
                    .getFMENamedConnectionManager()
                    .createWebService(FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_OAUTH);

            ws.setName(serverOAuthV2WS.getName());
            ws.setDescription(serverOAuthV2WS.getDescription());
            ws.setHelpURL(serverOAuthV2WS.getHelpURL());
            ws.setSourceWebServiceName(serverOAuthV2WS.getSourceWebServiceName());
            ws.setMarkdownDescription(serverOAuthV2WS.getMarkdownDescription());
            ws.setConnectionDescription(serverOAuthV2WS.getConnectionDescription());
            ws.setMarkdownConnectionDescription(serverOAuthV2WS.getMarkdownConnectionDescription());
            ws.setVerifySslCertDefault(serverOAuthV2WS.getVerifySslCertDefault());
            ws.setAuthCodeForTokenURL(serverOAuthV2WS.getAuthCodeForTokenURL());
            ws.setTokenRefreshURL(serverOAuthV2WS.getTokenRefreshURL());
            ws.setTokenRefreshRequestFormat(serverOAuthV2WS.getTokenRefreshRequestFormat());
            ws.setAuthorizationURL(serverOAuthV2WS.getAuthorizationURL());
            ws.setClientID(serverOAuthV2WS.getClientID());
            ws.setClientSecret(serverOAuthV2WS.getClientSecret());
            ws.setRedirectURI(serverOAuthV2WS.getRedirectURI());
            ws.setSupportHeaderAuthorization(serverOAuthV2WS.supportHeaderAuthorization());
            ws.setSupportQueryStringAuthorization(serverOAuthV2WS.supportQueryStringAuthorization());
            ws.setClientSecretRequired(serverOAuthV2WS.clientSecretRequired());
            ws.setApiTokenItemName(serverOAuthV2WS.getApiTokenItemName());
            ws.setUserAgent(serverOAuthV2WS.getUserAgent());
            ws.setAuthCodeForTokenURL(serverOAuthV2WS.getAuthCodeForTokenURL());
            ws.setAuthCodeForTokenHeaders(serverOAuthV2WS.getAuthCodeForTokenHeaders());
            ws.setTokenRefreshHeaders(serverOAuthV2WS.getTokenRefreshHeaders());
            ws.setPriorClientIDs(serverOAuthV2WS.getPriorClientIDs());
            ws.setPriorClientSecrets(serverOAuthV2WS.getPriorClientSecrets());
            ws.setPriorClientStates(serverOAuthV2WS.getPriorClientStates());
            ws.setPKCECodeChallengeMethod(serverOAuthV2WS.getPKCECodeChallengeMethod());
            ws.setPKCECodeVerifierLength(serverOAuthV2WS.getPKCECodeVerifierLength());
            // Set only when the server value is non-empty; otherwise the newly created local
            // service keeps whatever request format it already holds.
            if (!StringUtils.isEmpty(serverOAuthV2WS.getAuthCodeForTokenRequestFormat()))
                ws.setAuthCodeForTokenRequestFormat(serverOAuthV2WS.getAuthCodeForTokenRequestFormat());
            return ws;
        } else if (serverWS instanceof IFMEOAuthV1Service) {
            // The OAuth v1 branch copies only the consumer key and secret and the four endpoint
            // URLs after the common fields.
            IFMEOAuthV1Service serverOAuthV1WS = (IFMEOAuthV1Service) serverWS;

            IFMEOAuthV1WebService ws = (IFMEOAuthV1WebService) FMENamedConnectionEnv.getNamedConnectionEnv()
                    .getFMENamedConnectionManager()
                    .createWebService(FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_OAUTHV1);

            ws.setName(serverOAuthV1WS.getName());
            ws.setDescription(serverOAuthV1WS.getDescription());
            ws.setHelpURL(serverOAuthV1WS.getHelpURL());
            ws.setSourceWebServiceName(serverOAuthV1WS.getSourceWebServiceName());
            ws.setMarkdownDescription(serverOAuthV1WS.getMarkdownDescription());
            ws.setConnectionDescription(serverOAuthV1WS.getConnectionDescription());
            ws.setMarkdownConnectionDescription(serverOAuthV1WS.getMarkdownConnectionDescription());
            ws.setVerifySslCertDefault(serverOAuthV1WS.getVerifySslCertDefault());
            ws.setConsumerKey(serverOAuthV1WS.getConsumerKey());
            ws.setConsumerSecret(serverOAuthV1WS.getConsumerSecret());
            ws.setRequestTokenURL(serverOAuthV1WS.getRequestTokenURL());
            ws.setAccessTokenURL(serverOAuthV1WS.getAccessTokenURL());
            ws.setAuthorizationURL(serverOAuthV1WS.getAuthorizationURL());
            ws.setCallbackURL(serverOAuthV1WS.getCallbackURL());
            return ws;
        } else {
            // Any other server service kind is rejected with 929044 and the service name.
            throw new FMEWebServiceException(929044, serverWS.getName());
        }
    }

    /**
     * Converts a local web service to a java server web service.
     *
     * @param ws web service
     * @return Java Server web service.
     * @throws FMEWebServiceException Invalid Named Connection Type
     */
    public static COM.elrolix.fmeserver.api.namedconnection.IFMEWebService toWebService(IFMEWebService ws) throws FMEWebServiceException {
        // Null converts to null, matching the other direction.
        if (ws == null) {
            return null;
        }

        COM.elrolix.fmeserver.api.namedconnection.IFMEWebService serverWS;
        // Dispatch tests the concrete local classes while the casts use interfaces. Another
        // implementation of IFMEBasicService that is not FMEBasicService falls to the final else
        // and throws.
        if (ws instanceof FMEBasicService) {
            IFMEBasicService basicWS = (IFMEBasicService) ws;
            // Unlike the server-to-local direction, the derived and installed flags are passed to
            // the server constructor here.
            serverWS = new COM.elrolix.fmeserver.api.namedconnection.FMEBasicService(ws.getName(), ws.getDescription(), ws.getHelpURL(), ws.getSourceWebServiceName(),
                    ws.isDerivedWebService(), ws.isInstalledWebService(), ws.getMarkdownDescription(), ws.getConnectionDescription(),
                    ws.getMarkdownConnectionDescription(), ws.getVerifySslCertDefault(), toHTTPAuthMethod(basicWS.getAuthenticationMethod()));
        } else if (ws instanceof FMETokenService) {
            IFMETokenService tokenWS = (IFMETokenService) ws;
            FMEWSTypes.FME_TimeType expiryTimeType = tokenWS.getExpiryTimeType();
            FMETimeType serverExpiryTimeType;
            // Unlike the other direction, which skips an unknown expiry type, an expiry type
            // outside the three known ones stops the conversion with 929044.
            if (expiryTimeType == FMEWSTypes.FME_TimeType.FME_TIMEDATE) {
                serverExpiryTimeType = FMETimeType.TIMEDATE;
            } else if (expiryTimeType == FMEWSTypes.FME_TimeType.FME_TIMEDURATION) {
                serverExpiryTimeType = FMETimeType.TIMEDURATION;
            } else if (expiryTimeType == FMEWSTypes.FME_TimeType.FME_TIMESTAMP) {
                serverExpiryTimeType = FMETimeType.TIMESTAMP;
            } else {
                throw new FMEWebServiceException(929044, expiryTimeType.toString());
            }

            // A LinkedHashMap keeps the connection parameters in their original order, mapping
            // each key name to its GUI line.
            LinkedHashMap<String, String> keyVals = new LinkedHashMap<>();
            FMEGuiLineParser guiLineParser = new FMEGuiLineParser();
            List<IFMEParameter> parameters = new ArrayList<>();
            for (IFMEConnectionParameter p : tokenWS.getConnectionParameters()) {
                keyVals.put(p.getKeyName(), p.getGuiLine());
                // Each GUI line is parsed; if parsing yields nothing, the whole conversion throws
                // 930998 with the offending line, so one bad parameter rejects the service.
                Optional<FMEGuiLineParser.GuiLine> guiLineOptional = guiLineParser.parseGuiLine(p.getGuiLine());
                FMEGuiLineParser.GuiLine guiLineObj = guiLineOptional.orElseThrow(() -> new FMEWebServiceException(930998, p.getGuiLine()));
                // Description and auxiliary data are stored in parsable-text form and are decoded
                // here. The flag passed after auxData is the inverse of isIgnore, so an ignored
                // parameter gets false there.
                parameters.add(new FMEParameter(guiLineObj.name, guiLineObj.type, p.getDefaultValue(), FMEParsableTextUtil.FMEParsableTextDecode(guiLineObj.description),
                        guiLineObj.optionsType, FMEParsableTextUtil.FMEParsableTextDecode(guiLineObj.auxData), !guiLineObj.isIgnore, guiLineObj.isOptional));
            }

            // The argument after keyVals is always a fresh empty list in this conversion;
            // parameters carries the parsed parameter objects.
            serverWS = new COM.elrolix.fmeserver.api.namedconnection.FMETokenService(ws.getName(), ws.getDescription(), ws.getHelpURL(), ws.getSourceWebServiceName(),
                    ws.isDerivedWebService(), ws.isInstalledWebService(), ws.getMarkdownDescription(), ws.getConnectionDescription(),
                    ws.getMarkdownConnectionDescription(), ws.getVerifySslCertDefault(), tokenWS.getAccessTokenURL(), keyVals, new ArrayList<>(),
                    tokenWS.getAccessTokenRequestFormat(), tokenWS.getAccessTokenResponseFormat(), tokenWS.getExpiryTimeResponseFormat(),
                    tokenWS.getAuthorizationHeaderFormat(), serverExpiryTimeType, tokenWS.getExpiryTimeFormat(), parameters, tokenWS.getAccessTokenHeaders(),
                    tokenWS.supportHeaderAuthorization(), tokenWS.supportQueryStringAuthorization(), tokenWS.getApiTokenItemName());
        } else if (ws instanceof FMEOAuthV2WebService) {
            // Argument order must follow the FMEOAuthV2Service constructor exactly, since several
            // neighbouring arguments are plain strings and a swap would not fail to compile.
            IFMEOAuthV2WebService oauthV2WS = (IFMEOAuthV2WebService) ws;
            serverWS = new FMEOAuthV2Service(ws.getName(), ws.getDescription(), ws.getHelpURL(), ws.getSourceWebServiceName(),
                    ws.isDerivedWebService(), ws.isInstalledWebService(), ws.getMarkdownDescription(), ws.getConnectionDescription(),
                    ws.getMarkdownConnectionDescription(), ws.getVerifySslCertDefault(), oauthV2WS.getClientID(), oauthV2WS.getClientSecret(),
                    oauthV2WS.getAuthorizationURL(), oauthV2WS.getAuthCodeForTokenURL(), oauthV2WS.getTokenRefreshURL(),
                    oauthV2WS.getTokenRefreshRequestFormat(), oauthV2WS.getRedirectURI(), oauthV2WS.supportHeaderAuthorization(),
                    oauthV2WS.supportQueryStringAuthorization(), oauthV2WS.clientSecretRequired(), oauthV2WS.getApiTokenItemName(),
                    oauthV2WS.getUserAgent(), oauthV2WS.getAuthCodeForTokenHeaders(), oauthV2WS.getTokenRefreshHeaders(),
                    oauthV2WS.getPriorClientIDs(), oauthV2WS.getPriorClientSecrets(), oauthV2WS.getPriorClientStates(),
                    oauthV2WS.getPKCECodeChallengeMethod(), oauthV2WS.getPKCECodeVerifierLength(), oauthV2WS.getAuthCodeForTokenRequestFormat());
        } else if (ws instanceof FMEOAuthV1WebService) {
            IFMEOAuthV1WebService oauthV1WS = (IFMEOAuthV1WebService) ws;
            // Unlike the other service constructors, this one takes a leading null argument before
            // the name.
            serverWS = new FMEOAuthV1Service(null, ws.getName(), ws.getDescription(), ws.getHelpURL(), ws.getSourceWebServiceName(),
                    ws.isDerivedWebService(), ws.isInstalledWebService(), ws.getMarkdownDescription(), ws.getConnectionDescription(),
                    ws.getMarkdownConnectionDescription(), ws.getVerifySslCertDefault(), oauthV1WS.getConsumerKey(), oauthV1WS.getConsumerSecret(),
                    oauthV1WS.getRequestTokenURL(), oauthV1WS.getAccessTokenURL(), oauthV1WS.getAuthorizationURL(), oauthV1WS.getCallbackURL());
        } else {
            throw new FMEWebServiceException(929044, ws.getName());
        }
        return serverWS;
    }

    /**
     * Convert to web service type.
     *
     * @param wsType web service type.
     * @return web service type
     * @throws FMEWebServiceException unknown web service type
     */
    public static FMEWSTypes.FME_WebServiceType toWebServiceType(FMEWebServiceType wsType) throws FMEWebServiceException {
        // Only DERIVED, NORMAL and SYSTEM are mapped; any other value throws 929044 with its text.
        if (wsType == FMEWebServiceType.DERIVED) {
            return FMEWSTypes.FME_WebServiceType.FME_WS_TYPE_DERIVED;
        } else if (wsType == FMEWebServiceType.NORMAL) {
            return FMEWSTypes.FME_WebServiceType.FME_WS_TYPE_NORMAL;
        } else if (wsType == FMEWebServiceType.SYSTEM) {
            return FMEWSTypes.FME_WebServiceType.FME_WS_TYPE_SYSTEM;
        } else {
            throw new FMEWebServiceException(929044, wsType.toString());
        }
    }

    /**
     * Converts a local named connection to a java server named connection.
     *
     * @param fmeNamedConnection FME Named Connection
     * @return Java Server FME Named Connection, or null if it cannot be converted.
     */
    public static COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection toNamedConnection(IFMENamedConnection fmeNamedConnection) {
        // Stays null when no branch matches, including for a null input, since instanceof is false
        // for null.
        COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection conn = null;

        try {
            // Database connections carry a generic name/value map and a family name, and their
            // constructor has no leading null argument, unlike the other four kinds.
            if (fmeNamedConnection instanceof IFMEDatabaseConnection) {
                IFMEDatabaseConnection searchedNC = (IFMEDatabaseConnection) fmeNamedConnection;
                conn = new COM.elrolix.fmeserver.api.namedconnection.FMEDatabaseConnection(searchedNC.getId(), searchedNC.getOwnerName(), searchedNC.getName(),
                        searchedNC.getFamilyName(), searchedNC.getNameValues());
            } else if (fmeNamedConnection instanceof IFMEBasicConnection) {
                IFMEBasicConnection searchedNC = (IFMEBasicConnection) fmeNamedConnection;
                // The auth-method mapping here can throw 929044; that exception is swallowed
                // below, so the result is simply null.
                conn = new COM.elrolix.fmeserver.api.namedconnection.FMEBasicConnection(null, searchedNC.getId(), searchedNC.getOwnerName(), searchedNC.getName(),
                        searchedNC.getServiceName(), searchedNC.getUserName(), searchedNC.getPassword(),
                        toHTTPAuthMethod(searchedNC.getAuthenticationMethod()));
            } else if (fmeNamedConnection instanceof IFMETokenConnection) {
                IFMETokenConnection searchedNC = (IFMETokenConnection) fmeNamedConnection;
                conn = new COM.elrolix.fmeserver.api.namedconnection.FMETokenConnection(null, searchedNC.getId(), searchedNC.getOwnerName(), searchedNC.getName(),
                        searchedNC.getServiceName(), searchedNC.getKeyValues(), searchedNC.getAccessToken(), searchedNC.getExpiryTime());
            } else if (fmeNamedConnection instanceof IFMEOAuthV2Connection) {
                IFMEOAuthV2Connection searchedNC = (IFMEOAuthV2Connection) fmeNamedConnection;
                conn = new COM.elrolix.fmeserver.api.namedconnection.FMEOAuthV2Connection(null, searchedNC.getId(), searchedNC.getOwnerName(), searchedNC.getName(),
                        searchedNC.getServiceName(), searchedNC.getAccessToken(), searchedNC.getRefreshToken(), searchedNC.getExpiryTime(),
                        searchedNC.getNonce(), searchedNC.getCodeVerifier(), searchedNC.getKeyValues());
            } else if (fmeNamedConnection instanceof IFMEOAuthV1Connection) {
                IFMEOAuthV1Connection searchedNC = (IFMEOAuthV1Connection) fmeNamedConnection;
                conn = new COM.elrolix.fmeserver.api.namedconnection.FMEOAuthV1Connection(null, searchedNC.getId(), searchedNC.getOwnerName(), searchedNC.getName(),
                        searchedNC.getServiceName(), searchedNC.getAccessToken(), searchedNC.getAccessTokenSecret());
            }
        } catch (Exception ignored) {
        }
        // Every exception is swallowed, so null can mean a null input, an unrecognised connection
        // kind or a failed conversion; callers cannot tell these apart.
        return conn;
    }

    /**
     * Clean up the FME server URI
     *
     * @param uriStr a URI
     * @return clean FME Server URI
     */
    public static String cleanupFMEServerURI(String uriStr) {
        // Null and whitespace-only input both yield an empty string.
        if(uriStr == null)
            return "";

        String retVal = uriStr.trim();
        if(retVal.isEmpty())
            return "";

        Pattern p = Pattern.compile("(https?://)?([^/]+)", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(retVal);
        // find takes the first match. Input made only of slashes has no match and is returned
        // trimmed but otherwise unchanged.
        if (m.find()) {
            String scheme = m.group(1);
            String authority = m.group(2);
            // With no scheme present, plain http is assumed, never https.
            if (scheme == null || scheme.isEmpty())
                scheme = "http://";

            retVal  = scheme + authority;
        }
        return retVal;
    }
}
