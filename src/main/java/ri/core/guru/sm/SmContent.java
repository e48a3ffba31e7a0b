package ri.core.guru.sm;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import ri.core.container.ByteBuffer;
import ri.core.container.KeyValPair;
import ri.core.container.OrderedMap;
import ri.core.riri.RiriSep;
import ri.core.util.Csv;
import ri.core.util.RiString;
import ri.core.web.CanJson;

/**
 * Queued message lines, each a list of string tokens (sub-messages). Adds always go to the last
 * line. Lines can be encoded as RIRI bytes (ascii 28 before each line, ascii 29 between its
 * sub-messages) or as json.
 */
public class SmContent implements CanJson {
    // the core collection of message lines (as strings)
    //   (lines queued and any extra information appended to the lines, therefore this class
    //    exists to simplify these operations, and to facilitate translation to binary data to deliver)
    // each line is a sub-collection of strings, each string is one 'token' of a line
    private List<ArrayList<String>> _msgs = new ArrayList<ArrayList<String>>();
    public SmContent() {
    }
    /**
        constructor takes a string (optionally CSV) and adds it to the first ArrayList/line in the content collection
    **/
    public SmContent(String s, boolean csv) {
        // Starts message 0 so the string becomes its first sub-message.
        newMsg();
        addSubMsg(s, csv);
    }
    public SmContent(byte[] rawBytes) {
        newMsg();
        addSubMsg(rawBytes, false);
    }
    public SmContent(List<String> subMsgs) {
        newMsg();
        addSubMsgs(subMsgs);
    }

    //////////////////// ADD SubMsg Lines To Me  ///////////////////////////////
    /**
        start a new (empty) message which the SubMsg-based 'add' calls will add to
    **/
    public void newMsg() {
        _msgs.add(new ArrayList<String>());
    }
    /**
        Add a new encapsulated sub-message to the last message (a message is created if none exists)

        if csv is true, each csv field is added as its own sub-message
    **/
    public void addSubMsg(String s, boolean csv) {
        // With no message yet, one is created, so callers may add without calling newMsg() first.
        int cnt = getMsgCnt();
        if (cnt == 0) {
            newMsg();
            cnt++;
        }
        List<String> msg = getMsg(cnt - 1);
        if (csv) {
            // A null result from Csv.toArray adds no sub-message, though the message itself now
            // exists.
            String[] sa = Csv.toArray(s);
            int len = sa == null ? 0 : sa.length;
            for (int i=0; i<len; i++) {
                msg.add(sa[i]);
            }
        } else {
            msg.add(s);
        }
    }
    /**
        Add a new encapsulated sub-message
    **/
    public void addSubMsg(byte[] bytes, boolean csv) {
        int cnt = getMsgCnt();
        if (cnt == 0) {
            newMsg();
            cnt++;
        }
        List<String> msg = getMsg(cnt - 1);
        if (csv) {
            byte[][] baa = Csv.toByteArray(bytes, (byte) ',', 0);
            int len = baa == null ? 0 : baa.length;
            for (int i=0; i<len; i++) {
                // ISO-8859-1 maps each byte 0-255 to exactly one char, so appendAsRiriBytes()
                // writes the same bytes back out.
                msg.add(new String(baa[i], StandardCharsets.ISO_8859_1));
            }
        } else {
            msg.add(new String(bytes, StandardCharsets.ISO_8859_1));
        }
    }
    /**
        Add a set of encapsulated sub-messages to the last message

        note: null members are skipped
    **/
    public void addSubMsgs(List<String> subMsgs) {
        int cnt = subMsgs == null ? 0 : subMsgs.size();
        for (int i=0; i<cnt; i++) {
            // Each non-null member becomes its own sub-message of the last message, via
            // toString().
            Object ob = subMsgs.get(i);
            if (ob != null)
                addSubMsg(ob.toString(), false);
        }
    }
    /**
        Create and add to Sm a new sub-message 'array', concatenation of 'firstItem' and all of theRest

        items are connected by the ascii-character 30 (ascii symbol 'record separator')
    **/
    public void makeSubMsgFrom(Object firstItem, Object[] theRest) {
        // Null items become empty fields, so positions are kept: firstItem "a" with theRest {"b",
        // null, "c"} gives a, ascii 30, b, ascii 30, ascii 30, c.
        StringBuffer sb = new StringBuffer();
        sb.append(firstItem == null ? "" : firstItem);
        int len = theRest == null ? 0 : theRest.length;
        for (int i=0; i<len; i++)
            sb.append('\u001e').append(theRest[i] == null ? "" : theRest[i]);
        addSubMsg(sb.toString(), false);
    }
    /**
        Create and add to Sm a new sub-message 'array' of theRest (if theRest is null, an empty sub-message is added)
    **/
    public void makeSubMsgFrom(Object[] theRest) {
        // Every item, the first included, is preceded by ascii 30, so {"a","b"} gives ascii 30, a,
        // ascii 30, b. A null or empty array adds an empty-string sub-message.
        StringBuffer sb = new StringBuffer();
        int len = theRest == null ? 0 : theRest.length;
        for (int i=0; i<len; i++)
            sb.append('\u001e').append(theRest[i] == null ? "" : theRest[i]);
        addSubMsg(sb.toString(), false);
    }
    /**
        Create and add to Sm a new sub-message 'array' of the csvString

        parameter MUST be of the format:
            field1,field2,field3, etc. (as many fields as desired, numer can vary)

        resulting in the following being added as one sub-section of the current Sm:
            field1\x1efield2\x1efield3, etc.
    **/
    public void makeSubMsgFrom(String csv) {
        // A null argument adds nothing. There are no quoting rules: every comma is replaced,
        // including one inside quotes, so "x,y" becomes x, ascii 30, y.
        if (csv == null) return;
        StringBuffer sb = new StringBuffer(csv);
        int len = csv.length();
        for (int i=0; i<len; i++)
            if (sb.charAt(i) == ',')
                sb.setCharAt(i, '\u001e');
        addSubMsg(sb.toString(), false);
    }

    //////////////////// NON-ADD get SmAbstract STUFF ///////////////////////////////
    /**
        Return true if content has at least one non-null sub-message (if the sub-message happens to be an empty-string, it will be included in the content)
    **/
    public boolean hasContent() {
        // Only the first sub-message of message 0 is examined; anything in later messages is not
        // seen when message 0 is empty.
        if (getMsgCnt() == 0) return false;
        List<String> msg = getMsg(0);
        if (msg == null || msg.size() == 0) return false;
        Object ob = msg.get(0);
        if (ob == null) return false;
        return true;
    }
    /**
        Retrieve queued Sm count/size
    **/
    public int getMsgCnt() {
        return _msgs == null ? 0 : _msgs.size();
    }
    /**
        Retrieve the sub-messages of the specified message as key/value pairs (null sub-messages are skipped)
    **/
    public OrderedMap getMsgAsOrderedMap(int ndxMsg, boolean allowDuplicateKeynames) {
        // Each non-null sub-message is parsed by KeyValPair. Whether a repeated key is kept
        // depends on the flag given to OrderedMap.
        OrderedMap map = new OrderedMap(allowDuplicateKeynames);
        List<String> msg = getMsg(ndxMsg);
        int cnt = msg == null ? 0 : msg.size();
        for (int i=0; i<cnt; i++) {
            Object ob = msg.get(i);
            if (ob != null)
                map.put(new KeyValPair(ob.toString(), false));
        }
        return map;
    }
    /**
        Retrieve a single message ArrayList (not the sub-message items inside this Msg but the entire thing)

        if the parameter is out-of-range (< 0 OR >= _msgs.size()), an exception results
    **/
    public List<String> getMsg(int i) {
        // Returns the live list, so changes made to it show up in this content.
        return _msgs.get(i);
    }
    /**
        Retrieve a sub-msg count for the specified (0-relative) message from the Sm collection

        if the parameter whichMsg is out of range, an exception results
    **/
    public int getSubMsgCntFor(int whichMsg) {
        List<String> msg = getMsg(whichMsg);
        return msg == null ? 0 : msg.size();
    }
    /**
     * Static form for any list; null counts as 0.
     */
    public static int getSubMsgCntFor(List<?> msg) {
        return msg == null ? 0 : msg.size();
    }
    /**
        Retrieve a single submessage from the Sm collection as a string
    **/
    public String getSubMsgAsStringFrom(int whichMsg, int whichSubMsg) {
        List<String> msg = getMsg(whichMsg);
        // An out-of-range whichSubMsg throws; a null entry is returned as "".
        Object ob = msg.get(whichSubMsg);
        return ob == null ? "" : ob.toString();
    }

    //////////////////// ridb-like utility: for when this is used on a guru-server /////////////////////
    /**
        Return the content as a RIRI-formatted byte-array (null if there is no content)
    **/
    public byte[] getAsRiriBytes() {
        // Returns null rather than an empty array when hasContent() is false, so callers must
        // check for null.
        if (!hasContent()) return null;
        ByteBuffer bb = new ByteBuffer();
        appendAsRiriBytes(bb);
        return bb.toBytes();
    }
    /**
     * Writes every message, including one without sub-messages, which still gets its ascii 28.
     * [["a","b"],["c"]] gives 28 a 29 b 28 c.
     */
    public void appendAsRiriBytes(ByteBuffer bb) {
        int msgCnt = getMsgCnt();
        for (int i=0; i<msgCnt; i++) {
            // each message starts with ascii 28, its sub-messages are separated by ascii 29
            bb.append((byte) 28);
            int subMsgCnt = getSubMsgCntFor(i);
            for (int j=0; j<subMsgCnt; j++) {
                if (j != 0)
                    bb.append((byte) 29);
                try {
                    // Reverses the byte-to-char mapping of addSubMsg(byte[]). Chars above 255
                    // cannot be encoded and are replaced by getBytes().
                    bb.append(getSubMsgAsStringFrom(i, j).getBytes("ISO-8859-1"));
                }
                catch (UnsupportedEncodingException uee) {
                    System.out.println("Error in " + getClass().getName() + ".appendAsRiriBytes(): " + uee);
                }
            }
        }
    }

    //////////////////// json utility: for use when content contains name=value pairs //////////////////
    private Object getAsJson(Object ob) {
        // A null sub-message becomes an empty string.
        if (ob == null) return "";
        String s = ob.toString();
        boolean useRiStrings = false;
        // the presence of riri-sep chars (ascii 1 or 2) in the data signals either of two possibilities:
        // `.     1. the user submitted data with these characters expecting them to be evaluated
        // `.     2. a background process created the data with the intension that it would be logged
        if (s.indexOf(1) >= 0  ||  s.indexOf(2) >= 0)
          useRiStrings = true;
        // if a name/value-pair exists, separate-out the name from the value(s)
        String[] sa = RiriSep.separateAtLevel(3, s);
        int len = sa == null ? 0 : sa.length;
        if (len == 0) return "";
        // '=' is looked for before ':', so "k:v=w" gives the name "k:v" and the value "w".
        int pos = sa[0].indexOf('=');
        if (pos < 0) pos = sa[0].indexOf(':');
        String keyName = null;
        int ndx = 0;
        if (pos >= 0) {
            keyName = sa[0].substring(0, pos);
            // "name=" with nothing after it drops that empty value by starting at ndx 1. Otherwise
            // the first part keeps only the text after the separator.
            if (pos < sa[0].length() - 1)
                sa[0] = sa[0].substring(pos + 1);
            else
                ndx++;
        }
        // Exactly one value is returned as a plain string, rebuilt as "name=value" if named. A
        // lone "k=" leaves no values and becomes {"k":[]}.
        if ((len - ndx) == 1) {
            Object retVal;
            if (useRiStrings)
                retVal = new RiString(sa[ndx]).toJson();
            else
                retVal = sa[ndx];
            if (keyName == null)
                return retVal;
            return keyName + '=' + retVal;
        }
        // create a json-array for the values (ndx was incremented if a keyName was found with an empty first value)
        JSONArray jsa = new JSONArray();
        if (useRiStrings) {
            for (; ndx<len; ndx++)
              jsa.add(new RiString(sa[ndx]).toJson());
        }
        else {
            for (; ndx<len; ndx++)
              jsa.add(sa[ndx]);
        }
        if (keyName == null)
            return jsa;
        JSONObject jso = new JSONObject();
        jso.put(keyName, jsa);
        return jso;
    }
    /**
        Returns the content as a json-array, containing one json-array per message.

        Each sub-msg of a message is converted by getAsJson():
                a leading 'name=' or 'name:' names the value(s),
                a single value stays a string ("name=value" if named),
                several values become a json-array (wrapped in a json-object under the name if named)
    **/
    public Object toJson() {

        // The result has one array per message, including an empty array for a message with no
        // sub-messages.
        JSONArray jsonMsgList = new JSONArray();
        // (the json object array will be the same size as the root size of my message array/msg count)
        int msgCnt = getMsgCnt();
        for (int msgNdx=0; msgNdx<msgCnt; msgNdx++) {
            // each line becomes its own jsa in the main list
            JSONArray jsonSubmsgs = new JSONArray();
            jsonMsgList.add(jsonSubmsgs);
            List<String> aMsg = getMsg(msgNdx);
            int submsgCnt = aMsg == null ? 0 : aMsg.size();
            for (int submsgNdx=0; submsgNdx<submsgCnt; submsgNdx++)
                // each submsg becomes its own entry in the jsa-as-array-of-values
                jsonSubmsgs.add(getAsJson(aMsg.get(submsgNdx)));
        }
        return jsonMsgList;
    }
    /**
     * Each sub-message is prefixed by " +", and null prints as nothing: ["a","b"] gives " +a +b".
     */
    public static String toString(List<String> msg) {
        StringBuffer sb = new StringBuffer();
        int subMsgCnt = msg == null ? 0 : msg.size();
        for (int j=0; j<subMsgCnt; j++) {
            sb.append(" +");
            String subMsg = msg.get(j);
            sb.append(subMsg == null ? "" : subMsg);
        }
        return sb.toString();
    }
    /**
     * Each message is prefixed by " ^": [["a"],["b","c"]] gives " ^ +a ^ +b +c".
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        int msgCnt = getMsgCnt();
        for (int i=0; i<msgCnt; i++) {
            List<String> msg = getMsg(i);
            sb.append(" ^");
            int subMsgCnt = msg == null ? 0 : msg.size();
            for (int j=0; j<subMsgCnt; j++) {
                sb.append(" +");
                Object subMsg = msg.get(j);
                sb.append(subMsg == null ? "" : subMsg.toString());
            }
        }
        return sb.toString();
    }
}
