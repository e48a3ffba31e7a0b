package ri.core.display;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JViewport;

/**
 * A left-aligned FlowLayout that wraps its components at the width of the scroll pane
 * it is shown in (or a given size) and reports
 * the height of the wrapped rows as its preferred size (so it scrolls vertically).
 */
public class RiFlowLayout extends FlowLayout {

    private final Dimension _size;

    public RiFlowLayout(Dimension size) {
        super(FlowLayout.LEFT);
        _size = size;
    }

    @Override
    public Dimension preferredLayoutSize(Container target) {
        synchronized (target.getTreeLock()) {
            Insets in = target.getInsets();
            // wrap at the width of the scroll pane's view, else at the given size
            Container p = target.getParent();
            int maxWidth = (p instanceof JViewport && p.getWidth() > 0) ? p.getWidth() : _size.width;
            maxWidth = (maxWidth <= 0) ? Integer.MAX_VALUE : maxWidth - (in.left + in.right + 2 * getHgap());
            int rowWidth = 0, rowHeight = 0, width = 0, height = in.top + in.bottom + getVgap();
            for (int i = 0; i < target.getComponentCount(); i++) {
                Component c = target.getComponent(i);
                if (!c.isVisible()) {
                    continue;
                }
                Dimension d = c.getPreferredSize();
                if (rowWidth > 0 && rowWidth + getHgap() + d.width > maxWidth) {
                    width = Math.max(width, rowWidth);
                    height += rowHeight + getVgap();
                    rowWidth = 0;
                    rowHeight = 0;
                }
                rowWidth += (rowWidth > 0 ? getHgap() : 0) + d.width;
                rowHeight = Math.max(rowHeight, d.height);
            }
            width = Math.max(width, rowWidth);
            height += rowHeight + getVgap();
            return new Dimension(width + in.left + in.right + 2 * getHgap(), height);
        }
    }
}
