/*
 * Returns the editor the RiChgr_ supplies itself, or a new EditrDefault when it supplies none; the
 * private constructor prevents instances.
 */
package ri.core.rtpanel.pangolin;

import ri.core.display.EditrDefault;
import ri.core.display.RiComponentEditor;

public class PangoEditrFactory
{
    private PangoEditrFactory()
    {}


    public static RiComponentEditor makeEditrFor(RiChgr_ tpm)
    {
	RiComponentEditor rce = tpm.getEditr();
	      
	if (rce != null)
	{
	    return rce;
	}

	return new EditrDefault();
    }
}
