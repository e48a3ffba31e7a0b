/*
 * Holds one copy destination's settings, read from a CFF stream of small keyed maps. It forwards
 * writes, existence checks and close to the writer that DestOut_.getWriterFor picks for its TYPE.
 * It also turns item attributes into temporary file names wrapped in '$' and maps them back to
 * final names. Writers read location, proxy and connect info back from this object, and a location
 * change tells the writer to drop what it cached.
 */
package ri.core.guruagent;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import ri.core.cff.CffReader;
import ri.core.cff.CffStreamable;
import ri.core.cff.CffWriter;
import ri.core.container.KeyValMap;
import ri.core.container.OrderedMap;
import ri.core.guru.GuruMgr;
import ri.core.guru.StreamAndByteArray;

// ***************************************************************************************
public class Destination implements CffStreamable {

    private String _name;
    private String _sourceName;
    private String _type;
    private String _location;
    private Map<String, Object> _proxyInfo = null;

    private Map<String, Object> _connectInfo = null;
    private String _renameTemplate;
    private NameParser _nameParser = null;
    private DestOut_ _destOut;

    private String _changeFileExt = null;


    // ---------------------------------------------------------------------------------------------
    public Destination(CffReader din) throws IOException {  cffStreamIn(din); }

    /**
     * Before TYPE has been read there is no writer to notify; the FTP and Guru writers read the
     * location only when they first need it.
     */
    private void setLocation(String s) { _location = s;   if (_destOut != null) _destOut.locationChanged(); }
    public String getSourceName()      { return _sourceName; }
    public String getName()            { return _name; }
    public GuruMgr getDestGuru()       { return _destOut.getDestGuru(); }

    /**
     * With no writer, both checks answer true, the opposite of the writers' own fallback of false.
     */
    public boolean isAlreadyExisting(KeyValMap  kvm) { if (_destOut != null) return _destOut.isAlreadyExisting(kvm);  return true; }
    public boolean isAlreadyExisting(GuruEntry guruEntry) { if (_destOut != null) return _destOut.isAlreadyExisting(guruEntry); return true; }

    public void changeFileExt(String ext) {
        _changeFileExt = ext;
    }

    // ************************************************************************
    public void writeOut(byte[] objBytes, byte[] objKeys, KeyValMap kvm) throws Exception {
        if (_destOut != null)   _destOut.writeOut(objBytes, objKeys, kvm);
        else                    throw new Exception("Undefined destination.");
    }

    public void writeOut(byte[] objBytes, byte[] objKeys, String filename) throws Exception {
        if (_destOut != null)   _destOut.writeOut(objBytes, objKeys, filename);
        else                    throw new Exception("Undefined destination.");
    }

    public void writeOut(StreamAndByteArray snba, KeyValMap kvm) throws Exception {
        if (_destOut != null)   _destOut.writeOut(snba, kvm);
        else                    throw new Exception("Undefined destination.");
    }

    public void close() {
        if (_destOut != null)           _destOut.close();
    }

    private void log(int level, String s) { Logger.instance().out(level, s); }

    /**
     * A writer is created as soon as TYPE is read, replacing any earlier one. The failure log
     * names the destination only if NAME came earlier in the stream.
     */
    private void setType(String type)  {
        _type = type;
        _destOut = DestOut_.getWriterFor(type, this);
        if (_destOut == null)           log(1, "File copy destination [" + _name + "] Unable to create a writer for destination of type [" + type + "]");
    }
    public String getType()            { return _type == null ? "" : _type; }

    private void setRenameTemplate(String template)  { _renameTemplate = template;  _nameParser = new NameParser(_renameTemplate); }

    public String getLocation() { return _location; }

    public void reinitProxyInfo() {
        if (_destOut != null)   _destOut.proxyChanged();
    }
    public Map<String, Object> getProxyInfo() { return _proxyInfo; }

    public Map<String, Object> getConnectInfo() { return _connectInfo; }

    /**
     * With a rename template the parser builds the name. Otherwise the Cid is used, with a fixed
     * name as fallback when it is missing or empty.
     */
    public String getTempNameFor(KeyValMap kvm) {
        String nm;
        if (_nameParser != null)
             nm = _nameParser.getNameFor(kvm);
        else {
             nm = kvm.getValFor("ri.sys.Cid");  if (nm == null || nm.length() == 0)    nm = "UnamedFile_CopiedByGuruAgent"; }

        // The text after the last dot is replaced, or the extension is appended when there is no
        // dot. With "txt", "a.b.pdf" gives "a.b.txt" and "report" gives "report.txt".
        if (_changeFileExt != null) {
            int p = nm.lastIndexOf('.');
            if (p >= 0)      nm = nm.substring(0, p);
            nm = nm + "." +_changeFileExt;
        }

        // The '$' marks form the temporary name; for example, Cid "abc.pdf" gives "$abc.pdf$".
        return '$' + nm + '$';
    }
    /**
     * Without a template, the first and last characters are cut, so "$abc.pdf$" becomes "abc.pdf".
     * Null or anything shorter than two characters becomes empty. With a template, NameParser's
     * own rule applies.
     */
    public String fixTempName(String s) {
        if (_nameParser == null) { int len = s == null ? 0 : s.length();   if (len < 2) return "";

            return s.substring(1, len-1); }
        return NameParser.fixTempName(s); }

    public void addInRequiredKeys(List<String> keys) { if (_nameParser == null)  return;
        _nameParser.addInRequiredKeys(keys); }

    // -------------------------------------------------------------------------------------------------------------------------------
    @Override
    public Boolean cffStreamIn(CffReader din) throws IOException { if (din == null) return Boolean.TRUE;
        while (din.ready()) { OrderedMap map = din.readAsOrderedMap(true);      if (map == null) return null;
            // A null map ends reading and returns null, and empty maps are skipped.
            if (map.size() <= 0) continue;
            // The setting name is the first entry's key, or its value when the key is null. The
            // setting value is always that first value, and both are trimmed.
            Object ob = map.getKeyAt(0);        if (ob == null) ob = map.getValueAt(0);   String key1 = ob == null ? null : ob.toString().trim();
                                                ob = map.getValueAt(0);                   String val1 = ob == null ? null : ob.toString().trim();
            // Names match ignoring case, unknown names are skipped, and a repeated name overrides
            // the earlier one. PROXYINFO and CONNECTINFO keep the whole map, first entry included,
            // and the writers then look values up in it by key.
            if (key1.equalsIgnoreCase("NAME"))                  _name = val1;
            else if (key1.equalsIgnoreCase("SOURCENAME"))       _sourceName = val1;
            else if (key1.equalsIgnoreCase("TYPE"))             setType(val1);
            else if (key1.equalsIgnoreCase("LOCATION"))         setLocation(val1);
            else if (key1.equalsIgnoreCase("PROXYINFO"))        _proxyInfo = map;
            else if (key1.equalsIgnoreCase("CONNECTINFO"))      _connectInfo = map;
            else if (key1.equalsIgnoreCase("RENAMETEMPLATE"))   setRenameTemplate(val1);
        }
        return null;
    }

    /**
     * Nothing is written, so a destination is not saved back out through this method.
     */
    @Override
    public void cffStreamOut(CffWriter dout) throws IOException {}


    @Override
    public String toString() { StringBuffer sb = new StringBuffer();

        if (_name != null)          sb.append("name="). append(_name);
        if (_sourceName != null)    sb.append(",sourceName="). append(_sourceName);
        if (_type != null)          sb.append(",type="). append(_type);
        if (_location != null)      sb.append(",location="). append(_location);
        if (_proxyInfo != null)     sb.append(",proxy=["). append(_proxyInfo). append(']');
        if (_connectInfo != null)   sb.append(",connect=["). append(_connectInfo). append(']');
        if (_renameTemplate != null)sb.append(",rename="). append(_renameTemplate);

        return sb.toString(); }
}
