/*
 * Draws a button's text as an icon: the text is split into lines at newlines, each line is
 * centered within the widest line's width, and a 2-pixel margin surrounds it all. Sizes use the
 * font of _sizer, a plain JButton until the first paint replaces it with the component being
 * painted, so the reported size can change after that paint.
 */
package ri.core.rtpanel.models;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * Icon that draws the (possibly multi-line) text of a button, in the button's font and color.
 * Lines are separated by newlines.
 */
public class ButtonIcon implements Icon {

	private static final int MARGIN = 2;
	private String[] _lines = new String[0];
	private Component _sizer = new JButton();	// font metrics until painted on a real button

	public void setText(String text) {
		// split drops trailing empty strings, so "A\n" is one line. Null text gives no lines and a
		// 4 by 4 icon.
		_lines = (text == null) ? new String[0] : text.split("\n");
	}

	public int getIconWidth() {
		FontMetrics fm = _sizer.getFontMetrics(_sizer.getFont());
		int wd = 0;
		for (String s : _lines) {
			wd = Math.max(wd, fm.stringWidth(s));
		}
		return wd + 2 * MARGIN;
	}

	public int getIconHeight() {
		FontMetrics fm = _sizer.getFontMetrics(_sizer.getFont());
		return _lines.length * fm.getHeight() + 2 * MARGIN;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		_sizer = c;
		// The drawing settings go on a copy of the Graphics, which is disposed at the end, so the
		// caller's font, color and hints are untouched.
		Graphics2D g2 = (Graphics2D)g.create();
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setFont(c.getFont());
		// A disabled component is drawn with a brighter shade of its foreground.
		g2.setColor(c.isEnabled() ? c.getForeground() : c.getForeground().brighter());
		FontMetrics fm = g2.getFontMetrics();
		int wd = getIconWidth() - 2 * MARGIN;
		int ypos = y + MARGIN + fm.getAscent();
		for (String s : _lines) {
			// A 40-pixel line in a 100-pixel width starts 30 pixels past the left margin.
			g2.drawString(s, x + MARGIN + (wd - fm.stringWidth(s)) / 2, ypos);
			ypos += fm.getHeight();
		}
		g2.dispose();
	}
}
