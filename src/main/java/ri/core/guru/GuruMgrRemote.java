/*
 * Gives remote access to a Guru service by turning each GuruMgr operation into a packet sent over
 * one PipeClient connection. Most request methods build a fresh packet from sendRecPkt and start
 * its payload with a two-letter command, sometimes followed by getGuruScope(). They then append
 * the arguments, call sendRec and unpack the reply payload; a null reply gives a null result, and
 * any exception is wrapped in GuruException. Writes that wait for no reply, such as attributeSet
 * and the broadcasts, use sendIt instead. The instance listens to its own PipeClient: a closed
 * pipe tears the model down, and a reconnect looks up guruKey again before firing the reconnect
 * event.
 */
package ri.core.guru;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ri.core.container.KeyValMap;
import ri.core.container.KeyValPair;
import ri.core.guru.sm.GuruSystemMessage;
import ri.core.guru.sm.SmBytesReceiver;
import ri.core.panel.Emit;
import ri.core.pipe.Header;
import ri.core.pipe.PipeClient;
import ri.core.pipe.PipeClientListener;
import ri.core.pipe.Pkt;
import ri.core.pipe.RiriKeys;
import ri.core.riri.RipNode;
import ri.core.riri.Ripload;
import ri.core.riri.RiriApp;

/**
 * Every public operation tests _pipeClient for null because closeUpGuruModel clears it. After
 * that, getters return null or false, registrations do nothing, and requests fail with a
 * GuruException built around a code-1000 "No connection" exception.
 */
public class GuruMgrRemote extends GuruMgr implements PipeClientListener
{
/**
 * The only connection; created by connectTo and set back to null by closeUpGuruModel.
 */
private PipeClient _pipeClient = null;
/**
 * Shared empty result for keyRangeQuery_1Key; a zero-length array cannot be changed, so handing
 * the same one to every caller is harmless.
 */
private static final String[] STRINGA0 = new String[0];

/**
 * Object id returned by createObjectOverRiri for "RiGuru" and used to address the header of
 * sendPkt and sendRecPkt packets; -1 means no id has been looked up.
 */
private int guruKey = -1;	// cached for efficiency
/**
 * Key dictionary read from the pipe client in the constructor and given to every packet built
 * here; it stays null if no client exists.
 */
private RiriKeys _pktKeys = null;

/**
 * Header for request/reply operations addressed to guruKey; it differs from sendPkt only in its
 * last two header fields (4 and -1 instead of 0 and 0). Each call makes a new packet, so a payload
 * started by one request never carries into another.
 */
private Pkt sendRecPkt()
	{
	return new Pkt(new Header(3, guruKey, 4, -1), null, _pktKeys);
	}

	// Send
private Pkt sendPkt()
	{
	return new Pkt(new Header(3, guruKey, 0, 0), null, _pktKeys);
	}

/**
 * Same as sendPkt except that it is addressed to 255 rather than guruKey, so close and
 * system-message broadcasts do not depend on the cached key.
 */
private Pkt broadcastPkt()
	{
	return new Pkt(new Header(3, 255, 0, 0), null, _pktKeys);
	}

//	Constructor()
public GuruMgrRemote(GuruConnectInfo guruConnectInfo) throws IOException
	{
	// An IOException from PipeClient.init inside connectTo aborts construction; _pktKeys is read
	// only after init has run.
	connectTo(guruConnectInfo);
	if (_pipeClient != null)
		_pktKeys = _pipeClient.getKeysDict();
	else
		Emit.out("Error. GuruMgrRemote unable to create PipeClient");
	}

/**
 * Sets a static PipeClient default rather than a setting of this instance's connection.
 */
public static void setDefaultSocketTimeout(int mSec)
	{
	PipeClient.setDefaultSocketTimeout(mSec);
	}

/**
 * Reuses an existing client, closing its pipe first if it is open, so the listener is added only
 * once, when the client is first created. setGuruConnectInfo runs only if init does not throw, and
 * init's result string is returned.
 */
private String connectTo(GuruConnectInfo guruConnectInfo) throws IOException
	{
	if (_pipeClient == null)
		{
		_pipeClient = new PipeClient();
		_pipeClient.addListener(this);
		}
	else
		{
		if (_pipeClient.isPipeOpen())
			_pipeClient.close();
		}
	String connectedTo = _pipeClient.init(guruConnectInfo, true, true, true);
	setGuruConnectInfo(guruConnectInfo);
	return connectedTo;
	}  // connectTo()

/**
 * guruKey is reset to -1 before the lookup so that a missing client or a failed
 * createObjectOverRiri cannot leave a key from an earlier connection.
 */
private void updateCachedConnectionInfo() throws IOException
	{
	guruKey = -1;
	if (_pipeClient == null)
		throw new IOException("No Guru connection.");
	guruKey = _pipeClient.createObjectOverRiri("RiGuru", "", false);
	}  // updateCachedConnectionInfo()

/**
 * Superclass cleanup runs first. The listener is removed before close so that, if close notifies
 * listeners, connectionClientClosed does not call back into this method; the field is then nulled
 * so later calls report no connection.
 */
public void closeUpGuruModel()
	{
	super.closeUpGuruModel();
	if (_pipeClient != null)
		{
		_pipeClient.removeListener(this);
		_pipeClient.close();
		_pipeClient = null;
		}
	}	// closeUpGuruModel()

public void connectionClientClosed()	// PipeClientListener
	{
	closeUpGuruModel();
	}

/**
 * A failed key lookup is only printed; the reconnect event still fires, so listeners are told even
 * when guruKey was left at -1.
 */
public void connectionClientReconnected()	// PipeClientListener
	{
	try  {
		updateCachedConnectionInfo();
		}
	catch (Exception e)
		{
		System.out.println("GuruMgrRemote:: error reinitializing cached packets after PipeClient reconnect: " + e);
		e.printStackTrace();
		}
	fireGuruMgrReconnected();
	}  // connectionClientReconnected()

/**
 * With no client, string concatenation prints "null" inside the brackets.
 */
public String toString()
	{
	return getIpAndPortAsString() + "[" + _pipeClient + "]";
	}  // toString()


public PipeClient getPipeClient()
	{
	return _pipeClient;
	}

/**
 * Broadcasts an "AS" payload with an empty ButtonText value to address 255. A send failure is
 * printed to stderr and not thrown, because the superclass close has already run.
 */
public void tellGuruToClose()
	{
	super.tellGuruToClose();
	if (_pipeClient == null)
		return;
	Pkt pkt = broadcastPkt();
	pkt.startPayload("AS");
	pkt.addToPayload("ButtonText=");
	try  {
		_pipeClient.sendIt(pkt);
		}
	catch (IOException e)
		{
		System.err.println("ERROR closing guru" + ":" + e);
		}
	}  // tellGuruToClose() (override)

public String getPipeClientName()
	{
	if (_pipeClient == null)
		return null;
	else
		return _pipeClient.getRiRiName();
	}

/**
 * Returns null when there is no client; otherwise the client's authentication connection info.
 */
public KeyValMap getPipeConnectionInfo()
	{
	if (_pipeClient == null)
		return null;
	else
		return _pipeClient.getAuthConnectInfo();
	}

/**
 * Like the other registration methods, this one silently does nothing when no client exists.
 */
public void registerRiriApp(RiriApp app, String buttonText)
	{
	if (_pipeClient != null)
		_pipeClient.registerRiriApp(app, buttonText);
	}  // registerRiriApp()

public void registerRiriApp(RiriApp app, String buttonText, boolean sendIt)
	{
	if (_pipeClient != null)
		_pipeClient.registerRiriApp(app, buttonText, sendIt);
	}  // registerRiriApp() (override)

public void registerSmBytesReceiver(SmBytesReceiver app, String buttonText, boolean sendIt)
	{
	if (_pipeClient != null)
		_pipeClient.registerSmBytesReceiver(app, buttonText, sendIt);
	}  // registerSmBytesReceiver()

public void unregisterRiriApp(RiriApp app)
	{
	if (_pipeClient != null)
		_pipeClient.unregisterRiriApp(app);
	}

public boolean isGuruOpen()
	{
	if (_pipeClient == null)
		return false;
	else
		return _pipeClient.isPipeOpen();
	}  // isGuruOpen()

/**
 * Unlike the request methods, this throws the code-1000 GuruException directly, without wrapping
 * it.
 */
public void setRiriAppButtonText(String butnText) throws GuruException
	{
	if (_pipeClient == null)
		throw new GuruException(1000, "No connection");
	_pipeClient.setRiriAppButtonText(butnText);
	}

//			GURU services methods

public List userChange(KeyValMap attribs) throws GuruException
	{
	try  {
		// The packet is built before the null test, so with no client the code-1000 GuruException
		// is thrown inside the try and reaches the caller wrapped by the catch below.
		Pkt pkt = sendRecPkt();
		pkt.startPayload("UC");
		pkt.addToPayload(attribs);
		if (_pipeClient == null)
			throw new GuruException(1000, "No connection");
		Pkt rcvd = _pipeClient.sendRec(pkt);
		if (rcvd == null)
			return null;
		Ripload p = rcvd.getPayload();
		// The reply is read as a list from position (0, 0) of its payload.
		return p.getAsList(0, 0);
		}
	catch (Exception e)
		{
		throw new GuruException(e);
		}
	}  // userChange()

public KeyValPair attributeQuery(String key) throws GuruException
	{
	try  {
		Pkt pkt = sendRecPkt();
		pkt.startPayload("AQ");
		pkt.addToPayload(key);
		if (_pipeClient == null)
			throw new GuruException(1000, "No connection");
		Pkt rcvd = _pipeClient.sendRec(pkt);
		if (rcvd == null)
			return null;
		// The first reply parameter, read as a string, is parsed into a KeyValPair.
		return new KeyValPair(rcvd.getPayload().getParamAsString(0, 0));
		}
	catch (Exception e)
		{
		throw new GuruException(e);
		}
	}  // attributeQuery() (override)

public void attributeSet(KeyValPair attribs) throws GuruException
	{
	try  {
		// The client is tested before the packet is built. sendIt with true flushes at once, and
		// no reply is awaited, so only send errors surface.
		if (_pipeClient == null)
			throw new GuruException(1000, "No connection");
		Pkt pkt = sendPkt();
		pkt.startPayload("AS");
		pkt.addToPayload(attribs);
		_pipeClient.sendIt(pkt, true);		// Flush now
		}
	catch (Exception e)
		{
		throw new GuruException(e);
		}
	}  // attributeSet()

public String attributesForObject(Query key) throws GuruException
	{
	try  {
		Pkt pkt = sendRecPkt();
		// The command is "KA" plus the current scope, so the same query sent under another scope
		// is a different command. The next two methods send the identical request and differ only
		// in how they return the reply.
		pkt.startPayload("KA"+getGuruScope());
		pkt.addToPayload(key);
		if (_pipeClient == null)
			throw new GuruException(1000, "No connection");
		Pkt rcvd = _pipeClient.sendRec(pkt);
		if (rcvd == null)
			return null;
		return rcvd.getPayload().getAsString(0, 0);
		}
	catch (Exception e)
		{
		throw new GuruException(e);
		}
	}  // attributesForObject() (override)

public Ripload attributesForObjectAsPayload(Query key) throws GuruException
	{
	try  {
		Pkt pkt = sendRecPkt();
		pkt.startPayload("KA"+getGuruScope());
		pkt.addToPayload(key);
		if (_pipeClient == null)
			throw new GuruException(1000, "No connection");
		Pkt rcvd = _pipeClient.sendRec(pkt);
		if (rcvd == null)
			return null;
		return rcvd.getPayload();
		}
	catch (Exception e)
		{
		throw new GuruException(e);
		}
	}  // attributesForObjectAsPayload()

public List attributesForObjectAsList(Query key) throws GuruException
	{
	try  {
		Pkt pkt = sendRecPkt();
		pkt.startPayload("KA"+getGuruScope());
		pkt.addToPayload(key);
		if (_pipeClient == null)
			throw new GuruException(1000, "No connection");
		Pkt rcvd = _pipeClient.sendRec(pkt);
		if (rcvd == null)
			return null;
		Ripload p = rcvd.getPayload();
		return p.getAsList(0, 0);
		}
	catch (Exception e)
		{
		throw new GuruException(e);
		}
	}  // attributesForObjectAsList()

/**
 * If the client has an original session id, it is first published as the SmClient attribute
 * through attributeSet; with no id, that step is skipped and only enableSM runs.
 */
public void enableSM(boolean enable) throws IOException
	{
	if (_pipeClient == null)
		throw new IOException("No connection");
	String sessionId = _pipeClient.getOriginalSessionId();
	if (sessionId != null)
		this.attributeSet(new KeyValPair("SmClient", sessionId));

	_pipeClient.enableSM(enable);
	}  // enableSM()

public String guruClone(KeyValMap attribs, byte[] data) throws GuruException
	{
	try  {
		Pkt pkt = sendRecPkt();
		pkt.startPayload("GC");
		pkt.addToPayload(attribs);
		// The clone data is optional and goes in as a second sub-message after the attributes.
		if (data != null)
			pkt.newSubMsg(data);
		if (_pipeClient == null)
			throw new GuruException(1000, "No connection");
		Pkt rcvd = _pipeClient.sendRec(pkt);
		if (rcvd == null)
			return null;
		// The whole reply payload is returned as its string form.
		return rcvd.getPayload().toString();
		}
	catch (Exception e)
		{
		throw new GuruException(e);
		}
	}  // guruClone()

public byte[][] guruRetrieve(Query query) throws GuruException
	{
	try  {
		Pkt pkt = sendRecPkt();
		pkt.startPayload("GR");
		pkt.addToPayload(query);

		if (_pipeClient == null)
			throw new GuruException(1000, "No connection");

		// Raw mode is switched on only after the null test and just before sendRec. The finally
		// block switches it off again on every exit, including a null reply or an exception. The
		// result is a two-element array: keys at index 0, object at index 1.
		_pipeClient.setRawRiri(true);
		Pkt rcvd = _pipeClient.sendRec(pkt);
		if (rcvd == null)
			return null;
		Ripload p = rcvd.getPayload();

		byte[] theKeys = p.getAsBytes(0);
		byte[] theObj  = p.getAsBytes(1);

		byte [][] result = { theKeys, theObj };
		return result;
		}
	catch (Exception e)
		{
		throw new GuruException(e);
		}
	finally
		{
		if (_pipeClient != null)
			_pipeClient.setRawRiri(false);
		}
	}  // guruRetrieve()

public StreamAndByteArray guruRetrieveAsStream(Query query) throws GuruException
	{
	try  {
		Pkt pkt = sendRecPkt();
		pkt.startPayload("GR");
		pkt.addToPayload(query);

		if (_pipeClient == null)
			throw new GuruException(1000, "No connection");

		_pipeClient.setRawRiri(true);
		// Size -1 is passed because the reply length is not known in advance. The keys come back
		// as bytes at index 0 and the object as a stream at index 1.
		Pkt rcvd = _pipeClient.sendRec(pkt, -1);  // -1 for unknown size
		if (rcvd == null)
			return null;
		Ripload p = rcvd.getPayload();

		byte[] theKeys = p.getAsBytes(0);
		InputStream theObj  = p.getAsInputStream(1);

		return new StreamAndByteArray(theObj, theKeys);
		}
	catch (Exception e)
		{
		throw new GuruException(e);
		}
	finally
		{
		if (_pipeClient != null)
			_pipeClient.setRawRiri(false);
		}
	}  // guruRetrieveAsStream()

/**
 * Input is checked before the try, so these code-99 and code-98 errors reach callers unwrapped.
 * For example, an array of length 3 fails with code 98.
 */
public String guruSave(byte[][] keysAndObj) throws GuruException
	{
	if (keysAndObj == null)
		throw new GuruException(99, "guruSave received null data");
	else if (keysAndObj.length != 2)
		throw new GuruException(98, "guruSave received illegal data. Must be 2 items: Keys and Object");

	try {
		Pkt pkt = sendRecPkt();
		pkt.startPayload("GS");
		pkt.addToPayload(keysAndObj[0]);
		if (keysAndObj != null)
			pkt.newSubMsg(keysAndObj[1]);

		if (_pipeClient == null)
			throw new GuruException(1000, "No connection");
		Pkt rcvd = _pipeClient.sendRec(pkt);
		if (rcvd == null)
			return null;

		return rcvd.getPayload().toString();
		}
	catch (Exception e)
		{
		throw new GuruException(e);
		}
	}  // guruSave()

/**
 * Both the key bytes and the stream must be present; either missing gives code 98 before any
 * packet is built.
 */
public String guruSave(StreamAndByteArray snba) throws GuruException
	{
	if (snba == null)
		throw new GuruException(99, "guruSave received null data");

	byte[] keys = snba.getByteArray();
	InputStream theObj  = snba.getStream();

	if (keys == null)
		throw new GuruException(98, "Attempted guruSave with no keys. Ignored.");
	if (theObj == null)
		throw new GuruException(98, "Attempted guruSave with no data. Ignored.");

	try {
		Pkt pkt = sendRecPkt();
		pkt.startPayload("GS");
		pkt.addToPayload(keys);
		pkt.newSubMsg(theObj);

		if (_pipeClient == null)
			throw new GuruException(1000, "No connection");
		Pkt rcvd = _pipeClient.sendRec(pkt);
		if (rcvd == null)
			return null;

		return rcvd.getPayload().toString();
		}
	catch (Exception e)
		{
		throw new GuruException(e);
		}
	}  // guruSave()

/**
 * The reply is discarded, so callers see only failures.
 */
public void keyDelete(Query query, List keys) throws GuruException
	{
	try  {
		Pkt pkt = sendRecPkt();
		pkt.startPayload("KD");
		pkt.addToPayload(query);
		pkt.addToPayload(keys);

		if (_pipeClient == null)
			throw new GuruException(1000, "No connection");
		_pipeClient.sendRec(pkt);  // Discard response
		}
	catch (Exception e)
		{
		throw new GuruException(e);
		}
	}  // keyDelete()

public KrqMap keyRangeQuery(Query query, List keys) throws GuruException
	{
	try  {
		Pkt pkt = sendRecPkt();
		pkt.startPayload("KR"+getGuruScope());
		pkt.addToPayload(query);
		pkt.addToPayload(keys);
		if (_pipeClient == null)
			throw new GuruException(1000, "No connection");
		Pkt rcvd = _pipeClient.sendRec(pkt);

		if (rcvd == null)
			return null;

		// KrqMap pairs the requested key list with the tree at index 0 of the reply.
		return new KrqMap(keys, rcvd.getPayload().getAsTree(0));
		}
	catch (Exception e)
		{
		throw new GuruException(e);
		}
	}  // keyRangeQuery() (override)

public String[] keyRangeQuery_1Key(Query query, String key) throws GuruException
	{
	try  {
		Pkt pkt = sendRecPkt();
		pkt.startPayload("KR"+getGuruScope());
		pkt.addToPayload(query);
		pkt.addToPayload(key);

		if (_pipeClient == null)
			throw new GuruException(1000, "No connection");
		Pkt rcvd = _pipeClient.sendRec(pkt);
		if (rcvd == null)
			return null;

		// The first child of the reply tree decides the shape: a RipNode gives its string array,
		// no child gives STRINGA0, and anything else, such as a plain value "abc", gives the
		// one-element array {"abc"}.
		Object ob = rcvd.getPayload().getAsTree(0).getChild(0);
		if (ob instanceof RipNode) {
			return ((RipNode)ob).getAsStringArray();
			} else if (ob == null) {
			return STRINGA0;
			} else {	// handles also ob is a String
			return new String[] { ob.toString() };
			}
		}
	catch (Exception e)
		{
		throw new GuruException(e);
		}
	}  // keyRangeQuery_1Key()

public void keySet(Query query, KeyValMap keyVals) throws GuruException
	{
	try  {
		Pkt pkt = sendRecPkt();
		pkt.startPayload("KS");
		pkt.addToPayload(query);
		pkt.addToPayload(keyVals);
		if (_pipeClient == null)
			throw new GuruException(1000, "No connection");
		_pipeClient.sendRec(pkt);	// Discard response
		}
	catch (Exception e)
		{
		throw new GuruException(e);
		}
	}  // keySet() (override)

public List keysQuery(Query query) throws GuruException
	{
	try  {
		Pkt pkt = sendRecPkt();
		pkt.startPayload("KQ"+getGuruScope());
		pkt.addToPayload(query);

		if (_pipeClient == null)
			throw new GuruException(1000, "No connection");
		Pkt rcvd = _pipeClient.sendRec(pkt);
		if (rcvd == null)
			return null;

		return rcvd.getPayload().getAsList(0, 0);
		}
	catch (Exception e)
		{
		throw new GuruException(e);
		}
	}  // keysQuery()  (override)

public KvqList keyValuesQuery(Query query, List keys) throws GuruException
	{
	try  {
		Pkt pkt = sendRecPkt();
		pkt.startPayload("KV" + getGuruScope());
		pkt.addToPayload(query);
		pkt.addToPayload(keys);

		if (_pipeClient == null)
			throw new GuruException(1000, "No connection");
		Pkt rcvd = _pipeClient.sendRec(pkt);
		if (rcvd == null)
			return null;

		return new KvqList(keys, rcvd.getPayload().getAsTree(0));
		}
	catch (Exception e)
		{
		throw new GuruException(e);
		}
	}  // keyValuesQuery() (override)

/**
 * Same request as keyRangeQuery_1Key but with the "KV" command. Note the result types: no child
 * gives a new modifiable ArrayList, while a single value gives a fixed-size list from
 * Arrays.asList.
 */
public List keyValuesQuery_1Key(Query query, String key) throws GuruException
	{
	try  {
		Pkt pkt = sendRecPkt();
		pkt.startPayload("KV"+getGuruScope());
		pkt.addToPayload(query);
		pkt.addToPayload(key);

		if (_pipeClient == null)
			throw new GuruException(1000, "No connection");
		Pkt rcvd = _pipeClient.sendRec(pkt);
		if (rcvd == null)
			return null;

		Object ob = rcvd.getPayload().getAsTree(0).getChild(0);
		if (ob instanceof RipNode) {
			return ((RipNode)ob).getAsList();
			} else if (ob == null) {
			return new ArrayList(0); // empty
			} else {	// handles also ob is a String
			return Arrays.asList(new String[] { ob.toString() });
			}
		}
	catch (Exception e)
		{
		throw new GuruException(e);
		}
	}  // keyValuesQuery_1Key()

/**
 * The QuerySingle overload skips tree parsing and returns the whole reply payload as a string, or
 * null when there is no reply.
 */
public String keyValuesQuery_1Key(QuerySingle query, String key) throws GuruException
	{
	try  {
		Pkt pkt = sendRecPkt();
		pkt.startPayload("KV"+getGuruScope());
		pkt.addToPayload(query);
		pkt.addToPayload(key);

		if (_pipeClient == null)
			throw new GuruException(1000, "No connection");
		Pkt rcvd = _pipeClient.sendRec(pkt);
		return (rcvd == null) ? null : rcvd.getPayload().toString();
		}
	catch (Exception e)
		{
		throw new GuruException(e);
		}
	}  // keyValuesQuery_1Key()

/**
 * There is no separate local path here; this delegates to objRetrieve.
 */
public byte[] localObjectRetrieve(Query query) throws GuruException
	{
	return objRetrieve(query);
	}

public Ripload localObjectRetrieveAsPayload(Query query) throws GuruException
	{
	return objRetrieveAsPayload(query);
	}

/**
 * Deleting sends the same "OD" request as objObsolete.
 */
public void objDelete(Query query) throws GuruException
	{
	objObsolete(query);
	}  // objDelete()

public void objObsolete(Query query) throws GuruException
	{
	try {
		Pkt pkt = sendRecPkt();
		pkt.startPayload("OD");
		pkt.addToPayload(query);

		if (_pipeClient == null)
			throw new GuruException(1000, "No connection");

		_pipeClient.sendRec(pkt);
		}
	catch (Exception e)
		{
		throw new GuruException(e);
		}
	}  // objObsolete() (override)

/**
 * Sends "OX" and returns the reply payload as a string, or null when there is no reply.
 */
public String objectReclaim(Query query) throws GuruException
	{
	try {
		Pkt pkt = sendRecPkt();
		pkt.startPayload("OX");
		pkt.addToPayload(query);

		if (_pipeClient == null)
			throw new GuruException(1000, "No connection");

		Pkt rcvd = _pipeClient.sendRec(pkt);
		return (rcvd == null) ? null : rcvd.getPayload().toString();
		}
	catch (Exception e)
		{
		throw new GuruException(e);
		}
	}  // objectReclaim()

/**
 * Takes the bytes at index 0 of the payload; a null payload gives null.
 */
public byte[] objRetrieve(Query query) throws GuruException
	{
	Ripload r = objRetrieveAsPayload(query);
	return (r == null) ? null : r.getAsBytes(0);
	}

public Ripload objRetrieveAsPayload(Query query) throws GuruException
	{
	try {
		Pkt pkt = sendRecPkt();
		pkt.startPayload("OR"+getGuruScope());
		pkt.addToPayload(query);

		if (_pipeClient == null)
			throw new GuruException(1000, "No connection");
		Pkt rcvd = _pipeClient.sendRec(pkt);
		return (rcvd == null) ? null : rcvd.getPayload();
		}
	catch (Exception e)
		{
		throw new GuruException(e);
		}
	}  // objRetrieveAsPayload()

public InputStream objRetrieveAsStream(Query query) throws GuruException
	{
	try  {
		Pkt pkt = sendRecPkt();
		pkt.startPayload("OR"+getGuruScope());
		pkt.addToPayload(query);

		if (_pipeClient == null)
			throw new GuruException(1000, "No connection");
		// Size -1 marks an unknown reply length. Unlike guruRetrieveAsStream, raw mode is not
		// switched on, and the stream comes from index 0 of the reply packet.
		Pkt rcvd = _pipeClient.sendRec(pkt, -1);
		if (rcvd == null)
			return null;

		InputStream din = rcvd.getPayloadAsInputStream(0);
		return din;
		}
	catch (Exception e)
		{
		throw new GuruException(e);
		}
	}  // objRetrieveAsStream()

/**
 * Same flow as guruRetrieve, including resetting raw mode in finally, but it sends "OA" with the
 * scope appended.
 */
public byte[][] objRetrieveAll(Query query) throws GuruException
	{
	try  {
		Pkt pkt = sendRecPkt();
		pkt.startPayload("OA" + getGuruScope());
		pkt.addToPayload(query);

		if (_pipeClient == null)
			throw new GuruException(1000, "No connection");

		_pipeClient.setRawRiri(true);
		Pkt rcvd = _pipeClient.sendRec(pkt);
		if (rcvd == null)
			return null;
		Ripload p = rcvd.getPayload();

		byte[] theKeys = p.getAsBytes(0);
		byte[] theObj  = p.getAsBytes(1);

		byte [][] result = { theKeys, theObj };
		return result;
		}
	catch (Exception e)
		{
		throw new GuruException(e);
		}
	finally
		{
		if (_pipeClient != null)
			_pipeClient.setRawRiri(false);
		}
	}  // objRetrieveAll()

/**
 * The data sub-message is added only when data is non-null; the reply list is read from position
 * (0, 0).
 */
public List objSave(KeyValMap attribs, byte[] data) throws GuruException
	{
	try  {
		Pkt pkt = sendRecPkt();
		pkt.startPayload("OS");
		pkt.addToPayload(attribs);
		if (data != null)
			pkt.newSubMsg(data);

		if (_pipeClient == null)
			throw new GuruException(1000, "No connection");
		Pkt rcvd = _pipeClient.sendRec(pkt);
		if (rcvd == null)
			return null;

		List items = rcvd.getPayload().getAsList(0, 0);
		return items;
		}
	catch (Exception e)
		{
		throw new GuruException(e);
		}
	}  // objSave()

/**
 * Stream form of objSave; a null stream sends only the attributes.
 */
public List objSave(KeyValMap attribs, InputStream din) throws GuruException
	{
	try  {
		Pkt pkt = sendRecPkt();
		pkt.startPayload("OS");
		pkt.addToPayload(attribs);
		if (din != null)
			pkt.newSubMsg(din);

		if (_pipeClient == null)
			throw new GuruException(1000, "No connection");
		Pkt rcvd = _pipeClient.sendRec(pkt);
		if (rcvd == null)
			return null;

		List items = rcvd.getPayload().getAsList(0, 0);
		return items;
		}
	catch (Exception e)
		{
		throw new GuruException(e);
		}
	}  // objSave(KeyValMap, InputStream)

/**
 * Unlike "KV", the "KP" command carries no scope suffix. The reply tree at index 0 is paired with
 * the requested keys.
 */
public KvqList parentKeyValues(Query query, List keys) throws GuruException
	{
	Pkt rcvd = null;
	try {
		Pkt pkt = sendRecPkt();
		pkt.startPayload("KP");
		pkt.addToPayload(query);
		pkt.addToPayload(keys);

		if (_pipeClient == null)
			throw new GuruException(1000, "No connection");
		rcvd = _pipeClient.sendRec(pkt);
		if (rcvd == null)
			return null;

		return new KvqList(keys, rcvd.getPayload().getAsTree(0));
		}
	catch (Exception e)
		{
		throw new GuruException(e);
		}
	}  // parentKeyValues()  (override)

/*
	Sends raw message bytes, plus an optional payload, in raw RIRI mode and
	returns the response packet as received.
 */
public Pkt sendReceiveBytes(byte[] message, byte[] payload) throws GuruException
	{
	// The payload starts with no command, and the message bytes go in as its first sub-message.
	// The reply packet, which may be null, is returned unparsed, and raw mode is reset in finally.
	try  {
		Pkt pkt = sendRecPkt();
		pkt.startPayload();
		pkt.newSubMsg(message);
		if (payload != null)
			pkt.newSubMsg(payload);

		if (_pipeClient == null)
			throw new GuruException(1000, "No connection");
		_pipeClient.setRawRiri(true);
		Pkt rcvdPkt = _pipeClient.sendRec(pkt);
		return rcvdPkt;
		}
	catch (Exception e)
		{
		throw new GuruException(e);
		}
	finally
		{
		if (_pipeClient != null)
			_pipeClient.setRawRiri(false);
		}
	}  // sendReceiveBytes()

/**
 * Broadcast addressing with an immediate flush. A null message makes getAsRiriBytes throw, and
 * that exception is wrapped in GuruException by the catch.
 */
public void systemMessageBroadcast(GuruSystemMessage sm) throws GuruException
	{
	try  {
		Pkt pkt = broadcastPkt();
		pkt.startPayload();
		pkt.addToPayload(sm.getAsRiriBytes());
		if (_pipeClient == null)
			throw new GuruException(1000, "No connection");
		_pipeClient.sendIt(pkt, true);		// Send now
		}
	catch (Exception e)
		{
		throw new GuruException(e);
		}
	}  // systemMessageBroadcast()

/**
 * Takes bytes that are already encoded, such as the output of getAsRiriBytes, and sends them the
 * same way.
 */
public void systemMessageBroadcast(byte[] smBytes) throws GuruException
	{
	try  {
		Pkt pkt = broadcastPkt();
		pkt.startPayload();
		pkt.addToPayload(smBytes);
		if (_pipeClient == null)
			throw new GuruException(1000, "No connection");
		_pipeClient.sendIt(pkt, true);		// Send now
		}
	catch (Exception e)
		{
		throw new GuruException(e);
		}
	}  // systemMessageBroadcast()

}  // class GuruMgrRemote
