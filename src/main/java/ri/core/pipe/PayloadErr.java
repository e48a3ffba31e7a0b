/*
 * Builds an error payload: error=<code>, a group separator character, then reason=<text>. Only the
 * code-and-message constructor cleans the text.
 */
package ri.core.pipe;

import ri.core.guru.GuruException;
import ri.core.riri.Ripload;

public class PayloadErr extends Ripload
{
	protected int _errno;


	public PayloadErr(int errno, String msg)
	{
		super("error=" + errno + '\u001d' + "reason=" + cleanIt(msg));
		_errno = errno;
	}


	public PayloadErr(GuruException e)
	{
		super("error=" + e.getGuruErrorCode() + '\u001d' + "reason=" + e.getGuruErrorMsg());
		_errno = e.getGuruErrorCode();
	}


	/**
	 * Skips leading spaces. If the first word holds a period, everything up to its last period is
	 * dropped, so "java.io.IOException: x" gives "IOException: x".
	 */
	private static String cleanIt(String s)
	{
		String message = s;
		int i = 0;
		int lastPeriod = -1;
		int length = message.length();
		while (i < length && message.charAt(i) == ' ')
		{
			i++;
		}
		while (i < length && message.charAt(i) != ' ')
		{
			if (message.charAt(i) == '.')
			{
				lastPeriod = i;
			}
			i++;
		}
		if (lastPeriod >= 0)
		{
			return message.substring(lastPeriod + 1);
		}
		return message;
	}


	public int getErrNo()
	{
		return _errno;
	}
}
