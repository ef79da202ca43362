package COM.elrolix.fmewebservices;

import java.util.ArrayList;
import java.util.List;

public class FMEBasicService extends FMEWebService implements IFMEBasicService {

	@Override
	public FMEWSTypes.FME_NameConnectionType getServiceType() {
		return FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_BASIC;
	}

    /// Creates an empty, default FMEBasicService
    public FMEBasicService()
    {
		// A new service uses BASIC until another method is set.
		this.method_ = FMEWSTypes.FMEHTTPAuthMethod.FME_HTTP_AUTH_METHOD_BASIC;
    }

    public FMEBasicService(FMEBasicService ts)
    {
        super(ts);
        // The method is copied from the source service in addition to the state the base copy
        // constructor handles.
        this.method_ = ts.getAuthenticationMethod();
    }

    /// Get the HTTP authentication method
    @Override
	public FMEWSTypes.FMEHTTPAuthMethod getAuthenticationMethod() {
        return method_;
    }

    /// \brief Specify the HTTP authentication method
    /// \param authMethod The authentication method. Defaults to FME_HTTP_AUTH_METHOD_BASIC if not set explicitly.
	@Override
	public void setAuthenticationMethod(FMEWSTypes.FMEHTTPAuthMethod authMethod) {
        this.method_ = authMethod;
	}

	@Override
	public boolean isComplete() {
        // This service declares no parameters, so there is never anything left to fill in. The
        // parameter list below is a new empty list on each call.
        return true;
	}
	
	@Override
	public List<IFMEConnectionParameter> getConnectionParameters() {
		return new ArrayList<>();
	}

	@Override
	boolean hasPlaceHolderData() {
		return false;
	}

	FMEWSTypes.FMEHTTPAuthMethod method_;
}
