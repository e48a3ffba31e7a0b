package ri.util;

import javax.swing.JComboBox;

/**
Combo box (editable), with model.
**/
public class PComboBox2 extends JComboBox {


  /**
  * 1-arg constructor, for use with preconstructed model object.
  * @param model
  */
  public PComboBox2 (PComboBox2_Model model) {
    super (model);
    init();
  }


  /**
  * 4-arg constructor, constructs required model.
  * @param clazz
  * @param name
  * @param maxEntries
  * @param presets
  */
  public PComboBox2(Class clazz, String name, int maxEntries, String[] presets) {
    super(new PComboBox2_Model(clazz, name, maxEntries, presets));
    init();
  }


  /**
  * 4-arg constructor, constructs required model.
  * @param clazz
  * @param name
  * @param maxEntries
  * @param csvPresets
  */
  public PComboBox2 (Class clazz, String name, int maxEntries, String csvPresets) {
    super(new PComboBox2_Model(clazz, name, maxEntries, csvPresets));
    init();
  }


  private void init() {
    // Editable so a name not among the presets can be typed.
    setEditable(true);
    // The first preset, if any, starts out selected.
    if (getItemCount() > 0) {
      setSelectedIndex(0);
    }
  }


  /**
  * Get the currently selected text.
  * @return The text in the editable dialog, or selected item.
  */
  public String getText() {
    Object ob = getSelectedItem();
    // With nothing selected this gives "" rather than null.
    return (ob==null? "": ob.toString());
  }


  /**
  * Set the text field by adding or inserting at top.
  */
  public void setText(String s) {
    setFirstItem(s);
  }


  /**
  * Set the text field, sort of, by adding or inserting at top.
  */
  public void setFirstItem(String s) {
    if (s==null) {
      // Null is turned into "" before it reaches the model, so a value is always added and
      // selected.
      s = "";
    }
    PComboBox2_Model model = (PComboBox2_Model)getModel();
    model.addItem(s, true, true);
    model.setSelectedItem(s);
  }


}
