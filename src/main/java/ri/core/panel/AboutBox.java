/*
 * Shows a modal About dialog that lists lines of program information beside an optional image.
 * Each constructor only records the owner and defers building to the event thread. There
 * initAboutBox enables window events, lays out the panels through guiInit, sizes and places the
 * dialog, then shows it. The OK button or closing the window disposes it.
 */
package ri.core.panel;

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

public class AboutBox extends JDialog
{

    /**
     * Owner used for placement; when it is null the dialog is centred on the screen instead.
     */
    private Component _parent;

	public AboutBox(Frame parent, final Object[] info, final ImageIcon icon) {
		super(parent, "About", true);
        _parent = parent;
        // Building runs later on the event thread, so the constructor returns before any component
        // exists, and the modal setVisible call blocks inside that queued task rather than in the
        // caller.
        SwingUtilities.invokeLater(new Runnable() {public void run() { initAboutBox(info, icon); }});
	}

	public AboutBox(Dialog parent, final Object[] info, final ImageIcon icon) {
		super(parent, "About", true);
        _parent = parent;
        SwingUtilities.invokeLater(new Runnable() {public void run() { initAboutBox(info, icon); }});
	}

    /**
     * Returns a range ending at the current calendar year when the given year is earlier.
     * Otherwise it returns the given year alone, so a future year also comes back unchanged.
     */
    public static String getYearStringFor(int givenYr)
    {
        int currentYr = Calendar.getInstance().get(Calendar.YEAR);
        if(currentYr > givenYr) {return ""+givenYr+" - " + currentYr; }
        return Integer.toString(givenYr);
    }

    private void initAboutBox(Object[] theInfo, ImageIcon theIcon)
    {
        // Makes sure window events reach processWindowEvent, which disposes the dialog when it is
        // closed.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        guiInit(theInfo, theIcon);
        // Packing first gives the real size that the centring arithmetic below needs.
        pack();
        if (_parent == null) {
            Dimension scrnSz = Toolkit.getDefaultToolkit().getScreenSize();
            int xpos = (scrnSz.width  - this.getSize().width)/2;
            int ypos = (scrnSz.height - this.getSize().height)/2;
            setLocation(xpos, ypos);
        } else {
            setLocationRelativeTo(_parent);
        }
		setVisible(true);
    }

	private void guiInit(Object[] info, ImageIcon icon) {
        // Null or empty info is replaced by placeholder lines, so the grid below always has at
        // least one row.
        if(info == null || info.length < 1)
        {
            info = new String [] {
                "<PROGRAM NAME>",
                "Version: <VERSION NO>",
                "Copyright Acme Devices (c) <YEAR> ",
                "<PROGRAM DESCRIPTION>"
            };
        }

        String defaultIconName = "RiLogo1_5in.gif";
		// Fallback order is the given icon, then the image as a classpath resource at the root,
		// then as a file name relative to the working directory. An exception leaves the icon
		// null, and the image panel then stays empty.
		if (icon == null)
		    try {icon = new ImageIcon(getClass().getResource("/"+defaultIconName));} catch (Exception e) {icon = null;}
        if(icon == null)
            try {icon = new ImageIcon(defaultIconName);} catch (Exception e) {icon = null;}

		JPanel pnlN     = new JPanel(new BorderLayout());
		JPanel pnlS     = new JPanel();
		JPanel pnlImage = new JPanel();
		// One grid row per info entry, so each line of text gets equal height.
		JPanel pnlInfo  = new JPanel(new GridLayout(info.length,1));
		JButton butn    = new JButton("OK");
		
		this.setResizable(false);
		pnlImage.setBorder(new EmptyBorder(10,10,10,10));
		// The wide left inset keeps the text clear of the image.
		pnlInfo.setBorder (new EmptyBorder(10,60,10,10));
		if (icon != null) pnlImage.add(new JLabel(icon));
        // Null entries become blank lines but still keep their rows.
        for(Object ob : info) pnlInfo.add(new JLabel(ob == null ? "" : ob.toString()), null);

		pnlN.add(pnlImage, BorderLayout.WEST);
		pnlN.add(pnlInfo,  BorderLayout.CENTER);
		pnlS.add(butn);
		
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(pnlN, BorderLayout.NORTH);
		getContentPane().add(pnlS, BorderLayout.SOUTH);
		
		butn.addActionListener(new ActionListener()
			{ public void actionPerformed(ActionEvent e){dispose();} });
	}

     protected void  processWindowEvent(WindowEvent e) {
  	   super.processWindowEvent(e);
   	   if (e.getID() == WindowEvent.WINDOW_CLOSING) dispose();
     }
}
