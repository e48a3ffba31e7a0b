/*
 * Edits cells of the command table: column 0 gets a combo box of five command types and every
 * other column gets a text field. _usingType records which component was last handed out so that
 * getCellEditorValue reads from that one, which means getTableCellEditorComponent must be called
 * first.
 */
package ri.core.rlinda.editor;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

public class CellEditorRlinda extends AbstractCellEditor implements TableCellEditor
{
	private JTextField _textEditor = new JTextField();
	private JComboBox<String> _rlindaTypes = new JComboBox<String>(new String[] { "tuple", "rule", "find", "sort", "function" });
	private boolean _usingType = false;
	
	public CellEditorRlinda(TableModelRlinda tableModel)
	{
        _textEditor.setEditable(true);
	}

	@Override
	public Object getCellEditorValue()
	{
		if (_usingType)
			return _rlindaTypes.getSelectedItem();
		return _textEditor.getText();
		
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object val, boolean isSel, int row, int col)
	{
		if (col == 0)
		{
			_usingType = true;
			_rlindaTypes.setSelectedItem(val);
			return _rlindaTypes;
		}
		//else - not rule type column
		_usingType = false;
		_textEditor.setText( ((val==null) ? "" : val.toString()) );
		return _textEditor;
	}

}
