/*
 * Converts collections, RipNode trees and string arrays into json-simple arrays, recursing into
 * nested collections and RipNode children so the output mirrors the input's nesting. Strings found
 * directly in a collection are split as CSV, while strings among a RipNode's children are kept
 * whole.
 */
package ri.core.web.json;

import java.util.Collection;
import java.util.Iterator;

import org.json.simple.JSONArray;

import ri.core.riri.RipNode;
import ri.core.util.Csv;

public class JsonUtil {

    /**
     * A null collection gives an empty array; values that are not collections, RipNodes or strings
     * are added unchanged.
     */
    public static JSONArray toJsonArray( Collection<?> col ) {
        JSONArray jsa = new JSONArray();
        if( col == null ) return jsa;

        for( Iterator<?> iter = col.iterator(); iter.hasNext(); ) {
            Object ob = iter.next();

            if( ob instanceof Collection ) { // recurse
                jsa.add( toJsonArray( (Collection)ob ) );
                continue;
            }

            if( ob instanceof RipNode ) { // recurse
                jsa.add( toJsonArray( (RipNode)ob ) );
                continue;
            }

            if( ob instanceof String ) {
                // A String here is supposed to be a CSV-list
                // which we attempt to split
                String s = (String)ob;
                String[] sa = Csv.toArray( s );
                // One piece is added as a plain string; zero or several pieces become a nested
                // array, and a null result from Csv.toArray gives an empty nested array.
                int salen = sa==null? 0: sa.length;
                if( salen==1 ) {
                    jsa.add( sa[0] );
                } else {
                    jsa.add( toJsonArray( sa ) );
                }
            } else {
                jsa.add( ob );
            }
        }

        return jsa;
    }

    public static JSONArray toJsonArray( RipNode rn ) {
        JSONArray jsa = new JSONArray();
        if( rn == null ) return jsa;

        // Children are added as they stand; unlike the collection version, strings here are not
        // split.
        Object[] oa = rn.getKidsAsArray();
        if( oa == null ) return jsa;

        int len = oa.length;
        for( int i=0; i<len; i++ ) {
            Object ob = oa[i];

            if( ob instanceof Collection ) { // recurse
                jsa.add( toJsonArray( (Collection)ob ) );
                continue;
            }

            if( ob instanceof RipNode ) {
                jsa.add( toJsonArray( (RipNode)ob ) );
            } else if( ob instanceof String ) {
                String s = (String)ob;
                jsa.add( s );
            } else {
                jsa.add( ob );
            }
        }
        return jsa;
    }

    /**
     * Copies each element in order, nulls included; a null array gives an empty array.
     */
    public static JSONArray toJsonArray( String[] sa ) {
        JSONArray jsa = new JSONArray();
        int salen = sa==null? 0: sa.length;
        for( int i=0; i<salen; i++ ) {
            String s = sa[i];
            jsa.add( s );
        }
        return jsa;

    }

    /**
     * Prints the four strings as one JSON array, since this overload does no CSV splitting.
     */
    public static void main( String[] args ) {
        String[] sa = { "aaa=bbb", "AAA=BBB", "ccc", "CCC" };
        JSONArray jsa = toJsonArray( sa );
        System.out.println( jsa );
    }

}
