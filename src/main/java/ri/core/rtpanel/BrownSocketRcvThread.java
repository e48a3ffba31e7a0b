/*
 * A daemon thread reads a socket's input one byte at a time and splits it into lines at carriage
 * return or newline, or when the buffer passes the length limit. Each non-empty line goes to the
 * parent BrownSocket through receiveSocketBytes. run repeats receive() until the flag is cleared
 * by stopIt(), by end of stream or by repeated exceptions. It then closes the stream and socket,
 * and asks the parent to disconnect only if the socket had not already been closed.
 */
package ri.core.rtpanel;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import ri.core.container.ByteBuffer;

public class BrownSocketRcvThread extends Thread
{
   private long    _timeOfLastCommError  = 0;
   private int     _errCnt               = 0;
   private final int MAXERRCNT           = 5;
   /**
    * After this many milliseconds with no new exception, the next receive() call resets the error
    * count, so five exceptions each under a minute apart end the loop.
    */
   private final int COMM_ERROR_RESET_TIMEOUT   = 60000;

   private volatile boolean _keepGoing   = false;

   private Socket      _socket       = null;
   private InputStream _din          = null;

   private int MAX_MSG_LENGTH = 64*1024;

   private   BrownSocket   _parent;
   private   ByteBuffer   _bbuf       = new ByteBuffer();
   private   int          _byteCnt    = 0;

   public BrownSocketRcvThread(BrownSocket parent, Socket socket)
                            throws IOException
   {
     _parent      = parent;
     _socket      = socket;
     _din         = (socket == null) ? null : socket.getInputStream();
     setDaemon(true);
   }

   public void run()
   {
     _keepGoing = true;
     try
     {
       while (_keepGoing)
    	   receive();
     }

     finally
     {
       boolean replaced = _socket.isClosed();  // the parent closed it and has moved on
       try { _din.close(); } catch (Exception e) {}
       try { _socket.close(); } catch (Exception e) { }

       _din         = null;
       _socket      = null;

       // Disconnect is requested only when the socket was still open before this block closed it.
       if (!replaced)
         fireReceiveThreadEnded();
     }

   }

   public void receive()
   {
     try
     {
       // Check to see if we are in an error loop that can be broken by waiting for a while
       if ((_errCnt > 0) && ((System.currentTimeMillis() - COMM_ERROR_RESET_TIMEOUT) > _timeOfLastCommError))
         _errCnt = 0;

       int val = _din.read();
       if(val < 0)
       {
         stopIt();
       }
       else
       {
         byte b = (byte) val;
         // A delimiter byte, or the byte read once more than 65536 bytes are buffered, is not
         // appended; it only flushes what is pending, so empty lines are never delivered.
         if ((b==(int)'\r') || (b==(int)'\n') || (_byteCnt > MAX_MSG_LENGTH ))
         {
           if ( _byteCnt > 0)
           {
             _parent.receiveSocketBytes(_bbuf.toBytes(),_byteCnt);
             _bbuf.clear();
             _byteCnt = 0;
           }
         }
         else
         {
           _bbuf.append(b);
           _byteCnt++;
         }
       }
     }

     catch (Exception e)
     {
       _timeOfLastCommError = System.currentTimeMillis();
       _errCnt++;
       if (_errCnt >= MAXERRCNT)
       {
         _keepGoing = false;
       }
     }

   }

   public void stopIt()
   {
     _keepGoing = false;
   }

   private void fireReceiveThreadEnded()
   {
     _parent.disconnect();
   }
}
