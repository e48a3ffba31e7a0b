/*
 * Runs FunctionCopy's reading and copy loop with each SOURCE entry built as a Source_StdfCopy
 * item.
 */
package ri.core.guruagent;

import java.io.IOException;

import ri.core.cff.CffReader;
import ri.core.guruagent.stdfcopy.Source_StdfCopy;

public class FunctionStdfCopy extends FunctionCopy
  {
    @Override
    public String getFunctionTitle ()
      { return "Guru Agent: STDF Copy and Convert Function"; }

    @Override
    protected Source_ sourceFactory (CffReader din) throws IOException
      {
        //
        // Create the STDF source item from a CFF section
        //
        return new Source_StdfCopy (this, din);
      }
  }
