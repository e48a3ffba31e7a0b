/*
 * Shows a pattern's signals as waveforms and redraws them whenever the pattern reports a change.
 * loadFrom moves the panel's listener registration to the new pattern, and every RdpListener
 * callback goes through rdpChanged. That method rebuilds the signal names, the vector list and the
 * repeat-counted total, then queues resized on the Swing event thread. getPreferredSize sizes the
 * panel from the enclosing viewport or parent width and the zoom, and paintComponent gives each
 * vector a horizontal span proportional to its repeat count. The two static reindex helpers do not
 * touch the panel's state.
 */
package ri.app.digital.logicanal;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import ri.core.digital.pattern.DigitalVector;
import ri.core.digital.pattern.RdpListener;
import ri.core.digital.pattern.RiDigitalPattern;
import ri.core.panel.Emit;

/**
 * Draws the signals of a pattern as waveforms, one row per signal, the
 * vectors side by side (a repeated vector as wide as its repeat count).
 * Zoom 1 fits the whole pattern to the width of the panel's parent.
 */
public class PatternGuiViewPanel extends JPanel implements RdpListener {

    private static final int ROW_HEIGHT = 26;
    private static final int NAME_WIDTH = 100;
    private static final int TOP = 18;

    private JumpToCoordinator _jumpToCoordinator;
    private boolean _showSignalNames;
    private boolean _showVectorNumbers;
    private RiDigitalPattern _rdp = null;
    private String[] _names = new String[0];
    private ArrayList<DigitalVector> _vectors = new ArrayList<>();
    private int _vectorCnt = 0;          // repeats counted
    /**
     * setZoom keeps this at 1.0 or more, so the preferred width never falls below the fit width.
     */
    private double _zoom = 1.0;

    public PatternGuiViewPanel(JumpToCoordinator jumpToCoordinator, boolean showSignalNames, boolean showVectorNumbers) {
        _jumpToCoordinator = jumpToCoordinator;
        _showSignalNames = showSignalNames;
        _showVectorNumbers = showVectorNumbers;
        setBackground(Color.black);
    }

    /** Shows rdp, and follows its changes.  Unless keepZoom, the whole pattern is fitted again. */
    public void loadFrom(RiDigitalPattern rdp, boolean keepZoom) {
        // Detaching from the old pattern first means its later changes no longer reach this panel.
        if (_rdp != null) {
            _rdp.removeListener(this);
        }
        _rdp = rdp;
        if (rdp != null) {
            rdp.addListener(this);
        }
        if (!keepZoom) {
            _zoom = 1.0;
        }
        // A null rdp leaves the panel with no names and no vectors.
        rdpChanged(rdp);
    }

    public RiDigitalPattern getPattern() {
        return _rdp;
    }

    public void setZoom(double zoom) {
        _zoom = (zoom < 1.0) ? 1.0 : zoom;
        resized();
    }

    /** To be called when the size of the panel or of its parent changed. */
    public void resized() {
        revalidate();
        repaint();
    }

    @Override
    public Dimension getPreferredSize() {
        // In a scroll pane the viewport gives the visible width; otherwise the parent is used.
        Component fit = SwingUtilities.getAncestorOfClass(JViewport.class, this);
        if (fit == null) {
            fit = getParent();
        }
        // A width of 0 (not yet laid out) falls back to 400. Example: a viewport 804 wide at zoom
        // 2.5 gives (int)(800 * 2.5) = 2000; three signals give a height of 18 + 78 + 4 = 100.
        int fitWidth = (fit == null || fit.getWidth() == 0) ? 400 : fit.getWidth() - 4;
        return new Dimension((int) (fitWidth * _zoom), TOP + _names.length * ROW_HEIGHT + 4);
    }

    /** @return for each name its index in pinsMap, -1 if not there; null if names is null. */
    public static int[] makeReindexArrayFrom(Map<String, Integer> pinsMap, String[] names) {
        // A null names gives null, not an empty array.
        if (names == null) {
            return null;
        }
        int[] reindexer = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            Integer ndx = pinsMap.get(names[i]);
            reindexer[i] = (ndx == null) ? -1 : ndx;
        }
        return reindexer;
    }

    public static void issueReindexArrayErrorMessage(int reindexerLen, byte[] v) {
        Emit.err("Vector [" + new String(v) + "] has " + v.length + " signals but its sub-pattern names only " + reindexerLen);
    }

    // ------------------------------------------------------------------------
    // RdpListener
    // ------------------------------------------------------------------------

    @Override
    public void rdpCleared(RiDigitalPattern rdp) {
        rdpChanged(rdp);
    }

    @Override
    public void rdpChanged(RiDigitalPattern rdp) {
        // The new names, vectors and count are built in locals and stored in the fields only at
        // the end.
        String[] names = new String[0];
        ArrayList<DigitalVector> vectors = new ArrayList<>();
        if (rdp != null) {
            names = rdp.getSignals().getNamesAsArray();
            vectors = rdp.createArrayRepresentation();
        }
        int cnt = 0;
        for (DigitalVector dv : vectors) {
            cnt += dv.repeatCnt();
        }
        _names = names;
        _vectors = vectors;
        _vectorCnt = cnt;
        // resized is queued with invokeLater rather than called here.
        SwingUtilities.invokeLater(this::resized);
    }

    @Override
    public void rdpRepeatValueChanged(RiDigitalPattern rdp, int repeatsCnt, int context) {
        rdpChanged(rdp);
    }

    @Override
    public void rdpCommandValueChanged(RiDigitalPattern rdp, int ndx, String val) {
        rdpChanged(rdp);
    }

    // ------------------------------------------------------------------------
    // Drawing
    // ------------------------------------------------------------------------

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        String[] names = _names;
        ArrayList<DigitalVector> vectors = _vectors;
        int x0 = _showSignalNames ? NAME_WIDTH : 4;
        // px is the number of pixels per vector, repeats counted; max(1, ...) avoids dividing by
        // zero for an empty pattern. Example: a width of 904 with names shown (x0 = 100) and 400
        // vectors gives px = 800 / 400 = 2.0.
        double px = (getWidth() - x0 - 4) / (double) Math.max(1, _vectorCnt);

        if (_showVectorNumbers && _vectorCnt > 0 && px > 0) {
            g.setColor(Color.lightGray);
            int step = 1;       // 1, 2, 5, 10, 20, 50 ... vectors between numbers
            while (step * px < 60) {
                // A step starting with '2' is multiplied by 5/2 (2 to 5, 20 to 50); any other step
                // is doubled (5 to 10, 10 to 20). With px = 2.0 the step goes 1, 2, 5, 10, 20, 50
                // and stops at 50, because 50 * 2 >= 60 while 20 * 2 < 60.
                step = (Integer.toString(step).charAt(0) == '2') ? step * 5 / 2 : step * 2;
            }
            for (int loc = 0; loc < _vectorCnt; loc += step) {
                int x = x0 + (int) (loc * px);
                g.drawLine(x, TOP - 4, x, TOP);
                g.drawString(Integer.toString(loc), x + 2, TOP - 6);
            }
        }

        for (int row = 0; row < names.length; row++) {
            int y = TOP + row * ROW_HEIGHT;
            int yHigh = y + 4;
            int yLow = y + ROW_HEIGHT - 6;
            int yMid = (yHigh + yLow) / 2;
            if (_showSignalNames) {
                g.setColor(Color.white);
                g.drawString(names[row], 4, yMid + 5);
            }
            // loc sums the repeat counts so that x1..x2 covers all of a vector's repeats; prevY -1
            // means no earlier level, so no edge is drawn.
            int loc = 0;
            int prevY = -1;
            for (DigitalVector dv : vectors) {
                int x1 = x0 + (int) (loc * px);
                loc += dv.repeatCnt();
                int x2 = x0 + (int) (loc * px);
                switch (dv.signal(row)) {
                case '1': case 'H': case 'U':
                    g.setColor(Color.green);
                    drawLevel(g, x1, x2, prevY, yHigh);
                    prevY = yHigh;
                    break;
                case '0': case 'L': case 'D':
                    g.setColor(Color.green);
                    drawLevel(g, x1, x2, prevY, yLow);
                    prevY = yLow;
                    break;
                case 'Z':
                    g.setColor(Color.yellow);
                    drawLevel(g, x1, x2, prevY, yMid);
                    prevY = yMid;
                    break;
                default:        // unknown / don't care: both levels
                    g.setColor(Color.red);
                    g.drawLine(x1, yHigh, x2, yHigh);
                    g.drawLine(x1, yLow, x2, yLow);
                    g.drawLine(x1, yHigh, x1, yLow);
                    // After an unknown level, resetting prevY stops drawLevel from drawing an edge
                    // into the next vector.
                    prevY = -1;
                }
            }
        }
    }

    private static void drawLevel(Graphics g, int x1, int x2, int prevY, int y) {
        // A vertical edge at x1 is drawn only when the previous level is known and differs from
        // this one.
        if (prevY >= 0 && prevY != y) {
            g.drawLine(x1, prevY, x1, y);
        }
        g.drawLine(x1, y, x2, y);
    }
}
