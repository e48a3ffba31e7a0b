package ri.core.pipe;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.List;

import ri.core.container.QuickList;
import ri.core.panel.Emit;
import ri.core.riri.RiRiPluggable;
import ri.core.riri.RiRiPluggableAction;
import ri.core.riri.Ripload;

/**
 *  Pkt ("packet") of data to be sent to/from a RiRi server.
 */
public class Pkt
{
public static final int MAX_PKT_SIZE = 32000;
/**
 * Action names read from a payload are cut to this many characters before lookup, e.g. a
 * 40-character name is looked up by its first 30.
 */
private static final int MAX_CMD_LENGTH = 30;
public static final int CMD_NOOP           = 0;
public static final int CMD_CREATE         = 1;
public static final int CMD_NEWSUBMSG      = 2;
public static final int CMD_SEND           = 3;
public static final int CMD_RESPONSE       = 4;
public static final int CMD_LOGERROR       = 5;
public static final int CMD_LOOPBACK       = 6;
public static final int CMD_DESTROY        = 7;
public static final int CMD_ERROR          = 8;
public static final int CMD_SEARCH         = 9;
public static final int CMD_CHAIN          = 10;
public static final int CMD_UNUSED11       = 11;
public static final int CMD_UNUSED12       = 12;
public static final int CMD_CANCEL         = 13;
public static final int CMD_AUTHENTICATE   = 14;
public static final int CMD_CONNECTIONTEST = 15;
public static final int CMD_CHALLENGE      = 16;
public static final int CMD_ENCRYPTCHALLENGE  = 17;

public static final int CMD_CLOSECONNECTION = 255;

/**
 * Marks a return key not yet assigned; registerForResponse swaps it for a temporary key, and
 * unregisterForResponse skips it.
 */
public static final int KEY_AUTO        = -1;
/**
 * Not final, and the two-argument makeCREATEOBJ reads it on each call, so a reassignment changes
 * where later create requests go.
 */
public static int KEY_RIRISERVER = 0;

/**
 * One instance is shared by every OK reply, so it must not be modified.
 */
private static final Ripload PAYLOAD_OK = new Ripload("OK".getBytes());

private Header   _hdr 			= null;
private Ripload  _payload 		= null;
private RiriKeys _pktDict 		= null;

/**
 *  Construct a Pkt given: a complete Header and complete Payload.
 * @param hdr A complete, assembled Header. It already contains the correct payload-length.
 * @param p A complete, assembled Payload.
 * @param pktDict RiriKeys mapping between primary keys and PktClient objects.
 **/
public Pkt(Header hdr, Ripload p, RiriKeys pktDict)
{
	setHeader(hdr);
	setPayload(p);
	// A null dictionary becomes a fresh, empty one. The byte-array constructor leaves it null, so
	// emit and registerForResponse create one on demand.
	_pktDict = (pktDict != null) ? pktDict : RiriKeys.factory();
}


/**
 *  Cursory Pkt copy constructor.
 *  One use could be to re-direct a Pkt to another listener.
 **/
public Pkt(Pkt p, RiriKeys pktDict)
{
	// The Header and Payload objects are shared, not copied, so setRtnKey on either Pkt's header
	// shows in both.
	setHeader(p._hdr);
	setPayload(p.getPayload());
	_pktDict = (pktDict != null) ? pktDict : RiriKeys.factory();
}


/**
 *  Given a byte array containing a complete Header and its Payload,
 *  make their Pkt.
 * @param ririBytes The entire (Header + Payload) byte array.
 */
public Pkt(byte[] ririBytes)
{
	Header hdr = new Header(ririBytes);

	int pktLen = hdr.payloadSize();
	if (pktLen == 0)
	{
		// No size in the header: the payload is the rest of the 6-byte-header buffer
		pktLen = ririBytes.length - 6;
		// A zero size means the payload is the rest of the buffer, e.g. a 20-byte buffer gives a
		// 14-byte payload at offset 6. The header is updated so it reports that size.
		hdr.setPayloadSize(pktLen);
	}
	Ripload p = new Ripload(ririBytes, 6, pktLen);
	setHeader(hdr);
	setPayload(p);
}

/**
 *  Return one of the Pkt's payload messages as a stream.
 * @param whichStream the message of interest.
 * @return The message as an "Input Stream".
 */
public InputStream getPayloadAsInputStream(int whichStream)
{
	return _payload.getAsInputStream(whichStream);
}

/**
 *  Add a PktListener for a particular primary key.
 * @param pktl PktListener object listening to the data.
 * @param key The primary key.
 * @throws PktKeysException
 */
public void addListener(PktListener pktl, int key)
	throws PktKeysException
{
		_pktDict.put(pktl, key);
}


/**
 *  Dispatch the Pkt to the listener registered for its key.
 * @param pipeClient If the other side of the connection closes, tell "me" about it.
 */
public void emit(PipeClientBase_ pipeClient)
{
	try
	{
		// This is the fallback dispatch, used by PktFactory when it has no PktListener of its own.
		int toKey = _hdr.getKey();
		if (_pktDict == null)
		{
			_pktDict = RiriKeys.factory();
		}

		PktListener pktClient = _pktDict.get(toKey);
		if (pktClient == null)
		{
			// A close-connection Pkt with no listener is how this side learns the peer has gone;
			// pipeClient is only used in this case.
			if (_hdr.getCmd() == Pkt.CMD_CLOSECONNECTION)
			{
				pipeClient.otherSideWentAway();
			}
			else // (_hdr.getCmd() != Pkt.CMD_CLOSECONNECTION)
			{
				Emit.out("Pkt.emit:: received RIRI packet with no registered listener."
					     + " key="+ toKey + " Pkt=[" + this + "]");
			}
		}
		else // (pktClient != null)
		{
			pktClient.messageReceived(this);
		}
	}
	catch(Exception e)
	{
		Emit.out("ERROR Pkt.emit(): " + e);
		e.printStackTrace();
	}
}


/**
 *  Get the Pkt its Header.
 * @return Header reference.
 */
public Header getHeader() { return _hdr; }


/**
 *  Get the Pkt its Payload.
 * @return Payload reference.
 */
public Ripload getPayload() { return _payload; }


/**
 * Accept an Authentication request from the RiRiClient.
 * @param client The RiRiClient.
 * @return Default Pkt, PAYLOAD_OK, if a response is expected. Else, return null.
 */
private Pkt handle_Authenticate(RiRiPluggable client)
{
	int rtnCmd  = _hdr.getRtnCmd();
	int rtnKey  = _hdr.getRtnKey();

	// A return command of 0 means the sender wants no reply.
	if (rtnCmd == 0) return null;

	// The reply is always OK; the payload is not examined.
	Pkt aPkt = new Pkt(new Header(rtnCmd, rtnKey, 0, 0), PAYLOAD_OK, _pktDict);
	return aPkt;
}


/**
 * Cancel a request from the RiRiClient to the RiRiServer.
 * @param client The RiRiClient.
 * @return Nothing.
 */
private Pkt handle_Cancel(RiRiPluggable client)
{
	throw new Error("Pkt.handle_CmdCancel() called. Not Yet Implemented ***");
	// ***Not yet Implemented CMD_CANCEL***
}


/**
 *  Chained Pkts are assembled before dispatch, so this must never be called.
 * @param client The RiRiClient.
 * @return Nothing.
 */
private Pkt handle_Chained(RiRiPluggable client)
{
	throw new Error("Internal Error: Pkt.handle_Chained(RiRiPluggable) called."
			        + " It is Illegal to call this method! ***");
}

/**
 *  Create an object using the client's "CREATE" action.
 * @param client The RiRiClient.
 * @return Pkt containing object data. Or, if the Pkt's return-command is 0,return null.
 */
private Pkt handle_CmdCreate(RiRiPluggable client)
{
	int    rtnCmd  = _hdr.getRtnCmd();
	int    rtnKey  = _hdr.getRtnKey();
	Ripload rtnPload;

	// A null client, a missing CREATE action and a failing action all end up as a CMD_ERROR reply
	// with code 1.
	try
	{
		if (client == null)
		{
			throw new Exception("Pkt.handle_CmdCreate() with client=null");
		}

		String actnName = "CREATE";
		RiRiPluggableAction actn = client.getAction(actnName);

		if (actn == null)
		{
			throw new Exception(
				   "Pkt.handleCmdCreate ["+client.getRiRiName()
				                         +", "+actnName
				                              +"]: Not Found!");
		}
		rtnPload = actn.invoke(getPayload());
	}
	catch(Exception e)
	{
		// Because rtnCmd is now nonzero, an error reply is returned even when the request asked
		// for none.
		rtnCmd = CMD_ERROR;
		rtnPload = new PayloadErr(1, e.toString());
		Emit.out("RiRiServer.handleCmdCreate(): " + rtnPload);
	}

	if (rtnCmd == 0) return null;

	return new Pkt(new Header(rtnCmd, rtnKey, 0, 0), rtnPload, _pktDict);
}


/**
 * Note: This is not yet implemented.
 * <p>
 *  Create an event/callback to a RiRi node using the "CREATEEV" method.
 *  This is a non-polling from/to cache transaction.
 * @param client The RiRiClient.
 * @return Nothing.
 */
private Pkt handle_CmdCreateEv(RiRiPluggable client)
{	throw new Error("Pkt.handle_CmdCreateEv() called. Not Yet Implemented ***");
	// ***Not yet completed CMD_CREATEEV***
}


/**
 * Note: This is not yet implemented.
 * <p>
 *  Destroy a RiRi node.
 * @param client The RiRiClient requestor.
 * @return Nothing.
 */
private Pkt handle_CmdDestroy(RiRiPluggable client)
{	throw new Error("Pkt.handle_CmdDestroy() called. Not Yet Implemented ***");
	// ***Not yet completed CMD_DESTROY***
}


/**
 *  Report an error to the RiRiClient node and possibly return an "OK".
 * @param client The RiRiClient requestor.
 * @return a "PAYLOAD_OK" Pkt or a null (no "OK" expected).
 */
private Pkt handle_CmdError(RiRiPluggable client)
{
	// Unlike the other handlers, the reply here depends on the return key, not the return command,
	// and client must be non-null.
	client.inform(this.getPayload().toString());
	if (_hdr.getRtnKey() != 0)
	{
		return new Pkt(new Header(_hdr.getRtnCmd(), _hdr.getRtnKey(), 0, 0), PAYLOAD_OK, _pktDict);
	}
	else return null;
}


/**
 *  Log an error message from the RiRiServer node.
 * @param client The RiRiClient requestor.
 * @return null
 */
private Pkt handle_CmdLogError(RiRiPluggable client)
{
	Emit.err("RiRiServer msg: " + this.getPayload());
	return null;
}


/**
 *  Loop-back the Pkt.
 * @param client The RiRiClient.
 * @return A Pkt with the same Payload, addressed to the return key.
 */
private Pkt handle_CmdLoopback(RiRiPluggable client)
{
	// Always replies, even when the return command is 0; the reply shares this Pkt's payload
	// object.
	return new Pkt(new Header(_hdr.getRtnCmd(), _hdr.getRtnKey(), 0, 0),
			                         this.getPayload(),
			                         _pktDict);
}


/**
 * Note: This is not yet implemented.
 * <p>
 *  Search for a RiRi node using the "SEARCH" method.
 * @param client The RiRiClient.
 * @return Nothing.
 */
private Pkt handle_CmdSearch(RiRiPluggable client)
{	throw new Error("Pkt.handle_CmdSearch() called. Not Yet Implemented ***");
	// ***Not yet completed CMD_SEARCH***
}


/**
 *  A Pkt that contains only a part of a larger message.
 * @param client The RiRiClient.
 * @return Nothing.
 */
private Pkt handle_CmdSubMsg(RiRiPluggable client)
{
	/* Sub-message Pkts are legal on the sending side of a long payload.
	   On the receiving side they are assembled into a single Payload before
	   dispatch, so reaching this method means something is broken.
	*/
	throw new Error("Internal Error: Pkt.handle_CmdSubMsg(RiRiPluggable) called."
			        + " It is Illegal to call this method! ***");
}


/**
 * Handle the connection tester request. Not yet implemented.
 * @param client The RiRiClient node.
 * @return Nothing.
 */
private Pkt handle_CmdConnectionTest(RiRiPluggable client)
{
	throw new Error("Pkt.handle_CmdConnectionTest() called. Not Yet Implemented ***");
	// ***Not yet completed CMD_CONNECTIONTEST***
}



/**
 * Respond to a challenge request. Not yet implemented.
 * @param client The RiRiClient node.
 * @return Nothing.
 */
private Pkt handle_CmdChallenge(RiRiPluggable client)
{
	throw new Error("Pkt.handle_CmdChallenge() called. Not Yet Implemented ***");
	// ***Not yet completed CMD_CHALLENGE***
}


/**
 *  Respond to an encryption challenge request. Not yet implemented.
 * @param client The RiRiClient node.
 * @return Nothing.
 */
private Pkt handle_CmdEncryptChallenge(RiRiPluggable client)
{	throw new Error("Pkt.handle_CmdEncryptChallenge() called. Not Yet Implemented ***");
	// ***Not yet completed CMD_ENCRYPTCHALLENGE***
}



/**
 *  Close the connection to the Pkt client (node).
 * @param client The RiRiClient requestor.
 * @return PAYLOAD_OK, or, if return is not expected, nothing.
 */
private Pkt handle_CmdCloseConnection(RiRiPluggable client)
{
	int rtnCmd  = _hdr.getRtnCmd();
	int rtnKey  = _hdr.getRtnKey();
	// The reply is OK whether or not CLOSE runs or succeeds.
	Ripload rtnPload = PAYLOAD_OK;

	try
	{

		// A null client is allowed here, unlike in the create and message handlers; only the reply
		// is produced.
		if (client != null)
		{
			String actnName = "CLOSE";
			RiRiPluggableAction actn = client.getAction(actnName);
			if (actn == null)
			{
				System.out.println("Warning: RiriPluggable client ["+client
						 +"] does not support the " + actnName + " command");
			}
			else
			{
				actn.invoke(this.getPayload());
			}
		}
	}
	catch (Exception e)
	{
		Emit.out("Pkt.handleCmdClose() error");
	}

	if (rtnCmd == 0) return null;

	return new Pkt(new Header(rtnCmd, rtnKey, 0, 0), rtnPload, _pktDict);
}


/**
 *  Handle a RiRiObject message from a Client node.
 *  The first parameter of the payload names the client action to invoke.
 * @param client The RiRiClient object
 * @return A Pkt. or a null (no "OK" expected). Also: a PayloadErr if an error occurred.
 */
private Pkt handle_GotMsg(RiRiPluggable client)
{
	int    rtnCmd  = _hdr.getRtnCmd();
	int    rtnKey  = _hdr.getRtnKey();

	Ripload pload = null;
	Ripload rtnPload;

	try
	{
		if (client == null) throw new Exception("Pkt.handleGotMsg() with client==null.");

		pload = getPayload();

		String act;
		// If the first parameter cannot be read, the literal name "null" is looked up instead,
		// which fails as an unknown action.
		try { act = pload.getParamAsString(0, 0); }
		catch (NullPointerException npe) { act = "null"; }

		// Bounds the name used in the lookup and in the error text.
		if (act.length() > Pkt.MAX_CMD_LENGTH) { act = act.substring(0, Pkt.MAX_CMD_LENGTH); }

		RiRiPluggableAction pactn = client.getAction(act);

		if (pactn == null)
		{
			throw new Exception("Pkt.handleGotMsg()"
			    +" for client=["+client.getRiRiName()+"]"
			    +" Action=["+act+"]: Not Found!");
		}

		rtnPload = pactn.invoke(pload);
	}
	catch (Exception e)
	{
		// client may be null here, in which case "null" is printed.
		System.out.println("Exception in Pkt.handle_GotMsg for client ["+client+"]:");
		e.printStackTrace();
		
		// As in handle_CmdCreate, an error reply goes out even when the request asked for none.
		rtnCmd  = CMD_ERROR;
		rtnPload = new PayloadErr(1, e.toString());
		if (pload != null)
		{
			Emit.out("Error response debug: Pkt rcvd: " + pload.safePrint());
			Emit.out("  i.e.: " + pload.debugPrint());
		}
		Emit.out("  responding with: " + rtnPload);
	}

	if (rtnCmd == 0) return null;

	return new Pkt(new Header(rtnCmd, rtnKey, 0, 0), rtnPload, _pktDict);
}



/**
 *  Handle a Pkt command from the RiRiClient.
 * @param client The RiRiClient requestor.
 * @return South-bound Pkt (response message) to the RiRiClient.
 */
public Pkt handleCmdFor(RiRiPluggable client)
{
	// A null result means no reply. NOOP, the two unused codes and unknown commands all give null;
	// SEND and RESPONSE share one handler.
	int pktCmd = getHeader().getCmd();

	switch(pktCmd)
	{
	case Pkt.CMD_NOOP          : return null;
	case Pkt.CMD_CREATE        : return handle_CmdCreate(client);
	case Pkt.CMD_NEWSUBMSG     : return handle_CmdSubMsg(client);
	case Pkt.CMD_SEND          : return handle_GotMsg(client);
	case Pkt.CMD_CHAIN         : return handle_Chained(client);
	case Pkt.CMD_SEARCH        : return handle_CmdSearch(client);

	case Pkt.CMD_DESTROY       : return handle_CmdDestroy(client);
	case Pkt.CMD_ERROR         : return handle_CmdError(client);
	case Pkt.CMD_RESPONSE      : return handle_GotMsg(client);
	case Pkt.CMD_LOOPBACK      : return handle_CmdLoopback(client);
	case Pkt.CMD_LOGERROR      : return handle_CmdLogError(client);

	case Pkt.CMD_CANCEL        : return handle_Cancel(client);
	case Pkt.CMD_AUTHENTICATE  : return handle_Authenticate(client);

	// Next 3 Cases: ***Not yet completed ServerSide PKT support***
	case Pkt.CMD_CHALLENGE         : return handle_CmdChallenge(client);
	case Pkt.CMD_ENCRYPTCHALLENGE  : return handle_CmdEncryptChallenge(client);
	case Pkt.CMD_CONNECTIONTEST    : return handle_CmdConnectionTest(client);

	case Pkt.CMD_UNUSED11 : return null;
	case Pkt.CMD_UNUSED12 : return null;

	case Pkt.CMD_CLOSECONNECTION : return handle_CmdCloseConnection(client);

	default: { break; }
	}
	return null;
}


/**
 * Given a Pkt, determine if it is an error message.
 * @return true, if the Pkt is an error PKT; else false.
 */
public boolean isError()
{
	if (_hdr.getCmd() == Pkt.CMD_ERROR) return true;

	/* Pkt responses may have a command other than CMD_ERROR,
	 * but an error-protocol payload "ER,code,message..."
	 */
	if (_payload != null)
	{
		String s = new String(_payload.getAsBytes(0));
		// At least 6 characters are needed, so "ER,1,x" counts as an error and "ER,1," does not.
		// Only the first message is checked.
		if ((s != null) && (s.length() > 5))
		{
			if (s.substring(0, 3).equals("ER,"))
				return true;
		}
	}

	return false;
}


/**
 *  Make the CMD_AUTHENTICATE Pkt.
 * @param authProps Required authentication properties.
 * @param pktDict RiriKeys.
 * @return Pkt
 */
public static Pkt makeAUTHENTICATE(List<?> authProps, RiriKeys pktDict)
{
	Header h = new Header(Pkt.CMD_AUTHENTICATE, 0, 4, Pkt.KEY_AUTO);
	// The payload starts null and startPayload replaces it with one holding authProps.
	Pkt pkt = new Pkt(h, null, pktDict);
	pkt.startPayload(authProps);
	return pkt;
}


/* CMD=1 (CMD_CREATE) */

/**
 *  Make a CMD_CREATE pkt.
 * @param toKey   The RiRiObjects main Dictionary key.
 * @param name    The "className".
 * @param typeArg The ad-hoc create-object argument.
 * @param pktDict RiriKeys.
 * @return The CreateObj Pkt.
 */
public static Pkt makeCREATEOBJ(int toKey, String name, String typeArg, RiriKeys pktDict)
{
	Header h = new Header(Pkt.CMD_CREATE, toKey, 4, Pkt.KEY_AUTO);
	Pkt pkt = new Pkt(h, null, pktDict);
	// The name is the first item of the payload and typeArg, wrapped in a QuickList, the second.
	// The receiving CREATE action gets the whole payload.
	pkt.startPayload(name);
	pkt.addToPayload(new QuickList(typeArg));
	return pkt;
}


/**
 *  Make a CMD_CREATE pkt addressed to the RiRi server.
 * @param name    The "className".
 * @param typeArg The ad-hoc create-object argument.
 * @param pktDict RiriKeys.
 * @return The CreateObj Pkt.
 */
public static Pkt makeCREATEOBJ(String name, String typeArg, RiriKeys pktDict)
{
	return makeCREATEOBJ(Pkt.KEY_RIRISERVER, name, typeArg, pktDict);
}


/* CMD=3 (SEND) */

/**
 * Make a Pkt to send.
 * @param toKey   Main Dictionary key for the destination RiRiObject.
 * @param pktDict RiriKeys.
 * @return The Pkt.
 */
public static Pkt makeSEND(int toKey, RiriKeys pktDict)
{
	Header h = new Header(Pkt.CMD_SEND, toKey, 4, Pkt.KEY_AUTO);
	// Without a payload, sendTo sends the header alone unless the caller adds one with
	// startPayload, addToPayload or newSubMsg.
	return new Pkt(h, null, pktDict);
}


/**
 *  Make a Pkt to send, including the payload comprised of a String.
 * @param toKey   Main Dictionary key for the destination RiRiObject.
 * @param msg     String to encapsulate in the Pkt payload.
 * @param pktDict RiriKeys.
 * @return The Pkt.
 */
public static Pkt makeSEND(int toKey, String msg, RiriKeys pktDict)
{
	Header h = new Header(Pkt.CMD_SEND, toKey, 4, Pkt.KEY_AUTO);
	Pkt pkt = new Pkt(h, null, pktDict);
	// On the receiving side, handle_GotMsg takes the first parameter of the payload as the action
	// name.
	pkt.startPayload(msg);
	return pkt;
}


/**
 *  Make a Pkt to send, including the payload comprised of a Ripload.
 * @param toKey   Main Dictionary key for the destination RiRiObject.
 * @param msg     Ripload message to encapsulate in the Pkt payload.
 * @param pktDict RiriKeys.
 * @return The Pkt.
 */
public static Pkt makeSEND(int toKey, Ripload msg, RiriKeys pktDict)
{
	Header h = new Header(Pkt.CMD_SEND, toKey, 4, Pkt.KEY_AUTO);
	// msg is used as given, not copied.
	return new Pkt(h, msg, pktDict);
}


/* CMD=2 (SUB) */

/**
 *  Add a new sub-message to the payload.
 * @param ba the sub-message bytes.
 */
public void newSubMsg(byte[] ba)
{
	// Each call adds a separate message. With two or more messages, sendTo sends each one as its
	// own sub-message packet.
	if (_payload == null) { _payload = new Ripload(); }
	_payload.addMessage(ba);
}


/**
 * Same as newSubMsg(byte[]), with the message taken from a stream.
 */
public void newSubMsg(java.io.InputStream din)
{
	if (_payload == null) { _payload = new Ripload(); }
	_payload.addMessage(din);
}


/**
 *  Register a PktListener for this Pkt's return key, assigning a temporary key if needed.
 * @param listener the PktListener.
 * @return true if registered; false if the key could not be registered.
 */
public boolean registerForResponse(PktListener listener)
{
	boolean rval = true;

	try
	{
		// A temporary key is assigned only while the return key is still KEY_AUTO, and the header
		// is changed in place. Only a PktKeysException gives false.
		if (_hdr.getRtnKey() == Pkt.KEY_AUTO)
		{
			if (_pktDict == null) { _pktDict = RiriKeys.factory(); }
			_hdr.setRtnKey(_pktDict.nextTempKey());
		}
		addListener(listener, _hdr.getRtnKey());
	}
	catch (PktKeysException e)
	{
		Emit.out("Pkt.registerForResponse(" + _hdr.toString()
								+"): Unable to register return key because: " + e);
		rval = false;
	}
	return rval;
}


/**
 *  Unregister the listener for this Pkt's return key.
 */
public void unregisterForResponse()
{
	int key = _hdr.getRtnKey();
	if (key == Pkt.KEY_AUTO)
	{
		return; // Never registered in the first place.
	}

	try { _pktDict.remove(key); }
	catch (PktKeysException e)
	{
		Emit.out("Pkt.unregisterForResponse(" + _hdr.toString()
								+"): Unable to unregister return key because: " + e);
	}
}


/**
 *  Remove the PktListener for a particular primary key.
 * @param key the primary key.
 * @throws PktKeysException
 */
public void removeListener(int key)
	throws PktKeysException
{
	if (_pktDict != null)
	{
		_pktDict.remove(key);
	}
}


/**
 * @return true if the Pkt's return-command is non-zero, i.e. a response is expected.
 */
public boolean responseExpected()
{
	if (_hdr.getRtnCmd() != 0) return true;
	return false;
}


/** Save the Pkt to stream "dout".
 * @param dout a writable stream.
 * @throws IOException
 */
public void save(Writer dout) throws IOException
{
	// ***Internal Header Format
	_hdr.sendTo(dout);

	// ***Payload Format
	dout.write(',');
	// Text format: header, a comma, the payload, then a newline. Unlike sendTo, this needs a
	// non-null payload.
	_payload.sendTo(dout);

	// ***Final Message Terminator
	dout.write("\n");
}


/** Send the Pkt to a RiSocketIo.
 * @param out a RiSocketIo.
 * @throws IOException
 */
public void sendTo(RiSocketIo out) throws IOException
{
	if (_hdr == null) throw new IOException("Pkt.sendTo(RiSocketIo)."
			     + " Attempted to send a Pkt containing no Header");

	// With 0 messages only the header goes out; with 1, the payload is sent under the real header.
	int msgCnt = (_payload == null) ? 0 : _payload.getMsgCnt();
	if (msgCnt == 0) // Payload-less. Just send the header.
	{
		_hdr.sendTo(out, 0);
	}
	else if (msgCnt == 1) // There is only one sub-message (or Chunked set of messages). Send just that.
	{
		_payload.sendTo_AsStream(out, _hdr, 0);
	}
	else  // More than one sub-message: send each sub-message, then the header.
	{
		// Sub-message packets carry the destination key, so the receiver routes them like the Pkt
		// itself.
		Header subMsgHdr = new Header(Pkt.CMD_NEWSUBMSG, this._hdr.getKey(), 0, 0);
		for (int i=0; i<msgCnt; i++)
			_payload.sendTo_AsStream(out, subMsgHdr, i);
		// The real header must come last, because PktFactory gathers sub-messages and builds the
		// Pkt only when the final header arrives. For example, 3 messages make 4 packets.
		_hdr.sendTo(out, 0);
	}

	// Always flush on the way out...
	if (out != null) out.flush();
}


/** Send the Pkt to an OutputStream.
 * @param out an OutputStream.
 * @throws IOException
 */
public void sendTo(OutputStream out) throws IOException
{
	if (_hdr == null) throw new IOException("Pkt.sendTo(OutputStream)."
			     + " Attempted to send a Pkt containing no Header");

	int msgCnt = (_payload == null) ? 0 : _payload.getMsgCnt();

	if (msgCnt == 0) // Payload-less. Just send the header.
	{
		_hdr.sendTo(out, 0);
	}
	else
	if (msgCnt == 1) // There is only one sub-message (or Chunked set of messages). Send just that.
	{
		this._payload.sendTo_AsStream(out, this._hdr, 0);
	}
	else  // More than one sub-message: send each sub-message, then the header.
	{
		Header subMsgHdr = new Header(Pkt.CMD_NEWSUBMSG, this._hdr.getKey(), 0, 0);
		for (int i=0; i<msgCnt; i++)
			this._payload.sendTo_AsStream(out, subMsgHdr, i);
		_hdr.sendTo(out, 0);
	}

	// Always flush on the way out...
	out.flush();
}


/** Given another Header, set the Pkt Header to that.
 * @param hdr another Header.
 * @return this;
 */
public Pkt setHeader(Header hdr)
{
	// The reference is kept, not copied.
	_hdr = hdr;
	return this;
}



/** Given another Payload, set the Pkt payload to that.
 * @param pload another Payload.
 * @return this;
 */
public Pkt setPayload(Ripload pload)
{
	_payload = pload;
	return this;
}


/**
 * Construct and return a "Header.toString()[Payload]" String.
 * @return a "Header.toString()[Payload]" String.
 */
public String toString()
{
	StringBuffer sb = new StringBuffer();
	if (_hdr != null) sb.append(_hdr.toString());
	if (_payload != null) sb.append('[').append(_payload.toString()).append(']');
	return sb.toString();
}


/////////////////////////////
/////////////////////////////
// STREAMABLE PAYLOAD BUILDING STUFF
/////////////////////////////

/**
 * Add a child to the current sub-message of the Pkt payload.
 * @param child an opaque object.
 */
public Pkt addToPayload(Object child)
{
	// Starts a payload automatically if necessary.
	if (_payload == null) _payload = new Ripload();
	// Adds to the current sub-message, creating an empty payload first if there is none.
	_payload.addToCurrentSubMsg(child);
	return this;
}


/**
 * Set the Pkt Payload to the empty payload.
 */
public Pkt startPayload()
{
	// Discards any existing payload.
	_payload = new Ripload();
	return this;
}


/**
 * Start a new pkt payload containing the given object.
 * @param child an opaque object.
 */
public Pkt startPayload(Object child)
{
	_payload = new Ripload();
	addToPayload(child);
	return this;
}

}
