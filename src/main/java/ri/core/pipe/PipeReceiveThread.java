/*
 * Background reader that loops on blocking reads from either a socket or an MQTT connection,
 * whichever one its constructor supplied. It passes each non-empty chunk to the packet factory and
 * refreshes the parent's receive timeout. It stops on end of stream, on stopIt, or after repeated
 * read errors. On exit it notifies the parent through receiveThreadEnded.
 */
package ri.core.pipe;

public class PipeReceiveThread extends Thread {

    /**
     * Number of consecutive failures, counted between reads that returned data, that ends the
     * loop.
     */
    private static int MAXERRCNT = 5;

    private int                 errCnt           = 0;
    private volatile boolean    _keepGoing       = false;
    private RiSocketIo          _riSocketIo      = null;
    private MqttConnection      _mqttConnection  = null;
    private PktFactory          _pktFactory;
    /**
     * Allocated lazily and dropped whenever the factory reports keeping it, so later reads never
     * overwrite bytes the factory still holds.
     */
    private byte                _buf[]           = null;
    private PipeClientBase_     _parent;

    public PipeReceiveThread (PipeClientBase_ parent, RiSocketIo riSocketIo, PktFactory pktFactory) {
        _parent = parent;
        _riSocketIo = riSocketIo;
        _pktFactory = pktFactory;
        // As a daemon, a thread blocked in a read does not keep the JVM alive.
        setDaemon(true);
    }

    public PipeReceiveThread (PipeClientBase_ parent, MqttConnection mqttConnection, PktFactory pktFactory) {
        _parent = parent;
        _mqttConnection = mqttConnection;
        _pktFactory = pktFactory;
        setDaemon(true);
    }
    public void setRawRiri(boolean tf) {
        if (_pktFactory != null) {
            _pktFactory.setRawRiri(tf);
        }
    }

    public void receive () {
        try {

            // Only one source is set per constructor, so a single branch runs on each pass.
            if (_riSocketIo != null) {
                if (_buf == null) {
                    // Sized to the socket's receive buffer, while the MQTT branch uses a fixed
                    // 65535 bytes.
                    _buf = new byte[_riSocketIo.getRcvBufferSize()];
                }

    //-------( DO THE READ ITSELF )-------------------------------------------------------------
                int cnt = _riSocketIo.read(_buf, 0, _buf.length);
    //-----------------------------------------------------------------------------------------
                if (cnt < 0) {
                    // A negative count means end of stream, so the loop ends after this pass.
                    stopIt();
                }
                else if (cnt > 0) {
                    _parent.kickTheReceiveTimeout();
                    // A zero count skips this block and leaves the error count unchanged.
                    boolean kept = _pktFactory.receiveBytes(_buf, 0, cnt);
                    if (kept) {
                        // The factory keeps a reference to the array, so the next read allocates a
                        // fresh one.
                        _buf = null;
                    }
                    // Resets the failure count: four exceptions followed by a read with data bring
                    // it back to 0.
                    errCnt = 0;
                }
            }
            else
            if (_mqttConnection != null) {
                if (_buf == null) {
                    _buf = new byte[65535];
                }

                //-------( DO THE READ ITSELF )-------------------------------------------------------------
                int cnt = _mqttConnection.blockingRead(_buf, 0, _buf.length);
                //-----------------------------------------------------------------------------------------
                if (cnt < 0) {
                    stopIt();
                }
                else if (cnt > 0) {
                    _parent.kickTheReceiveTimeout();
                    boolean kept = _pktFactory.receiveBytes(_buf, 0, cnt);
                    if (kept) {
                        _buf = null;
                    }
                    errCnt = 0;
                }
            }

        }
        catch ( Exception e) {
            errCnt++;
            if( errCnt >= MAXERRCNT) {
                // On the fifth consecutive exception the loop stops; earlier exceptions are
                // swallowed and the read is retried.
                _keepGoing = false;
            }
        }
    }

    @Override
    public void run() {
        // Set here rather than in the constructor, so isGoing stays false until run begins, and a
        // stopIt call made before start has no effect.
        _keepGoing = true;
        try {
            while( _keepGoing) {
                receive();
            }
        }
        finally {
            if( _parent != null) {
                // Called on every exit, including an exception escaping receive, so the parent can
                // clear or restart the thread.
                _parent.receiveThreadEnded();
            }
        }
    }

    public void stopIt () {
        _keepGoing = false;
    }

    public boolean isGoing() {
        return _keepGoing;
    }
}
