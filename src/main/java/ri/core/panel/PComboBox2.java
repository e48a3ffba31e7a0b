/*
 * Editable combo box backed by a PComboBox2_Model. Its text is read from the editor, and it is set
 * by putting the string at the front of the model's list and selecting it.
 */
package ri.core.panel;

import javax.swing.ComboBoxEditor;
import javax.swing.JComboBox;

public class PComboBox2
	extends JComboBox
{

//=================
// Public Methods
//=================

	public PComboBox2 (PComboBox2_Model model)
	{
		super (model);
		init ();
	}

	public PComboBox2 (Class<?> clazz, String name, int maxEntries, String [] presets)
	{
		super (new PComboBox2_Model (clazz, name, maxEntries, presets));
		init ();
	}

	public PComboBox2 (Class<?> clazz, String name, int maxEntries, String csvPresets)
	{
		super (new PComboBox2_Model (clazz, name, maxEntries, csvPresets));
		init ();
	}

	private void init ()
	{
		setEditable (true);
		// Selecting index 0 goes through the model's setSelectedItem, so the first entry also
		// becomes the stored selection.
		if (getItemCount () > 0)
			setSelectedIndex (0);
	}

	public String getText ()
	{
		ComboBoxEditor ed = getEditor ();
		Object ob = ed.getItem ();

		// Reads the editor, so text that was typed but not yet committed to the list is returned
		// too; an empty editor gives an empty string.
		return ob == null ? "" : ob.toString ();
	}

	public void setText (String s)
	{
		setFirstItem (s);
	}


//-----------------
// Additional Methods
//-----------------

	public void setFirstItem (String s)
	{
		// A null becomes the empty string, which the model's addItem ignores.
		if (s == null) s = "";
		PComboBox2_Model model = (PComboBox2_Model) getModel ();

		model.addItem (s, true, true);		// insert a copy
		model.setSelectedItem (s);
	}

} // end of class PComboBox2
