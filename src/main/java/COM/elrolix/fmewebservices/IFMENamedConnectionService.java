/*
 * Describes a connection service by its name and the parameters its connections take.
 */
package COM.elrolix.fmewebservices;

import java.util.List;

public interface IFMENamedConnectionService {

	String getName();

	void setName(String name);

	List<IFMEConnectionParameter> getConnectionParameters();

	
}
