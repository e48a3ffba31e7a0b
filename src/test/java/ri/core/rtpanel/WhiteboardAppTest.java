/*
 * Tests WhiteboardApp in '-sm' mode against a LocalGuru. The test's own GuruMgrRemote plays the
 * model on channel MODEL and collects, through ModelApp, the SMs sent to that channel.
 * openWhiteboard starts a whiteboard, waits for its "hello" SM, and answers with a layout. Each
 * test then operates widgets and dialogs on the event thread and expects the matching 'event' SMs,
 * in order, from assertEvent. waitUntil polls a condition on the event thread for up to 10 s, and
 * onEdt passes exceptions back to the test thread. After each test every opened whiteboard is
 * exited and every window disposed, so no dialog is left behind for a later test to find.
 */
package ri.core.rtpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollBar;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeSelectionModel;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ri.core.container.KeyValMap;
import ri.core.dbase.LocalGuru;
import ri.core.guru.GuruAccess;
import ri.core.guru.GuruConnectInfo;
import ri.core.guru.GuruMgrRemote;
import ri.core.guru.sm.GuruSystemMessage;
import ri.core.panel.SvgTurtlePanel;
import ri.core.riri.RiriApp;
import ri.core.riri.RiriSep;
import ri.core.rtpanel.models.ACardLayoutPanel;
import ri.core.rtpanel.turtle.TurtlePanel;

/**
 * WhiteboardApp started with '-sm' against the Guru stand-in; the test is the model: it answers
 * through its own Guru client with layout SMs and reads the 'event' SMs the whiteboard sends back.
 */
public class WhiteboardAppTest {

	@ClassRule public static TemporaryFolder _tmp = new TemporaryFolder();

	private static final String MODEL = "wbmodel";
	private static LocalGuru _guru;	// WhiteboardApp connects to 127.0.0.1:50010
	private static GuruMgrRemote _model;
	/**
	 * Shared by all tests; openWhiteboard clears it first so that only SMs from the current
	 * whiteboard are read.
	 */
	private static LinkedBlockingQueue<GuruSystemMessage> _modelInbox = new LinkedBlockingQueue<GuruSystemMessage>();
	/**
	 * Whiteboards opened by the current test, exited and cleared by closeWindows.
	 */
	private ArrayList<WhiteboardApp> _apps = new ArrayList<WhiteboardApp>();

	/** The model's side: keeps the SMs sent to its channel. */
	static class ModelApp implements RiriApp {
		private String _channel;
		private LinkedBlockingQueue<GuruSystemMessage> _inbox;
		ModelApp(String channel, LinkedBlockingQueue<GuruSystemMessage> inbox) { _channel = channel; _inbox = inbox; }
		public void receiveGuruSystemMessage(GuruSystemMessage sm) {
			// SMs on any other channel reach the model client too but are dropped here.
			if (_channel.equals(sm.getChannelAsString())) _inbox.add(sm);
		}
		public void ririUserChanged(String userName) {}
		public void ririExitApplication() {}
		public void ririZorderTop() {}
	}

	@BeforeClass
	public static void startGuruAndModel() throws Exception {
		for (Window w : Window.getWindows()) {	// windows another test left behind: dialogs are found by showing
			SwingUtilities.invokeAndWait(() -> w.dispose());
		}
		_guru = new LocalGuru(_tmp.newFolder("guru"));
		// The model connects to the LocalGuru's actual port.
		_model = connectModel(_guru.server.port(), MODEL, _modelInbox);
	}

	static GuruMgrRemote connectModel(int port, String channel, LinkedBlockingQueue<GuruSystemMessage> inbox) throws Exception {
		GuruMgrRemote model = new GuruMgrRemote(new GuruConnectInfo("127.0.0.1", port));
		// The app is registered before SMs are enabled; the caller must close the returned manager
		// with closeUpGuruModel.
		model.registerRiriApp(new ModelApp(channel, inbox), "model");
		model.enableSM(true);
		return model;
	}

	@AfterClass
	public static void stopGuru() throws Exception {
		// The model is closed before the Guru it is connected to.
		_model.closeUpGuruModel();
		_guru.close();
	}

	@After
	public void closeWindows() throws Exception {
		for (final WhiteboardApp app : _apps) {
			// doExit runs on the event thread for each app before all remaining windows, dialogs
			// included, are disposed.
			SwingUtilities.invokeAndWait(() -> app.doExit(null, false));
		}
		_apps.clear();
		for (Window w : Window.getWindows()) {
			SwingUtilities.invokeAndWait(() -> w.dispose());
		}
	}

	//------------------------------------------------------------------------------------------
	// Jobs
	//------------------------------------------------------------------------------------------

	@Test
	public void smStartGetsLayoutFromModelAndShowsEveryWidget() throws Exception {
		File png = _tmp.newFile("pic.png");
		// A 40 by 30 PNG; its width identifies the image viewer's icon below.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		KeyValMap attribs = new KeyValMap();
		attribs.put("ri.sys.Name", "BrowsedObject");
		attribs.put("ri.sys.ObjClass", "WbTestObj");
		// One WbTestObj object, so that the gurubrowser's query fills exactly one row.
		_model.objSave(attribs, "content".getBytes());

		// Each subpane names its owner: gp1 and gp2 sit in gp, g1 and g2 in grid, card1 in cp, and
		// tp and tr in sp.
		WhiteboardApp app = openWhiteboard(
			"^+subpane+class=label+identifier=lbl+owner=top+frameRatio=0@100;20@90+contents=A label"
			+ "^+subpane+class=imageviewer+identifier=img+owner=top+frameRatio=20@100;40@90+image=" + png.getPath()
			+ "^+subpane+class=combobox+identifier=cb+owner=top+frameRatio=40@100;60@90+contents=~red~green"
			+ "^+subpane+class=scrollbar+identifier=sb+owner=top+frameRatio=60@100;62@60"
			+ "^+subpane+class=grouppane+identifier=gp+owner=top+frameRatio=62@100;80@60+label=Group"
			+ "^+subpane+class=button+identifier=gp1+owner=gp+style=radio+contents=First"
			+ "^+subpane+class=button+identifier=gp2+owner=gp+style=radio+contents=Second"
			+ "^+subpane+class=gridpane+identifier=grid+owner=top+frameRatio=80@100;100@60+rows=2"
			+ "^+subpane+class=label+identifier=g1+owner=grid+contents=Cell 1"
			+ "^+subpane+class=label+identifier=g2+owner=grid+contents=Cell 2"
			+ "^+subpane+class=cardpane+identifier=cp+owner=top+frameRatio=0@30;20@0"
			+ "^+subpane+class=label+identifier=card1+owner=cp+contents=Card one"
			+ "^+subpane+class=graphpane+identifier=gr+owner=top+frameRatio=20@30;40@0+contents=~1~4~2~5~3"
			+ "^+subpane+class=turtlesvg+identifier=ts+owner=top+frameRatio=40@30;60@0+contents=~moveto 10 10~forward 50~turn 90~forward 30"
			+ "^+subpane+class=splitpane+identifier=sp+owner=top+frameRatio=60@30;80@0"
			+ "^+subpane+class=textpane+identifier=tp+owner=sp+contents=Some text"
			+ "^+subpane+class=treepane+identifier=tr+owner=sp+contents=~%1:0:0 Parts~%2:0:1 Part A"
			+ "^+subpane+class=gurubrowser+identifier=gb+owner=top+frameRatio=80@30;100@0+query=ri.sys.ObjClass=WbTestObj+keys=ri.sys.Name");

		Container top = app.getContentPane();
		assertEquals("A label", ((JLabel)findShowing(top, JLabel.class, l -> "A label".equals(l.getText()))).getText());
		assertNotNull(findShowing(top, JLabel.class, l -> l.getIcon() != null && l.getIcon().getIconWidth() == 40));
		// The contents "~red~green" give two items.
		assertEquals(2, ((JComboBox<?>)findShowing(top, JComboBox.class, c -> true)).getItemCount());
		assertNotNull(findShowing(top, JScrollBar.class, s -> s.getParent() instanceof RtPanel));
		assertNotNull(findShowing(top, AbstractButton.class, b -> "Second".equals(b.getText())));
		assertNotNull(findShowing(top, JLabel.class, l -> "Cell 2".equals(l.getText())));
		assertNotNull(findShowing(top, ACardLayoutPanel.class, c -> "card1".equals(c.getSelectedName())));
		// The first child of the content pane is the RtPanel that holds the widgets by identifier.
		RtPanel rtPanel = (RtPanel)top.getComponent(0);
		assertTrue(rtPanel.getWidgetNamed("gr").getGuiComponent().isShowing());
		assertNotNull(findShowing(top, SvgTurtlePanel.class, p -> p.getPreferredSize().width > 50));
		assertNotNull(findShowing(top, JSplitPane.class, s -> s.getRightComponent() != null));
		assertNotNull(findShowing(top, JTextArea.class, t -> "Some text".equals(t.getText())));
		assertNotNull(findShowing(top, JTree.class, t -> t.getRowCount() > 0));
		JTable browser = (JTable)findShowing(top, JTable.class, t -> true);
		assertEquals(1, browser.getRowCount());
		// Column 0 holds the ri.sys.Name value asked for by keys=.
		assertEquals("BrowsedObject", browser.getValueAt(0, 0));
		// The picture is written to the temporary folder; nothing is asserted about it.
		ImageIO.write(screenshot(app), "png", new File(_tmp.getRoot(), "whiteboard.png"));
	}

	@Test
	public void userActionsReachTheModelAsEventSms() throws Exception {
		WhiteboardApp app = openWhiteboard(
			"^+subpane+class=button+identifier=b1+owner=top+frameRatio=0@100;30@80+contents=Press"
			+ "^+subpane+class=listpane+identifier=lp+owner=top+frameRatio=30@100;60@50+contents=~one~two~three"
			+ "^+subpane+class=textentry+identifier=te+owner=top+frameRatio=60@100;100@90"
			+ "^+subpane+class=panelpane+identifier=pp+owner=top+frameRatio=0@50;60@0"
			+ "+contents=~widget box~help A box~moveto 10 10~region 60 30~lineto 70 10~lineto 70 40~lineto 10 40~lineto 10 10"
			+ "^+subpane+class=turtlesvg+identifier=ts+owner=top+frameRatio=60@50;100@0+contents=~widget disc~moveto 10 10~region 40 40"
			+ "^+menu+identifier=fileMenu+owner=top+title=File+menuItem=~%2001 Save");
		Container top = app.getContentPane();

		// Each action is followed by assertEvent, which takes the next SM from the inbox, so an
		// extra or missing event fails the following check.
		onEdt(() -> ((AbstractButton)findShowing(top, AbstractButton.class, b -> "Press".equals(b.getText()))).doClick());
		assertEvent("widget=b1", "selection=Press");

		onEdt(() -> ((JList<?>)findShowing(top, JList.class, l -> true)).setSelectedIndex(1));
		// Index 1 of "~one~two~three" is "two".
		assertEvent("widget=lp", "two");

		onEdt(() -> {
			JTextField tf = (JTextField)findShowing(top, JTextField.class, t -> true);
			tf.setText("typed text");
			// postActionEvent fires the field's action as Enter would, which sends the typed text.
			tf.postActionEvent();
		});
		assertEvent("widget=te", "selection=typed text");

		onEdt(() -> {
			JMenuBar bar = app.getJMenuBar();
			((JMenuItem)bar.getMenu(0).getMenuComponent(0)).doClick();
		});
		assertEvent("widget=fileMenu", "Save");

		onEdt(() -> {
			TurtlePanel tp = (TurtlePanel)findShowing(top, TurtlePanel.class, p -> true);
			// The click at (30, 20) is expected to land in the panelpane's "box" widget.
			tp.dispatchEvent(new MouseEvent(tp, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 30, 20, 1, false, MouseEvent.BUTTON1));
		});
		assertEvent("widget=pp", "selection=box", "mouse=click");

		onEdt(() -> {
			SvgTurtlePanel sp = (SvgTurtlePanel)findShowing(top, SvgTurtlePanel.class, p -> true);
			sp.dispatchEvent(new MouseEvent(sp, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 20, 20, 1, false, MouseEvent.BUTTON1));
		});
		assertEvent("widget=ts", "selection=disc", "mouse=click");
	}

	/** setchildren with no node selected is skipped, the message's later settings apply; a click on another tree node
	 *  while a text pane has unsaved edits, cancelled: the earlier node stays selected */
	@Test
	public void treeClickWithUnsavedTextCancelledKeepsTheEarlierNode() throws Exception {
		WhiteboardApp app = openWhiteboard(
			"^+subpane+class=textpane+identifier=tp+owner=top+frameRatio=0@100;50@0+contents=Some text+readonly=false"
			+ "^+subpane+class=treepane+identifier=tr+owner=top+frameRatio=50@100;100@0+contents=~%1:0:0 Part A~%2:0:0 Part B");
		JTree tree = (JTree)findShowing(app.getContentPane(), JTree.class, t -> t.getRowCount() > 1);
		// The row count is taken before setchildren, and the clicks below are counted from it.
		int rows = tree.getRowCount();
		// setchildren=1 finds no selected node; the contiguous selection mode that follows shows
		// that multiselect=true was still applied.
		sendLayout(app, "^+tr+setchildren=1+multiselect=true");
		waitUntil(() -> tree.getSelectionModel().getSelectionMode() == TreeSelectionModel.CONTIGUOUS_TREE_SELECTION);
		onEdt(() -> clickRow(tree, rows - 2));
		// Row rows-2 is "Part A" and rows-1 is "Part B".
		assertEvent("widget=tr", "Part A");

		// Appending text gives the text pane unsaved edits.
		onEdt(() -> ((JTextArea)findShowing(app.getContentPane(), JTextArea.class, t -> true)).append(" edited"));
		// invokeLater lets the test thread go on to onDialog without waiting for the click to be
		// handled.
		SwingUtilities.invokeLater(() -> clickRow(tree, rows - 1));
		onDialog(d -> clickButton(d, "Cancel"));
		waitUntil(() -> tree.getSelectionPath() != null && "Part A".equals(tree.getSelectionPath().getLastPathComponent().toString()));
	}

	private static void clickRow(JTree tree, int row) {
		// The row is selected first; then a click inside its bounds is dispatched to the tree.
		tree.setSelectionRow(row);
		Rectangle r = tree.getRowBounds(row);
		tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, r.x + 2, r.y + 2, 1, false, MouseEvent.BUTTON1));
	}

	@Test
	public void modelDialogsShowAndTheirAnswersReachTheModel() throws Exception {
		// No subpanes; openWhiteboard's count check then needs only a count above -1.
		WhiteboardApp app = openWhiteboard("");
		File chosen = _tmp.newFile("chosen.txt");

		sendDialog(app, "prompt", "+label=Your name?", "p1");
		onDialog(d -> { findAny(d, JTextField.class, t -> true).setText("Ann"); clickButton(d, "OK"); });
		// The answer carries the selector and the cookie "c-p1" that sendDialog built.
		assertEvent("selector=p1", "selection=Ann", "cookie=c-p1");

		sendDialog(app, "confirm", "+label=Sure?", "c1");
		onDialog(d -> clickButton(d, "Yes"));
		assertEvent("selector=c1", "selection=true");

		sendDialog(app, "menu", "+contents=~alpha~beta", "m1");
		onDialog(d -> {
			JList<?> list = findAny(d, JList.class, l -> true);
			list.setSelectedIndex(1);
			// The menu dialog answers on a click, so after the selection a click is sent to the
			// list.
			list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
		});
		assertEvent("selector=m1", "beta");

		sendDialog(app, "text", "+label=Edit+contents=hello+addButton=select", "t1");
		onDialog(d -> { findAny(d, JTextArea.class, t -> true).setText("edited"); clickButton(d, "select"); });
		assertEvent("selector=t1", "selection=edited");

		sendDialog(app, "list", "+label=Pick+contents=~x~y~z", "l1");
		// The list dialog answers on the selection alone.
		onDialog(d -> findAny(d, JList.class, l -> true).setSelectedIndex(2));
		assertEvent("selector=l1", "z");

		for (String type : new String[] { "fileopen", "filesave" }) {
			sendDialog(app, type, "+label=File", type);
			onDialog(d -> {
				JFileChooser fc = findAny(d, JFileChooser.class, c -> true);
				fc.setSelectedFile(chosen);
				fc.approveSelection();
			});
			// The selector is the dialog type, and the answer holds the absolute path of the
			// chosen file.
			assertEvent("selector=" + type, chosen.getAbsolutePath());
		}

		// notify and progress have no answer; gurusimplechooser asks its query through the Pelvono route
		// (WhiteboardApp.sendSyncSm has none), so it shows an empty list and is cancelled.
		sendDialog(app, "notify", "+label=Done", "n1");
		// OK only closes the notify dialog; no SM is expected.
		onDialog(d -> clickButton(d, "OK"));
		sendDialog(app, "gurusimplechooser", "+label=Choose", "g1");
		onDialog(d -> clickButton(d, "Cancel"));

		sendLayout(app, "^+dialog+type=progress+identifier=prog+label=Working+min=0+max=100");
		JDialog progress = waitForDialog();
		assertTrue(progress.isShowing());
		sendLayout(app, "^+prog+percent=100");
		// percent=100 closes the progress dialog.
		waitUntil(() -> !progress.isShowing());
		// An empty inbox shows that notify, the cancelled chooser and progress sent nothing.
		assertEquals(0, _modelInbox.size());
	}

	@Test
	public void debugPanelConnectsMonitorsAChannelAndIssuesTypedSm() throws Exception {
		File folder = _tmp.newFolder("guru2");
		int port;
		// The socket only finds a free port; it is closed before the second server binds that
		// port.
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) { port = s.getLocalPort(); }
		gurustub.GuruServer guru2 = gurustub.GuruServer.start(port, folder);
		LinkedBlockingQueue<GuruSystemMessage> inbox2 = new LinkedBlockingQueue<GuruSystemMessage>();
		GuruMgrRemote model2 = connectModel(port, "model2", inbox2);
		try {
			// Without -sm, the whiteboard shows a panel with Connect, Update and Issue buttons;
			// its appearance is awaited below.
			WhiteboardApp app = new WhiteboardApp(false, null, new String[0], false);
			_apps.add(app);
			Container pane = app.getContentPane();
			waitUntil(() -> findShowing(pane, AbstractButton.class, b -> "Issue".equals(b.getText())) != null);

			// Copied so that the lambda can use it.
			final int guru2Port = port;
			onEdt(() -> {
				((ri.core.panel.PComboBox2)findShowing(pane, ri.core.panel.PComboBox2.class, c -> true)).setText("127.0.0.1:" + guru2Port);
				((AbstractButton)findShowing(pane, AbstractButton.class, b -> "Connect".equals(b.getText()))).doClick();
				textFieldWithTip(pane, "The SM channel").setText("monitored");
				((AbstractButton)findShowing(pane, AbstractButton.class, b -> "Update".equals(b.getText()))).doClick();
				// The typed command goes to model2 on the second Guru; its first part is "ping"
				// and its second the channel set by Update, "monitored".
				textFieldWithTip(pane, "The command line").setText("-sm model2 ping MYCHANNEL");
				((AbstractButton)findShowing(pane, AbstractButton.class, b -> "Issue".equals(b.getText()))).doClick();
			});
			GuruSystemMessage sm = inbox2.poll(10, TimeUnit.SECONDS);
			assertNotNull("typed SM reached the Guru typed in", sm);
			assertEquals("ping", sm.getMessageContent().getSubMsgAsStringFrom(0, 0));
			assertEquals("monitored", sm.getMessageContent().getSubMsgAsStringFrom(1, 0));

			// A layout sent on "monitored" must build a view in the whiteboard.
			model2.systemMessageBroadcast(layoutSm("monitored", "^+toppane+identifier=top+model=model2"
				+ "^+subpane+class=label+identifier=l+owner=top+frameRatio=0@100;100@0+contents=Monitored^+command=createView"));
			waitUntil(() -> findShowing(pane, JLabel.class, l -> "Monitored".equals(l.getText())) != null);
		} finally {
			// closeWindows is called here so that windows go before their Guru stops; @After runs
			// it again on an empty list.
			closeWindows();
			model2.closeUpGuruModel();
			GuruAccess.close("127.0.0.1:" + port);
			guru2.stop();
		}
	}

	/** a plain button with no contents, an identifier in mixed case, a label starting with '%' */
	@Test
	public void widgetsWithBareOrUnusualSettingsShow() throws Exception {
		WhiteboardApp app = openWhiteboard(
			"^+subpane+class=button+identifier=pb+owner=top+frameRatio=0@100;30@80+style=button"
			+ "^+subpane+class=scrollbar+identifier=ScrollA+owner=top+frameRatio=30@100;32@80"
			+ "^+subpane+class=label+identifier=lbl+owner=top+frameRatio=40@100;60@80+contents=%done");
		Container top = app.getContentPane();
		RtPanel rtPanel = (RtPanel)top.getComponent(0);
		assertTrue(rtPanel.getWidgetNamed("pb").getGuiComponent().isShowing());
		// The identifier is looked up in the mixed case it was given.
		assertNotNull(rtPanel.getWidgetNamed("ScrollA"));
		assertNotNull(findShowing(top, JLabel.class, l -> "%done".equals(l.getText())));
	}

	//------------------------------------------------------------------------------------------
	// Helpers
	//------------------------------------------------------------------------------------------

	/** Starts a whiteboard with -sm, answers its SM with a top pane holding the given subpanes. */
	private WhiteboardApp openWhiteboard(String subpanes) throws Exception {
		_modelInbox.clear();
		// The args make the whiteboard send MODEL a message whose first part is "hello" and whose
		// second is its receive channel.
		WhiteboardApp app = new WhiteboardApp(false, null, new String[] { "-sm", MODEL, "hello", "MYCHANNEL" }, false);
		_apps.add(app);
		GuruSystemMessage hello;
		do {	// skips the 'unsubscribe' of a whiteboard closed before
			hello = _modelInbox.poll(10, TimeUnit.SECONDS);
			assertNotNull("model got the -sm message", hello);
		} while (!"hello".equals(hello.getMessageContent().getSubMsgAsStringFrom(0, 0)));
		String wbChannel = hello.getMessageContent().getSubMsgAsStringFrom(1, 0);
		assertEquals(app.getSmReceiveChannel(), wbChannel);
		sendLayout(app, "^+toppane+identifier=top+model=" + MODEL + "+label=Whiteboard test+windowSize=100@70"
			+ subpanes + "^+command=createView");
		// With no subpanes the count check is always true; otherwise at least one widget must be
		// in the top pane.
		waitUntil(() -> app.isShowing() && app.getContentPane().getComponent(0).isShowing()
			&& ((Container)app.getContentPane().getComponent(0)).getComponentCount() > (subpanes.length() == 0 ? -1 : 0));
		return app;
	}

	private void sendLayout(WhiteboardApp app, String visualAscii) throws Exception {
		// The model broadcasts to the whiteboard's receive channel.
		_model.systemMessageBroadcast(layoutSm(app.getSmReceiveChannel(), visualAscii));
	}

	static GuruSystemMessage layoutSm(String channel, String visualAscii) {
		// The channel name is followed directly by the riri-converted content; ISO-8859-1 keeps
		// one byte per character.
		byte[] bytes = (channel + RiriSep.convertAsciiToRiri(visualAscii)).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
		return new GuruSystemMessage("00000000", null, bytes, -1);
	}

	/** A dialog request: its settings, then the channel the answer goes to. */
	private void sendDialog(WhiteboardApp app, String type, String settings, String selector) throws Exception {
		// The cookie is "c-" plus the selector, and MODEL comes last as the channel for the
		// answer.
		sendLayout(app, "^+dialog^+type=" + type + settings + "+selector=" + selector + "+cookie=c-" + selector + "^+" + MODEL);
	}

	private void assertEvent(String... parts) throws Exception {
		GuruSystemMessage sm = _modelInbox.poll(10, TimeUnit.SECONDS);
		assertNotNull("event SM reached the model: " + String.join(" ", parts), sm);
		String content = sm.getMessagesAsString();
		// The first sub-message must be "event"; the parts need only appear somewhere in the whole
		// text.
		assertEquals("event", sm.getMessageContent().getSubMsgAsStringFrom(0, 0));
		for (String p : parts) {
			assertTrue(content + " has " + p, content.contains(p));
		}
	}

	interface DialogAction { void run(JDialog d) throws Exception; }

	private void onDialog(DialogAction action) throws Exception {
		JDialog d = waitForDialog();
		onEdt(() -> action.run(d));
		// Waiting until the dialog is gone keeps the next onDialog from finding the same one.
		waitUntil(() -> !d.isShowing());
	}

	private static JDialog waitForDialog() throws Exception {
		JDialog[] found = new JDialog[1];
		waitUntil(() -> {
			for (Window w : Window.getWindows()) {
				// The first showing JDialog in Window.getWindows() order is taken, so only one
				// dialog should be showing at a time.
				if (w instanceof JDialog && w.isShowing()) { found[0] = (JDialog)w; return true; }
			}
			return false;
		});
		return found[0];
	}

	private static void clickButton(Container c, String text) {
		findAny(c, AbstractButton.class, b -> text.equals(b.getText())).doClick();
	}

	private static JTextField textFieldWithTip(Container c, String tipStart) {
		return (JTextField)findShowing(c, JTextField.class, t -> t.getToolTipText() != null && t.getToolTipText().startsWith(tipStart));
	}

	private static <T extends Component> Component findShowing(Container c, Class<T> type, Predicate<T> p) {
		return find(c, type, p, true);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Component> T findAny(Container c, Class<T> type, Predicate<T> p) {
		return (T)find(c, type, p, false);
	}

	/**
	 * Depth first, returning the first match; unlike DbManagerTest's find, it does not enter JMenu
	 * popups.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Component> Component find(Container c, Class<T> type, Predicate<T> p, boolean showing) {
		for (Component co : c.getComponents()) {
			if (type.isInstance(co) && (!showing || co.isShowing()) && p.test((T)co)) return co;
			if (co instanceof Container) {
				Component inner = find((Container)co, type, p, showing);
				if (inner != null) return inner;
			}
		}
		return null;
	}

	interface EdtAction { void run() throws Exception; }

	private static void onEdt(EdtAction a) throws Exception {
		Exception[] err = new Exception[1];
		// Exceptions thrown on the event thread are stored and thrown again on the calling thread,
		// so they fail the test instead of staying on the event thread.
		SwingUtilities.invokeAndWait(() -> { try { a.run(); } catch (Exception e) { err[0] = e; } });
		if (err[0] != null) throw err[0];
	}

	interface Condition { boolean met() throws Exception; }

	private static void waitUntil(Condition cond) throws Exception {
		// The condition is checked every 50 ms on the event thread; after 10 s an AssertionError
		// "timed out" is thrown.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			boolean[] met = new boolean[1];
			onEdt(() -> met[0] = cond.met());
			if (met[0]) return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	private static BufferedImage screenshot(JFrame f) throws Exception {
		BufferedImage img = new BufferedImage(f.getWidth(), f.getHeight(), BufferedImage.TYPE_INT_RGB);
		// The frame paints itself into an image of its own size on the event thread.
		onEdt(() -> f.paint(img.getGraphics()));
		return img;
	}
}
