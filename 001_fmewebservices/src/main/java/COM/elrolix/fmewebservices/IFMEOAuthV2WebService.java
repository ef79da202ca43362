/*
 * Declares the settings an OAuth 2.0 web service exposes on top of IFMEWebService: client
 * credentials, the authorization, token-exchange and token-refresh endpoints, the redirect URI,
 * and whether the token goes in a header or in the query string. Each setting is a mutable
 * property with a paired getter and setter.
 */
package COM.elrolix.fmewebservices;

import java.util.Map;

/**
 * Public interface for OAuth 2.0 web services.
 */
public interface IFMEOAuthV2WebService extends IFMEWebService 
{
	public String getClientID();
	public void setClientID(String clientID);
	
	public String getClientSecret();
	public void setClientSecret(String clientSecret);
	
	public String getAuthorizationURL();
	public void setAuthorizationURL(String authorizationURL);
	
	public String getAuthCodeForTokenURL();
	public void setAuthCodeForTokenURL(String tokenRequestURL);
	
	public String getTokenRefreshURL();
	public void setTokenRefreshURL(String tokenRefreshURL);
	
	public String getTokenRefreshRequestFormat();
	public void setTokenRefreshRequestFormat(String tokenRefreshRequestFormat);
	
	public String getRedirectURI();
	public void setRedirectURI(String redirectURI);
	
	public boolean supportHeaderAuthorization();
	public void setSupportHeaderAuthorization(boolean enabled);

	public boolean supportQueryStringAuthorization();
	public void setSupportQueryStringAuthorization(boolean enabled);
	
	public String getApiTokenItemName();
	public void setApiTokenItemName(String apiTokenItemName);
	
	/**
	 * Parameters are added one key at a time and can only be removed all together through
	 * clearConnectionParameters.
	 */
	public void addConnectionParameter(String key, String value);
	public void clearConnectionParameters();
	
	public void setAuthCodeForTokenHeaders(Map<String, String> header);
	public Map<String, String> getAuthCodeForTokenHeaders();

	public void setTokenRefreshHeaders(Map<String, String> header);
	public Map<String, String> getTokenRefreshHeaders();
}
