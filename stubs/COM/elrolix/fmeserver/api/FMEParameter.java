// Stand-in for the server's API library (not served by any registry): a plain parameter value.
package COM.elrolix.fmeserver.api;

public class FMEParameter implements IFMEParameter {
    private final String name_;
    private final String type_;
    private final String defaultValue_;
    private final String description_;
    private final String optionsType_;
    private final String auxData_;
    private final boolean enabled_;
    private final boolean optional_;

    public FMEParameter(String name, String type, String defaultValue, String description, String optionsType,
            String auxData, boolean enabled, boolean optional) {
        name_ = name;
        type_ = type;
        defaultValue_ = defaultValue;
        description_ = description;
        optionsType_ = optionsType;
        auxData_ = auxData;
        enabled_ = enabled;
        optional_ = optional;
    }

    @Override
    public String getName() { return name_; }

    @Override
    public String getType() { return type_; }

    @Override
    public String getDefaultValue() { return defaultValue_; }

    @Override
    public String getDescription() { return description_; }

    @Override
    public String getOptionsType() { return optionsType_; }

    @Override
    public String getAuxData() { return auxData_; }

    @Override
    public boolean isEnabled() { return enabled_; }

    @Override
    public boolean isOptional() { return optional_; }
}
