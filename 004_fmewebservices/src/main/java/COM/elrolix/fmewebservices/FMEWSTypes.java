package COM.elrolix.fmewebservices;

/**
 * This class contains the java enumeration types used by fmews
 * 
 * @ingroup java-api
 */
public class FMEWSTypes
{
  public enum FMENamedConnectionStorageType
  {
    FME_NAMEDCONNECTION_SQLITE,
    FME_NAMEDCONNECTION_FMESERVER_DIRECT
  }

  /**
   * Values are bit flags, so a type can be tested with value() & flag; WEBSERVICE (30) includes
   * the BASIC, OAUTH and TOKEN bits.
   */
  public enum FMENamedConnectionType
  {
    FME_NAMEDCONNECTION_DATABASE(1),
    FME_NAMEDCONNECTION_BASIC(2),
    FME_NAMEDCONNECTION_OAUTH(4),
    FME_NAMEDCONNECTION_TOKEN(8),
    FME_NAMEDCONNECTION_WEBSERVICE(30),
    FME_NAMEDCONNECTION_ALL(31); // FME_NAMEDCONNECTION_DATABASE | FME_NAMEDCONNECTION_WEBSERVICE

    private FMENamedConnectionType(int value)
    {
      value_ = value;
    }

    public int value()
    {
      return value_;
    }

    private int value_;
  }

  /**
   * NONE carries 100 rather than 3, so use value(), not ordinal(), for the numeric code.
   */
  public static enum FMEHTTPAuthMethod
  {
    FME_HTTP_AUTH_METHOD_BASIC(0),
    FME_HTTP_AUTH_METHOD_DIGEST(1),
    FME_HTTP_AUTH_METHOD_NTLM(2),
    FME_HTTP_AUTH_METHOD_NONE(100);

    private FMEHTTPAuthMethod(int value)
    {
      value_ = value;
    }

    public int value()
    {
      return value_;
    }

    private int value_;
  }

  /**
   * The type of time object.
   */
  public enum FMETimeType
  {
    /** A time duration value */
    FME_TIMEDURATION(0),

    /** A date value (with no time component) */
    FME_TIMEDATE(1),

    /** A timestamp value (includes a date component) */
    FME_TIMESTAMP(2);

    private FMETimeType(int value)
    {
      value_ = value;
    }

    public int value()
    {
      return value_;
    }

    private int value_;

  }

  /**
   * Only holds nested enums, so instances are never created.
   */
  private FMEWSTypes()
  {
  }
}
