/*
 * A copy source that gathers every selected RiAdmin log entry during the source pass, then in the
 * finishing step compiles them all into one converter and sends a single CSV of the combined data.
 * The output goes with the first entry's attributes, and each source is tagged as copied only when
 * the send reports success.
 */
package ri.core.guruagent.riadmin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ri.core.cff.CffReader;
import ri.core.cff.CffStreamable;
import ri.core.container.KeyValMap;
import ri.core.guru.GuruException;
import ri.core.guru.StreamAndByteArray;
import ri.core.guruagent.GuruAgentFunction;
import ri.core.guruagent.Source_;

public class Source_RiAdminCopy extends Source_ implements CffStreamable {
  private ArrayList<KeyValMap> _sourceList = new ArrayList<KeyValMap>();
  
  public Source_RiAdminCopy(GuruAgentFunction parent, CffReader din) throws IOException {
    super(parent,din);
  }
  
  @Override protected void startSourceActions() {
    _sourceList.clear();
  }
  /**
   * Entries are only queued here; every fetch and conversion happens in finishSourceActions.
   */
  @Override protected void performSourceAction(KeyValMap kvm) throws GuruException {
    _sourceList.add(kvm);
  }
  @Override protected void finishSourceActions() throws GuruException {
    RiAdminLogConverter conv = new RiAdminLogConverter(getGuru());
    KeyValMap kvm;
    KeyValMap kvmSumm = null;
    int fileCount = _sourceList.size();
    byte[] byteData = null;
    byte[] guruAttributes = null;
    String csvString = null;
    boolean itWorked;
    
    // Stops early when the parent asks to stop, leaving the remaining entries uncompiled.
    for (int i=0; i<fileCount && _parent.keepGoing(); i++) {
      kvm = _sourceList.get(i);
      // The first entry's attributes describe the single output file.
      if (kvmSumm == null) kvmSumm = kvm;
      log(2,i+". Compiling: ["+kvm.toStringAbbrev()+"]");
      conv.compileDataFor(kvm);
    }
    if (fileCount > 0) {
      csvString = conv.toCsv();
      // Encodes with the platform default charset.
      byteData = csvString == null ? null : csvString.getBytes();
      // Needed only when the parent stopped before the loop ran once.
      if (kvmSumm == null) kvmSumm = new KeyValMap();
      log(2,"Transferring Output File: ["+kvmSumm.toStringAbbrev()+"]");
      // No separate attributes are passed; only the summary entry goes with the data.
      itWorked = sendOutTheData(byteData, guruAttributes, kvmSumm);
      if (itWorked) {
        log(2,"Tagging Source Files as Copied");
        for (int i=0; i<fileCount && _parent.keepGoing(); i++) {
          kvm = _sourceList.get(i);
          tagSourceFilesAsSuccessfullyCopied(kvm);
        }
      }
    }
  }

  /**
   * Returns null because the data is built in finishSourceActions rather than read from a stream.
   */
  @Override protected StreamAndByteArray getSourceStreamData() {
    return null;
  }

  @Override protected String getSourceDescription() {
    return "RiAdminCopy";
  }

  @Override protected void addInNeededKeys(List<String> keys) {}
}
