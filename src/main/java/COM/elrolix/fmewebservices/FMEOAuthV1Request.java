package COM.elrolix.fmewebservices;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

/**
 * This is an internal helper class to manage the requests required for OAuth V1 authentication.
 * It is used to build up the parameters and signature required for the various steps of the process.
 */
class FMEOAuthV1Request
{    
    private final static String kOAuth_consumer_key = "oauth_consumer_key";
    private final static String kOAuth_nonce = "oauth_nonce";
    private final static String kOAuth_signature = "oauth_signature";
    private final static String kOAuth_signature_method = "oauth_signature_method";
    private final static String kOAuth_timestamp = "oauth_timestamp";
    private final static String kOAuth_token = "oauth_token";
    private final static String kOAuth_version = "oauth_version";
    
    private final static String kOAuth_HMAC_SHA1 = "HMAC-SHA1";
    private final static String kOauth_1DOT0 = "1.0";
    private final static String kHMAC_SHA1_ALGORITHM = "HmacSHA1";
    
    final private String consumer_secret_;
    
    private String token_secret_ = "";
    
    private String protocol_ = "";
    private String hostname_ = "";
    private String path_ = "";
    private String http_method_ = ""; // GET, POST, etc
    
    // NB: TreeMap to keep parameters sorted for easy creation of signature base string
    private final TreeMap<String, String> header_parameters_ = new TreeMap<String, String>();
    /**
     * All three maps hold values that are already percent-encoded. When getAllParameters merges
     * them, a name present in more than one map keeps the value from the last merged: body over
     * header over URL.
     */
    private final TreeMap<String, String> url_parameters_ = new TreeMap<String, String>();
    private final TreeMap<String, String> body_parameters_ = new TreeMap<String, String>();
    
    /**
     * Constructor for an FMEOAuthV1Request.
     * 
     * @param consumer_key client key
     * @param consumer_secret client secret
     */
    public FMEOAuthV1Request(String consumer_key, String consumer_secret)
    {
        consumer_secret_ = consumer_secret;
        
        header_parameters_.put(kOAuth_consumer_key, consumer_key);
        header_parameters_.put(kOAuth_version, kOauth_1DOT0);
        header_parameters_.put(kOAuth_signature_method, kOAuth_HMAC_SHA1);
        // Nonce and timestamp are fixed at construction, so every header built from this object
        // carries the same pair. The timestamp is whole seconds, e.g. 12345678 ms gives "12345".
        header_parameters_.put(kOAuth_nonce, UUID.randomUUID().toString());
        // number of seconds since epoch:
        header_parameters_.put(kOAuth_timestamp, String.valueOf(System.currentTimeMillis()/1000));
    }
    
    /**
     * Constructor for an FMEOAuthV1Request
     * 
     * @param consumer_key client key
     * @param consumer_secret client secret
     * @param token access token
     * @param token_secret token secret
     */
    public FMEOAuthV1Request(String consumer_key, String consumer_secret, String token, String token_secret)
    {
        this(consumer_key, consumer_secret);
        
        // The token secret becomes the second half of the signing key in getSignature.
        token_secret_ = token_secret;
        header_parameters_.put(kOAuth_token, token);
    }

    /**
     * Specifies url for request.
     * 
     * @param url Request URL
     * @throws FMEWebServiceException url is malformed
     */
    public void setURL(String url) throws FMEWebServiceException
    {
        try 
        {
            // Use java.net.URL to simplify extracting components.
            URL url_object = new URL(url);
            
            // Host and scheme are lower-cased for the base string. A port other than the scheme's
            // default stays with the host; the parameters of the query become URL parameters, so
            // getUrl sends them and the signature covers them.
            hostname_ = url_object.getHost().toLowerCase();
            if (url_object.getPort() != -1 && url_object.getPort() != url_object.getDefaultPort()) {
                hostname_ += ":" + url_object.getPort();
            }
            path_ = url_object.getPath();
            protocol_ = url_object.getProtocol().toLowerCase();
            if (url_object.getQuery() != null) {
                for (String parameter : url_object.getQuery().split("&")) {
                    String[] name_value = parameter.split("=", 2);
                    setParameter(name_value[0], URLDecoder.decode(name_value.length > 1 ? name_value[1] : "", StandardCharsets.UTF_8), url_parameters_);
                }
            }
        } 
        catch (MalformedURLException mue) 
        {
            throw new FMEWebServiceException(mue, 930965, url);
        }
    }
    
    /** 
     * Specify http method for request. GET, POST, etc.
     * 
     * @param method method
     */
    public void setHttpMethod(String method) 
    {
        http_method_ = method.toUpperCase();
    }
    
    /**
     * Sets a parameter contained in the header. This includes the oAuth parameters.
     * 
     * @param name parameter name
     * @param value parameter value
     */
    public void setHeaderParameter(String name, String value)
    {
        setParameter(name, value, header_parameters_);
    }
    
    /**
     * Sets a parameter contained in the body. These parameter will be sent in an x-www-form-urlencoded body.
     * 
     * @param name parameter name
     * @param value parameter value
     */
    public void setBodyParameter(String name, String value)
    {
        setParameter(name, value, body_parameters_);
    }
    
    /**
     * Gets the URL for the request, which includes any parameters to be sent after the ? on a GET
     * request ( <url>?parameter1=value&parameter2=value ), for example.
     * 
     * @return URL for request
     */
    public String getUrl()
    {
        String url = protocol_ + "://" + hostname_ + path_;
        
        String params = getParametersString(url_parameters_);
        if(!params.isEmpty())
        {
            url += "?" + params;
        }

        return url;
    }
    
    /**
     * Gets the body for POST request.
     * 
     * @return body parameters
     */
    public String getUploadBody()
    {
        return getParametersString(body_parameters_);
    }
    
    /**
     * Get the authorization header required for oauth access.
     * 
     * @return parameter Authorization: header value.
     * @throws FMEWebServiceException an error occurred creating the header.
     */
    public String getAuthorizationHeader() throws FMEWebServiceException
    {
        // Authorization should be the last param we set, so add existing header params to compute signature
        setHeaderParameter(kOAuth_signature, getSignature());
        StringBuilder sb = new StringBuilder();
        sb.append("OAuth ");
        for (Map.Entry<String,String> kv : header_parameters_.entrySet())
        {
            sb.append(kv.getKey()).append("=\"").append(kv.getValue()).append("\",");
        }
        // This drops the trailing comma. The map is never empty, because the constructor always
        // adds the oauth_* fields.
        String header = sb.substring(0, sb.length()-1);

        // the signature is not kept in the header parameters
        header_parameters_.remove(kOAuth_signature);
        return header;
    }
    
    /**
     * Gets base string used for generating the OAuth authorization signature.
     * 
     * @return base string
     * @throws UnsupportedEncodingException
     */
    private String getSignatureBaseString() throws UnsupportedEncodingException
    {
        TreeMap<String, String> all_parameters = getAllParameters();
        String parameters_string = getParametersString(all_parameters);
        
        // In the following URL encoding the first time is just for the parameter portion of the string.
        // The second pass of URL encoding will be done for the whole base string.
        
        return http_method_ + "&" + protocol_ + "%3A%2F%2F" + 
            URLEncoder.encode(hostname_, StandardCharsets.UTF_8) + 
            URLEncoder.encode(path_, StandardCharsets.UTF_8) + "&" +
            URLEncoder.encode(parameters_string, StandardCharsets.UTF_8);
    }
    
    /**
     * Gets the OAuth signature.
     * 
     * @return OAuth signature.
     * @throws FMEWebServiceException an error occurred generating one of the parameters, or the key
     */
    private String getSignature() throws FMEWebServiceException
    {
        try
        {
            String base_string = getSignatureBaseString();

            // signing key is CLIENT_SECRET "&" with USER_SECRET, each encoded as parameter values are
            String key_string = (URLEncoder.encode(consumer_secret_, StandardCharsets.UTF_8) + "&"
                    + URLEncoder.encode(token_secret_, StandardCharsets.UTF_8)).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
            byte[] key_bytes = key_string.getBytes(StandardCharsets.UTF_8);
            SecretKeySpec signing_key = new SecretKeySpec(key_bytes, kHMAC_SHA1_ALGORITHM);

            Mac mac = Mac.getInstance(kHMAC_SHA1_ALGORITHM);
            mac.init(signing_key);
            
            byte[] raw = mac.doFinal(base_string.getBytes(StandardCharsets.UTF_8));

            // An HMAC-SHA1 digest is 20 bytes, giving 28 Base64 characters. setHeaderParameter
            // then percent-encodes any '+', '/' or '=' in it.
            return DatatypeConverter.printBase64Binary(raw); // base64 encode
        } 
        catch (UnsupportedEncodingException | NoSuchAlgorithmException | InvalidKeyException e) 
        {
            throw new FMEWebServiceException(e);
        }
    }
    
    /**
     * Gets all parameters on the URL, set in the headers, and set as body parameters.
     * 
     * @return all parameters
     */
    private TreeMap<String, String> getAllParameters() 
    {
        @SuppressWarnings("unchecked")
        TreeMap<String, String> all_params = (TreeMap<String, String>) url_parameters_.clone();
        all_params.putAll(header_parameters_);
        all_params.putAll(body_parameters_);

        return all_params;
    }
    
    /**
     * Sets a parameter in the provided list of parameters. The value is escaped.
     * 
     * @param name parameter name
     * @param value parameter value
     * @param parameters list of parameters
     */
    private static void setParameter(String name, String value, TreeMap<String, String> parameters)
    {
        // The value must not be null, because URLEncoder.encode throws NullPointerException on
        // null.
        String encoded = URLEncoder.encode(value, StandardCharsets.UTF_8);
        // Java's URL encoder encodes space as '+', leaves '*' and encodes '~', but percent-encoding
        // needs "%20", "%2A" and a plain '~'.
        encoded = encoded.replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        
        parameters.put(name, encoded);
    }
    
    /**
     * Places provided parameters into an escaped parameter string (parameter1=val1&parameter2=value2).
     * 
     * @param params parameters
     * @return parameter string
     */
    private static String getParametersString(final TreeMap<String, String> params) 
    {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet() )
        {
            sb.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
        }
        String str = sb.toString();
        // This strips the trailing '&'. An empty map gives "".
        if(str.length() > 2)
        {
            return str.substring(0, str.length() - 1);
        }
        
        return str;
    }
}
