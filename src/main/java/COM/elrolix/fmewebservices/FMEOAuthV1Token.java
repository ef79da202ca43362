/*
 * Holds a fixed OAuth 1 token and secret; the only constructor overwrites the empty-string
 * initializers, so null arguments stay null.
 */
package COM.elrolix.fmewebservices;

/********************************************************************************
 * Class holding the oauth token values.
 ********************************************************************************/
class FMEOAuthV1Token implements IFMEOAuthV1Token
{
    private String token_ = "";
    private String secret_ = "";

    FMEOAuthV1Token(String token, String secret) 
    { 
        token_ = token; 
        secret_ = secret;
    }

    @Override
    public String getToken() { return token_; }

    @Override
    public String getSecret() { return secret_; }
}
