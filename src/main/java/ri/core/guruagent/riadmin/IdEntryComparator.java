package ri.core.guruagent.riadmin;

import java.util.Comparator;

public class IdEntryComparator implements Comparator<IdEntry> {
	/**
	 * Compare {@code IdEntry} objects by timestamp.
	 * @param o1  1st object in comparison pair
	 * @param o2  2nd object in comparison pair
	 * @return -1, 0, +1 indicating: 1st less than, == or gtr than 2nd
	 */
	@Override
	public int compare(IdEntry o1, IdEntry o2) {
		// Null arguments are ordered before non-null ones, and two nulls compare equal. Either
		// null argument reaches the catch below.
		try {
			// Compare the timestamp values:
			if (o1 instanceof IdEntry && o2 instanceof IdEntry) {
				long t1 = ((IdEntry)o1).timestamp;
				long t2 = ((IdEntry)o2).timestamp;
				if (t1 == t2)
					return 0;
				if (t1 < t2)
					return -1;
				return 1;
			}
			// Compare on the basis of text string:
			return o1.toString().compareToIgnoreCase(o2.toString());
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
