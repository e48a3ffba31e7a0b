/*
 * JTextArea with a Cut/Copy/Paste/Select All popup menu, which is built only when setupContextMenu
 * is called. Repeated calls return early, so the menu and its mouse listener are added once.
 */
package ri.core.rtpanel.models;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;

/**
 * Text area with a Cut/Copy/Paste/Select All context menu.
 */
public class RtTextArea extends JTextArea {

	private JPopupMenu _popupMenu = null;

	public void setupContextMenu() {
		if (_popupMenu != null) {
			return;
		}
		_popupMenu = new JPopupMenu();
		JMenuItem item;
		item = new JMenuItem("Cut");
		item.addActionListener(e -> cut());
		_popupMenu.add(item);
		item = new JMenuItem("Copy");
		item.addActionListener(e -> copy());
		_popupMenu.add(item);
		item = new JMenuItem("Paste");
		item.addActionListener(e -> paste());
		_popupMenu.add(item);
		item = new JMenuItem("Select All");
		item.addActionListener(e -> selectAll());
		_popupMenu.add(item);

		addMouseListener(new MouseAdapter() {
			// Both press and release are checked because platforms differ on which of the two is
			// the popup trigger.
			public void mousePressed(MouseEvent e) { maybeShow(e); }
			public void mouseReleased(MouseEvent e) { maybeShow(e); }
		});
	}

	/**
	 * This is only reached from the listener added after the menu exists, so _popupMenu is not
	 * null here.
	 */
	private void maybeShow(MouseEvent e) {
		if (e.isPopupTrigger()) {
			_popupMenu.show(e.getComponent(), e.getX(), e.getY());
		}
	}
}
