package ri.core.rtpanel;

/**
 * Thrown when a widget is asked to do something it does not support
 * (e.g. a child widget is added to a widget that cannot hold it).
 */
public class IllegalActionException extends Exception {

	public IllegalActionException(String msg) {
		super(msg);
	}
}
