/*
 * A JTextArea that records each document edit in an UndoManager and a modified flag, and offers
 * copy, paste, undo, redo and table rename through a right-click popup and key bindings. Each
 * operation keeps the text and the parent's table view in step: if the table is showing, its
 * content is first written into the text, and after a paste, undo, redo or rename the table is
 * rebuilt from the text where needed. Key strokes are mapped to action names in the input map, and
 * setupDocumentListeners binds those same names in the action map, so the strings must match.
 */
package ri.core.rlinda.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.Document;
import javax.swing.undo.UndoManager;

import ri.core.panel.Emit;
import ri.core.rlinda.RlindaSet;
import ri.core.util.ClipboardUtil;

/**
 * overridden TextArea which supports copy/paste/undo/redo for Rlinda panels
 * 
 */
public class TextAreaRlinda extends JTextArea {
	/**
	 * Owning panel, asked which view is selected and used to move content between this text area
	 * and the table.
	 */
	private RlindaEditPanels _parent;
	private UndoManager _undoMgr = new UndoManager();
	/**
	 * Set by any insert, remove or attribute change in the document; nothing here resets it.
	 */
	private boolean _modified = false;
	private JPopupMenu _popupMenu = new JPopupMenu("Menu");

	public TextAreaRlinda(RlindaEditPanels parent) {        
		_parent = parent;
		setupPopupMenu();
		setupDocumentListeners();				
		
		// Lower-cased so that an OS name such as "Mac OS X" matches "mac" and gets Meta instead of
		// Control for undo and redo.
		String osname = System.getProperty("os.name").toLowerCase();

        // Meta C and Meta V are bound on every platform; "CopySpc" and "PasteSpc" must match the
        // action map entries in setupDocumentListeners.
        getInputMap().put(KeyStroke.getKeyStroke("meta C"), "CopySpc");
		getInputMap().put(KeyStroke.getKeyStroke("meta V"), "PasteSpc");
		if (osname.indexOf("mac") >= 0) {
			getInputMap().put(KeyStroke.getKeyStroke("meta Z"), "Undo");
			getInputMap().put(KeyStroke.getKeyStroke("meta Y"), "Redo");
		} else {
			getInputMap().put(KeyStroke.getKeyStroke("control Z"), "Undo");
			getInputMap().put(KeyStroke.getKeyStroke("control Y"), "Redo");
		}		
		
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Only BUTTON3 opens the popup, which is placed at the click point relative to the
				// clicked component.
				if (e.getButton() == MouseEvent.BUTTON3) {
					_popupMenu.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});
		
	}

	private void setupPopupMenu() {
		add(_popupMenu);
		JMenuItem menuCopy = new JMenuItem("Copy");
		JMenuItem menuPaste = new JMenuItem("Paste");
		JMenuItem menuUndo = new JMenuItem("Undo");
		JMenuItem menuRedo = new JMenuItem("Redo");
		JMenuItem menuTableRename = new JMenuItem("Database table rename");
		
		// These accelerators use Control on every platform, unlike the Meta undo and redo bindings
		// set up for macOS in the constructor.
		menuCopy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_DOWN_MASK));
		menuPaste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_DOWN_MASK));
		menuUndo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, KeyEvent.CTRL_DOWN_MASK));
		menuRedo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, KeyEvent.CTRL_DOWN_MASK));

		menuCopy.setToolTipText("Copy selected entries to the clipboard");
		menuPaste.setToolTipText("Paste in from the clipboard");
		menuUndo.setToolTipText("Undo the last action");
		menuRedo.setToolTipText("Redo the last action");
		menuTableRename.setToolTipText("Rename the current table");
		
		_popupMenu.add(menuCopy);
		_popupMenu.add(menuPaste);
		_popupMenu.add(menuUndo);
		_popupMenu.add(menuRedo);
		_popupMenu.add(menuTableRename);
		
		menuCopy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doCopy();
			}
		});

		menuPaste.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doPaste();
			}
		});

		menuUndo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doUndo();
			}
		});

		menuRedo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doRedo();
			}
		});
			
		menuTableRename.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// With a null default the dialog opens with an empty input field.
				String defaultTablename = null;
				promptRlindaTupleTablename(defaultTablename);
			}
		});
			
	}
	
	private void setupDocumentListeners() {		
		Document document = getDocument();
		
		document.addDocumentListener(new DocumentListener() {
			public void removeUpdate(DocumentEvent e) {
				_modified = true;
			}
			
			public void insertUpdate(DocumentEvent e) {
				_modified = true;
			}
			
			public void changedUpdate(DocumentEvent e) {
				_modified = true;
			}
		});

		// Edits made by replaceRange and setText in this class also reach the manager, so a paste
		// or rename can be undone.
		document.addUndoableEditListener(new UndoableEditListener() {
			public void undoableEditHappened(UndoableEditEvent e) {
				_undoMgr.addEdit(e.getEdit());
			}
		});
		
		getActionMap().put("Undo", new AbstractAction("Undo") {
			public void actionPerformed(ActionEvent e) {
				doUndo();
			}
		});
		
		getActionMap().put("Redo", new AbstractAction("Redo") {
			public void actionPerformed(ActionEvent e) {
				doRedo();
			}
		});
		
		getActionMap().put("PasteSpc", new AbstractAction("PasteSpc") {
			public void actionPerformed(ActionEvent e) {
				doPaste();
			}
		});
		getActionMap().put("CopySpc", new AbstractAction("CopySpc") {
			public void actionPerformed(ActionEvent e) {
				doCopy();
			}
		});
	}
	

	/**
	 * copy text to the clipboard
	 */
	public void doCopy() {
		// Refreshing the text from the table first makes the copy include edits made in the table
		// view.
		if (_parent.isTableSelected()) _parent.setTextAreaFromTable();

		String s = getSelectedText();
		// With no selection, the whole text is copied.
		if (s == null || s.length() == 0) s = getText();
        ClipboardUtil.putToClipboard(s);		
	}

	/**
	 * paste from clipboard
	 */
	public void doPaste() {
		String s = ClipboardUtil.getClipboardAsString(null);
		// remove possible leading BOM char
		if (s != null && s.startsWith("\ufeff")) s = s.substring(1);
		// if table is selected, move content to text area
		if (_parent.isTableSelected()) _parent.setTextAreaFromTable();

		// A null clipboard value changes nothing; otherwise the selection is replaced, or the text
		// is inserted at the caret when start equals end, and the table is rebuilt from the
		// result.
		if (s != null) {
			//  replace text, if any selected
			replaceRange(s, getSelectionStart(), getSelectionEnd());
		    //  move content to table
		    _parent.setTableFromTextArea();
		}		
	}
	
	/**
	 * user wants to undo last action
	 */
	public void doUndo() {
		if (_undoMgr == null) return;
		try {
			if (_undoMgr.canUndo()) {
				// Undo changes only the text, so the table is rebuilt from it right after.
				_undoMgr.undo();
				_parent.setTableFromTextArea();
			} else {
				Emit.out("Nothing to undo");
			}
		} catch (Exception e) {
			// Failures such as a CannotUndoException are reported through Emit.out instead of
			// being thrown to the caller.
			Emit.out("Unable to perform undo because: " + e);
		}
	}

	/**
	 * user wants to redo last action
	 */
	public void doRedo() {
		if (_undoMgr == null) return;
		try {
			if (_undoMgr.canRedo()) {
				_undoMgr.redo();
				_parent.setTableFromTextArea();
			} else {
				Emit.out("Nothing to re-do");
			}
		} catch (Exception e) {
			Emit.out("Unable to perform re-do because: " + e);
		}
	}
	
	/**
	 * prompt for a new table name and rename the table entries to it
	 * 
	 * @param defaultTablename starting point for tablename
	 */
	public String promptRlindaTupleTablename(String defaultTablename) {
		String newTableName; 
		if (defaultTablename == null) {
			// Cancelling the dialog yields null, which renameRlindaTupleTablename treats as doing
			// nothing.
			newTableName = javax.swing.JOptionPane.showInputDialog(this, "Enter new table name:");
		} else {
			newTableName = javax.swing.JOptionPane.showInputDialog(this, "Enter new table name:", defaultTablename);
		}
		return renameRlindaTupleTablename(newTableName);
	}	
	
	/**
	 * renames the table entries in the text.
	 * mods the textArea
	 * 
	 * @param newTableName new table name, without enclosing chars
	 */
	public String renameRlindaTupleTablename(String newTableName) {
		// A null or blank name returns null and leaves the text and the table unchanged.
		if (newTableName == null || newTableName.trim().length() == 0) return null;
		
		boolean showingTable = _parent.isTableSelected();
		// The text is refreshed from the table before rewriting, so edits made in the table view
		// are not lost.
		if (showingTable) _parent.setTextAreaFromTable();
		
		// build the new text using the new table name
		String newText = RlindaSet.renameTableEntriesTo(newTableName, getText());
		
		// replace the text with the new text
		if (newText != null) {
			// If renameTableEntriesTo returns null the text stays as it was, but the new name is
			// still returned.
			setText(newText);
			// The table is rebuilt only if it was the view showing when the rename began.
			if (showingTable) _parent.setTableFromTextArea();
		}
		return newTableName;
	}
	
}
