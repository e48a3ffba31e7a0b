package ri.core.guruagent;

import java.net.Authenticator;
import java.util.Map;

import ri.core.container.KeyValMap;
import ri.core.guru.GuruMgr;
import ri.core.guru.StreamAndByteArray;
import ri.core.pipe.RiProxyInfo;

/**
    This class represents a destination for the data pulled by this application
        File
        Guru
        Ftp
**/
public abstract class DestOut_ {
    /**
     * Base for writers that deliver pulled data to a destination. The type name picks the
     * subclass.
     */
    protected Destination _parent = null;
    /**
        Set to true when the destination's proxy-info has been setup
        (so that it is only performed once)

        Cleared when the destination's proxy-info changes
        (the proxyInfo will be set again on the next setProxyInfoFrom() call)
    **/
    protected boolean _proxyInfoInitialized = false;
    private Authenticator _authenticator = null;

    public DestOut_(Destination parent) {
        _parent = parent;
    }
    /**
     * Type null, empty or "file" (any case) gives a file writer. An unknown type gives null, so
     * callers must check.
     */
    public static DestOut_ getWriterFor(String type, Destination parent) {
        if (type == null || type.length() == 0 || type.equalsIgnoreCase("file"))
            return new DestOut_File(parent);
        if (type.equalsIgnoreCase("guru"))
            return new DestOut_Guru(parent);
        if (type.equalsIgnoreCase("ftp"))
            return new DestOut_Ftp(parent);
        return null;
    }
    /**
     * Returns null here; only an override can supply a guru.
     */
    public GuruMgr getDestGuru() {return null;}
    public abstract boolean isAlreadyExisting(KeyValMap kvm);
    public abstract boolean isAlreadyExisting(GuruEntry guruEntry);
    public abstract void writeOut(byte[] objBytes, byte[] objKeys, KeyValMap kvm) throws Exception;
    public abstract void writeOut(byte[] objBytes, byte[] objKeys, String filename) throws Exception;
    public abstract void writeOut(StreamAndByteArray snba, KeyValMap kvm) throws Exception;
    protected void log(int level, String s) {
        Logger.instance().out(level, s);
    }
    public void close() {
        // by default nothing is required
    }
    /**
     * "out" becomes "out/"; "out/" and "out\" stay as they are. Null or empty gives "" with no
     * separator added.
     */
    protected String createPathnameFrom(String location) {
        String pn = null;
        pn = location;
        if (pn == null) pn = "";
        if (pn.length() > 0) { // the default is an empty string (null not allowed)
            char ch = pn.charAt(pn.length() - 1);
            if (ch != '/'  &&  ch != '\\')
                pn += '/';
        }
        return pn;
    }
    public void locationChanged() {}
    /**
     * Clearing the flag lets the next setProxyInfoFrom() apply the new settings.
     */
    public void proxyChanged() {
        _authenticator = null;
        _proxyInfoInitialized = false;
    }
    protected void setProxyInfoFrom(Map<String, Object> proxyInfo) {
        // Applied at most once until proxyChanged() clears the flag.
        if (_proxyInfoInitialized) return;
        _authenticator = RiProxyInfo.setProxyInfoFrom(proxyInfo);
        _proxyInfoInitialized = true;
    }

}
