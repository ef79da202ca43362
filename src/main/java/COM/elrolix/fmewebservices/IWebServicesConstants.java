package COM.elrolix.fmewebservices;

/**
 * Constants for the Web Services.
 * <p>
 * Any constants common to all web services (Basic Authorization Service and Derived Services) should be placed here.
 * </p>
 */
public interface IWebServicesConstants
{   
    // Message numbers used by the web services.
    static final int kFMS_929026 = 929026;
    
    /**
     * Each constant's name repeats its message number, so keep name and value matching when
     * editing.
     */
    static final int kFMS_929037 = 929037;
    
    static final int kFMS_929038 = 929038;
    
    static final int kFMS_930950 = 930950;
}
