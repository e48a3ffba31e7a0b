package ri.core.guruagent.gzptodest;

import java.io.File;
import java.io.FileFilter;

public class GzpToDestFileFilter implements FileFilter {
	/*
	 * Private Members:
	 */
	private String matchExt = null;

	/*
	 * Constructor
	 */
	public GzpToDestFileFilter(String matchOn) {
		// "*" and "*.*" accept every file. Otherwise "*.gzp" or "gzp" matches "gzp", and "*."
		// matches only names with no extension.
		if (matchOn.equals("*") || matchOn.equals("*.*"))
			matchExt = null;									// match on everything
		else {
			// Everything after the first dot is used, so "*.tar.gz" matches "tar.gz".
			int p = matchOn.indexOf('.');
			if (p < 0)
				matchExt = matchOn;								// just use what was given
			else if (p == matchOn.length() - 1)
				matchExt = "";									// match only files with no extension
			else
				matchExt = matchOn.substring(p + 1);
		}
	}

	/*
	 * Public Methods:
	 */
	/**
	 * Test whether specified {@code File} should be accepted by filter.
	 * @param f  {@code File} to get an answer on whether to accept
	 * @return  {@code true} when {@code File} is to be accepted, otherwise {@code false}
	 */
	@Override
	public boolean accept(File f) {
		// Directories always pass, so the caller can recurse into them.
		if (f.isDirectory())
			return true;
		if (matchExt == null)
			return true;
		String ext;
		String nm = f.getName();
		// A file's extension also starts after the first dot: "a.b.gzp" yields "b.gzp" and does
		// not match "gzp". A trailing dot counts as no extension.
		int p = nm.indexOf('.');
		if (p < 0 || p >= (nm.length() - 1))
			ext = "";
		else
			ext = nm.substring(p + 1);
		return ext.equalsIgnoreCase(matchExt);
	}
}
