/*
 * Base contract for named connections, covering type, id, name, owner and service name, plus
 * lookup of the service object. Only getService may throw FMEWebServiceException.
 */
package COM.elrolix.fmewebservices;

import COM.elrolix.fmewebservices.FMEWSTypes.FME_NameConnectionType;

public interface IFMENamedConnection {

	FME_NameConnectionType getConnectionType();
	
	String getId();
	void setId(String id);
	
	String getName();
    void setName(String name);
    
    String getOwnerName();
    void setOwnerName(String ownerName);
    
	String getServiceName();
	void setServiceName(String webServiceId);
	
	IFMENamedConnectionService getService() throws FMEWebServiceException;
	
}
