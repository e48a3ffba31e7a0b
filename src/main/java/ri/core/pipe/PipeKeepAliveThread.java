/*
 * Sends a fixed keep-alive packet through the parent client whenever no kick has been recorded for
 * longer than the interval. run polls about once a second until stopIt clears the flag, then tells
 * the parent it has ended. kick is meant to be called on outgoing activity and pushes the next
 * keep-alive back.
 */
package ri.core.pipe;

public class PipeKeepAliveThread extends Thread {

    /**
     * Volatile so that a stopIt call from another thread is seen by the polling loop.
     */
    private volatile boolean _keepGoing = true;
    private PipeClient       _parent;
    private long             _lastKick   = System.currentTimeMillis();
    private final Pkt        _pkt;
    private long             _keepAliveInterval = 55000; // milliseconds

    public PipeKeepAliveThread (PipeClient parent) {
        _parent = parent;
        // Built once and resent on every keep-alive. The parent must be non-null here because its
        // keys dictionary is read.
        _pkt = new Pkt(new Header(6, // action
                        0, // zipped
                        4, // format
                        -1), null,
                       _parent.getKeysDict());
    }

    public int getKeepAliveInterval( ) {
        // The cast applies before the division, so the default 55000 ms reports 55 seconds.
        return (int)_keepAliveInterval/1000;
    }

    public final void kick ()   { _lastKick = System.currentTimeMillis(); }

    private final void doKeepAlive () {
        try {
            _parent.sendRec(_pkt);
        }
        catch (Exception ex) {
            // A failed send stops the thread, so no further keep-alives are sent after the first
            // error.
            _parent.inform("Error in Keep-Alive thread: "+ex);
            stopIt();
        }
    }

    public void run () {
        try {
            while (_keepGoing) {
                long now = System.currentTimeMillis();
                // With the default 55000 ms and one-second polling, the first keep-alive goes out
                // about 56 seconds after the last kick.
                if (now - _lastKick > _keepAliveInterval) {
                    try {
                        doKeepAlive();
                    }
                    catch (Exception e) {
                        _parent.inform("Keepalive Exception: "+e);
                    }
                }
                try {
                    sleep(1L * 1000L);
                }
                catch (Exception e) {}

            }
        }
        finally {
            if( _parent != null) {
                // Runs on any exit from the loop so the parent can react to the thread ending.
                _parent.keepAliveThreadEnded();
            }
        }
    }

    public void setKeepAliveInterval (int t) {
        // t is multiplied in int before it is widened to long, so it must stay below 2147484 to
        // avoid overflow.
        _keepAliveInterval = (t * 1000);
    }

    public void stopIt () {
        _keepGoing = false;
    }

    public boolean isGoing () {
        return _keepGoing;
    }

}
