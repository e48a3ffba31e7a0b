package ri.core.guruagent;

import java.io.IOException;

import ri.core.cff.CffReader;
import ri.core.panel.Emit;

/**
 * Base copy function. It runs each source in order, and subclasses change only the source type
 * through sourceFactory.
 */
public class FunctionCopy extends GuruAgentFunction
  {
    protected SourcesList _sources = new SourcesList();

    @Override
    public String getFunctionTitle ()
      { return "Guru Agent: Copy Function"; }

    protected Source_ sourceFactory (CffReader din) throws IOException
      {
        //
        // Derived classes override this method to create their own source item from a CFF section
        //
        return new Source_Copy (this, din);
      }

    @Override
    protected void doYourThing()
      {
        // Execute each source in turn, stopping early if aborted
        int cnt = _sources.getSourceCnt();

        // An abort is noticed only between sources, not inside execute().
        for (int i=0; (i<cnt) && keepGoing(); ++i)
          { _sources.getSource(i).execute (); }

        if (!keepGoing())
          { log (1, "***Copy Task Aborted"); }
        else                                        // finished cleanly
          { log (2, "Finished Copying Files"); }

        // After Copy, close out source handle and any destinations changed in 'execute()'
        for (int i=0; i<cnt; ++i)
          {
            // This runs for all sources, even those skipped after an abort.
            Source_ src = _sources.getSource(i);
            src.closeDests();
            src.close();
          }
      }

    @Override
    public Boolean cffStreamIn (CffReader din) throws IOException
      {
        // Load default states, in case section is empty
        super.cffStreamIn (din);

        // Read sources and update list
        while (din.ready())
          {
            String itemName = din.getNextItem();

            if (itemName == null)
              { break; } // at EOS of current section

            // Lines starting with "#" are comment items.
            if (itemName.startsWith("#"))
              { continue; }

            if (itemName.equalsIgnoreCase("SOURCE"))
              {
                // The factory consumes the source's settings from din, so subclasses change the
                // parsing.
                _sources.addSource (sourceFactory (din));
                continue;
              }

            if (itemName.equalsIgnoreCase("DEST"))
              {
                _sources.addDest (new Destination (din));
                continue;
              }

            if (itemName.equalsIgnoreCase("CHECKSUM"))
              {
                doChecksum (din);
                continue;
              }

            // Unknown keywords are reported and skipped, and the section keeps being read.
            Emit.err ("Unrecognized keyword [" + itemName + "] reading in [" + getAgentTitle() + "] (in " + getClass().getName() + ".cffStreamIn()");
          }

        // Always returns null.
        return null;
      }

    @Override
    public String toString()
      { return super.toString() + _sources.toString(); }
  }
