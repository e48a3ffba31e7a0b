package ri.core.rtpanel.viewer;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows and edits riri text (a script) in its visual ascii form.
 */
public class RiriEditDialog extends JDialog {

	private JTextArea _tarea = new JTextArea(25, 80);


	public RiriEditDialog(JFrame parent, String title, String text) {
		super(parent, title, false);

		guiInit();
		setText(text);

		pack();
		setLocationRelativeTo(parent);
		}


	private void guiInit() {
		_tarea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, _tarea.getFont().getSize()));

		JPanel pnlS = new JPanel();
		JButton butnClose = new JButton("Close");
		pnlS.add(butnClose);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JScrollPane(_tarea), BorderLayout.CENTER);
		getContentPane().add(pnlS, BorderLayout.SOUTH);

		butnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
				}
			});
		}


	public void setText(String text) {
		_tarea.setText((text == null) ? "" : text);
		_tarea.setCaretPosition(0);
		}

	public String getText() {
		return _tarea.getText();
		}


	/**
	 * Whether the line of 'text' holding position 'pos' contains 'key'.
	 */
	public static boolean doesThisLineHave(String key, String text, int pos) {
		if((key == null) || (text == null))
			return false;
		if(pos < 0)
			pos = 0;
		if(pos > text.length())
			pos = text.length();

		int start = text.lastIndexOf('\n', pos - 1) + 1;
		int end = text.indexOf('\n', pos);
		if(end < 0)
			end = text.length();

		return text.substring(start, end).indexOf(key) >= 0;
		}


	/**
	 * Whether the cursor sits on an RiString (a riri field starting with '%',
	 * or with a \u0001 / \u0002 header). If so, the field is selected.
	 */
	public static boolean isCursorOnAnRiString(JTextArea tarea) {
		String text = tarea.getText();
		int pos = tarea.getCaretPosition();

		int start = pos;
		while((start > 0) && !isFieldEnd(text.charAt(start - 1)))
			start--;
		int end = pos;
		while((end < text.length()) && !isFieldEnd(text.charAt(end)))
			end++;

		if(start >= end)
			return false;
		char ch = text.charAt(start);
		if((ch != '%') && (ch != 1) && (ch != 2))
			return false;

		tarea.select(start, end);
		return true;
		}


	// The characters that end a field in visual ascii riri
	private static boolean isFieldEnd(char ch) {
		return (ch == '\n') || ("^+~`".indexOf(ch) >= 0);
		}

}
