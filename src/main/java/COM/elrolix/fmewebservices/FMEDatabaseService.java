package COM.elrolix.fmewebservices;

import java.util.List;

/**
 * This class represents a database service. Its connection parameters come from the
 * connection definition of the database format family with the service's name.
 */
public class FMEDatabaseService extends FMENamedConnectionService implements IFMEDatabaseService {

    /**
     * The installed flag is fixed at construction and is only reported through isInstalled.
     */
    public FMEDatabaseService(boolean installed) {
        installed_ = installed;
    }

    @Override
    public FMEWSTypes.FME_NameConnectionType getServiceType()
    {
    	return FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_DATABASE;
    }

    public boolean isInstalled() { return installed_; }

    @Override
	public List<IFMEConnectionParameter> getConnectionParameters() {
		// The service name is used as the format family name. The definitions are loaded on first
		// use, and an unknown family gives an empty list.
		return FMEDatabaseFileReader.getParametersForFamily(this.getName());
    }

    private final boolean installed_;
}
