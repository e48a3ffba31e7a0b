package ri.core.display;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import javax.swing.SwingUtilities;

/**
 * Added (as mouse and mouse-motion listener) to components: dragging with the left button
 * moves the component within its parent. The optional component is repainted after each move
 * (e.g. a panel that draws lines between the components); verticalOnly keeps x unchanged.
 */
public class DragMouseListener extends MouseAdapter {

    private final Component _repaintComponent;
    private final boolean _verticalOnly;
    private Point _pressPoint = null;

    public DragMouseListener() {
        this(null, false);
    }

    public DragMouseListener(Component repaintComponent) {
        this(repaintComponent, false);
    }

    public DragMouseListener(Component repaintComponent, boolean verticalOnly) {
        _repaintComponent = repaintComponent;
        _verticalOnly = verticalOnly;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        _pressPoint = SwingUtilities.isLeftMouseButton(e) ? e.getPoint() : null;
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        _pressPoint = null;
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (_pressPoint == null) {
            return;
        }
        Component co = e.getComponent();
        Point loc = co.getLocation();
        int x = _verticalOnly ? loc.x : Math.max(0, loc.x + e.getX() - _pressPoint.x);
        int y = Math.max(0, loc.y + e.getY() - _pressPoint.y);
        co.setLocation(x, y);
        if (_repaintComponent != null) {
            _repaintComponent.repaint();
        } else if (co.getParent() != null) {
            co.getParent().repaint();
        }
    }
}
