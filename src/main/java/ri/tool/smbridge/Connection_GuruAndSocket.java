/*
 * Bridges system messages over one of two transports: a guru manager found by IP, or a plain text
 * socket. connect first tears down any existing link, then uses the guru path when guruIp is
 * non-null and falls back to the socket only when guruIp is null. Bytes arriving on the socket are
 * wrapped as system messages carrying this connection's text-mode source name and fed to
 * receiveGuruSystemMessage. Outgoing messages go to the guru broadcast unfiltered, or, in text
 * mode, are written as RIRI bytes plus CRLF only when addressed to that same source name.
 */
package ri.tool.smbridge;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

import ri.core.guru.GuruAccess;
import ri.core.guru.GuruException;
import ri.core.guru.GuruHelper;
import ri.core.guru.GuruMgr;
import ri.core.guru.sm.GuruSystemMessage;
import ri.core.panel.Emit;
import ri.core.pipe.PipeClient;
import ri.core.util.RiNumC;

public class Connection_GuruAndSocket extends Connection_ {

	private GuruMgr _guru = null;
	private Socket _textSocket = null;
	private OutputStream _doutText = null;
	/**
	 * Per-instance name that is stamped on inbound socket messages and checked against outgoing
	 * ones, so the socket only receives traffic addressed back to it.
	 */
	private String _textmodeSmSrcName = "SMBRIDGE_" + new RiNumC();
	private static final byte[] CRLF = "\r\n".getBytes();

	public Connection_GuruAndSocket(ConnectionParent_ parent, String myName) {
		super(parent, myName);
	}

	public String getTextmodeSrcName() { return _textmodeSmSrcName; }

	@Override
	public boolean connect(String guruIp, Socket textSocket, String otherName) throws IOException {
		// Releasing any earlier guru or socket first keeps a reconnect from leaking the old link
		// when the fields are reassigned.
		disconnect(true);
		setUpNames(otherName);
		if (guruIp != null) {
			_guru = null;
			// An empty IP returns false here without trying textSocket, even when a socket was
			// supplied.
			if (guruIp.length() == 0) return false;
			_guru = GuruAccess.instance(guruIp);
			if (_guru == null) return false;
			_guru.registerRiriApp(this, "SM Bridge");
			_guru.enableSM(true);
			String launchCid = doInitialHandshake(_guru);
			Emit.out("     (got launch cid=" + launchCid + ")");
			GuruAccess.setInactivityTimeout(_guru, 0);
			// Listening starts only after registration and the handshake have finished.
			_guru.addGuruMgrListener(this);
			_informIsOpen = true;
			return true;
		}
		if (textSocket != null) { 
			_textSocket = textSocket; 
			_doutText = _textSocket.getOutputStream();
			// The receive thread starts only after _doutText is set, so a reply can be written as
			// soon as input arrives.
			Thread receiveThread = new SocketReceiveThread(this, _textSocket);
			receiveThread.start();
			_informIsOpen = true;
			return true;
		}
		return false;
	}

	private String doInitialHandshake(GuruMgr guru) {
		if (guru == null) return null;
		String versionNo = "47";
		return GuruHelper.getLaunchCidFor(guru, "GJ76V12A", versionNo);
	}

	@Override
	public void disconnect(boolean verbose) {
		if (_guru != null) {
			_guru.unregisterRiriApp(this);
			PipeClient pc = _guru.getPipeClient();
			if (pc != null) pc.close();
			_guru = null;
		}
		if (_textSocket != null) { 
			// Close failures are ignored so that both fields are still cleared and the closure is
			// still reported.
			try { _doutText.close(); }
			catch (Exception e) { } // do nothing
			try { _textSocket.close(); } catch (Exception e) { }
			_doutText = null;
			_textSocket = null;
			guruMgrClosed(null);
		}
	}

	@Override
	public boolean isConnected() {
		if (_guru == null && _textSocket == null) return false;
		return true;
	}

	@Override
	public boolean isTextmodeConnectionEnabled() {
		if (_textSocket != null) return true;
		return false;
	}

	@Override
	public boolean receiveSocketBytes(byte[] bytes, int count) {
		// Wrapping the raw bytes as a system message sends socket input down the same receive path
		// as guru traffic.
		GuruSystemMessage sm = new GuruSystemMessage("00000000", _textmodeSmSrcName, bytes, count);
		receiveGuruSystemMessage(sm); 
		return true;
	}

	@Override
	public boolean systemMessageBroadcast(GuruSystemMessage sm) {
		// A guru link, when present, carries every message, with no destination check.
		if (_guru != null) {
			try { _guru.systemMessageBroadcast(sm); } 
			catch (GuruException e) {
				Emit.out("SM Bridge: Error Sending SM to " + getDstName() + ": " + e);
				return false;
			}
			return true;
		}
		if (_textSocket != null) {
			String intendedDst = sm.getAttributes().getSmDstSepBy(',');
			String channelName = sm.getChannelAsString();
			// Both tests are exact string matches, so a destination list such as "X,SMBRIDGE_1"
			// joined by commas does not match "SMBRIDGE_1", and the message is skipped.
			if (!_textmodeSmSrcName.equals(intendedDst) && !_textmodeSmSrcName.equals(channelName)) 
				return false;
			try {
				_doutText.write(sm.getChannelAndMessagesAsRiriBytes());
				_doutText.write(CRLF);
				_doutText.flush();
				return true; 
			} 
			catch (SocketException e) { 
				disconnect(true);
			}
			catch (IOException e) {
				Emit.out("SM Bridge: Error Sending to " + getDstName() + ": " + e);
			}
			return false;
		}
		return false;
	}


}
