package ri.tool.smbridge;

import java.io.IOException;
import java.net.Socket;

import ri.core.guru.GuruMgr;
import ri.core.guru.GuruMgrListener;
import ri.core.guru.sm.GuruSystemMessage;
import ri.core.riri.RiriApp;

/**
 * One end of a bridge: a Guru or a text socket. What arrives on it goes to the parent,
 * which passes it on to the other end with systemMessageBroadcast.
 */
public abstract class Connection_ implements RiriApp, GuruMgrListener {

	private ConnectionParent_ _parent;
	private String _myName;
	private String _dstName = null;
	private String _myToDstName = null;

	/** Set while open, so the parent is told once when the connection closes. */
	protected boolean _informIsOpen = false;

	public Connection_(ConnectionParent_ parent, String myName) {
		_parent = parent;
		_myName = myName;
	}

	protected void setUpNames(String otherName) {
		_dstName = otherName;
		_myToDstName = _myName + "->" + otherName;
	}

	public String getMyName() { return _myName; }
	public String getDstName() { return _dstName; }
	public String getMyToDstName() { return _myToDstName; }

	public abstract boolean connect(String guruIp, Socket textSocket, String otherName) throws IOException;
	public abstract void disconnect(boolean verbose);
	public abstract boolean isConnected();
	public abstract boolean isTextmodeConnectionEnabled();
	public abstract boolean receiveSocketBytes(byte[] bytes, int count);
	public abstract boolean systemMessageBroadcast(GuruSystemMessage sm);

	// RiriApp / GuruMgrListener ----------------------------------------------------------

	/** A message from this end (its Guru, or a line from its text socket) goes to the parent. */
	public void receiveGuruSystemMessage(GuruSystemMessage sm) {
		if (sm == null) return;
		_parent.connectionReceived(this, sm);
	}

	public void guruMgrClosed(GuruMgr guru) {
		if (!_informIsOpen) return;
		_informIsOpen = false;
		_parent.connectionClosed(this);
	}

	public void guruMgrReconnected(GuruMgr guru) { }

	public void ririExitApplication() { disconnect(true); }

	public void ririUserChanged(String userName) { }

	public void ririZorderTop() { }

}
