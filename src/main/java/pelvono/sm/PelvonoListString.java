package pelvono.sm;

import pelvono.util.Base64;
import pelvono.util.GuruUtilities;
import pelvono.util.RtByteBuffer;

/**
 * Text with an optional packed header. A first byte of 1 means type byte plus 4 Base64 chars; 2
 * adds 2 more chars and an action command. Any other first byte means the bytes are plain text.
 */
public class PelvonoListString {
    private String _theString;

    private int    _tag;
    private int    _indent;
    private int    _attribNdx;
    private int    _pageNdx;
    private String _action;
    private byte[] _cachedRiriBytes;
    private byte[] _source;

    /** Convert a '%'-prefixed definition string ("%tag[:color[:indent]] text") to an encoded list string. */
    public static String fromDef(String def) {
        if (!def.startsWith("%"))
            return def;
        // With no space, pos is -1, so substring throws and the catch returns def unchanged. A
        // non-numeric field does the same.
        int pos = def.indexOf(" ");
        try {
        String[] tmpArray = def.substring(1, pos).split(":");

        int tag = Integer.parseInt(tmpArray[0]);
        int color = 0;
        int colorSet = 0;
        if (tmpArray.length > 1) {
            int colorTmp = Integer.parseInt(tmpArray[1]);
            // The color field packs two values. For example, "%5:35 hi" gives colorTmp 35 = 0x23,
            // so colorSet is 2 and color is 3.
            colorSet = colorTmp >> 4;
            color = colorTmp & 0xf;
        }
        int indent = 0;
        if (tmpArray.length > 2) {
            indent = Integer.parseInt(tmpArray[2]);
        }

        // colorSet goes into the page slot. Only the text after the first space becomes the
        // payload.
        return new PelvonoListString(def.substring(pos + 1), tag, indent, color, colorSet, null).emitSelfAsString();
        } catch (RuntimeException e) {
            return def;  // no "%tag[:color[:indent]] " header: plain text
        }
    }

    /**
     * Construct a new ListString.
     * 
     * @param text
     *            the string.
     * @param tag
     *            the ID of the reply.
     * @param indent
     *            the indent level [0-15].
     * @param attributesNdx
     *            the color index.
     * @param pelvonoPage
     *            the page index.
     * @param action
     *            the optional action command.
     */
    public PelvonoListString(String text, int tag, int indent, int attributesNdx, int pelvonoPage, String action) {
        this(text);
        _tag = tag;
        _indent = indent;
        _attribNdx = attributesNdx;
        _pageNdx = pelvonoPage;
        _action = action;
        _cachedRiriBytes = null;
    }

    /**
     * Construct a new ListString.
     */
    public PelvonoListString(String text, int tag) {
        this(text);
        _tag = tag;
        _cachedRiriBytes = null;
    }

    /**
     * Construct a new ListString.
     */
    public PelvonoListString(String text, int tag, int indent) {
        this(text);
        _tag = tag;
        _cachedRiriBytes = null;
        _indent = indent;
    }

    /**
     * Construct a new ListString.
     * 
     * @param s
     *            the encoded list string.
     */
    public PelvonoListString(String s) {
        this(s == null ? null : GuruUtilities.asBytes(s));
    }

    /**
     * Constructor based on the raw buf. This is the main one.
     * 
     * @param bytes
     */
    public PelvonoListString(byte[] bytes) {
        _theString = "";
        _tag = 0;
        _indent = 0;
        _attribNdx = 0;
        _pageNdx = 0;
        _action = null;
        _cachedRiriBytes = null;
        // Six-byte scratch area reused by every emit. Bytes 3-5 are only rewritten when an action
        // is present; type 1 output only uses bytes 0-2.
        _source = new byte[6];

        // Keeps the input as the encoding, so an unchanged object re-emits exactly the bytes it
        // was built from.
        _cachedRiriBytes = bytes;
        initFrom(bytes);
    }

    /**
     * Initialize this object based on the given buf. Sets all the instance fields.
     * 
     * @param bytes
     *            the buf.
     */
    private void initFrom(byte[] bytes) {
        int bytesLen = bytes == null ? 0 : bytes.length;
        if (bytesLen == 0)
            return;

        boolean isType1 = false;
        boolean isType2 = false;
        switch (bytes[0]) {
        case 1: // type 1: type byte, 4 Base64 header chars
            isType1 = true;
            break;
        case 2: // type 2: type byte, 6 Base64 header chars, action command
            isType2 = true;
            break;
        default:
            _theString = new String(bytes);
            return;
        }

        // Get the bytes representing the format: color, indent, page, tag.
        // Type 2 is padded out to a full 8-char Base64 block for decoding.
        byte[] rawHeaderBytes = null;
        byte[] decodedHeader = null;
        int headerOffset = 0;
        int actionLength = 0;

        if (isType1) {
            // Type 1 needs at least 5 input bytes, and type 2 needs at least 7.
            rawHeaderBytes = new byte[] { bytes[1], bytes[2], bytes[3], bytes[4] };
            headerOffset = 5;
        } else { // 2
            // Chars 4 and 5 are not sent. Decoding 'A' (zero) for them sets byte 3 and the high
            // nibble of byte 4 to 0, so only action lengths up to 4095 come back intact.
            rawHeaderBytes = new byte[] { bytes[1], bytes[2], bytes[3], bytes[4], (byte) 'A', (byte) 'A', bytes[5],
                    bytes[6] };
            headerOffset = 7;
        }

        try {
            decodedHeader = Base64.decode(rawHeaderBytes);
            // Big-endian 24-bit value from decoded bytes 0-2.
            int val = (decodedHeader[2] & 0xff) + ((decodedHeader[1] & 0xff) << 8) + ((decodedHeader[0] & 0xff) << 16);

            // Layout: color in bits 20-23, indent in 16-19, page in 14-15, tag in 0-13. For
            // example, color 3, indent 2, page 1, tag 5 gives 0x324005.
            _attribNdx = (val >>> 20) & 0xf;
            _indent = (val >>> 16) & 0xf;
            _pageNdx = (val >>> 14) & 0x3;
            _tag = val & 0x3fff;

            if (isType2) {
                actionLength = ((decodedHeader[4] & 0xff) << 8) + (decodedHeader[5] & 0xff);
                // A length running past the data becomes 0, so the action is "" (not null) and
                // everything after the header is text.
                if (headerOffset + actionLength > bytesLen) {
                    System.out.println("Error parsing RiString (type 2) action cmd because of length: action cmd length=" + 
                    		actionLength + ". Available string length=" + (bytesLen - headerOffset));
                    actionLength = 0;
                }
                _action = new String(bytes, headerOffset, actionLength);
            }
        } catch (Exception e) {
            System.out.println("Unable to convert RiString header because: " + e);
        }

        int offset = headerOffset + actionLength;
        _theString = new String(bytes, offset, bytesLen - offset);
    }

    /**
     * Encode the content into an byte buffer.
     * 
     * @return the buffer.
     */
    public byte[] emitSelfAsBytes(boolean headerOnly) {
        // Any change to the fields must null the cache, or this returns a stale encoding.
        if (_cachedRiriBytes != null && !headerOnly)
            return _cachedRiriBytes;

        // With every field zero and no action, no type byte is written. A header-only request then
        // gets null.
        if (_tag == 0 && _indent == 0 && _attribNdx == 0 && _pageNdx == 0 && _action == null) {
            // plain string, no header needed
            _cachedRiriBytes = _theString.getBytes();
            if (headerOnly)
                return null;
            return _cachedRiriBytes;
        }

        // otherwise we build up the header
        int expectedLen = 5; // type byte plus 4 bytes
        // Initial capacity only; the buffer length is whatever gets appended.
        expectedLen += _theString != null && !headerOnly ? _theString.length() : 0;
        expectedLen += _action == null ? 0 : (_action.length() + 2);

        RtByteBuffer bytes = new RtByteBuffer(expectedLen);

        // type
        bytes.append(_action == null ? (byte) 1 : (byte) 2);

        // Pack the fields into an int: 4 bits color, 4 bits indent, 2 bits page, 14 bits tag.
        int val = 0;
        // Each value is masked to its field width, so out-of-range bits are dropped; tag 16384
        // becomes 0.
        val |= _tag & 0x3fff;
        val |= (_attribNdx & 0xf) << 20; 
        val |= (_indent & 0xf) << 16;
        val |= (_pageNdx & 0x3) << 14;

        // Pump the bytes into our working buffer, in big-endian order
        _source[2] = (byte) (val & 0x0ff);
        _source[1] = (byte) ((val & 0x0ff00) >>> 8);
        _source[0] = (byte) ((val & 0x0ff0000) >>> 16);

        byte[] actionBytes = null;
        int actionLength = 0;
        int headerBytesLen = 3;
        if (_action != null) {
            actionBytes = _action.getBytes();
            actionLength = actionBytes.length;
            _source[5] = (byte) (actionLength & 0x0ff);
            _source[4] = (byte) ((actionLength & 0x0ff00) >>> 8);
            // Byte 3 is always zero; the decoder restores it from the padding 'A'.
            _source[3] = 0;
            headerBytesLen = 6;
        }
        try {
            // 6 bytes encode to 8 chars. Chars 0-3 carry bytes 0-2; chars 6-7 carry the low 12
            // bits of the action length.
            byte[] encoded = Base64.encodeBytesToBytes(_source);
            for (int i = 0; i < 4; i++)
                bytes.append(encoded[i]);
            if (headerBytesLen == 6) {
                bytes.append(encoded[6]);
                bytes.append(encoded[7]);
            }
        } catch (Exception e) {
            System.out.println("Error creating RiString: " + e);
        }
        // Returns the type byte and header chars only. The result is not cached.
        if (headerOnly)
            return bytes.toBytes();
        if (actionBytes != null)
            bytes.append(actionBytes);
        if (_theString != null)
            bytes.append(_theString.getBytes());

        _cachedRiriBytes = bytes.toBytes();
        return _cachedRiriBytes;
    }

    /**
     * Encode the content into a string.
     * 
     * @return the encoded string.
     */
    public String emitSelfAsString() {
        return emitSelfAsString(false);
    }

    /**
     * Encode the content into a string.
     * 
     * @return the encoded string, or null for a header-only request on a plain string.
     */
    public String emitSelfAsString(boolean headerOnly) {
        byte[] bytes = emitSelfAsBytes(headerOnly);
        return bytes == null ? null : new String(bytes);
    }

    /** The visible payload of the string. */
    public void setString(String s) {
        _cachedRiriBytes = null;
        _theString = s;
    }

    /** The visible payload of the string. */
    public String getString() {
        return _theString;
    }

    /** Zero meaning no indent, 0x0f max indent. */
    public int getIndentVal() {
        return _indent;
    }

    /** Set the color index. */
    public void setColorVal(int val) {
        _cachedRiriBytes = null;
        _attribNdx = val;
    }

    /** Get the color index. */
    public int getAttrIndex() {
        return _attribNdx;
    }

    /** The page index (2 bits). */
    public int getFontStyle() {
        return _pageNdx;
    }

    public int getTag() {
        return _tag;
    }

    /**
     * Returns the action command, if any.
     * 
     * @return the optional String action command; may be null.
     */
    public String getAction() {
        return _action;
    }

    private static final PelvonoListString[] EMPTY = new PelvonoListString[0];

    /**
     * Returns an array of PelvonoListStrings parsed out from the given RIRI delimited string.
     * 
     * @param s
     *            the string.
     * @param sepBy
     *            the character used to separate the strings.
     * @param offset
     *            the offset of the deliminator to begin parsing at. If unknown, just send -1.
     * @return
     */
    public static PelvonoListString[] getAsArray(String s, char sepBy, int offset) {
        // A negative offset means skip one leading separator, if present.
        int strLen = s == null ? 0 : s.length();
        if (offset < 0) {
            if (strLen < 1)
                return EMPTY;
            if (s.charAt(0) == sepBy)
                offset = 1;
            else
                offset = 0;
        }

        if (strLen - offset <= 0)
            return EMPTY;

        // Counted from offset; fields = separators + 1.
        int fieldCnt = 0; // fields = delimiters + 1
        for (int i = offset; i < strLen; i++) {
            if (s.charAt(i) == sepBy)
                fieldCnt++;
        }
        fieldCnt += 1;

        PelvonoListString[] outArray = new PelvonoListString[fieldCnt];
        int whichString = 0;
        int i = offset;
        boolean done = false;
        // Fields are split on sepBy, and each is parsed through the String constructor so encoded
        // headers are decoded.
        do {
            StringBuffer sb = new StringBuffer();
            boolean loopDone = false;
            do {
                char ch = s.charAt(i);
                if (ch == sepBy)
                    loopDone = true;
                else
                    sb.append(ch);

                i++;
                if (i >= strLen) {
                    loopDone = true;
                    done = true;
                }
            } while (!loopDone);
            outArray[whichString++] = new PelvonoListString(sb.toString());
        } while (!done);
        // A trailing separator leaves one slot unfilled. For example, "a;b;" counts 3 fields,
        // parses "a" and "b", and the third becomes "".
        if (whichString < fieldCnt)
            outArray[whichString] = new PelvonoListString("");

        return outArray;
    }

    @Override
    public String toString() {
        return getString() + " tag:" + getTag();
    }
}
