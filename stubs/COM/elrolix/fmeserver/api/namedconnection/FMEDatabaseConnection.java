// Stand-in for the server's API library (not served by any registry): a plain database connection value.
package COM.elrolix.fmeserver.api.namedconnection;

import java.util.Map;

public class FMEDatabaseConnection extends FMENamedConnection {
    private final String familyName_;
    private final Map<String, String> nameValues_;

    public FMEDatabaseConnection(String id, String ownerName, String name, String familyName, Map<String, String> nameValues) {
        super(null, id, ownerName, name);
        familyName_ = familyName;
        nameValues_ = nameValues;
    }

    public String getFamilyName() { return familyName_; }

    public Map<String, String> getNameValues() { return nameValues_; }
}
