// Stand-in for the server's API library (not served by any registry): kinds of web service.
package COM.elrolix.fmeserver.api.namedconnection;

public enum FMEWebServiceType { DERIVED, NORMAL, SYSTEM }
