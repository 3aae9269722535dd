import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Opens a DiskIndexer main window (not shown) on a temporary index file and
 * makes a small folder tree to scan. The options file is the one under the
 * temporary user.home that the pom sets.
 */
public abstract class IndexerTestCase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected DiskIndexer indexer;
    protected File indexFile;

    @Before
    public void openIndexer() throws Exception {
        // Removed so that options saved by an earlier test do not carry over into this one.
        new File(DiskIndexer.PROPERTIES_FILE).delete();
        indexFile = new File(tmp.getRoot(), "test.index");
        indexer = open();
    }

    @After
    public void closeIndexer() throws IOException {
        close(indexer);
    }

    protected DiskIndexer open() {
        // DATABASE_FILE is static and read when a DiskIndexer is built, so it is set before every
        // construction; reopen relies on this to start again on the same file.
        DiskIndexer.DATABASE_FILE = indexFile.getPath();
        return new DiskIndexer();
    }

    protected static void close(DiskIndexer d) throws IOException {
        // The timer is stopped before the flush and close, so it cannot run against a closed data
        // file.
        d.bufferManager.timer.stop();
        // Pages still held in memory are written here; a later open sees only what reached the
        // file.
        d.bufferManager.flushAllPages();
        d.dataFile.close();
        d.dispose();
    }

    /** Closes the index file and starts again on it, as a restart does. */
    protected void reopen() throws IOException {
        close(indexer);
        indexer = open();
    }

    protected static void flushEvents() throws Exception {
        // An empty task queued behind everything already waiting. When invokeAndWait returns,
        // those earlier events have run. It throws if called on the event thread itself.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() { }
        });
    }

    /** Closes the message box on the screen, if any, and returns its text, or null. */
    protected static String closeMessage() throws Exception {
        String message = null;
        for (Window w : Window.getWindows()) {
            // Only visible dialogs whose first content component is a JOptionPane count, which is
            // how JOptionPane builds its dialogs.
            if (w.isVisible() && w instanceof JDialog
                && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                // If several boxes are open, all are closed and the text of the last one found is
                // returned.
                message = ((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage().toString();
                w.dispose();
            }
        }
        flushEvents();
        return message;
    }

    /** Runs the action on the event thread, as a menu does, so that a message box cannot block the test; see closeMessage. */
    protected static String messageOf(Runnable action) throws Exception {
        // invokeLater, not invokeAndWait: a modal box shown by the action would hold invokeAndWait
        // until it closed. While the box is open it still pumps events, so the empty task in
        // flushEvents runs and returns.
        SwingUtilities.invokeLater(action);
        flushEvents();
        return closeMessage();
    }

    /** How many of this process's open files are that file (Linux's /proc). */
    protected static int openHandles(File f) {
        int n = 0;
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // Each entry is a symbolic link to what that descriptor has open, as an absolute
                // path, so it is compared with the file's absolute path.
                if (Files.readSymbolicLink(fd.toPath()).equals(f.toPath().toAbsolutePath())) {
                    n++;
                }
            } catch (IOException e) {
                // closed meanwhile
            }
        }
        return n;
    }

    /** Waits for a dialog's background thread (null once it is done), then for what it left to the event queue. */
    protected static void finish(Thread t) throws Exception {
        if (t != null) {
            // The thread may have queued updates with invokeLater, so it is joined first and the
            // queue is drained after.
            t.join();
        }
        flushEvents();
    }

    protected DynamicTreeNode root() {
        return (DynamicTreeNode) indexer.fileManagerPanel.treeModel.getRoot();
    }

    protected static DynamicTreeNode child(DynamicTreeNode parent, String name) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            // Matches on the shown name; the first match wins.
            if (name.equals(parent.getChildAt(i).toString())) {
                return (DynamicTreeNode) parent.getChildAt(i);
            }
        }
        return null;
    }

    protected static HDataNode data(DynamicTreeNode node) {
        return (HDataNode) node.getUserObject();
    }

    /** Reads the child of an index node by its name from the index. */
    protected HDataNode entry(HDataNode parent, String name) throws IOException {
        return indexer.database.findNode(parent, name);
    }

    /** Selects the node in the tree, which loads the table. */
    protected void select(DynamicTreeNode node) {
        indexer.fileManagerPanel.dirTree.setSelectionPath(
            new javax.swing.tree.TreePath(node.getPath()));
    }

    /** The table row of the entry with that name, or -1. */
    protected int rowOf(String name) {
        TableSorter model = indexer.fileManagerPanel.tableModel;
        for (int row = 0; row < model.getRowCount(); row++) {
            if (name.equals(model.getNode(row).toString())) {
                return row;
            }
        }
        return -1;
    }

    /** Runs Disk > Add... behind its dialog: fills it, presses Ok, waits for the scan. */
    protected DynamicTreeNode addDisk(File dir, String desc, boolean zip, boolean id3, boolean images)
        throws Exception
    {
        // The dialog is built but not shown; Ok starts the scan on d.addDiskThread.
        AddDiskDialog d = new AddDiskDialog(indexer, root(), indexer.database, DiskIndexer.options);
        d.rootDir.setText(dir.getPath());
        d.desc.setText(desc);
        d.doZipButton.setSelected(zip);
        d.doID3TagButton.setSelected(id3);
        d.doGIFJPGButton.setSelected(images);
        d.actionPerformed(new ActionEvent(d.ok, 0, "Ok"));
        finish(d.addDiskThread);
        // The scan only fills d.addDiskToNode. The tree node is made here, and tests select that
        // node.
        return indexer.fileManagerPanel.addNewNode(root(), d.addDiskToNode);
    }

    /**
     * disk/a.txt, song.mp3 (ID3v1 tag), pic.gif (40x30), arch.zip (zdir/z.txt, top.txt),
     * sub/b.txt, sub/deeper/c.dat, empty/
     */
    protected File makeDisk() throws IOException {
        File disk = tmp.newFolder("disk");
        write(new File(disk, "a.txt"), "hello");
        new File(disk, "sub/deeper").mkdirs();
        new File(disk, "empty").mkdirs();
        write(new File(disk, "sub/b.txt"), "world!");
        write(new File(disk, "sub/deeper/c.dat"), "x");
        // A black 40x30 picture; PropertiesTest expects "40x30" as its size.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "gif", new File(disk, "pic.gif"));

        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(disk, "arch.zip")));
        // A directory entry with no data. Each putNextEntry closes the entry before it. SearchTest
        // expects arch.zip/zdir/z.txt and arch.zip/top.txt.
        zip.putNextEntry(new ZipEntry("zdir/"));
        zip.putNextEntry(new ZipEntry("zdir/z.txt"));
        zip.write("in zip".getBytes());
        zip.putNextEntry(new ZipEntry("top.txt"));
        zip.write("top".getBytes());
        zip.close();

        // an ID3v1 tag as a tagger writes it: "TAG", fields padded with zeros, genre 17 (Rock)
        String tag = "TAG" + pad("My Song", 30) + pad("The Artist", 30) + pad("The Album", 30)
            + "1999" + pad("a comment", 30) + (char) 17;
        // ID3v1 sits in the last 128 bytes: 3 + 30 + 30 + 30 + 4 + 30 + 1 = 128, after 300 filler
        // bytes.
        write(new File(disk, "song.mp3"), pad("", 300) + tag);
        return disk;
    }

    static String pad(String s, int len) {
        // new char[len] is len zero chars. Longer strings are cut and shorter ones are padded:
        // pad("My Song", 30) is 7 letters plus 23 zeros.
        return (s + new String(new char[len])).substring(0, len);
    }

    protected static void write(File f, String text) throws IOException {
        FileOutputStream out = new FileOutputStream(f);
        // Uses the platform charset. The tag uses only single-byte characters, including zero and
        // 17, so it stays 128 bytes.
        out.write(text.getBytes());
        out.close();
    }

    protected static Properties savedOptions() throws IOException {
        Properties p = new Properties();
        // Reads the file on disk rather than DiskIndexer.options, so the checks show the save
        // really happened.
        FileInputStream in = new FileInputStream(DiskIndexer.PROPERTIES_FILE);
        p.load(in);
        in.close();
        return p;
    }
}
