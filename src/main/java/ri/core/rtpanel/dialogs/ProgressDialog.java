/*
 * Wraps a Swing ProgressMonitor as an RtWidget_ and drives it from a one-second Swing Timer. The
 * current value lives in _progressBarValue: callers push it through setProgress or a "percent"
 * message. Each timer tick repaints the monitor, checks for cancel or for reaching the limit, and
 * advances the value by a tenth of the range while it sits below a threshold. _isDone is set on
 * cancel or completion, and a "contents" message replaces the default note text. When hiLimit is
 * below loLimit, the range counts downward.
 */
package ri.core.rtpanel.dialogs;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.ProgressMonitor;
import javax.swing.Timer;

import ri.core.panel.Emit;
import ri.core.panel.PanelUtil;
import ri.core.rtpanel.RtPanel;
import ri.core.rtpanel.RtWidget_;

public class ProgressDialog extends RtWidget_
{
    private ProgressMonitor _progressMon = null;
    private int _progressBarValue = 0;
    private Timer _progressBarTimer = null;
    private boolean _isDone = false;
    private boolean _showDefaultNotes = true;
    private int _loLimit = 0;
    private int _hiLimit = 100;
    private boolean _countingUp = true; // else counting down
    private boolean _alreadySetupIcon = false;

    public ProgressDialog(RtPanel rtPanel, String title, String note, int loLimit, int hiLimit) 
    {
        super(rtPanel,"Progress");
        
        _loLimit = loLimit;
        _hiLimit = hiLimit;
        // Equal limits count as downward, so with 0..0 the finish test value <= hiLimit is already
        // true.
        _countingUp = (_hiLimit > _loLimit);
        _progressBarValue = _loLimit;
        
        if (_progressBarTimer != null && _progressBarTimer.isRunning())
            _progressBarTimer.stop();
        if (_progressMon != null) 
            _progressMon.close();
        
        // The frame owning the panel serves as the monitor's parent and receives the icon.
        Frame ancestorFrame = PanelUtil.getFrameFor(rtPanel); 
        
        if (!_alreadySetupIcon) {
            _alreadySetupIcon = true;
            try {
                // The icon is looked up relative to this class, and any failure, including a
                // missing resource, is ignored.
                java.net.URL  imgURL = getClass().getResource("icon_ball-32.png");
                ancestorFrame.setIconImage(new ImageIcon(imgURL).getImage());
            }
            catch (Exception e) {}
        }
        
        _progressMon = new ProgressMonitor(ancestorFrame, title, note, _loLimit, _hiLimit);
        // The monitor decides after 400 ms whether to pop up, using a 400 ms popup threshold.
        _progressMon.setMillisToDecideToPopup(400);
        _progressMon.setMillisToPopup(400);
        // The timer runs on the Swing event thread every 1000 ms, so monitor updates happen there.
        _progressBarTimer = new Timer(1000, new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // Until setNote is called, the note shows the raw value on every tick.
                if (_showDefaultNotes)
                    _progressMon.setNote("Progressed to " + _progressBarValue);
                _progressMon.setProgress(_progressBarValue);
                boolean allDone = false;
                // isCanceled becomes true once the user cancels the monitor, which stops the timer
                // and marks the widget done.
                if (_progressMon.isCanceled()) {
                    Emit.out("Progress bar cancelled");
                    allDone = true;
                    _isDone = true;
                }
                // This uses the same finish test as setProgress: at or past hiLimit in the
                // direction of counting.
                if ((_countingUp && _progressBarValue >= _hiLimit) || 
                    (!_countingUp && _progressBarValue <= _hiLimit)
                    ) {
                    Emit.out("Progress bar finished");
                    allDone = true;
                    _isDone = true;
                }
                if (allDone) {
                    _progressBarTimer.stop();
                }

                // auto-increment the value until it nears the upper limit
                int maxIncr = (int) ((_hiLimit - _loLimit) * 0.9);
                // Example with 0..100: maxIncr is 90 and incrAmt is 10, so the value climbs 0, 10,
                // ... 90 one step per tick, then holds until setProgress moves it.
                if (_progressBarValue < Math.abs(maxIncr)) {
                    int incrAmt = (int) ((_hiLimit - _loLimit) * 0.1);
                    // A range under 10 gives an increment of 0, which is forced to 1 (or -1 when
                    // counting down), e.g. 0..5 steps by 1.
                    if (_countingUp && incrAmt < 1) incrAmt = 1;
                    else if (!_countingUp && incrAmt > -1) incrAmt = -1;                        
                    _progressBarValue += incrAmt;
                }
            }
        });
        _progressBarTimer.start();
    }
    
    /**
     * Updates the monitor immediately instead of waiting for the next tick. Reaching the limit
     * stops the timer and sets _isDone.
     */
    public void setProgress(int val) { 
        _progressBarValue = val;
        _progressMon.setProgress(_progressBarValue);
        if ((_countingUp && _progressBarValue >= _hiLimit) || 
            (!_countingUp && _progressBarValue <= _hiLimit)) {
            _progressBarTimer.stop();
            _isDone = true;
        }
    }
    
    public void setNote(String note) {
        // After a custom note is set, the timer no longer overwrites it with the default text.
        _showDefaultNotes = false;
        _progressMon.setNote(note);
    }
    
    public boolean isDone() { return _isDone; }

    /**
     * A progress monitor holds no children, so the request is only logged.
     */
    public void addWidgetComponent(RtWidget_ childWidget) {
        Emit.out("Error: attempted to add a child widget to a progress monitor");
    }
    
    /**
     * A "percent" value is parsed as an int and used as-is in the units of the limits. A parse
     * error is logged, and the message still counts as handled. Other commands go to RtWidget_.
     */
    protected boolean parseSubMsg(String cmd, String val) {
        if (cmd.equals("percent")) {
            try {
                int intVal = Integer.parseInt(val);
                setProgress(intVal);
            }
            catch (Exception e) {
                Emit.out("Error setting progress monitor to value=[" + val + "]:" + e);
            }
            return true;
        }
        else if (cmd.equals("contents")) {
            setNote(val);
            return true;
        }
        else return super.parseSubMsg(cmd,val);
    }


}
