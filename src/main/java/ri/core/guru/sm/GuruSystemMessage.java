/*
 * Holds a system message either as one packed byte array or as unpacked attributes, channel and
 * content, and converts between the two lazily. Byte-based constructors and setRawBytes only store
 * bytes; each getter or setter first calls unpackTheBytes when bytes are cached, which parses them
 * and drops the cache so later calls skip parsing. getAsRiriBytes packs the parts back into bytes
 * and caches the result, so the next getter parses that array again.
 */
package ri.core.guru.sm;

import org.json.simple.JSONObject;

import ri.core.container.ByteBuffer;
import ri.core.riri.SimpleRiriParser;
import ri.core.web.CanJson;

/**
 * Riri System message.
 */
public class GuruSystemMessage implements CanJson {

    /**
     * Default destination that getAsRiriBytes puts into new attributes when none were given.
     */
    public static final String BROADCAST = "00000000";

    /**
     * Packed form; while non-null it is treated as the current state and the fields below are
     * rebuilt from it on the next access.
     */
    private byte[] _rawBytes = null;
    private SmAttributes _attributes = null;
    private SmChannel _channel = null;
    private SmContent _messages = null;
    private byte[] _binaryPayload = null;

    public GuruSystemMessage() {}

    public GuruSystemMessage(byte[] header, byte[] channel, byte[] content) {
        _attributes = new SmAttributes(header);
        _channel = new SmChannel(channel);
        _messages = new SmContent(content);
    }

    public GuruSystemMessage(SmAttributes smAttr, String channel, SmContent content) {
        _attributes = smAttr;
        _channel = new SmChannel(channel);
        _messages = content;
    }

    public GuruSystemMessage(String smDstCsv, String smSrcCsv, String channel, SmContent content) {
        this(new SmAttributes(smDstCsv, smSrcCsv), channel, content);
    }

    /**
    * Constructor.
    * This is not the most efficient way to create a SM message since this constructor takes
    * the passed-in bytes, unpacks them, and then will have to repack them if getAsRiribytes
    * is called.
    * @param chanlAndMsgBytes Channel string plus message bytes as ASCII bytes, *without*
    * the 'SM' prepended bytes - so something like "CHAN" [0x1C] "subMsg1" [0x1D] "subMsg2" [0x1D] ...
    * @param chanlAndMsgByteCnt Number of bytes of chanlAndMsgBytes to use; a negative value means
    * all of them. When fewer than the whole array are used, they are copied into a new array
    * so that parsing does not run into the unused rest of the buffer.
    */
    public GuruSystemMessage(String smDstCsv, String smSrcCsv, byte[] chanlAndMsgBytes, int chanlAndMsgByteCnt) {
        _attributes = new SmAttributes(smDstCsv, smSrcCsv);
        // Clamp the count to the array: with 10 bytes, a count of 4 copies bytes 0..3, while -1 or
        // 12 use all 10 bytes without copying.
        int actualLen = chanlAndMsgBytes == null ? 0 : chanlAndMsgBytes.length;
        int byteCntToUse = chanlAndMsgByteCnt < 0 ? actualLen : chanlAndMsgByteCnt;
        if(byteCntToUse > actualLen) byteCntToUse = actualLen;
        byte[] bytes;
        if(byteCntToUse < actualLen) {
            bytes = new byte[byteCntToUse];
            for(int i = 0; i < byteCntToUse; i++) bytes[i] = chanlAndMsgBytes[i];
        }else bytes = chanlAndMsgBytes;
        // Passing false keeps the attributes built from the CSV strings and parses only channel
        // and messages.
        unpackTheBytes(bytes, false);
    }

    public GuruSystemMessage(byte[] ba) {
        this(ba, 0, -1);
    }

    public GuruSystemMessage(byte[] ba, int cnt) {
        this(ba, 0, cnt);
    }

    public GuruSystemMessage(byte[] ba, int offset, int cnt) {
        int baLen = ba == null ? 0 : ba.length;
        // With a 10-byte array and offset 2, a count of -1 becomes 8 and bytes 2..9 are copied;
        // the bytes stay unparsed until a getter needs them.
        if(cnt == -1) cnt = baLen - offset;
        if(offset != 0) {
            byte[] temp = new byte[cnt];
            for(int i = 0, j = offset; i < cnt; i++, j++) temp[i] = ba[j];
            ba = temp;
        }else if(cnt < baLen) {
            byte[] temp = new byte[cnt];
            for(int i = 0; i < cnt; i++) temp[i] = ba[i];
            ba = temp;
        }else if(cnt > baLen) cnt = baLen;
        _rawBytes = ba;
    }

    /**
    * Replaces the cached raw bytes with the header bytes followed by the body bytes.
    */
    public synchronized void setRawBytes(byte[] header, byte[] body) {
        int hlen = header == null ? 0 : header.length;
        int blen = body == null ? 0 : body.length;
        _rawBytes = new byte[hlen + blen];
        int k = 0;
        for(int i = 0; i < hlen; i++) _rawBytes[k++] = header[i];
        for(int i = 0; i < blen; i++) _rawBytes[k++] = body[i];
    }

    /**
     * Reads delimiter-separated fields in order; with attributes, the bytes up to the first 29 are
     * skipped and those up to the next 28 become the attributes.
     */
    private synchronized void unpackTheBytes(byte[] bytes, boolean containsAttributes) {
        SimpleRiriParser p = new SimpleRiriParser(bytes);
        if(containsAttributes) {
            p.readTo(29);
            _attributes = new SmAttributes(p.readTo(28));
        }
        byte[] ba = p.readTo(28);
        // Without attributes, a null first read is skipped and the following field is used as the
        // channel.
        if(!containsAttributes && ba == null) ba = p.readTo(28);
        _channel = new SmChannel(ba);
        _messages = new SmContent();
        boolean needToAddMsg = true;
        // Each outer pass collects one message: the first non-empty segment opens it and further
        // ones are added as sub-messages until a read comes back empty or null. A pass that reads
        // nothing at all ends parsing.
        while(true) {
            boolean gotSomething = false;
            byte[] subMsg = p.readTo(29, 28);
            if(subMsg != null && subMsg.length > 0) {
                if(needToAddMsg) {
                    _messages.newMsg();
                    needToAddMsg = false;
                }
                _messages.addSubMsg(subMsg, false);
                gotSomething = true;
            }
            boolean subMsgsDone = false;
            while(!subMsgsDone) {
                subMsg = p.readTo(29, 28);
                if(subMsg != null && subMsg.length > 0) {
                    if(needToAddMsg) {
                        _messages.newMsg();
                        needToAddMsg = false;
                    }
                    _messages.addSubMsg(subMsg, false);
                    gotSomething = true;
                }else subMsgsDone = true;
            }
            needToAddMsg = true;
            if(!gotSomething) break;
        }
        // Clearing the cache marks the parsed fields as the current state; getters then return
        // them without parsing again.
        _rawBytes = null;
    }

    public void clearCachedValue() {
        _rawBytes = null;
    }

    public byte[] getAsRiriBytes() {
        if(_rawBytes == null) {
            // Layout is "SM", attribute bytes, a 28 byte, channel bytes and then the messages; the
            // array is cached until clearCachedValue or the next unpack.
            if(_attributes == null) _attributes = new SmAttributes(BROADCAST, null);
            ByteBuffer bb = new ByteBuffer();
            bb.append("SM".getBytes());
            // _rawBytes is still null here, so getAttributes returns the field without parsing.
            bb.append(getAttributes().getRiriBytes());
            bb.append((byte) 28);
            bb.append(getChannel().getRiriBytes());
            if(_messages != null) _messages.appendAsRiriBytes(bb);
            _rawBytes = bb.toBytes();
        }
        return _rawBytes;
    }

    public byte[] getMessagesAsRiriBytes() {
        // Parsing assumes the cached bytes carry the full "SM" header and attributes, as produced
        // by getAsRiriBytes or setRawBytes.
        if(_rawBytes != null) unpackTheBytes(_rawBytes, true);
        if(_messages == null) return null;
        return _messages.getAsRiriBytes();
    }

    /**
     * Gives a leading 28 byte, the channel string in the platform default charset, then the
     * messages; attributes are left out and the result is not cached.
     */
    public byte[] getChannelAndMessagesAsRiriBytes() {
        if(_rawBytes != null) unpackTheBytes(_rawBytes, true);
        ByteBuffer bb = new ByteBuffer();
        bb.append((byte) 28);
        bb.append(getChannelAsString().getBytes());
        if(_messages != null) _messages.appendAsRiriBytes(bb);
        return bb.toBytes();
    }

    public SmAttributes getAttributes() {
        if(_rawBytes != null) unpackTheBytes(_rawBytes, true);
        return _attributes;
    }

    public String getAttributesAsString() {
        if(_rawBytes != null) unpackTheBytes(_rawBytes, true);
        return _attributes == null ? "" : _attributes.toString();
    }

    public SmChannel getChannel() {
        if(_rawBytes != null) unpackTheBytes(_rawBytes, true);
        return _channel;
    }

    public String getChannelAsString() {
        if(_rawBytes != null) unpackTheBytes(_rawBytes, true);
        return _channel == null ? "" : _channel.toString();
    }

    public String getMessagesAsString() {
        if(_rawBytes != null) unpackTheBytes(_rawBytes, true);
        return _messages == null ? "" : _messages.toString();
    }

    public SmContent getMessageContent() {
        if(_rawBytes != null) unpackTheBytes(_rawBytes, true);
        return _messages;
    }

    /**
     * Unpacking first keeps cached bytes from later overwriting this content; since the cache is
     * cleared, the next getAsRiriBytes repacks with it.
     */
    public void setMessageContent(SmContent content) {
        if(_rawBytes != null) unpackTheBytes(_rawBytes, true);
        _messages = content;
    }

    public byte[] getBinaryPayload() {
        if(_rawBytes != null) unpackTheBytes(_rawBytes, true);
        return _binaryPayload;
    }

    public int getBinaryPayloadLength() {
        if(_rawBytes != null) unpackTheBytes(_rawBytes, true);
        return _binaryPayload == null ? 0 : _binaryPayload.length;
    }

    @Override
    public Object toJson() {
        // The attributes' JSON object is the base, with CHANNEL and MSGS keys added to it.
        JSONObject jso = (JSONObject)getAttributes().toJson();
        jso.put("CHANNEL", getChannel().toJson());
        jso.put("MSGS", getMessageContent().toJson());
        return jso;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("SM Attr=").append(getAttributes());
        sb.append(", Chan=").append(getChannelAsString());
        sb.append(", Msg=").append(getMessagesAsString());
        // The getters above have already unpacked any cached bytes, so reading the field directly
        // here sees the current state.
        int plen = _binaryPayload == null ? 0 : _binaryPayload.length;
        if(plen > 0) {
            sb.append(", ").append("binaryPayloadLen=").append(plen);
        }
        return sb.toString();
    }
}
