/*
 * Extends IFMEWebService with a getter and setter for the HTTP authentication method.
 */
package COM.elrolix.fmewebservices;

/**
 * A web service whose connections log in with a user name and password.
 */
public interface IFMEBasicService extends IFMEWebService
{
    public FMEWSTypes.FMEHTTPAuthMethod getAuthenticationMethod();
    public void setAuthenticationMethod(FMEWSTypes.FMEHTTPAuthMethod authMethod);
}
