package ri.core.panel;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.Iterator;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import ri.core.container.KeyValMap;
import ri.core.container.KeyValPair;

/**	A frame that shows a text (e.g. an object's CFF text before it is saved) for reading or editing,
 *	optionally with the object's keys above it.
 */
public class SimpleEditFrame extends JFrame
{
  private JTextArea _textArea = new JTextArea(30, 80);

  public SimpleEditFrame(String title, String text, KeyValMap keys, boolean editable, boolean lineWrap, boolean showKeys)
  {
	super(title);
	setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	_textArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
	_textArea.setText(text);
	_textArea.setCaretPosition(0);
	_textArea.setEditable(editable);
	_textArea.setLineWrap(lineWrap);
	getContentPane().add(new JScrollPane(_textArea), BorderLayout.CENTER);

	if (showKeys && keys != null)
	{
		JTextArea keyArea = new JTextArea();
		keyArea.setEditable(false);
		for (Iterator<String> it = keys.keys(); it.hasNext(); )
		{
			KeyValPair kvp = keys.getKvp(it.next());
			keyArea.append(kvp.getKey() + "=" + kvp.getVal() + "\n");
		}
		getContentPane().add(keyArea, BorderLayout.NORTH);
	}
	pack();
  }

}
