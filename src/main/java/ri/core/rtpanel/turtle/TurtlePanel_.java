package ri.core.rtpanel.turtle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JPanel;

import ri.core.panel.Emit;
import ri.core.util.RiString;

/**
 * Base of the turtle drawing panels. The draw content is a list of commands, one per entry
 * (entries separated by RS 0x1E or newlines), arguments separated by spaces:
 * <pre>
 *   moveto x y     move the pen to x,y (pixels, y down) without drawing
 *   lineto x y     draw a line to x,y
 *   forward d      draw d pixels along the heading
 *   turn a         turn the heading by a degrees, clockwise (heading 0 = to the right)
 *   color n        pen color (RiColor number)
 *   text s         write s at the pen position (baseline)
 *   widget name    start a named widget: clicks in its regions are reported with its name
 *   region w h     add a w x h click region, top-left at the pen, to the current widget
 *   help s         help text (tooltip) of the current widget
 * </pre>
 */
public class TurtlePanel_ extends JPanel {

	private String _content = null;
	private ArrayList<TurtleWidget> _turtleWidgets = new ArrayList<TurtleWidget>();
	private Dimension _extent = new Dimension(0, 0);

	public TurtlePanel_() {
		setBackground(Color.white);
		setToolTipText("");
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				TurtleWidget w = getWidgetAt(e.getX(), e.getY());
				if (w != null) {
					widgetClicked(w, "click");
				}
			}
		});
	}

	/** Called for a click inside a region of a widget. */
	protected void widgetClicked(TurtleWidget w, String mouseEventName) {
	}

	public void setDrawContent(String content) {
		_content = content;
		_turtleWidgets = new ArrayList<TurtleWidget>();
		_extent = new Dimension(0, 0);
		draw(null);
		revalidate();
		repaint();
	}

	public void clear() {
		setDrawContent(null);
	}

	public TurtleWidget getWidgetAt(int x, int y) {
		for (TurtleWidget w : _turtleWidgets) {
			for (int i = 0; i < w.getClickRegionCnt(); i++) {
				if (w.getClickRegion(i).contains(x, y)) {
					return w;
				}
			}
		}
		return null;
	}

	@Override
	public String getToolTipText(MouseEvent e) {
		TurtleWidget w = getWidgetAt(e.getX(), e.getY());
		return (w == null) ? null : w.getHelpString();
	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension(_extent.width + 10, _extent.height + 10);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D)g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(Color.black);
		g2.setStroke(new BasicStroke(1));
		draw(g2);
		g2.dispose();
	}

	// Runs the commands: draws when g is given, else collects the widgets and the extent.
	private void draw(Graphics2D g) {
		if (_content == null) {
			return;
		}
		double x = 0, y = 0, heading = 0;
		TurtleWidget widget = null;
		String[] entries = _content.split("[\u001e\n]");
		for (String entry : entries) {
			String line = entry.trim();
			if (line.length() == 0) {
				continue;
			}
			int sp = line.indexOf(' ');
			String cmd = (sp < 0 ? line : line.substring(0, sp)).toLowerCase();
			String rest = (sp < 0) ? "" : line.substring(sp + 1).trim();
			String[] args = rest.split(" +");
			try {
				if (cmd.equals("moveto")) {
					x = Double.parseDouble(args[0]);
					y = Double.parseDouble(args[1]);
				} else if (cmd.equals("lineto") || cmd.equals("forward")) {
					double nx, ny;
					if (cmd.equals("lineto")) {
						nx = Double.parseDouble(args[0]);
						ny = Double.parseDouble(args[1]);
					} else {
						double d = Double.parseDouble(args[0]);
						nx = x + d * Math.cos(Math.toRadians(heading));
						ny = y + d * Math.sin(Math.toRadians(heading));
					}
					if (g != null) {
						g.drawLine((int)Math.round(x), (int)Math.round(y), (int)Math.round(nx), (int)Math.round(ny));
					}
					x = nx;
					y = ny;
				} else if (cmd.equals("turn")) {
					heading += Double.parseDouble(args[0]);
				} else if (cmd.equals("color")) {
					Color c = RiString.getColor(args[0]);
					if (g != null && c != null) {
						g.setColor(c);
					}
				} else if (cmd.equals("text")) {
					if (g != null) {
						g.drawString(rest, (int)Math.round(x), (int)Math.round(y));
					} else {
						extendTo(x + getFontMetrics(getFont()).stringWidth(rest), y);
					}
				} else if (cmd.equals("widget")) {
					widget = new TurtleWidget(this, rest);
					if (g == null) {
						_turtleWidgets.add(widget);
					}
				} else if (cmd.equals("region")) {
					int wd = Integer.parseInt(args[0]);
					int ht = Integer.parseInt(args[1]);
					if (g == null && widget != null) {
						widget.addClickRegion(new TurtlePos((int)Math.round(x), (int)Math.round(y), wd, ht));
						extendTo(x + wd, y + ht);
					}
				} else if (cmd.equals("help")) {
					if (g == null && widget != null) {
						widget.setHelpString(rest);
					}
				} else {
					if (g == null) {
						Emit.out("Turtle: unrecognized command [" + line + "]");
					}
				}
			} catch (Exception e) {
				if (g == null) {
					Emit.out("Turtle: bad command [" + line + "]: " + e);
				}
			}
			if (g == null) {
				extendTo(x, y);
			}
		}
	}

	private void extendTo(double x, double y) {
		_extent.width = Math.max(_extent.width, (int)Math.ceil(x));
		_extent.height = Math.max(_extent.height, (int)Math.ceil(y));
	}
}
