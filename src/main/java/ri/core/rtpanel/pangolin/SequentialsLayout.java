/*
 * Stacks a container's visible children vertically at their preferred sizes, GAP pixels apart and
 * GAP in from the insets. The order comes from each child's current y, so a child moved vertically
 * takes a new slot on the next layout. Minimum size equals preferred size, and both sizing and
 * layout run under the AWT tree lock.
 */
package ri.core.rtpanel.pangolin;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Layout of PanelSequentials: the changer buttons one below the other, at their
 * preferred sizes, ordered top to bottom by their current y location (so a
 * vertical drag moves a button within the sequence).
 */
public class SequentialsLayout implements LayoutManager
{
    private static final int GAP = 4;

    /**
     * Does nothing, because the layout reads the children straight from the container each time.
     */
    public void addLayoutComponent(String name, Component comp)
    {
    }

    public void removeLayoutComponent(Component comp)
    {
    }

    public Dimension preferredLayoutSize(Container target)
    {
        synchronized (target.getTreeLock())
        {
            Insets insets = target.getInsets();
            int wd = 0;
            int ht = GAP;
            for (Component co : target.getComponents())
            {
                if (!co.isVisible()) continue;
                Dimension d = co.getPreferredSize();
                wd = Math.max(wd, d.width);
                ht += d.height + GAP;
            }
            // Example with no insets and children of 50x20 and 80x30: width 4+80+4 = 88, height
            // 4+(20+4)+(30+4) = 62.
            return new Dimension(insets.left + GAP + wd + GAP + insets.right, insets.top + ht + insets.bottom);
        }
    }

    public Dimension minimumLayoutSize(Container target)
    {
        return preferredLayoutSize(target);
    }

    public void layoutContainer(Container target)
    {
        synchronized (target.getTreeLock())
        {
            Insets insets = target.getInsets();
            ArrayList<Component> list = new ArrayList<Component>();
            for (Component co : target.getComponents())
            {
                if (co.isVisible()) list.add(co);
            }
            // Collections.sort is stable, so children with equal y keep their order in the
            // container.
            Collections.sort(list, new Comparator<Component>()
            {
                public int compare(Component a, Component b)
                {
                    return Integer.compare(a.getY(), b.getY());
                }
            });
            int y = insets.top + GAP;
            for (Component co : list)
            {
                Dimension d = co.getPreferredSize();
                // Every child gets the same left edge; only y advances.
                co.setBounds(insets.left + GAP, y, d.width, d.height);
                y += d.height + GAP;
            }
        }
    }
}
