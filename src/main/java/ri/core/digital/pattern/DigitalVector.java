package ri.core.digital.pattern;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

import ri.core.util.Csv;

/**
 * Represents a Vector in a Digital Pattern block.  "Pattern Vectors" are
 * generally just a set of byte values, with each byte value representing some
 * digital level (low, high, invalid, etc.) for the signals in the vector.
 * Additionally, each Vector instance keeps track of a 'repeat count' value
 * which is normally 1 and is used to indicate that this Vector will repeat for
 * a set number of times. Finally, each Vector keeps track of some commands (as
 * a comma-separated list)
 *
 * It is intended that these DigitalVector objects be immutable, which is not
 * necessary, but which helps prevent bugs if they are intended to be used  as
 * singletons.
 */
public class DigitalVector {

    /**
     * When vectors are shared, this array may be referenced by many users and must never be
     * written.
     */
    private final byte   _vector[];   // signal levels are values in this byte array
    private final int    _repeatCnt;  // repeat cnt for this vector
    private final String _csvCommands;

    //
    // Each instantiation of a Vector *MAY* (i.e. based on a class static
    // field '_useVectorSingulation') be added to a list of all unique vectors.  just
    // before instantiation of the object instance we make a hash of the vector
    // array itself, and then test for a prior instance with the same hash and
    // throw out our instantiation if we find a duplicate.  By doing all this we
    // save a lot of storage space since the number of unique vectors is normally
    // very low (but the total number of instances is *very* high).  we also save
    // a lot of comparison time since we can often use simple object
    // 'identity-equals-compare' instead of full deep 'content-vector' compares.
    //

    private static boolean   _useVectorSingulation = true;
    /**
     * Keyed by hash alone, not content, so factory must check content on a hit.
     */
    private static HashMap<Integer,DigitalVector> _map = new HashMap<Integer,DigitalVector>();
    /**
     * Counts every constructor call since the last reset, including unshared instances, so it can
     * exceed the map size.
     */
    private static int _instanceCntr = 0;

    /**
     * The parts are simply added, so different triples can collide; for example, commands whose
     * hashes differ by 1 with repeat counts 3 and 2 give the same key.
     */
    private static Integer getHashFor (byte[] vector, int repeatCnt, String csvCommands) {
        return Arrays.hashCode (vector) + repeatCnt +
            ((csvCommands == null) ? 0 : csvCommands.hashCode ());
    }

    /**
     * Affects only later factory calls; vectors already in the map stay there.
     */
    public static void singulateVectors(boolean useSingulation) { _useVectorSingulation = useSingulation; }
    /**
     * Vectors created earlier remain valid, but later factory calls will no longer return them.
     */
    public static void resetStaticValues () { _map.clear (); _instanceCntr = 0; }
    public static void showInstances () {
        Iterator<DigitalVector> iter = _map.values().iterator();
        System.out.println (_map.size()+" vectors instantiated:");
        int cnt = 0;
        while(iter.hasNext()) {
            System.out.println (++cnt + ") " + iter.next());
            // The check runs after printing, so at most 101 entries appear before the "...".
            if(cnt > 100) {
                System.out.println ("...");
                break;
            }
        }
        System.out.println ("--------------------------------------------------");
    }
    public static int vectorInstances () { return _instanceCntr; }

    // ------------------------------------------------------------------------
    // Compute a hashcode for the vector (the Arrays.hashCode() function is
    // well tested, i'm sure) and return it. Add to it the repeat cnt  and  the
    // command hashCode.
    // ------------------------------------------------------------------------

    @Override
    public int hashCode () {
        // Only equals the key factory used when the commands were already trimmed and the repeat
        // count was not 0.
        return getHashFor (_vector, _repeatCnt, _csvCommands);
    }

    // ------------------------------------------------------------------------
    // Factory constructor method obtains a shared/singleton DigitalVector
    // instance.  gives each instance the specified byte array vector and repeat
    // cnt values, and also passes the specified set of commands to the
    // instance (trimmed, or null if null).  this means an improved design
    // *must* support being passed the byte vector in some appropriate
    // clone/immutable sort of way.  also note that the commands must be stored
    // as a String to support the fact that a command set can be 'empty' but
    // still convey context.
    // ------------------------------------------------------------------------

    public static DigitalVector factory (byte[] vector, int repeatCnt, String csvCommands) {

        // Shared path: one instance per distinct content, found by hash.
        if(_useVectorSingulation) {
            //
            // If singulation has been performed, then each unique set of
            // {vector,repeatCnt,csvCommands} should result in a unique hash &
            // search-find in the hashmap.  Return it if it is found, evidence of
            // sharing, but if not found, clone the vector reference (since the
            // caller may and can change it) and stick it into the map.
            //
            if(csvCommands != null) csvCommands = csvCommands.trim();
            // Commands are trimmed before hashing, so " a" and "a" map to the same key.
            Integer hash = getHashFor (vector, repeatCnt, csvCommands);
            DigitalVector dv = _map.get (hash);
            if(dv == null) {
                // A copy is stored so later writes to the caller's array cannot change the shared
                // instance.
                dv = new DigitalVector ((byte[]) vector.clone(), repeatCnt, csvCommands);
                _map.put (hash, dv);
            }
            else if(!Arrays.equals (dv._vector, vector)
                    || dv._repeatCnt != ((repeatCnt == 0) ? 1 : repeatCnt)
                    || !Objects.equals (dv._csvCommands, csvCommands)) {
                // hash collision with a different vector: don't share it
                return new DigitalVector ((byte[]) vector.clone(), repeatCnt, csvCommands);
            }
            return dv;
        }
        else {
            //
            // If singulation has not been performed, then each unique set of
            // {vector,repeatCnt,csvCommands} should result in a unique object,
            // and NO sharing supported.
            //
            return new DigitalVector (vector, repeatCnt, csvCommands);
        }
    }

    // ------------------------------------------------------------------------
    // Factory constructor method obtains a new vector of some DigitalVector instance,
    // that is the same as a pre-existing vector but has one of the signal level values
    // modified to a new value.  The new vector is obtained from the static map of vector
    // instances, and returned to the caller.  modified-vector is derived from an existing
    // vector as a convenience. the existing vector itself is not modified, especially as
    // it might be shared globally.  we just compute a modified byte array, get a possible
    // preexisting copy from the map, and return it.
    // ------------------------------------------------------------------------

    public static DigitalVector
        factory (DigitalVector dv, int sgnlNdx, byte newVal) throws ModifyException {

        // A negative index returns dv unchanged. An index past the end goes to the catch below.
        if(sgnlNdx < 0) return dv;

        try {
            //
            // try to return the original vector if requested new value is no
            // different. this should speed up overall performance as the intent may
            // have been to set different but had no effect...
            //
            if(dv._vector[sgnlNdx] == newVal) return dv;

            // Works on a copy so the possibly shared original is never changed. The result goes
            // through factory, so it may be a shared instance.
            byte[] v = (byte[]) dv._vector.clone ();
            v[sgnlNdx] = newVal;
            return factory (v, dv._repeatCnt, dv._csvCommands);
        }
        catch (Exception e) {
            // Any failure becomes ModifyException, including a null vector. The upper bound shown
            // is the width, one past the last index: width 8 reads "(0..8)".
            int vlen = (dv._vector == null) ? 0 : dv._vector.length;
            throw new ModifyException ("Signal index " + sgnlNdx +
                                       " out of range (0.." + vlen + ")");
        }
    }

    // ------------------------------------------------------------------------
    // Factory constructor method obtains a new vector of some DigitalVector instance,
    // that is the same as a pre-existing vector but whose commands have changed to the
    // given String value.  whether the new string is a replacement or an appended one
    // depends on arg `append`.
    // ------------------------------------------------------------------------

    public static DigitalVector factory(DigitalVector dv, String newCsvCmds, boolean append) {
        if(append) {
            //
            // append the given cmds onto the existing dv's cmds...
            //
            newCsvCmds = (newCsvCmds == null) ? null : newCsvCmds.trim();
            // Blank or null additions return dv itself.
            if(newCsvCmds == null || newCsvCmds.length() == 0) {
                //
                // request is to append null cmds, so leave as is...
                //
                return dv;
            }
            else {
                //
                // append the new command str to the old, if any...
                //
                String cmds = dv.commands();
                // Example: existing "a" plus "b" gives "a,b". An existing empty string "" gives
                // ",b".
                if(cmds == null) cmds = newCsvCmds;
                else cmds = cmds + ',' + newCsvCmds;
                return factory (dv._vector, dv._repeatCnt, cmds);
            }
        }
        else {
            //
            // If we are to *change* the 'existing-cmds' to be the 'new-cmds',
            // first check whether the existing commands are the same instance
            // as the new, and if so, return the dv as is (-- special optimizing
            // saves instance counts if common occurrences support it).  if the
            // request is to make a real change, then create a new instance of a
            // dv with new commands.  NOTE that it is possible for a String
            // variable to be null and yet be the 'same-instance'...
            //
            String cmds = dv.commands();
            // This is a reference test. Equal text in a different String object still goes to
            // factory, which on the shared path can return an existing instance.
            if(newCsvCmds == cmds) return dv;
            return factory (dv._vector, dv._repeatCnt, newCsvCmds);
        }
    }

    // ------------------------------------------------------------------------
    // Factory constructor method for creating a new vector instance from a vector
    // that may possibly have a set of commands embedded within it. after examining
    // the given vector text, creates & returns a Vector instance that represents the
    // results of the parsing.   in particular, looks for '!' marking embedded commands,
    // and if one is found, splits the given vector into vector-only and the commands
    // that start there (as a String, or null if none).
    // ------------------------------------------------------------------------

    public static DigitalVector factory (byte[] vector) {

        byte[] v = null; // vector
        int rpt = 1; // rpt cnt
        String cmds = null; // cmds

        int len = (vector == null) ? 0 : vector.length;

        int pos = -1;

        //
        // find the start of embedded comments, which begin with '!'
        // search over the whole array NOT just for non-' ' ascii bytes...
        //
        for(int i=0; i<len; ++i) {
            // Only the first '!' splits the input; any later '!' stays inside the commands.
            if(vector[i] == (byte) '!') {
                pos = i;
                break;
            }
        }

        //
        // after finding any embedded comments, save the front as the vector
        // and save the back as the comments.
        //
        if(pos >= 0) {
            //
            // obtain ref to vector, excluding the embedded comments part...
            // then get the end portion as a string...
            // and no repeat count is specified...
            //
            v = new byte[pos];
            for(int i=0; i<pos; ++i) {
                v[i] = vector[i];
            }
            // The commands keep the leading '!': "01HL!x" gives vector "01HL" and commands "!x".
            // Bytes are decoded with the platform default charset. The repeat count is always 1
            // here.
            cmds = new String (vector, pos, len-pos);
        }
        else {
            //
            // no embedded comments found:  vector has basic content and
            // no commands
            //
            v = vector;
            cmds = null;
        }
        return factory (v, rpt, cmds);
    }


    // ------------------------------------------------------------------------
    // Constructor method for DigitalVector.  The argument vector is an array of
    // bytes with each byte representing a signal. The argument vector is given a
    // 'repeatCnt' since most pattern formats support and describe vectors that
    // are repeated multiple times (a repeatCnt of 0 is taken as 1).  The
    // constructor also preserves the content of the (chain) of commands that
    // preceded this vector, as these commands are needed to memorize & recall
    // vector contents. These are kept as a trimmed comma-separated String.
    // ------------------------------------------------------------------------

    private DigitalVector (final byte[] vector, final int repeatCnt, final String csvCommands) {
        _vector = vector;
        // A repeat count of 0 is stored as 1; negative counts are kept as given.
        _repeatCnt = (repeatCnt == 0) ? 1 : repeatCnt;
        _csvCommands = (csvCommands == null) ? null : csvCommands.trim();
        _instanceCntr++;
    }

    // ------------------------------------------------------------------------
    // Returns the String object contained in DigitalVector object. presumed to be a
    // set of comma-delimited commands in CSV format, which must be processed to
    // become anything useful.  may be null and/or empty.
    // ------------------------------------------------------------------------

    public final String commands() {
	return _csvCommands;
    }

    // ------------------------------------------------------------------------
    // Returns the Command String object contained in DigitalVector object,
    // converted to an array of commands.  may be null (if no commands, the
    // usual case).
    // ------------------------------------------------------------------------

    public final String[] commandsAsArray() {
        return (_csvCommands == null) ? null : Csv.toArray(_csvCommands);
    }

    // ------------------------------------------------------------------------
    // Returns the byte thing at position 'sgnlNdx' in the Vector object. returns -1 if
    // sgnlNdx is invalid (for this vector and instance).
    // ------------------------------------------------------------------------

    public final byte
	signal (final int sgnlNdx) {
	try {
	    // An out-of-range index or a null vector returns -1, which reads the same as a stored
	    // level of -1.
	    return _vector[sgnlNdx];
	}
	catch (final Exception e) {
	    return -1;
	}
    }

    // ------------------------------------------------------------------------
    // Returns the byte array representing the Vector object.
    // ------------------------------------------------------------------------

    public final byte[]
	vectorBytes () {
	// Returns the internal array itself, which may be shared; callers must not write to it.
	return _vector;
    }


    // ------------------------------------------------------------------------
    // Returns the int length of the byte array vector
    // ------------------------------------------------------------------------

    public final int vectorWidth () {
	return (_vector == null) ? 0 : _vector.length;
    }

    // ------------------------------------------------------------------------
    // Returns the repeat count (how many times consecutively to apply the vector) of
    // the Vector object. Note: the normal vector repeat count is 1.
    // ------------------------------------------------------------------------

    public final int
	repeatCnt () {
	return _repeatCnt;
    }

    // ------------------------------------------------------------------------
    // Returns TRUE if the Vector is a 'repeated-vector', depending on the repeat count
    // associated with the vector. most vectors are NOT repeated, and thus have repeat
    // count of 1, so this routine returns false for those cases.
    // ------------------------------------------------------------------------

    public final boolean
	isRepeated () {
	// Both 1 and negative counts return false.
	return _repeatCnt > 1 ? true : false;
    }

    @Override
    public String toString () {
        StringBuilder sb = new StringBuilder();
        // Bytes are decoded with the platform default charset.
        sb.append (new String (_vector));
        int rpt = repeatCnt();
        if(rpt > 1) sb.append (" repeat=" + rpt);
        if(_csvCommands != null) sb.append (" cmds=" + _csvCommands);
        return sb.toString ();
    }
}
