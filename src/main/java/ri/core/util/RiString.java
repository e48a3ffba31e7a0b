package ri.core.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import org.json.simple.JSONObject;

import ri.core.container.ByteBuffer;
import ri.core.web.CanJson;

/**
 * A text line with tag, indent, color, font style and an optional action, serialized as .riri
 * bytes.
 */
public class RiString implements CanJson {

	private String _theString	 =  "";
	private int    _tag          =  0;
	private int    _indent       =  0;
	private int    _color        =  0;
	private int    _fontStyle    =  0;
	private String _action       = null;
	/**
	 * Every setter and field-setting constructor must null this. Otherwise emitSelfAsBytes returns
	 * bytes that lack the new fields.
	 */
	private byte[] _cachedRiriBytes =  null;
    /**
     * [0..2] hold the packed fields, [3] is always 0, and [4..5] hold the action length.
     */
    private byte[] _source       = new byte[6];  // maximum expected length is header need to encode

	private static final RiString[] EMPTY_ARRAY = new RiString[0];

	public RiString(String text, int tag, int indent, int color, int fontStyle, String action)  {
		this(text);
		_tag = tag;
		_indent = indent;
		_color = color;
		_fontStyle = fontStyle;
		_action = action;
		_cachedRiriBytes = null;
	}

	public RiString(String text, int tag)  {
		this(text);
		_tag = tag;
		_cachedRiriBytes = null;
	}

	public RiString(String text, int tag, int indent)  {
		this(text);
		_tag = tag;
		_indent = indent;
		_cachedRiriBytes = null;
	}

	public RiString(String s) {
		// getBytes uses the platform default charset, and so do the String(byte[]) decodes below.
		this(s == null ? null : s.getBytes());
	}

	public RiString(byte[] bytes) {
        _cachedRiriBytes = bytes;  // emitted again unchanged
        // byte[0] == 1    => no action cmd
        // byte[0] == 2    => action, its length encoded in the header
        // byte[0] == '%'  => old school ansi ...check for now
        // byte[1]..[4]    => base64 encoded header, 24 bits
        initFrom(bytes);
	}

	private void initFrom(byte[] bytes) {
        int bytesLen = bytes == null ? 0 : bytes.length;
        if (bytesLen == 0)  return;  // done

        boolean isType1   = false;
        boolean isType2   = false;
        boolean isPercent = false;

		// return early if we don't recognize this as an encoded .riri string
		switch (bytes[0]) {
		case 2:  isType2 = true;    break;
		case 1:  isType1 = true;    break;
		case '%':isPercent = true;  break;
		default:  // not a new .riri string (type 1 or 2) or old stype ansi  %<tag>:<color rgb>:<indent> <line text>
            _theString = new String(bytes);
			return;  // done here, without error
		}

		if (isPercent) {
			String def = new String(bytes);
			int pos = def.indexOf(" ");
			try {
			// With no space, pos is -1 and substring throws. The catch then keeps the whole text.
			// "%5:18:2 hello" gives tag 5, font style 1, color 2, indent 2 and text "hello".
			String[] tmpArray = def.substring(1, pos).split(":");
			_tag    = Integer.parseInt(tmpArray[0]);

			int color    = 0;
			int colorSet = 0;
			if (tmpArray.length > 1) {
				int colorTmp = Integer.parseInt(tmpArray[1]);
				_fontStyle   = colorTmp >> 4;  // upper bits are the font style
				_color       = colorTmp & 15;  // grab first four bits (=0000 0000 0000 1111)
			}

			int indent   = 0;
			if (tmpArray.length > 2)
				_indent   = Integer.parseInt(tmpArray[2]);

			_theString = def.substring(pos+1);
			} catch (RuntimeException e) {
				// no ansi header after all: keep the whole text as plain text
				_tag       = 0;
				_color     = 0;
				_fontStyle = 0;
				_indent    = 0;
				_theString = def;
			}
			return;
		}

        // decoded header: b0..b2 hold the packed fields, b4..b5 the action length (type 2 only)
		byte[] rawHeaderBytes = null;
        byte[] decodedHeader  = null;

        int headerOffset = 0;
        int actionLength = 0;

		// Expects at least 5 bytes for type 1 and 7 for type 2. The text starts right after the
		// header.
		if (isType1) {
            rawHeaderBytes = new byte[] {bytes[1], bytes[2], bytes[3], bytes[4]};
            headerOffset = 5;
        } else {
            // need to add two bytes to make triple base64 work 
            rawHeaderBytes = new byte[] {bytes[1], bytes[2], bytes[3], bytes[4], 'A', 'A', bytes[5], bytes[6]};
            headerOffset = 7;
        }

        try {
			// decode base64 to byte[]
			decodedHeader = Base64.decode (rawHeaderBytes); 

            // bits 20-23 color, 16-19 indent, 14-15 font style, 0-13 tag
            int val =           (decodedHeader[2]&0xff)
                        + ((decodedHeader[1]&0xff)<<8)
                        + ((decodedHeader[0]&0xff)<<16);
            _color    =  (val >>> 20) & 0xf;
			_indent   =  (val >>> 16) & 0xf;
			_fontStyle=  (val >>> 14) & 3;

			_tag   =    val        & 0x3fff;

            if (isType2) {
                // dont know the size of the action, must compute
                // 2 byte length
                actionLength = ((decodedHeader[4]&0xff)<<8) + (decodedHeader[5]&0xff);

                // An oversized length yields an empty action (not null). The text then starts
                // right after the header.
                if ((headerOffset + actionLength)  >  bytesLen) {
                    System.out.println("Error parsing RiString (type 2) action cmd because of length: action cmd length=" + actionLength + ". Available string length=" + (bytesLen-headerOffset) );
                    actionLength = 0;  // dont use the action cmd string
                }

                _action = new String(bytes, headerOffset, actionLength);
            }
		} catch (Exception e) {
			System.out.println("Unable to convert RiString header because: " + e);
		}

        int offset = headerOffset + actionLength;
		_theString = new String(bytes, offset, bytesLen - offset);
	}

	/** @return the encoded bytes, or only the header if headerOnly (null if there is no header) */
	public byte[] emitSelfAsBytes(boolean headerOnly) {
		// Bytes passed to the constructor come back unchanged.
		if (_cachedRiriBytes != null && !headerOnly)  return _cachedRiriBytes;

		// A line with no fields is written raw with no header. The raw bytes are cached even when
		// headerOnly is set.
		if (_tag == 0 && _indent == 0 && _color == 0 && _fontStyle == 0 && _action == null) {
			_cachedRiriBytes = _theString.getBytes();  // raw, not riri format
            if (headerOnly)  return null;
            return _cachedRiriBytes;
		}

        /////////////////////////////////////////////
        // at this point, we must be writing a .riri string
        /////////////////////////////////////////////

        // check size of action string (if any)
        int expectedLen = 5;  // to encode header
        expectedLen += _theString != null && !headerOnly ?  _theString.length() : 0;
        expectedLen += _action == null ? 0  :  _action.length() + 2;  // +2 for length 2 bytes
        ByteBuffer bytes = new ByteBuffer(expectedLen);

        bytes.append(_action == null ? (byte)1 : (byte)2);  // [0]
        
		// valid values for tag              0..16,383
		// valid values for indent           0..    15	
        // valid values for color            0..    15
		// valid values for font style       0..     3
        
        int val = 0;
        // Out-of-range fields are silently masked. Color 3, indent 2, font 1, tag 100 give
        // 3,145,728 + 131,072 + 16,384 + 100 = 3,293,284.
        val |= (_tag & 0x3fff);       // 2^14 == 16,384 ...highest value given 14 bits
        val |= (_color & 0xf) << 20;
        val |= (_indent & 0xf) << 16;  // mask irrelevant bits
        val |= (_fontStyle & 3) << 14;
        
    	// Big-endian, matching the order initFrom reads.
    	_source[2] = (byte)(val & 0x000000ff);
        _source[1] = (byte)((val & 0x0000ff00) >>> 8);
        _source[0] = (byte)((val & 0x00ff0000) >>> 16);

        int    headerBytesLen = 3;
        byte[] actionBytes    = null;
        int    actionLength   = 0;
        if (_action != null) {
            // set the length of the action
            actionBytes    = _action.getBytes();
            actionLength   = actionBytes.length;

            _source[5] = (byte)(actionLength & 255);       
            _source[4] = (byte)((actionLength & 0xff00) >>> 8); 
            // Must be zero, because the reader substitutes "AA" for the two chars skipped below.
            _source[3] = 0;  // make sure byte 3 is 0            
            headerBytesLen = 6;
        }

        try {
            // 3 bytes encode to 4 chars. 6 bytes encode to 8, of which chars 4 and 5 are omitted.
            byte[] encoded = Base64.encodeBytesToBytes(_source, 0, headerBytesLen, 0);
            for (int i=0; i<4; ++i) {
                bytes.append(encoded[i]);
            }
            if (headerBytesLen == 6) {
                bytes.append(encoded[6]);
                bytes.append(encoded[7]);
            }
        } catch (Exception e) {
            System.out.println("Error creating RiString: " + e);
        }

        // Header-only output is not cached.
        if (headerOnly)  return bytes.toBytes();

        // copy any action bytes into the bytebuffer
        if (actionBytes != null) {
            bytes.append (actionBytes);
        }

        if (_theString != null) {
            bytes.append(_theString.getBytes());
        }

        _cachedRiriBytes = bytes.toBytes();

		return _cachedRiriBytes;
	}

	public String emitSelfAsString() {
		return emitSelfAsString(false);
	}

	/** 
	  * @return the encoded bytes as a String, or null if there are none */
	public String emitSelfAsString(boolean headerOnly) {
		byte[] bytes = emitSelfAsBytes(headerOnly);
        return bytes == null ? null : new String(bytes);
	}

    public void setString(String s) {
        _cachedRiriBytes = null;
        _theString   = s;
    }

	public String getString() {
		return _theString;
	}

	public int getIndentVal() {
		return _indent;
	}

    /**
     * Values above 15 lose their high bits when encoded.
     */
    public void setColorVal(int val) {
        _cachedRiriBytes = null;
        _color = val;
    }

	public int getColorVal() {
		return _color;
	}

	public int getFontStyle() {
		return _fontStyle;
	}

	public int getTag() {
		return _tag;
	}

	public String getAction() {
		return _action;
	}

	/**
	 * Style 0 means keep the component's own font.
	 */
	private Font getFontFor(Component comp) {
		if (comp == null)  return null;
		if (_fontStyle == 0)  return null;

		Font origFont = comp.getFont();
		int style = 0;
		switch (_fontStyle) {
    		case 0  :  return null;
    		case 1  :  style = Font.BOLD;  break;
    		case 2  :  style = Font.ITALIC;  break;
    		case 3  :  style = Font.BOLD | Font.ITALIC; break;
    		default :  return null;
		}

		return new Font (origFont.getName(), style, origFont.getSize());
	}

	public void setFontFor(Component comp) {
		if (comp == null)  return;

		Font f = getFontFor (comp);
		if (f == null)  return;
		
		comp.setFont (f);
	}
    
	public void setColorFor(Component comp) {
		if (comp == null)  return;

		Color c = RiColor.instance().getColor(_color);
		if (c == null)  return;

		comp.setForeground (c);
	}

    private Color getColor() {
        return RiColor.instance().getColor(_color);		
    }

    public static Color getColor(String colorVal) {
		return RiColor.instance().getColor(colorVal);
    }

    public static Color getColor(int colorVal) {
		return RiColor.instance().getColor(colorVal);
    }

	public String toString(){
		if (_indent == 0)  return _theString;
		return StringManip.spaces(_indent) + _theString;
	}

	/**
	 * A negative offset skips one leading separator. "a,,b" gives "a", "" and "b".
	 */
	public static RiString[] getAsArray(String s, char sepBy, int offset) {
		int strLen = s==null ? 0 : s.length();
		if (offset < 0) {
			if (strLen < 1)  return EMPTY_ARRAY;
			if ( s.charAt(0) == sepBy)
				offset = 1;
			else offset = 0;
		}
		// An offset at or past the end gives an empty array.
		if (strLen - offset <= 0)  return EMPTY_ARRAY;

		int fieldCnt = 0;
		for (int i=offset ;  i<strLen ;  ++i) {
			if ( s.charAt(i) == sepBy)  ++fieldCnt;
		}

		++fieldCnt;  // for last field

		RiString[] outArray = new RiString[fieldCnt];
		int whichString = 0;
		char ch;
		boolean done = false;

		for (int i=offset ;  true ;  ) {
			StringBuffer sb = new StringBuffer();
			boolean loopDone = false;
			do {
				ch = s.charAt(i);
				if (ch != sepBy)
					sb.append(ch);
				else loopDone = true;
				++i;
				if (i >= strLen) {
					loopDone = true;
					done = true;
				}
			} while( !loopDone );
			outArray[whichString++] = new RiString(sb.toString());
			if (done)  break;
		}

		// a trailing separator, e.g. "1,2,", leaves the last field unset
		if (outArray[fieldCnt-1] == null)
			outArray[fieldCnt-1] = new RiString("");

		return outArray;
	}

    public Object toJson() {
        JSONObject jso = new JSONObject();
		jso.put("text", getString());
		
		int indent  = getIndentVal();
        if (indent != 0)
			jso.put("indent", indent);

		int colorVal = getColorVal();
		if (colorVal > 0)
			jso.put("color", colorVal);

		int font = getFontStyle();
		if (font != 0)
			jso.put("font", font);

		int tag = getTag();
		if (tag != 0)
			jso.put("tag", tag);

		String action = getAction();
		if (action != null)
			jso.put ("action", action);

		// Null for a line with no fields. This call also fills the byte cache as a side effect.
		String header = emitSelfAsString (true);
		if (header != null)
			jso.put("header", header);

		return jso;
	}

	public static void main(String[] args){
	}
	
}
