package ri.core.panel;

/** An action a component runs at a given moment (e.g. GuruComboBox before it shows its entries). */
public interface GenericAction {
    public void doAction();
}
