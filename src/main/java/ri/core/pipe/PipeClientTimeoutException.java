/*
 * Signals that a pipe client operation ran out of time.
 */
package ri.core.pipe;

public class PipeClientTimeoutException extends PipeException {

    public PipeClientTimeoutException ( String msg) {
        super(msg);
    }

}
