/*
 * A narrow coloured strip, two pixels wide and a percentage of five pixels high, that shows its
 * colour when enabled and the default panel background when disabled.
 */
package ri.core.rtpanel.pangolin;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JPanel;

public class ButtonNestingFlag extends JPanel
	{
	private static final int FLAG_HEIGHT= 5;
	private static final int FLAG_WIDTH= 2;

	private Color _color;
	private int _heightPct;	// percent of the normal flag height
	/**
	 * This is shared by every flag. It is taken once, from the first flag's own background before
	 * that flag is recoloured.
	 */
	static private Color _backgroundColor= null;


	public ButtonNestingFlag(Color color, int heightPct)
		{
		_color= color;
		_heightPct= heightPct;
		guiInit();
		}

	private void guiInit()
		{
		setOpaque(true);
		if (_backgroundColor == null)
			_backgroundColor= this.getBackground();
		setBackground(_color);
		int wd= FLAG_WIDTH;
		// The height is truncated, then raised to at least 1. For example, 50 percent gives 2.5,
		// so 2, and 10 percent gives 0.5, so 0, which becomes 1.
		int ht= (int)(FLAG_HEIGHT * (_heightPct / 100.0));
		if (ht < 1)
			ht= 1;
		Dimension d= new Dimension(wd,ht);
		setMinimumSize(d);
		setPreferredSize(d);
		}

	public void enabled(boolean b)
		{
		if (b)
			setBackground(_color);
		else
			setBackground(_backgroundColor);

		this.invalidate();
		}

	}
