/*
 * Keeps message hashes in the user-preferences store so that repeated messages can be recognised
 * across restarts. addMsg stores a message's String hash code as a key under a child node, with
 * the time it was added as the value. exists checks only for that key, and removeOlderThan drops
 * entries whose stored time is earlier than a cutoff. Named long values such as a next-clean time
 * live in the parent node and are reached through set and getAsLong. Each write is followed by an
 * attempted flush to the backing store.
 */
package ri.core.guruagent;

import java.util.Date;
import java.util.prefs.Preferences;

/**
    Class for managing the storage of information used to help with message duplicates removals.
    This information is stored locally (user preferences) so that it is available between system reboots.
**/
public class AgentPersistentStore {
    private Preferences _prefs = null;
    private Preferences _hashesNode = null;

    public AgentPersistentStore() {
        try {
            // The node is keyed by the package of this object's class, so instances from the same
            // package share stored values for the same user.
            _prefs = Preferences.userNodeForPackage(getClass());
            _hashesNode = _prefs.node("agentMsgHashes");
        }
        catch (Exception e) {
            System.out.println("Error. " + getClass().getName() + " unable to fetch user preferences (used for persistent store");
        }
    }
    public long getAsLong(String key) {
        if (key == null) return 0;
        try {
            // A missing key yields 0, which is also returned for a null key or a read error, so
            // callers cannot tell these cases apart.
            return _prefs.getLong(key, 0);
        }
        catch (Exception e) {
             System.out.println("Error. " + getClass().getName() + " unable to fetch persistent value '" + key + "'");
             return 0;
        }
    }
    public void set(String key, long value) {
        if (key == null) return;
        try {
            _prefs.putLong(key, value);
        }
        catch (Exception e) {
             System.out.println("Error. " + getClass().getName() + " unable to set persistent value '" + key + "=" + value + "'");
        }
        // Flush errors are ignored, so set never reports a failed write to the backing store.
        try { _prefs.flush(); } catch (Exception e) {}
    }
    public void removeOlderThan(long removalTime) {
        try {
            String[] keys = _hashesNode.keys(); // throws BackingStoreException
            for (String hashMsg : keys) { // remove the keys saved before removalTime
                // An entry without a readable time reads as 0 and is removed for any positive
                // cutoff.
                long msgSaveTime = _hashesNode.getLong(hashMsg, 0); // get the time it was saved
                if (msgSaveTime < removalTime)
                    _hashesNode.remove(hashMsg);
            }
        }
        catch (Exception e) {
            System.out.println("Error in " + getClass().getName() + " while trying to remove stale persistent keys");
            e.printStackTrace();
        }
    }
    public void addMsg(String msg, long timeNow) {
        if (msg == null) return;
        // Messages with equal String hash codes map to the same key, so exists treats them as one
        // message and addMsg overwrites the earlier time.
        int hashMsg = msg.hashCode();
        try {
            _hashesNode.putLong(Integer.toString(hashMsg), timeNow); // update hashesNode with this message
        }
        catch (Exception e) {
            System.out.println("Error in " + getClass().getName() + ". Unable to add message hash to persistent store (for duplicates removal)");
        }
        try {
            _prefs.flush();
        }
        catch (Exception e) {}
    }
    public boolean exists(String msg) {
        if (msg == null) return false;
        String hashMsg = Integer.toString(msg.hashCode());
        // Only the presence of the key matters and the stored time is not compared, so an entry
        // counts as existing until removeOlderThan deletes it.
        String msgSaveTime = _hashesNode.get(hashMsg, null);
        if (msgSaveTime != null)
            return true;
        return false;
    }

    public static void main(String[] args) {

        AgentPersistentStore aps = new AgentPersistentStore();

        // test removalTime
        Date date = new Date();
        long timeNow = date.getTime();
        System.out.println("Date/Time: " + date + "(" + timeNow + ")");
        // Stores a clean time one second ahead, then prunes hashes saved more than five minutes
        // (300000 ms) before now.
        aps.set("nextCleanTime", timeNow + (1000 * 1)); // 1 second from now
        aps.removeOlderThan(timeNow - (1000 * 60 * 5)); // 5 minutes ago


        // test persistent message hashCodes
        String msg = "A message that I wrote when I wrote a message";
        boolean exists = aps.exists(msg);
        if (!exists)
            aps.addMsg(msg, timeNow);
    }

}
