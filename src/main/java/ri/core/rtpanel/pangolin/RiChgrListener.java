package ri.core.rtpanel.pangolin;

/**
 * Listener that a RiChgr_ accepts through addRiChgrListener().
 */
public interface RiChgrListener
{
}
