/*
 * Shows each logic-scope capture as its own titled pattern view, stacked in a black vertical box
 * inside a scroll pane. setFrom builds the pattern and logs its signal and vector counts on the
 * caller's thread. It then queues the Swing work for the event thread. The shared _views map and
 * _zoom hold the state that the capture, clear and zoom paths all work on. Each path ends in
 * containerWindowResized, which re-lays out the views.
 */
package ri.app.digital.hwconn;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.LinkedHashMap;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import ri.app.digital.logicanal.JumpToCoordinator;
import ri.app.digital.logicanal.PatternGuiViewPanel;
import ri.core.digital.pattern.PatternSettings;
import ri.core.digital.pattern.RiDigitalPattern;
import ri.core.digital.pattern.RiDigitalPattern1;
import ri.core.panel.Emit;

/**
 * The captures of a logic scope: one pattern view per capture name.  A new
 * capture of a name already shown is merged into that pattern at its location.
 */
public class HwGuiPanels extends JPanel {

    private JumpToCoordinator _jumpToCoordinator;
    private Box _box = Box.createVerticalBox();
    private LinkedHashMap<String, PatternGuiViewPanel> _views = new LinkedHashMap<>();
    private double _zoom = 1.0;

    public HwGuiPanels(JumpToCoordinator jumpToCoordinator) {
        super(new BorderLayout());
        _jumpToCoordinator = jumpToCoordinator;
        _box.setOpaque(true);
        _box.setBackground(Color.black);
        add(new JScrollPane(_box), BorderLayout.CENTER);
    }

    /** Shows the capture in settings (its vectors at its location). */
    public void setFrom(PatternSettings settings) {
        // A null name becomes "", so unnamed captures can key _views and all end up merged into
        // one shared view.
        final String name = (settings.name() == null) ? "" : settings.name();
        final String title = name + "  type=" + settings.type() + "  trigger=" + settings.trigger()
                + "  location=" + settings.location() + "  oversample=" + settings.overSample();
        final RiDigitalPattern rdp = new RiDigitalPattern1(settings);
        Emit.out("LogicScope capture [" + name + "]: " + rdp.getSignalCnt() + " signals, "
                + rdp.getTotalVectorLength_repeats() + " vectors");

        // The map lookup runs on the event thread along with the Swing changes. Two same-name
        // captures queued back to back therefore run in order: the second sees the view the first
        // created and merges into it.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                PatternGuiViewPanel view = _views.get(name);
                if (view != null) {
                    // Only the pattern data is merged. The title label keeps the type, trigger and
                    // location of the first capture with this name.
                    view.getPattern().mergeIn(rdp);
                    return;
                }
                view = new PatternGuiViewPanel(_jumpToCoordinator, true, true);
                view.loadFrom(rdp, false);
                // A new view takes the current zoom so that it matches the views already shown.
                view.setZoom(_zoom);
                _views.put(name, view);
                JLabel label = new JLabel(title);
                label.setForeground(Color.white);
                JPanel titled = new JPanel(new BorderLayout());
                titled.setOpaque(false);
                titled.add(label, BorderLayout.NORTH);
                titled.add(view, BorderLayout.CENTER);
                _box.add(titled);
                containerWindowResized();
            }
        });
    }

    /**
     * Dropping the map entries means the next capture of any name builds a fresh view rather than
     * merging.
     */
    public void clearOutPatterns() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                _views.clear();
                _box.removeAll();
                containerWindowResized();
            }
        });
    }

    /** "in" and "out" double and halve the zoom, "fit" shows whole patterns, a number sets the zoom. */
    public void zoomMessageReceived(String val) {
        String v = (val == null) ? "" : val.trim();
        if (v.equalsIgnoreCase("in")) {
            // Zoom steps multiply. For example, 1 goes to 2 on "in" and back to 1 on "out"; a
            // further "out" gives 0.5, which the clamp below raises to 1.
            _zoom *= 2;
        } else if (v.equalsIgnoreCase("out")) {
            _zoom /= 2;
        } else if (v.equalsIgnoreCase("fit")) {
            _zoom = 1.0;
        } else {
            try {
                _zoom = Double.parseDouble(v);
            } catch (NumberFormatException e) {
                Emit.err("LogicScope: zoom [" + val + "] is not in, out, fit or a number");
                // An unparsable value leaves _zoom unchanged and queues no redraw.
                return;
            }
        }
        // 1.0 is the lowest zoom, the whole-pattern view. For example, "0.25" is stored as 1.0.
        if (_zoom < 1.0) {
            _zoom = 1.0;
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // _zoom is read when the runnable runs, so the views get the latest value if
                // several zoom messages are queued.
                for (PatternGuiViewPanel view : _views.values()) {
                    view.setZoom(_zoom);
                }
                containerWindowResized();
            }
        });
    }

    /**
     * Each view recomputes its size before the box is revalidated, so the layout uses the new view
     * sizes.
     */
    public void containerWindowResized() {
        for (PatternGuiViewPanel view : _views.values()) {
            view.resized();
        }
        _box.revalidate();
        repaint();
    }
}
