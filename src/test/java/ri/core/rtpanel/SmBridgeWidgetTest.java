/*
 * Builds a WhiteboardApp whose only widget is an smbridge, set to join a LocalGuru and a free TCP
 * port, then checks that a line goes each way. The test waits until the BridgePanel is showing,
 * sends a line from a socket client, and checks that it arrives in the Guru as an SM. It then
 * answers the bridge's name and reads the reply line back on the socket. The finally block shuts
 * down the app and the bridge before the Guru, whether or not the test passed.
 */
package ri.core.rtpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.swing.SwingUtilities;

import org.junit.Test;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;

import ri.core.dbase.LocalGuru;
import ri.core.guru.sm.GuruSystemMessage;
import ri.core.riri.RiriSep;
import ri.tool.smbridge.BridgePanel;

/**
 * The smbridge widget in a WhiteboardApp layout: its BridgePanel joins a Guru (the stand-in) and a
 * text socket client, one line per SM.
 */
public class SmBridgeWidgetTest {

	@ClassRule public static TemporaryFolder _tmp = new TemporaryFolder();

	@Test
	public void smbridgeWidgetBridgesASocketClientAndGuru() throws Exception {
		LocalGuru guru = new LocalGuru(_tmp.newFolder("guru"));
		int textPort;
		// A free port is found by binding port 0 and closing the socket at once. The bridge then
		// listens on it as port2.
		try (ServerSocket free = new ServerSocket(0)) { textPort = free.getLocalPort(); }
		WhiteboardApp app = new WhiteboardApp(false, false, RiriSep.convertAsciiToRiri(
			"^+toppane+identifier=top+type=viewModel+windowSize=60@30+label=Bridge"
			+ "^+subpane+class=smbridge+identifier=br+owner=top+frameRatio=0@100;100@0"
			+ "+settings=guru1=127.0.0.1:" + guru.server.port() + ",port2=" + textPort + ",connect=true"
			+ "^+command=createView"));
		BridgePanel[] bridge = new BridgePanel[1];
		try {
			// Polls up to 200 times with a 50 ms sleep, about 10 seconds, until the app is showing
			// and holds a showing BridgePanel.
			for (int i = 0; i < 200 && bridge[0] == null; i++) {
				Thread.sleep(50);
				SwingUtilities.invokeAndWait(() -> bridge[0] = app.isShowing() ? find(app.getContentPane()) : null);
			}
			assertNotNull("the BridgePanel is shown", bridge[0]);

			try (Socket client = new Socket("127.0.0.1", textPort)) {
				// The line is the channel, a separator, then the text, ending in CRLF.
				client.getOutputStream().write("chanS\u001cline from client\r\n".getBytes(StandardCharsets.ISO_8859_1));
				GuruSystemMessage sm = guru.await("chanS", "line from client");
				assertNotNull("the line reached Guru as an SM", sm);
				// The SM's source is the bridge's name. An SM sent to it goes back to the text
				// client.
				String bridgeName = sm.getAttributes().getSmSrcAsArray()[0];
				assertTrue(bridgeName, bridgeName.startsWith("SMBRIDGE_"));

				guru.send(bridgeName, "^+answer to bridge client");
				client.setSoTimeout(10000);
				BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
				assertEquals("\u001c" + bridgeName + "\u001canswer to bridge client", in.readLine());
			}
		} finally {
			SwingUtilities.invokeAndWait(() -> {
				app.doExit(null, false);
				// The bridge is only disconnected if it was found. Then every window is disposed,
				// and the Guru is closed last.
				if (bridge[0] != null) bridge[0].smSettings("connect=false");
				for (Window w : Window.getWindows()) w.dispose();
			});
			guru.close();
		}
	}

	private static BridgePanel find(Container c) {
		for (Component co : c.getComponents()) {
			// Only a BridgePanel that is showing counts. The search is depth-first and returns the
			// first one found.
			if (co instanceof BridgePanel && co.isShowing()) return (BridgePanel)co;
			if (co instanceof Container) {
				BridgePanel b = find((Container)co);
				if (b != null) return b;
			}
		}
		return null;
	}
}
