// Stand-in for the server's API library (not served by any registry): the values that every named connection of the REST API model holds.
package COM.elrolix.fmeserver.api.namedconnection;

public abstract class FMENamedConnection implements IFMENamedConnection {
    private final String href_;
    private final String id_;
    private final String ownerName_;
    private final String name_;

    protected FMENamedConnection(String href, String id, String ownerName, String name) {
        href_ = href;
        id_ = id;
        ownerName_ = ownerName;
        name_ = name;
    }

    public String getHref() { return href_; }

    @Override
    public String getId() { return id_; }

    @Override
    public String getOwnerName() { return ownerName_; }

    @Override
    public String getName() { return name_; }
}
