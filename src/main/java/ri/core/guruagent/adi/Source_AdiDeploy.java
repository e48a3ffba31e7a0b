/*
 * Deploys .gzp packages found under a directory tree into each destination guru. It reconciles the
 * guru's RiPermissionUser records, those whose ri.sys.Type is this agent's unique id, against the
 * files. A file and a record match when the file name without extension equals the record's Title
 * and the file's parent directory path equals its FilePath. A record with no matching file is
 * deleted by its Cid. A file with no matching record is extracted, its guru entries are sent, and
 * then a new RiPermissionUser record is saved through GuruFileSignAndSave.
 */
package ri.core.guruagent.adi;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import ri.core.cff.CffReader;
import ri.core.cff.CffStreamable;
import ri.core.container.QuickList;
import ri.core.guru.GuruException;
import ri.core.guru.GuruMgr;
import ri.core.guru.KvqList;
import ri.core.guru.Query;
import ri.core.guru.StreamAndByteArray;
import ri.core.guruagent.Destination;
import ri.core.guruagent.GuruAgentFunction;
import ri.core.guruagent.GuruEntry;
import ri.core.guruagent.Source_;
import ri.core.guruagent.gzptodest.GzpExtractor;

public class Source_AdiDeploy extends Source_ implements CffStreamable {

   /**
    * The filter accepts directories so getFiles can descend into them, plus files ending in .gzp
    * in any case.
    */
   private FileFilter _sourceFileFilter;

   public Source_AdiDeploy(GuruAgentFunction parent, CffReader din) throws IOException {
      super(parent, din);

      // accept directories (for recursion) and .gzp files
      _sourceFileFilter = new FileFilter() {
         public boolean accept(File f) {
            if (f.isDirectory()) return true;
            return f.getName().toLowerCase().endsWith(".gzp");
         }
      };
   }

   /**
    * Core execute method.
    */
   public void execute() {
      // get the source (e.g. a file directory)
      File sourceDir = new File(_location);
      // A missing or non-directory location is logged at level 1 and no destination is touched.
      if (!sourceDir.exists()) log(1, "Error: " + getSourceDescription() + " unable to retrieve source files: source location '" + _location + "' not found.");
      else if (!sourceDir.isDirectory())
         log(1, "Error: " + getSourceDescription() + " requires the source be a file directory. '" + _location + "' is not a directory.");
      else {

         int destCnt = getDestinationsCnt();
         if (destCnt < 1) log(1, "Error: No destination specified for files. Aborted.");
         else {
            // Each destination is reconciled on its own, and executeOn rescans the directory for
            // each one.
            for (int i = 0; i < destCnt; i++) {
               executeOn(sourceDir, getDestination(i));
            }
         }
      }
   }

   private void executeOn(File sourceDir, Destination dest) {
      GuruMgr destGuru = dest.getDestGuru();
      if (destGuru == null) {
         log(1, "Error: unable to connect to destination [" + dest + "]. Aborted.");
         return;
      }

      // get the current 'contents of the guru'
      Query query = new Query("ri.sys.ObjClass=RiPermissionUser,ri.sys.Type=" + _ADI_uniqueId, 0);
      List<String> keys = new QuickList("ri.sys.Cid,ri.sys.Title,ri.sys.FilePath");
      KvqList guruFilesKvq = null;
      try {
         guruFilesKvq = destGuru.keyValuesQuery(query, keys);
      }
      catch (GuruException e) {
         // Guru error code 102 does not abort: guruFilesKvq stays null, gLen is 0, and every file
         // is then installed. Any other code aborts this destination only.
         if (e.getGuruErrorCode() != 102) {
            log(1, "Error fetching current guru contents for compare with source dir. Aborted");
            return;
         }
      }
      int gLen = (guruFilesKvq == null ? 0 : guruFilesKvq.size());
      log(2, "Guru has " + gLen + " matching files for source " + sourceDir.getAbsolutePath() + ", id=" + _ADI_uniqueId);

      // get the current 'contents of the source dir'
      File[] diskFiles = getSourceFilesFrom(sourceDir, _sourceFileFilter);
      int fLen = (diskFiles == null) ? 0 : diskFiles.length;
      log(2, "Directory '" + sourceDir.getAbsolutePath() + "' has " + fLen + " matching files.");

      // FIRST reconcile the source dir with the guru -- get rid of anything in Guru that is not in directory
      // Uninstall:  there is no longer a corresponding file in the source dir
      String vspecName;
      String vspecTitle;
      String fpath;
      boolean foundIt;
      // This is the uninstall pass. A record whose Title or FilePath is null can never match, so
      // it is deleted.
      for (int i = 0; i < gLen; i++) {
         vspecName = guruFilesKvq.getMap(i).getValFor("ri.sys.Title");
         // Although named vspecTitle, this holds the record's Cid, which uninstallIt deletes by.
         vspecTitle = guruFilesKvq.getMap(i).getValFor("ri.sys.Cid");
         fpath = guruFilesKvq.getMap(i).getValFor("ri.sys.FilePath");
         foundIt = false;
         for (int j = 0; j < fLen && !foundIt; j++) {
            if (vspecName != null && fpath != null && vspecName.equals(getNameOnly(diskFiles[j])) && fpath.equals(diskFiles[j].getParentFile().getAbsolutePath())) {
               foundIt = true;
            }
         }
         if (!foundIt) {
            uninstallIt(destGuru, vspecTitle);
         }
      }

      // THEN reconcile the directory to the Guru -- install anything that is in the Directory but not in Guru
      String vspecSourceName;
      // This is the install pass. It uses the listing and records fetched before the uninstall
      // pass and the same match rule in reverse. For example, a file a.gzp in directory D matches
      // a record with Title "a" and FilePath equal to D's absolute path.
      for (int i = 0; i < fLen; i++) {
         vspecSourceName = getNameOnly(diskFiles[i]);
         fpath = diskFiles[i].getParentFile().getAbsolutePath();
         foundIt = false;
         for (int j = 0; j < gLen && !foundIt; j++) {
            if (vspecSourceName != null && fpath != null && vspecSourceName.equals(guruFilesKvq.getMap(j).getValFor("ri.sys.Title")) && fpath.equals(guruFilesKvq.getMap(j).getValFor("ri.sys.FilePath"))) {
               foundIt = true;
            }
         }
         if (!foundIt) {
            installIt(vspecSourceName, fpath, destGuru, diskFiles[i]);
         }
      }
   }

   private static File[] getSourceFilesFrom(File dir, FileFilter fileFilter) {
      ArrayList<File> list = getFiles(dir, fileFilter);
      int len = (list == null ? 0 : list.size());
      // The array is never null and has length 0 when no files are found.
      File[] files = new File[len];
      for (int i = 0; i < len; i++) files[i] = list.get(i);
      return files;
   }

   /**
    * Directories are descended recursively, and files passing the filter are collected. A
    * non-directory argument is returned as a one-element list without being filtered. A null
    * argument, or a null result from listFiles, gives no entries.
    */
   private static ArrayList<File> getFiles(File source, FileFilter fileFilter) {
      ArrayList<File> list = new ArrayList<File>();
      if (source == null) return list;
      if (source.isDirectory()) {
         File[] files = source.listFiles(fileFilter);
         int cnt = (files == null ? 0 : files.length);
         for (int i = 0; i < cnt; i++) {
            File aFile = files[i];
            if (aFile.isDirectory()) {
               ArrayList<File> a = getFiles(aFile, fileFilter);
               for (int j = 0; j < a.size(); j++) {
                  list.add(a.get(j));
               }
            }
            else {
               list.add(aFile);
            }
         }
      }
      else {
         list.add(source);
      }
      return list;
   }

   private void uninstallIt(GuruMgr destGuru, String vspecCID) {
      try {
         destGuru.objDelete(new Query("ri.sys.Cid=" + vspecCID));
      }
      catch (GuruException e) {
         // A failed delete is only logged, and the remaining records are still processed.
         log(1, "Error trying to uninstall vspec '" + vspecCID + "' from guru: " + e);
      }
   }

   private void installIt(String vspecName, String srcFilePath, GuruMgr destGuru, File gzpFile) {
      if (gzpFile == null) return;
      GzpExtractor gzpExtractor = null;
      try {
         gzpExtractor = new GzpExtractor(gzpFile);
      }
      catch (Exception e) {
         // If the gzp cannot be opened, the message and stack trace are logged at level 1. The
         // file is then skipped, so no permission record is saved for it.
         log(1, getSourceDescription() + " unable to extract contents of '" + gzpFile.getAbsolutePath() + "' because " + e);
         StringWriter swriter = new StringWriter();
         PrintWriter pwriter = new PrintWriter(swriter);
         e.printStackTrace(pwriter);
         pwriter.close();
         log(1, swriter.toString());
         return;
      }

      // copy the guru entries out
      HashMap<String, GuruEntry> guruEntries = gzpExtractor.getGuruEntries();
      int gLen = (guruEntries == null ? 0 : guruEntries.size());
      log(2, "    Found " + gLen + " guru entries.");

      // A null entry map is replaced by an empty one so the loop below does nothing.
      Iterator<String> iter = (guruEntries == null ? new HashMap<String, GuruEntry>() : guruEntries).keySet().iterator();
      GuruEntry guruEntry;
      String cidVal;
      boolean allWentWell = true;
      // The loop stops early once the parent's keepGoing returns false.
      while (iter.hasNext() && _parent.keepGoing()) {
         String cid = null;
         try {
            cid = iter.next();
            guruEntry = guruEntries.get(cid);
            cidVal = (guruEntry == null ? null : guruEntry.getCid());
            // An entry without a Cid is logged and skipped but does not clear allWentWell.
            if (cidVal == null) {
               log(1, getSourceDescription() + ": No CID found for entry: [" + guruEntry + "] Skipped.");
            }
            else if (sendOutTheData(guruEntry)) tagSourceFilesAsSuccessfullyCopied(guruEntry);
            else allWentWell = false;
         }
         catch (Exception e) {
            log(1, "Error Retrieving entry [" + cid + "]: " + e);
            allWentWell = false;
         }
      }

      // The record is saved only if every send succeeded and every entry was visited. If the loop
      // was stopped early, no record is written, so the file still has no matching record on a
      // later run.
      if (allWentWell && !iter.hasNext()) {
         try {
            GuruFileSignAndSave g = new GuruFileSignAndSave(destGuru, _ADI_username, _ADI_passwd, _ADI_groupRid, vspecName, srcFilePath, _ADI_uniqueId);
            g.savePermissionUser();
         }
         catch (GuruException e) {
            log(1, "Error: Unable to install RiPermissionUser file for user=[" + _ADI_username + "], groupRID=[" + _ADI_groupRid + "] because: " + e);
         }

      }
   }

   protected StreamAndByteArray getSourceStreamData() throws GuruException {
      // This source supplies no stream data, so any call to this method throws.
      throw new GuruException("performSourceAction(KeyValMap) not a valid call for class " + getClass().getName());
   }

   protected String getSourceDescription() {
      return "ADI Deployment Agent";
   }

   protected void addInNeededKeys(List<String> keys) {
   }

   // ==================================================================================================================
   //
   //  private methods
   //
   // ==================================================================================================================


   private String getNameOnly(File f) {
      String nm = f.getName();
      // Only the last extension is removed: "a.b.gzp" gives "a.b". A name without a dot is
      // returned whole, and a name starting with its only dot gives an empty string.
      int p = nm.lastIndexOf('.');
      if (p >= 0) return nm.substring(0, p);
      return nm;
   }


   /**
    * Lists every file under a fixed directory, using a filter that accepts everything, and prints
    * each index with its absolute path.
    */
   public static void main(String[] args) {

      FileFilter _sourceFileFilter = new FileFilter() {
         public boolean accept(File f) {
            if (f.isDirectory()) return true;
            return true;
         }
      };

      File[] results = getSourceFilesFrom(new File("\\\\tsclient\\C\\temp\\"), _sourceFileFilter);
      File f;
      for (int i = 0; i < results.length; i++) {
         f = results[i];
         System.out.println(i + ">" + (f == null ? "null" : f.getAbsolutePath()));
      }
      System.out.println("Done");
   }


}
