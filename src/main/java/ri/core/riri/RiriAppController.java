/*
 * Turns packets arriving from a pipe client into callbacks on registered RiriApp and
 * SmBytesReceiver listeners, and sends button-text packets back through the same client.
 * messageReceived looks only at the first payload message. After an optional leading 0x1C it
 * matches the two-letter codes UC, XX, SM and AS. Anything not handled there is split into a
 * command and its parameters and passed to RiriApp2 listeners. The register and remove methods
 * maintain the two listener lists; with a null pipe client they change only the lists and send
 * nothing.
 */
package ri.core.riri;

import java.io.IOException;
import java.util.ArrayList;

import ri.core.container.KeyValPair;
import ri.core.guru.sm.GuruSystemMessage;
import ri.core.guru.sm.SmBytesReceiver;
import ri.core.pipe.Header;
import ri.core.pipe.PipeClientBase_;
import ri.core.pipe.Pkt;
import ri.core.pipe.PktKeysException;
import ri.core.pipe.PktListener;
import ri.core.util.Csv;
import ri.core.util.Util;

public class RiriAppController implements PktListener
{
  /**
   * Listeners are notified from the last index down, so a listener that removes itself during its
   * callback does not make the loop skip another one.
   */
  private ArrayList<RiriApp>        _listeners;
  private ArrayList<SmBytesReceiver>        _listenersSmBytes;
  private PipeClientBase_ _pipeClient;

  public RiriAppController(PipeClientBase_ pipeClient)
  {
    _listeners = new ArrayList<RiriApp>();
    _listenersSmBytes = new ArrayList<SmBytesReceiver>();
    _pipeClient = pipeClient;

    // Registers this controller in the client's keys dictionary under key 255; a PktKeysException
    // is only logged, so the controller is still built, and a null client skips registration.
    int respKey = 255;
    try {
      if (_pipeClient != null)
        _pipeClient.getKeysDict().put(this, respKey);
    }
    catch (PktKeysException e) {
      System.err.println( "ERROR. "
                         +getClass().getName()
                         +" got an error when it tried to register for responses on key "
                         +respKey+":"+e);
    }
  }

  public String getRiRiName() { return "RiriAppController"; }
  public void inform(String msg) {}

  @Override
  public void messageReceived(Pkt p)
  {
    if (p == null)
      return;

    Ripload ripload = p.getPayload();

    // A missing payload or one with no messages is ignored before any byte is read.
    if (   ripload == null
           || ripload.getMsgCnt() < 1
           )
    {
      return;
    }

    byte[] bytes = ripload.getAsBytes(0);
    int bytesLen = bytes.length;

    boolean handled = false;
    int ndx;

    // Three bytes guarantee that bytes[ndx+1] is in range, because ndx is at most 1; shorter
    // messages go straight to the command-and-parameters path.
    if (bytesLen >= 3)
    {
      // 0x1C is the same value as RiriSep.SEP1. For example, bytes 0x1C,'U','C',... give ndx 1,
      // bytes[1] 'U' and bytes[2] 'C', which selects the user-changed case.
      ndx = bytes[0] == 0x1C ? 1 : 0;

      switch (bytes[ndx])
      {
        case 'U':
        {
          if (bytes[ndx+1] == 'C')
          {
            // The user id is read from the first message at an index of 1, not from the raw bytes.
            String userId = p.getPayload().getAsString(0, 1);
            for (int i=_listeners.size()-1; i >= 0; i--)
              _listeners.get(i).ririUserChanged(userId);
            handled = true;
          }
        }
        break;

        case 'X':
        {
          if (bytes[ndx+1] == 'X')
          {
            for (int i=_listeners.size()-1; i >= 0; i--)
              _listeners.get(i).ririExitApplication();
            handled = true;
          }
        }
        break;

        case 'S':
        {
          if (bytes[ndx+1] == 'M')
          {
            // Only the first sub-message is parsed into a GuruSystemMessage because of the break.
            // The RiriApp listeners get that parsed object, while the SmBytesReceivers get the
            // whole first message's bytes.
            GuruSystemMessage sm = null;
            if (ripload != null)
            {
              int msgCnt = ripload.getMsgCnt();
              for (int whichSubMsg=0; whichSubMsg < msgCnt; whichSubMsg++)
              {
                byte[] smBytes = ripload.getAsBytes(whichSubMsg);
                sm = new GuruSystemMessage(smBytes);
                break;
              }
            }

            // Note that the _listenersSmBytes get the original byte[] - they parse it themselves!
            for (int i=_listeners.size()-1; i >= 0; i--)
              _listeners.get(i).receiveGuruSystemMessage(sm);

            for (int i=_listenersSmBytes.size()-1; i >= 0; i--)
                _listenersSmBytes.get(i).receiveGuruSystemMessage(bytes);

            handled = true;
          }
        }
        break;
 
        case 'A':
        {
          if (bytes[ndx+1] == 'S')
          {
            // AS stays unhandled on purpose, so after the top key is acted on the same packet
            // still goes through the command split below and can reach RiriApp2 listeners.
            handled = false; // because there is probably info for the following:
            Ripload rp = p.getPayload();
            String attribs = rp.getAsString(0,1);
            // The attribute text is split into lines, and each line is checked for a key of top,
            // compared without regard to case. Every line whose key is top calls ririZorderTop on
            // all listeners.
            String[] sa = Csv.toArray(attribs, '\n');
            if (sa == null)
              return;

            int removeNdx = -1;
            for (int j=0; j < sa.length; j++)
            {
              String key = KeyValPair.getKeyFor(sa[j]);

              if (   key != null
                  && key.equalsIgnoreCase("top")
                  )
              {
                removeNdx = j;
                for (int i=_listeners.size()-1; i >= 0; i--)
                  _listeners.get(i).ririZorderTop();
              }
            }
            
            if (removeNdx >= 0)
              sa = Util.removeIndexFrom(sa, removeNdx);
          }
        }
        break;
      }
    }

    if (!handled)
    {
      // ndx is recomputed because the switch above may not have run, for example when the message
      // is shorter than three bytes.
      ndx = bytes[0] == 0x1C ? 1 : 0;

      // Try as a command followed by its parameters
      byte[][] baa = Csv.toByteArray(bytes, (byte)0x1c, ndx);

      int baaLen = baa.length;

      // Only a message that splits into exactly two fields is dispatched; any other field count is
      // dropped without notice.
      if (baaLen == 2)
      {
        // Strip any leading seps
        for (ndx=0; ndx < baa[1].length && (baa[1][ndx] == 0x1C || baa[1][ndx] == 0x1D); ndx++);

        byte[][] params = ndx < baa[1].length ? Csv.toByteArray(baa[1], (byte)0x1D, ndx) : new byte[0][]; // <baa[1]> holds params

        String[] values = new String[params.length];
        for (int i=0; i < params.length; i++)
          values[i] = new String(params[i]);

        String cmd = new String(baa[0]);    // command is the 1st field

        RiriApp app;
        for (int i=_listeners.size()-1; i >= 0; i--)
        {
          app = _listeners.get(i);
          // Only listeners that are RiriApp2 receive generic commands; plain RiriApp listeners
          // never see them.
          if (app instanceof RiriApp2)
            ((RiriApp2)app).ririMessage(cmd, values);
        }
        return;
      }
    }
  }

  // This class may or may not need to handle any Riri message. If false, keep processing this message:
  public static boolean handleMessage(String cmd, String[] values)
  {
    // This returns true only for a null command, or for an empty command with null values; every
    // other input returns false.
    if (cmd == null)
      return true;

    String key, val;

    // An empty command only scans its values for the top key, which messageReceived already acts
    // on. Nothing here changes state, so false is returned and processing continues.
    if (cmd.equalsIgnoreCase(""))
    {
      if (values == null)
        return true;
      
      for (int j=0; j < values.length; j++)
      {
        key = KeyValPair.getKeyFor(values[j]);
        val = KeyValPair.getValueFor(values[j]);

        if (   key != null
            && key.equalsIgnoreCase("top")
            )
        {
          // "top" is handled by messageReceived
        }
      }
      return false;
    }
    return false;
  }

  public void registerApp(RiriApp appListener, String butnText) { registerApp(appListener, butnText, true); }

  public void registerApp(RiriApp appListener, String butnText, boolean sendIt)
  {
    // The contains check stops duplicate registration. The button-text packet is still sent when
    // the listener was already present.
    if (!_listeners.contains(appListener))
      _listeners.add(appListener);

    if (_pipeClient == null)
      return;

    if (   sendIt
        && butnText != null
        )
    {
      // This is the same header and ButtonText= payload that every button-text packet in this
      // class sends; only the text after the equals sign differs.
      Header h = new Header(3, 255, 0, 0);
      Pkt pkt = new Pkt(h, null, _pipeClient.getKeysDict());

      pkt.startPayload("");
      pkt.addToPayload("ButtonText="+butnText);

      // A send failure is only logged; the listener stays registered.
      try { _pipeClient.sendIt(pkt); }
      catch (IOException e) {
        System.err.println(
                                    "ERROR in "
                                    +getClass().getName()
                                    +", trying to set the button text for ["
                                    +appListener
                                    +"] to the value ["
                                    +butnText
                                    +"]. The Exception was:"
                                    +e
                                    );
      }
    }
  }

  public void registerSmBytesReceiver(SmBytesReceiver srcv, String butnText, boolean sendIt)
  {
    // There is no duplicate check here, so registering the same receiver twice delivers each SM
    // message to it twice.
    _listenersSmBytes.add(srcv);

    if (_pipeClient == null)
      return;

    if (   sendIt
        && butnText != null
        )
    {
      Header h = new Header(3, 255, 0, 0);
      Pkt pkt = new Pkt(h, null, _pipeClient.getKeysDict());

      pkt.startPayload("");
      pkt.addToPayload("ButtonText="+butnText);

      try { _pipeClient.sendIt(pkt); }
      catch (IOException e) {
        System.err.println(
                                    "ERROR in "
                                    +getClass().getName()
                                    +", trying to set the button text for ["
                                    +srcv
                                    +"] to the value ["
                                    +butnText
                                    +"]. The Exception was:"
                                    +e
                                    );
      }
    }
  }

  /**
   * This sends the same ButtonText packet as registerApp but leaves both listener lists untouched.
   */
  public void setRiriAppButtonText(String butnText)
  {
    if (_pipeClient == null)
      return;

    if (butnText != null)
    {
      Header h = new Header(3, 255, 0, 0);
      Pkt pkt = new Pkt(h, null, _pipeClient.getKeysDict());

      pkt.startPayload("");
      pkt.addToPayload("ButtonText="+butnText);

      try {
        _pipeClient.sendIt(pkt);
      }
      catch (IOException e) {
        System.err.println(
                                    "ERROR in "
                                    +getClass().getName()
                                    +", trying to set the button text on Guru to ["
                                    +butnText
                                    +"]. But: "+e
                                    );
      }
    }
  }

  public void removeApp(RiriApp appListener)
  {
    // The empty ButtonText= packet is sent even when appListener was not registered.
    _listeners.remove(appListener);

    if (_pipeClient == null)
      return;

    Header h = new Header(3, 255, 0, 0);
    Pkt pkt = new Pkt(h, null, _pipeClient.getKeysDict());
    
    pkt.startPayload("");
    pkt.addToPayload("ButtonText=");
    
    try { _pipeClient.sendIt(pkt); }
    catch (IOException e) {
      System.err.println(
                                  "ERROR in "
                                  +getClass().getName()
                                  +", trying to clear the button text for ["
                                  +appListener
                                  +"]. The Exception was:"
                                  +e
                                  );
    }
  }

  /**
   * This clears the button text in the same way removeApp does, but it removes from the
   * bytes-receiver list.
   */
  public void removeSmBytesReceiver(SmBytesReceiver srcv)
  {
    _listenersSmBytes.remove(srcv);

    if (_pipeClient == null)
      return;

    Header h = new Header(3, 255, 0, 0);
    Pkt pkt = new Pkt(h, null, _pipeClient.getKeysDict());

    pkt.startPayload("");
    pkt.addToPayload("ButtonText=");

    try { _pipeClient.sendIt(pkt); }
    catch (IOException e) {
      System.err.println(
                                  "ERROR in "
                                  +getClass().getName()
                                  +", trying to clear the button text for ["
                                  +srcv
                                  +"]. The Exception was:"
                                  +e
                                  );
    }
  }
}
