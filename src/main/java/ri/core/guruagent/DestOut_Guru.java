/*
 * Copies items into a Guru store found through the parent's location, and answers whether an item
 * is already there by querying its Cid. The store handle comes from GuruAccess, is switched to
 * super-user mode, and is cached until the location changes. Each write loads the parent's proxy
 * settings once. It then saves either the key and object byte arrays as a pair, or the stream
 * wrapper as it is.
 */
package ri.core.guruagent;

import ri.core.container.KeyValMap;
import ri.core.guru.GuruAccess;
import ri.core.guru.GuruException;
import ri.core.guru.GuruMgr;
import ri.core.guru.QuerySingle;
import ri.core.guru.StreamAndByteArray;

// **********************************************************************************
public class DestOut_Guru extends DestOut_ {

    private GuruMgr _guru = null;

    // ----------------------------------------------
    public DestOut_Guru(Destination parent) { super(parent); }

    /**
     * An item counts as present only when a query for its "ri.sys.Cid" value returns a non-empty
     * key. No store, no attributes, an empty Cid or a GuruException all answer false, so the item
     * is treated as new.
     */
    @Override
    public boolean isAlreadyExisting(KeyValMap kvm) {
        GuruMgr guru = getDestGuru();
        if (guru == null || kvm == null)        return false;
        String cid = kvm.getValFor("ri.sys.Cid");
        if (cid == null || cid.length() == 0)   return false;
        try {
            String gotCid = guru.keyValuesQuery_1Key(new QuerySingle(cid), "ri.sys.Cid");
            return gotCid != null && gotCid.length() > 0;
        } catch (GuruException e) { return false; }
    }
    @Override
    public boolean isAlreadyExisting(GuruEntry guruEntry) {
        GuruMgr guru = getDestGuru();
        if (guru == null || guruEntry == null)  return false;
        String cid = guruEntry.getCid();
        if (cid == null || cid.length() == 0)   return false;
        try {
            String gotCid = guru.keyValuesQuery_1Key(new QuerySingle(cid), "ri.sys.Cid");
            return gotCid != null && gotCid.length() > 0;
        } catch (GuruException e) { return false; }
    }


    // ************************************************************************
    @Override
    public void writeOut(byte[] objBytes, byte[] objKeys, KeyValMap kvm) throws Exception {
        // Proxy settings are loaded once, before the store is looked up.
        if ( ! _proxyInfoInitialized)  setProxyInfoFrom( _parent.getProxyInfo() );
        GuruMgr guru = getDestGuru();
        if (guru == null)                 { log(1, "No Copy of [" + kvm.toStringAbbrev() + "]\n" + "    To Guru. (Destination Guru not found)");  throw new Exception("No destination Guru"); }
        // Keys go first and object bytes second in the saved pair, and a save failure is logged
        // and rethrown unchanged.
        try               { guru.guruSave(new byte[][] { objKeys, objBytes });  log(2, "Copied [" + kvm.toStringAbbrev() + "]\n" + "    To Guru[" + _parent.getLocation() + "]"); }
        catch (Exception e) { log(1, "No Copy of [" + kvm.toStringAbbrev() + "]\n" + "    To Guru. Because: " + e);  throw e; }
    }

    /**
     * The filename is used only in the log messages; the save itself matches the attribute
     * variant.
     */
    @Override
    public void writeOut(byte[] objBytes, byte[] objKeys, String filename) throws Exception {
        if ( ! _proxyInfoInitialized)  setProxyInfoFrom( _parent.getProxyInfo() );
        GuruMgr guru = getDestGuru();
        if (guru == null)                 { log(1, "No Copy of [" + filename + "]\n" + "    To Guru. (Destination Guru not found)");  throw new Exception("No destination Guru"); }
        try               { guru.guruSave(new byte[][] { objKeys, objBytes });  log(2, "Copied [" + filename + "]\n" + "    To Guru[" + _parent.getLocation() + "]"); }
        catch (Exception e) { log(1, "No Copy of [" + filename + "]\n"+ "    To Guru. Because: " + e);  throw e; }
    }

    // ------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void writeOut(StreamAndByteArray snba, KeyValMap kvm) throws Exception {
        if (! _proxyInfoInitialized)  setProxyInfoFrom( _parent.getProxyInfo() );
        GuruMgr guru = getDestGuru();
        if (guru == null)                 { log(1, "No Copy of [" + kvm.toStringAbbrev() + "]\n"  + "    To Guru. (Destination Guru not found)");  throw new Exception("No destination Guru"); }
        // The stream wrapper is handed over whole, so reading it is left to guruSave.
        try               { guru.guruSave(snba);  log(2, "Copied [" + kvm.toStringAbbrev() + "]\n" + "    To Guru[" + _parent.getLocation() + "]"); }
        catch (Exception e) { log(1, "No Copy of [" + kvm.toStringAbbrev() + "]\n" + "    To Guru. Because: " + e);  throw e; }
    }

    /**
     * A failed lookup is swallowed and leaves the cache null. The next call then tries GuruAccess
     * again, and callers see null as no store.
     */
    @Override
    public GuruMgr getDestGuru() {
        if (_guru != null) return _guru;
        String loc = _parent.getLocation();
        _guru = null;
        try {
            _guru = GuruAccess.instance(loc);
            if (_guru != null)          _guru.setSuperUserMode(true);
        }catch (Exception e) { /*ignore */ }
        
        return _guru;
    }

    // Location has changed -- reset paths
    @Override
    public void locationChanged() { _guru = null; }
}
