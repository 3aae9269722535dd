/*
 * Tests the file table: selecting a tree node lists its entries under a leading ".." row, header
 * clicks sort through TableSorter, and view rows map back to their own nodes and tree paths. Also
 * covers Enter on a folder row, a size total past the int range, and a key pressed in the popup
 * menu.
 */
import static org.junit.Assert.*;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.NumberFormat;
import java.util.Collections;

import javax.swing.JTable;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.table.JTableHeader;
import javax.swing.tree.TreePath;

import org.junit.Test;

/** Job 4: Browse, with the table's sorting and its view-to-model row mapping. */
public class BrowseTest extends IndexerTestCase {

    /**
     * The header is given a size and the table is laid out so getHeaderRect returns real column
     * bounds. The click lands 2 pixels inside the column with a click count of 1, which
     * mouseClicked requires.
     */
    private void clickHeader(int column, int modifiers) {
        JTable table = indexer.fileManagerPanel.listTable;
        JTableHeader header = table.getTableHeader();
        header.setSize(400, 20);
        table.doLayout();
        int x = header.getHeaderRect(column).x + 2;
        header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, modifiers, x, 5, 1, false));
    }

    /**
     * Joins column 1 of each view row with spaces, e.g. ".. deeper b.txt".
     */
    private String names() {
        TableSorter model = indexer.fileManagerPanel.tableModel;
        String s = "";
        for (int row = 0; row < model.getRowCount(); row++) {
            s += model.getValueAt(row, 1) + " ";
        }
        return s.trim();
    }

    @Test
    public void selectingANodeListsItsEntriesAndEnterOpensAFolderRow() throws Exception {
        DynamicTreeNode disk = addDisk(makeDisk(), "Disk One", false, false, false);
        select(disk);

        FileManagerPanel panel = indexer.fileManagerPanel;
        // Seven rows: ".." plus the disk's six entries.
        assertEquals(7, panel.tableModel.getRowCount());
        assertEquals("..", panel.tableModel.getValueAt(0, 1));
        assertTrue(names().contains("a.txt"));
        assertEquals(new Long(5), panel.tableModel.getValueAt(rowOf("a.txt"), 2));
        assertTrue(panel.statusLabel.getText().startsWith("7 Files   Disk One   Total Size "));

        int sub = rowOf("sub");
        panel.listTable.setRowSelectionInterval(sub, sub);
        KeyEvent enter = new KeyEvent(panel.listTable, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n');
        // Enter is handed only to DiskIndexer.TableKeyListener and not dispatched through the
        // table, so other key listeners take no part.
        for (KeyListener l : panel.listTable.getKeyListeners()) {
            if (l instanceof DiskIndexer.TableKeyListener) {
                l.keyPressed(enter);
            }
        }
        assertEquals("sub", panel.dirTree.getLastSelectedPathComponent().toString());
        assertEquals(".. deeper b.txt", names());
    }

    @Test
    public void theStatusLineAddsUpSizesPastTwoGigabytes() throws Exception {
        File dir = tmp.newFolder("big");
        RandomAccessFile big = new RandomAccessFile(new File(dir, "big.iso"), "rw");
        // 3,000,000,000 bytes exceeds Integer.MAX_VALUE (2,147,483,647), so the total must be
        // summed without int overflow; the expected text uses the default locale's number format.
        big.setLength(3000000000L);
        big.close();
        select(addDisk(dir, "Big", false, false, false));
        assertTrue(indexer.fileManagerPanel.statusLabel.getText().endsWith(
            "Total Size " + NumberFormat.getInstance().format(3000000000L)));
    }

    @Test
    public void headerClicksSortTheTableWithDotDotFirst() throws Exception {
        DynamicTreeNode disk = addDisk(makeDisk(), "Disk One", true, false, false);
        select(disk);

        clickHeader(1, 0);
        assertEquals(".. a.txt arch.zip empty pic.gif song.mp3 sub", names());
        // A shift-click reverses the names, but ".." stays first.
        clickHeader(1, InputEvent.SHIFT_MASK);
        assertEquals(".. sub song.mp3 pic.gif empty arch.zip a.txt", names());

        // the tree keeps DynamicTreeNode's order: folders before zips, then by name
        assertEquals("[empty, sub, arch.zip]", Collections.list(disk.children()).toString());
    }

    @Test
    public void sortedRowsMapToTheirOwnNodesAndTreePaths() throws Exception {
        DynamicTreeNode disk = addDisk(makeDisk(), "Disk One", true, false, false);
        select(disk);
        clickHeader(2, InputEvent.SHIFT_MASK);

        TableSorter model = indexer.fileManagerPanel.tableModel;
        for (int row = 0; row < model.getRowCount(); row++) {
            assertEquals(model.getValueAt(row, 1), model.getNode(row).toString());
        }
        // Row 0 is "..", so the descending size check starts by comparing row 2 with row 1.
        for (int row = 2; row < model.getRowCount(); row++) {
            long before = ((Long) model.getValueAt(row - 1, 2)).longValue();
            assertTrue(before >= ((Long) model.getValueAt(row, 2)).longValue());
        }

        int zip = rowOf("arch.zip");
        int a = rowOf("a.txt");
        // View row 0 (the ".." row) is asked for too, and the test expects only the two entries
        // back, in the order asked.
        HDataNode[] picked = model.getNodes(new int[] { 0, zip, a });
        assertEquals(2, picked.length);
        assertEquals("arch.zip", picked[0].toString());
        assertEquals("a.txt", picked[1].toString());

        TreePath path = model.getAssocTreePath(zip);
        assertEquals(child(disk, "arch.zip"), path.getLastPathComponent());
        // a.txt has no tree node, so the result is null; the ".." row maps to the root, the disk's
        // parent.
        assertNull(model.getAssocTreeNode(a));
        assertEquals(root(), model.getAssocTreeNode(0));
    }

    @Test
    public void keysInThePopupMenuGoToItsItems() {
        JTable table = indexer.fileManagerPanel.listTable;
        indexer.popMenu.setInvoker(table);
        KeyEvent escape = new KeyEvent(table, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED);
        // Escape on the menu item, with popMenu and openPop as the menu path, must be handled
        // without throwing.
        indexer.openPop.processKeyEvent(escape, new MenuElement[] { indexer.popMenu, indexer.openPop },
                                        MenuSelectionManager.defaultManager());
    }
}
