package ri.tool.smbridge;

import ri.core.guru.sm.GuruSystemMessage;

/**
 * Owner of the connections of a bridge: gets what arrives on one connection so it can be
 * passed on to the other, and hears when a connection closes.
 */
public interface ConnectionParent_ {

	/** A system message arrived on the given connection (from its Guru or its text socket). */
	public void connectionReceived(Connection_ from, GuruSystemMessage sm);

	/** The given connection was open and has now closed. */
	public void connectionClosed(Connection_ conn);

}
