/*
 * Abstract base for the database and web service definitions that holds the service name for both.
 * Subclasses supply getServiceType, and the copy constructor lets a subclass take the name from
 * another service.
 */
package COM.elrolix.fmewebservices;

/**
 * Common base of the database and web service definitions: keeps the service name.
 */
abstract class FMENamedConnectionService implements IFMENamedConnectionService {

    FMENamedConnectionService() {}

    // Copy constructor
    FMENamedConnectionService(FMENamedConnectionService service)
    {
        this.name_ = service.getName();
    }

    /**
     * The type of connection this service is for.
     */
    public abstract FMEWSTypes.FME_NameConnectionType getServiceType();

    @Override
    public String getName()
    {
        return this.name_;
    }

    @Override
    public void setName(String name)
    {
        this.name_ = name;
    }

    /**
     * Starts as "", so getName gives "" rather than null until setName is called.
     */
    private String name_ = "";
}
