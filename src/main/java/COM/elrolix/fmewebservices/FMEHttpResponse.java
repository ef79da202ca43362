/*
 * Holds the body, status code and reason phrase of one HTTP response and classifies the status.
 */
package COM.elrolix.fmewebservices;

import java.net.HttpURLConnection;

/**
 * Captures the details of the response from an HTTP request.
 */
public class FMEHttpResponse {

    public FMEHttpResponse(String response, int httpStatus, String httpReason) {
        this.response = response;
        this.httpStatus = httpStatus;
        this.httpReason = httpReason;
    }

    public String getResponse() {
        return response;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public String getHttpReason() {
        return httpReason;
    }

    public boolean success() {
        // True for 200 through 299, since HTTP_MULT_CHOICE is 300.
        return httpStatus >= HttpURLConnection.HTTP_OK && httpStatus < HttpURLConnection.HTTP_MULT_CHOICE;
    }

    public boolean redirect() {
        // True for 301, 302, 303, 307 and 308; 300 and 304 are not treated as redirects.
        return (httpStatus >= HttpURLConnection.HTTP_MOVED_PERM && httpStatus <= HttpURLConnection.HTTP_SEE_OTHER)
                || (httpStatus == 307) || (httpStatus == 308);
    }

    private final String response;
    private final int httpStatus;
    private final String httpReason;
}
