/*
 * Paints an 11-pixel triangle outline that points down or up. Two edges take one bevel color and
 * the third takes the other, so the arrow looks raised or sunken. Colors come from the
 * look-and-feel, with white and gray as fallbacks.
 */
package ri.core.tablemodel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.UIManager;

/** A small bevelled triangle for sorted table headers; direction 0 = up, 1 = down. */
public class BevelArrowIcon implements Icon {
	public static final int UP = 0;
	public static final int DOWN = 1;
	private static final int SIZE = 11;

	private int _direction;
	private Color _edge1;
	private Color _edge2;

	public BevelArrowIcon(int direction, boolean isRaisedView, boolean isPressedView) {
		_direction = direction;
		Color light = UIManager.getColor("controlLtHighlight");
		Color dark = UIManager.getColor("controlShadow");
		if (light == null) { light = Color.white; }
		if (dark == null) { dark = Color.gray; }
		// a pressed (or sunken) look swaps the light and dark edges
		boolean raised = isRaisedView != isPressedView;
		_edge1 = raised ? light : dark;
		_edge2 = raised ? dark : light;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		Color save = g.getColor();
		// With SIZE 11, mid is 5, so the apex sits at x+5.
		int mid = SIZE / 2;
		// Any direction other than DOWN is drawn pointing up. Pointing down, the top edge and left
		// slant use edge1 and the right slant uses edge2.
		if (_direction == DOWN) {
			g.setColor(_edge1);
			g.drawLine(x, y, x + SIZE - 1, y);
			g.drawLine(x, y, x + mid, y + SIZE - 1);
			g.setColor(_edge2);
			g.drawLine(x + SIZE - 1, y, x + mid, y + SIZE - 1);
		} else {
			g.setColor(_edge1);
			g.drawLine(x + mid, y, x, y + SIZE - 1);
			g.setColor(_edge2);
			g.drawLine(x, y + SIZE - 1, x + SIZE - 1, y + SIZE - 1);
			g.drawLine(x + mid, y, x + SIZE - 1, y + SIZE - 1);
		}
		// Restores the caller's color so the header painting that follows is not affected.
		g.setColor(save);
	}

	public int getIconWidth() { return SIZE; }

	public int getIconHeight() { return SIZE; }
}
