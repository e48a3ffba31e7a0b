/*
 * Loads comma-separated rows from an ASCII text file into the cylazo1 table over the given
 * connection, running the whole load from the constructor. The first field of each row picks its
 * kind: N adds a new entity's ENTITY_TYPE row plus an optional attribute row, A adds a row for the
 * entity found by its type value, and M adds a row for the entity found by type plus an attribute
 * name and value. Sequence and entity numbers continue from the table's current maxima.
 */
package cylazo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CylaZoMetadataInserter {
	private Connection _cylazo;

	public CylaZoMetadataInserter(String filePath, Connection cylaZo) {
		_cylazo = cylaZo;
		processFile(filePath);
	}

	private void processFile( String filePath) {
		String[] nextLine = null;
	try {

		File src = new File(filePath);
		System.out.println(src.getAbsolutePath());
		// A missing file is skipped with nothing inserted.
		if (!src.exists())
			return;
		InputStream fileStream = new FileInputStream(src);
		Reader decoder = new InputStreamReader(fileStream, "US-ASCII");
		BufferedReader buffered = new BufferedReader(decoder); 

		
		/// Get CylaZo seq and entityID
		String query = "SELECT sequence FROM cylazo1 ORDER BY sequence DESC LIMIT 1";
		Long maxSeq =  getLongValForQuery(_cylazo, query);
		// An empty table yields null here, so with the pre-increments below numbering starts at 1.
		long seq = maxSeq == null ? 0 : maxSeq;
		query = "SELECT entityID FROM cylazo1 ORDER BY entityID DESC LIMIT 1";
		Long maxEid =  getLongValForQuery(_cylazo, query);
		long eid = maxEid == null ? 0 : maxEid;
		
		while (buffered.ready()) {
			 // Splitting on every comma means no field can itself contain a comma.
			 nextLine = buffered.readLine().split(",");
			 // null is stored as SQL NULL
			 String value = null;
			 // The sixth field fills the last column; when it is absent or reads null in any case,
			 // SQL NULL is stored.
			 if (nextLine.length > 5 && !nextLine[5].equalsIgnoreCase("null"))
				 value = nextLine[5];
			 
			 // Insert entityType
			 if (nextLine[0].equalsIgnoreCase("N")) 
			 {
					 PreparedStatement ps = _cylazo.prepareStatement("insert into cylazo1 values (?,?,0,'ENTITY_TYPE',?,null)");
					 ps.setLong(1, ++seq);
					 // Each N row takes a fresh entity number, and its optional attribute row
					 // below reuses it without incrementing.
					 ps.setLong(2, ++eid);
					 ps.setString(3, nextLine[1]);
					 ps.execute();
					 ps.close();
					 if(nextLine.length>4)
					 {
						 ps = _cylazo.prepareStatement("insert into cylazo1 values (?,?,?,?,?,?)");
						 ps.setLong(1, ++seq);
						 ps.setLong(2, eid);
						 ps.setString(3, nextLine[2]);
						 ps.setString(4, nextLine[3]);
						 ps.setString(5, nextLine[4]);
						 ps.setString(6, value);
						 ps.execute();
						 ps.close();
					 }
			 }
			 // Insert value pairs
			 if (nextLine[0].equalsIgnoreCase("A"))
			 {
					 // The subquery matches the ENTITY_TYPE row whose value is field 1, so that
					 // type must already have been inserted by an earlier N row.
					 PreparedStatement ps = _cylazo.prepareStatement("insert into cylazo1 values (?," 
							 + "(SELECT entityID from cylazo1 where name = 'ENTITY_TYPE' and value = ?)," 
							 + "?,?,?,?)");
					 ps.setLong(1, ++seq);
					 ps.setString(2, nextLine[1]);
					 ps.setString(3, nextLine[2]);
					 ps.setString(4, nextLine[3]);
					 ps.setString(5, nextLine[4]);
					 ps.setString(6, value);
					 ps.execute();
					 ps.close();
			 }
			 // Insert metadata
			 if (nextLine[0].equalsIgnoreCase("M"))
			 {
					 PreparedStatement ps = _cylazo.prepareStatement("insert into cylazo1 values (?," 
							 // Look up the entity of the given type that has an attribute with the given name and value
							 + "(SELECT n0.entityID from cylazo1 n0 "
							 + " join cylazo1 n1 on n0.entityID = n1.entityID and n1.name = ? and n1.value = ? " 
							 + " where n0.name = 'ENTITY_TYPE' and n0.value = ?)," 
							 + "?,?,?,?)");
					 ps.setLong(1, ++seq);
					 // Fields 6 and 7 give the attribute name and value used to pick the entity,
					 // so an M row needs at least eight fields, e.g. M,Type,a,b,c,v,key,val.
					 ps.setString(2, nextLine[6]);
					 ps.setString(3, nextLine[7]);
					 ps.setString(4, nextLine[1]);
					 ps.setString(5, nextLine[2]);
					 ps.setString(6, nextLine[3]);
					 ps.setString(7, nextLine[4]);
					 ps.setString(8, value);
					 ps.execute();
					 ps.close();
			 }
		}
			
	} catch (Exception e) {

		// Any failure ends the load, logs the first field of the failing row and rethrows it
		// unchecked.
		e.printStackTrace();
		System.out.println("metadata parse error " +
				(nextLine == null ? "" : nextLine[0]));
		throw new RuntimeException("metadata parse error", e);
}
}

	  public  static Long getLongValForQuery(Connection connection, String sqlQuery) {
		  Long returnVal = null;
		  ResultSet results = null;
		    try {
		      results = connection.createStatement().executeQuery(sqlQuery);
		      if (results.next()) {
		        // getLong turns an SQL NULL into 0; null is returned only when there are no rows
		        // or the query fails.
		        returnVal = results.getLong(1);
		      }
		    } catch (SQLException e) {
		      e.printStackTrace();
		    } finally {
		      try {
		        // Closing the statement also closes its result set.
		        if (results != null)
		          results.getStatement().close();
		      } catch (Exception e) {
		      }
		    }
		    return returnVal;
	  }
}
