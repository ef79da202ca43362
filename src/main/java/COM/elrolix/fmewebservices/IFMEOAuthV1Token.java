/*
 * Read-only pair of an OAuth 1.0 token and its secret.
 */
package COM.elrolix.fmewebservices;

public interface IFMEOAuthV1Token {
    String getToken();
    String getSecret();
}
