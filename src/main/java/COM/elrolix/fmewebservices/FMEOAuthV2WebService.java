/*
 * Holds the settings of an OAuth 2 web service connection: client credentials, the authorization
 * and token endpoints, request body formats and extra headers for the code exchange and refresh
 * requests, PKCE settings, and lists of prior client IDs, secrets and states. Client secrets are
 * kept as set in memory, while the getters without "Plaintext" in their names encrypt them with
 * the named connection environment's key for owner null. The matching setters try to decrypt what
 * they receive and keep the input unchanged when decryption throws. isComplete tells whether the
 * fields a connection needs are filled.
 */
package COM.elrolix.fmewebservices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FMEOAuthV2WebService extends FMEWebService implements IFMEOAuthV2WebService {
	public FMEOAuthV2WebService() {
		super();
		supportQueryStringAuth_ = false;
		supportHdrStringAuth_ = false;
	}

	/**
	 * The prior ID and prior state lists are shared with os, not copied, because their getters
	 * return the fields themselves. Secrets are copied in their plaintext form.
	 */
	public FMEOAuthV2WebService(FMEOAuthV2WebService os) {
		super(os);
		this.clientId_ = os.getClientID();
		// The plaintext getter is read so the copy takes the secret without going through the
		// encrypt and decrypt steps of getClientSecret and setClientSecret.
		this.clientSecret_ = os.getPlaintextClientSecret();
		this.redirectURI_ = os.getRedirectURI();
		this.authorizationURL_ = os.getAuthorizationURL();
		this.userAgent_ = os.getUserAgent();
		this.tokenRefreshURL_ = os.getTokenRefreshURL();
		this.tokenRefreshRequestFormat_ = os.getTokenRefreshRequestFormat();
		this.authCodeForTokenURL_ = os.getAuthCodeForTokenURL();
		this.clientSecretRequired_ = os.clientSecretRequired();
		supportQueryStringAuth_ = os.supportQueryStringAuthorization();
		supportHdrStringAuth_ = os.supportHeaderAuthorization();
		apiItemName_ = os.getApiTokenItemName();
		priorClientIDs_ = os.getPriorClientIDs();
		// Only the secret list is wrapped in a new ArrayList, so appending to the source's
		// plaintext list afterwards does not change this copy.
		priorClientSecrets_ = new ArrayList<String>(os.getPlaintextPriorClientSecrets());
		priorClientStates_ = os.getPriorClientStates();
		pkceCodeChallengeMethod_ = os.getPKCECodeChallengeMethod();
		pkceCodeVerifierLength_ = os.getPKCECodeVerifierLength();
		authCodeForTokenRequestFormat_ = os.getAuthCodeForTokenRequestFormat();
		// putAll fills this object's own header maps, so the copy never shares a map with os.
		authCodeForTokenHeaders_.putAll(os.getAuthCodeForTokenHeaders());
		tokenRefreshHeaders_.putAll(os.getTokenRefreshHeaders());
		// Reads the other instance's private list directly; the list is new but the parameter
		// objects in it are shared.
		keyDefinitions_.addAll(os.keyDefinitions_);
	}

	@Override
	public FMEWSTypes.FME_NameConnectionType getServiceType() {
		return FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_OAUTH;
	}

	@Override
	public List<IFMEConnectionParameter> getConnectionParameters() {
		// Builds a new empty list on each call and does not return the entries added by
		// addConnectionParameter.
		return new ArrayList<IFMEConnectionParameter>();
	}

	@Override
	public String getClientID() {
		return clientId_;
	}

	@Override
	public void setClientID(String clientID) {
		clientId_ = clientID;
	}

	public String getClientSecretDecoded() throws FMEWebServiceException {
		// Unlike getClientSecret, any failure here reaches the caller as FMEWebServiceException
		// instead of being swallowed.
		return FMENamedConnectionUtils.AESdecryptData(clientSecret_,
				FMENamedConnectionEnv.getNamedConnectionEnv().getKeyForOwner(null));
	}

	@Override
	public String getClientSecret() {
		// Starts from the stored value, so if encryption throws, the caller gets that value
		// unencrypted.
		String secret = clientSecret_;

		try {
			secret = FMENamedConnectionUtils.AESencryptData(clientSecret_,
					FMENamedConnectionEnv.getNamedConnectionEnv().getKeyForOwner(null));
		} catch (Exception e) {
		}

		return secret;
	}

	@Override
	public String getPlaintextClientSecret() {
		return clientSecret_;
	}

	@Override
	public void setClientSecret(String clientSecret) {
		// Assigned before decrypting so that, if decryption throws, the field keeps the argument
		// exactly as given.
		clientSecret_ = clientSecret;

		try {
			clientSecret_ = FMENamedConnectionUtils.AESdecryptData(clientSecret_,
					FMENamedConnectionEnv.getNamedConnectionEnv().getKeyForOwner(null));
		} catch (Exception e) {
		}

	}

	@Override
	public List<String> getPriorClientIDs() {
		return priorClientIDs_;
	}

	@Override
	public void setPriorClientIDs(List<String> ids) {
		priorClientIDs_ = ids;
	}

	@Override
	public List<String> getPriorClientSecrets() {
		// All or nothing: entries are encrypted into a new list, and one failure discards the
		// partial result.
		final List<String> encryptedSecrets = new ArrayList<String>();

		final Iterator<String> secretsItr = priorClientSecrets_.iterator();
		try {
			while (secretsItr.hasNext()) {
				encryptedSecrets.add(FMENamedConnectionUtils.AESencryptData(secretsItr.next(),
						FMENamedConnectionEnv.getNamedConnectionEnv().getKeyForOwner(null)));
			}
		} catch (Exception ignore) {
			// On failure the live field is returned, not a copy. With three secrets where the
			// second fails, the caller gets the stored list holding all three as they are stored.
			return priorClientSecrets_;
		}
		return encryptedSecrets;
	}

	@Override
	public List<String> getPlaintextPriorClientSecrets() {
		return priorClientSecrets_;
	}

	/**
	 * Decrypted entries replace the current list. If any entry fails to decrypt, the field becomes
	 * the caller's list as given, and shares it.
	 */
	@Override
	public void setPriorClientSecrets(List<String> secrets) {
		final Iterator<String> secretsItr = secrets.iterator();
		// A fresh list is made before the loop, so earlier secrets are never kept, and an empty
		// argument leaves an empty list. A null argument throws at the line above, before the
		// field changes.
		priorClientSecrets_ = new ArrayList<String>();
		try {
			while (secretsItr.hasNext()) {
				priorClientSecrets_.add(FMENamedConnectionUtils.AESdecryptData(secretsItr.next(),
						FMENamedConnectionEnv.getNamedConnectionEnv().getKeyForOwner(null)));
			}
		} catch (Exception ignore) {
			priorClientSecrets_ = secrets;
		}
	}

	@Override
	public List<Integer> getPriorClientStates() {
		return priorClientStates_;
	}

	@Override
	public void setPriorClientStates(List<Integer> states) {
		priorClientStates_ = states;
	}

	@Override
	public String getAuthorizationURL() {
		return authorizationURL_;
	}

	@Override
	public void setAuthorizationURL(String authorizationURL) {
		authorizationURL_ = authorizationURL;
	}

	@Override
	public String getUserAgent() {
		return userAgent_;
	}

	@Override
	public void setUserAgent(String userAgent) {
		userAgent_ = userAgent;
	}

	@Override
	public String getTokenRefreshURL() {
		return tokenRefreshURL_;
	}

	@Override
	public void setTokenRefreshURL(String tokenRefreshURL) {
		tokenRefreshURL_ = tokenRefreshURL;
	}

	@Override
	public String getTokenRefreshRequestFormat() {
		return tokenRefreshRequestFormat_;
	}

	@Override
	public void setTokenRefreshRequestFormat(String accessTokenRequestFormat) {
		tokenRefreshRequestFormat_ = accessTokenRequestFormat;
	}

	@Override
	public void setAuthCodeForTokenURL(String authCodeForTokenURL) {
		authCodeForTokenURL_ = authCodeForTokenURL;
	}

	@Override
	public String getAuthCodeForTokenURL() {
		return authCodeForTokenURL_;
	}

	@Override
	public String getRedirectURI() {
		return redirectURI_;
	}

	@Override
	public void setRedirectURI(String redirectURI) {
		redirectURI_ = redirectURI;
	}

	@Override
	public boolean clientSecretRequired() {
		return clientSecretRequired_;
	}

	@Override
	public void setClientSecretRequired(boolean required) {
		clientSecretRequired_ = required;
	}

	@Override
	public boolean supportHeaderAuthorization() {
		return supportHdrStringAuth_;
	}

	@Override
	public void setSupportHeaderAuthorization(boolean supported) {
		supportHdrStringAuth_ = supported;
	}

	@Override
	public boolean supportQueryStringAuthorization() {
		return supportQueryStringAuth_;
	}

	@Override
	public void setSupportQueryStringAuthorization(boolean supported) {
		supportQueryStringAuth_ = supported;
	}

	@Override
	public boolean isComplete() {
		// Client ID, authorization URL and code-for-token URL are always checked. Redirect URI and
		// refresh URL are never checked.
		if (isParameterMissing(clientId_)) {
			return false;
		}

		// An empty secret counts as missing only when one is required. For example, with
		// clientSecretRequired_ false and an empty secret, this check passes.
		if (isParameterMissing(clientSecret_) && clientSecretRequired_) {
			return false;
		}
		if (isParameterMissing(authorizationURL_)) {
			return false;
		}
		if (isParameterMissing(authCodeForTokenURL_)) {
			return false;
		}

		return true;
	}

	@Override
	public void clearConnectionParameters() {
		// Empties the list that addConnectionParameter appends to, so it can be rebuilt from
		// scratch.
		keyDefinitions_.clear();
	}

	@Override
	public void addConnectionParameter(String guiLine, String defaultValue) {
		// Every call appends a new entry. A repeated guiLine is not merged, so it gives two
		// entries.
		final FMEConnectionParameter p = new FMEConnectionParameter();
		p.setGuiLine(guiLine);
		p.setDefaultValue(defaultValue);

		keyDefinitions_.add(p);
	}

	@Override
	public String getApiTokenItemName() {
		return apiItemName_;
	}

	@Override
	public void setApiTokenItemName(String keyName) {
		apiItemName_ = keyName;
	}

	@Override
	boolean hasPlaceHolderData() {
		// Only the client ID is compared to the placeholder. If setClientID stored null, this call
		// throws NullPointerException.
		return clientId_.equals(FMENamedConnectionUtils.kPlaceHolderString);
	}

	@Override
	public void setAuthCodeForTokenHeaders(Map<String, String> hdrs) {
		// Replaces the headers rather than merging them: clearing first drops keys missing from
		// hdrs. A null hdrs leaves the map empty, because putAll then throws.
		authCodeForTokenHeaders_.clear();
		authCodeForTokenHeaders_.putAll(hdrs);
	}

	@Override
	public Map<String, String> getAuthCodeForTokenHeaders() {
		// Returns a copy, so changes made by the caller do not reach the stored headers.
		// addAuthCodeHeader is the in-package way to add a single header.
		return new HashMap<String, String>(authCodeForTokenHeaders_);
	}

	void addAuthCodeHeader(String key, String val) {
		// Adds a header or overwrites one with the same key, leaving the other headers as they
		// are.
		authCodeForTokenHeaders_.put(key, val);
	}

	@Override
	public void setTokenRefreshHeaders(Map<String, String> hdrs) {
		tokenRefreshHeaders_.clear();
		tokenRefreshHeaders_.putAll(hdrs);
	}

	@Override
	public Map<String, String> getTokenRefreshHeaders() {
		// Returns a copy for the same reason as getAuthCodeForTokenHeaders.
		return new HashMap<String, String>(tokenRefreshHeaders_);
	}

	@Override
	public void setPKCECodeChallengeMethod(String pkceCodeChallengeMethod) {
		pkceCodeChallengeMethod_ = pkceCodeChallengeMethod;
	}

	@Override
	public String getPKCECodeChallengeMethod() {
		return pkceCodeChallengeMethod_;
	}

	@Override
	public void setPKCECodeVerifierLength(int pkceCodeVerifierLength) {
		pkceCodeVerifierLength_ = pkceCodeVerifierLength;
	}

	@Override
	public int getPKCECodeVerifierLength() {
		return pkceCodeVerifierLength_;
	}

	void addTokenRefreshHeader(String key, String val) {
		// Adds or overwrites a single refresh header without clearing the others.
		tokenRefreshHeaders_.put(key, val);
	}

	@Override
	public String getAuthCodeForTokenRequestFormat() {
		return authCodeForTokenRequestFormat_;
	}

	@Override
	public void setAuthCodeForTokenRequestFormat(String authCodeForTokenRequestFormat) {
		authCodeForTokenRequestFormat_ = authCodeForTokenRequestFormat;
	}

	/**
	 * String settings start as "" rather than null, so isComplete reports them as missing through
	 * isParameterMissing and hasPlaceHolderData can call equals on the client ID.
	 */
	private String clientId_ = "";
	private String clientSecret_ = "";
	private String redirectURI_ = "";
	private String authorizationURL_ = "";
	private String userAgent_ = "";
	private String authCodeForTokenURL_ = "";
	private String tokenRefreshURL_ = "";
	private String tokenRefreshRequestFormat_ = "";
	private String apiItemName_ = "";

	/**
	 * A secret is required by default, which makes isComplete fail on an empty secret until this
	 * is set to false.
	 */
	private boolean clientSecretRequired_ = true;
	private boolean supportQueryStringAuth_ = false;
	private boolean supportHdrStringAuth_ = false;

	private Map<String, String> authCodeForTokenHeaders_ = new HashMap<String, String>();
	private Map<String, String> tokenRefreshHeaders_ = new HashMap<String, String>();
	/**
	 * Prior IDs and states are stored by reference by their setters. Prior secrets are stored
	 * decrypted when decryption succeeds.
	 */
	private List<String> priorClientIDs_ = new ArrayList<String>();
	private List<String> priorClientSecrets_ = new ArrayList<String>();
	private List<Integer> priorClientStates_ = new ArrayList<Integer>();
	private List<IFMEConnectionParameter> keyDefinitions_ = new ArrayList<IFMEConnectionParameter>();
	/**
	 * Empty and 0 unless set.
	 */
	private String pkceCodeChallengeMethod_ = "";
	private int pkceCodeVerifierLength_;
	/**
	 * Default code exchange body, a form encoded template with bracketed placeholders. Nothing in
	 * this class fills them in.
	 */
	private String authCodeForTokenRequestFormat_ = "code=[CODE]&client_id=[CLIENT_ID]&client_secret=[CLIENT_SECRET]&"
			+ "redirect_uri=[REDIRECT_URI]&grant_type=authorization_code";
}
