/*
 * Interface a host window provides to the rt panels: sending system messages as raw bytes or
 * SystemMessage objects (including a variant that returns a SystemMessage), the receive channel
 * and echo mode, the menu bar, exit handling, update-channel listeners and address subscriptions.
 */
package ri.core.rtpanel;

import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JMenuBar;

import ri.core.guru.GuruException;

import pelvono.sm.SystemMessage;

public interface WbTopPanelInterface
{
    String getSmReceiveChannel();
    void sendSm(byte[] buf) throws GuruException;
    void setJMenuBar(JMenuBar jmb);
    boolean smEchoMode();
    void doExit(WindowEvent evt, boolean forceExit);
    void setUpdateChannel(String identifier, ActionListener listener);
    boolean sendSm(SystemMessage sm);
    SystemMessage sendSyncSm(SystemMessage sm);
    boolean isPelvono();
    void addSubscription(String addr);
}
