package ri.core.riri;

import ri.core.guru.sm.GuruSystemMessage;
import ri.core.guru.sm.SmReceiver;

/**
 * Application callbacks for user change, exit and z-order requests, plus Guru system messages
 * through SmReceiver.
 */
public interface RiriApp extends SmReceiver
  {
  /**
   * Called when the current user changes.
   *
   * @param userName the new user name
   */
  public void ririUserChanged(String userName);

  public void ririExitApplication(); // asks the app to exit

  public void ririZorderTop();
  // Request to bring the app to the top of the Z-order.

  @Override
  public void receiveGuruSystemMessage(GuruSystemMessage msg);
  // Receives Guru system messages.
  }
