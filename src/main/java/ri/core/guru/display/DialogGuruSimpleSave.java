package ri.core.guru.display;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import ri.core.container.KeyValMap;
import ri.core.container.KeyValPair;
import ri.core.guru.GuruException;
import ri.core.guru.GuruHelper;
import ri.core.guru.GuruMgr;
import ri.core.guru.KvqList;
import ri.core.guru.Query;
import ri.core.panel.GuruComboBox;
import ri.core.panel.RiComboBoxModel;

/**
 * Modal "Save" dialog that turns the form fields into guru keys and stores either a byte array or
 * a file under them. Save keeps the current RevisionOf. SaveAs drops it so a match is looked up
 * and confirmed first. getGuruKeys() returns null unless a save went through.
 */
public class DialogGuruSimpleSave extends JDialog
{
    private GuruMgr    _guru        = null;

    private KeyValMap  _guruKeys     = null;     // this is our primary map, and what will be the new returned KeyValMap of the added object
    private String     _matchOnKeys  = null;   // what keys to identify for trying to match up when deciding whether to overwrite or not

    private byte[]     _theFileBytes       = null;     // what we will be asked to save (as bytes)  - optional may be null - one of these two is required
    private File       _theFile      = null;   // what we will be asked to save (as file) - optional may be null - one of these two is required

    /**
     * Starts true so closing the window without pressing a button reads as cancelled.
     */
    private boolean    _cancelled   = true;

    private JPanel     _pnlC       = new JPanel();
    private JPanel     _pnlW       = new JPanel();
    private JPanel     _pnlButns   = new JPanel();

    // various components...

    private JTextField  _tfldName       = new JTextField(20);
    private JTextField  _tfldVer        = new JTextField(5);
    private RiComboBoxModel<String>  _modelStatus   = new RiComboBoxModel<String>(Arrays.asList(" ", "alpha", "beta", "released"));
    private JComboBox _cboxStatus;
    private JTextField  _tfldType       = new JTextField(20);
    private GuruComboBox  _cboxPermission;
    private GuruComboBox  _cboxSystemId = null;
    private boolean     _rename = false;        // true means we have been given a rename name
    private boolean     _showSystemId;          // true means that the SystemID (what system the object will be implemented for maybe all systems) option is available

    
    public DialogGuruSimpleSave(Frame owner, GuruMgr guru, KeyValMap guruKeys, byte[] theFileBytes, String matchOnKeys, boolean showSystemId)
    {
        super(owner, "Save", true);
        _guru = guru;
        _theFileBytes = theFileBytes;
        _matchOnKeys  = matchOnKeys;
        _showSystemId = showSystemId;
        _rename       = false;
        _guruKeys     = guruKeys;
        if (_guruKeys == null)
            _guruKeys   = new KeyValMap();

        initBase();
        guiInit();
        pack();
        setToAppropLocation(owner);
        
        _cboxPermission.doUpdate(true);
        if (_showSystemId)
            _cboxSystemId.doUpdate(true);
    }

    
    public DialogGuruSimpleSave(Frame owner, GuruMgr guru, KeyValMap guruKeys, File theFile, String matchOnKeys, boolean showSystemId)
    {
        super(owner, "Save", true);
        _guru             = guru;
        _guruKeys         = guruKeys;
        _theFile          = theFile;
        _matchOnKeys      = matchOnKeys;
        _showSystemId     = showSystemId;
        _rename           = false;
        if (_guruKeys == null)
            _guruKeys     = new KeyValMap();

        initBase();
        guiInit();
        pack();
        setToAppropLocation(owner);
        
        _cboxPermission.doUpdate(true);
        if (_showSystemId)
            _cboxSystemId.doUpdate(true);
    }

    
    /**
     * Rename variant: no match keys, and the SaveAs button is left out so only a plain Save is
     * possible.
     */
    public DialogGuruSimpleSave(Frame owner, GuruMgr guru, KeyValMap guruKeys, byte[] theFile, boolean showSystemId)
    {
        super(owner, "Save", true);
        _guru           = guru;
        _theFileBytes   = theFile;
        _matchOnKeys    = null;
        _showSystemId   = showSystemId;
        _rename       = true;   // we will be doing a rename
        _guruKeys       = guruKeys;
         if (_guruKeys == null)
            _guruKeys   = new KeyValMap();

        initBase();
        guiInit();
        pack();
        setToAppropLocation(owner);

        _cboxPermission.doUpdate(true);
        if (_showSystemId)
            _cboxSystemId.doUpdate(true);
    }

    
    private void initBase()
    {
        // pack() in the constructors replaces this size with the preferred size.
        setSize(500, 300);
 
        getContentPane().setLayout(new BorderLayout());
    
        getContentPane().add(_pnlC, "Center");
        getContentPane().add(_pnlW, "West");
        getContentPane().add(_pnlButns, "South");
    }

    protected void guiInit()
    {
        _cboxStatus         = new JComboBox(_modelStatus);
        _cboxStatus.setEditable(true);
        _cboxPermission     = new GuruComboBox(null, null, "-none-", "ri.sys.ObjClass=RiPermission", "ri.sys.Name", false);
        if (_showSystemId)
            _cboxSystemId       = new GuruComboBox(null, null, "-none-", "ri.sys.ObjClass=RiSystem", "ri.sys.SystemID", false);
        else
            _cboxSystemId       = null;

        // arrange the components by placing them in various areas of overall layout
        _pnlW.setLayout(new GridLayout(0,1));
        _pnlW.add(new JLabel("Name:"));
        _pnlW.add(new JLabel("Version:"));
        _pnlW.add(new JLabel("Status:"));
        _pnlW.add(new JLabel("Type:"));
        _pnlW.add(new JLabel("Category:"));
        if (_cboxSystemId != null)
            _pnlW.add(new JLabel("System ID:"));

        _pnlC.setLayout(new GridLayout(0,1));
        _pnlC.add(_tfldName);
        _pnlC.add(_tfldVer);
        _pnlC.add(_cboxStatus);
        _pnlC.add(_tfldType);
        _pnlC.add(_cboxPermission);
        if (_cboxSystemId != null)
            _pnlC.add(_cboxSystemId);

        _tfldName.setToolTipText("Name for this file");
        _tfldVer.setToolTipText("Version number");
        _cboxStatus.setToolTipText("e.g. <blank>, alpha, beta, released, inprogress, obsolete");
        _tfldType.setToolTipText("Functionality tag.");
        _cboxPermission.setToolTipText("Group visibility, i.e. permission");
        if (_cboxSystemId != null)
            _cboxSystemId.setToolTipText("Optional: system the agent is targeted to run on. If 'none' is selected then agent runs according to its 'owner' (i.e. where it was saved)");

        // assign initial values
        String nam = _guruKeys.getValFor("ri.sys.Title");
        // Title wins over Name when both are present. An empty Title falls back to Name.
        if ((nam == null) || (nam.length() == 0))
            nam = _guruKeys.getValFor("ri.sys.Name");

        if (nam == null)
            nam = "";
        _tfldName.setText(nam);
        String ver = _guruKeys.getValFor("ri.sys.Version");
        // A new object starts at version "1". A blanked field on save removes the key instead.
        if (ver == null)
            ver = "1";
        _tfldVer.setText(ver);
        String sta = _guruKeys.getValFor("ri.sys.Status");
        if (sta == null)
            sta = "";
        _modelStatus.addItem(sta, true, false);
        String typ = _guruKeys.getValFor("ri.sys.Type");
        if (typ == null)
            typ = "";
        _tfldType.setText(typ);
        String per = _guruKeys.getValFor("ri.sys.RiPermission");
        if (per == null)
            per = "-none-";
        _cboxPermission.getGuruModel().addItem(per, true, true);
        _cboxPermission.getGuruModel().setSelectedItem(per);

        String sid = _guruKeys.getValFor("ri.sys.SystemID");
        if (sid == null)
            sid = "-none-";
        if (_cboxSystemId != null)
        {
            _cboxSystemId.getGuruModel().addItem(sid, true, true);
            _cboxSystemId.getGuruModel().setSelectedItem(sid);
        }

        JButton butnSave    = new JButton("Save");
        JButton butnSaveAs  = new JButton("SaveAs");
        JButton butnCancel  = new JButton("Cancel");

        butnSave.setToolTipText("Save (overwrite previous version).");
        butnSaveAs.setToolTipText("Save as new, leave previous intact.");
        butnCancel.setToolTipText("Cancel this Operation");

        // if we are renaming then disable Save As (will always act as a plain Save)
        _pnlButns.add(butnSave);
        // With _rename set, SaveAs is never added, so doSave(true) cannot be reached.
        if (!_rename)
            _pnlButns.add(butnSaveAs);
        _pnlButns.add(butnCancel);

        // we will use the parameter to doSave, to indicate whether it is a 'plain' Save or a 'SaveAs' (i.e. need to create a new object)
        butnSave.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {   doSave(false);      }});
        butnSaveAs.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {  doSave(true);     }});
        butnCancel.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { doCancel();  }});
     }

    protected void doCancel()
    {
        _cancelled = true;
        dispose();
    }

    public boolean cancelled()
    {
        return _cancelled;
    }

    /**
     * After a successful save this is the map returned by save_NoDialogs, not the map passed in.
     */
    public KeyValMap getGuruKeys()
    {
        if (_cancelled)
            return null;
        return _guruKeys;
    }


     private void doSave(boolean saveAs)
    {
        _cancelled = false;
        // && binds tighter than ||, so this reads: (no bytes and no file) or (a file that does not
        // exist on disk).
        if ((_theFileBytes == null) && (_theFile == null) || ((_theFile != null) && !_theFile.exists()))
        {
            JOptionPane.showMessageDialog(this, "Error Attempted to save a file containing no data. Ignoring", "Guru Save Error", JOptionPane.ERROR_MESSAGE);
            _cancelled = true;
            dispose();
            return;
        }
        if (_guru == null)
        {
            JOptionPane.showMessageDialog(this, "No Guru Connection\nFile Not Saved", "Guru Save Error", JOptionPane.ERROR_MESSAGE);
            _cancelled = true;
            dispose();
            return;
        }
 
        // we save based on the state of the components, which may have *changed* compared to what is in the GuruKeys
        _guruKeys.remove("ri.sys.Cid");  // just in case, to force a new CID
        _guruKeys.remove("ri.sys.CreationDate");    // just in case, to force a new CreationDate

        KeyValPair removedRid = null;
        
        // if saving as a new object then, forget the old RevisionOf (to allow system to automatically create a RevisionOf)
        if (saveAs)
            removedRid = _guruKeys.remove("ri.sys.RevisionOf"); 
              
        String nam = _tfldName.getText();
        String ver = _tfldVer.getText();
        if ((ver != null) && (ver.trim().length() == 0))
            ver = null;
        String sta = (String)_cboxStatus.getSelectedItem();
        if ((sta != null) && (sta.trim().length() == 0))
            sta = null;
        String typ = _tfldType.getText();
        // Type always ends up set; an empty field becomes "manual", so the key is never removed.
        if ((typ == null) || (typ.trim().length() == 0))
            typ = "manual";
        String per = (String)_cboxPermission.getSelectedItem();
        if ((per != null) && per.equals("-none-"))
            per = null;
        String sid = null;
        if (_cboxSystemId != null)
            sid = (String)_cboxSystemId.getSelectedItem();
        // "-none-" is the combo placeholder set in guiInit; it must match exactly to mean "no
        // value".
        if ((sid != null) && sid.equals("-none-"))
            sid = null;

        // assign the values to our map
        if (nam != null)
            _guruKeys.put("ri.sys.Name", nam.trim());
        else
            _guruKeys.remove("ri.sys.Name");
        if (nam != null)
            _guruKeys.put("ri.sys.Title", nam.trim());
        else
            _guruKeys.remove("ri.sys.Title");
        if (ver != null)
            _guruKeys.put("ri.sys.Version", ver.trim());
        else
            _guruKeys.remove("ri.sys.Version");
        if (sta != null)
            _guruKeys.put("ri.sys.Status", sta.trim());
        else
            _guruKeys.remove("ri.sys.Status");
        if (typ != null)
            _guruKeys.put("ri.sys.Type", typ.trim());
        if (per != null)
            _guruKeys.put("ri.sys.RiPermission", per.trim());
        else
            _guruKeys.remove("ri.sys.RiPermission");
        
        // SystemID will be set only if selected, otherwise removed
        if (sid != null)
            _guruKeys.put("ri.sys.SystemID", sid.trim());
        else
            _guruKeys.remove("ri.sys.SystemID");
        
        // always remove RiSystemID, because if we wanted to SET SystemID, we already set it
        _guruKeys.remove("ri.sys.RiSystemID");

        finishSaving(removedRid);
    }

     // so various clients can do the final steps of the saving process that is similarly behaved, in their own distinct ways
    protected void finishSaving(KeyValPair removedRid)
    {
        boolean doDispose = true;

        if (_guruKeys == null)
        {
            JOptionPane.showMessageDialog(this, "Error Unable To Save To Guru.", "Guru Save Error", JOptionPane.ERROR_MESSAGE);
            _cancelled = true;
        }
        else
        {
            String nam = _guruKeys.getValFor("ri.sys.Title");   // start with Title
            if ((nam == null) || (nam.length() == 0))
                nam = _guruKeys.getValFor("ri.sys.Name");       // then try Name value
            if ((nam == null) || (nam.length() == 0))   // give up, we need something for a title
            {
                JOptionPane.showMessageDialog(this, "Nothing to Save (need at least a name)\n", "Guru Save Error", JOptionPane.ERROR_MESSAGE);
                // The dialog stays open so a name can be typed; pressing Save again resets
                // _cancelled.
                doDispose = false;
                _cancelled = true;
            }
            else
            {
                // check if we are about to go overwriting an already existing object
                // IF we have a 'RevisionOf' to an existing object (i.e. the not-changed RevisionOf) then we do proceed
                // if we do NOT have a RevisionOf then we retreat to checking by 'look up by Key/Val' of the Title (or Name) and if something matches then
                // that will become a RevisionOf the object we are about to destroy and simply be replaced by our new object.

                boolean okToSave = true;
                String rid = null;

                try
                {
                    // For SaveAs this is always null here, because doSave removed it, so the
                    // lookup and prompt always run.
                    String currentRid = _guruKeys.getValFor("ri.sys.RevisionOf");
                    if (currentRid == null)
                    {
                        rid = GuruHelper.existsInGuru(_guru, _guruKeys, _matchOnKeys, true);   // need to look up, so we could potentially prompt for overwrite
                        okToSave = fileOverwriteCheck(_guru, rid);
                    }
                    else
                        rid = currentRid;   // this will/should just write back over the same object, as a revision is being maintained
                    if (okToSave)
                    {
                        if (rid != null)
                            _guruKeys.put("ri.sys.RevisionOf", rid);

                        if (_theFileBytes != null)      // save using the bytes, if bytes exist
                            _guruKeys = GuruHelper.save_NoDialogs(_guru, _guruKeys, _theFileBytes, null);
                        else if (_theFile != null)   // else we are saving using the file
                            _guruKeys = GuruHelper.save_NoDialogs(_guru, _guruKeys, _theFile, null);
                    }
                    else
                        _cancelled = true;
                }
                catch (Exception e)
                {
                    JOptionPane.showMessageDialog(this, "Error Unable To Save To Guru because:\n" + e, "Guru Save Error", JOptionPane.ERROR_MESSAGE);
                    _cancelled = true;
                }
            }
        }
        // if we did not get properly saved then restore any keys we otherwise wanted removed
        if (_cancelled && (removedRid != null))
            _guruKeys.put(removedRid);

        if (doDispose)
            dispose();
    }

    // ask the user before overwriting an already existing object
    private boolean fileOverwriteCheck(GuruMgr guru, String rid) throws GuruException
    {
        if (guru == null)
            return false;
        if (rid == null)
            return true;
        List<String> list = Arrays.asList("ri.sys.Title", "ri.sys.Name", "ri.sys.CreationDate", "ri.sys.Version", "ri.sys.SystemID", "ri.Test.Device",
                                          "ri.test.Fixture", "ri.test.TestPlan", "ri.sys.SourceApp", "ri.sys.ObjClass", "ri.sys.ObjFormat",
                                          "ri.sys.Cid", "ri.sys.Owner", "ri.sys.User", "ri.sys.Permission");

        KvqList kvqList = guru.keyValuesQuery(new Query("ri.sys.RevisionOf=" + rid, -1), list);
        if ((kvqList == null) || (kvqList.size() == 0))
            return true; //  overwriting a non-existent  
        KeyValMap kvm = kvqList.getMap(0);
        if ((kvm == null) || (kvm.size() == 0))
            return true;    //  overwriting a non-existent 
        // cull out similar keys
        String title = kvm.getValFor("ri.sys.Title");
        String nm    = kvm.getValFor("ri.sys.Name");
        // Name is hidden only when identical to Title, to avoid a duplicate line in the prompt.
        if ((title != null) && (nm != null) && title.equals(nm))    // remove the name, if we are going to show them both, and they are the same (tends to be more 'technical', whereas the title is more the 'label')
            kvm.remove("ri.sys.Name"); 

        String msg = stringIt(kvm);
        int response = JOptionPane.showConfirmDialog(this, "Warning: OK to overwrite pre-existing object?\n" + msg, "Overwrite", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);

        if (response == JOptionPane.OK_OPTION)
            return true;
        return false;
    }

    // one indented "key = value" line per entry
    public String stringIt(KeyValMap map)
    {
        StringBuffer    sb = new StringBuffer();

        boolean firstOne = true;

        Iterator<String> iter = map.keySet().iterator();
        // both key and value need to be valid

        while (iter.hasNext())
        {
            Object ob = iter.next();
            if (ob == null)
                continue;
            String key = ob.toString().trim();
            // The value is fetched with the trimmed key, not the key as iterated.
            ob = map.get(key);
            if (ob == null)
                continue;
            String val;

            // Map values may be KeyValPair objects; only their value part is shown.
            if (ob instanceof KeyValPair)
                val = ((KeyValPair)ob).getVal();
            else
                val = ob.toString();
            if (val == null)
                continue;
            val = val.trim();
            if (!((key.length() > 0) && (val.length() > 0)))
                continue;
            String s = "          " + KeyValMap.getGuruKeyAbbreviation(key) + " = " + val;
            if (!firstOne)
                sb.append("\n");
            else
                firstOne = false;
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Without a parent the dialog sits a quarter of the way into the free screen space, at least 5
     * px from the top-left corner. For example, a 1920x1080 screen and a 500x300 dialog give
     * (355,195). With a parent it is offset 30,30 and pulled back so it ends 10 px from the right
     * and 30 px from the bottom. For example, a parent at (1600,900) gives (1410,750). That path
     * has no lower bound.
     */
    private void setToAppropLocation(Window parent)
    {
        Dimension scnSz = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frmSz = this.getSize();

        if (parent == null)
        {
            Point p = new Point((scnSz.width - frmSz.width)/4, (scnSz.height - frmSz.height)/4);
            if (p.x < 5)
                p.x = 5;
            if (p.y < 5)
                p.y = 5;
            this.setLocation(p);
            return;
        }

        Point parentLoc = parent.getLocation();
        Point p = new Point(parentLoc.x + 30, parentLoc.y + 30);

        int maxX = scnSz.width - frmSz.width - 10;
        int maxY = scnSz.height - frmSz.height - 30;

        if (p.x > maxX)
            p.x = maxX;
        if (p.y > maxY)
            p.y = maxY;

        this.setLocation(p);

    }

}
