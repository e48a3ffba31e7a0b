/*
 * Holds the email settings (server, login, recipients and an action mode) loaded from key/value
 * pairs or an ordered map, writes them back as one CFF line, collects timestamped message lines
 * during a run, and sends them as one email through EmailUtil.sendGmail. The action decides
 * whether send does anything and whether addToMessage drops repeats. In ACTION_ONETIME_ERRORS
 * mode, each message text is recorded in an AgentPersistentStore and skipped while it is still
 * there; stored entries older than a week are purged at most once a day. Recipients are kept as
 * comma-joined strings, and getCffString splits them back into repeated keys. The expected order
 * is to load settings, call addToMessage as events occur, then call send; only clearMessage
 * empties the collected lines.
 */
package ri.core.guruagent;

import java.util.ArrayList;
import java.util.Date;

import ri.core.container.KeyValPair;
import ri.core.container.OrderedMap;
import ri.core.util.Csv;
import ri.core.util.Rot47;
import ri.core.web.mail.EmailUtil;

public class EmailInfo
  {
    // Constants
    public  static final int    ACTION_NONE              = 0;
    /**
     * Sends even when no message was added; send then supplies a fixed placeholder body line.
     */
    public  static final int    ACTION_ALWAYS            = 1;
    /**
     * Sends whenever at least one message was added, repeats included.
     */
    public  static final int    ACTION_ALL_ERRORS        = 2;
    /**
     * Like ACTION_ALL_ERRORS, but addToMessage drops a text already recorded in the persistent
     * store.
     */
    public  static final int    ACTION_ONETIME_ERRORS    = 3;
    /**
     * Upper bound for every range check; each setter and loader turns a value outside
     * 0..ACTION_MAX into ACTION_NONE (0).
     */
    public  static final int    ACTION_MAX               = 3;


    /**
     * Age limit for recorded one-time messages: 7*24*60*60*1000 = 604,800,000 ms.
     */
    private static final long   PERSISTENCE_INTERVAL       =      7L * 24L * 60L * 60L * 1000L; // One week
    /**
     * Minimum gap between purges of the store: 24*60*60*1000 = 86,400,000 ms.
     */
    private static final long   PERSISTENCE_CLEAN_INTERVAL =      1L * 24L * 60L * 60L * 1000L; // One day
   
    // Variables
    private AgentPersistentStore   _persistentStore = new AgentPersistentStore();

    /**
     * Body lines for the next email, each "<date>,<text>"; send reads it but never empties it.
     */
    private ArrayList<String>      _message    = new ArrayList<String>();
    private int                    _action     = 0; // One of the ACTION_ values
    private String                 _serverHost = "smtp.gmail.com";
    /**
     * Kept as text; a null or blank value is left out of getCffString, and send passes a blank one
     * on as null.
     */
    private String                 _serverPort = null;
    private String                 _userAddr   = "agent@mailer.example";
    private String                 _userPwd    = "YOUR_PASSWORD";
    /**
     * Has no setter; send fills it with a timestamped default when empty and keeps it, so later
     * sends reuse that subject until clear().
     */
    private String                 _subject    = null;
    /**
     * Comma-joined address lists, null meaning none; setFromKeyValPairs appends, so to=a then to=b
     * gives "a,b".
     */
    private String                 _to         = null;
    private String                 _cc         = null;
    private String                 _bcc        = null;

    // Constructor
    public EmailInfo ()
      { clear(); }

    // Accessors
    public String getSettingsForHash()
      {
        // Joins every setting, password included, with "_" so equal settings give equal strings; a
        // null field appears as the text "null".
        return _serverHost + "_" + _serverPort + "_" + _action + "_" +
               _userAddr + "_"  + _userPwd     + "_" +
               _subject  + "_"  + _to          + "_" + _cc + "_" + _bcc + "_";      
      }

    public int getAction()
      { return _action; }

    public String getActionAsString()
      {
        switch (_action)
          {
            case ACTION_NONE:           return "None";
            case ACTION_ALWAYS:         return "Always";
            case ACTION_ALL_ERRORS:     return "Errors (all)";
            case ACTION_ONETIME_ERRORS: return "Errors (unique)";
            default:                    return "Unknown (error)";
          }
      }

    public String getServerHost()
      { return _serverHost; }

    public String getServerPort()
      { return _serverPort; }

    public String getUserAddr()
      { return _userAddr; }

    public String getUserPwd()
      { return _userPwd; }

    public String getTo()
      { return _to; }

    public String getCc()
      { return _cc; }

    public String getBcc()
      { return _bcc; }

    public void setAction (int i)
      {
        // Out-of-range input falls back to ACTION_NONE instead of being rejected, e.g.
        // setAction(7) stores 0.
        if ((i < 0) || (i > ACTION_MAX)) // validate before storing in private var
          { i = 0; }

        _action = i;
      }

    public void setServerHost (String s)
      { _serverHost = s; }

    public void setServerPort (String s)
      { _serverPort = s; }

    public void setUserAddr (String s)
      { _userAddr = s; }

    public void setUserPwd (String s)
      { _userPwd = s; }

    /**
     * The char array is turned into a new String; the array itself is not kept.
     */
    public void setUserPwd (char[] ca)
      { _userPwd = new String(ca); }

    public void setTo (String s)
      { _to = s; }

    public void setCc (String s)
      { _cc = s; }

    public void setBcc (String s)
      { _bcc = s; }

    // Operations
    public void clear()
      {
        // Restores the field defaults but leaves _message as it is, so collected lines survive a
        // settings reset.
        _action           = 0; 
        _serverHost       = "smtp.gmail.com";
        _serverPort       = null;
        _userAddr         = "agent@mailer.example";
        _userPwd          = "YOUR_PASSWORD";
        _subject          = null;
        _to               = null;
        _cc               = null;
        _bcc              = null;
      }

    /**
     * Applies settings on top of current values and ignores unknown or null keys; to, cc and bcc
     * append, so calling it twice without clear() duplicates recipients.
     */
    public void setFromKeyValPairs (KeyValPair[] kvpa)
      {
        // Support both NULL and empty
        int kvpaLen = (kvpa == null)? 0 : kvpa.length;

        for (int i=0; i<kvpaLen; ++i)
          {
            KeyValPair kvp      = kvpa[i];
            String     entryKey = kvp.getKey();

            if (entryKey == null)
              { continue; }

                 // Keys match ignoring case; 0 is the default passed to getValAsInt, and any
                 // result outside 0..ACTION_MAX is then clamped to 0.
                 if (entryKey.equalsIgnoreCase("action"))     { _action     = kvp.getValAsInt(0);
                                                                if ((_action < 0) || (_action > ACTION_MAX)) // validate before storing in private var
                                                                  { _action = 0; }
                                                              }
            else if (entryKey.equalsIgnoreCase("serverhost")) { _serverHost = kvp.getVal(); }
            else if (entryKey.equalsIgnoreCase("serverport")) { _serverPort = kvp.getVal(); }
            else if (entryKey.equalsIgnoreCase("useraddr"))   { _userAddr   = kvp.getVal(); }
            else if (entryKey.equalsIgnoreCase("userpwd"))    { _userPwd    = Rot47.decrypt(kvp.getVal()); } // password is encrypted in CFF, so decrypt to store internally
       
            else if (entryKey.equalsIgnoreCase("to")) { if (_to == null)
                                                          { _to = kvp.getVal(); }
                                                        else
                                                          { _to += "," + kvp.getVal(); } // Add to end of CSV list
                                                      }

            else if (entryKey.equalsIgnoreCase("cc")) { if (_cc == null)
                                                          { _cc = kvp.getVal(); }
                                                        else
                                                          { _cc += "," + kvp.getVal(); } // Add to end of CSV list
                                                      }

            else if (entryKey.equalsIgnoreCase("bcc")) { if (_bcc == null)
                                                             { _bcc = kvp.getVal(); }
                                                           else
                                                             { _bcc += "," + kvp.getVal(); } // Add to end of CSV list
                                                         }
          }
      }

    /**
     * Builds one line that starts with "email" and always holds action; other fields appear only
     * when non-blank, e.g. _to "a,b" adds ",to=a,to=b". The password goes through Rot47.encrypt,
     * mirroring the Rot47.decrypt in both loaders, so reloading the line restores it.
     */
    public String getCffString()
      {
        //
        // Example: email,action=1,userpwd=ABCDEF,to=<addr1>,to=<addr2>
        //
        StringBuilder sb = new StringBuilder("email");

        // Action is written even when 0, so a reload sets NONE explicitly instead of keeping an
        // older value.
        sb.append("," + "action=" + _action);

        if ((_serverHost != null) && (_serverHost.trim().length() > 0))
          { sb.append("," + "serverhost=" + _serverHost); }

        if ((_serverPort != null) && (_serverPort.trim().length() > 0))
          { sb.append("," + "serverport=" + _serverPort); }

        if ((_userAddr   != null) && (_userAddr.trim().length()   > 0))
          { sb.append("," + "useraddr="   + _userAddr);   }

        if ((_userPwd    != null) && (_userPwd.trim().length()    > 0))
          { sb.append("," + "userpwd="    + Rot47.encrypt(_userPwd)); } // password is encrypted in CFF, so encrypt before adding to CFF

        // Expands the joined list into one key per address, the form setFromKeyValPairs joins
        // again on load.
        if ((_to  != null) && (_to.trim().length()  > 0))
          { sb.append("," + splitCsvWithKeys("to", _to)); }

        if ((_cc  != null) && (_cc.trim().length()  > 0))
          { sb.append("," + splitCsvWithKeys("cc", _cc)); }

        if ((_bcc != null) && (_bcc.trim().length() > 0))
          { sb.append("," + splitCsvWithKeys("bcc", _bcc)); }

        return sb.toString();
      }

    /**
     * Unlike setFromKeyValPairs, this replaces recipients: each list becomes null when its key is
     * absent or all its values are blank. A null or empty map only resets the action to NONE and
     * leaves the other fields unchanged.
     */
    public void updateFrom (OrderedMap m)
      {
        // Start with defaults
        if ((m == null) || (m.size() <= 0))
          {
            _action = 0; // NONE
            return;
          }
    
        // Individual entries
        String s;

        // A missing ACTION key keeps the current action; text that fails to parse becomes 0
        // through getAsInt.
        s       = m.getValueAsStringIgnoreCase("ACTION");      if (s != null) { _action     = getAsInt(s, 0); }

        if ((_action < 0) || (_action > ACTION_MAX)) // validate before storing in private var
          { _action = 0; }

        // Keys that are present are trimmed before storing; absent keys keep the current values.
        s  = m.getValueAsStringIgnoreCase("SERVERHOST");      if (s != null) { _serverHost = s.trim(); }
        s  = m.getValueAsStringIgnoreCase("SERVERPORT");      if (s != null) { _serverPort = s.trim(); }
        s  = m.getValueAsStringIgnoreCase("USERADDR");        if (s != null) { _userAddr   = s.trim(); }
        // The map holds the Rot47-encoded form written by getCffString, so it is decoded before
        // storing.
        s  = m.getValueAsStringIgnoreCase("USERPWD");         if (s != null) { _userPwd    = Rot47.decrypt(s.trim()); }

        _to  = getEntriesAsCsv (m, "TO");
        _cc  = getEntriesAsCsv (m, "CC");
        _bcc = getEntriesAsCsv (m, "BCC");
      }

    /**
     * Null or blank text is ignored. Every call first purges the store if a purge is due, then,
     * only in ACTION_ONETIME_ERRORS mode, records new texts and suppresses known ones. The check
     * compares the trimmed text, without the timestamp.
     */
    public void addToMessage (String msg)
      {
        if (msg == null)
          { return; }

        msg = msg.trim();

        if (msg.length() == 0)
          { return; }

        // If action is "onetime errors", include the message only if not previously included within the
        // past week
        boolean logIt = true;

        Date dateNow  = new Date();
        long longNow  = dateNow.getTime();

        // Time to check disk storage?
        long longNextCleanTime = _persistentStore.getAsLong("nextCleanTime");
        // Once the stored time is reached, a purge runs and the next one is set a day ahead, so
        // frequent messages still cause at most one purge per day.
        if (longNow >= longNextCleanTime)
          {
            // Removes entries recorded more than a week ago. A repeat becomes reportable again
            // only after a purge removes its entry, which can come up to a day after it turns a
            // week old.
            _persistentStore.removeOlderThan(longNow - PERSISTENCE_INTERVAL);                         // Clean older than 1 week old
            _persistentStore.set("nextCleanTime", longNow + PERSISTENCE_CLEAN_INTERVAL); // Set next clean day
          }

        // Log it?
        if (_action == ACTION_ONETIME_ERRORS)
          {
            // The first occurrence is recorded with the current time and still logged; later
            // identical texts are dropped until purged.
            if (_persistentStore.exists(msg)) // already in store - do not log
              { logIt = false; }
            else                              // not in store - add it
              { _persistentStore.addMsg (msg, longNow); }
          }

        // Each line is Date.toString() of the call time, a comma, then the trimmed text.
        if (logIt)
          { _message.add (dateNow.toString() + "," + msg); }
      }
    
    public void clearMessage()
      { _message.clear(); }

    /**
     * Blank settings become null first. It then returns with a console note when there is no
     * server, no recipient or nothing to send. A failure inside EmailUtil.sendGmail is caught and
     * printed, not rethrown.
     */
    public void send()
      {
        if (_action == ACTION_NONE) // source was empty or not specified
          { return; }
        
        if ((_action < 0) || (_action > ACTION_MAX))
          {
            System.out.println("Error in EmailInfo: Illegal email 'action' value: " + _action + ". Legal range is 0.." + ACTION_MAX);
            return;
          }

        // Prep for safety
        if (_serverHost != null)
          {
            // The trimmed values are written back into the fields, so send changes the object's
            // settings as well as reading them.
            _serverHost = _serverHost.trim();
            if (_serverHost.length() == 0)
              { _serverHost = null; }
          }

        if (_serverPort != null)
          {
            _serverPort = _serverPort.trim();
            if (_serverPort.length() == 0)
              { _serverPort = null; }
          }

        if (_to != null)
          {
            _to = _to.trim();
            if (_to.length() == 0)
              { _to = null; }
          }

        if (_cc != null)
          {
            _cc = _cc.trim();
            if (_cc.length() == 0)
              { _cc = null; }
          }

        if (_bcc != null)
          {
            _bcc = _bcc.trim();
            if (_bcc.length() == 0)
              { _bcc = null; }
          }

        // Error checking
        if (_serverHost == null)
          {
            System.out.println("Note: No email sent because: server information unknown");
            return;
          }

        // One non-empty list among to, cc and bcc is enough to send.
        if ((_to == null) && (_cc == null) && (_bcc == null))
          {
            System.out.println("Note: No email sent because: no recipient addresses provided");
            return;
          }

        if (_message.size() == 0)
          {
            // Only ACTION_ALWAYS sends an empty batch; the placeholder line goes through
            // addToMessage, which does no duplicate check in this mode.
            if (_action != ACTION_ALWAYS)
              {
                System.out.println("Note: No email sent because: nothing to send");
                return;
              }

            // Message requires a non-empty body - use dummy
            addToMessage("Guru Agent run completed. No Errors detected");
          }

        if ((_subject == null) || (_subject.length() == 0))
          { _subject = "Guru Agent results (" + (new Date()).toString() + ")"; }

        // Form message
        StringBuilder sb = new StringBuilder();

        // One line per message, each ending in a newline, the last one included.
        for (String s : _message)
          { sb.append (s).append ('\n'); }

        String emailContent = sb.toString();

        // Send email message
        try
          {
            System.out.println ("Sending email");
            System.out.println ("    Subject=" + _subject);

            // Send message
            EmailUtil.sendGmail (_serverHost, _serverPort, _userAddr, _userPwd, _to, _cc, _bcc, _subject, emailContent);

            System.out.println ("Email message sent");
          }
        catch (Exception e)
          {
            // The error appears only on standard output; the caller cannot tell whether the email
            // went out.
            System.out.println ("Error sending email message: " + e);
          }
      }

    // Util
    private static int getAsInt (String s, int defaultVal)
      {
        // Any parse failure, null included, returns the default; the text is not trimmed, so " 2"
        // also gives the default.
        try             { return Integer.parseInt(s);  }
        catch (Exception e) { return defaultVal;           }
      }

    /**
     * Collects every entry whose key matches ignoring case, in map order, trimming values and
     * skipping blanks, e.g. TO=a, CC=x, to=" b ", TO=" " gives "a,b". Returns null when the first
     * lookup finds no value or every match is blank.
     */
    private static String getEntriesAsCsv (OrderedMap m, String key)
      {
        if ((m == null) || (key == null))
          { return null; }

        if (m.getValueAsStringIgnoreCase(key) == null)
          { return null; }

        // Key was found at least once, gather key values
        StringBuilder sb       = new StringBuilder();
        boolean       gotFirstOne = false;
        int           len      = m.size();

        // Walks the map by index, since a plain key lookup returns only one value and recipients
        // may repeat.
        for (int i=0; i<len; ++i)
          {
            String entryKey = m.getKeyAtAsString (i);

            if (!key.equalsIgnoreCase(entryKey))
              { continue; }

            String entryVal = m.getValueAtAsString(i);
                   if (entryVal != null)
                     { entryVal = entryVal.trim(); }

            if ((entryVal == null) || (entryVal.length() <= 0))
              { continue; }

            if (gotFirstOne) // add "," since at least two values collected
              { sb.append(","); }

            sb.append(entryVal);

            gotFirstOne = true;
          }

        if (sb.length() == 0)
          { return null; }

        return sb.toString();
      }

    private static String splitCsvWithKeys (String keyName, String csvString)
      {
        /*
            Example:
                Input:  keyName='to'  csvString="addr1,addr2,addr3"
                Return: "to=addr1,to=addr2,to=addr3"
        */

        StringBuilder sb  = new StringBuilder();
        // A null array from Csv.toArray is treated as empty, giving an empty string.
        String[]      sa  = Csv.toArray (csvString);
        int           len = (sa == null)? 0 : sa.length;

        for (int i=0; i<len; ++i)
          {
           if (i > 0)
              { sb.append(","); }

            sb.append(keyName).append("=").append(sa[i]);
          }

        return sb.toString();
      }

    // Diagnostics
    @Override
    public String toString()
      {
        // Diagnostic text that shows the password in the same Rot47-encoded form as the CFF line.
        StringBuilder sb = new StringBuilder();

        sb.append ("action=" + _action);

        if (_serverHost != null)
          { sb.append (", host=").append(_serverHost); }

        if (_serverPort != null)
          { sb.append (", port=").append(_serverPort); }

        if (_userAddr  != null)
          { sb.append (", user=").append(_userAddr); }

        if (_userPwd != null)
          { sb.append(", pwd=").append(Rot47.encrypt(_userPwd)); }

        if (_subject   != null)
          { sb.append(", subject[").append(_subject).append("]"); }

        if (_to  != null)
          { sb.append (", TO:").append(_to);   }

        if (_cc  != null)
          { sb.append (", CC:").append(_cc);   }

        if (_bcc != null)
          { sb.append (", BCC:").append(_bcc); }

        return sb.toString();
      }
  } // class EmailInfo
