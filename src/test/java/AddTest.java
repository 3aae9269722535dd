/*
 * Exercises adding containers and disk volumes, cancelling or failing a scan, and rescanning, by
 * driving the dialogs' action handlers and the indexer's methods directly. Most checks follow
 * reopen(), so they read the tree as rebuilt after that call.
 */
import static org.junit.Assert.*;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** Jobs 2, 3 and 9: Add a container, Add a disk volume, Rescan a disk. */
public class AddTest extends IndexerTestCase {

    @Test
    public void addContainerWritesItUnderTheSelectedContainer() throws Exception {
        // The dialog is driven by handing actionPerformed an event with the "Ok" command; the test
        // then uses the description the dialog kept in newContainerDesc.
        AddContainerDialog dlg = new AddContainerDialog(indexer, root(), DiskIndexer.options);
        dlg.descField.setText("Music CDs");
        dlg.actionPerformed(new ActionEvent(dlg.ok, 0, "Ok"));

        DynamicTreeNode music = addContainer(root(), dlg.newContainerDesc);
        assertEquals(music, child(root(), "Music CDs"));
        addContainer(music, "Jazz");

        reopen();
        DynamicTreeNode jazz = child(child(root(), "Music CDs"), "Jazz");
        assertEquals(HDataNode.c, data(jazz).type);
        // one more in Jazz, whose children the tree has not loaded yet
        DynamicTreeNode bebop = addContainer(jazz, "Bebop");
        // Jazz's tree node gains only the one new child, and the new node becomes the tree's
        // selection.
        assertEquals(1, jazz.getChildCount());
        assertEquals(bebop, indexer.fileManagerPanel.dirTree.getLastSelectedPathComponent());
    }

    /** What Container > Add... does with the dialog's answer. */
    private DynamicTreeNode addContainer(DynamicTreeNode node, String sr) throws Exception {
        // Writes the entry under the parent's data in the database first, then adds the matching
        // tree node and returns it.
        HDataNode c = new HDataNode();
        c.type = 99;
        c.fileName = sr;
        c.length = 0;
        c.dateModified = System.currentTimeMillis();
        indexer.database.write(data(node), c);
        return indexer.fileManagerPanel.addNewNode(node, c);
    }

    @Test
    public void addDiskScansFoldersFilesZipsTagsAndImages() throws Exception {
        // All three scan options are on, so the checks cover folders, a zip read as entries, the
        // mp3's tag fields, and the picture's size and thumbnail.
        addDisk(makeDisk(), "Disk One", true, true, true);
        reopen();

        DynamicTreeNode disk = child(root(), "Disk One");
        assertEquals(HDataNode.v, data(disk).type);
        assertEquals(HDataNode.d, data(child(disk, "sub")).type);
        assertNotNull(child(child(disk, "sub"), "deeper"));
        assertEquals(HDataNode.f, entry(data(disk), "a.txt").type);
        assertEquals(5, entry(data(disk), "a.txt").length);

        DynamicTreeNode zip = child(disk, "arch.zip");
        assertEquals(HDataNode.z, data(zip).type);
        assertEquals(HDataNode.f, entry(data(zip), "top.txt").type);
        assertEquals(HDataNode.f, entry(data(child(zip, "zdir")), "z.txt").type);

        ID3Tag tag = entry(data(disk), "song.mp3").id3tag;
        assertEquals("My Song", tag.title);
        assertEquals("The Artist", tag.artist);
        assertEquals("The Album", tag.album);
        assertEquals("1999", tag.year);
        assertEquals("a comment", tag.comment);
        // The tag's genre byte is used directly as an index into GENRES.
        assertEquals("Rock", ID3Tag.GENRES[tag.genre]);
        assertNull(entry(data(disk), "a.txt").id3tag);

        HDataNode pic = entry(data(disk), "pic.gif");
        assertTrue(indexer.database.retrieveBlob(pic));
        assertEquals(40, pic.width);
        assertEquals(30, pic.height);
        assertEquals(90, pic.thumbnail.getHeight(null));
        assertFalse(indexer.database.retrieveBlob(entry(data(disk), "a.txt")));
    }

    @Test
    public void addDiskWithoutScanOptionsKeepsZipsAsFilesAndNoTags() throws Exception {
        // With the options off, the zip stays an entry of type HDataNode.f, no tag is read, and
        // the picture has no blob (blobPointer -1).
        DynamicTreeNode disk = addDisk(makeDisk(), "Plain", false, false, false);
        assertEquals(HDataNode.f, entry(data(disk), "arch.zip").type);
        assertNull(entry(data(disk), "song.mp3").id3tag);
        assertEquals(-1, entry(data(disk), "pic.gif").blobPointer);
    }

    @Test
    public void cancelStopsTheScanAndRemovesWhatItAdded() throws Exception {
        final AddDiskDialog d = new AddDiskDialog(indexer, root(), indexer.database, DiskIndexer.options);
        d.rootDir.setText(makeDisk().getPath());
        // A one-element array lets the anonymous Runnable hand the scan thread back out.
        final Thread[] scan = new Thread[1];
        // pressed on the event thread, as the buttons are, while the scan runs;
        // the index is held so that the scan cannot finish before Cancel
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                synchronized (indexer.database.rootNode) {
                    d.actionPerformed(new ActionEvent(d.ok, 0, "Ok"));
                    scan[0] = d.addDiskThread;
                    d.actionPerformed(new ActionEvent(d.cancel, 0, "Cancel"));
                }
            }
        });
        finish(scan[0]);
        // After Cancel and the end of the scan, the root holds no entries and Ok is enabled again.
        assertEquals(0, indexer.database.childCount(data(root())));
        assertTrue(d.ok.isEnabled());
    }

    @Test
    public void aWriteErrorDuringTheScanKeepsNothingAndAnUnreadableFolderIsSkipped() throws Exception {
        // This database throws on writing b.txt, which lies inside sub, so the failure comes after
        // earlier entries of the disk were already written.
        HDatabase failing = new HDatabase(indexer.bufferManager) {
            public boolean write(HDataNode parent, HDataNode child) throws java.io.IOException {
                if ("b.txt".equals(child.fileName)) {
                    throw new java.io.IOException("disk full");
                }
                return super.write(parent, child);
            }
        };
        File dir = makeDisk();
        AddDiskDialog d = new AddDiskDialog(indexer, root(), failing, DiskIndexer.options);
        d.rootDir.setText(dir.getPath());
        Thread scan;
        synchronized (indexer.database.rootNode) { // so that the scan cannot end before it is seen
            d.actionPerformed(new ActionEvent(d.ok, 0, "Ok"));
            scan = d.addDiskThread;
        }
        finish(scan);
        assertEquals("Error: Could not add the complete Disk Volume. Database corrupted?", closeMessage());
        // None of the partial disk is left under the root, and the failed folder is not stored as
        // the disk.add option.
        assertEquals(0, indexer.database.childCount(data(root())));
        assertNotEquals(dir.getPath(), DiskIndexer.options.getProperty("disk.add"));

        // a folder whose list cannot be read, as one without read rights
        File unreadable = new File(dir, "sub") {
            public String[] list() {
                return null;
            }
        };
        d.addFiles(data(root()), d.scanOptions, unreadable, null);
        assertEquals(0, indexer.database.childCount(data(root())));
    }

    @Test
    public void rescanReplacesTheDiskWithItsFolderScannedAgain() throws Exception {
        File dir = makeDisk();
        addDisk(dir, "Disk One", true, false, false);
        // The scan must leave no open handle on the zip it read.
        assertEquals(0, openHandles(new File(dir, "arch.zip")));
        reopen();
        DynamicTreeNode disk = child(root(), "Disk One");
        new File(dir, "a.txt").delete();
        write(new File(dir, "new.txt"), "new");

        // what DiskIndexer.rescanDrive does behind its confirmation and
        // AddDiskDialog.showAutomaticDialog behind its modal dialog
        HDataNode old = data(disk);
        // The new scan copies the old disk's folder, description and all three scan options, so
        // the zip is again read as entries.
        AddDiskDialog d = new AddDiskDialog(indexer, root(), indexer.database, new Properties());
        d.rootDir.setText(old.fileName);
        d.desc.setText(old.desc);
        System.arraycopy(old.scanOptions, 0, d.scanOptions, 0, 3);
        d.addNewDisk();
        finish(d.addDiskThread);
        // The old disk's tree node is removed only after the new scan has finished; then the new
        // disk node is added under the root.
        indexer.deleteTreeNodes(new DynamicTreeNode[] { disk });
        indexer.fileManagerPanel.addNewNode(root(), d.addDiskToNode);

        reopen();
        // The root has exactly one child, the rescanned disk, showing the old one is gone; a.txt
        // is missing and new.txt is present.
        assertEquals(1, root().getChildCount());
        HDataNode rescanned = data(child(root(), "Disk One"));
        assertNull(entry(rescanned, "a.txt"));
        assertNotNull(entry(rescanned, "new.txt"));
        assertEquals(HDataNode.z, entry(rescanned, "arch.zip").type);
    }
}
