// Stand-in for the server's API library (not served by any registry): HTTP authentication methods.
package COM.elrolix.fmeserver.api.namedconnection;

public enum FMEHTTPAuthMethod { BASIC, DIGEST, NTLM, NONE }
