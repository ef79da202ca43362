/*
 * Holds the OAuth 1.0 consumer credentials and endpoint URLs of a named connection, and runs the
 * request-token and access-token steps. Each step builds a signed FMEOAuthV1Request, posts it
 * through FMEServerHttpUtils with the environment's proxy settings, and parses the form-encoded
 * reply into an FMEOAuthV1Token. The consumer secret is held in plaintext in memory.
 * setConsumerSecret tries to decrypt what it is given, and getConsumerSecret encrypts on the way
 * out with the environment's key for a null owner.
 */
package COM.elrolix.fmewebservices;

import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessor;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link IFMEOAuthV1WebService}.
 *
 */
public class FMEOAuthV1WebService extends FMEWebService implements IFMEOAuthV1WebService
{
    private String consumer_key_                   = "";     // unique consumer id for return users
    /**
     * Holds plaintext when decryption in setConsumerSecret succeeded, otherwise the value exactly
     * as it was passed in.
     */
    private String consumer_secret_                = "";     // secret associated with client_id
    private String request_token_url_               = "";     // URL to call to initiate the oauth authorization process
    private String authentication_url_              = "";     // URL to call to authenticate
    private String access_token_url_                = "";     // Once authenticated, the URL to acquire the authorization key
    private String callback_url_                    = "";     // Url to call back to once authorization has been completed
    
    /** Constructor */
    public FMEOAuthV1WebService()
    {
        // pass
    }
    
    /** Copy constructor */
    public FMEOAuthV1WebService( FMEOAuthV1WebService os )
    {
        // Base-class state is copied by super; the fields here are strings, so sharing them
        // between copies is harmless.
        super( os );
        consumer_key_ = os.consumer_key_;
        consumer_secret_ = os.consumer_secret_;
        request_token_url_ = os.request_token_url_;
        access_token_url_ = os.access_token_url_;
        authentication_url_ = os.authentication_url_;
        callback_url_ = os.callback_url_;
    }

    /** {@inheritDoc} */
    @Override
    boolean hasPlaceHolderData()
    {
        // Compares the stored secret itself, so a placeholder secret is detected whatever the
        // other fields hold.
        return consumer_secret_.equals(FMENamedConnectionUtils.kPlaceHolderString);
    }
    
    /** {@inheritDoc} */
    @Override
    public List<IFMEConnectionParameter> getConnectionParameters() {
        // A new empty list is returned on each call.
        return new ArrayList<IFMEConnectionParameter>(); // OAuth has no database connection parameters
    }

    /** {@inheritDoc} */
    @Override
    public FMEWSTypes.FME_NameConnectionType getServiceType()
    {
        return FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_OAUTHV1;
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean isComplete()
    {
        // The service is complete only when all of these parameters are set.
        return !isParameterMissing(consumer_key_) && !isParameterMissing(consumer_secret_) &&
                !isParameterMissing(request_token_url_) && !isParameterMissing(access_token_url_) &&
                !isParameterMissing(authentication_url_);
    }
    
    /** {@inheritDoc} */
    @Override
    public String getConsumerKey()
    {
        return consumer_key_;
    }

    /** {@inheritDoc} */
    @Override
    public void setConsumerKey( String key )
    {
        consumer_key_ = key;
    }

    /** {@inheritDoc} */
    @Override
    public String getConsumerSecret()
    {
        try 
        {
            IFMEEncryptionKeyAccessor key = FMENamedConnectionEnv.getNamedConnectionEnv().getKeyForOwner( null );
            // Any failure in getting the key or encrypting returns the stored secret unencrypted
            // instead of throwing.
            return FMENamedConnectionUtils.AESencryptData( consumer_secret_, key );
        }
        catch (Exception ignore) 
        {
            return consumer_secret_;
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public String getPlaintextConsumerSecret()
    {
        return consumer_secret_;
    }

    /**
     * Decrypts the stored consumer secret.
     *
     * @return decrypted consumer secret
     * @throws FMEWebServiceException the secret could not be decrypted
     */
    public String getConsumerSecretDecoded() throws FMEWebServiceException
    {
        IFMEEncryptionKeyAccessor key = FMENamedConnectionEnv.getNamedConnectionEnv().getKeyForOwner( null );
        // Unlike getConsumerSecret, a decryption failure propagates to the caller.
        return FMENamedConnectionUtils.AESdecryptData( consumer_secret_, key );
    }

    /** {@inheritDoc} */
    @Override
    public void setConsumerSecret( String secret )
    {
        // Assigned before decrypting, so if decryption throws, the value stays as given. This
        // accepts both encrypted and plaintext input.
        consumer_secret_ = secret;
        try 
        {
            IFMEEncryptionKeyAccessor key = FMENamedConnectionEnv.getNamedConnectionEnv().getKeyForOwner( null );
            consumer_secret_ = FMENamedConnectionUtils.AESdecryptData( consumer_secret_, key );
        }
        catch (Exception ignore) 
        {
        }
    }

    /** {@inheritDoc} */
    @Override
    public String getRequestTokenURL()
    {
        return request_token_url_;
    }

    /** {@inheritDoc} */
    @Override
    public void setRequestTokenURL( String url )
    {
        request_token_url_ = url;
    }
    
    /** {@inheritDoc} */
    @Override
    public String getAccessTokenURL()
    {
        return access_token_url_;
    }

    /** {@inheritDoc} */
    @Override
    public void setAccessTokenURL( String url )
    {
        access_token_url_ = url;
    }
    
    /** {@inheritDoc} */
    @Override
    public String getAuthorizationURL() 
    {
        return authentication_url_;
    }

    /** {@inheritDoc} */
    @Override
    public void setAuthorizationURL( String url )
    {
        authentication_url_ = url;
    }

    /** {@inheritDoc} */
    @Override
    public String getCallbackURL()
    {
        return callback_url_;
    }

    /** {@inheritDoc} */
    @Override
    public void setCallbackURL( String url )
    {
        callback_url_ = url;
    }
    
    /** {@inheritDoc} */
    @Override
    public IFMEOAuthV1Token getRequestToken() throws FMEWebServiceException 
    {
        // With the two-argument constructor, no oauth_token is set and the token secret used in
        // the signing key stays "".
        FMEOAuthV1Request oauth_request = new FMEOAuthV1Request(consumer_key_, consumer_secret_);
        
        oauth_request.setURL(request_token_url_);
        oauth_request.setHttpMethod("POST");
        // As a header parameter, the callback is covered by the signature and sent inside the
        // Authorization header.
        oauth_request.setHeaderParameter("oauth_callback", callback_url_);
        
        Map<String,String> headers = new HashMap<>();
        headers.put("Accept", "*/*");
        // getAuthorizationHeader has to come after every parameter is set, because the signature
        // covers all URL, header and body parameters.
        headers.put("Authorization", oauth_request.getAuthorizationHeader());
        
        // The request-token call posts an empty body.
        FMEHttpResponse response = FMEServerHttpUtils.post(oauth_request.getUrl(), headers, "", FMENamedConnectionEnv.getNamedConnectionEnv().getProxyConfig());

        // Only status 200 counts as success. A 200 reply missing either token field throws the
        // same error, but without logging the body.
        if(response.getHttpStatus() == HttpURLConnection.HTTP_OK)
        {
            Map<String, String> response_params = splitFormEncodedString(response.getResponse());
            String token = response_params.get("oauth_token");
            String secret = response_params.get("oauth_token_secret");
            if(token != null && secret != null)
            {
                return new FMEOAuthV1Token(token, secret);
            }
            
            throw new FMEWebServiceException(930964, getName());
        }
        
        FMENamedConnectionEnv.getNamedConnectionEnv().logWarn(929043, response.getResponse());
        throw new FMEWebServiceException(930964, getName());
    }

    /** {@inheritDoc} */
    @Override
    public IFMEOAuthV1Token getAccessToken(String request_token, String request_secret, String verifier) throws FMEWebServiceException 
    {
        // The request token and secret from getRequestToken sign this call; the secret becomes the
        // second half of the signing key.
        FMEOAuthV1Request oauth_request = new FMEOAuthV1Request(consumer_key_, consumer_secret_, request_token, request_secret);
        
        oauth_request.setURL(access_token_url_);
        oauth_request.setHttpMethod("POST");
        // As a body parameter, the verifier is both signed and sent in the form body, matching the
        // Content-Type set below.
        oauth_request.setBodyParameter("oauth_verifier", verifier);
        
        Map<String,String> headers = new HashMap<>();
        headers.put("Accept", "*/*");
        headers.put("Authorization",oauth_request.getAuthorizationHeader());
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        
        FMEHttpResponse response = FMEServerHttpUtils.post(oauth_request.getUrl(), headers, oauth_request.getUploadBody(), FMENamedConnectionEnv.getNamedConnectionEnv().getProxyConfig());
        
        if(response.getHttpStatus() == HttpURLConnection.HTTP_OK)
        {
            Map<String, String> response_params = splitFormEncodedString(response.getResponse());
            String access_token = response_params.get("oauth_token");
            String access_secret = response_params.get("oauth_token_secret");
            if ((access_token != null ) && (access_secret != null ))
                return new FMEOAuthV1Token(access_token, access_secret);
            else 
                throw new FMEWebServiceException(930966, getName());
        }
        FMENamedConnectionEnv.getNamedConnectionEnv().logWarn(929043, response.getResponse());
        throw new FMEWebServiceException(930966, getName());
    }
    
    /**
     * Splits a reply such as "oauth_token=abc&oauth_token_secret=xyz" into a map. Values are kept
     * as received, without URL decoding. A piece with no '=', or with an empty value such as "a=",
     * is dropped, and only the text between the first and second '=' becomes the value. A repeated
     * key keeps its last value.
     */
    private static Map<String, String> splitFormEncodedString(String body)
    {
        String[] parts = body.split("&");
        HashMap<String,String> kv_map = new HashMap<>();
        
        for(String key_and_value : parts)
        {
            String[] tokens = key_and_value.split("=");
            if(tokens.length >= 2)
            {
                kv_map.put(tokens[0], tokens[1]);
            }
        }
        
        return kv_map;
    }
}
