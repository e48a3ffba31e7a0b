/*
 * Contract for a pluggable value editor: it supplies an AWT component and a value holder, is
 * configured from string parameters, can be set up and shown at a screen location, copied and
 * written to a CffWriter, and afterwards reports whether the edit was cancelled.
 */
package ri.core.display;

import java.io.IOException;

import ri.core.cff.CffWriter;

public interface RiComponentEditor {

    public java.awt.Component getAwtComponent();

    public RiComponentEditor getCopy();

    public void initializeFrom(String[] params);

    public void invokeEditor(String title, java.awt.Point loc);

    public void setupEditor(String title, java.awt.Point loc);

    public void writeSelf(CffWriter dout) throws IOException;

    public RiGetSetValue getValueHolder();

    public void setInitialValue(String s);

    public boolean checkCancelled();

    public void setVisible(boolean b);

}
