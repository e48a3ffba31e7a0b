/*
 * A Swing window that shows editable text in a scrolling area, with menus to close it, turn
 * carriage returns into line feeds, edit Guru keys and toggle wrapping. Each new window is offset
 * from (150,150) by static fields shared by all instances, so successive windows cascade right and
 * down until they would pass the screen edge. The Guru key map is created lazily and filled with
 * required keys through GuruHelper by the setGuruKeys overloads; doKeysEdit passes it to
 * GuruHelper.editKeys and keeps the returned map. Closing from the menu or from the window manager
 * goes through doClose.
 */
package ri.core.display;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;

import ri.core.container.KeyValMap;
import ri.core.guru.GuruHelper;
import ri.core.guru.GuruMgr;

public class ContentDisplay extends JFrame {

    /**
     * Created in guiInit, so every text method depends on the constructor having run guiInit
     * first.
     */
    private JTextArea _tarea;
    /**
     * May be null until a setGuruKeys overload or getGuruKeys(true) creates it.
     */
    private KeyValMap _guruKeys;
    /**
     * The two wrap flags mirror the text area's settings so each menu click can flip them.
     */
    private boolean _lineWrap = false;
    private boolean _wordWrap = false;
    /**
     * When true, closing ends the whole JVM instead of disposing only this window.
     */
    private boolean _exitOnClose = false;
    private GuruMgr _guru = null;
    /**
     * These static offsets are shared by all windows, so each constructor call moves the next
     * window's position.
     */
    private static int _offsetX = 0;
    private static int _offsetY = 0;

    public ContentDisplay(GuruMgr guru, String title, String initialText, KeyValMap guruKeys) {
        super(title);
        _guru = guru;
        // Enabling window events makes processWindowEvent receive WINDOW_CLOSING even though no
        // listener is registered.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        // Passing null here leaves a fresh map filled with the required keys.
        setGuruKeys(guruKeys);
        guiInit();
        if (initialText != null) {
            _tarea.setText(initialText);
        }

        int xloc = 150;
        int yloc = 150;
        int wd = 700;
        int ht = 700;
        setSize(wd, ht);

        Dimension scnSz = Toolkit.getDefaultToolkit().getScreenSize();

        // The position uses the offsets before they are advanced. The first window goes at
        // (150,150) and the second at (200,175). On a 1024-wide screen the x offset goes 50, 100,
        // 150, then 200, where 200+700+150 reaches 1024, so it resets to 0 and the fifth window
        // starts again at x=150.
        setLocation(xloc + _offsetX, yloc + _offsetY);
        validate();
        _offsetX += 50;
        _offsetY += 25;
        if ((_offsetX + wd + xloc) >= scnSz.width) {
            _offsetX = 0;
        }
        if ((_offsetY + ht + yloc) >= scnSz.height) {
            _offsetY = 0;
        }

    }

    public void setText(String s) {
        _tarea.setText(s);
    }

    public void setCursorPosition(int pos) {
        _tarea.setCaretPosition(pos);
    }

    public String getText() {
        return _tarea.getText();
    }

    private void guiInit() {
        this.getContentPane().setLayout(new BorderLayout());
        _tarea = new JTextArea();
        _tarea.setRows(24);

        JToolBar toolBar = new JToolBar();
        JMenuBar menuBar = new JMenuBar();

        JMenu menuFile = new JMenu("File");
        JMenu menuEdit = new JMenu("Edit");
        JMenu menuKeys = new JMenu("Keys");
        JMenu menuView = new JMenu("View");

        JMenuItem menuFileClose = new JMenuItem("Close");
        JMenuItem menuEditAddCrs = new JMenuItem("AddCRs");
        JMenuItem menuKeysEdit = new JMenuItem("Edit");
        JMenuItem menuViewLineWrap = new JMenuItem("LineWrap");
        JMenuItem menuViewWordWrap = new JMenuItem("WordWrap");

        menuBar.add(menuFile);
        menuBar.add(menuEdit);
        menuBar.add(menuKeys);
        menuBar.add(menuView);

        menuFile.add(menuFileClose);
        menuEdit.add(menuEditAddCrs);
        menuKeys.add(menuKeysEdit);
        menuView.add(menuViewLineWrap);
        menuView.add(menuViewWordWrap);

        menuFileClose.setToolTipText("Close this window");
        menuEditAddCrs.setToolTipText("Add Carriage Returns to a 'Line Feeds Only' Document");
        menuKeysEdit.setToolTipText("Show/edit the Guru keys (if any)");

        menuViewLineWrap.setToolTipText("Wrap lines to fit visible window");
        menuViewWordWrap.setToolTipText("If wrapping: Wrap at word boundries vs. Line Boundries");

        JPanel pnlS = new JPanel();
        JButton butnAddCrs = new JButton("Add CR's");
        pnlS.add(butnAddCrs);

        // Starts the toggles from the text area's own defaults, so the first click actually
        // changes the setting.
        _lineWrap = _tarea.getLineWrap();
        _wordWrap = _tarea.getWrapStyleWord();

        this.setJMenuBar(menuBar);
        this.getContentPane().add(toolBar, BorderLayout.NORTH);
        this.getContentPane().add(new JScrollPane(_tarea), BorderLayout.CENTER);
        this.getContentPane().add(pnlS, BorderLayout.SOUTH);

        // //////////////////////// action events follow //////////////////////
        butnAddCrs.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                addCRs();
            }
        });

        menuFileClose.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                doClose();
            }
        });

        menuEditAddCrs.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                addCRs();
            }
        });

        menuKeysEdit.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                doKeysEdit();
            }
        });

        menuViewLineWrap.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                _lineWrap = !_lineWrap;
                _tarea.setLineWrap(_lineWrap);
            }
        });

        menuViewWordWrap.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                _wordWrap = !_wordWrap;
                _tarea.setWrapStyleWord(_wordWrap);
            }
        });

    }

    private void doClose() {
        if (_exitOnClose) {
            // Ends the entire process with status 0, not just this window.
            System.exit(0);
        } else {
            this.dispose();
        }
    }

    public void doKeysEdit() {
        if (_guruKeys == null) {
            _guruKeys = new KeyValMap();
        }
        // A null result from the key editor leaves the current map untouched.
        KeyValMap kvm = GuruHelper.editKeys(this, _guru, _guruKeys, null, null);
        if (kvm != null) {
            _guruKeys = kvm;
        }
    }

    /**
     * Merges the comma-separated key list into the map, passing true where fixUpTheKeys passes
     * false.
     */
    public void setGuruKeys(String csvKeys) {
        if (_guruKeys == null) {
            _guruKeys = new KeyValMap();
        }
        GuruHelper.ensureHaveAllRequiredFields(_guruKeys, csvKeys, true);
    }

    public void setGuruKeys(String key, String val) {
        if (_guruKeys == null) {
            // A missing map is first created with the required keys; the given key is then put,
            // overwriting any value already there.
            fixUpTheKeys();
        }
        _guruKeys.put(key, val);
    }

    public void setGuruKeys(KeyValMap kvm) {
        // Replaces the current map outright, and a null argument results in a fresh map holding
        // only the required keys.
        _guruKeys = kvm;
        if (_guruKeys == null) {
            fixUpTheKeys();
        }
    }

    /**
     * Rebuilds the map from a copy of the entries with keys and values turned into strings; null
     * keys or values stay null, and earlier keys are discarded.
     */
    public void setGuruKeys(HashMap<?, ?> map) {
        if (map != null) {
            _guruKeys = new KeyValMap();
            Iterator<?> iter = map.keySet().iterator();
            while (iter.hasNext()) {
                Object key = iter.next();
                Object val = map.get(key);

                _guruKeys.put(key == null ? null : key.toString(), val == null ? null
                        : val.toString());
            }
        } else {
            fixUpTheKeys();
        }
    }

    /**
     * With createOnDemand false this can return null.
     */
    public KeyValMap getGuruKeys(boolean createOnDemand) {

        if (_guruKeys == null) {
            if (createOnDemand) {
                fixUpTheKeys();
            }
        }
        return _guruKeys;
    }

    private void fixUpTheKeys() {
        if (_guruKeys == null) {
            _guruKeys = new KeyValMap();
        }

        // Put in any 'required' Guru keys that aren't there yet
        String reqdKeys = "ri.sys.ObjClass,ri.sys.ObjFormat,ri.sys.OpSys=ALL,ri.sys.Name,ri.sys.Title,ri.sys.Version=0";
        GuruHelper.ensureHaveAllRequiredFields(_guruKeys, reqdKeys, false);

    }

    /**
     * A null array shows as empty text; other bytes are decoded with the platform default charset.
     */
    private void displayIt(byte[] ba) {
        String s;
        if (ba == null) {
            s = "";
        } else {
            s = new String(ba);
        }
        _tarea.setText(s);
    }

    /**
     * Replaces every '\r' with '\n' in place, so the length never changes. A CR-only text becomes
     * LF-separated lines, and "\r\n" becomes "\n\n". The caret then moves back to the start.
     */
    public void addCRs() {
        StringBuffer sb = new StringBuffer(_tarea.getText());
        int len = sb.length();
        for (int i = 0; i < len; i++) {
            char c = sb.charAt(i);
            if (c == '\r') {
                sb.setCharAt(i, '\n');
            }
        }
        _tarea.setText(sb.toString());
        setCursorPosition(0);
    }

    @Override
    protected void processWindowEvent(WindowEvent e) {
        // The superclass runs first so normal frame handling happens before doClose decides
        // between dispose and exit.
        super.processWindowEvent(e);
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            doClose();
        }
    }
}
