/*
 * Shows an HDatabase as a lazily loaded tree on the left and a sortable table of the selected
 * node's rows on the right, with a status line below giving the row count and total size.
 * Selecting a tree node reloads the table through TableSorter and rewrites the status line. Tree
 * and table selections are also pushed into any registered sticky PropertiesDialog instances,
 * paired by position. The add, delete and replace methods keep the tree model, the table and the
 * selection in step after the database changes.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class FileManagerPanel extends JPanel implements TreeSelectionListener,
		ListSelectionListener, PropertiesStickListener {
	JSplitPane splitPanel;
	JTree dirTree;
	JTable listTable;
	JScrollPane scrollTree;
	JScrollPane scrollTable;
	/**
	 * tableModelOrg is wrapped by tableModel, and the panel reads and edits rows only through the
	 * sorting wrapper.
	 */
	HDataTableModel tableModelOrg;
	HDataTreeModel treeModel;
	TableSorter tableModel;
	JLabel statusLabel;
	JLabel unregLabel;
	Box statusLine;
	/**
	 * Dialogs that follow the selection: the first selected item goes to the first dialog, and so
	 * on.
	 */
	Vector stickyPropertiesDialogs = new Vector(5);
	JFrame mainFrame;
	HDatabase database;
	/**
	 * These icons are created when the class loads, so they use whatever look and feel UIManager
	 * has at that moment.
	 */
	static Icon containerIcon = new FolderIcon("c");
	static Icon volumeIcon = new FolderIcon("v");
	static Icon directoryIcon = UIManager.getIcon("Tree.closedIcon");
	static Icon zipIcon = new FolderIcon("z");

	FileManagerPanel(JFrame m_frame, HDatabase db) {
		mainFrame = m_frame;
		database = db;

		treeModel = new HDataTreeModel(new DynamicTreeNode(db.rootNode, db));
		dirTree = new JTree(treeModel);
		dirTree.addTreeSelectionListener(this);
		dirTree.setCellRenderer(new TreeFolderRenderer(this));

		tableModelOrg = new HDataTableModel(0, dirTree, db);
		tableModel = new TableSorter(tableModelOrg);
		listTable = new JTable(tableModel);
		tableModel.addMouseListenerToHeaderInTable(listTable);

		listTable.setShowVerticalLines(false);
		listTable.setShowHorizontalLines(false);

		listTable.getSelectionModel().addListSelectionListener(this);
		// Column 0 is fixed at the closed-folder icon width plus 15 pixels, e.g. 31 for a 16-pixel
		// icon; the other three only get preferred widths.
		for (int x = 0; x < 4; x++) {
			TableColumn column = listTable.getColumnModel().getColumn(x);
			switch (x) {
			case 0:
				column
						.setPreferredWidth(UIManager.getIcon("Tree.closedIcon")
								.getIconWidth() + 15);
				column.setMaxWidth(column.getPreferredWidth());
				break;
			case 1:
				column.setPreferredWidth(150);
				break;
			case 2:
				column.setPreferredWidth(75);
				break;
			case 3:
				column.setPreferredWidth(100);
				break;
			}
		}
		listTable.setDefaultRenderer(Date.class, new DefaultTableCellRenderer() {
			public Component getTableCellRendererComponent(JTable table,Object value,
				   boolean isSelected,boolean hasFocus, int row, int column) {

			  setHorizontalAlignment(SwingConstants.CENTER);
			  // Date cells are centred and shown with the default locale's short date-time format.
			  value = DateFormat.getInstance().format((Date)value);
			  return super.getTableCellRendererComponent(table,
					  value, isSelected, hasFocus, row, column);
			}
	    });

		scrollTree = new JScrollPane(dirTree);
		scrollTree.getViewport().setBackingStoreEnabled(true);
		scrollTree.getViewport().putClientProperty("EnableWindowBlit",
				Boolean.TRUE);

		scrollTable = new JScrollPane(listTable);
		scrollTable.getViewport().setBackingStoreEnabled(true);
		scrollTable.getViewport().putClientProperty("EnableWindowBlit",
				Boolean.TRUE);

		splitPanel = new JSplitPane();
		splitPanel.add(scrollTree, "left");
		splitPanel.add(scrollTable, "right");

		statusLabel = new JLabel("Nothing yet");
		unregLabel = new JLabel("");
		unregLabel.setForeground(Color.red);
		unregLabel.setAlignmentX(JLabel.RIGHT_ALIGNMENT);

		statusLine = Box.createHorizontalBox();
		statusLine.add(statusLabel);
		statusLine.add(Box.createGlue());
		statusLine.add(unregLabel);

		setLayout(new BorderLayout());
		add(splitPanel, BorderLayout.CENTER);
		add(statusLine, BorderLayout.SOUTH);
		// Selecting row 0 fires valueChanged for the tree, so the table and status line are filled
		// at start-up.
		dirTree.expandPath(new TreePath(treeModel.getRoot()));
		dirTree.addSelectionRow(0);
	}

	/**
	 * Adds a node for HDataNode a under n and selects it. A loaded n gets the new node inserted
	 * and then resorted. An unloaded n is loaded by getChildCount straight from the database,
	 * which already holds a, so the loop swaps b for the equal child found there. The selection
	 * path then names a node that is really in the tree.
	 */
	public DynamicTreeNode addNewNode(DynamicTreeNode n, HDataNode a) {
		DynamicTreeNode b = new DynamicTreeNode(a, database);
		if (n.loaded)
			treeModel.insertNodeInto(b, n, n.getChildCount());
		else // loading n from the index brings a along
			for (int x = 0; x < n.getChildCount(); x++)
				if (n.getChildAt(x).equals(b))
					b = (DynamicTreeNode) n.getChildAt(x);
		treeModel.sortChildren(n);
		dirTree.setSelectionPath(new TreePath(treeModel.getPathToRoot(b)));
		return b;
	}

	public void addStickDialog(PropertiesDialog propertiesDialog) {
		stickyPropertiesDialogs.addElement(propertiesDialog);
	}

	public void addTableKeyListener(KeyListener l) {
		listTable.addKeyListener(l);
	}

	public void addTableMouseListener(MouseListener l) {
		listTable.addMouseListener(l);
	}

	public void addTreeMouseListener(MouseListener l) {
		dirTree.addMouseListener(l);
	}

	/**
	 * A node is also removed from the tree when the table has a matching tree node for it, and is
	 * then removed from the table. The table is resorted once after all removals.
	 */
	public void deleteTableNodes(HDataNode[] nodes) {
		for (int x = 0; x < nodes.length; x++) {
			DynamicTreeNode n = tableModel.getAssocTreeNode(nodes[x]);
			if (n != null)
				treeModel.removeNodeFromParent(n);
			tableModel.removeNode(nodes[x]);
		}
		tableModel.sort();
	}

	/**
	 * Removes n from the tree and fixes the selection. When the table shows n or something below
	 * it, n's parent gets selected. When n is a direct child of the node the table shows, that
	 * same path is selected again so the table reloads without n.
	 */
	public void deleteTreeNode(DynamicTreeNode n) {
		TreePath tablePath = tableModel.getPathToTable();
		DynamicTreeNode m = (DynamicTreeNode) tablePath
				.getLastPathComponent();
		TreePath newPath = null;
		if (m.isNodeAncestor(n))
			newPath = new TreePath(treeModel.getPathToRoot(n
					.getParent()));
		if (m.isNodeChild(n))
			newPath = tablePath;

		treeModel.removeNodeFromParent(n);

		if (newPath != null) {
			// Clearing first makes setSelectionPath fire a selection event even when newPath
			// equals the current selection.
			dirTree.clearSelection();
			dirTree.setSelectionPath(newPath);
		}
	}

	public static Icon getAssocIcon(int type) {
		switch (type) {
		case HDataNode.c:
			return containerIcon;
		case HDataNode.d:
			return directoryIcon;
		case HDataNode.v:
			return volumeIcon;
		case HDataNode.z:
			return zipIcon;
		default:
			return UIManager.getIcon("Tree.closedIcon");
		}
	}

	/**
	 * Walks from the lead selection toward the root and returns the first node whose type matches;
	 * if none matches, the loop ends on the root, which is returned. Type -1 returns the lead node
	 * itself, and a selection must exist.
	 */
	public DynamicTreeNode getFirstOfType(int type) {
		TreePath p = dirTree.getLeadSelectionPath();
		DynamicTreeNode n = null;
		HDataNode d = null;
		if (type == -1) {
			return (DynamicTreeNode) p.getLastPathComponent();
		}

		for (int x = p.getPathCount() - 1; x >= 0; x--) {
			n = (DynamicTreeNode) p.getPathComponent(x);
			d = (HDataNode) n.getUserObject();
			if (d.type == type)
				break;
		}
		return n;
	}

	/**
	 * The path checked includes n itself and the root.
	 */
	public boolean hasAncestorOfType(DynamicTreeNode n, byte type) {
		TreeNode nodes[] = treeModel.getPathToRoot(n);
		for (int x = 0; x < nodes.length; x++) {
			n = (DynamicTreeNode) nodes[x];
			HDataNode d = (HDataNode) n.getUserObject();
			if (d.type == type) {
				return true;
			}
		}
		return false;
	}

	public void removeStickDialog(PropertiesDialog propertiesDialog) {
		stickyPropertiesDialogs.removeElement(propertiesDialog);
	}

	/**
	 * Finds the child whose HDataNode equals oldNode and gives it newNode. Every other child with
	 * a larger index moves down by one: with oldNode.index 2, siblings at 3 and 4 become 2 and 3.
	 */
	public void replaceNode(HDataNode oldNode, HDataNode newNode,
			TreePath parentPath) {
		DynamicTreeNode parent = (DynamicTreeNode) parentPath
				.getLastPathComponent();
		DynamicTreeNode kid = null;
		boolean replaced = false;
		int kids = parent.getChildCount();
		for (int x = 0; x < kids; x++) {
			kid = (DynamicTreeNode) parent.getChildAt(x);
			HDataNode dataNode = (HDataNode) kid.getUserObject();
			if (dataNode.equals(oldNode)) {
				kid.setUserObject(newNode);
				replaced = true;
				treeModel.nodeChanged(kid);
			} else {
				if (dataNode.index > oldNode.index)
					dataNode.index--;
			}
		}
		// sorted once all the children are visited in their old order
		if (replaced)
			treeModel.sortChildren(parent);
	}

	public void valueChanged(ListSelectionEvent event) {
		if (stickyPropertiesDialogs.isEmpty())
			return;
		TreePath p = tableModel.getPathToTable();
		HDataNode[] a = tableModel.getNodes(listTable.getSelectedRows());
		// Selected rows and dialogs are paired by position, and surplus rows or dialogs are left
		// alone.
		for (int x = 0; x < a.length && x < stickyPropertiesDialogs.size(); x++) {
			((PropertiesDialog) stickyPropertiesDialogs.elementAt(x))
					.loadNode(a[x], p);
		}
	}

	public void valueChanged(TreeSelectionEvent event) {
		if (!stickyPropertiesDialogs.isEmpty()) {
			TreePath[] paths = dirTree.getSelectionPaths();
			for (int x = 0; paths != null && x < paths.length
					&& x < stickyPropertiesDialogs.size(); x++) {
				DynamicTreeNode n = (DynamicTreeNode) paths[x]
						.getLastPathComponent();
				HDataNode d = (HDataNode) n.getUserObject();
				((PropertiesDialog) stickyPropertiesDialogs.elementAt(x))
						.loadNode(d, paths[x].getParentPath());
			}
		}
		// The table follows the last selected node, even when several are selected.
		DynamicTreeNode n = (DynamicTreeNode) dirTree
				.getLastSelectedPathComponent();
		if (n == null)
			return;
		try {
			tableModel.loadTable(n);
			HDataNode node = null;
			long bytes = 0;

			// Sizes are summed in a long: rows of 1000, 2000 and 500 bytes give "3 Files   name
			// Total Size 3,500" in an English locale.
			for (int x = 0; x < tableModel.getRowCount(); x++) {
				node = tableModel.getNode(x);
				bytes += node.length;
			}
			statusLabel.setText(tableModel.getRowCount() + " Files   " + n
					+ "   Total Size "
					+ NumberFormat.getInstance().format(bytes));
		} catch (IOException ex) {
			// On failure the status line keeps its previous text.
			JOptionPane
					.showMessageDialog(mainFrame,
							"Database corrupted, could not load nodes in table.",
							"Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Draws the closed-folder icon with a letter over it, reusing that icon's size.
	 */
	public static class FolderIcon implements Icon {
		Icon orgFolderIcon = UIManager.getIcon("Tree.closedIcon");
		String character;

		public FolderIcon(String s) {
			character = s;
		}

		public int getIconHeight() {
			return orgFolderIcon.getIconHeight();
		}

		public int getIconWidth() {
			return orgFolderIcon.getIconWidth();
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			orgFolderIcon.paintIcon(c, g, x, y);
			Font oldf = g.getFont();
			Color oldc = g.getColor();
			g.setColor(UIManager.getColor("Label.foreground"));
			g.setFont(UIManager.getFont("Label.font"));
			FontMetrics f = g.getFontMetrics();
			// The letter is centred, then shifted 2 pixels left, with its baseline at three
			// quarters of the height less 1. A 16-pixel icon and a 6-pixel letter draw at x+3,
			// y+11.
			g.drawString(character, x + getIconWidth() / 2
					- f.stringWidth(character) / 2 - 2, y + getIconHeight() * 3
					/ 4 - 1);
			// Font and colour are restored so later painting on the same Graphics is unaffected.
			g.setColor(oldc);
			g.setFont(oldf);
		}
	}

	public static class TreeFolderRenderer extends DefaultTreeCellRenderer {

		private final FileManagerPanel panel;

		public TreeFolderRenderer(FileManagerPanel panel) {
			this.panel = panel;
		}

		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean sel, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {

			// The superclass call sets text and colours first, and only the icon is then replaced
			// by type. Unlisted types get the closed-folder icon.
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row,
					hasFocus);
			DynamicTreeNode p = (DynamicTreeNode) value;
			HDataNode dataNode = (HDataNode) p.getUserObject();
			setIcon(FileManagerPanel.getAssocIcon(dataNode.type));
			return this;
		}
	}
}
