package ri.core.guru;

import java.io.IOException;

import ri.core.pipe.PipeClientException;

/**
* Exception for errors returned from the Guru
* <Br><Br>
* Note:  Use getMessage() or toString() to get the error message from the exception<BR>
*  -- e.g instead of: e.getRiriErrorMsg()<BR>
*
*/
public class GuruException extends IOException
{
	private Exception _originalException = null;

	/**
	* Constructor
	* @param message The message
	*/
	public GuruException(String message)
	{
		super(message);
	}

	/**
	* Constructor
	* @param code The error code
	* @param message The message
	*/
	public GuruException(int code, String message)
	{
		// The message is stored as "code,message", e.g. (42, "Not found") becomes "42,Not found".
		// getGuruErrorCode parses that form back.
		super(Integer.toString(code) + ',' + message);
	}

	/**
	* Constructor
	* @param originalException The original exception
	*/
	public GuruException(PipeClientException originalException)
	{
		// A negative code means the message is stored alone, with no code prefix.
		super(originalException.getRiriErrorCode() >= 0 ? Integer.toString(originalException.getRiriErrorCode()) + ',' + originalException.getRiriErrorMsg() : originalException.getRiriErrorMsg());
		_originalException = originalException;
	}

	/**
	* Constructor
	* @param originalException The original exception
	*/
	public GuruException(Exception originalException)
	{
		// The original message may be null or empty. getGuruErrorMsg then reads it from the
		// original exception.
		super(originalException.getMessage());
		_originalException = originalException;
	}

	/**
	* Constructor
	* @param message The message
	* @param originalException The original exception
	*/
	public GuruException(String message, Exception originalException)
	{
		super(message);
		_originalException = originalException;
	}

	/**
	* Get the Guru error code
	*/
	public int getGuruErrorCode()
	{
		String msg = getGuruErrorMsg();
		try
		{
			// Returns the text before the first comma as a number. A null message, no comma or a
			// non-numeric prefix gives -1. "42,Not found" gives 42.
			return Integer.parseInt(msg.substring(0, msg.indexOf(',')));
		}
		catch (Exception e)
		{
		}
		return -1;
	}

	/**
	* Get the Guru error message
	*/
	public String getGuruErrorMsg()
	{
		String msg = getMessage();
		if (msg == null || msg.length() == 0)
		{
			if (_originalException != null)
				msg = _originalException.getMessage();
		}
		return msg;
	}

	/**
	* Get the original source exception
	*/
	public Exception getOriginalException()
	{
		return _originalException;
	}

	/**
	* Standard toString()
	*/
	@Override
	public String toString()
	{
		// Returns only the message, without the class name, so string concatenation of this
		// exception shows just the Guru text.
		return getGuruErrorMsg();
	}

}
