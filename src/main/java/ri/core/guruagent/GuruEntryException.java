/*
 * Checked exception thrown by GuruEntry for invalid or conflicting input.
 */
package ri.core.guruagent;

public class GuruEntryException extends Exception {

	public GuruEntryException(String msg) {
		super(msg);
	}

}
