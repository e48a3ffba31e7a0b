/*
 * A ProgressMonitor for work of unknown length: incrProgress makes the value bounce between the
 * minimum and maximum, so the bar keeps moving.
 */
package ri.core.panel;

import java.awt.Component;

import javax.swing.ProgressMonitor;

/**	This progress monitor can be used when not knowing precisely how long processings takes to perform.
 */
public class RiProgressMon extends ProgressMonitor
{

  private	int	_progressVal = 0;
  private		boolean	incrementUp = true;

  public RiProgressMon(Component parent, String msg, String note, int min, int max)
  {
    super(parent,msg,note,min,max);
    setMillisToDecideToPopup(100);
    setMillisToPopup(200);
  }

  public void	setProgress(String note, int nv)
  {
    setNote(note);
    setProgress(nv);
  }

  @Override
  public void	setProgress(int p)
  {
    // Recording the value lets incrProgress carry on from an explicit position.
    _progressVal = p;
    super.setProgress(_progressVal);
  }

  public void	incrProgress()
  {
    if (incrementUp)
    {
      _progressVal++;
      // With min 0 and max 10, the value climbs to 9 and then falls to 1. Turning below max keeps
      // ProgressMonitor from closing itself.
      if (_progressVal >= getMaximum()-1)
      {
	incrementUp = false;
      }
    }
    else
    {
      _progressVal--;
      if (_progressVal <= getMinimum()+1)
      {
	incrementUp = true;
      }
    }
    super.setProgress(_progressVal);
  }

}
