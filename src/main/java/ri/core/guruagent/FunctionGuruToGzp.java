package ri.core.guruagent;

import java.io.IOException;

import ri.core.cff.CffReader;

/**
 * A copy function whose sources are Source_GuruToGzp. Running and CFF reading come from
 * FunctionCopy.
 */
public class FunctionGuruToGzp extends FunctionCopy
  {
    @Override
    public String getFunctionTitle ()
      { return "Guru Agent: Guru To Gzp"; }

    @Override
    protected Source_ sourceFactory (CffReader din) throws IOException
      {
        //
        // Create the Guru-to-Gzp source item from a CFF section
        //
        return new Source_GuruToGzp (this, din);
      }
  }
