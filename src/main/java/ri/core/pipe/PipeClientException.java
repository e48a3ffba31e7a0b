package ri.core.pipe;

/**
 * Error answer from the RIRI server to a request sent by a PipeClient.
 */
public class PipeClientException extends PipeException
{
	private int _ririErrorCode;
	private String _ririErrorMsg;


	public PipeClientException(int ririErrorCode, String ririErrorMsg)
	{
		super(ririErrorCode >= 0 ? Integer.toString(ririErrorCode) + ',' + ririErrorMsg : ririErrorMsg);
		_ririErrorCode = ririErrorCode;
		_ririErrorMsg = ririErrorMsg;
	}


	public int getRiriErrorCode()
	{
		return _ririErrorCode;
	}


	public String getRiriErrorMsg()
	{
		return _ririErrorMsg;
	}
}
