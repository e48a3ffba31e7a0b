package ri.core.rlinda.editor;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Renders an entry of the query action (undo) history: its place in the list, the action,
 * and the number of result rows it saved.
 */
public class QueryActionCellRenderer extends DefaultListCellRenderer
{
   public Component getListCellRendererComponent( JList<?> list, Object value, int index, boolean isSelected, boolean hasFocus )
   {
      super.getListCellRendererComponent( list, value, index, isSelected, hasFocus );
      if ( value instanceof QueryActionSet )
      {
         QueryActionSet entry = (QueryActionSet)value;
         int rowCnt = ( entry.resultData() == null ) ? 0 : entry.resultData().size();
         String what = ( entry.action() == null ) ? "query" : entry.action().buttonText();
         setText( ( index + 1 ) + ": " + what + "  (" + rowCnt + " rows)" );
      }
      return this;
   }
}
