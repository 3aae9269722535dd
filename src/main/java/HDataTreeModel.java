/*
 * Tree model whose updates rebuild or re-sort a DynamicTreeNode's children, then call reload so
 * the JTree redraws that subtree.
 */
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class HDataTreeModel extends DefaultTreeModel {

    public HDataTreeModel(TreeNode root) {
	super(root);
    }

    public void DynamicNodeChanged(DynamicTreeNode node) {
	node.removeAllChildren();
	node.load();

	reload(node);
    }

    public void sortChildren(DynamicTreeNode node) {
	node.sortChildren();
	reload(node);
    }
}
