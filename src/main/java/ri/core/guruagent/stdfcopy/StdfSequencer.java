package ri.core.guruagent.stdfcopy;

import java.io.IOException;
import java.io.InputStream;

import ri.core.container.KeyValMap;
import ri.core.guru.GuruException;
import ri.core.guru.GuruMgr;
import ri.core.guru.Query;
import ri.core.guruagent.Logger;
import ri.core.guruagent.Source_;
import ri.core.pipe.PipeClientTimeoutException;

/**
 * Given a Summary Record and a GuruManager, uses a StdfAssembler which
 * reconstructs the STDF file.
 */
public class StdfSequencer
{
  /**
   * One assembler is reused, so each call replaces the previous assembly's temp files.
   */
  private StdfAssembler _assembler = new StdfAssembler();
  private   int        _itemCnt     = 0;


  /**
   * Returns true only when assembly completes. Missing pieces and Guru or file errors return
   * false. A Guru timeout is rethrown.
   */
  public boolean assembleThePieces(GuruMgr guru, KeyValMap kvmStdfSummary, Source_ source,
    boolean convertToSdlp, boolean allowMissingEntries) throws GuruException
  {
    int pktCntExpected = 0;

    _itemCnt++;
    if (kvmStdfSummary == null)
      pktCntExpected = 0;
    else
    {
      // The summary's SortOrder is the piece count. For example, SortOrder "5" means pieces 1 to 5
      // are expected.
      pktCntExpected = calcNoOfStdfPieces(kvmStdfSummary);
      log(3, "Item " + _itemCnt + ": Expecting " + pktCntExpected + " stdf pieces.");
    }


    // Sanity check
    if (pktCntExpected <= 0)
    {
      // Processing continues anyway. With zero expected, the sorter starts empty and only the
      // received pieces shape the list.
      log(2, "Warning, StdfSequencer Received a null summary file. Ignoring...");
    }

    // See if we have a valid "PartOf"
    String partOfId = kvmStdfSummary == null ? null : kvmStdfSummary.getValFor("ri.sys.PartOf");

    if (partOfId == null)
    {
      log(2, "StdfCopy got an empty 'PartOf' value. Ignoring...");
      return false;
    }

    // Get the data for it
    Query query = new Query("ri.sys.PartOf" + "=" + partOfId, 0);
    // Every piece shares the summary's PartOf value.
    _assembler.setup(guru, query, pktCntExpected, convertToSdlp);

    int redoCntr = 0;
    final int MAX_REDOS = 2;

    boolean redo = false;
    do
    {
      redo = false;
      try
      {
        _assembler.assemble(source, allowMissingEntries);
        return true;
      }
      catch (GuruException e)
      {
        Exception ex = e.getOriginalException();

        if (ex != null && ex instanceof PipeClientTimeoutException)
        {
          redoCntr++;
          if (redoCntr <= MAX_REDOS)
          {
            redo = true;
            log(2, "WARNING Guru Timeout. Re-trying: [" + query + "]");
          }

          throw e; // Don't know for sure if it is best at this outer level to keep going or not.
                   // we have not proven that the guru process is still running or not
        }

        log(1, "Guru Error assembling stdf file: [" + query + "]: " + e.getMessage() + ". File skipped");
        {
          return false;
        }
      }
      catch (IOException e)
      {
        log(1, "File Error assembling stdf file: [" + query + "]: " + e.getMessage() + ". File skipped");
        {
          return false;
        }
      }
      catch (IncompleteStdfException e)
      {
        // A gap in only the next-to-last piece is logged at lower severity. Either way the item is
        // skipped.
        if (e.isPossibleRaceCondition())
        {
          log(2, "Possible race condition on the next to the last stdf entry. Skipping for now... [" + query + "]");
          return false;
        }
        else
        {
          log(1, "Missing " + e.missingCnt() + " stdf pieces (" + e.missing() + "). Skipping for now... [" + query + "]");
          return false;
        }
      }
      catch (Exception e)
      {
        // write whole error to the log
        log(1,"Warning: Problem assembling stdf file (skipped): [" + query + "]: " + e.getMessage());

        System.out.println("StdfSequencer:: Warning: Problem assembling stdf file: [" + query + "]: " + e);
        System.out.println("--------------------------------------");
        e.printStackTrace();
        System.out.println("--------------------------------------\n");
        return false;
      }
      finally
      {
      }
    }
    while (redo);
  }

  public InputStream getAsStream(boolean emitSdlp) throws IOException
  {
    return _assembler.getAsStreamStdf(emitSdlp);
  }

  private void log(int level, String s)
  {
    Logger.instance().out(level, s);
  }

  /**
   * A missing, unparseable or non-positive SortOrder gives 1. For example, "abc" gives 1, "0"
   * gives 1 and "3" gives 3.
   */
  private static int calcNoOfStdfPieces(KeyValMap kvmSummary)
  {
    if (kvmSummary == null) return 0;

    // Calculate the number expected
    String s = kvmSummary.getValFor("ri.sys.SortOrder");
    int cnt;

    try {cnt = Integer.parseInt(s);}
    catch (Exception e) {cnt = 1;}

    if (cnt < 1) cnt = 1; // If there's a summary record, we ought to have at least 1 part here
    return cnt;
  }
}
