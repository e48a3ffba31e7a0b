/*
 * Orders OrderedMap records by their numeric "time" value and breaks ties by "Sequence". Callers
 * share one instance obtained through instance().
 */
package ri.core.guruagent.riadmin;

import java.util.Comparator;

import ri.core.container.OrderedMap;

public class OrderedMapTimeComparator implements Comparator<OrderedMap> {
	private static OrderedMapTimeComparator _instance = null;
	
	// Singleton:
	public static OrderedMapTimeComparator instance() {
		// The instance is created on the first call and reused afterwards.
		if (_instance == null) {
			_instance = new OrderedMapTimeComparator();
		}
		return _instance;
	}
	
	@Override
    public int compare(OrderedMap o1, OrderedMap o2) {
        try {
            // Compare the time values:
            long t1;
            try {
            	// A missing key, a null value or non-numeric text counts as time 0. For example,
            	// "abc" compared with "5" becomes 0 against 5, which returns -1.
            	t1 = Long.parseLong(o1.get("time").toString()); 
            }
            catch (Exception e) { t1 = 0; }
            
            long t2;
            try {
            	t2 = Long.parseLong(o2.get("time").toString()); 
            }
            catch (Exception e) { t2 = 0; }
            
            if (t1 < t2) {
                return -1;
            }
            if (t1 > t2) {
                return 1;
            }
            // Sequence is parsed as an int, so a value outside int range also falls back to 0.
            long seqno1;
            try {
            	seqno1 = Integer.parseInt(o1.get("Sequence").toString());
            }
            catch (Exception e) { seqno1 = 0; }
            
            long seqno2;
            try {
            	seqno2 = Integer.parseInt(o2.get("Sequence").toString());
            }
            catch (Exception e) { seqno2 = 0; }
            
            if (seqno1 < seqno2) {
                return -1;
            }
            if (seqno1 > seqno2) {
                return 1;
            }
            return 0;
        }
        catch (NullPointerException e) {
            if (o1 == null) {
                if (o2 != null)
                    return -1;
                return 0;

            }
            return 1;
        }
    }
}
