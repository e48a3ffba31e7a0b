/*
 * Binds the ServerSocket in its constructor, so a busy port reaches the caller as an exception
 * before any thread starts. run then loops on accept and hands each client to
 * BrownSocket.doTextSocketConnect. Accept failures are counted, and the count is cleared once the
 * last failure is over 60 seconds old. After five failures the loop ends, and the server socket is
 * always closed in finally.
 */
package ri.core.rtpanel;

import java.io.IOException;
import java.net.ServerSocket;

import ri.core.panel.Emit;

class BrownSocketListenThread extends Thread
{
  private final int     MAXERRCNT                 = 5;
  private final int     COMM_ERROR_RESET_TIMEOUT  = 60000; // milliseconds
  private       long    _timeOfLastCommError      = 0;
  private       int     _errCnt                   = 0;
  private volatile boolean _keepGoing             = false;

  private BrownSocket   _parent;
  private ServerSocket  _serverSocket     = null;                             
  private int           _tcpPort;
  
  public BrownSocketListenThread(BrownSocket parent, int tcpPort
                                ) throws IOException
  {
    _parent                    = parent;
    _tcpPort                   = tcpPort;

    // Daemon, so a thread blocked in accept does not keep the JVM alive.
    setDaemon(true);
    
    // Objetive here is to test if the port is locked and let caller know
    // so it doesn't try to use it
    _serverSocket = new ServerSocket(_tcpPort);
  }
  
  public void run()
  {
    if (_serverSocket == null || _parent==null)
      return;

    try
    {
      _keepGoing = true;
      while (_keepGoing)
      {
        // Checked only before each accept: after three failures, an accept started more than 60000
        // ms after the last one begins again from zero.
        if ((_errCnt > 0) && ((System.currentTimeMillis() - COMM_ERROR_RESET_TIMEOUT) > _timeOfLastCommError))
          _errCnt = 0;

        Emit.out("Textmode socket server listening on Port " + _tcpPort);
        try                                           { _parent.doTextSocketConnect(_serverSocket.accept()); }
        catch (Exception e)
        {
          _timeOfLastCommError = System.currentTimeMillis();
          _errCnt++;
          if (_errCnt >= MAXERRCNT)
          {
            _keepGoing = false;
          }
          Emit.out("Error. Socket server at port "+ _tcpPort+"): " + e);
        }
      }
    }

    finally
    {
      try { _serverSocket.close(); } catch (Exception e) {}
      Emit.out("Socket server (for port "+_tcpPort+") terminated.");
    }
  }
}
