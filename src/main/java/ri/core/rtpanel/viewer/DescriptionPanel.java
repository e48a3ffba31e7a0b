/*
 * Provides an editable text area for the description of the place holder currently chosen in a
 * WhiteboardLayoutEditor, with undo, redo, a popup menu and keyboard shortcuts. setFrom loads a
 * place holder's text, first handing any unsaved edits for the previous one to the editor's
 * doUpdate, and the Update button sends the current one the same way. A document listener raises
 * the modified flag and an UndoManager records each edit. The Editor action opens an
 * RiStringDialog on the selected text and puts its result in place of the selection.
 */
package ri.core.rtpanel.viewer;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.Document;
import javax.swing.undo.UndoManager;

import ri.core.util.RiStringDialog;

public class DescriptionPanel extends JPanel {
	
	private JTextArea _tarea;
	private WhiteboardLayoutEditor _parent;
	
	private JPopupMenu _popupmenu;
	private UndoManager _undoMgr;
	
	/**
	 * Set by every document change, including setText, and reset only at the end of setFrom.
	 */
	private boolean _modified = false;
	
	/**
	 * Null until the first setFrom, so an Update before then passes null to the editor.
	 */
	private PlaceHolder _currentPh = null;
	
	private RiStringDialog _riStringDialog;
	
	public DescriptionPanel(WhiteboardLayoutEditor parent) {
		
		_parent = parent;

		_tarea = new JTextArea();

		_popupmenu = new JPopupMenu();

		_undoMgr = new UndoManager();

		_riStringDialog = new RiStringDialog(this);

		_tarea.setColumns(20);

		JPanel pnlS = new JPanel();
		JButton butnUpdate = new JButton("Update");
		pnlS.add(butnUpdate);

		// Configures the string dialog once; doEdit reuses it for every edit.
		_riStringDialog.setTextFieldEditable(false);
		_riStringDialog.control().setShowButn_expandRiString(false);
		_riStringDialog.control().setShowButn_clearAll(false);

		setupPopupMenu();

		setupTextAreaListeners();


		setLayout(new BorderLayout());

		add(new JScrollPane(_tarea), BorderLayout.CENTER);
		add(pnlS, BorderLayout.SOUTH);


		// listeners for the rest of the gui

		butnUpdate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doUpdate();
				}
			});
		}

	
	private void setupPopupMenu() {

		final JMenuItem menuItemEdit = new JMenuItem("Editor");
		final JMenuItem menuItemUndo = new JMenuItem("Undo");
		final JMenuItem menuItemRedo = new JMenuItem("Redo");
		_popupmenu.add(menuItemEdit);
		_popupmenu.add(menuItemUndo);
		_popupmenu.add(menuItemRedo);

		// listeners for components within popup menu

		menuItemEdit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doEdit();
				}
			});

		menuItemUndo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doUndo();
				}
			});

		menuItemRedo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doRedo();
				}
			});


		// keyboard shortcuts

		KeyStroke ksEdit, ksUndo, ksRedo;
		// Mac systems use the Command (meta) key and others the Control key for the same three
		// shortcuts.
		String osname = System.getProperty("os.name").toLowerCase();
		if(osname.indexOf("mac") >= 0) {
			ksEdit = KeyStroke.getKeyStroke("meta E");
			ksUndo = KeyStroke.getKeyStroke("meta Z");
			ksRedo = KeyStroke.getKeyStroke("meta Y");
			}
		else {
			ksEdit = KeyStroke.getKeyStroke("control E");
			ksUndo = KeyStroke.getKeyStroke("control Z");
			ksRedo = KeyStroke.getKeyStroke("control Y");
			}

		menuItemEdit.setAccelerator(ksEdit);
		menuItemUndo.setAccelerator(ksUndo);
		menuItemRedo.setAccelerator(ksRedo);

		// Binding the same keys in the text area's input and action maps lets them act while the
		// area has focus, independent of the popup menu.
		_tarea.getInputMap().put(ksEdit, "Edit");
		_tarea.getInputMap().put(ksUndo, "Undo");
		_tarea.getInputMap().put(ksRedo, "Redo");

		_tarea.getActionMap().put("Edit", new AbstractAction("Edit") {
			public void actionPerformed(ActionEvent e) {
				doEdit();
				}
			});
		_tarea.getActionMap().put("Undo", new AbstractAction("Undo") {
			public void actionPerformed(ActionEvent e) {
				doUndo();
				}
			});
		_tarea.getActionMap().put("Redo", new AbstractAction("Redo") {
			public void actionPerformed(ActionEvent e) {
				doRedo();
				}
			});
		}
	
	
	private void setupTextAreaListeners() {
		_tarea.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// A double-click with any button opens the editor; a single right-click shows the
				// popup menu at the pointer.
				if(e.getClickCount() == 2)
					doEdit();
				else if(e.getButton() == MouseEvent.BUTTON3)
					_popupmenu.show(e.getComponent(), e.getX(), e.getY());
				}
			});

		Document document = _tarea.getDocument();

		document.addDocumentListener(new DocumentListener() {
			public void removeUpdate(DocumentEvent e) { _modified = true; }
			public void insertUpdate(DocumentEvent e) { _modified = true; }
			public void changedUpdate(DocumentEvent arg0) { _modified = true; }
			});

		document.addUndoableEditListener(new UndoableEditListener() {
			public void undoableEditHappened(UndoableEditEvent e) {
				// Every document edit goes to the undo manager, which doUndo and doRedo step
				// through.
				_undoMgr.addEdit(e.getEdit());
				}
			});
		}
	
	public void doUndo() {
		// Any exception from the undo manager is swallowed without a message.
		try {
			if(_undoMgr.canUndo()) {
				_undoMgr.undo();
				}
			}
		catch(Exception e) {	}
		}

	public void doRedo() {
		try {
			if(_undoMgr.canRedo()) {
				_undoMgr.redo();
				}
			}
		catch(Exception e) {	}
		}





	//----------------------------------------
	// public api
	
	public String getText() {
		return _tarea.getText();
		}
	
	public void clear() {
		_tarea.setText("");
		}
	
	public void doUpdate() {
		_parent.doUpdate(_currentPh);
		}
	
	public void setFrom(PlaceHolder ph) {

		// push pending edits to the prior place holder before the text
		// area is overwritten
		if(_modified) {
			_parent.doUpdate(_currentPh);
			}

		_tarea.setText(ph.getFullDescription(false));
		// Discarding after setText stops undo from reverting to the previous place holder's text,
		// and resetting the flag last clears the change mark that setText itself raised.
		_undoMgr.discardAllEdits();
		_currentPh = ph;
		_modified = false;
		}
	
	private void doEdit() {
		{
			RiriEditDialog.doesThisLineHave("frameratio", _tarea.getText().toLowerCase(), _tarea.getCaretPosition() - 1);

			RiriEditDialog.isCursorOnAnRiString(_tarea);
		}

		// The selected text is null when nothing is selected, and the dialog receives it
		// unchanged.
		String selText = _tarea.getSelectedText();

		_riStringDialog.setText(selText);
		_riStringDialog.setVisible(true);
		// On cancel the text area is left untouched; otherwise the returned string replaces the
		// selection, or is inserted at the caret when nothing is selected.
		if(_riStringDialog.isCancelled()) return;

		String newRiString = _riStringDialog.getText();
		if(newRiString != null) {
			_tarea.replaceSelection(newRiString);

			}

		}

}
