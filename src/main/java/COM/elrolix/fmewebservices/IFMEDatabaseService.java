/*
 * Marker type for database connection services, adding no members to IFMENamedConnectionService.
 */
package COM.elrolix.fmewebservices;

public interface IFMEDatabaseService extends IFMENamedConnectionService{

}
