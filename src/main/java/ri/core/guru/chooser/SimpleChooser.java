package ri.core.guru.chooser;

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
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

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
import ri.core.guru.GuruAccess;
import ri.core.guru.GuruException;
import ri.core.guru.GuruMgr;
import ri.core.guru.KvqList;
import ri.core.guru.Query;
import ri.core.panel.Emit;
import ri.core.panel.RiComboBoxModel;
import ri.core.tablemodel.HeaderListener_SortWithMultiSelection;
import ri.core.tablemodel.JTableUtils;
import ri.core.tablemodel.RiTableModel;
import ri.core.tablemodel.SortButtonRenderer;
import ri.core.util.Csv;

public class SimpleChooser extends JDialog
{
    /**
     * Starts true so that any way of closing other than OK makes getSelected return null.
     */
    private boolean _cancelled = true;
    private JTextField _selection = new JTextField();
    private RiTableModel _tableModel;
    private JTable _jtable;
    private String _constraints;
    private String[] _displayKeys;
    private ArrayList<String> _systemIds = null;
    private String _primaryKey; // our primary key

    private JCheckBox _chkLocalScope = new JCheckBox("Local Scope", false);

    private JComboBox _cboxSystemId = null;
    /**
     * Until setSystemIds is called the combo holds only "-all-", which turns off the system
     * filter.
     */
    private RiComboBoxModel<String> _cboxmodelSystemId = new RiComboBoxModel<String>(Arrays.asList("-all-"));

    private SortButtonRenderer _sortButtonRenderer = new SortButtonRenderer();
    private HeaderListener_SortWithMultiSelection _headerListener = null;
    private GuruMgr _guru = null; // If null, a local hookup is made on the first table update.


    /**
     * The constraints form is the restrictor
     * 
     * @param primaryKey = The key to store in the selector and to return to the caller.
     *        E.g.: accessing Projects sometimes you might just want the infoMap.prj key/value pair, whereas
     *        most often you just want the Guru persisted version of RiProject so you'd return the ri.sys.Cid
     *        as the primary key most of the time.
     * @param constraintsCsv The constraints form is the restrictor. E.g.: objClass=Project
     * @param displayKeysCsv A list of keys that get displayed as columns. E.g.: Name, LastModifiedDtTm, ...
     *        if null, defaults to ri.sys.Name, ri.sys.Title, ri.sys.ObjClass, ri.sys.CreationDate
     * @param globalGuruscope initial Guru scope: true for all, false for local only
     */
    public SimpleChooser(Frame owner, String title, String primaryKey, String constraintsCsv, String displayKeysCsv,
            boolean globalGuruscope)
    {
        this(GuruAccess.instance(), owner, title, primaryKey, constraintsCsv, displayKeysCsv, globalGuruscope);
    }


    /**
     * The constraints form is the restrictor
     * 
     * @param primaryKey = The key to store in the selector and to return to the caller.
     *        E.g.: accessing Projects sometimes you might just want the infoMap.prj key/value pair, whereas
     *        most often you just want the Guru persisted version of RiProject so you'd return the ri.sys.Cid
     *        as the primary key most of the time.
     * @param constraintsCsv The constraints form is the restrictor. E.g.: objClass=Project
     * @param displayKeysCsv A list of keys that get displayed as columns. E.g.: Name, LastModifiedDtTm, ...
     *        if null, defaults to ri.sys.Name, ri.sys.Title, ri.sys.ObjClass, ri.sys.CreationDate
     * @param globalGuruscope initial Guru scope: true for all, false for local only
     */
    public SimpleChooser(GuruMgr guru, Frame owner, String title, String primaryKey, String constraintsCsv,
            String displayKeysCsv, boolean globalGuruscope)
    {
        // The dialog is modal, so setVisible(true) blocks the caller until doAccept or doCancel
        // hides it; read the result afterwards with getSelected.
        super(owner, true);

        _guru = guru; // If null, a local hookup is made on the first table update.

        _constraints = constraintsCsv;
        if (_constraints == null)
        {
            // With no constraints this default is also the prefix of the selection text whenever
            // the primary key does not contain ri.sys.Cid.
            _constraints = "ri.sys.Cid=";
        }

        _primaryKey = primaryKey;
        if (_primaryKey == null)
        {
            _primaryKey = "ri.sys.Cid";
        }

        _displayKeys = Csv.toArray(displayKeysCsv);
        if (_displayKeys == null)
        {
            _displayKeys =
                    new String[] { "ri.sys.Name", "ri.sys.Title", "ri.sys.ObjClass", "ri.sys.CreationDate" };
        }

        // The extra column holds the primary key, written at index dlen in updateTableFromGuru;
        // doUpdateSelectionBar reads the last column, so the two must stay at the same index.
        _tableModel = new RiTableModel(1 + _displayKeys.length);
        _jtable = new JTable(_tableModel);
        _jtable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF); // Columns are sized explicitly after loading.

        _cboxSystemId = new JComboBox<String>(_cboxmodelSystemId);

        JTableHeader header = _jtable.getTableHeader();
        _headerListener = new HeaderListener_SortWithMultiSelection(_jtable, header, _sortButtonRenderer, true);
        header.addMouseListener(_headerListener);

        // Window events are delivered to processWindowEvent even though no WindowListener is
        // registered, so closing the window counts as Cancel.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);

        // Accord the title
        setTitle(title);
        // guiInit must run before setLocalScope, because the first table load ends in
        // setupTheSize, which packs the content pane that guiInit builds.
        guiInit();

        // Set the scope checkbox from the passed in scope; this also loads the table.
        setLocalScope(!globalGuruscope);

        // To force everything including the selection bar to match
        // with the data select the first row if it exists.
        if (_tableModel.getRowCount() > 0)
        {
            _jtable.setRowSelectionInterval(0, 0);
        }

        // This runs after the first load because placement reads getSize, which setupTheSize has
        // just set by packing.
        setToAppropLocation(owner);
    }

    /**
     * The ids are listed in the given order, followed by "-all-", and index 0 is selected. So the
     * first id is selected, or "-all-" when the list is empty. A null list throws.
     */
    public void setSystemIds(ArrayList<String> systemIds)
    {
        _systemIds = systemIds;
        _cboxmodelSystemId.clear(true);
        int len = systemIds.size();
        for (int i = 0; i < len; i++)
        {
            String id = systemIds.get(i);
            _cboxmodelSystemId.addElement(id);
        }

        _cboxmodelSystemId.addElement("-all-"); // Special marker for no restriction on list.

        _cboxSystemId.setSelectedIndex(0);
    }

    public void setLocalScope(boolean b)
    {
        _chkLocalScope.setSelected(b);
        updateTableFromGuru();
    }

    private void guiInit()
    {
        _jtable.setRowSelectionAllowed(true); // (This is the default)
        _jtable.setColumnSelectionAllowed(false);
        _tableModel.setTableIsEditable(false);

        // Buttons
        JButton butnAccept = new JButton("OK");
        JButton butnCancel = new JButton("Cancel");
        // Tool tips for them
        butnAccept.setToolTipText("Accept the selected item and return (also can double click on an entry)");
        butnCancel.setToolTipText("Cancels, Selects nothing.");


        //
        // Packing for bottom.
        //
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

        pnlS.add(new JLabel("Selection"), BorderLayout.WEST);
        pnlS.add(_selection, BorderLayout.CENTER);
        pnlS.add(pnlSS, BorderLayout.SOUTH);

        // Bring together the pieces...
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new JScrollPane(_jtable, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED), BorderLayout.CENTER);
        getContentPane().add(pnlS, BorderLayout.SOUTH);


        // Wireup the listeners.
        butnAccept.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                doAccept();
            }
        });


        butnCancel.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                doCancel();
            }
        });

        _jtable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            @Override
            public void valueChanged(ListSelectionEvent lse)
            {
                doUpdateSelectionBar();
            }
        });

        // Wireup a mouse listener so that double clicks in the list activate
        // the OK button.
        _jtable.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                if (e.getClickCount() >= 2)
                {
                    doAccept();
                }
            }
        });


        // If they hit the combo or the locscope button we need to update
        // our entire list.
        _chkLocalScope.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                updateTableFromGuru();
            }
        });


        _cboxSystemId.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                updateTableFromGuru();
            }
        });

    }


    private void updateTableFromGuru()
    {
        // A checked box means local scope, so global is its negation.
        boolean globalGuruscope = !_chkLocalScope.isSelected();

        if (_guru == null)
        {
            _guru = GuruAccess.localHookup(false);
        }

        // The table is cleared before the null check, so a failed hookup shows an empty list
        // rather than stale rows.
        _tableModel.clear(true);

        if (_guru == null)
        {
            return; // Do nothing.
        }

        try
        {
            // The scope is changed only for this query; restoreGuruScope puts back the caller's
            // scope right after it.
            if (globalGuruscope)
            {
                _guru.setGuruScope("SCOPE=ALL");
            }
            else
            {
                _guru.setGuruScope("SCOPE=LOCAL");
            }


            ArrayList<String> keys = new ArrayList<String>();
            int dlen = _displayKeys.length;
            for (int i = 0; i < dlen; i++)
            {
                keys.add(_displayKeys[i]);
            }

            // Add the primaryKey because that is the one that presents the data
            // and the systemId and owner because they tell from where
            // the object came; they are used by the system filter below.
            keys.add(_primaryKey);
            // These two keys are fetched only for the system filter below; they are not written to
            // the display columns.
            keys.add("ri.sys.SystemID");
            keys.add("ri.sys.Owner");

            _tableModel.setColumnNames(keys, true);


            // Issue the guru query.
            KvqList list = _guru.keyValuesQuery(new Query(_constraints, 0), keys);

            _guru.restoreGuruScope(); // restore the one they prev. had.

            int klen = list == null ? 0 : list.size();

            // Filter by the system selected in the combo
            String sysId = _cboxSystemId == null ? null : (String) _cboxSystemId.getSelectedItem();
            if (sysId != null && !sysId.equals("-all-"))
            {
                // The loop walks backward so that removing entry i does not shift the indices of
                // entries still to be visited.
                for (int i = klen - 1; i >= 0; i--)
                {
                    KeyValMap kvm = list.getMap(i);

                    String sid = kvm == null ? null : kvm.getValFor("ri.sys.SystemID");
                    // Blank or whitespace-only values are treated as absent.
                    if (sid != null && sid.trim().length() == 0)
                    {
                        sid = null; // normalize
                    }

                    String ownr = kvm == null ? null : kvm.getValFor("ri.sys.Owner");
                    if (ownr != null && ownr.trim().length() == 0)
                    {
                        ownr = null; // normalize
                    }


                    // SystemID decides when present. Owner is checked only when SystemID is
                    // absent. A row with neither is dropped whenever a specific system is
                    // selected.
                    if (sid != null)
                    {
                        if (!sid.equals(sysId)) // not for this system?
                        {
                            list.remove(i);
                        }
                    }

                    else if (ownr != null)
                    {
                        if (!ownr.equals(sysId)) // not for this systems wg?
                        {
                            list.remove(i);
                        }
                    }

                    // No idea where it came from?
                    if (sid == null && ownr == null)
                    {
                        list.remove(i);
                    }
                }
            }
            // The count is taken again because the filter may have removed entries.
            klen = list == null ? 0 : list.size();

            // Adjust the length because it could change if filter...
            for (int i = 0; i < klen; i++)
            {
                Object ob = list.get(i);
                KeyValMap kvm = (KeyValMap) ob;

                // The display keys fill the first dlen columns;
                // the primary key goes in column dlen.
                for (int j = 0; j < dlen; j++)
                {
                    _tableModel.setValueAt(kvm.getValFor(_displayKeys[j]), i, j, false);
                }

                _tableModel.setValueAt(kvm.getValFor(_primaryKey), i, dlen, false);

                _tableModel.fireAddedRows(0, klen);
            }

        }
        catch (GuruException e)
        {
            Emit.err("Error creating list: " + e);
        }


        TableColumnModel columnModel = _jtable.getColumnModel();
        {
            int colCnt = _tableModel.getColumnCount();
            for (int col = 0; col < colCnt; col++)
            {
                columnModel.getColumn(col).setHeaderRenderer(_sortButtonRenderer);
            }

            // After every reload the rows are re-sorted on column 0, the first display key.
            _headerListener.sortColumn(0, 0, true/* multiple */);

            for (int col = 0; col < colCnt; col++)
            {
                // Auto-resize is off, so each column is sized to its content here after every
                // reload.
                JTableUtils.autoResizeColumn_precise(_jtable, col, 2, 0);
            }
        }

        // The dialog is resized after every reload, so it can grow when the scope or system
        // changes.
        setupTheSize();
    }

    // After the dialog closes use this to get the selection string,
    // e.g. "ri.sys.Cid=...", or null if it was cancelled.
    public String getSelected()
    {
        if (_cancelled)
        {
            return null;
        }
        else
        {
            return _selection.getText();
        }
    }

    private void doAccept()
    {
        _cancelled = false;
        // The selection text is refreshed from the current row before hiding, because getSelected
        // returns that text.
        doUpdateSelectionBar();
        setVisible(false); // Just closes us, mgr continues
    }

    private void doUpdateSelectionBar()
    {
        // A value of -1 means no row is selected; the selection text is then empty.
        int rowNdx = _jtable.getSelectedRow();
        if (rowNdx < 0)
        {
            _selection.setText("");
        }
        else
        {
            // Last column is primary key by convention.
            Object ob = _tableModel.getValueAt(rowNdx, _tableModel.getColumnCount() - 1);
            if (ob == null)
            {
                _selection.setText("");
            }
            else if (_primaryKey.indexOf("ri.sys.Cid") >= 0)
            {
                _selection.setText(_primaryKey + '=' + ob.toString());
            }
            else
            {
                _selection.setText(_constraints + ',' + _primaryKey + '=' + ob.toString());
            }
        }
    }

    private void doCancel()
    {
        _cancelled = true;
        // getSelected already returns null once cancelled; clearing the text keeps the visible bar
        // consistent with that.
        _selection.setText("");
        setVisible(false); // Just closes us, mgr continues
    }



    /**
     * However the window is closed, the selection is set to empty and the
     * dialog is hidden.
     */
    @Override
    protected void processWindowEvent(WindowEvent e)
    {
        // The superclass handles the event first; JDialog's default close hides the window, and
        // doCancel then marks the result as cancelled.
        super.processWindowEvent(e);
        if (e.getID() == WindowEvent.WINDOW_CLOSING)
        {
            doCancel();
        }
    }

    private void setupTheSize()
    {
        pack();

        // The title is measured so the dialog can be widened to fit it, since the frame's title
        // bar does not affect pack().
        Rectangle2D titleSize = getFontMetrics(getFont()).getStringBounds(getTitle(), getGraphics());

        Dimension windowSz = getSize();
        // The width is 1.5 times the title width, e.g. a 200-pixel title asks for at least 300
        // pixels.
        int twidth = (int) (titleSize.getBounds().width * 1.5);

        if (twidth > windowSz.width)
        {
            windowSz.width = twidth;
            setSize(windowSz);
            validate();
        }

        windowSz = getSize();
        Dimension tblSz = _jtable.getSize();
        // The window is widened to at least the table's width. The scroll pane still handles any
        // remaining overflow.
        if (tblSz.width > windowSz.width)
        {
            windowSz.width = tblSz.width;
            setSize(windowSz);
            validate();
        }
    }

    /*
     * Place ourselves at an offset from the parent's location, kept within
     * the screen. If the parent is null, place ourselves toward the upper
     * left of the screen.
     */
    private void setToAppropLocation(Window parent)
    {
        Dimension scnSz = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frmSz = getSize();

        if (parent == null)
        {
            // Without a parent the dialog sits a quarter of the free space from the top left. E.g.
            // a 1920x1080 screen with an 800x600 dialog gives (280, 120). Each coordinate is then
            // kept at 5 or more.
            Point p = new Point((scnSz.width - frmSz.width) / 4, (scnSz.height - frmSz.height) / 4);


            if (p.x < 5)
            {
                p.x = 5;
            }

            if (p.y < 5)
            {
                p.y = 5;
            }

            setLocation(p);
            return;
        }

        // Offset from the parent's corner.
        Point parentLoc = parent.getLocation();
        Point p = new Point(parentLoc.x + 30, parentLoc.y + 30);

        // Verify we will be in the screen...
        int maxX = scnSz.width - frmSz.width - 10;
        int maxY = scnSz.height - frmSz.height - 30;

        if (p.x > maxX)
        {
            p.x = maxX;
        }

        if (p.y > maxY)
        {
            p.y = maxY;
        }

        setLocation(p);
    }

    public static void main(String[] args)
    {

        try
        {

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("brokerId", "X8YTGRLV");
            if (GuruAccess.instance("192.168.1.143") == null)
            {
                System.exit(0);
            }
        }
        catch (IOException e)
        {
            Emit.out("Unable to connect");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


        String primaryKey = null;
        String orderKeys = "ri.sys.Name,ri.sys.Owner";
        String constraints = "ri.sys.ObjClass=RiTestplan";
        String displayKeys = "ri.sys.Title,ri.sys.Name,ri.sys.CreationDate,ri.sys.ObjClass";
        // A null GuruMgr makes the dialog connect locally on its first table load.
        SimpleChooser c = new SimpleChooser(null, "Guru Chooser", primaryKey, constraints, displayKeys, false);

        c.setLocation(300, 300);
        c.setVisible(true);

        // Explicit exit is needed because AWT threads keep the JVM alive after the modal dialog
        // returns.
        System.exit(0);
    }

}
