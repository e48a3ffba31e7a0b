package pelvono.util;

/** This interface defines a set of simple log calls.
 *
 */
public interface PelvonoLoggerInterface {

    public void log(String msg);
    public void logError(String msg) ;
    public void logDebug(String msg) ;
    public void logVerbose(String msg) ;

    /**
     * Overload of logError that takes the exception itself rather than a message text.
     */
    public void logError(Exception e);
}
