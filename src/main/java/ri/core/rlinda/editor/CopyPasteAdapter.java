/*
 * Copies selected table rows to the system clipboard as tab-separated lines and pastes clipboard
 * text back into the table model cell by cell. The constructor binds Copy and Paste keystrokes on
 * the table, using the meta key on macOS and control elsewhere. actionPerformed routes those
 * commands to doCopy or doPaste.
 */
package ri.core.rlinda.editor;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;

public class CopyPasteAdapter implements ActionListener
{
	private JTable _jtable;
	private TableModelRlinda _tableModel;
	private Clipboard _clipboard;
	
	public CopyPasteAdapter(JTable jtable, TableModelRlinda tableModel)
	{
		_jtable = jtable;
		_tableModel = tableModel;
		_clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

		String osname = System.getProperty("os.name");
		osname = osname.toLowerCase();
		KeyStroke ksCopy;
		KeyStroke ksPaste;
		if (osname.indexOf("mac") >= 0)
		{
			ksCopy  = KeyStroke.getKeyStroke("meta C");
			ksPaste = KeyStroke.getKeyStroke("meta V");
		} else
		{
			ksCopy  = KeyStroke.getKeyStroke("control C");
			ksPaste = KeyStroke.getKeyStroke("control V");
		}
		_jtable.registerKeyboardAction(this, "Copy",  ksCopy,  JComponent.WHEN_FOCUSED);
		_jtable.registerKeyboardAction(this, "Paste", ksPaste, JComponent.WHEN_FOCUSED);
		
		JPopupMenu popUpMenu = new JPopupMenu();
		_jtable.add(popUpMenu);

		JMenuItem menuItem = new JMenuItem("Copy");
		menuItem.setAccelerator(ksCopy);
		menuItem.addActionListener( new ActionListener()
                                    { public void actionPerformed(ActionEvent e) { doCopy(); } } );
		
		menuItem = new JMenuItem("Paste");
		menuItem.setAccelerator(ksPaste);
		menuItem.addActionListener( new ActionListener()
        { public void actionPerformed(ActionEvent e) { doPaste(); } } );
		
	}
	
	public void actionPerformed(ActionEvent e)
	{
		String actionCommand = e.getActionCommand();
		// These command strings match the names given to registerKeyboardAction.
		if (actionCommand.equals("Copy"))
			doCopy();
		else if (actionCommand.equals("Paste"))
			doPaste();
	}
	
	@SuppressWarnings("unused")
	private void OLD_doCopy()
	{
		StringBuilder sb = new StringBuilder();
		int[] selRows = _jtable.getSelectedRows();
		int[] selCols = _jtable.getSelectedColumns();
		for (int i = 0; i < selRows.length; i++)
		{
			int colCnt = selCols.length;
			for (int j = 0; j < colCnt; j++)
			{
				Object entry = _jtable.getValueAt(selRows[i], selCols[j]);
				if (entry != null)
					sb.append(entry);
				if (j < colCnt - 1)
					sb.append("\t");
			}
			sb.append("\n");
		}
		//
		StringSelection selection = new StringSelection(sb.toString());
		_clipboard.setContents(selection, selection);
	}
	
	private void doCopy()
	{
		// Every column of each selected row is copied, whether or not that column is selected.
		// Cells are separated by tabs, each row ends in a newline (the last row too), and null
		// cells become empty text.
		StringBuilder sb = new StringBuilder();
		int[] selRows = _jtable.getSelectedRows();
		int colCnt = _tableModel.getColumnCount();
		for (int i = 0; i < selRows.length; i++)
		{
			for (int j = 0; j < colCnt; j++)
			{
				Object entry = _jtable.getValueAt(selRows[i], j);
				if (entry != null)
					sb.append(entry);
				if (j < colCnt - 1)
					sb.append("\t");
			}
			sb.append("\n");
		}
		//
		StringSelection selection = new StringSelection(sb.toString());
		_clipboard.setContents(selection, selection);
	}

	private void doPaste()
	{
		String pasteString = null;
		try {
			// Any failure reading the clipboard, including contents that are not text, is printed
			// and leaves pasteString null.
			pasteString = (String) _clipboard.getContents(this).getTransferData(DataFlavor.stringFlavor);
		} catch (Exception e)
		{
			System.out.println("Error in JTable paste: " + e);
			e.printStackTrace();
		}
		// A null result ends the paste, and a leading byte order mark is then dropped so it does
		// not land in the first cell.
		if (pasteString == null)
			return;
		//
		if (pasteString.startsWith("\uFEFF"))
			pasteString = pasteString.substring(1);
		//
		int startRow = _jtable.getSelectedRow();
		// With no selection, pasting starts at row 0, column 0.
		if (startRow < 0)
			startRow = 0;
		int startCol = _jtable.getSelectedColumn();
		if (startCol < 0)
			startCol = 0;
		//
		int row = startRow;
		int col = startCol;
		// StringTokenizer skips empty lines, while split with -1 keeps empty trailing cells, so
		// "a\t" fills two cells, "a" and "".
		StringTokenizer rowTokenizer = new StringTokenizer(pasteString, "\n");
		while (rowTokenizer.hasMoreTokens())
		{
			String rowString = rowTokenizer.nextToken();
			String[] colValues = rowString.split("\t", -1);
			col = startCol;
			// Pasting "a\tb\nc\td" with cell (2,1) selected writes a to (2,1), b to (2,2), c to
			// (3,1) and d to (3,2).
			for (int k = 0; k < colValues.length; k++)
			{
				String value = colValues[k];
				_tableModel.setValueAt(value, row, col, true);
				col++;
			}
			row++;
		}
	}

}
