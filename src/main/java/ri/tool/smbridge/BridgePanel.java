/*
 * Swing panel that relays Guru system messages between two ends. Each end is either a Guru address
 * or a local TCP port that accepts line-based text clients. Each inner End owns one row of
 * controls and one Connection_GuruAndSocket, whose callbacks arrive through connectionReceived and
 * connectionClosed; a message from one end's connection is broadcast on the other end's
 * connection. The two ends are linked through _other, which connect needs to name the destination.
 * Connecting can start from the constructor, from smSettings or from each row's button.
 */
package ri.tool.smbridge;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import ri.core.container.KeyValPair;
import ri.core.guru.sm.GuruSystemMessage;
import ri.core.panel.Emit;
import ri.core.util.Csv;

/**
 * SM bridge: two ends, each a Guru (ip:port) or a text socket client accepted on a TCP port
 * (one line = one SM, see Connection_GuruAndSocket). What arrives on one end is passed on to the other.
 * Per end the constructor takes: name, address (Guru ip:port or TCP port), isGuru, connect now.
 * smSettings takes a csv of: guru1/guru2=ip:port, port1/port2=tcp port, connect=true|false.
 */
public class BridgePanel extends JPanel implements ConnectionParent_ {

	private static final String GURU = "Guru";
	private static final String TEXT = "Text port";

	private End[] _ends = new End[2];

	public BridgePanel(String name1, String address1, boolean isGuru1, boolean connect1,
			String name2, String address2, boolean isGuru2, boolean connect2) {
		_ends[0] = new End(name1 == null ? "A" : name1, address1, isGuru1);
		_ends[1] = new End(name2 == null ? "B" : name2, address2, isGuru2);
		_ends[0]._other = _ends[1];
		_ends[1]._other = _ends[0];

		JPanel pnlC = new JPanel(new GridLayout(0,1));
		pnlC.add(_ends[0]._row);
		pnlC.add(_ends[1]._row);
		setLayout(new BorderLayout());
		add(pnlC, BorderLayout.CENTER);

		// Connecting waits until both ends exist and are linked, because connect reads the other
		// end's name.
		if (connect1) _ends[0].connect();
		if (connect2) _ends[1].connect();
	}

	/** Updates the bridge settings, e.g. "guru1=127.0.0.1:50010,port2=50061,connect=true". */
	public void smSettings(String settings) {
		String[] sa = Csv.toArray(settings, ',');
		int cnt = (sa == null) ? 0 : sa.length;
		String connect = null;
		for (int i=0; i<cnt; i++) {
			String key = KeyValPair.getKeyFor(sa[i]);
			String val = KeyValPair.getValueFor(sa[i]);
			if (key == null) continue;
			key = key.trim().toLowerCase();
			// Keys are matched after trimming and in any case; when a key repeats, its last value
			// wins.
			if (key.equals("connect")) connect = val;
			else if (key.equals("guru1")) _ends[0].set(GURU, val);
			else if (key.equals("guru2")) _ends[1].set(GURU, val);
			else if (key.equals("port1")) _ends[0].set(TEXT, val);
			else if (key.equals("port2")) _ends[1].set(TEXT, val);
			else Emit.out("SM Bridge: unknown setting '"+sa[i]+"'");
		}
		// Connecting happens after every address is set, so its place in the string does not
		// matter, and it acts on both ends. For example, "port2=50061,connect=true" moves B to
		// text port 50061 and then reconnects both A and B; any value other than true disconnects
		// both.
		if (connect == null) return;
		for (End end : _ends) {
			if (connect.trim().equalsIgnoreCase("true")) end.connect();
			else end.disconnect();
		}
	}

	// ConnectionParent_ -----------------------------------------------------------------

	public void connectionReceived(Connection_ from, GuruSystemMessage sm) {
		// Any source other than end 0's connection is taken as end 1's, so its message goes to end
		// 0. A message is dropped when the destination is not connected and logged only when the
		// broadcast reports success.
		End end = (from == _ends[0]._conn) ? _ends[1] : _ends[0];
		if (!end._conn.isConnected()) return;
		if (end._conn.systemMessageBroadcast(sm)) Emit.out(from.getMyToDstName()+": "+sm.getMessagesAsString());
	}

	public void connectionClosed(Connection_ conn) {
		Emit.out("SM Bridge: "+conn.getMyName()+" closed");
		// A close can be reported from a thread other than the Swing event thread, so the row
		// updates are posted to that thread; both rows are refreshed because the end that closed
		// is not looked up.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				_ends[0].showState();
				_ends[1].showState();
			}
		});
	}

	// one end of the bridge -------------------------------------------------------------

	private class End {
		private String _name;
		private End _other;
		private Connection_GuruAndSocket _conn;
		private ServerSocket _serverSocket = null;
		private JPanel _row = new JPanel();
		private JComboBox<String> _type = new JComboBox<String>(new String[] {GURU, TEXT});
		private JTextField _address = new JTextField(14);
		private JButton _butnConnect = new JButton("Connect");
		private JLabel _state = new JLabel();

		End(String name, String address, boolean isGuru) {
			_name = name;
			_conn = new Connection_GuruAndSocket(BridgePanel.this, name);
			set(isGuru ? GURU : TEXT, address);
			_address.setToolTipText("Guru ip:port, or the TCP port a text client connects to");
			_row.add(new JLabel(name+":"));
			_row.add(_type);
			_row.add(_address);
			_row.add(_butnConnect);
			_row.add(_state);
			showState();
			_butnConnect.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (isOpen()) disconnect();
					else connect();
				}
			});
		}

		void set(String type, String address) {
			_type.setSelectedItem(type);
			_address.setText(address == null ? "" : address.trim());
		}

		/**
		 * Open means either connected or listening on a TCP port; this decides whether the button
		 * connects or disconnects.
		 */
		boolean isOpen() { return _conn.isConnected() || (_serverSocket != null); }

		void connect() {
			// Any previous Guru link or listening socket is dropped first, so connect also works
			// as a reconnect.
			disconnect();
			String address = _address.getText().trim();
			try {
				if (GURU.equals(_type.getSelectedItem())) {
					if (!_conn.connect(address, null, _other._name))
						Emit.out("SM Bridge: "+_name+" unable to connect to Guru '"+address+"'");
				}
				else {
					// A non-numeric port, or a port that cannot be bound, throws here; the catch
					// at the end logs it and the end stays closed.
					final int port = Integer.parseInt(address);
					final ServerSocket serverSocket = new ServerSocket(port);
					_serverSocket = serverSocket;
					Emit.out("SM Bridge: "+_name+" text mode on TCP port "+port+" ("+_conn.getTextmodeSrcName()+")");
					// The thread keeps its own reference to the server socket and hands every
					// accepted client to this end's connection. The loop ends when accept throws,
					// which happens when disconnect closes the socket. As a daemon, the thread
					// does not keep the JVM alive.
					Thread listenThread = new Thread() {
						public void run() {
							try {
								while (true) {
									Socket socket = serverSocket.accept();
									_conn.connect(null, socket, _other._name);
									Emit.out("SM Bridge: "+_name+" text client "+socket.getRemoteSocketAddress()+" connected");
									SwingUtilities.invokeLater(new Runnable() { public void run() { showState(); } });
								}
							}
							catch (IOException e) { } // closed
						}
					};
					listenThread.setDaemon(true);
					listenThread.start();
				}
			}
			catch (Exception e) {
				Emit.out("SM Bridge: "+_name+" unable to connect to '"+address+"': "+e);
			}
			showState();
		}

		void disconnect() {
			if (_serverSocket != null) {
				try { _serverSocket.close(); } catch (Exception e) { }
				_serverSocket = null;
			}
			_conn.disconnect(true);
			showState();
		}

		void showState() {
			_butnConnect.setText(isOpen() ? "Disconnect" : "Connect");
			// A text client is reported first, then a Guru link, then a listening socket with no
			// client yet.
			if (_conn.isTextmodeConnectionEnabled()) _state.setText("client on");
			else if (_conn.isConnected()) _state.setText("connected");
			else if (_serverSocket != null) _state.setText("listening");
			else _state.setText("closed");
		}
	}
}
