/*
 * Reads every entry of a zip archive into memory and sorts the entries into two maps. Entries that
 * GuruEntry accepts are grouped under the name GuruEntry.getNameFor derives from the entry name,
 * and all other entries are kept as raw bytes under their full entry name. Each constructor hands
 * its archive to extractEntries, which closes the archive when it is done. The getters then return
 * the maps that this pass built.
 */
package ri.core.guruagent.gzptodest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import ri.core.guruagent.GuruEntry;
import ri.core.guruagent.GuruEntryException;
import ri.core.util.ZipUtils;

/**
 * <p>
 * Class representing a GZP package, containing guru entries (GuruEntry
 * objects), as well as regular (non-guru) entries.
 * </p><p>
 * Class contains everything necessary for taking an input zip file
 * and to parse out the contents as appropriate, representing each by
 * an appropriate object type.
 * </p>
 */
public class GzpExtractor {
    /*
     * Private Members:
     */
    private HashMap<String, GuruEntry> _guruEntries = null;
    /**
     * Both maps are created only when their first entry arrives, so a getter returns null rather
     * than an empty map when the archive held no entry of that kind.
     */
    private HashMap<String, byte[]> _regularEntries = null;

    /*
     * Methods:
     */
    public GzpExtractor(String pathname) throws IOException {
    	extractEntries(new ZipFile(pathname));
    }
    public GzpExtractor(File f) throws IOException {
    	extractEntries(new ZipFile(f));
    }
    public GzpExtractor(ZipFile zipFile) {
    	extractEntries(zipFile);
    }

    public HashMap<String, GuruEntry> getGuruEntries() {
    	return _guruEntries;
    }
    public HashMap<String, byte[]> getRegularEntries() {
    	return _regularEntries;
    }

    /**
     * For each zip entry, the name is split into a derived name (cid) and an extension, and the
     * bytes are read. The first entry with a given cid builds a new GuruEntry, and later entries
     * with the same cid are merged into it through set with their own extension. When GuruEntry
     * rejects an entry by throwing GuruEntryException, its bytes go to the regular map instead.
     */
    private void extractEntries(ZipFile zipFile) {
        Enumeration<? extends ZipEntry> enm = zipFile.entries();
        while (enm.hasMoreElements()) {
            ZipEntry zipEntry = enm.nextElement();
            final String name = zipEntry.getName();
            final String cid = GuruEntry.getNameFor(name);
            final String type = GuruEntry.getExtFor(name);
            byte[] contents;
            try {contents = ZipUtils.getAsBytes(zipFile, zipEntry);}
            catch (IOException e) {
                // A failed read does not stop extraction: the entry goes on with null contents,
                // after the warning below.
                contents = null;
            }
            if (contents == null)
                System.out.println("Warning: no contents for " + name);
            GuruEntry guruEntry = null;
            // This guard is needed because the guru map is still null until the first guru entry
            // has been accepted.
            if (_guruEntries != null)
                guruEntry = _guruEntries.get(cid);
            try {
                if (guruEntry == null) {
                    guruEntry = new GuruEntry(cid, type, contents);
                    if (_guruEntries == null)
                        _guruEntries = new HashMap<String, GuruEntry>();
                    // The put happens only after the constructor succeeds, so an entry that is
                    // rejected never appears in the guru map.
                    _guruEntries.put(cid, guruEntry);
                } else
                    guruEntry.set(cid, type, contents);
            } catch (GuruEntryException e) {
                // Not a guru entry, just add it here...
                if (_regularEntries == null)
                    _regularEntries = new HashMap<String, byte[]>();
                // Regular entries are keyed by the full entry name, not the cid, and the stored
                // value may be null. If set throws for a cid that already exists, the earlier
                // GuruEntry stays in the guru map while this entry's bytes land here.
                _regularEntries.put(name, contents);
            }
        }
        // A failure to close is only printed, because all contents are already held in the maps.
        try {zipFile.close();}
        catch (IOException e) {
            System.out.println("Failed to Close: " + zipFile.getName());
        }
    }

    // Testing:
    public static void main(String[] args) {
        // Manual check on a fixed local archive: it lists the entry names, prints both maps
        // ("none" when a map is null) and then unzips the archive into the same folder.
        try {
        	ZipFile zipFile = new ZipFile("C:/temp/gzptest/temp.jar");
        	GzpExtractor g = new GzpExtractor(zipFile);
            ArrayList<String> list = ZipUtils.getEntryNames(zipFile);
            {   // Print out the names of the Entries read:
                final int len = list.size();
                System.out.println("\n-----------------------------");
                System.out.println("Entry names:");
                for (int i = 0; i < len; ++i)
                    System.out.println("    " + (i+1) + ") " +
                    		list.get(i));
            }
            {   // Print out the values stored by the extractor:
            	System.out.println("\n-----------------------------");
            	HashMap<String, GuruEntry> guruEntries = g.getGuruEntries();
            	System.out.println("Guru Entries: " + ((guruEntries == null) ?
            				"none" :
            				guruEntries.toString()));
            	System.out.println("");
            	HashMap<String, byte[]> nonGuruEntries = g.getRegularEntries();
            	// HashMap.toString prints each byte[] value as its array type and hash code, not
            	// its bytes.
            	System.out.println("Regular Entries: " + ((nonGuruEntries == null) ?
        				"none" :
        				nonGuruEntries.toString()));
            }
            {   // Now expand all of the Zip Entries into 'C:/temp/gzptest':
                System.out.println("\n-----------------------------");
                final String destPath = "C:/temp/gzptest/";
                System.out.println("Extract files to " + destPath);
                ZipUtils.unzipTo(zipFile, destPath);
            }
            System.out.println("\nAll Done.");
        } catch (Exception e) { e.printStackTrace(); }
    }
}
