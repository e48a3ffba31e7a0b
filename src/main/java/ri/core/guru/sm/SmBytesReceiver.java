/*
 * Callback type that accepts a Guru system message as raw bytes.
 */
package ri.core.guru.sm;

public interface SmBytesReceiver {
   public void receiveGuruSystemMessage(byte [] smBytes);
}
