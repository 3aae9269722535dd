/*
 * Searches beneath a scanned disk whose zip archive was indexed, pressing the dialog's buttons and
 * waiting for its search thread before reading the result table. It checks the count, each found
 * entry's path and name, and that closing the dialog saves the pattern and real-time setting for
 * the next dialog to offer.
 */
import static org.junit.Assert.*;

import java.awt.event.ActionEvent;

import javax.swing.tree.TreePath;

import org.junit.Test;

/** Job 8: Search. */
public class SearchTest extends IndexerTestCase {

    private void search(SearchDialog d, String pattern) throws Exception {
        d.patternField.setText(pattern);
        d.actionPerformed(new ActionEvent(d.search, 0, "Search"));
        // Joining the search thread and then draining the event queue makes status and results
        // final before they are read.
        finish(d.searchThread);
    }

    @Test
    public void searchListsMatchingEntriesBeneathTheNodeWithTheirPaths() throws Exception {
        DynamicTreeNode disk = addDisk(makeDisk(), "Disk One", true, false, false);
        SearchDialog d = new SearchDialog(indexer, new TreePath(disk.getPath()), indexer.database,
                                          DiskIndexer.options, indexer.fileManagerPanel);
        assertEquals("*", d.patternField.getText());

        // The upper-case pattern matches .txt names whatever their case, two of them inside the
        // zip: four in all.
        search(d, "*.TXT");
        assertEquals("4 found", d.status.getText());
        TableSorter results = d.resultSorter;
        assertEquals(4, results.getRowCount());
        assertEquals(5, results.getColumnCount());

        // sorted by path, then checked row by row
        results.sortByColumn(2, true);
        String found = "";
        for (int row = 0; row < results.getRowCount(); row++) {
            found += results.getValueAt(row, 2) + "/" + results.getValueAt(row, 1) + " ";
        }
        assertEquals("/root/Disk One/a.txt /root/Disk One/arch.zip/top.txt "
                     + "/root/Disk One/arch.zip/zdir/z.txt /root/Disk One/sub/b.txt ", found);

        search(d, "nothing*");
        assertEquals("0 found", d.status.getText());
        // The same sorter is reused and emptied by the new search.
        assertEquals(0, results.getRowCount());

        d.realTimeButton.setSelected(false);
        d.actionPerformed(new ActionEvent(d.close, 0, "Close"));
        assertEquals("nothing*", DiskIndexer.options.getProperty("search.pattern"));
        assertEquals("false", DiskIndexer.options.getProperty("search.realTimeStatus"));
        assertNotNull(DiskIndexer.options.getProperty("search.y"));
        d = new SearchDialog(indexer, new TreePath(root().getPath()), indexer.database,
                             DiskIndexer.options, indexer.fileManagerPanel);
        assertEquals("nothing*", d.patternField.getText());
        assertFalse(d.realTimeButton.isSelected());
    }
}
