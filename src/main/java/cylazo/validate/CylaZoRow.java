/*
 * Holds one row of the six-column entity table in the column order of colNames. A row comes either
 * from typed values or from a raw JDBC column array, where wrong-typed fields get -1 or null
 * markers that isValid checks.
 */
package cylazo.validate;

public class CylaZoRow{
	public static final int numCols = 6;
	public static final String colNames[] = {"sequence","entityID","indexID","name","value","value2"};
	
	private long sequence;
	private long entityID;
	private long indexID;
	private String name;
	private Object value;
	private Object value2;
	
	public CylaZoRow(long seq,long eid,long ind,String n,Object v,Object v2) {
		setSequence(seq);
		setEntityID(eid);
		setIndexID(ind);
		setName(n);
		setValue(v);
		setValue2(v2);
	}	
	
	public CylaZoRow(Object[] colVals) {
		
		/*0 seq Long
		 * 1 entityID Integer
		 * 2 indexID Integer
		 * 3 name String
		 * 4 value
		 * 5 value2
		 */
		
		if(colVals.length < CylaZoRow.numCols) {
			// An array shorter than numCols leaves every field at its default, so name stays null
			// and isValid reports false.
			return;
		}
		
		if(colVals[0] instanceof Long) {
			setSequence((Long) colVals[0]);
		}else {
			setSequence(-1);
		}
		
		// Only an Integer is accepted here, widened to long; a Long value, for example, sets -1.
		if(colVals[1] instanceof Integer) {
			setEntityID((Integer) colVals[1]);
		}else {
			setEntityID(-1);
		}
		
		if(colVals[2] instanceof Integer) {
			setIndexID((Integer) colVals[2]);
		}else {
			setIndexID(-1);
		}
		
		if(colVals[3] instanceof String) {
			setName((String) colVals[3]);
		}else {
			setName(null);
		}
		
		setValue(colVals[4]);
		setValue2(colVals[5]);		

	}
	
	/**
	 * False when any marker set by the array constructor is present; value and value2 are not
	 * checked.
	 */
	public boolean isValid() {
		if(sequence == -1 || entityID == -1 || indexID == -1 || name == null) {
			return false;
		}	
		return true;
	}	
	
	/**
	 * Element order matches colNames.
	 */
	public Object[] getRowAsArray(){
		return new Object[]{getSequence(),getEntityID(),getIndexID(),getName(),getValue(),getValue2()};
	}	
	private void setName(String name) {
		this.name = name;		
	}
	public String getName() {
		return name;
	}	
	public long getSequence() {
		return sequence;
	}

	private void setSequence(long sequence) {
		this.sequence = sequence;
	}
	public long getEntityID() {
		return entityID;
	}
	private void setEntityID(long entityID) {
		this.entityID = entityID;
	}
	public long getIndexID() {
		return indexID;
	}
	private void setIndexID(long indexID) {
		this.indexID = indexID;
	}
	public Object getValue() {
		return value;
	}
	private void setValue(Object value) {
		this.value = value;
	}
	public Object getValue2() {
		return value2;
	}
	private void setValue2(Object value2) {
		this.value2 = value2;
	}	
	
}
