/*
 * Reuses FunctionCopy's section reading and run loop, but builds each SOURCE entry as a
 * Source_RiPatchCopy item.
 */
package ri.core.guruagent;

import java.io.IOException;

import ri.core.cff.CffReader;

public class FunctionRiPatchCopy extends FunctionCopy
  {
    @Override
    public String getFunctionTitle ()
      { return "Guru Agent: RiPatches Copy and Convert Function"; }

    @Override
    protected Source_ sourceFactory (CffReader din) throws IOException
      {
        //
        // Create the RiPatch source item from a CFF section
        //
        return new Source_RiPatchCopy (this, din);
      }
  }
