/*
 * Lays out a tester's states panels above an AutoPaste checkbox, and exposes the tester, its name,
 * the checkbox state and the changer selected in the states panels. StatesPanels receives this
 * panel and the tester before guiInit places it.
 */
package ri.core.rtpanel.pangolin;

import java.awt.BorderLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class PangoTesterPanel extends JPanel
{
    private StatesPanels _statesPanels;
    private PangoTester _tester;
    /**
     * Starts selected, so autopaste is on until the user clears the box.
     */
    private JCheckBox _chkAutoPaste = new JCheckBox("AutoPaste", true);;
    
    public PangoTesterPanel(PangoTester tester)
    {
        _tester = tester;
        _statesPanels = new StatesPanels(this, tester);
        guiInit();
    }
    
    /**
     * Needs a non-null tester.
     */
    public String getPanelName() { return _tester.getName(); }
    public PangoTester getTesterModel() { return _tester; }

    public boolean isAutoPaste() { return _chkAutoPaste.isSelected(); }

    public RiChgr_ getSelectedItem() { return _statesPanels.getSelectedItem(); }
    
    /******************************************************************************************
    * Gui Initialization
    */
    private void guiInit()
    {
        setLayout(new BorderLayout());
        
        JPanel pnlS = new JPanel();
        pnlS.add(_chkAutoPaste);

        add(_statesPanels, BorderLayout.CENTER);
        add(pnlS, BorderLayout.SOUTH);
        
    }
    

}
