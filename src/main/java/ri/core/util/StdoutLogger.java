/*
 * Sends System.out and System.err to one file opened in append mode, and can switch them back to
 * the console streams. doRedirect saves the console streams, opens the file and starts an hourly
 * Swing timer. unRedirect closes the file, restores the saved streams and stops the timer. On each
 * tick, and before each redirect, the file is deleted if it has grown past the size limit. While
 * redirected, that deletion closes the stream first and then redirects again to a fresh file.
 */
package ri.core.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;

import javax.swing.Timer;

public class StdoutLogger {

    /**
     * The timer period is 1000*60*60 = 3,600,000 ms, which is one hour.
     */
    private static final int CHECK_INTERVAL_MINUTES = 60;

    private int     _maxFilesize = 1000000;
    private String  _appName   = "";
    private File    _outFile   = null;  // where to redirect to
    private PrintStream _newOut  = null;
    
    /**
     * These are static and set only while null, so the streams captured at the first redirect are
     * the ones later restored, across all instances.
     */
    private static PrintStream  _origStdout = null;
    private static PrintStream  _origStderr = null;

    /**
     * A Swing Timer fires on the event dispatch thread, so size checks run there rather than on
     * the threads doing the printing.
     */
    private Timer _checkTimer = new Timer(1000*60*CHECK_INTERVAL_MINUTES, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            checkFileSize();
        }
    });


    public StdoutLogger(String appName, String pathname, int maxFilesize) {
        _appName = appName==null ? "" : appName;
        _outFile = new File(pathname==null ? "stdout.txt" : pathname);
        if (maxFilesize > 0)  _maxFilesize = maxFilesize;
    }

    /** Redirects stdout and stderr to the output file (appending); does nothing if already redirected.
      * @throws FileNotFoundException if the destination file can't be opened for writing
      */
    public void doRedirect(boolean logHeader) throws FileNotFoundException {
        if (isRedirected())  return;

        // The size check happens before the stream is opened, so an oversized file is simply
        // deleted and then reopened empty.
        checkFileSize();

        if (_origStdout == null)  _origStdout = System.out;
        if (_origStderr == null)  _origStderr = System.err;

        // Append mode keeps the earlier log, and auto-flush writes out each println at once.
        _newOut = new PrintStream(new FileOutputStream(_outFile, true), true);  // system def buffering, auto-flush

        System.setOut(_newOut);
        System.setErr(_newOut);

        System.out.println("\n\n");
        System.out.println("------------------------------------------------------------");
        System.out.println(_appName + " stdout/stderr log. " + new Date());
        System.out.println("------------------------------------------------------------");

        // start the timer if it's not running
        if (!_checkTimer.isRunning())  _checkTimer.start();
    }

    public void unRedirect() {
        // Closing the stream and nulling it makes isRedirected return false and releases the file
        // for deletion.
        if (_newOut != null) {
            _newOut.flush();
            _newOut.close();
            _newOut = null;
        }

        if (_origStdout != null)  System.setOut(_origStdout);
        if (_origStderr != null)  System.setErr(_origStderr);

        // stop the timer if it's running
        if (_checkTimer.isRunning())  _checkTimer.stop();
        }

    public String getRedirectPathname() {
        return _outFile == null ? "" : _outFile.getAbsolutePath();
    }

    public boolean isRedirected() {
        if (_newOut != null)  return true;
        return false;
    }

    public void clearOutputFile() {
        if (_outFile == null)  return;
        if (!_outFile.exists())  return;

        boolean redir = isRedirected();
        // The open stream is closed before the delete; a failed reopen is ignored, which leaves
        // output on the console streams.
        if (redir)  unRedirect();

        _outFile.delete();

        if (redir)  {
            try {
                doRedirect(true);
            } catch (FileNotFoundException e) {
            }
        }
    }

    private void checkFileSize() {
        // For a missing file, length() returns 0, so nothing is cleared. With the default limit of
        // 1,000,000, a file of 1,000,001 bytes is cleared.
        if (_outFile != null && _outFile.length() > _maxFilesize) {
            clearOutputFile();
        }
    }


    public static void main(String[] args) {
        final StdoutLogger sol = new StdoutLogger("StdoutLogger", "debug_stdout.txt", 1000);

        // The demo toggles redirection every 1.5 s against a 1000-byte limit and exits after 10 s.
        Timer redirectTimer = new Timer(1500, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (sol.isRedirected())  sol.unRedirect();
                else try { sol.doRedirect(true); } catch (Exception ex) {System.out.println("Error redirecting stdout: " + ex); }   // will check file size
            }
        });
        redirectTimer.start();

        Timer allDoneTimer = new Timer(10000, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                System.exit(0);
            }
        });
        allDoneTimer.start();

        new Thread() {
            int cntr = 0;
            public void run() {
                for (;;) {
                    System.out.println("test stdout. Cntr=" + cntr++);
                    if (cntr%10==0)
                        System.err.println("test stderr. Cntr=" + cntr++);
                    try { sleep(250); } catch (InterruptedException e) {}  // sleep for .25 seconds
                }
            }
        }.start();
    }

}
