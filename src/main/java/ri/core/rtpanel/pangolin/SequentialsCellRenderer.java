package ri.core.rtpanel.pangolin;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Cell renderer of the statics table (PangoJTableStaticsPane): plain text cells.
 */
@SuppressWarnings("serial")
public class SequentialsCellRenderer extends DefaultTableCellRenderer
{
}
