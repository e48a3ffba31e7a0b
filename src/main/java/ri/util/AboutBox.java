package ri.util;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.Calendar;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class AboutBox extends JDialog {
	private Component _parent;
	public AboutBox(Frame parent, final Object[] info, final ImageIcon icon) {
		super(parent, "About", true);
		final Object[] theInfo = info;
		final ImageIcon theIcon = icon;
		
		_parent = parent;
		// Building runs later on the event thread, so the dialog is not yet built when the
		// constructor returns.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				initAboutBox(theInfo, theIcon);
			}
		});
	}
	public AboutBox(Dialog parent, final Object[] info, final ImageIcon icon) {
		super(parent, "About", true);
		final Object[] theInfo = info;
		final ImageIcon theIcon = icon;
		
		_parent = parent;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				initAboutBox(theInfo, theIcon);
			}
		});
	}
	
	/**
	 * A year before the current one yields "given - current"; the current year or a later one
	 * yields the given year alone.
	 */
	public static String getYearStringFor(int givenYr) {
		int currentYr = Calendar.getInstance().get( Calendar.YEAR );
		if (currentYr > givenYr) {
			return "" + givenYr + " - " + currentYr;
		}
		return Integer.toString(givenYr);
	}

    private void initAboutBox(Object[] theInfo, ImageIcon theIcon) {
		// Enabling window events is what routes close requests into processWindowEvent.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		guiInit(theInfo, theIcon);
		pack();
		// A null parent centres the dialog on screen; for example, a 300-pixel-wide dialog on a
		// 1920-pixel screen gets x = (1920 - 300) / 2 = 810.
		if (_parent == null) {
			Dimension scrnSz = Toolkit.getDefaultToolkit().getScreenSize();
			int xpos = (scrnSz.width - getSize().width)/2;
			int ypos = (scrnSz.height - getSize().height)/2;
			setLocation(xpos, ypos);
		}
		else setLocationRelativeTo(_parent);
		setVisible(true);
    }

	private void guiInit(Object[] info, ImageIcon icon) {
		// Null or empty info falls back to four placeholder lines so the dialog always shows text.
		if ((info == null) || (info.length < 1)) {
			info = new String[] {
				"<PROGRAM NAME>",
				"Version: <VERSION NO>",
				"Copyright Acme Devices (c) <YEAR> ",
				"<PROGRAM DESCRIPTION>"
			};
		}
		// gui comps
		JPanel pnlN = new JPanel( new BorderLayout() );
		JPanel pnlS = new JPanel();
		JPanel pnlImage = new JPanel();
		// One grid row per info entry; null entries become empty labels rather than failing.
		JPanel pnlInfo = new JPanel( new GridLayout(info.length, 1) );
		JButton butn = new JButton("OK");
		setResizable(false);
		// gui attibs
		pnlImage.setBorder( new EmptyBorder(10, 10, 10, 10) );
		// The large left inset puts space between the text and the icon column.
		pnlInfo.setBorder( new EmptyBorder(10, 60, 10, 10) ); // t,l,b,r
		if (icon != null) pnlImage.add( new javax.swing.JLabel(icon) );
		for (int i = 0, length = info.length; i < length; i++) {
			pnlInfo.add( new JLabel(info[i] == null ? "" : info[i].toString()), null );
		}
		// layout
		pnlN.add(pnlImage, BorderLayout.WEST);
		pnlN.add(pnlInfo, BorderLayout.CENTER);
		pnlS.add(butn);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(pnlN, BorderLayout.NORTH);
		getContentPane().add(pnlS, BorderLayout.SOUTH);
		// listeners
		butn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
	}

	/**
	 * The window close button disposes the dialog, the same as OK.
	 */
	protected void processWindowEvent(WindowEvent e) {
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			dispose();
		}
	}
}
