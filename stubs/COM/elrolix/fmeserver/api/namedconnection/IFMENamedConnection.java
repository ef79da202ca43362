// Stand-in for the server's API library (not served by any registry): a named connection of the REST API model.
package COM.elrolix.fmeserver.api.namedconnection;

public interface IFMENamedConnection {
    String getId();

    String getOwnerName();

    String getName();
}
