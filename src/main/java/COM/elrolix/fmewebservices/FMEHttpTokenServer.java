/*
 * Gets an access token for a server connection and caches it with its expiry date. getAccessToken
 * returns the cached token unless it is missing or within twelve hours of expiring. In that case
 * it posts the connection's user name and password as a form to the token endpoint under the
 * connection's URI, using the named connection environment's proxy settings. It then reads the
 * token and its expiry from the JSON reply. A failed request clears the cached expiry and throws
 * an FMEWebServiceException.
 */
package COM.elrolix.fmewebservices;

import COM.elrolix.utility.ds.FormattedDate;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FMEHttpTokenServer {

    private final FMEHttpServerConnectionInfo connectionInfo;
    private final String scheme;
    private final String baseUri;
    private final String fragment = null;
    // A token closer than this to its expiry is treated as expired
    private static final long expiryFudgeFactorSeconds = 12L * 3600L; // 12 hours
    private Date cachedTokenExpirationDate = null;
    private String cachedToken = null;


    public FMEHttpTokenServer(FMEHttpServerConnectionInfo connectionInfo) {
        this.connectionInfo = connectionInfo;
        String uri = connectionInfo.getUri();
        int schemeSepIdx = uri.indexOf(":");
        scheme = uri.substring(0, schemeSepIdx);
        baseUri = uri.substring(schemeSepIdx + 1);
    }

    public String getAccessToken()  throws FMEWebServiceException {
        if (tokenExpired()) {
            return generateAccessToken();
        }
        return cachedToken;
    }

    private boolean tokenExpired() {
        if (cachedTokenExpirationDate == null || cachedToken == null)
            return true;
        long expirationDateMilliseconds = cachedTokenExpirationDate.getTime();
        Date currentDate = new Date();
        long currentDateMilliseconds = currentDate.getTime();
        // Integer division truncates to whole seconds. With 13 hours left (46800 s ≥ 43200) the
        // token is kept, and with 11 hours left it is renewed. A past expiry gives a negative
        // value, which also counts as expired.
        long secondsToExpiry = (expirationDateMilliseconds - currentDateMilliseconds) / 1000;
        return secondsToExpiry < expiryFudgeFactorSeconds;
    }

    private String generateAccessToken() throws FMEWebServiceException{
        URI uri = buildURI((baseUri + "/fmetoken/generate.json?"));
        Map<String, String> header = new HashMap<>();
        header.put("Accept", "application/json");
        header.put("Content-Type","application/x-www-form-urlencoded");

        // Each credential is URL-encoded so that characters such as '&' or '=' cannot split the
        // form fields. The request asks for a token that lasts two days.
        String postData = "user=" + encodeFormValue(connectionInfo.getUserName())
                + "&password=" + encodeFormValue(connectionInfo.getPassword())
                + "&timeunit=day&expiration=2&update=true";

        FMEHttpResponse response = FMEServerHttpUtils.post(uri.toString(), header, postData,
                FMENamedConnectionEnv.getNamedConnectionEnv().getProxyConfig());

        if(response.success()){
            JSONObject jsonResponse = new JSONObject(response.getResponse());
            JSONObject json = jsonResponse.getJSONObject("serviceResponse");
            cachedToken = json.getString("token");
            String expirationDateStr = json.getString("expirationDate");
            cachedTokenExpirationDate = FormattedDate.toDate(expirationDateStr);
            return cachedToken;
        }
        // With the expiry cleared, tokenExpired returns true, so the next getAccessToken call
        // tries again instead of returning the old cachedToken.
        cachedTokenExpirationDate = null;
        throw new FMEWebServiceException(929037,
                String.valueOf(response.getHttpStatus()), response.getHttpReason());
    }

    // Encodes a value for an application/x-www-form-urlencoded body
    private static String encodeFormValue(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }


    private URI buildURI(String ssp) throws FMEWebServiceException
    {
        try {
            // The three-argument URI constructor quotes illegal characters in the scheme-specific
            // part. Because ssp starts with "//", the host and port are parsed as the authority.
            return new URI(scheme, ssp, fragment);
        } catch (URISyntaxException e) {
            throw new FMEWebServiceException(e);
        }
    }

}
