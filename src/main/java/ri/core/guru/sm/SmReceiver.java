package ri.core.guru.sm;

/**
    Interface for receiving system messages
**/
public interface SmReceiver {
    /**
     * Called with a system message delivered to this receiver.
     */
    public void receiveGuruSystemMessage(GuruSystemMessage msg);
}
