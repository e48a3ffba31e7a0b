/*
 * Wraps a URI string whose scheme prefix, checked with startsWith, marks it as a file or guru URI.
 */
package pelvono.sm;

public class SmUri {

	private String _uri;
	
	public SmUri(String uri) {
		_uri = uri;
	}
	
	public static SmUri fileUir(String uri) {
		return new SmUri("file:"+uri);
	}
	
	public static SmUri guruUir(String uri) {
		return new SmUri("guru:"+uri);
	}
	
	public String getUri() {
		return _uri;
	}
	
	public boolean isGuruUri() {
		return _uri.startsWith("guru");
	}
	public boolean isFileUri() {
		return _uri.startsWith("file");
	}
	/**
	 * Returns the text after the first colon; with no colon indexOf gives -1 and the whole string
	 * comes back, so "file:/a:b" gives "/a:b".
	 */
	public String getFilePath() {
		int pos = _uri.indexOf(":");
		return _uri.substring(pos + 1);
	}
}
