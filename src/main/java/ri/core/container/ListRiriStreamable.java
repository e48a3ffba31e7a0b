/*
 * An ArrayList that writes its elements to a byte stream in the riri form for one nesting level.
 * ririOut walks the list in order, using the separator byte that RiriSep gives for _ririLevel.
 * toString joins the elements with commas.
 */
package ri.core.container;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import ri.core.riri.RiriSep;
import ri.core.riri.RiriStreamable;

public class ListRiriStreamable<E> extends ArrayList<E> implements RiriStreamable {

    /**
     * Nesting level that picks the separator byte. It starts at 1 and is changed only through
     * setRiriLevel.
     */
    protected int _ririLevel = 1;

    public ListRiriStreamable() {
        super();
    }

    public ListRiriStreamable(int initialCapacity) {
        super(initialCapacity);
    }

    public ListRiriStreamable(Collection<E> c) {
        super(c);
    }

    public void ririOut(OutputStream out) throws IOException {
        byte levelSepChar = RiriSep.getSepForLevel(_ririLevel);
        Iterator<E> iter = iterator();
        while (iter.hasNext()) {
            E ob = iter.next();
            // Nested streamables get this list's own level, not a deeper one, and write their own
            // bytes. The list writes no separator before them.
            if (ob instanceof RiriStreamable) {
                RiriStreamable rs = (RiriStreamable)ob;
                rs.setRiriLevel(_ririLevel);
                rs.ririOut(out);
            }
            else if (ob!=null){
                out.write(levelSepChar); 
                out.write(ob.toString().getBytes());
            }
        }
    }
    
    public void setRiriLevel(int level) {
        _ririLevel = level;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        
        Iterator<E> iter = iterator();
        if (iter.hasNext()) {
            sb.append(iter.next().toString());
            while (iter.hasNext()) {
                sb.append(',');
                sb.append(iter.next().toString());
            }
        }
        return sb.toString();
    }
}
