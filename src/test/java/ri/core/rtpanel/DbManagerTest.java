/*
 * Runs DbManager once for the whole class, with a LocalGuru in a temporary folder as its Guru, and
 * checks three of its routes. The first is SMs that make it launch a whiteboard or a database app.
 * The second is the BrownSocket bridge between a TCP client and Guru. The third is the log-items
 * dialog deciding what displayIt prints. Tests send and await SMs through _guru and operate Swing
 * components on the event thread. find searches a component tree depth first, entering menu
 * popups. waitForShowing polls all showing windows for up to 10 s.
 */
package ri.core.rtpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ri.core.dbase.LocalGuru;
import ri.core.guru.sm.GuruSystemMessage;
import ri.core.riri.RiriSep;
import ri.tool.smbridge.LogItemsDialog;
import ri.tool.smbridge.LogItemsPanel;

/**
 * DbManager as started by its main, against the Guru stand-in (as the local Guru); the test is the model.
 * BrownSocket listens on its fixed TCP port 50060.
 */
public class DbManagerTest {

	@ClassRule public static TemporaryFolder _tmp = new TemporaryFolder();
	private static LocalGuru _guru;
	private static DbManager _dbManager;

	@BeforeClass
	public static void startDbManager() throws Exception {
		// LocalGuru is created first so that it is there when DbManager starts.
		_guru = new LocalGuru(_tmp.newFolder("guru"));
		_dbManager = new DbManager(null, true);
		// DbManager starts with stdout sent to DbManager_stdout.txt; its menu item turns that off
		SwingUtilities.invokeAndWait(() -> find(_dbManager.getJMenuBar(), JMenuItem.class,
			m -> "Redirect stdout (debug)".equals(m.getText()), false).doClick());
	}

	@AfterClass
	public static void stopDbManager() throws Exception {
		// DbManager stops listening before Guru is closed below, so the close does not reach it.
		_guru.local.removeGuruMgrListener(_dbManager);
		for (Window w : Window.getWindows()) {
			// Whiteboards are exited with doExit before every window, including DbManager's, is
			// disposed on the event thread.
			if (w instanceof WhiteboardApp) SwingUtilities.invokeAndWait(() -> ((WhiteboardApp)w).doExit(null, false));
			SwingUtilities.invokeAndWait(() -> w.dispose());
		}
		_guru.close();
		// Removes the stdout file that DbManager created at startup.
		new File("DbManager_stdout.txt").delete();
	}

	@Test
	public void createsubscriberOpensAWhiteboardAndADatabaseApp() throws Exception {
		_guru.send("whiteboard", "^+createsubscriber^+wbmodel^+view=transcript");
		GuruSystemMessage subscribe = _guru.await("wbmodel", "subscribe");
		assertNotNull("the whiteboard subscribed to the model", subscribe);
		// The whiteboard's own channel is the first part of the subscribe message's last
		// sub-message.
		String wbChannel = subscribe.getMessageContent().getSubMsgAsStringFrom(subscribe.getMessageContent().getMsgCnt() - 1, 0);
		_guru.send(wbChannel, "^+toppane+identifier=top+model=wbmodel+label=From DbManager+windowSize=60@40"
			+ "^+subpane+class=label+identifier=l1+owner=top+frameRatio=0@100;100@0+contents=Launched by DbManager"
			+ "^+command=createView");
		assertNotNull("the model's layout is shown", waitForShowing(JLabel.class, l -> "Launched by DbManager".equals(l.getText())));

		File db = new File(_tmp.newFolder("db"), "dbtest03.sqlite");
		_guru.send("database", "^+createsubscriber^+dbmodel^+channel=dbtest03+srcpath=" + db.getPath() + "+database=dbtest03");
		// The database app's answer on dbmodel contains its channel name, "dbtest03".
		assertNotNull("the database app subscribed to the model", _guru.await("dbmodel", "dbtest03"));
		_guru.send("dbtest03", "^+definefield+namespace=m+name=v+type=TEXT^+insert+fields=m.v+values=one"
			+ "^+query+sql=select v from m");
		// A null channel accepts an answer on any channel; the match is the separator pair
		// followed by "one".
		assertNotNull("the database app answered", _guru.await(null, "\u001e\u001fone"));
		assertTrue(db.exists());
	}

	@Test
	public void brownSocketRelaysLinesBetweenItsTcpClientAndGuru() throws Exception {
		try (Socket client = new Socket("127.0.0.1", 50060)) {
			client.getOutputStream().write("chanB\u001chello from client\r\n".getBytes(StandardCharsets.ISO_8859_1));
			GuruSystemMessage sm = _guru.await("chanB", "hello from client");
			assertNotNull("the line reached Guru as an SM", sm);
			String bridgeName = sm.getAttributes().getSmSrcAsArray()[0];
			// The bridge is the SM's source, and its name is the channel that reaches this client.
			assertTrue(bridgeName, bridgeName.startsWith("SMBRIDGE_"));

			_guru.send(bridgeName, "^+answer for client");
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
			// The 10 s read timeout makes readLine fail rather than hang if no answer comes.
			client.setSoTimeout(10000);
			assertEquals("\u001c" + bridgeName + "\u001canswer for client", in.readLine());

			try (Socket second = new Socket("127.0.0.1", 50060)) {	// takes the first client's place
				// Waits before writing so that the bridge has switched to the second client.
				Thread.sleep(500);
				second.getOutputStream().write("chanB\u001cline from second\r\n".getBytes(StandardCharsets.ISO_8859_1));
				assertNotNull("the second client's line reached Guru", _guru.await("chanB", "line from second"));
			}
		}
	}

	@Test
	public void logItemsChosenInTheDialogChangeWhatIsLogged() throws Exception {
		// Content is the channel followed by the riri form of the message, as in
		// WhiteboardAppTest.layoutSm.
		GuruSystemMessage sm = new GuruSystemMessage("00000000", "src1",
			("chanL" + RiriSep.convertAsciiToRiri("^+hello log")).getBytes(StandardCharsets.ISO_8859_1), -1);
		LogItemsPanel items = _dbManager.getmsgLogMenu();

		choose(items, "Message");
		String out = logged(sm);
		assertTrue(out, out.contains("hello log"));
		// With only Message ticked, the channel is left out of the output.
		assertFalse(out, out.contains("chanL"));

		choose(items, "Header", "Channel");
		out = logged(sm);
		assertTrue(out, out.contains("chanL") && out.contains("SMSRC=src1"));
		assertFalse(out, out.contains("hello log"));

		choose(items);
		out = logged(sm);
		assertFalse(out, out.contains("hello log") || out.contains("chanL") || out.contains("SMSRC=src1"));
		// With nothing ticked, no part of the SM is printed and the panel reads "  echo off
		// ".
		assertEquals("  echo off      ", items.getText());
	}

	/** Ticks exactly the named items in the log items dialog and presses OK. */
	private static void choose(LogItemsPanel items, String... names) throws Exception {
		List<String> wanted = Arrays.asList(names);
		SwingUtilities.invokeAndWait(() -> {
			// A new dialog is built from the panel on each call; the six boxes are read from it
			// and only those whose state differs are clicked.
			LogItemsDialog dialog = new LogItemsDialog(items);
			for (String nm : new String[] {"Timestamp", "Header", "Channel", "Message", "Raw", "Raw (debug)"}) {
				AbstractButton chk = find(dialog.getContentPane(), AbstractButton.class, b -> nm.equals(b.getText()), false);
				if (chk.isSelected() != wanted.contains(nm)) chk.doClick();
			}
			find(dialog.getContentPane(), AbstractButton.class, b -> "OK".equals(b.getText()), false).doClick();
		});
	}

	private static String logged(GuruSystemMessage sm) {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Output is captured with auto-flush, and the finally block restores the real System.out
		// even when displayIt throws.
		System.setOut(new PrintStream(bytes, true));
		try { _dbManager.displayIt("text->sm", sm); }
		finally { System.setOut(out); }
		return bytes.toString();
	}

	interface Match<T> { boolean is(T t); }

	@SuppressWarnings("unchecked")
	private static <T> T find(Container c, Class<T> type, Match<T> match, boolean showing) {
		// A JMenu keeps its items in its popup, so getMenuComponents is needed to reach a menu
		// item from the menu bar.
		Component[] comps = (c instanceof javax.swing.JMenu) ? ((javax.swing.JMenu)c).getMenuComponents() : c.getComponents();
		for (Component co : comps) {
			// The first match in depth-first component order is returned; with showing set, hidden
			// components are passed over.
			if (type.isInstance(co) && (!showing || co.isShowing()) && match.is((T)co)) return (T)co;
			if (co instanceof Container) {
				T t = find((Container)co, type, match, showing);
				if (t != null) return t;
			}
		}
		return null;
	}

	private static <T> T waitForShowing(Class<T> type, Match<T> match) throws Exception {
		// An array holds the result because the lambda below can only set a field of an
		// effectively final variable.
		Object[] found = new Object[1];
		// Up to 200 tries 50 ms apart, about 10 s, each searching every showing window on the
		// event thread.
		for (int i = 0; i < 200 && found[0] == null; i++) {
			Thread.sleep(50);
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) if (found[0] == null && w.isShowing()) found[0] = find(w, type, match, true);
			});
		}
		return type.cast(found[0]);
	}
}
