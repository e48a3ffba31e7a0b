/*
 * Drives the test-plan editor and the tester window end to end against a local GuruServer with a
 * temporary store. Class setup saves two instrument definitions, a tester and a plan as CFF bytes,
 * then builds the editor on the event thread and gives it the tester. The server, the Guru
 * connection and the editor are static and shared by every test, so each test first reloads the
 * plan with loadAndShowTest before it looks at panels. Swing work runs through onEdt, and modal
 * dialogs are opened with invokeLater and then found by polling in waitForWindow. The button,
 * setKey and butn lookups all go through find, which walks the component tree and keeps only
 * components that are showing.
 */
package ri.core.rtpanel.pangolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import gurustub.GuruServer;
import ri.core.cff.CffWriter;
import ri.core.container.KeyValMap;
import ri.core.guru.GuruAccess;
import ri.core.guru.GuruMgr;
import ri.core.guru.Query;
import ri.core.guru.chooser.SimpleChooser;
import ri.core.guru.display.DialogGuruKeysEdit;
import ri.core.guru.display.DialogGuruSaveAs;
import ri.core.guru.display.PnlKeyVal;

/**
 * The test-plan editor and the tester browser against the Guru stand-in: a tester, its two
 * instruments and a test plan are written as CFF here and saved in the stand-in.
 */
public class PangoEditorAppTest
{
	/**
	 * As a ClassRule the folder is shared by the whole class, holding both the server store and
	 * the plan files, and is deleted after the last test.
	 */
	@ClassRule public static TemporaryFolder _tmp = new TemporaryFolder();

	/**
	 * Keys the plan is saved under; loadAndShowTest loads by this query, and later tests read the
	 * stored bytes back with it.
	 */
	static final String PLAN_QUERY = "ri.sys.ObjClass=RiTestplan,ri.sys.ObjFormat=cff,ri.sys.Title=UHF12_I,ri.test.Device=NG_PA";

	/**
	 * CFF with CRLF line ends: PS1 and DMM1 name the instrument models saved in setup, and test
	 * Gain_1dB holds the math Scale and the save GainSave, whose location=x@y values become button
	 * positions.
	 */
	static final String PLAN =
		":INFO\r\ntitle=UHF12_I\r\ndevice=NG_PA\r\n"
		+ ":MANIFEST\r\nauthor=lab\r\n"
		+ ":RESOURCES\r\nPS1=PSU_6V\r\nDMM1=DMM_34401\r\n"
		+ ":EXPORTS\r\ngain,dB\r\n"
		+ ":SECTION\r\ntitle=Global\r\n"
		+ ":DEFAULTS\r\ntitle=Defaults\r\nstate,id=d1,name=Vout,owner=PS1,value=5,units=V\r\n"
		+ ":SECTION\r\ntitle=Gain\r\n"
		+ ":TEST\r\ntitle=Gain_1dB\r\n"
		+ "state,id=s1,name=Vout,owner=PS1,value=6,units=V\r\n"
		+ "measure,id=vdc,owner=DMM1,units=V\r\n"
		+ "math,title=Scale,owner=DMM1,a=vdc,result=gain,location=40@30\r\n"
		+ "save,id=sv1,name=GainSave,a=gain,location=40@120\r\n"
		+ ":END\r\n";

	/**
	 * The instrument names PS1 and DMM1 become the tab titles of the tester window, in this order.
	 */
	static final String TESTER =
		":INFO\r\ntitle=Sys177_Cass16_NG_Sim\r\n"
		+ ":INSTRUMENTS\r\nPS1=PSU_6V\r\nDMM1=DMM_34401\r\n"
		+ ":CONNECTIONS\r\nK1,PS1.out,DMM1.in\r\n";

	/**
	 * The tester test counts five choice buttons on this instrument's tab: the two states, the one
	 * measure and the two entries of panel Front.
	 */
	static final String PSU =
		":INFO\r\ntitle=PSU_6V\r\ndescription=6V bench supply\r\n"
		+ ":STATES\r\nstate,name=Vout,value=0,units=V,help=Output voltage\r\nstate,name=Ilimit,value=0.1,units=A\r\n"
		+ ":MEASURES\r\nmeasure,name=Imon,id=imon,units=A\r\n"
		+ ":PANEL\r\ntitle=Front\r\nstate,name=Output,value=off\r\nsave,name=Isave,a=imon\r\n";

	/**
	 * Its state Range shows as the button "Range: 10" on the second tab.
	 */
	static final String DMM =
		":INFO\r\ntitle=DMM_34401\r\ndescription=Bench multimeter\r\n"
		+ ":STATES\r\nstate,name=Range,value=10,units=V\r\n"
		+ ":MEASURES\r\nmeasure,name=Vdc,id=vdc,units=V\r\n"
		+ ":CALCS\r\nmath,title=Scale,a=vdc,result=vscaled\r\n";

	/**
	 * Name under which setup registers this test's Guru connection, so that PangoTesterFrame.main
	 * reaches the server on whatever port it took.
	 */
	static final String LOCAL = "127.0.0.1:50010";

	static GuruServer _server;
	static GuruMgr _guru;
	static PangoEditorApp _app;

	@BeforeClass
	public static void startGuruAndEditor() throws Exception
	{
		// Port 0 lets the server pick a free port, and port() then reports the one it took.
		_server = GuruServer.start(0, _tmp.newFolder("store"));
		_guru = GuruAccess.instance("127.0.0.1:" + _server.port());
		// All four objects are saved before the PangoTester below is built, because its
		// constructor reads the tester from the Guru.
		save("ri.sys.ObjClass=RiInstrumentDef,ri.sys.ObjFormat=cff,ri.sys.Title=PSU_6V,ri.hw.Model=PSU_6V", PSU);
		save("ri.sys.ObjClass=RiInstrumentDef,ri.sys.ObjFormat=cff,ri.sys.Title=DMM_34401,ri.hw.Model=DMM_34401", DMM);
		save("ri.sys.ObjClass=RiTesterDef,ri.sys.ObjFormat=cff,ri.sys.Title=Sys177_Cass16_NG_Sim", TESTER);
		save(PLAN_QUERY, PLAN);
		GuruAccess.guruNamesMap().put(LOCAL, _guru);	// the local Guru that PangoTesterFrame.main hooks up to
		// as PangoEditorApp.main: the editor, then the tester it is given
		_app = onEdt(() -> new PangoEditorApp(false));
		PangoTester tester = new PangoTester(GuruAccess.instance(), new Query("ri.sys.Title=Sys177_Cass16_NG_Sim"));
		_app.setTester(tester);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		// Disposes every window left by any test, including dialogs and tester frames that a
		// failing test never closed, before the connection is dropped and the server stopped.
		for (Window w : Window.getWindows())
			w.dispose();
		GuruAccess.guruNamesMap().remove(LOCAL);
		GuruAccess.close("127.0.0.1:" + _server.port());
		_server.stop();
	}

	/**
	 * The CFF text is encoded as ISO-8859-1, one byte per char, the same encoding used for the
	 * plan files written by the tests.
	 */
	static void save(String keys, String cff) throws Exception
	{
		_guru.objSave(new KeyValMap(keys, true), cff.getBytes("ISO-8859-1"));
	}

	/**
	 * Runs c on the event dispatch thread and waits for it. Anything c throws is carried out
	 * through err and rethrown on the calling thread, so the test fails with it. Must not be
	 * called from the event thread itself, since invokeAndWait refuses that.
	 */
	static <T> T onEdt(Callable<T> c) throws Exception
	{
		AtomicReference<T> ref = new AtomicReference<T>();
		AtomicReference<Exception> err = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> { try { ref.set(c.call()); } catch (Exception e) { err.set(e); } });
		if (err.get() != null) throw err.get();
		return ref.get();
	}

	/**
	 * Depth-first walk that adds co first, then its descendants in order. Components inside a
	 * hidden container are not showing either, so the buttons of an unselected tab are visited but
	 * never added.
	 */
	static <T extends Component> List<T> find(Component co, Class<T> cls, List<T> found)
	{
		if (cls.isInstance(co) && co.isShowing())
			found.add(cls.cast(co));
		if (co instanceof Container)
			for (Component child : ((Container) co).getComponents())
				find(child, cls, found);
		return found;
	}

	static <T extends Component> List<T> find(Component co, Class<T> cls)
	{
		return find(co, cls, new ArrayList<T>());
	}

	/**
	 * Checks the open windows every 50 ms for up to 100 rounds, about five seconds, and returns
	 * the first showing window of cls; this catches dialogs opened through invokeLater while the
	 * test thread stays free.
	 */
	static <T extends Window> T waitForWindow(Class<T> cls) throws Exception
	{
		for (int i = 0; i < 100; i++)
		{
			for (Window w : Window.getWindows())
				if (cls.isInstance(w) && w.isShowing())
					return cls.cast(w);
			Thread.sleep(50);
		}
		throw new AssertionError("no " + cls.getSimpleName() + " shown");
	}

	/**
	 * Matches the exact text, so a changer button is found by its label such as "Vout: 0"; a call
	 * whose result is ignored serves as an assertion that the label is shown.
	 */
	static AbstractButton button(Container co, String text)
	{
		for (AbstractButton b : find(co, AbstractButton.class))
			if (text.equals(b.getText()))
				return b;
		throw new AssertionError("no button " + text);
	}

	/**
	 * Searches only the direct items of each top-level menu of the editor's bar, not nested
	 * submenus.
	 */
	static AbstractButton menu(String text)
	{
		JMenuBar bar = _app.getJMenuBar();
		for (int i = 0; i < bar.getMenuCount(); i++)
		{
			JMenu m = bar.getMenu(i);
			for (int j = 0; j < m.getItemCount(); j++)
				if (text.equals(m.getItem(j).getText()))
					return m.getItem(j);
		}
		throw new AssertionError("no menu item " + text);
	}

	/**
	 * Finds the key/value row whose key matches and types val into its first text field, where the
	 * dialog reads it when its button is clicked.
	 */
	static void setKey(Container dialog, String key, String val)
	{
		for (PnlKeyVal pkv : find(dialog, PnlKeyVal.class))
			if (key.equals(pkv.getKey()))
			{
				find(pkv, JTextField.class).get(0).setText(val);
				return;
			}
		throw new AssertionError("no key " + key);
	}

	static TestplanOutlineTree tree()
	{
		return find(_app, TestplanOutlineTree.class).get(0);
	}

	/** loads the plan from the Guru and shows its test Gain_1dB; returns the shown Results (math) panel */
	static PanelMath loadAndShowTest() throws Exception
	{
		return loadAndShowTest(null);
	}

	/** loads the plan from the file (or from the Guru if null) and shows its test Gain_1dB */
	static PanelMath loadAndShowTest(File f) throws Exception
	{
		// Loading, selecting and the lookup all run in one event-thread call, so the panel is
		// built and laid out before find looks for it.
		return onEdt(() -> {
			if (f == null)
				_app.doFileLoad(new Query(PLAN_QUERY));
			else
				_app.doFileLoad(f);
			PangoTestplan tp = tree().getTestplan();
			TestplanSection gain = tp.getSection(0);
			// Selecting the path plan, section 0, test panel 0 makes the editor show Gain_1dB;
			// validate then lays the panels out so that the math panel is showing and find can see
			// it.
			tree().setSelectionPath(new TreePath(new Object[] { tp, gain, gain.getTestPanel(0) }));
			_app.validate();
			return find(_app, PanelMath.class).get(0);
		});
	}

	/**
	 * Matches on the model's name rather than the button text, so the plan's title=Scale and
	 * name=GainSave can both be found this way.
	 */
	static PangoChgrButn butn(Container pnl, String name)
	{
		for (PangoChgrButn b : find(pnl, PangoChgrButn.class))
			if (name.equals(b.getChangerModel().getTheName()))
				return b;
		throw new AssertionError("no changer " + name);
	}

	@Test
	public void loadsFromFileAndFromGuruAsPanelsOfChangerButtons() throws Exception
	{
		// A load from a file leaves the plan without Guru keys, which the assertNull below checks;
		// the later load from the Guru sets them from PLAN_QUERY.
		File f = _tmp.newFile("plan.cff");
		Files.write(f.toPath(), PLAN.getBytes("ISO-8859-1"));
		PanelMath math = loadAndShowTest(f);
		PangoTestplan tp = tree().getTestplan();
		assertNull(tp.getGuruKeys());
		assertEquals("Defaults", tp.getTestplanPanel().getName());
		assertEquals("Gain_1dB", tp.getSection(0).getTestPanel(0).getName());
		// location=40@30 in the plan becomes the button location (40, 30).
		assertEquals(new Point(40, 30), butn(math, "Scale").getLocation());
		butn(math, "GainSave");
		assertEquals(1, find(_app, PanelSequentials.class).get(0).getComponentCount());

		// Loading again replaces the current plan rather than adding to it, so the section count
		// is still 1.
		loadAndShowTest();
		assertEquals("UHF12_I", tree().getTestplan().getGuruKeys().getValFor("ri.sys.Title"));
		assertEquals(1, tree().getTestplan().getSectionCnt());
	}

	@Test
	public void draggedButtonKeepsItsLocationThroughSaveAndReload() throws Exception
	{
		PangoChgrButn scale = butn(loadAndShowTest(), "Scale");
		Point p0 = scale.getLocation();
		// The press at (5,5) and the drag to (55,25) inside the button move it by (50,20), so a
		// button at (40,30) should end at (90,50). Save then writes the plan back to the same Guru
		// object.
		onEdt(() -> {
			long t = System.currentTimeMillis();
			scale.dispatchEvent(new MouseEvent(scale, MouseEvent.MOUSE_PRESSED, t, InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
			scale.dispatchEvent(new MouseEvent(scale, MouseEvent.MOUSE_DRAGGED, t, InputEvent.BUTTON1_DOWN_MASK, 55, 25, 1, false, MouseEvent.BUTTON1));
			scale.dispatchEvent(new MouseEvent(scale, MouseEvent.MOUSE_RELEASED, t, InputEvent.BUTTON1_DOWN_MASK, 55, 25, 1, false, MouseEvent.BUTTON1));
			menu("Save").doClick();
			return null;
		});
		Point moved = new Point(p0.x + 50, p0.y + 20);
		assertEquals(moved, butn(loadAndShowTest(), "Scale").getLocation());
		// Reading the stored bytes shows that the new position, for example location=90@50, was
		// written out and not only kept in memory.
		assertTrue(new String(_guru.objRetrieve(new Query(PLAN_QUERY))).contains("location=" + moved.x + "@" + moved.y));
	}

	@Test
	public void saveAsWithEditedTitleMakesANewObject() throws Exception
	{
		loadAndShowTest();
		// Save As opens a modal dialog, so the click is queued with invokeLater; clicking inside
		// onEdt would block until the dialog closed.
		SwingUtilities.invokeLater(() -> menu("SaveAs").doClick());
		DialogGuruSaveAs dlg = waitForWindow(DialogGuruSaveAs.class);
		onEdt(() -> {
			setKey(dlg, "ri.sys.Title", "UHF12_I_copy");
			button(dlg, "SaveAs").doClick();
			return null;
		});
		// Waits for every event queued ahead of it to run before the Guru and the tree are read.
		onEdt(() -> null); // the rest of Save As, after its dialog
		String copy = new String(_guru.objRetrieve(new Query("ri.sys.ObjClass=RiTestplan,ri.sys.Title=UHF12_I_copy")));
		assertTrue(copy.contains("title=Gain_1dB"));
		assertEquals("UHF12_I_copy", tree().getTestplan().getGuruKeys().getValFor("ri.sys.Title"));
		// The original object is still stored, so Save As under a new title adds an object rather
		// than replacing one.
		assertNotNull(_guru.objRetrieve(new Query(PLAN_QUERY)));
	}

	@Test
	public void editKeysChangesTheKeys() throws Exception
	{
		loadAndShowTest();
		SwingUtilities.invokeLater(() -> menu("Edit Keys").doClick());
		DialogGuruKeysEdit dlg = waitForWindow(DialogGuruKeysEdit.class);
		onEdt(() -> {
			setKey(dlg, "ri.test.Device", "NG_PB");
			button(dlg, "OK").doClick();
			return null;
		});
		// As in Save As, this lets the dialog's OK handling finish before the keys are read.
		onEdt(() -> null);
		assertEquals("NG_PB", tree().getTestplan().getGuruKeys().getValFor("ri.test.Device"));
	}

	@Test
	public void testerShowsInstrumentTabsAndAClickedChangerPastesIntoThePlan() throws Exception
	{
		PanelMath math = loadAndShowTest();
		int before = math.getComponentCount();
		onEdt(() -> { menu("Show Tester").doClick(); return null; });
		PangoTesterFrame frame = waitForWindow(PangoTesterFrame.class);
		JTabbedPane tabs = find(frame, StatesPanels.class).get(0);
		assertEquals(2, tabs.getTabCount());
		assertEquals("PS1", tabs.getTitleAt(0));
		assertEquals("DMM1", tabs.getTitleAt(1));
		List<PangoChoiceButn> butns = find(tabs.getComponentAt(0), PangoChoiceButn.class);
		assertEquals(5, butns.size()); // panel Front: Output, Isave; Measures: measure; States: Vout, Ilimit

		// Clicking a choice button puts the changer on the system clipboard as text whose first
		// line is its class name. It also pastes the changer into the shown math panel as one more
		// button at the end, whose model keeps the name Isave and the owner PS1.
		onEdt(() -> { ((PangoChoiceButn) button(tabs, "Isave: null")).doClick(); return null; });
		String clip = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		assertTrue(clip.startsWith("ri.core.rtpanel.pangolin.RiChgr_StateSave\n"));
		assertEquals(before + 1, math.getComponentCount());
		RiChgr_ pasted = ((PangoChgrButn) math.getComponent(before)).getChangerModel();
		assertEquals("Isave", pasted.getTheName());
		assertEquals("PS1", pasted.getOwnerName());
		onEdt(() -> { frame.dispose(); return null; });
	}

	@Test
	public void testerFrameMainChoosesATesterOfTheGuruAndShowsItsInstruments() throws Exception
	{
		// main blocks on its chooser, so it runs on its own thread while the test finds the
		// chooser through the window list.
		new Thread(() -> PangoTesterFrame.main(new String[0])).start();
		SimpleChooser chooser = waitForWindow(SimpleChooser.class);
		onEdt(() -> {
			JTable table = find(chooser, JTable.class).get(0);
			// Only the tester saved in setup exists at this point, so the table holds a single
			// row.
			assertEquals(1, table.getRowCount());
			assertEquals("Sys177_Cass16_NG_Sim", table.getValueAt(0, 0));
			table.setRowSelectionInterval(0, 0);
			button(chooser, "OK").doClick();
			return null;
		});
		PangoTesterFrame frame = waitForWindow(PangoTesterFrame.class);
		try
		{
			assertEquals("Sys177_Cass16_NG_Sim", frame.getTitle());
			JTabbedPane tabs = onEdt(() -> find(frame, StatesPanels.class).get(0));
			assertEquals(2, tabs.getTabCount());
			assertEquals("PS1", tabs.getTitleAt(0));
			assertEquals("DMM1", tabs.getTitleAt(1));
			button(tabs, "Vout: 0");
			button(tabs, "Ilimit: 0.1");
			// The buttons of tab DMM1 only become showing once that tab is selected, and find
			// skips anything that is not showing.
			onEdt(() -> { tabs.setSelectedIndex(1); return null; });
			button(tabs, "Range: 10");
		}
		finally
		{
			onEdt(() -> { frame.dispose(); return null; });
		}
	}

	/** two instruments of one model under different names: both are kept and written back */
	@Test
	public void testerWithTwoInstrumentsOfOneModelKeepsBoth() throws Exception
	{
		// Both names use the model PSU_6V; a count of 2 shows that each name is kept as its own
		// instrument.
		save("ri.sys.ObjClass=RiTesterDef,ri.sys.ObjFormat=cff,ri.sys.Title=Twin_Bench",
			":INFO\r\ntitle=Twin_Bench\r\n:INSTRUMENTS\r\nPS1=PSU_6V\r\nPS2=PSU_6V\r\n");
		try
		{
			PangoTester twin = new PangoTester(_guru, new Query("ri.sys.Title=Twin_Bench"));
			assertEquals(2, twin.getInstrumentCount());
			assertTrue(CffWriter.getStringFrom(twin).contains("PS1=PSU_6V\r\nPS2=PSU_6V\r\n"));
		}
		finally
		{
			// Deleted in finally so that the chooser test still sees a single tester, whatever the
			// order of the tests.
			_guru.objDelete(new Query("ri.sys.Title=Twin_Bench"));
		}
	}

	@Test
	public void planWithWrongChecksumLoadsWithTheWarning() throws Exception
	{
		File f = _tmp.newFile("badsum.cff");
		// The CHECKSUM section appended after END does not match the plan, so the load is expected
		// to print the error and still load the plan.
		Files.write(f.toPath(), (PLAN + ":CHECKSUM\r\n12345\r\n").getBytes("ISO-8859-1"));
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// System.out is swapped for a buffer to catch the printed error, and restored in finally
		// whether the load succeeds or throws.
		System.setOut(new PrintStream(buf, true));
		try
		{
			onEdt(() -> { _app.doFileLoad(f); return null; });
		}
		finally
		{
			System.setOut(out);
		}
		assertTrue(buf.toString(), buf.toString().contains("ERROR: Checksum Error ="));
		// The CHECKSUM section must be recognized and not reported as an unknown section.
		assertFalse(buf.toString().contains("unrecognized section"));
		assertEquals(1, tree().getTestplan().getSectionCnt());
	}

	/** a plan is written with its tests' help text, and a new plan with no INFO can be written */
	@Test
	public void writtenPlanKeepsHelpAndNewPlanWrites() throws Exception
	{
		File f = _tmp.newFile("planhelp.cff");
		// The help line is put directly after the test's title line.
		Files.write(f.toPath(), PLAN.replace("title=Gain_1dB\r\n", "title=Gain_1dB\r\nhelp=gain at 1dB\r\n").getBytes("ISO-8859-1"));
		// The cast to PangoEditor picks the constructor that takes an editor; with none, the plan
		// is read and written without any window.
		PangoTestplan tp = new PangoTestplan((PangoEditor) null);
		tp.initFrom(f);
		assertTrue(CffWriter.getStringFrom(tp).contains("help=gain at 1dB\r\n"));
		// A new plan with no INFO section must still produce text when written.
		assertNotNull(CffWriter.getStringFrom(new PangoTestplan((PangoEditor) null)));
	}
}
