package ri.core.rtpanel.datatable;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

// Renders the top left corner of the DataTable: the names of the X1Top rows,
//  right-aligned so that each one labels its row of the top table.
//  The font is the one set on the renderer (not the list's).
public class TopLeftListCellRenderer extends JLabel implements ListCellRenderer<Object> {

  public TopLeftListCellRenderer() {
    setOpaque(true);
    setHorizontalAlignment(RIGHT);
    setBorder(BorderFactory.createEmptyBorder(0,2,0,4));
  }

  public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                boolean isSelected, boolean cellHasFocus) {
    setText(value == null ? "" : value.toString());
    setBackground(UIManager.getColor("TableHeader.background"));
    setForeground(UIManager.getColor("TableHeader.foreground"));
    return this;
  }
}
