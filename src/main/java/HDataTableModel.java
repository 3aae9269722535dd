/*
 * Backs a Swing table listing the children of the folder selected in an associated JTree, read
 * from an HDatabase. loadTable records the tree path of the selected node, then updateListTable
 * refills the row vector and notifies listeners; other methods edit single rows and fire matching
 * row events. Outside the root, row 0 is a '..' entry cloned from the parent's record, which tree
 * lookups map back to the parent and getNodes filters out. In NO_PATH mode the Path column is
 * hidden by shifting column indices.
 */
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class HDataTableModel extends AbstractTableModel {
    protected Vector nodes = new Vector(10, 0);

    String[] columnNames = new String[] { "Icon", "Filename", "Path", "Size", "Date Modified" };
    /**
     * NO_PATH gives four columns and PATH gives five.
     */
    int type = NO_PATH;

    public static final int NO_PATH = 0;
    public static final int PATH = 1;

    /**
     * Set by loadTable; the tree lookup methods read it, so they need a table to have been loaded
     * first.
     */
    TreePath pathToTable = null;

    JTree assocTree = null;
    HDatabase database = null;

    public HDataTableModel(int type, JTree tree, HDatabase data) {
	this.type = type;
	this.assocTree = tree;
	this.database = data;
    }

    public void addNode(HDataNode dat) {
	nodes.addElement(dat);

	fireTableRowsInserted(nodes.size() - 1, nodes.size() - 1);
    }

    public void addNodes(Vector vec) {
	nodes.ensureCapacity(nodes.size() + vec.size());

	int sz = vec.size();

	for (int i = 0; i < sz; i++) {
	    nodes.addElement(vec.elementAt(i));
	}

	fireTableDataChanged();
    }

    public void clearTable() {
	nodes.removeAllElements();
	fireTableDataChanged();
    }

    protected void finalize() throws Throwable {
	nodes.removeAllElements();

	nodes = null;
	assocTree = null;
	database = null;
	pathToTable = null;

	super.finalize();
    }

    public void fireTableDataChanged() {
	super.fireTableDataChanged();
    }

    public DynamicTreeNode getAssocTreeNode(int index) {
	return getAssocTreeNode((HDataNode) nodes.elementAt(index));
    }

    /**
     * The '..' row maps to the second-last component of pathToTable, the displayed folder's
     * parent. Other rows are matched with equals against the user objects of the displayed
     * folder's tree children, giving null when none matches.
     */
    public DynamicTreeNode getAssocTreeNode(HDataNode dat) {
	DefaultTreeModel tmo = (DefaultTreeModel) assocTree.getModel();

	if (dat.fileName == "..") {
	    return (DynamicTreeNode) pathToTable.getPathComponent(pathToTable.getPathCount() - 2);
	}

	DynamicTreeNode tnode = (DynamicTreeNode) pathToTable.getLastPathComponent();

	int ccount = tmo.getChildCount(tnode);

	for (int i = 0; i < ccount; i++) {
	    DynamicTreeNode other = (DynamicTreeNode) tmo.getChild(tnode, i);

	    HDataNode h = (HDataNode) other.getUserObject();

	    if (h.equals(dat)) {
		return other;
	    }
	}

	return null;
    }

    public TreePath getAssocTreePath(int index) {
	DefaultTreeModel tmo = (DefaultTreeModel) assocTree.getModel();

	DynamicTreeNode tnode = getAssocTreeNode(index);

	if (tnode == null) {
	    return null;
	}

	return new TreePath(tmo.getPathToRoot(tnode));
    }

    public Class getColumnClass(int columnIndex) {
	// In NO_PATH mode visible columns 2 and 3 become 3 and 4, so they read as Size and Date
	// Modified and Path is skipped; getColumnName and getValueAt apply the same shift.
	if (type == NO_PATH && columnIndex >= 2) {
	    columnIndex++;
	}

	switch (columnIndex) {
	case 0:
	    return ImageIcon.class;
	case 1:
	    return String.class;
	case 2:
	    return String.class;
	case 3:
	    return Number.class;
	case 4:
	    return Date.class;
	default:
	    return Object.class;
	}
    }

    public int getColumnCount() {
	if (type == NO_PATH) {
	    return 4;
	} else {
	    return 5;
	}
    }

    public String getColumnName(int columnIndex) {
	if (type == NO_PATH && columnIndex >= 2) {
	    columnIndex++;
	}

	return columnNames[columnIndex];
    }

    public HDataNode getNode(int index) {
	return (HDataNode) nodes.elementAt(index);
    }

    /**
     * Returns the selected nodes without the '..' entry; the array is one shorter only when row 0
     * is selected and is that entry, e.g. rows {0, 2, 3} give two nodes.
     */
    public HDataNode[] getNodes(int[] indices) {
	if (indices.length == 0) {
	    return new HDataNode[0];
	}

	HDataNode[] nd;

	if ((indices[0] == 0) && (((HDataNode) nodes.elementAt(0)).toString() == "..")) {
	    nd = new HDataNode[indices.length - 1];
	} else {
	    nd = new HDataNode[indices.length];
	}

	int in = 0;

	for (int i = 0; i < indices.length; i++) {
	    HDataNode dat = (HDataNode) nodes.elementAt(indices[i]);

	    if (dat.toString() != "..") {
		nd[in++] = dat;
	    }
	}

	return nd;
    }

    public TreePath getPathToTable() {
	return pathToTable;
    }

    public int getRowCount() {
	if (nodes == null) {
	    return 0;
	} else {
	    return nodes.size();
	}
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
	if (type == NO_PATH && columnIndex >= 2) {
	    columnIndex++;
	}

	switch (columnIndex) {
	case 0:

	    // Plain files of type f use the look-and-feel leaf icon; other types ask FileManagerPanel
	    // for one.
	    if (((HDataNode) nodes.elementAt(rowIndex)).type == HDataNode.f) {
		return UIManager.getIcon("Tree.leafIcon");
	    } else {
		return FileManagerPanel.getAssocIcon(((HDataNode) nodes.elementAt(rowIndex)).type);
	    }

	case 1:
	    return ((HDataNode) nodes.elementAt(rowIndex)).toString();

	case 2:
	    return ((HDataNode) nodes.elementAt(rowIndex)).path;

	case 3:
	    // Size is boxed as a Long and dateModified is read as milliseconds, matching the classes
	    // getColumnClass reports.
	    return new Long(((HDataNode) nodes.elementAt(rowIndex)).length);

	case 4:
	    return new Date(((HDataNode) nodes.elementAt(rowIndex)).dateModified);
	}

	return null;
    }

    /**
     * Fixes pathToTable from the tree's model before reloading rows, so later lookups resolve
     * against this folder.
     */
    public void loadTable(DynamicTreeNode selectedNode) throws IOException {
	DefaultTreeModel tmo = (DefaultTreeModel) assocTree.getModel();
	pathToTable = new TreePath(tmo.getPathToRoot(selectedNode));

	updateListTable(selectedNode);
    }

    public void removeNode(HDataNode dat) {
	int in = nodes.indexOf(dat);

	if (in != -1) {
	    nodes.removeElementAt(in);

	    fireTableRowsDeleted(in, in);
	}
    }

    public void setNode(int index, HDataNode dat) {
	nodes.setElementAt(dat, index);

	fireTableRowsUpdated(index, index);
    }

    public void setValueAt(HDataNode dat, int index) {
	nodes.setElementAt(dat, index);

	fireTableRowsUpdated(index, index);
    }

    /**
     * Reserves room for the children plus a possible '..' row. A node with myPointer 0 is treated
     * as the root and gets none; otherwise the parent tree node's record is cloned, so renaming it
     * to '..' and zeroing its length leave the parent's own record unchanged.
     */
    protected void updateListTable(DynamicTreeNode selectedNode) throws IOException {
	HDataNode data = (HDataNode) selectedNode.getUserObject();

	short sz = database.childCount(data);

	nodes.removeAllElements();

	nodes.ensureCapacity(sz + 1);

	if (data.myPointer != 0) {
	    HDataNode parent = (HDataNode) (((HDataNode) ((DynamicTreeNode) selectedNode.getParent()).getUserObject()).clone());

	    parent.length = 0;
	    parent.fileName = "..";
	    parent.desc = "..";

	    nodes.addElement(parent);
	}

	// Each child is fetched by position, and each read walks the page chain from its first page.
	for (int i = 0; i < sz; i++) {
	    HDataNode child = database.read(data, i);
	    nodes.addElement(child);
	}

	fireTableDataChanged();
    }
}
