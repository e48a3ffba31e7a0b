/*
 * Checked exception holding only a message, raised when vector modification fails.
 */
package ri.core.digital.pattern;

public class ModifyException extends Exception {

    public ModifyException (String msg) {
        super (msg);
    }
}
