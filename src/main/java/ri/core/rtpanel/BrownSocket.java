/*
 * Bridges a line-based TCP text client and the system-message traffic of the parent DbManager. The
 * constructor tries to listen on port 50060 through a listen thread; if the bind fails, it shows
 * the failure and a Swing timer retries every 5 seconds. Each accepted socket replaces the current
 * one, gets its output stream on a worker thread and starts a receive thread, which feeds complete
 * lines back through receiveSocketBytes to the parent. Outbound messages arrive through
 * systemMessageBroadcast and are written only when addressed to this bridge. The accept, receive
 * and broadcast threads all share _textSocket and _doutText, and disconnect clears both.
 */
package ri.core.rtpanel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

import javax.swing.Timer;

import ri.core.guru.sm.GuruSystemMessage;
import ri.core.panel.Emit;
import ri.core.util.RiNumC;

public class BrownSocket
{
  /**
   * Fixed port, so a second bridge on the same host fails to bind and falls into the retry timer.
   */
  private static final int  _textTcpPort = 50060;
  private Socket            _textSocket  = null;
  private OutputStream      _doutText    = null;


  /**
   * Serves both as the source name of inbound messages and as the address outbound messages must
   * match to be written.
   */
  private              String        _textmodeSmSrcName;
  /**
   * Appended after each outbound message so the client reads one message per line.
   */
  private static final byte[]        CRLF = "\r\n".getBytes();
  private   DbManager             _parent;
  /**
   * Labels passed to displayIt, for example "sm->text" for _smToTextName and "text->sm" for
   * _textToSmName.
   */
  private   String                _textChannelName = "text",
                                  _smChannelName = "sm",
                                  _smToTextName = _smChannelName + "->"+_textChannelName;
  private   String                _textToSmName = _textChannelName + "->"+_smChannelName;


  public BrownSocket(DbManager parent)
  {
    _parent = parent;

     _textmodeSmSrcName = "SMBRIDGE_" + (new RiNumC());

    // Binds immediately; if the port is busy, the timer takes over.
    createPortListener();
  }

  public void createPortListener()
  {
    disconnect();

    tryTcpPortAcquire();
  }

  /**
   * Creates a timer to re-try every 5 seconds
   */
  private Timer _timer = new Timer(5000, new ActionListener()
                                         {
                                           // Fires on the Swing event thread every 5000 ms while
                                           // running; each tick makes one more bind attempt.
                                           public void actionPerformed(ActionEvent e)
                                           {
                                             tryTcpPortAcquire();
                                           }
                                         });

  private void tryTcpPortAcquire()
  {
    // Stopped first so that a successful bind ends the retries; a failed bind restarts the timer
    // in the catch block.
    if (_timer.isRunning())
       _timer.stop();

    try
    {
      (new BrownSocketListenThread(this,_textTcpPort)).start();
      // Reached only if the listen thread's constructor did not throw, meaning the port was bound.
      Emit.out("Text mode bridge enabled on TCP port: " + _textTcpPort);
      Emit.setBackgroundColor(Color.white);
    }

    catch (Exception e)
    {
      Emit.out("Text mode bridge disabled (unable to acquire tcp port "+_textTcpPort+")");
      Emit.setBackgroundColor(Color.yellow);

      _timer.start();
    }
  }

  public String getTextmodeSrcName()
  { return _textmodeSmSrcName;}

  /**************************************************************************
   * Takes over a newly accepted text socket, replacing any current connection
   */
  public void doTextSocketConnect(final Socket aSocket)
  {
    new DoConnect(aSocket);
  }
  class DoConnect
  {
    public DoConnect(final Socket textSocket)
    {
      // The previous client's stream and socket are closed before the new socket is stored, so at
      // most one client is served.
      disconnect();
      _textSocket = textSocket;
      if (_textSocket == null)
      {
        Emit.out("DgMgr text socket: Unable to connect");
        return;
      }
      (new Thread() { public void run()
                      {
                        // Stream setup runs on its own thread, so this constructor returns to the
                        // listen thread's accept loop without waiting.
                        String connectionName = _textSocket.toString();
                        try
                        {
                          // Set before the receive thread starts, so replies can be written as
                          // soon as lines arrive.
                          _doutText = _textSocket.getOutputStream();
                          (new BrownSocketRcvThread(BrownSocket.this, _textSocket)).start();
                          Emit.out( "DgMgr text socket: connected to " + connectionName);
                        }
                        catch (IOException e)                    { Emit.out("DgMgr text socket: Error Unable to connect to "+connectionName); }
                        catch (Exception e)
                        {
                          String msg = e.getMessage();
                          if (msg != null && msg.length() != 0)  { Emit.out("DgMgr text socket error connectin to "+connectionName+": "+msg); }
                          else                                   { Emit.out("DgMgr text socket: Error Unable to connect to "+connectionName); }
                          e.printStackTrace();
                        }
                      }
                    }).start();
    }
  }

  public void disconnect()
  {
    // Only the socket is checked; closing a stream that was never set just throws into the empty
    // catch.
    if (_textSocket != null)
    {
      try { _doutText.close(); }    catch (Exception e) {}
      try { _textSocket.close(); }  catch (Exception e) {}

      _doutText    = null;
      _textSocket  = null;
    }
  }

  public boolean isConnected()
  {
    // True as soon as a socket is stored, even before its output stream has been obtained.
    if (_textSocket != null)
      return true;
    return false;
  }

  /**
   * Writes the message to the text socket if it is addressed to this bridge.
   */
  public boolean systemMessageBroadcast(GuruSystemMessage sm)
  {
    if (_textSocket == null)
      return false;

    // A message counts as addressed here if its destinations joined by commas equal the source
    // name exactly, or if its channel name does; destinations "A" and the bridge name give
    // "A,SMBRIDGE_…", which fails the first test.
    String intendedDst = sm.getAttributes().getSmDstSepBy(',');
    String channelName = sm.getChannelAsString();

    if ( ! _textmodeSmSrcName.equals(intendedDst) && ! _textmodeSmSrcName.equals(channelName))
      return false;

    try
    {
      // The payload is followed by CRLF and flushed, so the client gets the whole line at once.
      _doutText.write(sm.getChannelAndMessagesAsRiriBytes());
      _doutText.write(CRLF);
      _doutText.flush();
      _parent.displayIt(_smToTextName,sm);
      return true;
    }

    catch (SocketException e)         { disconnect(); }
    catch (IOException e)             { Emit.out("DbManager bridge: Error Sending to "+_smChannelName+": " + e); }

    // Reached after a write error: a SocketException drops the connection, while another
    // IOException is only logged and the connection stays.
    return false;
  }


  /**
   * Called by BrownSocketRcvThread after receiving a complete line
   */
  public boolean receiveSocketBytes(byte[] ba, int cnt)
  {
    // Wraps the received line as a message from this bridge; cnt gives how many bytes of ba hold
    // the line.
    GuruSystemMessage sm = new GuruSystemMessage("00000000", _textmodeSmSrcName, ba, cnt);
    
    boolean sent = _parent.systemMessageBroadcast(sm);

    // Shows whether the parent took the message: "text->sm" if it did, plain "text" if not.
    String descrip = sent? _textToSmName : _textChannelName;
    _parent.displayIt(descrip, sm);
    // Returns true whether or not the message was delivered.
    return true;
  }

}
