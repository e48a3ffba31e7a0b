/*
 * Shows a message dialog that has an OK button and can close itself after a set number of seconds.
 * Each constructor builds the content in guiInit, centres the dialog on a non-null parent, then
 * calls init. init packs the dialog, shifts it by a random offset, keeps it on screen, starts the
 * optional timer and shows it. done, reached from OK or the timer, hides the dialog, stops the
 * timer and disposes it. For a modal dialog, the constructor returns only after the dialog is
 * closed.
 */
package ri.core.panel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

/**	RiMessageDialog is a dialog that shows a message and can close itself
 *	after a given number of seconds without user intervention.
 */
public class RiMessageDialog extends JDialog
{

  private	static	Random	_random = new Random();
  private		Timer	_timer = null;

  public RiMessageDialog(JFrame parent, String title, String msg, int sec, boolean modal)
  {
  	super(parent,title,modal);
	guiInit(msg);
	if (parent != null) { setLocationRelativeTo(parent);}
	init(sec);
  }

  public RiMessageDialog(JDialog parent, String title, String msg, int sec, boolean modal, int dummy)
  {
  	super(parent,title,modal);
	guiInit(msg);
	if (parent != null)
	{
		setLocationRelativeTo(parent);
	}
	init(sec);
  }
  
  private void		guiInit(String msg)
  {
    int	titleLen = getTitle().length(),
	msgLen = (msg == null) ? 0 : msg.length();
    // A title longer than the message pads both sides: title 20 and message 10 give half 5, so 15
    // spaces on each side.
    if (titleLen > msgLen)
    {
      int half = (titleLen-msgLen+1)/2;
      StringBuffer sb = new StringBuffer();
      for (int i=0; i<half; i++)
      {
	sb.append("   ");
      }
      sb.append(msg);
      for (int i=0; i<half; i++)
      {
	sb.append("   ");
      }
      msg = sb.toString();
    }
    JPanel	pnlW = new JPanel(),
		pnlE = new JPanel(),
		pnlC = new JPanel(),
		pnlS = new JPanel();
    JButton	butnOk = new JButton("OK");
    pnlC.add(new JLabel(msg));
    pnlS.add(butnOk);
    pnlW.add(new JLabel("   "));
    pnlE.add(new JLabel("   "));
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(pnlC,BorderLayout.CENTER);
    getContentPane().add(pnlS,BorderLayout.SOUTH);
    getContentPane().add(pnlW,BorderLayout.WEST);
    getContentPane().add(pnlE,BorderLayout.EAST);

    butnOk.addActionListener(
    	new ActionListener()
	{
	  public void	actionPerformed(ActionEvent e)
	  {
	    done();
	  }
	}
    );
  }

  private void		init(int sec)
  {
    pack();
    // Each axis is offset by -50..49 pixels, so stacked dialogs do not sit exactly on top of each
    // other.
    int xoff = _random.nextInt(100) - 50, yoff = _random.nextInt(100) - 50;
    Point	loc = getLocation();
    loc.x += xoff;
    loc.y += yoff;
    Dimension	scnSz = Toolkit.getDefaultToolkit().getScreenSize(), sz = getSize();
    // Keeps a 10-pixel margin at the left, top and right and 50 pixels at the bottom.
    if (loc.x < 10)
    {
    	loc.x = 10;
    }
    if (loc.x > scnSz.width-sz.width-10)
    {
    	loc.x = scnSz.width-sz.width-10;
    }
    if (loc.y < 10)
    {
    	loc.y = 10;
    }
    if (loc.y > scnSz.height-sz.height-50)
    {
    	loc.y = scnSz.height-sz.height-50;
    }
    setLocation(loc);
    // A sec of zero or less starts no timer, so only OK closes the dialog.
    if (sec > 0)
    {
      _timer = new Timer(sec*1000,
      		new ActionListener() {public void actionPerformed(ActionEvent e) {done();}} );
      _timer.start();
    }
    setVisible(true);
  }

  public void		done()
  {
    setVisible(false);
    if (_timer != null && _timer.isRunning())
    {
      // The Swing Timer repeats, so it is stopped here.
      _timer.stop();
    }
    dispose();
  }


  /**
   * Opens a modal demo dialog that closes itself after 5 seconds.
   */
  public static void	main(String[] args)
  {
  	new RiMessageDialog(null,"Trial Dialog",
				"Error Initializing Something or Other",
				5,true);
  }

}
