/*
 * Bundles a routing envelope and a CBOR payload into one message. An 8-byte header holds an error
 * flag, qos, timeout and a 16-bit id; string fields name the reply-to source, domain, channel,
 * api, message id and optional destination and topic extension. Callers fill the payload with the
 * add methods or riri strings, then read it back in order through the next methods, which advance
 * a cursor in SmCborBuffer until rewind resets it. getTopic and send build routing from the same
 * fields. replyFrom and syncReplyFrom start a reply that keeps this message id and is addressed
 * back to the source.
 */
package pelvono.sm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pelvono.portal.PelvonoMqttConnector;
import pelvono.util.GuruUtilities;

/**
 * Encapsulates RIRI system messages
 *
 */
public class SystemMessage{

	
	//header structure 
	public byte[] _header = new byte[8]; //byte 1 flags, byte 2 qos, byte 3 timeout in seconds, bytes 4-5 header id
	private String _topic = null; //optional... take precedence over destination channel,source, api and message id
	private String _sendTo = null; //optional
	private String _channel;
	private String _api;
	private String _msgId;
	private String _replyTo;
	private String[] _topicExtensionArray;
	
	public SmCborBuffer _payload = null;
	
	private String _domain = null; //optional
	
	/**
	 * api must be non-null, because equals is called on it here. A channel containing ':' goes to
	 * the destination, so _channel stays null.
	 */
	public SystemMessage(String channel, 
						 String api,
						 String id,
						 String replyTo) {
		this.setChannel(channel);
		_api = api;
		_msgId = id;
		_replyTo = replyTo;
		//set default timeout
		this.setTimeOutSecs(30);
		this.setQos(1);
		_payload = new SmCborBuffer();
		if(getApi().equals("error")){//tag error messages on creation, easier at receiving end
			this.setError();
		}
	}
	public boolean atEnd() {
		return _payload.atEnd();
	}

	public boolean isError() {
		// The error flag is bit 0 of _header[1]. setError and setAck set and clear only that bit,
		// leaving the other flag bits alone.
		if((_header[1] & 0x01) == 0)return false;
		return true;
	}
	/**
	 * Throws away the current payload, then writes a single riri map through
	 * GuruUtilities.insertRiriString.
	 */
	public void setError(String err) {
		_header[1] |= 0x01;
		_payload = new SmCborBuffer();
		this.addRiriString("^error+message="+err);
	}
	public void setAck(String ack) {
		_header[1] &= ~0x01;
		_payload = new SmCborBuffer();
		this.addRiriString("^OK+message="+ack);
	}
	public void setError() {
		_header[1] |= 0x01;
	}
	public void setQos(int qos){
		// Kept as a signed byte, and getQos does not mask it, so only 0..127 reads back unchanged.
		_header[2] = (byte) qos;
	}
	public int getQos(){
		return _header[2];
	}
	public void setHeaderId(int id){
		// Big-endian in bytes 4-5. For 3000 that is 0x0B then 0xB8, which getHeaderId turns back
		// into 11*256+184 = 3000. Bits above 16 are dropped.
		_header[4] = (byte)((id >> 8) & 0xFF);
		_header[5] = (byte)(id & 0x0FF);
	}
	public int getHeaderId(){
		return (int)(_header[4] & 0xFF) * 256 + (int)(_header[5] & 0xFF);
	}
	public void setTimeOutSecs(int time){
		// Kept as a signed byte, but getTimeOutSecs masks with 0xFF, so 0..255 reads back
		// unchanged. For example, 220 is stored as -36 and read as 220.
		_header[3] = (byte) time;
	}
	public int getTimeOutSecs(){
		return _header[3] & 0xFF;
	}

	/**
	 * A null payload gives an empty buffer instead of a null field, so the next and add methods
	 * still have a buffer to work on.
	 */
	public void setPayload(byte[] payload) {
		if(payload ==null ){
			_payload = new SmCborBuffer();
		}else{
			_payload = new SmCborBuffer(payload);
		}
	}
	public SmCborBuffer getPayload(){
		return _payload;
	}
	public void rewind() {
		_payload.rewind();
	}
	/**reads the next item from the systemMessage as a byte array
	 */
	public byte[] nextBytes() {
		return _payload.getByteArray();
	}



	/**reads the next item from the systemMessage assuming it is a list 
	 * Items are assumed to be Cbor UTF-8 encoded strings
	 */
	public ArrayList<String> nextByteStringList() {
		SmArray list = _payload.getArray();
		return list.toList();
	}
	public void skipItem() {
		_payload.skip();
	}
	/**Will return null if the payload is not a type omap
	 */
	public SmOmap nextOmap() {
		return _payload.getOmap();
	}
	public String nextItemType() {
		return _payload.type();
	}
	/**
	 * Writes an unnamed omap with each key followed by its value. end closes the map, so no item
	 * can be written between start and end.
	 */
	public void add(Map<String, String> om) {
		_payload.startOmap(null);
		for(Map.Entry<String, String> entry: om.entrySet()) {
			_payload.put(entry.getKey());
			_payload.put(entry.getValue());
		}
		_payload.end();
	}

	public void add(List<String> om) {
		_payload.startArray();
		for(String s: om) {
			_payload.put(s);
		}
		_payload.end();
	}
	public void add(String name, Map<String, String> om) {
		_payload.startOmap(name);
		for(Map.Entry<String, String> entry: om.entrySet()) {
			_payload.put(entry.getKey());
			_payload.put(entry.getValue());
		}
		_payload.end();
	}
	/**
	 * The map is appended as already-encoded CBOR, not wrapped again.
	 */
	public void add(SmOmap map) {
		_payload.append(map.toBytes());
	}

	/**
	 * put stores the bytes as one byte-string item. addCbor below splices bytes that are already
	 * encoded.
	 */
	public void add(byte[] bytes) {
		_payload.put(bytes);
	}
	public void addCbor(byte[] bytes) {
		_payload.append(bytes);
	}
	public void addRiriString(String riri) {
		GuruUtilities.insertRiriString(riri, _payload);
	}
	/**
	 * With replyTo "test", no domain, channel "dest", api "action" and id "id", this gives
	 * "test/domain/dest/action/id". A null field appears as the text "null".
	 */
	public String getTopic() {
		if(_topic == null){
			StringBuffer sb = new StringBuffer();
			sb.append(_replyTo);
			sb.append('/');
			if(_domain == null){
				sb.append("domain");
			}else{
				sb.append(_domain);
			}
			sb.append('/');
			sb.append(_channel);
			sb.append('/');
			sb.append(_api);
			sb.append('/');
			sb.append(_msgId);
			if(this._topicExtensionArray != null){
				sb.append('/');
				sb.append(this.getTopicExtensionString());
			}
			return sb.toString();
		}
		return _topic;
	}
	/**
	 * Unlike getTopic, a null reply-to prints as "self", and the destination is put before the
	 * domain followed by a space.
	 */
	public String getPrintTopic() {
		if(_topic == null){
			StringBuffer sb = new StringBuffer();
			if(_replyTo == null){
				sb.append("self");
			}else{
				sb.append(_replyTo);
			}
			sb.append('/');
			if(_sendTo != null){
				sb.append(_sendTo);
				sb.append(' ');
			}
			if(_domain != null){
				sb.append(_domain);
			}else{
				sb.append("domain");
			}
			sb.append('/');
			sb.append(_channel);
			sb.append('/');
			sb.append(_api);
			sb.append('/');
			sb.append(_msgId);
			if(this._topicExtensionArray != null){
				sb.append('/');
				sb.append(this.getTopicExtensionString());
			}
			return sb.toString();
		}
		return _topic;
	}

	/**
	 * The connector receives the separate fields and serialized payload rather than getTopic. The
	 * extension passed may be null.
	 */
	public boolean send(PelvonoMqttConnector conn){
		return conn.publish(this._domain, this._channel, this._api, this._msgId, getTopicExtensionString(), this._sendTo, this._replyTo, _payload.toBytes(), getQos());
	}
	public String getChannel() {
		return _channel;
	}
	public void setChannel(String channel){
		if(channel == null){
			_channel = null;
		}else if(channel.split(":").length == 1){
			_channel = channel;
		}else{
			setDestination(channel);
		}
	}
	public void setDomain(String domain) {
		_domain = domain;
	}
	public String getDomain() {
		return _domain;
	}
	public String getMessageId() {
		return _msgId;
	}
	public void setMessageId(String id){
		_msgId = id;
	}
	public void clearMsgId(){
		_msgId = null;
	}
	/**
	 * A message is synchronous only when its id begins with '!'.
	 */
	public boolean isSync(){
		if(_msgId == null)return false;
		return (_msgId.startsWith("!"));
	}
	public String getSource(){
		return _replyTo;
	}
	public void setReplyTo(String rto){
		this._replyTo = rto;
	}
	public void setDestination(String dest){
		// dest must be non-null. Colons become '/' so the value is a topic path.
		this._sendTo = (dest.replace(':', '/'));
	}
	public String getApi() {
		return _api;
	}
	public void setApi(String api) {
		_api = api;
	}
	public void setTopicExtension(String[] ext) {
		_topicExtensionArray = ext;
	}
	public void setTopicExtension(String ext) {
		_topicExtensionArray = ext.split("/");
	}
	public String[] getTopicExtension() {
		return _topicExtensionArray;
	}
	private String getTopicExtensionString() {
		if(_topicExtensionArray == null) return null;
		StringBuffer buf = new StringBuffer();
		for(int ii = 0; ii < _topicExtensionArray.length; ii++){
			buf.append(_topicExtensionArray[ii]);
			if(ii < _topicExtensionArray.length -1){
				buf.append("/");
			}
		}
		return buf.toString();
	}


	/**
	 * The reply keeps this message's id, uses channelName as its reply-to and defaults api to
	 * "sync". It is addressed to this message's source, if there is one.
	 */
	public SystemMessage syncReplyFrom(String channelName, String api) {
		SystemMessage rtn = null;
		if(api == null){
			rtn = new SystemMessage(null,"sync",this.getMessageId(),channelName);
		}else{
			rtn = new SystemMessage(null,api,this.getMessageId(),channelName);
		}
		if(this.getSource() != null) rtn.setDestination(this.getSource());
		return rtn;
	}
	
	/**
	 * If sendTo is given, it goes through setChannel, so a value with ':' becomes a destination
	 * and a value without one becomes the channel.
	 */
	public SystemMessage replyFrom(String srcRA, String api, String sendTo) {
		SystemMessage rtn = new SystemMessage(null,api,this.getMessageId(),srcRA);
		if(sendTo == null){
			if(this.getSource() != null) rtn.setDestination((this.getSource()));
		}else{
			rtn.setChannel(sendTo);
		}
		return rtn;
	}
	
	/**
	 * Joins tokens from start onward, putting the separator only between tokens.
	 */
	private static String tokensToTopic(String[] tokens,Character sep, int start){
		StringBuffer sb = new StringBuffer();
		for(int ii= start;ii < tokens.length; ii++){
			sb.append(tokens[ii]);
			if(ii < tokens.length -1){
				sb.append(sep);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Rewinds both before and after reading. It therefore shows the first item, not the one at the
	 * cursor, and leaves the cursor at the start. When the item decodes to null, the type name is
	 * shown.
	 */
	public String printNextCbor(){
		_payload.rewind();
		Object tmp = _payload.getObject();
		String rtn;
		if(tmp == null){
			 rtn = _payload.type();
		}else{
			rtn = tmp.toString();
		}
		_payload.rewind();
		return rtn;
	}
	
	
		
	/**
	 * Prints 3000, 220 and true. setError keeps the header id and timeout, since it changes only
	 * bit 0 and the payload.
	 */
	public static void main(String[] args){
		SystemMessage send = new SystemMessage("dest", "action", "id", "test");
		send.setHeaderId(3000);
		System.out.println(send.getHeaderId());
		send.setError("foo");
		send.setTimeOutSecs(220);
		System.out.println(send.getTimeOutSecs());
		System.out.println(send.isError());
	}
	/**Handles individual riri strings or multiple riri strings separated by '^'. 
	 * An individual riri string is appended as a single omap. If the caller needs to 
	 * generate multiple maps then an Character.toString('^') riri construct shall separate
	 * them. 
	 */
	public static void insertRiriString(String riri, SmCborBuffer buffer){
		String[] omaps;
		if(riri.charAt(0) == '^'){
			omaps = riri.substring(1).split("\\^");
		}else{
			omaps = riri.split("\\^");
		}
		for(int i = 0; i < omaps.length; i++){
			insertRiri(omaps[i], buffer);
		}	
	}
	/**
	 * A first token without '=' names the map. For "cfg+mode=~a~b" this gives startOmap("cfg"),
	 * key "mode" and an array of fromDef("a") and fromDef("b"). A first token with '=' opens an
	 * unnamed map and is itself a pair. A key without '=' gets the value "".
	 */
	private static void insertRiri(String riri, SmCborBuffer buffer){
		int start = 0;
		if(riri.charAt(0) == '^'){
			start = 1;
		}
		if(riri.charAt(start) == '+'){
			start++;
		}
		String[] msg = riri.substring(start).split("\\+");
		int cnt = msg.length;
		int equals = -1;
		for(int i = 0; i < cnt; i++){
			String ob = msg[i];
			equals = ob.indexOf("=");
			if((i != 0) || (equals != -1)){
				if(i == 0) buffer.startOmap(null);
				buffer.put(equals == -1 ? ob : ob.substring(0, equals));
				String value = equals == -1 ? "" : ob.substring(equals + 1, ob.length());
				if(value.startsWith("~")){
					String[] array = value.substring(1).split("~");
					buffer.startArray();
					for(int j = 0; j < array.length;j++){
						buffer.put(PelvonoListString.fromDef(array[j]));
					}
					buffer.end();				
				}else{
					buffer.put(PelvonoListString.fromDef(value));
				}
			}else{
				buffer.startOmap(ob);
			}
		}
		buffer.end();
	}
	
}
