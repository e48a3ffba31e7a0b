/*
 * Passes plain log messages to PelvonoEmit.out and drops error, debug and verbose messages and
 * exceptions.
 */
package pelvono;

import pelvono.util.PelvonoLoggerInterface;

public class PelvonoEmitLogger implements PelvonoLoggerInterface
	{

	@Override
	public void log(String message)
		{
		PelvonoEmit.out(message);
		}

	@Override
	public void logError(String message)
		{
		}

	@Override
	public void logDebug(String message)
		{
		}

	@Override
	public void logVerbose(String message)
		{
		}

	@Override
	public void logError(Exception e)
		{
		}

	}
