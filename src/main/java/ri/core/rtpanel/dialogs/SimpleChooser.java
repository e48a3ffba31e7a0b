/*
 * A modal dialog that asks the "guru" channel for objects matching a constraint string and shows
 * them in a sortable table so the user can pick one. Callers set options through the setters and
 * then call showOpen, which builds the table and widgets, fills the table through
 * updateTableFromGuru and shows the dialog. Because the dialog is modal, showOpen blocks until OK,
 * Cancel, a double click or closing the window hides it. After that, getSelected returns the
 * selection string composed by doUpdateSelectionBar, or null when the user cancelled.
 */
package ri.core.rtpanel.dialogs;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

import ri.core.container.KeyValMap;
import ri.core.guru.KvqList;
import ri.core.guru.Query;
import ri.core.panel.RiComboBoxModel;
import ri.core.rtpanel.RtPanel;
import ri.core.tablemodel.HeaderListener_SortWithMultiSelection;
import ri.core.tablemodel.JTableUtils;
import ri.core.tablemodel.RiTableModel;
import ri.core.tablemodel.SortButtonRenderer;
import ri.core.util.Csv;

import pelvono.sm.SystemMessage;

/**
 * Chooses Objects from GURU, allows user to see available objects and select one, returns the
 * selection.
 */

public class SimpleChooser extends JDialog {
    /**
     * Starts as true so that leaving the dialog without accepting makes getSelected return null;
     * only doAccept clears it.
     */
    private boolean _cancelled = true;
    private JTextField _selection = new JTextField();
    private RiTableModel _tableModel;
    private JTable _jtable;
    private String _constraints = "ri.sys.Cid=";
    private String[] _displayKeys = new String[] { "ri.sys.Name", "ri.sys.Title",
            "ri.sys.ObjClass", "ri.sys.CreationDate", };
    private ArrayList<String> _systemIds = null;

    private String _primaryKey = "ri.sys.Cid";
    private JCheckBox _chkLocalScope = new JCheckBox("Local Scope", false);
    private JComboBox _cboxSystemId = null;
    private RiComboBoxModel<String> _cboxmodelSystemId = new RiComboBoxModel<String>(Arrays.asList(new String[] { "-all-" }));
    private SortButtonRenderer _sortButtonRenderer = new SortButtonRenderer();
    private HeaderListener_SortWithMultiSelection _headerListener = null;
    private Frame _owner;
    private String _responseKeys = null;
    private String _guruChannel = "guru";
    private RtPanel _panel;

    /**
     * The true argument makes the dialog modal, so the setVisible(true) call in showOpen does not
     * return until the dialog is hidden.
     */
    public SimpleChooser(Frame owner, RtPanel panel) {
        super(owner, true);
        _owner = owner;
        _panel = panel;
    }

    public void setDialogTitle(String title) {
        setTitle(title);
    }

    public void setPrimaryKey(String primaryKey) {
        _primaryKey = primaryKey;
        // A null key falls back to the default so that the query and doUpdateSelectionBar always
        // have a key to use.
        if (_primaryKey == null) _primaryKey = "ri.sys.Cid";
    }

    /**
     * Set initial request constraints; default is ri.sys.Cid=
     */
    public void setConstraints(String constraints) {
        _constraints = constraints;
        if (_constraints == null) _constraints = "ri.sys.Cid=";
    }

    /**
     * Set field to be displayed in table (and chooser). Default is:
     * "ri.sys.Name, ri.sys.Title, ri.sys.ObjClass, ri.sys.CreationDate"
     */
    public void setDisplayKeys(String displayKeys) {
        // If Csv.toArray yields null, the four default keys are restored; the key count sets the
        // table width and the columns sent in the query.
        _displayKeys = Csv.toArray(displayKeys);
        if (_displayKeys == null) {
            _displayKeys = new String[] { "ri.sys.Name", "ri.sys.Title",
                    "ri.sys.ObjClass", "ri.sys.CreationDate", };
        }
    }

    /**
     * Overrides local scope.
     */
    public void setGlobalGuruscope(boolean globalGuruscope) {
        setLocalScope(!globalGuruscope);
    }

    public void setResponseKeys(String s) {
        _responseKeys = s;
    }

    /**
     * Builds the table, loads the items and shows the dialog.
     */
    public void showOpen() {
        // Window events must be enabled so that processWindowEvent sees WINDOW_CLOSING and treats
        // closing the window as a cancel.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        _tableModel = new RiTableModel(_displayKeys.length + 1);
        _jtable = new JTable(_tableModel);
        _jtable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // The table and combo box are created here, before guiInit, because guiInit wires
        // listeners onto both and places them in the layout.
        _cboxSystemId = new JComboBox(_cboxmodelSystemId);
        JTableHeader header = _jtable.getTableHeader();
        _headerListener = new HeaderListener_SortWithMultiSelection(_jtable, header, _sortButtonRenderer, true);
        header.addMouseListener(_headerListener);
        guiInit();
        updateTableFromGuru();
        // Selecting the first row fires the selection listener, so the selection bar is already
        // filled when the dialog appears.
        if (_tableModel.getRowCount() > 0) _jtable.setRowSelectionInterval(0, 0);
        validate();
        setVisible(true);
    }

    /**
     * systemIds to include in "scope" dropdown
     */
    public void setSystemIds(ArrayList<String> systemIds) {
        _systemIds = systemIds;
        // The list is rebuilt with the given ids first and "-all-" last, so index 0 selects the
        // first id. For ["A","B"] the entries become A, B, -all-.
        _cboxmodelSystemId.clear(true);
        int len = systemIds.size();
        for (int i = 0; i < len; i++) {
            String id = systemIds.get(i);
            _cboxmodelSystemId.addElement(id);
        }
        _cboxmodelSystemId.addElement("-all-");
        if (_cboxSystemId != null) _cboxSystemId.setSelectedIndex(0);
    }

    public void setLocalScope(boolean b) {
        _chkLocalScope.setSelected(b);
        // The table is reloaded only after showOpen has created the model; before that only the
        // checkbox state changes.
        if (_tableModel != null) updateTableFromGuru();
    }

    private void guiInit() {
        _jtable.setRowSelectionAllowed(true);
        _jtable.setColumnSelectionAllowed(false);
        _tableModel.setTableIsEditable(false);
        JButton butnAccept = new JButton("OK");
        JButton butnCancel = new JButton("Cancel");
        butnAccept.setToolTipText("Accept the selected item and return (also can double click on an entry)");
        butnCancel.setToolTipText("Cancels, Selects nothing.");
        JPanel pnlS = new JPanel(new BorderLayout());
        Box pnlSS = new Box(BoxLayout.Y_AXIS);
        JPanel pnlTemp = new JPanel();
        JPanel pnl = new JPanel(new GridLayout(1, 0));
        pnl.add(new JLabel("Show only for system:"));
        pnl.add(_cboxSystemId);
        pnl.add(_chkLocalScope);
        pnlTemp.add(pnl);
        pnlSS.add(pnlTemp);
        pnl = new JPanel();
        pnl.add(butnAccept);
        pnl.add(butnCancel);
        pnlSS.add(pnl);
        pnlS.add(new JLabel("Selection"), "West");
        pnlS.add(_selection, "Center");
        pnlS.add(pnlSS, "South");
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new JScrollPane(_jtable, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED), "Center");
        getContentPane().add(pnlS, "South");
        butnAccept.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doAccept();
            }
        });
        butnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doCancel();
            }
        });
        _jtable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent lse) {
                doUpdateSelectionBar();
            }
        });
        _jtable.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() >= 2) {
                    doAccept();
                }
            }
        });
        // Toggling the scope checkbox or choosing another system id both trigger a fresh request
        // to the guru channel.
        _chkLocalScope.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateTableFromGuru();
            }
        });
        _cboxSystemId.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateTableFromGuru();
            }
        });
    }

    //
    // Helpers
    //
    private void updateTableFromGuru() {
        // The unchecked box means global scope, which is sent as "all"; the checked box is sent as
        // "local".
        boolean globalGuruscope = !_chkLocalScope.isSelected();
        // set headers
        _tableModel.clear(true);
        // Requested keys are the display keys, then the primary key, SystemID and Owner; the last
        // two are used only by the system filter below.
        ArrayList<String> keys = new ArrayList<String>();
        int dlen = _displayKeys.length;
        for (int i = 0; i < dlen; i++) {
            keys.add(_displayKeys[i]);
        }
        keys.add(_primaryKey);
        keys.add("ri.sys.SystemID");
        keys.add("ri.sys.Owner");
        _tableModel.setColumnNames(keys, true);
        Query query = new Query(_constraints, 0);
        // The payload is an ordered map holding the query built from _constraints, a sort of
        // "all", the scope and the key list, closed by end().
        SystemMessage sm = new SystemMessage(_guruChannel, "action", null, null);
        sm.getPayload().startOmap("KT");
        sm.getPayload().put("query");
        sm.add(query.getAsHashMap());
        String tsort = "all";
        sm.getPayload().put("sort", tsort);
        sm.getPayload().put("scope", globalGuruscope ? "all" : "local");
        sm.getPayload().put("keys");
        sm.add(new ArrayList(keys));
        sm.getPayload().end();
        ArrayList<String> ret = null;
        sm.setTimeOutSecs(10);
        // The call waits up to the ten-second timeout. An error reply returns early and leaves the
        // table emptied, while a missing reply continues with a null value list.
        SystemMessage reply = _panel.sendSyncSm(sm);
        if (reply != null) {
            if (reply.isError()) return;
            reply.rewind();
            ret = reply.nextByteStringList();
        } else {
            System.out.println("no response to key values request");
        }
        KvqList list = new KvqList(keys, ret);
        // if a system is selected, drop entries whose system id (or else owner) does not match it
        int klen = (list == null ? 0 : list.size());
        String sysId = (_cboxSystemId == null ? null : (String) _cboxSystemId.getSelectedItem());
        if (sysId != null && !sysId.equals("-all-")) {
            // Iterates from the end so that remove(i) does not shift entries not yet visited. An
            // entry with a non-blank SystemID is kept only if it equals the chosen id; otherwise
            // its non-blank Owner must match, and entries with both blank are dropped.
            for (int i = klen - 1; i >= 0; i--) {
                KeyValMap kvm = list.getMap(i);
                String sid = (kvm == null ? null : kvm.getValFor("ri.sys.SystemID"));
                if (sid != null && sid.trim().length() == 0) sid = null;
                String ownr = (kvm == null ? null : kvm.getValFor("ri.sys.Owner"));
                if (ownr != null && ownr.trim().length() == 0) ownr = null;
                if (sid != null) {
                    if (!sid.equals(sysId)) list.remove(i);
                } else if (ownr != null && !ownr.equals(sysId)) list.remove(i);
                if (sid == null && ownr == null) list.remove(i);
            }
        }
        klen = (list == null ? 0 : list.size());
        // update the data
        for (int i = 0; i < klen; i++) {
            Object ob = list.get(i);
            KeyValMap kvm = (KeyValMap) ob;
            for (int j = 0; j < dlen; j++) {
                // Each row receives the display values in columns 0 to dlen-1 and the primary key
                // value in column dlen.
                _tableModel.setValueAt(kvm.getValFor(_displayKeys[j]), i, j, false);
            }
            _tableModel.setValueAt(kvm.getValFor(_primaryKey), i, dlen, false);
            _tableModel.fireAddedRows(0, klen);
        }
        // default sort by first column
        TableColumnModel columnModel = _jtable.getColumnModel();
        int colCnt = _tableModel.getColumnCount();
        for (int col = 0; col < colCnt; col++) {
            columnModel.getColumn(col).setHeaderRenderer(_sortButtonRenderer);
        }
        // After every column is given the sort-button renderer, the rows are sorted on the first
        // display column.
        _headerListener.sortColumn(0, 0, true);
        for (int col = 0; col < colCnt; col++) {
            JTableUtils.autoResizeColumn_precise(_jtable, col, 2, 0);
        }
        setupTheSize();
    }

    //
    // Method-life
    //
    public String getSelected() {
        // Returns null after a cancel or a window close, even if a row was highlighted.
        if (_cancelled) return null;
        return _selection.getText();
    }
    //
    // Listeners, etc.
    //

    private void doAccept() {
        _cancelled = false;
        // The selection text is recomputed here because the user may have edited the text field
        // after the last row change.
        doUpdateSelectionBar();
        setVisible(false);
    }

    private void doUpdateSelectionBar() {
        int rowNdx = _jtable.getSelectedRow();
        if (rowNdx < 0) _selection.setText("");
        else {
            // Reads the model's last column, and an empty row selection or a null cell yields an
            // empty selection.
            Object ob = _tableModel.getValueAt(rowNdx, _tableModel.getColumnCount() - 1);
            if (ob == null) _selection.setText("");
            else {
                // For a Cid key the result is just key=value, for example "ri.sys.Cid=42". Any
                // other key is appended to the constraints, so constraints "ri.sys.ObjClass=Doc",
                // key "ri.sys.Name" and value "x" give "ri.sys.ObjClass=Doc,ri.sys.Name=x".
                if (_primaryKey.indexOf("ri.sys.Cid") >= 0) _selection.setText(_primaryKey
                        + '=' + ob.toString());
                else _selection.setText(_constraints + ',' + _primaryKey + '=' + ob.toString());
            }
        }
    }

    private void doCancel() {
        _cancelled = true;
        _selection.setText("");
        setVisible(false);
    }

    @Override
    protected void processWindowEvent(WindowEvent e) {
        super.processWindowEvent(e);
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            doCancel();
        }
    }

    private void setupTheSize() {
        pack();
        // Widens the packed window to 1.5 times the title width when that is larger. For example,
        // a title 200 pixels wide forces at least 300 pixels, so the title is not cut off.
        Rectangle2D titleSize = getFontMetrics(getFont()).getStringBounds(getTitle(), getGraphics());
        Dimension windowSz = getSize();
        int twidth = (int) (titleSize.getBounds().width * 1.5);
        if (twidth > windowSz.width) {
            windowSz.width = twidth;
            setSize(windowSz);
            validate();
        }
        // The size is read again because the title step may have changed it, and the table width
        // comparison must use the current size.
        windowSz = getSize(); // again, to fix it

        Dimension tblSz = _jtable.getSize();
        if (tblSz.width > windowSz.width) {
            windowSz.width = tblSz.width;
            setSize(windowSz);
            validate();
        }
    }

    private void setToAppropLocation(Window parent) {
        Dimension scnSz = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frmSz = getSize();
        if (parent == null) {
            // With no parent, the dialog is placed a quarter of the free space from the top-left
            // corner. For a 1920x1080 screen and a 600x400 dialog this gives (330,170), and each
            // coordinate is kept at least 5.
            Point p = new Point((scnSz.width - frmSz.width) / 4, (scnSz.height - frmSz.height) / 4);
            if (p.x < 5) p.x = 5;
            if (p.y < 5) p.y = 5;
            setLocation(p);
            return;
        }
        Point parentLoc = parent.getLocation();
        // With a parent, the dialog is offset 30 pixels right and down from the parent. It is then
        // pulled back so it ends 10 pixels before the right edge and 30 pixels before the bottom
        // edge of the screen.
        Point p = new Point(parentLoc.x + 30, parentLoc.y + 30);
        int maxX = scnSz.width - frmSz.width - 10;
        int maxY = scnSz.height - frmSz.height - 30;
        if (p.x > maxX) p.x = maxX;
        if (p.y > maxY) p.y = maxY;
        setLocation(p);
    }
}
