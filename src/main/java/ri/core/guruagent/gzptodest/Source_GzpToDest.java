/*
 * A Source_ that walks a file or directory at _location and opens each file as a GZP archive
 * through GzpExtractor. The walk keeps only the files that match _locationMatchOn, using
 * GzpToDestFileFilter. The guru entries found are passed to fetchAndSendTheList, and regular
 * entries are only counted and logged. performSourceAction sends a single entry through
 * sendOutTheData and tags its source files when the send succeeds.
 */
package ri.core.guruagent.gzptodest;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;

import ri.core.cff.CffReader;
import ri.core.cff.CffStreamable;
import ri.core.guru.GuruException;
import ri.core.guru.StreamAndByteArray;
import ri.core.guruagent.GuruAgentFunction;
import ri.core.guruagent.GuruEntry;
import ri.core.guruagent.Source_;

public class Source_GzpToDest extends Source_ implements CffStreamable {
	/*
	 * Constructors:
	 */
	public Source_GzpToDest(GuruAgentFunction parent, CffReader din)
			throws IOException {
		super(parent, din);
	}
	/**
	 * If the location does not exist, this logs at level 1 and does nothing else. The filter is
	 * built once here and shared by the whole recursive walk.
	 */
	@Override public void execute() {
		File file = new File(_location);
		if (!file.exists()) {
			log(1, "GuruAgent Unable to retrieve source files: source location '" +
					_location + "' not found.");
			return;
		}
		FileFilter filter = new GzpToDestFileFilter(_locationMatchOn);
		executeOn(file, filter);
	}
	/**
	 * A directory is handled by logging its matching-child count and recursing into each child.
	 * Any other file is treated as an archive.
	 */
	private void executeOn(File file, FileFilter filter) {
		if (file == null)
			return;
		if (file.isDirectory()) {
			File[] files = file.listFiles(filter);
			int fLen = files.length;
			String msg = "Directory '" + file.getAbsolutePath() + "' has ";
			// The count includes subdirectories, since the filter accepts every directory. The
			// wording follows the count: 0 gives "no matching files.", 1 gives "one matching
			// file.", and for example 3 gives "3 matching files.".
			switch (fLen) {
			default:
				msg += fLen + " matching files.";
				break;
			case 0:
				msg += "no matching files.";
				break;
			case 1:
				msg += "one matching file.";
				break;
			}
			if (msg != null)
				log(2, msg);
			for (int i = 0 ; i < fLen; i++)
				executeOn(files[i], filter);
			return;
		}
		// Populate the entries from the GZP source...
		GzpExtractor gzpExtractor = null;
		// Any exception while opening or reading the archive is logged at level 1 with its full
		// stack trace, and only this file is skipped, so sibling files are still processed.
		try {
			gzpExtractor = new GzpExtractor(file);
		}
		catch (Exception e) {
			log(1, "GuruAgent Unable to extract contents of '" +
					file.getAbsolutePath() + 
					"' because " + e);
			StringWriter swriter = new StringWriter();
			PrintWriter pwriter = new PrintWriter(swriter);
			e.printStackTrace(pwriter);
			pwriter.close();
			log(1, swriter.toString());
			return;
		}

		HashMap<String, GuruEntry> guruEntries = gzpExtractor.getGuruEntries();
		// A null map means no entries of that kind and is counted as 0.
		final int gLen = (guruEntries == null ? 0 : guruEntries.size());
		
		HashMap<String, byte[]> regularEntries =
			gzpExtractor.getRegularEntries();
		final int rLen = (regularEntries == null ? 0 : regularEntries.size());
		
		switch (gLen) {
		default:
			log(2, "Found " + gLen + " guru entries.");
			break;
		case 0:
			log(2, "No guru entries found.");
			break;
		case 1:
			log(2, "Found 1 guru entry.");
			break;
		}
		
		// Unlike the guru count, zero regular entries produces no log line.
		switch (rLen) {
		default:
			log(2, "Found " + rLen + " regular (non-guru) entries.");
			break;
		case 0:
			break;
		case 1:
			log(2, "Found 1 regular (non-guru) entry.");
			break;
		}
		
		// Iterate over the source entries, sending to dest as you go...
		fetchAndSendTheList(guruEntries);
	}
	
	
	// Standard Source_ Overrides:
	@Override protected void startSourceActions() {
		// Nothing to do...
	}
	/**
	 * An entry with a null CID is logged and skipped. Source files are tagged only when
	 * sendOutTheData reports success.
	 */
	@Override protected void performSourceAction(GuruEntry guruEntry) {
		final String cidVal = guruEntry.getCid();
		if (cidVal == null) {
			log(1, getSourceDescription() + ": No CID found for entry: [" +
					guruEntry + "] Skipped.");
			return;
		}
		boolean ok = sendOutTheData(guruEntry);
		// If successfully deployed to destination, tag success to
		//  all source files contributing to this guru entry:
		if (ok)
			tagSourceFilesAsSuccessfullyCopied(guruEntry);
	}
	@Override protected void finishSourceActions() {
		// Nothing to do...
	}
	/**
	 * This always throws GuruException, because this source delivers data only entry by entry
	 * through performSourceAction.
	 */
	@Override protected StreamAndByteArray getSourceStreamData()
			throws GuruException {
		throw new GuruException("performSourceAction(KeyValMap) not a valid " +
				"call for class " + this.getClass().getName());
	}
	/**
	 * This label prefixes this source's log messages, for example the skipped-CID warning.
	 */
	@Override protected String getSourceDescription() {
		return "GzpToDest";
	}
	@Override protected void addInNeededKeys(List<String> keys) {
		// Nothing to do...
	}
}
