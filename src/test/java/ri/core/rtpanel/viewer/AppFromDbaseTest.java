/*
 * Tests AppFromDbase, the tool that opens a cylazo data file, lists the apps it holds, shows the
 * chosen app's script and starts it as a DataTable. The file comes either straight from disk or
 * from a LocalGuru by query or by chooser. Each test makes its file with CylazoFiles in a per-test
 * folder, while the Guru store lives for the whole class. Windows are closed after each test
 * through CylazoFiles.closeWindows.
 */
package ri.core.rtpanel.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;

import java.nio.file.Files;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ri.core.container.KeyValMap;
import ri.core.dbase.LocalGuru;
import ri.core.guru.chooser.SimpleChooser;
import ri.core.panel.PComboBox2;
import ri.core.rtpanel.datatable.CylazoFiles;
import ri.core.rtpanel.datatable.DataTable;

public class AppFromDbaseTest
{
	/**
	 * The store of the LocalGuru, kept for the whole class and removed after it.
	 */
	@ClassRule public static TemporaryFolder _store = new TemporaryFolder();
	/**
	 * A fresh folder for each test's cylazo files.
	 */
	@Rule public TemporaryFolder _tmp = new TemporaryFolder();
	private static LocalGuru _guru;

	/** The Guru stand-in, as the local Guru the code connects to */
	@BeforeClass
	public static void startGuru() throws Exception
	{
		_guru = new LocalGuru(_store.getRoot());
	}

	@AfterClass
	public static void stopGuru()
	{
		_guru.close();
	}

	@After
	public void closeWindows() throws Exception
	{
		CylazoFiles.closeWindows();
	}

	/**
	 * Returns the first window owned by the given owner that is of the given type, or null if
	 * there is none.
	 */
	private static <T extends Window> T owned(Window owner, Class<T> cls)
	{
		for (Window w : owner.getOwnedWindows())
			if (cls.isInstance(w))
				return cls.cast(w);
		return null;
	}

	@Test(timeout = 60000)
	public void opensFileListsAppsShowsScriptAndStartsApp() throws Exception
	{
		// A cylazo file with four parts.
		File f = CylazoFiles.make(_tmp.getRoot(), "afdOpen.cylazo", 4);
		AppFromDbase app = CylazoFiles.openFile(f);

		SwingUtilities.invokeAndWait(() -> {
			// The apps dialog lists three apps in this order. The script dialog's title shows that
			// the narrow app is the one shown at first.
			ListModel<?> apps = CylazoFiles.find(owned(app, AvailableAppsDialog.class), JList.class, null, 0).getModel();
			assertEquals(3, apps.getSize());
			assertEquals("default (standard worksheet)", apps.getElementAt(0).toString());
			assertEquals("narrow (default view)", apps.getElementAt(1).toString());
			assertEquals("csv (default csv view)", apps.getElementAt(2).toString());

			RiriEditDialog script = owned(app, RiriEditDialog.class);
			assertEquals("Script Entry: narrow (default view)", script.getTitle());
			assertTrue(script.getText().contains("+class=DatatableRlinda"));
		});

		// Starts the selected app and waits for its DataTable.
		DataTable dt = CylazoFiles.startApp(app, 4);
		assertEquals("part4", dt.getDbTableModelXT().getValueAt(0, 3));
		assertEquals("test2", dt.getDbTableModelXL().getValueAt(1, 1));
		// The Y model holds results, XL the test names and XT the part columns, so for example
		// part 4 is at XT column 3.
		assertEquals(CylazoFiles.result(1, 1), dt.getDbTableModelY().getValueAt(0, 0));
		SwingUtilities.invokeAndWait(() -> {
			JTable y = (JTable) dt.getGuiComponent(DataTable.TYPE_Y);
			// Renders cell (0, 0) through the table's own renderer, so the text shows the view's
			// number format and not the raw value.
			assertEquals("drawn with the view's format", "11.250", ((JLabel) y.prepareRenderer(y.getCellRenderer(0, 0), 0, 0)).getText());
		});
	}

	/** Shows the apps and script of the file fetched from the Guru */
	private static void assertAppsAndScriptShown(AppFromDbase app) throws Exception
	{
		// Checks the same things after each way of loading, which proves that the file fetched
		// from the Guru was opened.
		SwingUtilities.invokeAndWait(() -> {
			assertEquals(3, CylazoFiles.find(owned(app, AvailableAppsDialog.class), JList.class, null, 0).getModel().getSize());
			assertTrue(owned(app, RiriEditDialog.class).getText().contains("+class=DatatableRlinda"));
		});
	}

	@Test(timeout = 60000)
	public void loadsCylazoFileFromGuruByQueryAndByChoosing() throws Exception
	{
		File f = CylazoFiles.make(_tmp.getRoot(), "afdGuru.cylazo", 2);
		KeyValMap keys = new KeyValMap(new String[] { "ri.sys.ObjClass=RiDatalog", "ri.sys.ObjFormat=cylazo", "ri.sys.Title=afdGuru" });
		// objSave returns the stored keys, and the object's Cid is taken from them.
		String cid = new KeyValMap(_guru.local.objSave(keys, Files.readAllBytes(f.toPath()))).getValFor("ri.sys.Cid");
		// A fetched object is written to the working directory as td_cid<Cid>.sqlite, and this
		// file is deleted in the finally block.
		File fetched = new File("td_cid" + cid + ".sqlite");
		try
		{
			AppFromDbase[] app = new AppFromDbase[1];
			JTextField[] guruPath = new JTextField[1];
			SwingUtilities.invokeAndWait(() -> {
				app[0] = new AppFromDbase(false);
				// The Guru path field is the one text field not inside a PComboBox2, because the
				// combo box's editor is also a JTextField.
				guruPath[0] = CylazoFiles.find(app[0], JTextField.class, t -> SwingUtilities.getAncestorOfClass(PComboBox2.class, t) == null, 0);
				guruPath[0].setText("ri.sys.Title=afdGuru");
				CylazoFiles.button(app[0], "Load", 1).doClick();
			});
			// After Load the fetched file exists and its name is shown in the file combo box.
			assertTrue(fetched.exists());
			assertEquals(fetched.getName(), CylazoFiles.find(app[0], PComboBox2.class, null, 0).getText());
			assertAppsAndScriptShown(app[0]);

			// The fetched file is deleted and the script text cleared, so the checks after Select
			// can only pass if the object is fetched and shown again.
			fetched.delete();
			SwingUtilities.invokeAndWait(() -> owned(app[0], RiriEditDialog.class).setText(""));
			// Select opens a modal chooser, so it is clicked later and the chooser is found by
			// polling.
			SwingUtilities.invokeLater(() -> CylazoFiles.button(app[0], "Select", 1).doClick());
			SimpleChooser chooser = CylazoFiles.window(SimpleChooser.class, 10000);
			SwingUtilities.invokeAndWait(() -> {
				CylazoFiles.find(chooser, JTable.class, null, 0).setRowSelectionInterval(0, 0);
				CylazoFiles.button(chooser, "OK", 0).doClick();
			});
			// Choosing the object sets the path field to its Cid key, for example ri.sys.Cid=3,
			// and fetches the file again.
			assertTrue(CylazoFiles.waitFor(() -> ("ri.sys.Cid=" + cid).equals(guruPath[0].getText()) && fetched.exists(), 10000));
			assertAppsAndScriptShown(app[0]);
		}
		finally
		{
			fetched.delete();
		}
	}

	/**
	 * Changes the file behind an open DataTable, then presses the Data Changed and Testplan
	 * buttons and waits for the table to show each change.
	 */
	@Test(timeout = 60000)
	public void testButtonsSendSmsAndTheOpenDataTableRefreshes() throws Exception
	{
		File f = CylazoFiles.make(_tmp.getRoot(), "afdSm.cylazo", 2);
		AppFromDbase app = CylazoFiles.openFile(f);
		DataTable dt = CylazoFiles.startApp(app, 2);

		// Adds part 3 to the two-part file while the app is open.
		CylazoFiles.addPart(f, 3);
		// Data Changed should bring the new part into column 2 of the results and part models.
		SwingUtilities.invokeAndWait(() -> CylazoFiles.button(app, "Data Changed", 0).doClick());
		assertTrue("testdataChanged brings in the new part", CylazoFiles.waitFor(() ->
			Double.valueOf(CylazoFiles.result(1, 3)).equals(dt.getDbTableModelY().getValueAt(0, 2))
				&& "part3".equals(dt.getDbTableModelXT().getValueAt(0, 2)), 10000));

		// Renames test 2, which sits at row 1 of the XL model, as "test2" does in the first test.
		CylazoFiles.renameTest(f, 2, "renamed");
		SwingUtilities.invokeAndWait(() -> CylazoFiles.button(app, "Testplan", 0).doClick());
		assertTrue("testplanChanged rebuilds the view", CylazoFiles.waitFor(() ->
			"renamed".equals(dt.getDbTableModelXL().getValueAt(1, 1)), 10000));
	}
}
