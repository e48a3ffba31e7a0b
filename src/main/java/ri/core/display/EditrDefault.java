/*
 * Shows and edits a value in one 20-column text field. The value holder, setInitialValue and
 * getAwtComponent all use that same field, so text written by one is what the others and the
 * screen show.
 */
package ri.core.display;

import java.io.IOException;

import javax.swing.JTextField;

import ri.core.cff.CffWriter;

/** The default editor: a plain text field holding the value. */
public class EditrDefault extends Editr_ {

    private final JTextField _field = new JTextField(20);

    private final RiGetSetValue _valueHolder = new RiGetSetValue() {

        @Override
        public void setValue(String s) {
            _field.setText(s);
        }

        @Override
        public String getStringValue() {
            return _field.getText();
        }
    };

    public EditrDefault() {
        super();
    }

    @Override
    public java.awt.Component getAwtComponent() {
        return _field;
    }

    @Override
    public RiComponentEditor getCopy() {
        // A copy starts with a new, empty field; this editor's current text is not carried over.
        return new EditrDefault();
    }

    /**
     * The editor takes no parameters, so any params array is ignored.
     */
    @Override
    public void initializeFrom(String[] params) {
    }

    @Override
    public RiGetSetValue getValueHolder() {
        return _valueHolder;
    }

    @Override
    public void setInitialValue(String s) {
        _field.setText(s);
    }

    /** Writes the editor's name as RiComponentEditorFactory.create reads it. */
    @Override
    public void writeSelf(CffWriter dout) throws IOException {
        dout.putLine("default");
    }
}
