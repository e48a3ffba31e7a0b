/*
 * Draws a line graph of numbers that arrive as widget messages: 'contents' replaces the list,
 * 'append' adds to it and 'clear' empties it. Each change repaints the panel, whose paintComponent
 * calls drawGraph, and values are scaled so the smallest sits at the bottom and the largest at the
 * top.
 */
package ri.core.rtpanel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;

import javax.swing.JPanel;

import ri.core.panel.Emit;
import ri.core.util.RiString;

/**
 * RT Panel Graph Pane: a line graph of the values given by 'contents' (and 'append'),
 * one value per entry, drawn left to right and scaled to fit the pane.
 */
public class RtWidget_GraphPane extends RtWidget_ {

	private ArrayList<Double> _values = new ArrayList<Double>();

	protected RtWidget_GraphPane(RtPanel rtPanel) {
		super(rtPanel, "GraphPane");
		JPanel pnl = new JPanel() {
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				drawGraph((Graphics2D)g, getWidth(), getHeight());
			}
		};
		pnl.setBackground(Color.white);
		pnl.setForeground(Color.blue);
		setGuiComponent(pnl);
	}

	private void drawGraph(Graphics2D g, int wd, int ht) {
		int cnt = _values.size();
		if (cnt == 0) {
			return;
		}
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for (double v : _values) {
			min = Math.min(min, v);
			max = Math.max(max, v);
		}
		// When all values are equal the range is set to 1, which prevents division by zero; every
		// point then lies on the bottom line.
		double range = (max > min) ? (max - min) : 1.0;
		int margin = 4;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.lightGray);
		g.drawRect(margin, margin, wd - 2 * margin - 1, ht - 2 * margin - 1);
		g.setColor(getGuiComponent().getForeground());
		int lastX = 0, lastY = 0;
		for (int i = 0; i < cnt; i++) {
			// Points are spaced evenly across the inner width. For example, wd 109 with 5 values
			// gives x = 4, 29, 54, 79, 104; a single value sits at the left margin.
			int x = margin + (cnt == 1 ? 0 : (int)Math.round(i * (wd - 2.0 * margin - 1) / (cnt - 1)));
			// Screen y grows downward, so the scaled offset is subtracted from the bottom edge.
			int y = ht - margin - 1 - (int)Math.round((_values.get(i) - min) * (ht - 2.0 * margin - 1) / range);
			if (i > 0) {
				g.drawLine(lastX, lastY, x, y);
			}
			g.fillOval(x - 2, y - 2, 4, 4);
			lastX = x;
			lastY = y;
		}
	}

	private void addValues(String val) {
		RiString[] entries = RiString.getAsArray(val, '\u001e', -1);
		for (RiString e : entries) {
			try {
				_values.add(Double.valueOf(e.getString().trim()));
			} catch (NumberFormatException ex) {
				Emit.out("GraphPane widget. Not a number: '" + e.getString() + "'");
			}
		}
		getGuiComponent().repaint();
	}

	@Override // RtWidget_
	protected boolean parseSubMsg(String cmd, String val) {
		if (cmd.equals("contents")) {
			_values.clear();
			addValues(val);
			return true;
		}
		if (cmd.equals("append")) {
			addValues(val);
			return true;
		}
		if (cmd.equals("clear")) {
			_values.clear();
			getGuiComponent().repaint();
			return true;
		}
		return super.parseSubMsg(cmd, val);
	}
}
