/*
 * Drives the Properties dialog for entries of a scanned sample disk, building it as the table does
 * and pressing its buttons through actionPerformed. Edits to names, descriptions and ID3 tags are
 * checked in the table and tree, then again after reopening the index, which rebuilds everything
 * from the file. Other tests cover the thumbnail tab, the mode that follows the selection, and Ok
 * on the root node, whose path has no parent.
 */
import static org.junit.Assert.*;

import java.awt.event.ActionEvent;

import javax.swing.tree.TreePath;

import org.junit.Test;

/** Job 5: Properties, with the ID3 Tag and Thumbnail tabs. */
public class PropertiesTest extends IndexerTestCase {

    /** Builds the dialog as PropertiesDialog.showDialog does, without showing it. */
    private PropertiesDialog properties(String name) {
        FileManagerPanel panel = indexer.fileManagerPanel;
        // The node is taken from the entry's row in the table, so the named entry must be in the
        // folder the table currently shows.
        PropertiesDialog d = new PropertiesDialog(indexer, panel.tableModel.getNode(rowOf(name)),
                                                  panel.tableModel.getPathToTable(), indexer.database);
        // Registering the panel as the stick listener is what lets a stuck dialog follow later
        // selections.
        d.addPropertiesStickListener(panel);
        d.addPropertiesChangeListener(indexer);
        return d;
    }

    private DynamicTreeNode diskAfterRestart() throws Exception {
        // Reopening rebuilds the tree from the index file, so the disk node must be found again by
        // name and selected to reload its table.
        reopen();
        DynamicTreeNode disk = child(root(), "Disk One");
        select(disk);
        return disk;
    }

    @Test
    public void editedNameIsWrittenToTheIndexAndShownInTableAndTree() throws Exception {
        DynamicTreeNode disk = addDisk(makeDisk(), "Disk One", false, false, false);
        select(disk);

        PropertiesDialog d = properties("a.txt");
        assertEquals("Data File", d.typeField.getText());
        // The path shown is the folder holding the entry, without the entry's own name.
        assertEquals("/root/Disk One", d.pathField.getText());
        // Five is the byte count of the hello text makeDisk writes into a.txt.
        assertEquals("5", d.lengthField.getText());
        d.fileNameField.setText("renamed.txt");
        d.descField.setText("my notes");
        d.actionPerformed(new ActionEvent(d.ok, 0, "Ok"));
        // rowOf gives -1 when the name is absent, so a positive row shows the table now lists the
        // new name.
        assertTrue(rowOf("renamed.txt") > 0);

        PropertiesDialog folder = properties("sub");
        folder.fileNameField.setText("subfolder");
        folder.actionPerformed(new ActionEvent(folder.ok, 0, "Ok"));
        assertNotNull(child(disk, "subfolder"));

        disk = diskAfterRestart();
        assertEquals("my notes", entry(data(disk), "renamed.txt").desc);
        assertNull(entry(data(disk), "a.txt"));
        // The tree shows folders only, so subfolder's single child is deeper, while b.txt appears
        // just in the table.
        assertEquals(1, child(disk, "subfolder").getChildCount());
    }

    @Test
    public void id3TagIsShownAndAnEditIsKeptAfterRestart() throws Exception {
        // Only the ID3 option is on for this scan, so the tag of song.mp3 is read into the index.
        addDisk(makeDisk(), "Disk One", false, true, false);
        // Restarting before the checks shows the tag comes from the index file rather than from
        // the scan in memory.
        diskAfterRestart();

        PropertiesDialog d = properties("song.mp3");
        assertEquals("My Song", d.titleField.getText());
        assertEquals("The Artist", d.artistField.getText());
        assertEquals("The Album", d.albumField.getText());
        assertEquals("1999", d.yearField.getText());
        assertEquals("a comment", d.commentField.getText());
        // Genre byte 17 in the test file is shown by its name.
        assertEquals("Rock", d.genreList.getSelectedItem());
        d.titleField.setText("New Title");
        d.genreList.setSelectedItem("Jazz");
        d.actionPerformed(new ActionEvent(d.ok, 0, "Ok"));

        diskAfterRestart();
        d = properties("song.mp3");
        assertEquals("New Title", d.titleField.getText());
        assertEquals("Jazz", d.genreList.getSelectedItem());
        // A field that was not edited keeps its old value through the save.
        assertEquals("The Artist", d.artistField.getText());

        // a file without a tag offers an empty one with genre Unknown
        d = properties("a.txt");
        assertEquals("", d.titleField.getText());
        assertEquals("Unknown", d.genreList.getSelectedItem());
    }

    @Test
    public void thumbnailAndSizeAreShownAfterRestart() throws Exception {
        addDisk(makeDisk(), "Disk One", false, false, true);
        diskAfterRestart();

        PropertiesDialog d = properties("pic.gif");
        // The label gives the original size of the picture, 40x30, while the icon shown is 90
        // pixels high, not 30.
        assertEquals("40x30", d.thumbnailLabel.getText());
        assertEquals(90, d.thumbnailLabel.getIcon().getIconHeight());
        assertEquals("No thumbnail.", properties("a.txt").thumbnailLabel.getText());
    }

    @Test
    public void stuckDialogFollowsTheSelection() throws Exception {
        DynamicTreeNode disk = addDisk(makeDisk(), "Disk One", false, false, false);
        select(disk);
        FileManagerPanel panel = indexer.fileManagerPanel;

        PropertiesDialog d = properties("a.txt");
        // Selecting the button alone does not stick the dialog; its action must also be fired, as
        // a click would.
        d.stickButton.setSelected(true);
        d.actionPerformed(new ActionEvent(d.stickButton, 0, "Stick with selection"));

        panel.listTable.setRowSelectionInterval(5, 5);
        // The dialog now shows whatever entry the table holds at row 5.
        assertEquals(panel.tableModel.getNode(5).toString(), d.fileNameField.getText());

        select(child(disk, "sub"));
        assertEquals("sub", d.fileNameField.getText());
        assertEquals("/root/Disk One", d.pathField.getText());
        assertTrue(panel.statusLabel.getText().startsWith("3 Files   sub"));

        // After Cancel the dialog no longer follows: selecting the disk again leaves it on sub.
        d.actionPerformed(new ActionEvent(d.cancel, 0, "Cancel"));
        select(disk);
        assertEquals("sub", d.fileNameField.getText());
    }

    @Test
    public void okOnTheRootsPropertiesAfterAnEditClosesTheDialog() throws Exception {
        // Container > Properties on the root: its path has no parent
        final PropertiesDialog d = new PropertiesDialog(indexer, data(root()), null, indexer.database);
        d.addPropertiesChangeListener(indexer);
        d.descField.setText("all my disks");
        final Throwable[] thrown = new Throwable[1];
        // Ok runs on the event thread through messageOf, so any message box it opens is closed
        // rather than left blocking, and anything thrown is kept to assert on.
        String message = messageOf(new Runnable() {
            public void run() {
                try {
                    d.actionPerformed(new ActionEvent(d.ok, 0, "Ok"));
                } catch (Throwable t) {
                    thrown[0] = t;
                }
            }
        });
        assertNull(message);
        assertNull(thrown[0]);
        // A dialog that is no longer displayable has been disposed, so Ok closed it.
        assertFalse(d.isDisplayable());
    }
}
