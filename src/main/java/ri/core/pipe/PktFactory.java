package ri.core.pipe;

import ri.core.panel.Emit;
import ri.core.riri.Ripload;
import ri.core.util.RiBytesInputStream;
import ri.core.util.StringManip;

/**
 *  Translate streaming bytes from a RIRI Server into full Pkts, and emit them.
 *  Works as a state machine: each chunk of bytes is split into a Header and its
 *  payload; chained and sub-message payloads are gathered until the final Pkt arrives.
 */
public final class PktFactory
{
/**
 * Same header length that the Pkt byte-array constructor skips.
 */
private static final int HDRLEN = 6;

/**
 * Partial header and payload state survives between calls, so a Pkt split across several
 * receiveBytes chunks is still assembled.
 */
private byte[] hdrBytes     = null;
private int    ndxHdr;
private Header header       = null;

private PipeClientBase_ _pipeClient = null;

private byte[] ploadBytes   = null;
private int    ndxPload;
private int    lenPload     = 0;
private boolean havePload    = false;

/**
 * currentMsg gathers chained chunks into one message; ripload collects finished messages until a
 * final Pkt arrives.
 */
private RiBytesInputStream currentMsg = null;
private Ripload  ripload = null;

private PktListener _pktListener = null;

private static boolean _lowLevelDebugEnabled = false;

private boolean _rawRiri = false;


public PktFactory(PipeClientBase_ pipeClient, PktListener pktListener)
{
	_pipeClient = pipeClient;
	_pktListener = pktListener;
}


/**
 * Set whether assembled Riploads are flagged as raw RIRI data.
 */
public void setRawRiri(boolean b)
{
	_rawRiri = b;
}


public static void setLowLevelDebugEnabled(boolean b)
{
	_lowLevelDebugEnabled = b;
}


private final void addCurrentMsgToRipload()
{
	if (null == currentMsg) return;

	if (ripload == null) { ripload = new Ripload(); }

	ripload.addMessage(currentMsg);

	currentMsg = null;
}


private final int addToHdrFrom(byte[] buf, int loc, int stop)
{
	if (hdrBytes == null) { startHdr(); }
	while ((ndxHdr<HDRLEN) && (loc<stop)) { hdrBytes[ndxHdr++] = buf[loc++]; }

	// The Header is built only once all 6 bytes have arrived, possibly over several calls.
	if (ndxHdr == HDRLEN) { header = new Header(hdrBytes); }
	return loc;
}


private final int addToPloadFrom(byte[] buf, int loc, int stop)
{
	if (ploadBytes == null) { startPload(); }
	while ((ndxPload<lenPload) && (loc<stop)) { ploadBytes[ndxPload++] = buf[loc++]; }

	// A zero payload length completes at once with an empty array, so header-only Pkts are
	// emitted.
	if (ndxPload == lenPload) { havePload = true; }

	return loc;
}


private final void appendToCurrentMsg(byte[] ba)
{
	if (null == ba) return;
	if (currentMsg == null) { currentMsg = new RiBytesInputStream(); }
	currentMsg.append(ba);
}


private final void createEmitPkt()
{
	if (header.isChained())
	{
		// Append this message to the current message, if any:
		appendToCurrentMsg(ploadBytes);
	}
	else
	if (header.isNewSubMsg())
	{
		// Close the current message and start a new one with this chunk.
		startNewMsg(ploadBytes);
	}
	else
	if (header.isFinalPkt())
	{
		// Append this message to the current message, if any:
		appendToCurrentMsg(ploadBytes);

		// And, if primed, now we finally have something to emit:
		addCurrentMsgToRipload();

		// ripload is never null here, because ploadBytes is always an array and appendToCurrentMsg
		// creates currentMsg. For example, 3 sub-message chunks followed by an empty final give 3
		// messages.
		ripload.setRawRiri(_rawRiri);
		Pkt pkt = new Pkt(header, ripload, _pipeClient.getKeysDict());

		// A registered PktListener takes the Pkt; otherwise it is dispatched via emit.
		if (_pktListener != null)
		{
			_pktListener.messageReceived(pkt);
		}
		else
		{
			pkt.emit(_pipeClient);
		}

		// Cleared so the next Pkt starts empty; currentMsg was already cleared by
		// addCurrentMsgToRipload.
		ripload = null;
	}
	else
	{
		Emit.out("ERROR in PktFactory.createEmitPkt(): Received a Pkt that is not a: Chained, SubMsg, or Final Pkt. Don't know what to do with it: "
					   + header.toString());
	}
}


/**
 *  Feed another chunk of incoming bytes. Pkt's will be emitted if/when completed.
 * @param ba  Byte-array of incoming data chunk.
 * @param loc Initial index into the byte-array.
 * @param stop Final index into the byte-array.
 * @return Always false.
 */
public final synchronized boolean receiveBytes(byte[] ba, int loc, int stop)
{
	if (_lowLevelDebugEnabled)
	{
		if (header == null) Emit.out("\n<<<NEW HEADER>>>\n");
		int cnt = stop - loc;
		Emit.out(">>>PktFactory got "+cnt+" bytes: ["
				+ StringManip.clean(ba, loc, cnt, ba.length)+"]");
	}

	if (null == ba) return false;

	// One chunk can end one Pkt and start the next, so the loop keeps going until every byte is
	// used.
	while (loc < stop)
	{
		if (header == null) { loc = addToHdrFrom(ba, loc, stop); }
		if ((header != null) && (! havePload)) { loc = addToPloadFrom(ba, loc, stop); }
		if (havePload)
		{
			createEmitPkt();
			// Reset for the next Pkt:
			havePload = false;
			header = null;
			ploadBytes = null;
			hdrBytes = null;
		}
	}
	// Callers get no completion signal from the return value.
	return false;
}


private final void startHdr()
{
	hdrBytes     = new byte[HDRLEN];
	ndxHdr       = 0;
}


private final void startNewMsg(byte[] ba)
{
	addCurrentMsgToRipload();
	currentMsg = new RiBytesInputStream(ba);
}


private final void startPload()
{
	lenPload     = Header.calcPayloadSizeFor(hdrBytes);
	ploadBytes   = new byte[this.lenPload];
	ndxPload     = 0;
}


}
