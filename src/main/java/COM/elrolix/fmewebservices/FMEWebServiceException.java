/*
 * Carries a numeric message code and a list of message parameters alongside the normal exception
 * message, plus an exception kind that is only GENERAL. The constructors differ in what they
 * store. Code-based ones use the code's text as the message. Text-based ones use code 929043 with
 * the text as the sole parameter. Cause-based ones take their message from the wrapped throwable.
 */
package COM.elrolix.fmewebservices;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FMEWebServiceException extends Exception
{

    public enum FMEWebServiceExceptionType
    {
        GENERAL
    }
    private FMEWebServiceExceptionType exceptionType_ = FMEWebServiceExceptionType.GENERAL;
    private static final long serialVersionUID = 1L;

    int msgNum_;

    List<String> msgParams_;

    public FMEWebServiceException() {
        this(FMEWebServiceExceptionType.GENERAL, "unknown");
    }

    public FMEWebServiceException(String msg) {
        this(FMEWebServiceExceptionType.GENERAL, msg);
    }

    public FMEWebServiceException(int msgNum, String... params) {
        super(String.valueOf(msgNum));
        msgNum_ = msgNum;
        // Arrays.asList gives a fixed-size list backed by the arguments, so callers of
        // getMessageParameters() can replace entries here but cannot add or remove them. The other
        // constructors build a growable ArrayList instead.
        msgParams_ = Arrays.asList(params);
    }

    public FMEWebServiceException(Throwable cause, int msgNum, String... params) {
        super(cause.getMessage(), cause);
        msgNum_ = msgNum;
        msgParams_ = Arrays.asList(params);
    }

    public FMEWebServiceException(Throwable cause) {
        super(cause);
        msgNum_ = 929026;
        msgParams_ = new ArrayList<String>();
        msgParams_.add(cause.getMessage());

    }

    /**
     * No message number is assigned here, so getMessageNumber() returns 0 for this form.
     */
    public FMEWebServiceException(FMEWebServiceExceptionType exceptionType)
    {
        super();
        this.exceptionType_ = exceptionType;
        msgParams_ = new ArrayList<String>();
    }

    public FMEWebServiceException(FMEWebServiceExceptionType exceptionType, String message)
    {
        super( message );
        msgNum_ = 929043;
        msgParams_ = new ArrayList<String>();
        msgParams_.add(message);
        this.exceptionType_ = exceptionType;
    }

    public FMEWebServiceException(FMEWebServiceExceptionType exceptionType, String message, Throwable cause)
    {
        super( message, cause);
        msgNum_ = 929043;
        msgParams_ = new ArrayList<String>();
        msgParams_.add(message);
        this.exceptionType_ = exceptionType;
    }
    
    public FMEWebServiceException(FMEWebServiceExceptionType exceptionType, Throwable cause)
    {
        // Delegating to this(cause) sets code 929026 and a parameter holding the cause's message.
        // The following lines then swap in an empty list, so only the code remains.
        this(cause);
        this.exceptionType_ = exceptionType;
        this.msgParams_ = new ArrayList<String>();
    }

    public FMEWebServiceExceptionType getExceptionType()
    {
        return this.exceptionType_;
    }
    
    public int getMessageNumber()
    {
        return msgNum_;
    }
    
    public void setMessageNumber(int msgNum)
    {
        msgNum_ = msgNum;
    }
    
    public List<String> getMessageParameters()
    {
        return msgParams_;
    }
    
    public void setMessageParameters(List<String> msgParams)
    {
        msgParams_ = msgParams;
    }
    
    /**
     * Renders the whole stack trace, including causes, into a string so it can be logged, as
     * postMessage does with its warnings.
     */
    public String getStackTraceMessage()
    {
       StringWriter sw = new StringWriter();
       this.printStackTrace(new PrintWriter(sw));
       return sw.toString();
    }
}
