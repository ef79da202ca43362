/*
 * Groups the integer-backed enums used across the web service package: HTTP authentication
 * methods, web service kinds, named connection kinds, expiry time kinds and storage kinds. Each
 * constant carries a fixed int that value() returns, so a stored or transmitted code does not
 * depend on the order of the constants. Only FME_NameConnectionType offers a lookup from int back
 * to a constant.
 */
package COM.elrolix.fmewebservices;

public class FMEWSTypes
{
    public enum FMEHTTPAuthMethod
    {
        FME_HTTP_AUTH_METHOD_BASIC(0),
        FME_HTTP_AUTH_METHOD_DIGEST(1),
        FME_HTTP_AUTH_METHOD_NTLM(2),
        FME_HTTP_AUTH_METHOD_NONE(100);
        
        private final int value_;

        private FMEHTTPAuthMethod(int value) {
            this.value_ = value;
        }
        
        public int value() {
            return value_;
        }
    }

    public enum FME_WebServiceType
    {
        FME_WS_TYPE_NORMAL(1),
        FME_WS_TYPE_SYSTEM(2),
        FME_WS_TYPE_DERIVED(4);

        private final int value_;

        private FME_WebServiceType(int value) {
            this.value_ = value;
        }

        public int value() {
            return value_;
        }
    }

    // Defines type for a named connection
    public enum FME_NameConnectionType
    {
        FME_NC_TYPE_DATABASE(1),   // Named Database connection
        FME_NC_TYPE_BASIC(2),    // Named basic connection 
        FME_NC_TYPE_OAUTH(4),    // OAuth v2
        FME_NC_TYPE_TOKEN(8),
        FME_NC_TYPE_OAUTHV1(16), // OAuth v1
        FME_NC_TYPE_WEBSERVICE(30);

        private final int value_;

        private FME_NameConnectionType(int value) {
            this.value_ = value;
        }

        public int value() {
            return value_;
        }

        /**
         * Compares the number against each single constant's value in turn. Any other integer, for
         * example 3 or 30, falls through and raises exception 929018 with the rejected number in
         * its text, so FME_NC_TYPE_WEBSERVICE never comes back from this lookup.
         */
        public static FME_NameConnectionType fromInt(int i) throws FMEWebServiceException
        {
            if (i == FME_NC_TYPE_DATABASE.value()) return FME_NC_TYPE_DATABASE;
            if (i == FME_NC_TYPE_BASIC.value()) return FME_NC_TYPE_BASIC;
            if (i == FME_NC_TYPE_OAUTH.value()) return FME_NC_TYPE_OAUTH;
            if (i == FME_NC_TYPE_TOKEN.value()) return FME_NC_TYPE_TOKEN;
            if (i == FME_NC_TYPE_OAUTHV1.value()) return FME_NC_TYPE_OAUTHV1;
            throw new FMEWebServiceException(929018, "Bad connection type " + i);
        }
    }

    public enum FME_TimeType
    {
        FME_TIMEDURATION(0),
        FME_TIMEDATE(1),
        FME_TIMESTAMP(2);

        private final int value_;

        private FME_TimeType(int value) {
            this.value_ = value;
        }

        public int value() {
            return value_;
        }
    }

    // The type of storage used to save named connection information in
    public enum FME_NamedConnectionStorageType
    {
        FME_NAMEDCONNECTION_JDBC(1);                // Connection via JDBC

        private final int value_;

        private FME_NamedConnectionStorageType(int value) {
            this.value_ = value;
        }

        public int value() {
            return value_;
        }
    }

    /**
     * The private constructor keeps this holder from being instantiated; only its nested enums are
     * used.
     */
    private FMEWSTypes()
    {
    }
}
