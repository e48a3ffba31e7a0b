/*
 * A panel with a testplan outline tree on the left and that tree's test panes on the right, which
 * routes load, save, key-editing and tester-display requests to the outline's current
 * PangoTestplan. Loads come either from a file or from a Guru query. Saves serialize the plan with
 * CffWriter, store it through GuruHelper and copy any returned keys back onto the plan. The save
 * and key actions return without doing anything when no plan is loaded.
 */
package ri.core.rtpanel.pangolin;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.border.TitledBorder;

import ri.core.cff.CffWriter;
import ri.core.container.KeyValMap;
import ri.core.guru.GuruAccess;
import ri.core.guru.GuruException;
import ri.core.guru.GuruHelper;
import ri.core.guru.GuruMgr;
import ri.core.guru.Query;
import ri.core.guru.chooser.SimpleChooser;
import ri.core.panel.Emit;
import ri.core.panel.PanelUtil;
import ri.core.panel.SimpleEditFrame;

@SuppressWarnings("serial")
public class PangoEditor extends JPanel
{
    /**
     * The owning frame, or null when built with the no-arg constructor, in which case tester()
     * yields null.
     */
    private PangoEditorApp   _parent=null; 

    /**
     * Holds the loaded plan and supplies the right-hand pane; created in guiInit.
     */
    private TestplanOutlineTree 		_testplanOutline; 

    private JSplitPane      _spltMain; 


    //-----------------------------------------------------------------
    // PangoEditor()
    //-----------------------------------------------------------------
    
    public PangoEditor()
    {
	this(null);
    }


    //-----------------------------------------------------------------
    // PangoEditor()
    //-----------------------------------------------------------------
    
    public PangoEditor(PangoEditorApp parent)
    {
	_parent = parent;

	// The divider can only be placed once guiInit has created _spltMain; 300 pixels is the
	// outline's starting width.
	guiInit();
	_spltMain.setDividerLocation(300);
    }


    //-----------------------------------------------------------------
    // guiInit()
    //-----------------------------------------------------------------
    
    private void guiInit()
    {	
	setLayout(new BorderLayout());

	// The outline is given this panel and must exist before the split pane, which wraps the
	// outline's own test panes.
	_testplanOutline = new TestplanOutlineTree(this);

	_testplanOutline.setBorder(new TitledBorder("Outline"));

	getPanelName();

	// Each side gets its own scroll pane, so a long outline and a tall test pane scroll
	// independently.
	_spltMain = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, 
                                   new JScrollPane(_testplanOutline), 
				   new JScrollPane(_testplanOutline.getTestPanes()));

	_spltMain.setOneTouchExpandable(true);
	add(_spltMain, BorderLayout.CENTER);
    }


    //-----------------------------------------------------------------
    // tester()
    //-----------------------------------------------------------------

    public PangoTester tester()
    {
	// Passes through to the owning frame's tester, or returns null when there is no owner.
	return _parent==null ? null : _parent.tester();
    }

    
    //-----------------------------------------------------------------
    // doFileLoad()
    //-----------------------------------------------------------------
    
    public void doFileLoad(GuruMgr guru, Query q) throws GuruException, IOException
    {
        // Replaces the outline's content with the object the query selects; failures reach the
        // caller as GuruException or IOException.
        _testplanOutline.loadFrom(guru, q);
    }


    //-----------------------------------------------------------------
    // doFileLoad()
    //-----------------------------------------------------------------
    
    public void doFileLoad(File f) throws IOException
    {
        _testplanOutline.loadFrom(f);
    }
    

    // choose a Guru query for reading/writing testplan:
    // returns null or valid query string:

    public String chooseFile(GuruMgr guru)
    {
        String title = "Select Testplan";
        // Limits the chooser to objects of class RiTestplan in cff format; displayKeys are the
        // columns shown for each candidate.
        String constraints = "ri.sys.ObjClass=RiTestplan,ri.sys.ObjFormat=cff";
        String displayKeys = "ri.sys.Title,ri.sys.Name,ri.sys.Version,ri.sys.CreationDate,ri.test.Device";

        SimpleChooser chooser = new SimpleChooser(guru, PanelUtil.getFrameFor(this), title, null, constraints, displayKeys, true);

        chooser.setVisible(true);

        return chooser.getSelected();
    }
    
    
    //-----------------------------------------------------------------
    // doSave()
    //-----------------------------------------------------------------
    
    public void doSave()
    {
        PangoTestplan testplan = _testplanOutline.getTestplan();

        if (testplan == null)
        {
            return;
        }

        KeyValMap guruKeys = testplan.getGuruKeys();

        // The plan is serialized first, so the stored bytes reflect its state at the moment Save
        // was chosen.
        byte [] ba = CffWriter.getBytesFrom(testplan);
        
        // Lists the keys (class, format and title) that are handed to GuruHelper.save for
        // matching.
        String matchOn = "ri.sys.ObjClass,ri.sys.ObjFormat,ri.sys.Title";
        guruKeys = GuruHelper.save(GuruAccess.instance(), PanelUtil.getFrameFor(this), guruKeys, ba, matchOn, null);
        
        // A null result leaves the plan's existing keys untouched.
        if (guruKeys != null)
        {
            testplan.setGuruKeys(guruKeys);
        }
    }


    //-----------------------------------------------------------------
    // doSaveAs()
    //-----------------------------------------------------------------
    
    public void doSaveAs()
    {
        PangoTestplan testplan = _testplanOutline.getTestplan();

        if (testplan == null)
        {
            return;
        }

        byte [] ba = CffWriter.getBytesFrom(testplan);

        KeyValMap theKeys = testplan.getGuruKeys();
        
        // Shows the plan's cff text and keys in an edit frame before the save-as step runs.
        SimpleEditFrame sef = new SimpleEditFrame("Testplan to Save", 
                                                  CffWriter.getStringFrom(testplan),
                                                  theKeys,
                                                  true,
                                                  false,
                                                  true);
        sef.setVisible(true);
        
        String matchOn = "ri.sys.ObjClass,ri.sys.ObjFormat,ri.sys.Title";
        // Note the argument order: frame first and Guru second, the reverse of GuruHelper.save.
        theKeys = GuruHelper.saveAs_AllowEdit(PanelUtil.getFrameFor(this), GuruAccess.instance(), theKeys, ba, matchOn);
        
        if (theKeys != null)
        {
            testplan.setGuruKeys(theKeys);
        }
    }


    //-----------------------------------------------------------------
    // doSaveAs_SAVEIT()
    //-----------------------------------------------------------------
    
    public void doSaveAs_SAVEIT()
    {
        // Same sequence as doSaveAs without the SimpleEditFrame preview: serialize, offer save-as,
        // then adopt any returned keys.
        PangoTestplan testplan = _testplanOutline.getTestplan();

        if (testplan == null)
        {
            return;
        }

        byte [] ba = CffWriter.getBytesFrom(testplan);

        KeyValMap theKeys = testplan.getGuruKeys();

        String matchOn = "ri.sys.ObjClass,ri.sys.ObjFormat,ri.sys.Title";
        theKeys = GuruHelper.saveAs_AllowEdit(PanelUtil.getFrameFor(this), GuruAccess.instance(), theKeys, ba, matchOn);
        
        if (theKeys != null)
        {
            testplan.setGuruKeys(theKeys);
        }
    }

    
    //-----------------------------------------------------------------
    // getPanelName()
    //-----------------------------------------------------------------
    
    public String getPanelName()
    {
        // Any failure, including having no plan loaded, yields an empty name; PangoEditorApp
        // treats an empty or blank name as no name when it sets its title.
        try
        {
            return _testplanOutline.getTestplan().getName();
        }
        catch (Exception e)
        {
            return "";
        }
    }


    //-----------------------------------------------------------------
    // showTester()
    //-----------------------------------------------------------------

    public void showTester()
    {
        // Errors, including having no plan loaded, are only logged.
        try
        {
            _testplanOutline.getTestplan().showTester();
        }
        catch(Exception e)
        {
            Emit.out("Error in StructdEditorApp.showTester() trying to display Tester:"+e);
        }
    }


    //-----------------------------------------------------------------
    // doEditKeys()
    //-----------------------------------------------------------------
    
    public void doEditKeys()
    {
        PangoTestplan testplan = _testplanOutline.getTestplan();

        if (testplan == null)
        {
            return;
        }

        KeyValMap guruKeys = testplan.getGuruKeys();

        // The user edits the plan's keys; a null result means no change is applied.
        KeyValMap kvm = GuruHelper.editKeys(PanelUtil.getFrameFor(this), GuruAccess.instance(), guruKeys, null, null);
        
        if (kvm != null)
        {
            testplan.setGuruKeys(kvm);
        }
    }
}
