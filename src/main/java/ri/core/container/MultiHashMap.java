/*
 * Maps each key to an ArrayList of values, so one key can hold many values in insertion order. put
 * creates the list on the key's first use and appends to it. get and remove hand back that same
 * list object. size and keySet count keys, not values. showIt and main only print a demonstration
 * through Emit.
 */
package ri.core.container;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import ri.core.panel.Emit;

public class MultiHashMap<K, E> {
    private HashMap<K, ArrayList<E>> _map = new HashMap<K, ArrayList<E>>();

    /**
     * Returns the live list, so changes to it change the map. Gives null for a key never put.
     */
    public ArrayList<E> get(K key) {
        return (_map.get(key));
    }

    public Iterator<K> keys() {
        return (_map.keySet().iterator());
    }

    public Set<K> keySet() {
        return (_map.keySet());
    }

    public void clear() {
        _map.clear();
    }

    /**
     * An absent key gives 0 rather than null.
     */
    public int getEntryCntFor(K key) {
        ArrayList<E> list = get(key);
        if (list == null)
            return (0);
        return (list.size());
    }

    /**
     * Values are never merged: equal values under one key are each appended.
     */
    public void put(K key, E val) {
        ArrayList<E> vec = _map.get(key);
        if (vec == null) {
            vec = new ArrayList<E>();
            _map.put(key, vec);
        }
        vec.add(val);
    }

    public boolean contains(K key) {
        return (_map.containsKey(key));
    }

    /**
     * Drops every value stored under the key at once.
     */
    public ArrayList<E> remove(K key) {
        return (_map.remove(key));
    }

    /**
     * Prints the key, each value indented, and then a dashed line. A key with no list prints only
     * the key and the dashes.
     */
    private void showIt(K theKey) {
        ArrayList<E> v = get(theKey);
        Emit.out(theKey == null ? null : theKey.toString());
        if (v != null)
            for (int i = 0; i < v.size(); i++) {
                Emit.out("   " + v.get(i));
            }
        Emit.out("-------------------------------------");
    }

    public int size() {
        return (_map.size());
    }

    public Collection<ArrayList<E>> values() {
        return (_map.values());
    }

    // --------------------------------------------------------
    // Standalone test stuff.
    //
    public static void main(String[] args) {
        // Here "one" ends up with four values in put order, "two" with one, and "three" with none.
        MultiHashMap<String, String> h = new MultiHashMap<String, String>();

        h.put("one", "1 Thing");
        h.put("one", "1 OtherThing");
        h.put("one", "1 AndAnotherThing");
        h.put("two", "2 Thing");
        h.put("one", "1 AnotherThing");

        h.showIt("one");
        h.showIt("two");
        h.showIt("three");
    }
}
