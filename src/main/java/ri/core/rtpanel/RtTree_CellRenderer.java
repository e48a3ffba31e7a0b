/*
 * Renders tree nodes whose user objects may be RiString values. The text comes from the node's
 * user object, and a null object shows as an empty label. An RiString on an unselected row also
 * applies its own font and color, while a selected row keeps the renderer's standard selection
 * look.
 */
package ri.core.rtpanel;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import ri.core.util.RiString;

public class RtTree_CellRenderer extends DefaultTreeCellRenderer {


  public RtTree_CellRenderer() {
  }


  public Component getTreeCellRendererComponent(JTree tree,
                                                Object value,
                                                boolean isSelected,
                                                boolean expanded,
                                                boolean leaf,
                                                int row,
                                                boolean hasTheFocus) {

    Component co = super.getTreeCellRendererComponent(tree, value, isSelected, expanded, leaf, row, hasTheFocus);
    // Assumes every node is a DefaultMutableTreeNode; any other node type causes a
    // ClassCastException here.
    Object ob = ((DefaultMutableTreeNode)value).getUserObject();
    if (isSelected) {
      if (ob instanceof RiString) {
        RiString r = (RiString)ob;
        setText(r.getString());
      } else {
        setText((ob == null) ? "" : ob.toString());
      }
    } else {
      if (ob instanceof RiString) {
        RiString r = (RiString)ob;
        setText(r.getString());
        // Font and color are applied only when the row is not selected, so the highlight colors
        // set by the superclass stay readable.
        r.setFontFor(co);
        r.setColorFor(co);
      } else {
        setText((ob == null) ? "" : ob.toString());
      }
    }
    // The superclass configured this renderer itself, so returning this matches returning co.
    return this;
  }



}
