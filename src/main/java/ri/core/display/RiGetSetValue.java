package ri.core.display;

/** Holds an editor's value as a string. */
public interface RiGetSetValue {

    public void setValue(String s);

    public String getStringValue();

}
