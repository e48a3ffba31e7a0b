/*
 * Copies one patch object to the destinations for each key-value map passed to
 * performSourceAction, using that map's ri.sys.Cid. createEmitNotesSummaryFile does the work in a
 * fixed order. It reads the object, its keys and its key values from the guru, and builds one CFF
 * buffer: a GURUKEYS item, then the object's items with a metadata end marker inserted. It sends
 * that buffer first. Only if that send succeeds does it pack the same object into a gzp and send
 * it. The source is tagged as copied only when both sends succeed.
 */
package ri.core.guruagent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import ri.core.cff.CffReader;
import ri.core.cff.CffStreamable;
import ri.core.cff.CffWriter;
import ri.core.container.KeyValMap;
import ri.core.guru.GuruException;
import ri.core.guru.GuruMgr;
import ri.core.guru.GzpMaker;
import ri.core.guru.KvqList;
import ri.core.guru.Query;
import ri.core.guru.QuerySingle;
import ri.core.guru.StreamAndByteArray;
import ri.core.util.Csv;

/**
 * Copies a patch object from the guru: sends its keys and contents as a .cff file, then sends the object packed into a temporary .gzp file.
 */
public class Source_RiPatchCopy extends Source_ implements CffStreamable {

   private ArrayList<KeyValMap> _sourceList = new ArrayList<KeyValMap>();

   public Source_RiPatchCopy(GuruAgentFunction parent, CffReader din) throws IOException {
      super(parent, din);
   }

   protected void startSourceActions() {
      _sourceList.clear();
   }

   protected void performSourceAction(KeyValMap kvm) throws GuruException {
      GuruMgr guru = getGuru();
      // With no guru connection the map is skipped and nothing is logged.
      if (guru == null) return;

      String cid = kvm.getValFor("ri.sys.Cid");
      if (cid == null) {
         log(2, "RiPatch Copy: No cid found in [" + kvm + "]. Ignoring...");
      }
      else {
         createEmitNotesSummaryFile(guru, kvm, cid);
      }
   }

   protected void finishSourceActions() throws GuruException {
      // no action needed
   }

   protected StreamAndByteArray getSourceStreamData() {
      return null;  // not used by this source
   }
   
   protected String getSourceDescription() {
      return "RiPatchCopy";
   }

   protected void addInNeededKeys(List<String> keys) {
   }

// ==================================================================================================================
   //
   //  private methods
   //
// ==================================================================================================================
   private void createEmitNotesSummaryFile(GuruMgr guru, KeyValMap kvm, String cid) throws GuruException {
      // The single-Cid query is used three times: for the raw object bytes, which are parsed as
      // CFF, for the key names, and for those keys' values.
      Query query = new QuerySingle(cid);
      CffReader din = new CffReader(new InputStreamReader(new ByteArrayInputStream(guru.objRetrieve(query))));
      List keys = guru.keysQuery(query);
      KvqList kvq = guru.keyValuesQuery(query, keys);
      KeyValMap kvmKeys;
      // Only the first returned map is used; an empty result leaves kvmKeys null.
      if (kvq.size() > 0) kvmKeys = kvq.get(0);
      else kvmKeys = null;

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      CffWriter dout = new CffWriter(baos);
      boolean isOk = true;
      int len = (kvmKeys == null ? 0 : kvmKeys.size());
      // With no key values, isOk is false, so the buffer is still built below but never sent.
      if (len == 0) isOk = false;
      try {
         dout.putItem("GURUKEYS");
         // The abbreviated map string is split by Csv, and each entry is written as one line. The
         // loop bound comes from the map's size, so the split must yield at least that many
         // entries.
         String[] sa = (kvmKeys == null ? new String[0] : Csv.toArray(kvmKeys.toStringAbbrev(true)));
         for (int i = 0; i < len; i++) {
            dout.putLine(sa[i]);
         }
      }
      catch (IOException e) {
         log(2, "RiPatch Copy: Error writing out guru keys for [" + kvm + "]: " + e.getMessage());
         isOk = false;
      }

      boolean placedMetadataEndMarker = false;
      try {
         // The object's first item is copied with putItem, so it is never tested against the
         // metadata names and never gets the marker in front of it.
         String item = din.getNextItem();
         dout.putItem(item);
         boolean done = false;
         // A null line means the current item has ended, so the next item name is read. A null
         // item name ends the copy.
         while (din.ready() && !done) {
            String s = din.getNextLineAsString();
            if (s == null) {
               s = din.getNextItem();
               if (s == null) done = true;
               else {
                  // mark the end of the metadata sections before the first other item
                  if (!placedMetadataEndMarker
                        && s != null
                        && !s.equalsIgnoreCase("INFO")
                        && !s.equalsIgnoreCase("DESCRIPTION")
                        && !s.equalsIgnoreCase("PREREQS")) {
                     dout.write("$$$END_METADATA$$$\n");
                     placedMetadataEndMarker = true;
                  }
                  // Later items are written raw as ':' plus the item name rather than through
                  // putItem.
                  dout.write(':');
                  dout.write(s);
                  dout.write("\n");
               }
            }
            else {
               dout.write(s);
               dout.write("\n");
            }
         }
      }
      catch (IOException e) {
         log(2, "RiPatch Copy: Error writing out guru object for [" + kvm + "]: " + e.getMessage());
         isOk = false;
      }

      // Any failure while writing the keys or copying the object, or an empty key set, ends here
      // and nothing is sent.
      if (!isOk) {
         log(2, "[" + kvm.toStringAbbrev(true) + "] Not Copied");
      }
      else {
         try {
            // Closing flushes the writer into baos, which must happen before toByteArray; close
            // errors are ignored.
            dout.close();
         }
         catch (Exception e) {
            // ignored
         }
         byte[] ba = baos.toByteArray();
         boolean result;
         // The first send carries the CFF buffer, passing null and the incoming map as the other
         // arguments.
         result = sendOutTheData(ba, null, kvm);
         if (!result) {
            log(2, "[" + kvm.toStringAbbrev(true) + "] not copied");
         }
         else {
            // keys and object were sent; now send the object packed as a gzp
            GzpMaker gzm = null;
            try {
               // The gzp is built under a fixed temporary name and sent under "$" + cid + ".gzp$";
               // for example, cid ABC gives "$ABC.gzp$".
               gzm = new GzpMaker(getGuru(), "$temp$.gzp");
               gzm.fetchAndAppend(cid);
               byte[] byteData = gzm.finalizeAndFetchBytes();
               result = sendOutTheData(byteData, null, "$" + cid + ".gzp$");
            }
            catch (Exception e) {
               // A failure while building or sending the gzp is logged at level 1 and leaves the
               // source untagged.
               log(1, "Unable to create a temporary gzp file on the local file system because: " + e.getMessage());
               result = false;
            }
            if (result) {
               tagSourceFilesAsSuccessfullyCopied(kvm);
            }
         }
      }
   }
}
