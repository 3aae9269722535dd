/*
 * Presents an HDataTableModel's rows in sorted order without moving them. indexes maps each view
 * row to a model row, and every method that takes a row translates through it before calling the
 * model. Any model change and any header click rebuild indexes in model order. When a column is
 * chosen, the rebuilt indexes are then sorted with ShuttleSort, using compare as the order.
 */
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.TreePath;

/**
 * Sorts the rows of an HDataTableModel by a column, keeping the ".." row first.
 * All row numbers taken and given are view rows.
 */
public class TableSorter extends AbstractTableModel implements TableModelListener, ShuttleSortCompare {
    protected HDataTableModel model;

    /**
     * indexes[view row] holds the model row; after each rebuild its length equals the model's row
     * count.
     */
    int[] indexes = new int[0];

    /**
     * -1 leaves the rows in model order.
     */
    int sortingColumn = -1;
    boolean ascending = true;

    public TableSorter(HDataTableModel model) {
	this.model = model;
	model.addTableModelListener(this);

	reallocateIndexes();
    }

    public void addMouseListenerToHeaderInTable(JTable table) {
	final JTable tableView = table;

	tableView.getTableHeader().addMouseListener(new MouseAdapter() {
	    public void mouseClicked(MouseEvent e) {
		TableColumnModel columnModel = tableView.getColumnModel();
		int viewColumn = columnModel.getColumnIndexAtX(e.getX());

		if (e.getClickCount() == 1 && viewColumn != -1) {
		    // A plain click sorts ascending, a shift-click descending.
		    sortByColumn(tableView.convertColumnIndexToModel(viewColumn), (e.getModifiers() & InputEvent.SHIFT_MASK) == 0);
		}
	    }
	});
    }

    public int compare(int a, int b) {
	boolean aUp = model.getNode(a).toString() == "..";
	boolean bUp = model.getNode(b).toString() == "..";

	// A ".." row goes first in both directions because this return comes before the sign flip:
	// ".." against a.txt gives -1, and two ".." rows give 0.
	if (aUp || bUp) {
	    return (aUp ? -1 : 0) + (bUp ? 1 : 0);
	}

	Object o1 = model.getValueAt(a, sortingColumn);
	Object o2 = model.getValueAt(b, sortingColumn);
	int result = 0;

	// In ascending order a null value sorts first, e.g. null against 5 gives 0 - 1 = -1, and
	// descending flips it. Values that are not Comparable compare equal and keep model order, as
	// the sort is stable.
	if (o1 == null || o2 == null) {
	    result = (o1 == null ? 0 : 1) - (o2 == null ? 0 : 1);
	} else if (o1 instanceof Comparable) {
	    result = ((Comparable) o1).compareTo(o2);
	}

	return ascending ? result : -result;
    }

    public DynamicTreeNode getAssocTreeNode(int row) {
	return model.getAssocTreeNode(indexes[row]);
    }

    public DynamicTreeNode getAssocTreeNode(HDataNode dat) {
	return model.getAssocTreeNode(dat);
    }

    public TreePath getAssocTreePath(int row) {
	return model.getAssocTreePath(indexes[row]);
    }

    public Class getColumnClass(int columnIndex) {
	return model.getColumnClass(columnIndex);
    }

    public int getColumnCount() {
	return model.getColumnCount();
    }

    public String getColumnName(int columnIndex) {
	return model.getColumnName(columnIndex);
    }

    public HDataNode getNode(int row) {
	return model.getNode(indexes[row]);
    }

    public HDataNode[] getNodes(int[] rows) {
	int[] modelRows = new int[rows.length];

	for (int i = 0; i < rows.length; i++) {
	    modelRows[i] = indexes[rows[i]];
	}

	return model.getNodes(modelRows);
    }

    public TreePath getPathToTable() {
	return model.getPathToTable();
    }

    public int getRowCount() {
	return indexes.length;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
	return model.getValueAt(indexes[rowIndex], columnIndex);
    }

    public void loadTable(DynamicTreeNode selectedNode) throws IOException {
	model.loadTable(selectedNode);
    }

    protected void reallocateIndexes() {
	int rowCount = model.getRowCount();

	indexes = new int[rowCount];

	for (int row = 0; row < rowCount; row++) {
	    indexes[row] = row;
	}

	if (sortingColumn != -1) {
	    // ShuttleSort needs both arrays to hold the same indices and uses the first as scratch,
	    // hence the copy.
	    ShuttleSort.sort(indexes.clone(), indexes, 0, rowCount, this);
	}
    }

    public void removeNode(HDataNode dat) {
	model.removeNode(dat);
    }

    public void sort() {
	reallocateIndexes();
	fireTableDataChanged();
    }

    public void sortByColumn(int column, boolean ascending) {
	this.sortingColumn = column;
	this.ascending = ascending;

	sort();
    }

    public void tableChanged(TableModelEvent e) {
	sort();
    }
}
