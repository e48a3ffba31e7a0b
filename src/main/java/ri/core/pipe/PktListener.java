package ri.core.pipe;

/**
 *  Interface to be able to listen for incoming Packets (Pkt).
 */
public interface PktListener
{
	/**
	 * Gets each assembled Pkt from PktFactory or from the Pkt.emit dispatch.
	 */
	public abstract void messageReceived(Pkt pkt);
	public abstract void inform(String debugMsg);
	public String        getRiRiName();
}
