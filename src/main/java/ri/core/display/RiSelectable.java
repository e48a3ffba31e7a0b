package ri.core.display;

/** A component that can be selected (e.g. for copy, cut and delete). */
public interface RiSelectable {

    public boolean isSelected();

    public void setSelected(boolean selected);

}
