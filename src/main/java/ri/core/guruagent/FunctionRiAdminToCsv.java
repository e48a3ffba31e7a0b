/*
 * Copy function that builds each SOURCE entry as a Source_RiAdminCopy; section reading, the run
 * loop and closing all come from FunctionCopy.
 */
package ri.core.guruagent;

import java.io.IOException;

import ri.core.cff.CffReader;
import ri.core.guruagent.riadmin.Source_RiAdminCopy;

public class FunctionRiAdminToCsv extends FunctionCopy
  {
    @Override
    public String getFunctionTitle ()
      { return "Guru Agent: RiAdminLog Copy and Convert Function"; }

    @Override
    protected Source_ sourceFactory (CffReader din) throws IOException
      {
        //
        // Create the RiAdmin source item from a CFF section
        //
        return new Source_RiAdminCopy (this, din);
      }
  }
