/*
 * Listener callback receiving a changed HDataNode, its tree root and the TreePath to it.
 */
import java.util.EventListener;

import javax.swing.tree.TreePath;

public interface PropertiesChangeListener extends EventListener {
    void nodeChanged(final HDataNode node,
                     final HDataNode root,
                     final TreePath path);
}
