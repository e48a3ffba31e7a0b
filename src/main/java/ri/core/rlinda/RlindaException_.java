/*
 * Abstract checked exception whose subclasses carry only a message.
 */
package ri.core.rlinda;

abstract public class RlindaException_ extends Exception {
	public RlindaException_(String msg) {
		super(msg);
	}
}
