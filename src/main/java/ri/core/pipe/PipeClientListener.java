package ri.core.pipe;

/**
 * Listener for the state of a PipeClient connection.
 */
public interface PipeClientListener
{
	/** The connection was closed and will not come back by itself. */
	public void connectionClientClosed();

	/** The connection was (re)opened; cached keys must be renewed. */
	public void connectionClientReconnected();
}
