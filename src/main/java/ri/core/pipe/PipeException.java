/*
 * Checked I/O exception that the pipe clients use for their failures.
 */
package ri.core.pipe;

import java.io.IOException;

public class PipeException extends IOException {

    protected PipeException () {
    }

    public PipeException (String s) {
        super(s);
    }

}
