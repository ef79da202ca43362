/*
 * Named connection for a database family whose settings are passed as a map of string names to
 * string values; only the map accessors may throw FMEWebServiceException.
 */
package COM.elrolix.fmewebservices;

import java.util.Map;

public interface IFMEDatabaseConnection extends IFMENamedConnection {

    String getFamilyName();
    
    Map<String, String> getNameValues() throws FMEWebServiceException;           
    
    void setNameValues(Map<String, String> nameValues) throws FMEWebServiceException;
    
    void clearNameValues();       
   
}
