/*
 * Tracks panel widgets by id, by widget and in insertion order, and keeps all three collections in
 * step. Only the methods that change the collections, plus the iterator and key-set accessors, are
 * synchronized; the lookups are not. The iterator and key set read the internal collections
 * directly rather than copies.
 */
package ri.core.rtpanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Collections and HashMaps for the RtPanel widgets.
 */
public class RtWidgetMap {


  private HashMap<String, RtWidget_> _map_Id = new HashMap<String, RtWidget_>();
  private HashMap<RtWidget_, String> _map_Widget = new HashMap<RtWidget_, String>();
  private ArrayList<RtWidget_> _ordered = new ArrayList<RtWidget_>();



  public RtWidget_ getWidget(String id) {
    return _map_Id.get(id);
  }

  public String getIdForWidget(RtWidget_ w) {
    return _map_Widget.get(w);
  }

  /**
   * Adding an id that is already present replaces its id lookup, but the earlier widget stays in
   * the reverse map and the ordered list.
   */
  public synchronized void add(String id, RtWidget_ w) {
    _map_Id.put(id, w);
    _map_Widget.put(w, id);
    _ordered.add(w);
  }

  /**
   * Remove it from the hashmaps and from the ordered list.
   */
  public synchronized void remove(String id) {
    // For an unknown id, removed is null and nothing else changes.
    Object removed = _map_Id.remove(id);
    _map_Widget.remove(removed);
    _ordered.remove(removed);
  }

  /**
   * Completely empties it.
   */
  public synchronized void clear() {
    _map_Id.clear();
    _map_Widget.clear();
    _ordered.clear();
  }

  /**
   * The iterator walks the internal list directly, so changing the map while iterating can make it
   * throw ConcurrentModificationException.
   */
  public synchronized Iterator<RtWidget_> orderedWidgets() {
    return _ordered.iterator();
  }


  /**
   * Get the keys set.
   */
  public synchronized Set<String> keySet() {
    return _map_Id.keySet();
  }



}
