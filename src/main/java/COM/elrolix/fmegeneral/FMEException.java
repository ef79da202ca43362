package COM.elrolix.fmegeneral;

/**
 * A Java Exception from FME
*/
public class FMEException extends Exception
{
   private static final long serialVersionUID = -7412199301643576214L;
   /**
    * Stays 0 when the exception is built by either constructor that takes no error number.
    */
   private int         errorNumber_            = 0;
   private String      stackTrace_;
   
   public FMEException(final String msg, final int errNumber, final String stackTrace)
   {
      super(msg);
      errorNumber_ = errNumber;
      stackTrace_ = stackTrace;
   }
   
   public FMEException()
   {
      super();
   }
   
   public FMEException(final String msg)
   {
      super(msg);
   }
   
   public int getErrorNumber()
   {
      return errorNumber_;
   }
   
   /**
    * Returns the trace text given to the three-argument constructor, separate from Java's own
    * stack trace; it is null for the other constructors.
    */
   public String getFMEStackTrace()
   {
      return stackTrace_;
   }
}
