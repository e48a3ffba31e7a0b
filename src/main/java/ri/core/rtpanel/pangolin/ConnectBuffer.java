/*
 * Holds one pending input button and one pending output button, either of which may be null, plus
 * a mode flag that says whether pairing them should connect or disconnect. doConnect and
 * doDisconnect always return opposite values.
 */
package ri.core.rtpanel.pangolin;

public class ConnectBuffer
	{
	private PangoChgrButnInput _inButn= null;
	private PangoChgrButnOutput _outButn= null;
	/**
	 * This starts false, so a new buffer is in disconnect mode until setAction_Connect is called.
	 */
	private boolean _doConnect= false;


	public void clear()
		{
		_inButn= null;
		_outButn= null;
		//_doConnect can stay the same
		}

	public void setAction_Connect()
		{
		_doConnect= true;
		}

	public void setAction_Disconnect()
		{
		_doConnect= false;
		}

	public boolean doConnect()
		{
		return _doConnect;
		}
	public boolean doDisconnect()
		{
		return !_doConnect;
		}


	public void clearInput()
		{
		_inButn= null;
		}
	public void clearOutput()
		{
		_outButn= null;
		}

	public void setInput(PangoChgrButnInput inButn)
		{
		_inButn= inButn;
		}
	public void setOutput(PangoChgrButnOutput outButn)
		{
		_outButn= outButn;
		}

	public PangoChgrButnInput getInput()
		{
		return _inButn;
		}
	public PangoChgrButnOutput getOutput()
		{
		return _outButn;
		}

	public boolean hasInput()
		{
		if (_inButn != null)
			return true;
		else
			return false;
		}
	public boolean hasOutput()
		{
		if (_outButn != null)
			return true;
		else
			return false;
		}
	}
