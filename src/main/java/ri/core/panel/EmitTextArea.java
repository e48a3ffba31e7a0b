/*
 * Collects program output as text, either through out and outNoCr or by redirecting System.out and
 * System.err into itself, and trims the oldest text once it grows too long. A right-click opens an
 * ActionList offering clear, copy and paste, plus toggles for timestamps and line wrap. The logit
 * method writes a timestamped line to a file.
 */
package ri.core.panel;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JTextArea;

import ri.core.util.ClipboardUtil;

public class EmitTextArea extends JTextArea
{
    /**
     * Prefix format added to each outNoCr call while timestamps are on.
     */
    private final SimpleDateFormat _timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private boolean _timestampsEnabled = false;
    /**
     * Text is trimmed only once its length reaches _idealSize plus _maxExcess, and it is then cut
     * back to _idealSize. At 300000 characters the first 200000 are removed, leaving 100000.
     */
    private int _idealSize = 100000, _maxExcess = 200000;
    private boolean _captureConsoleOut = false;
    private PrintStream _savOut        = null;
    private PrintStream _savErr        = null;

    public EmitTextArea()
    {
        super();
        // Wrap is switched on and then off, so the area starts unwrapped, with word-style wrapping
        // set for when the menu turns wrap on.
        setLineWrap(true);
        setWrapStyleWord(true);
        setAutoscrolls(false);
        setLineWrap(false);
        addMouseListener(getDefaultMouseListener());
    }

    public void captureConsoleOut(boolean b)
    {
        // Repeating the current setting returns early, so enabling twice cannot save the
        // redirected streams as the originals.
        if(_captureConsoleOut == b) return;
        _captureConsoleOut = b;
        if(_captureConsoleOut)
        {
            OutputStream out = new OutputStream()
            {
                // A single byte is appended as one character; byte arrays are decoded with the
                // platform default charset.
                public void write(int aByte) throws IOException {outNoCr(String.valueOf((char)aByte));}
                public void write(byte[] bytes, int off, int len) throws IOException {outNoCr(new String(bytes, off, len));}
                public void write(byte[] bytes) throws IOException {write(bytes, 0, bytes.length);}
            };
            _savOut = System.out;
            _savErr = System.err;
            // Standard output and standard error both feed the same area through outNoCr.
            System.setOut(new PrintStream(out, true));
            System.setErr(new PrintStream(out, true));
        }
        else
        {
            // The originals are restored and forgotten, so the next enable saves whatever streams
            // are current at that time.
            if(_savOut != null) {System.setOut(_savOut); _savOut = null;}
            if(_savErr != null) {System.setErr(_savErr); _savErr = null;}
        }
    }

    public void clear()
    {
        setText("");
    }

    public void out(Exception e) {outNoCr(e + "\n");}
    public void out(String s)    {outNoCr(s + "\n");}

    public void logit(String pathname, String s)
    {
        // Each line is stamped with Date.toString, independent of the timestamps toggle.
        s = (new java.util.Date()) + ": " + s + "\n";
        FileOutputStream dout = null;
        try
        {
            // The file is opened in append mode, so earlier log lines are kept, and the stream is
            // closed in finally even after a failure.
            dout = new FileOutputStream(pathname, true);
            dout.write(s.getBytes());
            dout.flush();
        } catch (Exception e)
        {
            // A failure is reported both on standard output and in this area; while capture is on,
            // the standard output copy also lands here.
            String errMsg = "Emit.logit error. File="+pathname+", msg='"+s+"': "+e;
            System.out.println(errMsg);
            out(errMsg);
        } finally
        {
            try {if(dout != null) dout.close();} catch (Exception e) {}
        }
    }

    /**
     * Synchronized so that appends and trimming from several threads, such as the captured
     * streams, do not interleave. The timestamp goes before each call's text, not before each line
     * within it.
     */
    public synchronized void outNoCr(String s)
    {
        if(_timestampsEnabled) s = _timestampFormat.format(new Date()) + " " + s;
        append(s);
        int excess = getDocument().getLength() - _idealSize;
        // Removes exactly the characters beyond _idealSize from the start of the document.
        if(excess >= _maxExcess) replaceRange("", 0, excess);
    }
    
    public MouseListener getDefaultMouseListener()
    {
    	MouseListener ml = new MouseListener()
    	{
            public void mouseClicked(MouseEvent e)
            {
            	// Only the right button (BUTTON3) opens the menu; other clicks are ignored here.
            	if(e.getButton() == MouseEvent.BUTTON3)
            	{
            		ActionListListener actn = new ActionListListener()
            		{
                        String[] _actions = {"Clear", "Copy", "Paste", "Timestamps", "Line wrap"};
                        public Object[] getActions() {return _actions;}
                        public void doAction(int ndx, MouseEvent e)
                        {
                            // Indexes follow the order of _actions, so reordering that array means
                            // changing these cases too.
                            switch (ndx)
                            {
                                case 0: // Clear
                                    setText("");
                                    break;
                                case 1: // Copy
                                    String s = getSelectedText();
                                    // With nothing selected, the whole text is copied.
                                    if(s == null || s.length() == 0) s = getText();
                                    ClipboardUtil.putToClipboard(s);
                                    break;
                                case 2: // Paste
                                    s = ClipboardUtil.getClipboardAsString(null);
                                    // Clipboard text is inserted at the caret only when a string
                                    // comes back.
                                    if(s != null) insert(s, getCaretPosition());
                                    break;
                                case 3: // Timestamp
                                    _timestampsEnabled = !_timestampsEnabled;
                                    // The notice goes through out, so right after enabling it is
                                    // itself timestamped.
                                    out("Timestamps " + (_timestampsEnabled ? "Enabled" : "Disabled"));
                                    break;
                                case 4: // Line wrap
                                    boolean doLineWrap = !getLineWrap();
                                    setLineWrap(doLineWrap);
                                    setWrapStyleWord(true);
                                    out("Line wrap " + (doLineWrap ? "Enabled" : "Disabled"));
                                    break;
                            }
                        }
                    };
                    // The list is placed at the click point within this area. It closes after a
                    // choice, on Escape, or one second after the pointer leaves it.
                    new ActionList(EmitTextArea.this, e, actn).setVisible(true);
                }
            }
        	public void mouseEntered(MouseEvent e) {}
        	public void mouseExited(MouseEvent e) {}
        	public void mousePressed(MouseEvent e) {}
        	public void mouseReleased(MouseEvent e) {}
    		
    	};
    	return ml;
    }
}
