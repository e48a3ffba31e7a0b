/*
 * Renders list or combo box entries on top of the default renderer's look. RiString values show
 * their string in their own font and color; any other value shows its toString text, or nothing
 * for null.
 */
package ri.core.rtpanel;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import ri.core.util.RiString;

/**
 * List (and combobox) cell renderer that shows RiString entries with their text, font and color.
 */
public class RtList_CellRenderer extends DefaultListCellRenderer {


  public RtList_CellRenderer() {
  }


  public Component getListCellRendererComponent(JList<?> list,
                                                Object value,
                                                int index,
                                                boolean isSelected,
                                                boolean hasTheFocus) {

    // The default renderer sets the selection colors and border first, and the lines below then
    // replace only the text and, for unselected rows, the font and color.
    Component co = super.getListCellRendererComponent(list, value, index, isSelected, hasTheFocus);
    if (value instanceof RiString) {
      RiString r = (RiString)value;
      setText(r.getString());
      if (!isSelected) {
        r.setFontFor(co);
        r.setColorFor(co);
      }
    } else {
      setText((value == null) ? "" : value.toString());
    }
    return this;
  }



}
