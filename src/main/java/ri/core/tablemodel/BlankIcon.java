package ri.core.tablemodel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/** An empty icon, the size of a BevelArrowIcon (keeps unsorted header text aligned). */
public class BlankIcon implements Icon {
	private static final int SIZE = 11;

	public BlankIcon() {
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		Color save = g.getColor();
		g.setColor(c.getBackground());
		g.fillRect(x, y, SIZE, SIZE);
		g.setColor(save);
	}

	public int getIconWidth() { return SIZE; }

	public int getIconHeight() { return SIZE; }
}
