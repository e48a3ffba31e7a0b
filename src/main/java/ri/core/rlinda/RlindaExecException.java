/*
 * Concrete RlindaException_ that passes its message through unchanged.
 */
package ri.core.rlinda;

public class RlindaExecException extends RlindaException_ {
	public RlindaExecException(String msg) {
		super(msg);
	}
}
