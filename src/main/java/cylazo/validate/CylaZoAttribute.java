/*
 * Mutable holder for one attribute of an entity. Its entity field stays null until a caller fills
 * it, as CylaZoReader.rowToAttr does from the entity's ENTITY_TYPE row.
 */
package cylazo.validate;

public class CylaZoAttribute {
	public long indexID;
	public String name;
	public Object value;
	public Object value2;
	public String entity;
	public long entityID;
	
	public CylaZoAttribute(String name) {
		this.name = name;
	}
	
	public CylaZoAttribute(long entityID,long indexID,String name,Object value,Object value2) {
		this.entityID = entityID;
		this.name = name;
		this.indexID = indexID;
		this.value = value;
		this.value2 = value2;
	}
	

}
