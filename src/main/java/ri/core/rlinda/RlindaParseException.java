/*
 * Concrete RlindaException_ that only passes its message to the base class.
 */
package ri.core.rlinda;

public class RlindaParseException extends RlindaException_ {
	public RlindaParseException(String msg) {
		super(msg);
	}
}
