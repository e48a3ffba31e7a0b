/*
 * Renders menu entries with the default list look, then lets each RiString entry override the
 * text, font and color.
 */
package ri.core.panel;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import ri.core.util.RiString;

/**	Renders the MenuPromptDialog's entries: RiString entries with their text, indent, font and color. */
public class MenuPromptCellRenderer extends DefaultListCellRenderer
{
  public MenuPromptCellRenderer()
  {
  }

  public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean hasFocus)
  {
	super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);
	if (value instanceof RiString)
	{
		RiString r = (RiString)value;
		// Each indent level adds four spaces; an indent value of 2 gives eight leading spaces.
		setText("    ".repeat(r.getIndentVal()) + r.getString());
		r.setFontFor(this);
		// Skipped when selected so the selection colors stay visible.
		if (!isSelected)
			r.setColorFor(this);
	}
	return this;
  }
}
