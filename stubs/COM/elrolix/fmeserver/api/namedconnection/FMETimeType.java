// Stand-in for the server's API library (not served by any registry): kinds of token expiry time.
package COM.elrolix.fmeserver.api.namedconnection;

public enum FMETimeType { TIMEDATE, TIMEDURATION, TIMESTAMP }
