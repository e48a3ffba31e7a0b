package ri.core.rtpanel.pangolin;

import java.io.File;
import java.io.IOException;

import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import ri.core.guru.GuruException;
import ri.core.guru.GuruMgr;
import ri.core.guru.Query;
import ri.core.panel.Emit;

/**
 * This tree widget contains a traversible TestPlan structure.<br/>
 * As new data is selected, it is displayed in _displayPanel<br/>
 */
public class TestplanOutlineTree extends JTree {
	private PangoTestplan _testplan = null;
	private PangoMultiPanels _displayPanel = null;

	public TestplanOutlineTree(PangoEditor editor) {
		super(new PangoTestplan(editor));
		// The model built in the super call is kept, typed as PangoTestplan, for loading.
		_testplan = (PangoTestplan) getModel();
		createListeners();
		_displayPanel = new PangoMultiPanels();
		// Nothing is shown until a tree node is selected.
		_displayPanel.showThisOne(null);
	}
	
	/**
	 * Initialize the underlying model of the test plan by querying all of the
	 * available members and initializing a hierarchical model.
	 */
	public void loadFrom(GuruMgr guru, Query query) throws GuruException, IOException {
		// Cleared before reloading, so no panel from the previous plan stays visible.
		_displayPanel.clearAll();
		_testplan.initFrom(guru, query);
	}

	/**
	 * Initialize from an existing file.
	 */
	public void loadFrom(File file) throws GuruException, IOException	{
		_displayPanel.clearAll();
		_testplan.initFrom(file);
	}

	/**
	 * Setup event listeners
	 */
	private void createListeners() {
		// Set up the handler to show the data pertaining to the particular selected item.
		addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				// Exceptions while showing a node are logged, not passed on to Swing's selection
				// handling.
				try {
					showInDisplayPanel(e.getPath());
				} catch(Exception ex) {
					Emit.err("TreeSelectionListener.valueChanged(): " + ex);
				}
			}
		});
	}
	
	/** Return the viewing areas */
	public PangoMultiPanels getTestPanes()
	{  return _displayPanel;  }
	public PangoTestplan getTestplan()
	{   return (PangoTestplan) getModel();  }
	
	/** A path has been chosen.  Find out what the last item is and show it in the display panel */
	private void showInDisplayPanel(TreePath tp) {
		Object ob = tp.getLastPathComponent();
		// Only TestplanItem nodes can be shown. Anything else logs a warning and leaves the
		// display unchanged.
		if (ob instanceof TestplanItem)
			_displayPanel.showThisOne((TestplanItem) ob);
		else
			Emit.out("Warning: Testplan attempted to display a non-TestplanItem:\n" + ob);
	}
}
/* eof */
