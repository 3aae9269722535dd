/*
 * Covers start-up and exit of the whole program. One test writes a saved window place, starts
 * through main with an index path and a proxy option, finds the visible main window among all
 * frames and checks its layout. The others install a security manager that turns System.exit into
 * a SecurityException, so they can see that an index which cannot be opened ends the program with
 * status 1, and that Exit or closing the window saves the place, exits with status 0 and leaves an
 * index that reopens to the same tree.
 */
import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;
import java.util.Properties;

import org.junit.Test;

/** Jobs 1 and 14: Start, and Exit and reopen. */
public class StartExitTest extends IndexerTestCase {

    @Test
    public void startOpensTheIndexAndShowsTheMainWindowAtItsSavedPlace() throws Exception {
        Properties saved = new Properties();
        saved.put("diskindexer.x", "40");
        saved.put("diskindexer.y", "50");
        saved.put("diskindexer.width", "600");
        saved.put("diskindexer.height", "420");
        saved.put("diskindexer.divider.x", "150");
        // The options are written before main runs, since the window takes its place from them at
        // start-up.
        FileOutputStream out = new FileOutputStream(DiskIndexer.PROPERTIES_FILE);
        saved.store(out, null);
        out.close();
        File index = new File("target/start-test.index");
        // The index is deleted first so that main has to create it.
        index.delete();

        DiskIndexer.main(new String[] { "target/start-test.index", "-p", "proxy.example:3128" });
        DiskIndexer started = null;
        // main returns nothing, so the window is looked up among all frames; the last visible one
        // found is taken.
        for (Frame f : Frame.getFrames()) {
            if (f instanceof DiskIndexer && f.isVisible()) {
                started = (DiskIndexer) f;
            }
        }
        try {
            assertTrue(index.exists());
            assertEquals("proxy.example", System.getProperty("proxyHost"));
            assertEquals("3128", System.getProperty("proxyPort"));
            // The place may be applied after main returns, so the location is polled up to 100
            // times at 50 ms, five seconds at most.
            for (int i = 0; i < 100 && !started.getLocation().equals(new Point(40, 50)); i++) {
                Thread.sleep(50);
            }
            assertEquals(new Point(40, 50), started.getLocation());
            assertEquals(600, started.getWidth());
            assertEquals(150, started.fileManagerPanel.splitPanel.getDividerLocation());

            FileManagerPanel panel = started.fileManagerPanel;
            assertTrue(panel.dirTree.isShowing());
            assertEquals("root", panel.dirTree.getLastSelectedPathComponent().toString());
            assertTrue(panel.listTable.isShowing());
            assertEquals("Filename", panel.listTable.getColumnName(1));
            // A new index has only the empty root, hence 0 files and a total size of 0.
            assertEquals("0 Files   root   Total Size 0", panel.statusLabel.getText());
            assertEquals("Unregistered", panel.unregLabel.getText());
            assertEquals(6, started.getJMenuBar().getMenuCount());
        } finally {
            // System properties outlive the test, so the proxy settings main made are removed
            // again.
            System.getProperties().remove("proxyHost");
            System.getProperties().remove("proxyPort");
            System.getProperties().remove("proxySet");
            close(started);
            index.delete();
        }
    }

    /** Turns System.exit into an exception; returns the security manager to put back. */
    private static SecurityManager refuseExit() {
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Every other permission is granted, so only exiting is refused.
            public void checkPermission(Permission p) { }
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        return old;
    }

    @Test
    public void anIndexFileThatCannotBeOpenedIsReportedAndEndsTheProgram() throws Exception {
        // A folder with an index name cannot be opened as an index file, which takes the
        // constructor down its error path.
        File folder = tmp.newFolder("folder.index");
        DiskIndexer.DATABASE_FILE = folder.getPath();
        final Throwable[] thrown = new Throwable[1];
        SecurityManager old = refuseExit();
        try {
            // The constructor runs on the event thread so its message box can be closed; the
            // SecurityException from exit is caught there and kept.
            String message = messageOf(new Runnable() {
                public void run() {
                    try {
                        new DiskIndexer();
                    } catch (Throwable t) {
                        thrown[0] = t;
                    }
                }
            });
            // The message is passed as the assertion text so a different message shows in the
            // failure.
            assertTrue(message, message.startsWith("Could not open the index file \"" + folder.getPath() + "\"."));
            assertEquals("exit 1", thrown[0].getMessage());
        } finally {
            System.setSecurityManager(old);
        }
    }

    /** Runs the action with System.exit turned into an exception. */
    private static void withoutExit(Runnable action) {
        SecurityManager old = refuseExit();
        try {
            action.run();
            // Reaching this line means the action returned without calling exit.
            fail("did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(old);
        }
    }

    @Test
    public void exitSavesPlaceAndIndexAndReopeningShowsTheSameTree() throws Exception {
        addDisk(makeDisk(), "Disk One", true, false, false);
        // Known bounds let the saved values be compared: x 70 and height 480.
        indexer.setBounds(70, 80, 640, 480);

        withoutExit(new Runnable() {
            public void run() {
                indexer.actionPerformed(new ActionEvent(indexer.exitItem, 0, "Exit"));
            }
        });
        Properties saved = savedOptions();
        assertEquals("70", saved.getProperty("diskindexer.x"));
        assertEquals("480", saved.getProperty("diskindexer.height"));
        assertNotNull(saved.getProperty("diskindexer.divider.x"));

        // start again on what Exit left in the file
        indexer.bufferManager.timer.stop();
        // No flush happens here, so the reopened index shows only what Exit itself wrote to the
        // file.
        indexer.dataFile.close();
        indexer.dispose();
        indexer = open();
        DynamicTreeNode disk = child(root(), "Disk One");
        // Only folders and the zip archive appear as tree children, in the order the index holds
        // them.
        assertEquals("[empty, sub, arch.zip]", java.util.Collections.list(disk.children()).toString());
        select(disk);
        assertEquals(7, indexer.fileManagerPanel.tableModel.getRowCount());

        // closing the window does the same
        indexer.setBounds(90, 80, 500, 400);
        withoutExit(new Runnable() {
            public void run() {
                new DiskIndexerClosure(indexer).windowClosing(null);
            }
        });
        // The new x of 90 shows that closing the window saved the place just as Exit did.
        assertEquals("90", savedOptions().getProperty("diskindexer.x"));
    }
}
