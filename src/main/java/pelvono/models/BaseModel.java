/*
 * Base channel model whose passSmToApp and handleMessage do nothing until a subclass overrides
 * them.
 */
package pelvono.models;

import pelvono.portal.PelvonoAppPortal;
import pelvono.sm.SystemMessage;

public class BaseModel extends PelvonoAppPortal
	{
	
	public void passSmToApp(SystemMessage msg)
		{
		}
	
	public void handleMessage(String channel, SystemMessage sm)
		{
		}
	}
