/*
 * Tests deleting and moving entries through the indexer's own methods and menu actions, checking
 * the tree, the table and, after reopen(), the database. The moves cover picking up from the table
 * and the tree together, a folder dropped inside itself, a disk moved into a container, and a
 * cancelled drag.
 */
import static org.junit.Assert.*;

import java.util.Collections;

import org.junit.Test;

/** Jobs 6 and 7: Delete, and Move with PickUp, Drop and Cancel Drag. */
public class DeleteMoveTest extends IndexerTestCase {

    @Test
    public void deleteRemovesEntriesFromIndexTableAndTree() throws Exception {
        DynamicTreeNode disk = addDisk(makeDisk(), "Disk One", true, false, false);
        select(disk);

        // Directory > Delete on a tree node, after the confirmation
        indexer.deleteTreeNodes(new DynamicTreeNode[] { child(disk, "sub") });
        assertNull(child(disk, "sub"));
        // Removing sub from the tree also removes its row from the table.
        assertEquals(-1, rowOf("sub"));

        // File > Delete on table rows: a file, a folder and a zip
        TableSorter table = indexer.fileManagerPanel.tableModel;
        // View rows are turned into nodes by TableSorter.getNodes, so the table's current sort
        // order does not matter.
        indexer.deleteTableNodes(table.getNodes(new int[] { rowOf("a.txt"), rowOf("empty"), rowOf("arch.zip") }));
        assertEquals(-1, rowOf("a.txt"));
        assertNull(child(disk, "empty"));
        assertNull(child(disk, "arch.zip"));

        reopen();
        disk = child(root(), "Disk One");
        // Of the six entries, four were deleted; pic.gif and song.mp3 remain in the database, and
        // neither has a tree node.
        assertEquals(0, disk.getChildCount());
        assertEquals(2, indexer.database.childCount(data(disk)));
        assertNotNull(entry(data(disk), "song.mp3"));
    }

    @Test
    public void pickUpAndDropMoveEntriesWithinTheDisk() throws Exception {
        DynamicTreeNode disk = addDisk(makeDisk(), "Disk One", true, false, false);
        select(disk);
        DynamicTreeNode sub = child(disk, "sub");

        TableSorter table = indexer.fileManagerPanel.tableModel;
        // Entries picked up from the table and the tree are carried together; Drop becomes
        // enabled, and it is disabled again after the drop.
        indexer.pickUpTableNodes(table.getNodes(new int[] { rowOf("a.txt"), rowOf("arch.zip") }));
        indexer.pickUpTreeNodes(new DynamicTreeNode[] { child(disk, "empty") });
        assertTrue(indexer.dropItem.isEnabled());
        indexer.dropMoveToTreeNode(sub);
        assertFalse(indexer.dropItem.isEnabled());

        assertNull(child(disk, "empty"));
        assertNotNull(child(sub, "empty"));
        // Among sub's children, the folders deeper and empty come before the zip.
        assertEquals("[deeper, empty, arch.zip]", Collections.list(sub.children()).toString());
        assertEquals(-1, rowOf("a.txt"));
        // The moved zip is deleted from its new place, so after reopen it is gone from sub and the
        // disk keeps only sub as a tree child.
        indexer.deleteTreeNodes(new DynamicTreeNode[] { child(sub, "arch.zip") });

        reopen();
        disk = child(root(), "Disk One");
        sub = child(disk, "sub");
        assertNull(entry(data(disk), "a.txt"));
        assertNotNull(entry(data(sub), "a.txt"));
        assertNotNull(child(sub, "empty"));
        assertNull(entry(data(sub), "arch.zip"));
        assertEquals("[sub]", Collections.list(disk.children()).toString());
    }

    @Test
    public void aFolderDroppedInsideItselfStaysWhereItWas() throws Exception {
        DynamicTreeNode disk = addDisk(makeDisk(), "Disk One", false, false, false);
        final DynamicTreeNode sub = child(disk, "sub");
        indexer.pickUpTreeNodes(new DynamicTreeNode[] { sub });
        String message = messageOf(new Runnable() {
            public void run() {
                // Dropping sub onto its own child deeper is refused with a message, and the
                // pick-up is forgotten as well.
                indexer.dropMoveToTreeNode(child(sub, "deeper"));
            }
        });
        assertEquals("You cannot move sub inside itself.", message);
        assertFalse(indexer.dropItem.isEnabled());

        reopen();
        DynamicTreeNode deeper = child(child(child(root(), "Disk One"), "sub"), "deeper");
        // deeper still has no tree children, so nothing was moved into it, and its c.dat entry is
        // intact.
        assertEquals(0, deeper.getChildCount());
        assertNotNull(entry(data(deeper), "c.dat"));
    }

    @Test
    public void disksAndContainersMoveIntoContainers() throws Exception {
        DynamicTreeNode disk = addDisk(makeDisk(), "Disk One", false, false, false);
        HDataNode c = new HDataNode();
        c.type = HDataNode.c;
        c.fileName = "Shelf";
        indexer.database.write(data(root()), c);
        DynamicTreeNode shelf = indexer.fileManagerPanel.addNewNode(root(), c);

        // checkValidMove accepts a disk into the container and a file into a folder.
        assertTrue(indexer.checkValidMove(shelf, data(disk)));
        assertTrue(indexer.checkValidMove(child(disk, "sub"), entry(data(disk), "a.txt")));

        // File > PickUp on the root's table row, Directory > Drop on the container
        select(root());
        indexer.fileManagerPanel.listTable.setRowSelectionInterval(rowOf("Disk One"), rowOf("Disk One"));
        indexer.actionPerformed(new java.awt.event.ActionEvent(indexer.pickUpItem, 0, "PickUp"));
        select(shelf);
        indexer.actionPerformed(new java.awt.event.ActionEvent(indexer.drop2Item, 0, "Drop2"));

        reopen();
        shelf = child(root(), "Shelf");
        // After the drop, the disk is no longer under the root but under Shelf, with its content
        // intact.
        assertNull(child(root(), "Disk One"));
        DynamicTreeNode moved = child(shelf, "Disk One");
        assertNotNull(entry(data(child(moved, "sub")), "b.txt"));
    }

    @Test
    public void cancelDragForgetsThePickedUpEntries() throws Exception {
        DynamicTreeNode disk = addDisk(makeDisk(), "Disk One", false, false, false);
        indexer.pickUpTreeNodes(new DynamicTreeNode[] { child(disk, "empty") });
        indexer.actionPerformed(new java.awt.event.ActionEvent(indexer.cancelDragItem, 0, "Cancel Drag"));
        assertFalse(indexer.dropItem.isEnabled());

        // After Cancel Drag, a drop moves nothing, so empty stays in the disk.
        indexer.dropMoveToTreeNode(child(disk, "sub"));
        assertNotNull(child(disk, "empty"));
    }
}
