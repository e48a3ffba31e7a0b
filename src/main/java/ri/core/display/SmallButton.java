package ri.core.display;

import java.awt.Insets;

import javax.swing.JButton;

/** A JButton with narrow margins; small also makes its font smaller. */
public class SmallButton extends JButton {

    public SmallButton(String text, boolean small) {
        super(text);
        setMargin(new Insets(1, 4, 1, 4));
        if (small) {
            setFont(getFont().deriveFont(getFont().getSize2D() - 2f));
        }
    }
}
