/*
 * Lazily builds a tree node's children from an HDatabase the first time children, getChildAt or
 * getChildCount is asked for. load reads the child rows of this node's HDataNode into the allRows
 * staging vector, and sort orders them through ShuttleSort using compare. add then attaches each
 * one, copying pointer fields from the parent's HDataNode. sortChildren reuses the same staging
 * path to reorder children already attached.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

public class DynamicTreeNode extends DefaultMutableTreeNode implements
		ShuttleSortCompare {
	HDatabase database;
	/**
	 * Stays false when load hits an IOException, so a later child query reads the database again.
	 */
	boolean loaded = false;
	/**
	 * Guards load against itself: DefaultMutableTreeNode.add calls getChildCount, which would
	 * otherwise start another load.
	 */
	boolean loading = false;
	Vector allRows = new Vector(10, 0);

	public DynamicTreeNode(Object userObject, HDatabase db) {
		super(userObject);
		database = db;
	}

	public void add(MutableTreeNode newChild)
			throws IllegalArgumentException, IllegalStateException {

		super.add(newChild);
		// Both this node and the child must carry HDataNode user objects, or these casts throw
		// ClassCastException.
		HDataNode n = (HDataNode) ((DynamicTreeNode) newChild).getUserObject();
		HDataNode m = (HDataNode) this.getUserObject();
		n.primaryPointer = m.childPointer;
		n.parentPointer = m.myPointer;
	}

	public Enumeration children() {
		if (!(loaded || loading))
			load();
		return super.children();
	}

	/**
	 * Ranks each node's type as c=1, v=2, d=3, z=4, f=5 and any other type 0, lower first. Equal
	 * ranks fall back to case-sensitive toString order, so a c node precedes a d node whatever
	 * their names.
	 */
	public int compare(int a, int b) {
		HDataNode n = (HDataNode) ((DynamicTreeNode) allRows.elementAt(a))
				.getUserObject();
		HDataNode m = (HDataNode) ((DynamicTreeNode) allRows.elementAt(b))
				.getUserObject();
		// rank by node type first, then by name
		int i1 = 0, i2 = 0;
		switch (n.type) {
		case HDataNode.z:
			i1 = 4;
			break;
		case HDataNode.d:
			i1 = 3;
			break;
		case HDataNode.v:
			i1 = 2;
			break;
		case HDataNode.c:
			i1 = 1;
			break;
		case HDataNode.f:
			i1 = 5;
			break;
		}
		switch (m.type) {
		case HDataNode.z:
			i2 = 4;
			break;
		case HDataNode.d:
			i2 = 3;
			break;
		case HDataNode.v:
			i2 = 2;
			break;
		case HDataNode.c:
			i2 = 1;
			break;
		case HDataNode.f:
			i2 = 5;
			break;
		}
		if (i1 > i2)
			return 1;
		else if (i1 < i2)
			return -1;

		int k = n.toString().compareTo(m.toString());
		if (k < 0)
			return -1;
		else if (k > 0)
			return 1;
		return 0;
	}

	/**
	 * Equality rests only on the user objects, so a fresh node wrapping the same HDataNode equals
	 * one already in the tree.
	 */
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (o == null)
			return false;
		if (!(o instanceof DynamicTreeNode))
			return false;
		DynamicTreeNode t = (DynamicTreeNode) o;
		if (!this.getUserObject().equals(t.getUserObject()))
			return false;
		return true;
	}

	protected void finalize() throws Throwable {
		database = null;
		super.finalize();
	}

	public TreeNode getChildAt(int index) {
		if (!(loaded || loading))
			load();
		return super.getChildAt(index);
	}

	public int getChildCount() {
		if (!(loaded || loading))
			load();
		return super.getChildCount();
	}

	protected void load() {

		loading = true;
		HDataNode data = (HDataNode) getUserObject();
		try {
			short row_count = database.childCount(data);
			allRows.removeAllElements();
			for (int x = 0; x < row_count; x++) {
				HDataNode item = database.read(data, x);
				// Only types d, v, c and z become tree nodes; other rows, f included, are skipped.
				if (item.type == HDataNode.d
						|| item.type == HDataNode.v
						|| item.type == HDataNode.c
						|| item.type == HDataNode.z) {
					allRows.addElement(new DynamicTreeNode(item, database));
				}
			}
			sort();

			loaded = true;
		} catch (IOException ex) {
		}
		loading = false;
	}

	protected void sort() {
		int length = allRows.size();
		// After sorting, h[x] is the allRows index of the node that belongs at child position x.
		int h[] = new int[length];
		for (int x = 0; x < length; x++) {
			h[x] = x;
		}
		ShuttleSort.sort(h.clone(), h, 0, h.length, this);

		for (int x = 0; x < h.length; x++) {
			add((DynamicTreeNode) allRows.elementAt(h[x]));
		}
	    allRows.removeAllElements();
	}

	public void sortChildren() {

		int start = 0;
		// getChildCount loads the children first if they were never loaded.
		int end = getChildCount();
		allRows.removeAllElements();
		allRows.ensureCapacity(end);
        for(int x = start; x < end; x++) {
        	allRows.addElement(getChildAt(x));
        }
        // Detached children are re-added by sort in compare order.
        removeAllChildren();
		sort();
	}
}
