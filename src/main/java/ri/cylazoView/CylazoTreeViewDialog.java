/*
 * Non-modal window that asks for a SQLite file and shows its cylazo1 table as a tree. The
 * constructor runs the file chooser and calls buildTree only when a file is approved. buildTree
 * reads every row in sequence order in one pass and hangs the rows under entity-type and entity
 * nodes, which it finds again through two lookup maps.
 */
package ri.cylazoView;

import java.awt.BorderLayout;
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.WindowConstants;
import javax.swing.tree.DefaultMutableTreeNode;

import ri.core.panel.Emit;
import ri.util.DbaseUtil;

/**
 * Shows the entities of a cylazo file as a tree: entity types, their entities (by entityID),
 * and each entity's attributes (name[indexID] = value (value2)).
 */
@SuppressWarnings("serial")
public class CylazoTreeViewDialog extends JDialog
{
	/**
	 * Static, so every dialog shares one chooser, and the chooser keeps its last directory between
	 * openings.
	 */
	private static JFileChooser _chooser = new JFileChooser();

	private JTree _tree;

	public CylazoTreeViewDialog()
	{
		super((java.awt.Frame) null, "CylaZo Tree View", false);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		_chooser.setDialogTitle("SELECT CylaZo FILE TO VIEW");
		// On cancel the constructor returns before anything is built, so no window is shown.
		if (_chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION || _chooser.getSelectedFile() == null)
			return;
		File dbFile = _chooser.getSelectedFile();
		setTitle("CylaZo Tree View: " + dbFile.getName());
		_tree = new JTree(buildTree(dbFile));
		getContentPane().add(new JScrollPane(_tree), BorderLayout.CENTER);
		setSize(500, 600);
		setLocation(160, 160);
		setVisible(true);
	}

	private static DefaultMutableTreeNode buildTree(File dbFile)
	{
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(dbFile.getName());
		LinkedHashMap<String, DefaultMutableTreeNode> typeNodes = new LinkedHashMap<String, DefaultMutableTreeNode>();
		HashMap<Long, DefaultMutableTreeNode> entityNodes = new HashMap<Long, DefaultMutableTreeNode>();
		Connection sqlConnection = null;
		try
		{
			sqlConnection = DbaseUtil.doConnectToSqlite(dbFile.getAbsolutePath(), false);
			Statement st = sqlConnection.createStatement();
			ResultSet rs = st.executeQuery("SELECT entityID, indexID, name, value, value2 FROM cylazo1 ORDER BY sequence");
			while (rs.next())
			{
				long eid = rs.getLong(1);
				String name = rs.getString(3);
				// An ENTITY_TYPE row declares entity eid with the type named in its value. The
				// type node is made the first time that type is seen, and a fresh "type eid" node
				// becomes the target for later rows with that eid.
				if ("ENTITY_TYPE".equals(name))
				{
					String type = rs.getString(4);
					DefaultMutableTreeNode typeNode = typeNodes.get(type);
					if (typeNode == null)
					{
						typeNode = new DefaultMutableTreeNode(type);
						typeNodes.put(type, typeNode);
						root.add(typeNode);
					}
					DefaultMutableTreeNode entityNode = new DefaultMutableTreeNode(type + " " + eid);
					typeNode.add(entityNode);
					entityNodes.put(eid, entityNode);
					continue;
				}
				DefaultMutableTreeNode entityNode = entityNodes.get(eid);
				// An attribute row whose eid has no declaration yet gets an "(undeclared) eid"
				// node placed directly under the root.
				if (entityNode == null)
				{
					entityNode = new DefaultMutableTreeNode("(undeclared) " + eid);
					entityNodes.put(eid, entityNode);
					root.add(entityNode);
				}
				long ndx = rs.getLong(2);
				String value2 = rs.getString(5);
				// An indexID of 0, which is also what getLong returns for SQL NULL, leaves out the
				// brackets. For example, name "color", index 2, value "red" and no value2 gives
				// "color[2] = red".
				entityNode.add(new DefaultMutableTreeNode(name + (ndx == 0 ? "" : "[" + ndx + "]") + " = " + rs.getString(4)
						+ (value2 == null ? "" : " (" + value2 + ")")));
			}
			st.close();
		}
		catch (Exception e)
		{
			Emit.out("Unable to read the CylaZo table of " + dbFile.getAbsolutePath() + ": " + e);
			// Rows read before the failure stay in the tree, with the error node after them.
			root.add(new DefaultMutableTreeNode("Error: " + e.getMessage()));
		}
		finally
		{
			// If the connection never opened, sqlConnection is null, and the exception this raises
			// is ignored here.
			try { sqlConnection.close(); } catch (Exception e) { }
		}
		return root;
	}
}
