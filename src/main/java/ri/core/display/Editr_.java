/*
 * Abstract base for component editors that all share one static modal EditrDialog, created by the
 * first constructor call. setupEditor loads the subclass's AWT component, with this editor as
 * owner, into that dialog, packs it, and places it at the screen centre or at the requested point
 * clamped to the screen. invokeEditor then shows the dialog and blocks until it is hidden. Because
 * the dialog is shared, checkCancelled reports the outcome of the most recent showing, whichever
 * editor used it.
 */
package ri.core.display;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.IOException;

import javax.swing.JDialog;

import ri.core.cff.CffWriter;

public abstract class Editr_ implements RiComponentEditor {
    /**
     * The screen size is read once when the class loads, and centring and clamping both use it.
     */
    private static Dimension scrnsize = Toolkit.getDefaultToolkit().getScreenSize();
    private static EditrDialog dialog = null;

    public Editr_() {
        if (dialog == null) {
            dialog = new EditrDialog();
        }
    }

    @Override
    abstract public java.awt.Component getAwtComponent();

    @Override
    abstract public RiComponentEditor getCopy();

    @Override
    abstract public RiGetSetValue getValueHolder();

    @Override
    abstract public void writeSelf(CffWriter dout) throws IOException;

    @Override
    public void invokeEditor(String title, Point loc) {
        setupEditor(title, loc);
        // Returns only after OK or Cancel hides the modal dialog.
        dialog.setVisible(true); // modal
    }

    @Override
    public void setupEditor(String title, Point loc) {
        dialog.setTitle(title);
        dialog.setEditr(getAwtComponent());
        dialog.setOwner(this);
        // Packing before placement makes centring and clamping use the dialog's real size.
        dialog.pack();
        if (loc == null) {
            loc = centerIt(dialog);
        } else {
            loc = checkLocation(dialog, loc);
        }
        dialog.setLocation(loc);
    }

    @Override
    public void setVisible(boolean b) {
        dialog.setVisible(b);
    }

    private Point centerIt(JDialog d) {
        Dimension dsize = d.getSize();
        return new Point((scrnsize.width - dsize.width) / 2, (scrnsize.height - dsize.height) / 2);
    }

    @Override
    public void setInitialValue(String s) {
    }

    @Override
    public boolean checkCancelled() {
        return dialog.checkCancelled();
    }

    private Point checkLocation(JDialog d, Point pos) {
        Dimension dsize = d.getSize();
        // Adjusts the caller's Point in place. On a 1024-wide screen with a 300-wide dialog, x=900
        // becomes 724, and a negative x becomes 0; y is clamped the same way.
        if ((pos.x + dsize.width) > scrnsize.width) {
            pos.x = scrnsize.width - dsize.width;
        } else if (pos.x < 0) {
            pos.x = 0;
        }
        if ((pos.y + dsize.height) > scrnsize.height) {
            pos.y = scrnsize.height - dsize.height;
        } else if (pos.y < 0) {
            pos.y = 0;
        }
        return pos;
    }
}
