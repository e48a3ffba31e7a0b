/*
 * Holds the shared base for Guru managers. It keeps listener registration with close and reconnect
 * notification, a per-instance scope string and superuser access mode, the connect info, and
 * static helpers that read and write whole files as byte arrays. Subclasses supply the pipe
 * connection and all object, key, attribute and system-message operations through the abstract
 * methods. The concrete time, id and name lookups here all go through attributeQuery. getGuruScope
 * joins the stored scope with the access suffix.
 */
package ri.core.guru;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ri.core.container.KeyValMap;
import ri.core.container.KeyValPair;
import ri.core.guru.sm.GuruSystemMessage;
import ri.core.guru.sm.SmBytesReceiver;
import ri.core.pipe.PipeClient;
import ri.core.pipe.Pkt;
import ri.core.riri.Ripload;
import ri.core.riri.RiriApp;
import ri.core.util.Csv;

/**
 * This is the general superclass for specialized GuruMgrs.
 */
public abstract class GuruMgr {
  /**
   * Mutable and shared by all instances: setDefaultGuruScope replaces it, and each new instance
   * copies it into _guruScope when constructed.
   */
  private static String DEFAULT_GURUSCOPE = "\035SCOPE=ALL";
  public  static final String SCOPE_ALL    = "SCOPE=ALL";
  public  static final String SCOPE_LOCAL  = "SCOPE=LOCAL";
  public  static final String SCOPE_REMOTE = "SCOPE=REMOTE";
  public  static final String SCOPE_SYSTEM = "SCOPE=SYSTEM";

  /**
   * getGuruScope appends this to the scope when superuser mode is on; it begins with the same \035
   * separator as the scope members.
   */
  public  static final String ACCESS_SUPERUSER = "\035USER=SYSTEM";
  /**
   * Null marks normal access, and _accessMode is compared by reference against these two
   * constants.
   */
  public  static final String ACCESS_NORMAL    = null;

  private String _guruScope         = DEFAULT_GURUSCOPE;
  /**
   * Holds only one earlier scope: each setGuruScope overwrites it, so restoreGuruScope undoes just
   * the latest change.
   */
  private String _savedGuruScope    = null;

  private String        _accessMode        = ACCESS_NORMAL;    
  private ArrayList<GuruMgrListener> _guruMgrListeners = new ArrayList<GuruMgrListener>();

  protected GuruMgr() {}

  public void addGuruMgrListener(GuruMgrListener l) {
    // Duplicates are ignored, so a listener added twice still gets each event once.
    if (!_guruMgrListeners.contains(l)) {
      _guruMgrListeners.add(l);
    }
  }
  public void removeGuruMgrListener(GuruMgrListener l) {
    _guruMgrListeners.remove(l);
  }
  public void closeUpGuruModel() {
    fireGuruMgrClosed();
  }
  /**
   * Hook for subclasses to tell the Guru Model to close up; does nothing
   * by default.
   */
  public void tellGuruToClose() {}
  /**
   * Copies the listeners into an array before calling them, so a listener that adds or removes
   * listeners from inside guruMgrClosed does not change the set being notified.
   */
  private void fireGuruMgrClosed() {
    int len = _guruMgrListeners.size();
    GuruMgrListener[] gml = new GuruMgrListener[len];
    for (int i=0; i<len; i++) gml[i]=_guruMgrListeners.get(i);
    for (int i=0; i<len; i++) gml[i].guruMgrClosed(this);
  }
  /**
   * Calls guruMgrReconnected on each registered listener in the order they were added.
   */
  protected void fireGuruMgrReconnected() {
    int len = _guruMgrListeners.size();
    for (int i=0; i<len; i++) _guruMgrListeners.get(i).guruMgrReconnected(this);
  }
  public String getGuruTime() {
     // Any failure of attributeQuery, including a null pair, yields an empty string instead of an
     // exception.
     try { return attributeQuery("GURUTIME").getVal(); }
     catch (Exception e) { return ""; }
  }
  /**
   * Unlike getGuruTime and getName, failures here propagate to the caller.
   */
  public String getId() throws GuruException {
    return attributeQuery("GURUID").getVal();
  }
  private GuruConnectInfo _guruConnectInfo = null;
  /**
   * Returns the connect info as a String, or "(none)" if it hasn't been set.
   */
  public String getIpAndPortAsString() {
    return (_guruConnectInfo == null ? "(none)" : _guruConnectInfo.toString());
  }
  protected void setGuruConnectInfo(GuruConnectInfo guruConnectInfo) {
    _guruConnectInfo = guruConnectInfo;
  }
  public GuruConnectInfo getGuruConnectInfo() {
    return _guruConnectInfo;
  }
  public String getName() {
     // Falls back to "Unknown" on any exception, including a null pair.
     try { return attributeQuery("NAME").getVal(); }
     catch (Exception e) { return "Unknown"; }
  }
  /**
   * Turns a comma-separated scope list into the "\035"-delimited format used
   * by Guru, with "\035" put before every member.  Returns null if the list
   * is empty.
   */ 
  private static String makeGuruscopeString(String scope) {
    // A null scope is passed straight to Csv.toArray; a null or empty result makes this method
    // return null, which callers treat as "use the default".
    String[] sa = Csv.toArray(scope == null ? null : scope.trim());

    int len = (sa == null ? 0 : sa.length);
    if (len == 0) return null;
    StringBuffer sb = new StringBuffer();
    // Each member gets its own leading \035, matching the form of DEFAULT_GURUSCOPE; if
    // Csv.toArray yields SCOPE=LOCAL and SCOPE=REMOTE, the result is
    // "\035SCOPE=LOCAL\035SCOPE=REMOTE".
    for (int i=0; i<len; i++) {
      sb.append(Character.toString('\035'));
      sb.append(sa[i]);
    }
    return sb.toString();
  }
  public static void setDefaultGuruScope(String defaultScope) {
    String tmp = makeGuruscopeString(defaultScope);
    // An empty or null list leaves the current default unchanged; instances that already copied
    // the old default keep it.
    if (tmp != null) DEFAULT_GURUSCOPE = tmp;
  }
  public String getGuruScope() { 
    // Reference comparison holds because _accessMode is only ever assigned one of the two
    // constants; with superuser on, the default scope comes back as
    // "\035SCOPE=ALL\035USER=SYSTEM".
    if (_accessMode == ACCESS_NORMAL)   return _guruScope;
    return _guruScope+ACCESS_SUPERUSER; 
  }
  public boolean isLocalScope() {
    // Tests only the last member and ignores the access suffix: "\035SCOPE=ALL\035SCOPE=LOCAL"
    // counts as local, while "\035SCOPE=LOCAL\035SCOPE=ALL" does not.
    return (_guruScope.endsWith(SCOPE_LOCAL));
  }
  public void setGuruScope(String guruScope) { 
    // The previous scope is saved before parsing, so even a call that falls back to the default
    // can be undone.
    _savedGuruScope = _guruScope;
    String tmp = makeGuruscopeString(guruScope);
    // An empty list resets to the current static default rather than keeping the previous scope.
    _guruScope = (tmp == null ? DEFAULT_GURUSCOPE : tmp);
  }
  public void restoreGuruScope() {
    _guruScope = _savedGuruScope;
    // Without an earlier setGuruScope the saved value is null, so restoring falls back to the
    // default.
    if (_guruScope == null) _guruScope = DEFAULT_GURUSCOPE;
  }
  public void setSuperUserMode(boolean on) { 
    _accessMode = (on ? ACCESS_SUPERUSER : ACCESS_NORMAL); 
  }
  public boolean isSuperUserMode() {
    return (_accessMode == ACCESS_SUPERUSER ? true : false);
  }
  // Guru utility methods
  public static byte[] objRetrieveFromFileSystem(File file) throws GuruException  {
    // A null file returns null rather than throwing.
    if (file == null) return null;

    InputStream din = null;
    byte[] buffer;

    try {
      // Sizes the buffer from file.length() and fills it with one readNBytes call; a short read
      // only prints a warning, and the buffer is returned with its unread tail left as zeros.
      int flen = (int)file.length();
      din = new FileInputStream(file);

      buffer = new byte[flen];

      int cnt = din.readNBytes(buffer, 0, flen);
      if (cnt != flen) {
        System.out.println("GuruMgr.objRetrieveFromFileSystem. Warning: read "+cnt+" bytes but expected "+flen);
      }
    }
    catch (Exception e) {
      // Any exception, such as a missing file, is wrapped as a GuruException with code 1 and the
      // file's absolute path.
      throw new GuruException(1,"Error retrieving bytes from file [" + file.getAbsolutePath() + "] "+ e);
    }
    finally { try { din.close(); } catch(Exception e) {} }

    return buffer;
  }   
  
  
  /**
   * Retrieves bytes of file into memory. Really only reasonable if you know it's small.
   */
  public static byte[] objRetrieveFromFileSystem_PREV(File file) throws GuruException  {
    InputStream din = null;
    byte[] buffer = new byte[1024];

    try {

      din = new BufferedInputStream(new FileInputStream(file));

      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      // Copies in 1024-byte chunks while available() reports bytes, collecting them in a
      // ByteArrayOutputStream that is returned as one array.
      while (din.available() > 0) {
        int cnt = din.read(buffer);
        baos.write(buffer,0,cnt);
      }
      return baos.toByteArray();
    }
    catch (Exception e) {
      throw new GuruException(1,"Error retrieving bytes from file [" + file.getAbsolutePath() + "] "+ e);
    }
    finally { try { din.close(); } catch(Exception e) {} }
  }   
  /**
   * Writes the bytes to the file and returns the attributes as a list, or
   * null if there are no attributes.
   */
  public static List<KeyValPair> objSaveToFileSystem(File file, KeyValMap attribs, byte[] bytes) throws GuruException {
    OutputStream dout = null;
    try {
      // Creates or truncates the file; any failure, including null bytes, becomes a GuruException
      // whose message also carries the attributes.
      dout = new FileOutputStream(file);
      dout.write(bytes);
    }
    catch (Exception e) {
      throw new GuruException(1,"Error Saving file [" + file.getAbsolutePath() + "] Attribs=["+attribs+"]: "+e);
    }
    finally { try { dout.close(); } catch(Exception e) {} }

    // The file is written even when attribs is null; only the returned list is skipped.
    if (attribs == null) return null;
    List<KeyValPair> list = new ArrayList<KeyValPair>();
    // The list holds the pairs from attribs.values() in that map's iteration order.
    Iterator<KeyValPair> it = attribs.values().iterator();
    while (it.hasNext()) list.add(it.next());
    
    return list;
  }   
  
  
  /**
   * Unlike the attribute overload, I/O errors propagate as IOException rather than GuruException.
   */
  public static void objSaveToFileSystem(File file, byte[] bytes) throws IOException {

    OutputStream dout = null;

    try {
      dout = new FileOutputStream(file);
      dout.write(bytes);
    }
    finally { try { dout.close(); } catch(Exception e) {} }
  }      
  /**
   * Returns the connect info as a String, or "(none)" if it hasn't been set.
   */
  @Override
  public String toString() {
    // Gives the same text as getIpAndPortAsString, so a manager prints as its connection.
    return (_guruConnectInfo == null ? "(none)" : _guruConnectInfo.toString());
  }
  /**
   * By default initialisation does nothing and returns this so calls can be chained.
   */
  public GuruMgr initGuruModel() throws IOException { return this; }

  public abstract PipeClient getPipeClient();
  public abstract String getPipeClientName();
  public abstract KeyValMap getPipeConnectionInfo();

  public abstract void    registerRiriApp(RiriApp ririApp, String type);
  public abstract void    registerRiriApp(RiriApp ririApp, String type, boolean includeType);
  public abstract void    registerSmBytesReceiver(SmBytesReceiver smBytesReceiver, String type, boolean guruAugment);
  public abstract void    unregisterRiriApp(RiriApp ririApp);
  public abstract boolean isGuruOpen();
  public abstract void    setRiriAppButtonText(String text) throws GuruException;
  public abstract List<Object>    userChange(KeyValMap vals) throws GuruException;
  /**
   * getGuruTime, getId and getName each read the value of the pair this returns for their key.
   */
  public abstract KeyValPair      attributeQuery(String key) throws GuruException;
  public abstract void            attributeSet(KeyValPair vals) throws GuruException;
  public abstract String          attributesForObject(Query query)  throws GuruException;
  public abstract Ripload    attributesForObjectAsPayload(Query query)  throws GuruException;
  public abstract List            attributesForObjectAsList(Query query) throws GuruException;
  public abstract void            enableSM(boolean enable) throws IOException;
  public abstract String          guruClone(KeyValMap attribs, byte[] bytes)  throws GuruException;
  public abstract byte[][]        guruRetrieve(Query query) throws GuruException;


  public abstract StreamAndByteArray          guruRetrieveAsStream(Query query) throws GuruException;
  public abstract String          guruSave(byte[][] objects)  throws GuruException;
  public abstract String          guruSave(StreamAndByteArray sbar)  throws GuruException;
  public abstract void            keyDelete(Query query, List keys)  throws GuruException;
  public abstract KrqMap     keyRangeQuery(Query query, List qkeys) throws GuruException;
  public abstract void            keySet(Query query,KeyValMap keyValues)  throws GuruException;
  public abstract List   keysQuery(Query query)  throws GuruException;
  public abstract KvqList keyValuesQuery(Query query, List qkeys) throws GuruException;
  public abstract List keyValuesQuery_1Key(Query qwQuery, String query) throws GuruException;   
  public abstract byte[]          localObjectRetrieve(Query query)   throws GuruException;
  public abstract Ripload      localObjectRetrieveAsPayload(Query query)   throws GuruException;
  public abstract void            objDelete(Query query)   throws GuruException;
  public abstract void            objObsolete(Query query)  throws GuruException;
  public abstract String          objectReclaim(Query query)   throws GuruException;
  public abstract byte[]          objRetrieve(Query query) throws GuruException;
  public abstract Ripload     objRetrieveAsPayload(Query query)  throws GuruException;
  public abstract java.io.InputStream      objRetrieveAsStream(Query query) throws GuruException;
  public abstract byte[][]      objRetrieveAll(Query query)  throws GuruException;
  public abstract List  objSave(KeyValMap attribs, byte[] bytes)  throws GuruException;
  public abstract List  objSave(KeyValMap attribs, InputStream byteStream)  throws GuruException;  
  public abstract String[]     keyRangeQuery_1Key(Query query, String qkey) throws GuruException;  
  public abstract String          keyValuesQuery_1Key(QuerySingle qwQuery, String query) throws GuruException;
  public abstract KvqList           parentKeyValues(Query query, List qkeys) throws GuruException;
  public abstract Pkt            sendReceiveBytes(byte[] reqBytes, byte[] extraBytes)   throws GuruException;
  public abstract void            systemMessageBroadcast(GuruSystemMessage send)   throws GuruException;
  public abstract void            systemMessageBroadcast(byte[] bytes)  throws GuruException;
  
}
