/*
 * Runs the pipe client over an MQTT connection. init stores the connection options, tears down any
 * earlier connection and threads, and configures a new connection. It then starts the receive
 * thread, optionally runs the authentication handshake, starts the keep-alive thread and notifies
 * reconnect listeners. Sends pass bytes to the connection, and the receive thread pulls incoming
 * bytes through blocking reads. The connection field is the shared state: null means closed, and
 * startReceiveThread refuses to run without it.
 */
package ri.core.pipe;

import java.io.IOException;

import org.eclipse.paho.client.mqttv3.MqttException;

import ri.core.container.ByteBuffer;
import ri.core.guru.GuruConnectInfo;
import ri.core.panel.Emit;
import ri.core.riri.Ripload;

public class PipeClientMqtt extends PipeClientBase_ {

    /**
     * Null while the pipe is closed; isPipeOpen and getConnectionName report from this field
     * alone.
     */
    private MqttConnection       _mqttConnection           = null;

    public PipeClientMqtt () {
        super("Mqtt");
        _mqttConnection = new MqttConnection(null);
    }
    @Override
    public String init(GuruConnectInfo guruConnectInfo, boolean doAuthenticate,
                     boolean autoRetry, boolean activeReconnect)
                     throws IOException {
        _guruConnectInfo = guruConnectInfo;
        _doAuthenticate = doAuthenticate;
        _autoRetry = autoRetry;
        _activeReconnect = activeReconnect;

        // Teardown comes first so that re-initialising releases the previous connection and
        // receive thread before a new connection is configured.
        closeupSocketsAndThreads();

        try {
            guruConnectInfo.getIp();
            String riPath = "";

            // Connects to a local broker with a generated client id
            _mqttConnection = new MqttConnection("");
            // Port 1883 is the standard unencrypted MQTT port, and QoS 2 is MQTT's exactly-once
            // delivery level.
            _mqttConnection.setBroker("localhost", 1883);
            _mqttConnection.generateClientId();
            _mqttConnection.setTopic(riPath);
            _mqttConnection.setQos(2);
        }
        catch (Exception ex) {
            // Any configuration failure is rethrown as a PipeException, which is an IOException,
            // so it fits the declared throws clause.
            throw new PipeException("Unable to open connection to "+guruConnectInfo+
                                    " because "+ex);
        }
        if( _verbose) {
            Emit.out(toString());
        }
        // The receive thread is started with a null listener before the optional handshake and
        // before the keep-alive thread.
        startReceiveThread(null);
        if( doAuthenticate) {
            doAuthenticateHandshake();
        }
        startKeepAliveThread();
        firePipeClientReconnected();
        // Concatenating with an empty string yields the connect info's string form, or "null" if
        // it is null.
        return _guruConnectInfo+"";
    }

    @Override
    protected void closeupSocketsAndThreads() {
        super.closeupSocketsAndThreads();
        if( _mqttConnection != null) {
            try {
                // A failed disconnect is ignored so that the receive thread below is still
                // stopped.
                _mqttConnection.disconnect();
                _mqttConnection = null;
            }
            catch (Exception ex) {
                // Doesn't matter
            }
        }
        if( _rcvThread != null) {
            // stopIt only clears the loop flag, so the thread ends once its current blocking read
            // returns.
            _rcvThread.stopIt();
            _rcvThread = null;
        }
    }

    @Override
    protected void startReceiveThread (PktListener pktListener)
          throws PipeException {
        if( _mqttConnection != null) {
            // A new thread is created only when there is none or the old one has stopped, so
            // repeated calls do not start a second reader on the same connection.
            if( (_rcvThread == null) || ! _rcvThread.isGoing()) {
                _rcvThread = new PipeReceiveThread(this, _mqttConnection, new PktFactory(this, pktListener));
                _rcvThread.start();
            }
        }
        else {
            String msg = "PipeClient["+_instanceNdx+"]:: unable to create/start receive thread because: no socket connection.";
            throw new PipeException(msg);
        }
    }

    @Override
    public int lowLevelBlockingRead(byte b[]) throws IOException {
        return _mqttConnection.blockingRead(b, 0, b.length);
    }

    @Override
    public void lowLevelSend(byte msg[], int offset, int len) throws IOException {
        // Every send counts as activity, so the keep-alive timer is reset before sending.
        kickTheKeepAlive();
        try {
            if (_mqttConnection != null) {
                // Sends only the requested slice: offset 4 with len 10 copies bytes 4 to 13. When
                // the connection is null the send is skipped without an error.
                _mqttConnection.send(java.util.Arrays.copyOfRange(msg, offset, offset + len), true);
            }
        }
        catch (MqttException e) {
            // Only the MQTT exception's message is carried into the IOException.
            throw new IOException(e.getMessage());
        }
    }

    @Override
    public void lowLevelSend(Pkt pkt) throws IOException {
        kickTheKeepAlive();
        try {
            if (_mqttConnection != null) {
                Ripload pload = pkt.getPayload();
                ByteBuffer bb = new ByteBuffer();
                // A null payload counts as zero messages, so an empty byte array is sent;
                // otherwise the messages are joined in index order with no separator added here.
                int msgCnt = (pload == null) ? 0 : pload.getMsgCnt();
                for (int i = 0; i < msgCnt; i++) {
                    bb.append(pload.getAsBytes(i));
                }
                _mqttConnection.send(bb.toBytes(), true);
            }
        }
        catch (MqttException e) {
            throw new IOException(e.getMessage());
        }
    }

    @Override
    public boolean isPipeOpen() {
        // Reports only whether a connection object exists.
        if(_mqttConnection != null) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public String getConnectionName() {
        String nm = (_mqttConnection == null) ? null: _mqttConnection.getDescription();
        // Gives "none" both when the pipe is closed and when the connection has no description.
        return ((nm == null) ? "none": nm);
    }
}
