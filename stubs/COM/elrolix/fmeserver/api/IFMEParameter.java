// Stand-in for the server's API library (not served by any registry): a parameter of the REST API.
package COM.elrolix.fmeserver.api;

public interface IFMEParameter {
    String getName();

    String getType();

    String getDefaultValue();

    String getDescription();

    String getOptionsType();

    String getAuxData();

    boolean isEnabled();

    boolean isOptional();
}
