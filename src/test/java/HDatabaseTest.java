/*
 * Exercises the paged index through its full stack: each test opens a random-access file, a buffer
 * manager over it and the database over that, then often closes and reopens the same file to prove
 * that what was written survives. Helpers write nodes whose modified date is simply the name's
 * length, and read back a folder's child names as one space-separated string. The tests cover
 * folders spread over several pages, an update that moves a node, a blob beyond a short's range, a
 * remove that fails, and pages freed and reused.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The paged index that every job rests on: HDatabase over HBufferManager over
 * BufferedRandomAccessFile, with a buffer of 10 pages so that pages leave it.
 */
public class HDatabaseTest {
    /**
     * JUnit makes and deletes a fresh folder around each test, so no index file carries over from
     * one test to the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File file;
    BufferedRandomAccessFile raf;
    HBufferManager buffer;
    HDatabase db;

    @Before
    public void open() throws IOException {
        // The path is chosen only on the first open; reopen calls open again on the same instance
        // and must reach the same file to read back what was written.
        if (file == null) {
            file = new File(tmp.getRoot(), "db.index");
        }
        raf = new BufferedRandomAccessFile(file, "rw");
        buffer = new HBufferManager(raf, 0);
        db = new HDatabase(buffer);
    }

    @After
    public void close() throws IOException {
        buffer.timer.stop();
        // Buffered pages are flushed before the file is closed; otherwise changes still held in
        // memory would not reach the file that reopen reads.
        buffer.flushAllPages();
        raf.close();
    }

    private void reopen() throws IOException {
        close();
        open();
    }

    private HDataNode write(HDataNode parent, String name, byte type) throws IOException {
        HDataNode n = new HDataNode();
        n.fileName = name;
        n.type = type;
        n.dateModified = name.length();
        db.write(parent, n);
        return n;
    }

    private String names(HDataNode parent) throws IOException {
        String s = "";
        for (int i = 0; i < db.childCount(parent); i++) {
            s += db.read(parent, i).fileName + " ";
        }
        // Trim removes the trailing space, so a folder without children gives the empty string.
        return s.trim();
    }

    @Test
    public void writesAndUpdatesAcrossBrotherPagesSurviveReopening() throws Exception {
        // Sixty folders under the root fill more than one page, and with a buffer of ten pages the
        // earlier pages are pushed out while later ones are written.
        HDataNode[] dirs = new HDataNode[60];
        for (int i = 0; i < dirs.length; i++) {
            dirs[i] = write(null, "dir" + i, HDataNode.d);
        }
        // the folders on later brother pages get their first child after their page left the buffer
        for (int i = 0; i < dirs.length; i++) {
            write(dirs[i], "a" + i, HDataNode.f);
            write(dirs[i], "b" + i, HDataNode.f);
        }
        // an update that no longer fits its page moves the node, and its children follow
        HDataNode old = db.findNode(db.rootNode, "dir3");
        HDataNode longer = (HDataNode) old.clone();
        // A new String of 900 NUL chars has each turned into x, giving a 900-character
        // description.
        longer.desc = new String(new char[900]).replace('\0', 'x');
        assertTrue(db.update(old, longer));

        // Reopening drops every page held in memory, so the checks below read only what reached
        // the file.
        reopen();
        assertEquals(60, db.childCount(db.rootNode));
        for (int i = 0; i < 60; i++) {
            assertEquals("a" + i + " b" + i, names(db.findNode(db.rootNode, "dir" + i)));
        }
        HDataNode moved = db.findNode(db.rootNode, "dir3");
        assertEquals(900, moved.desc.length());
        assertEquals(HDataNode.d, moved.type);
        // After the move, the node still leads back to the root as its parent.
        assertEquals(db.rootNode, db.readParent(moved));
    }

    @Test
    public void bufferedFileKeepsWhatIsWrittenBeforeCloseAndCountsItInItsLength() throws Exception {
        File f = new File(tmp.getRoot(), "few.bytes");
        BufferedRandomAccessFile b = new BufferedRandomAccessFile(f, "rw");
        b.write(new byte[] { 1, 2, 3 });
        // The length already counts the three bytes while they may still be buffered, and after
        // close the file on disk holds them as well.
        assertEquals(3, b.length());
        b.close();
        assertEquals(3, f.length());
    }

    @Test
    public void aThumbnailOfMoreThan32KBIsStoredAndReadBack() throws Exception {
        // A 1200x90 picture of random colours compresses poorly, which is what pushes its blob
        // past 32767, the largest signed short.
        BufferedImage wide = new BufferedImage(1200, 90, BufferedImage.TYPE_INT_RGB);
        // A fixed seed gives the same pixels, and so the same blob size, on every run.
        Random random = new Random(1);
        for (int x = 0; x < wide.getWidth(); x++) {
            for (int y = 0; y < wide.getHeight(); y++) {
                wide.setRGB(x, y, random.nextInt());
            }
        }
        HDataNode n = write(null, "folder", HDataNode.d);
        HDataNode pic = new HDataNode();
        pic.fileName = "wide.jpg";
        pic.type = HDataNode.f;
        pic.thumbnail = wide;
        assertTrue(pic.getBlobData().length > 32767);
        db.write(n, pic);

        reopen();
        HDataNode read = db.findNode(db.findNode(db.rootNode, "folder"), "wide.jpg");
        // The thumbnail is fetched by a separate call after the node itself has been found.
        assertTrue(db.retrieveBlob(read));
        assertEquals(1200, read.thumbnail.getWidth(null));
    }

    @Test
    public void aRemoveThatFailsLeavesLaterRemovesWhole() throws Exception {
        HDataNode bad = write(null, "bad", HDataNode.d);
        write(null, "good", HDataNode.d);
        bad.childPointer = 9999; // a child page past the end of the file cannot be read
        try {
            db.remove(bad);
            fail("removed");
        } catch (IOException expected) {
        }
        // A later remove still succeeds and bad stays in place, so the failed remove left the
        // index usable.
        assertTrue(db.remove(db.findNode(db.rootNode, "good")));
        assertEquals("bad", names(db.rootNode));
    }

    @Test
    public void removeFreesPagesAndMoveTakesTheChildrenAlong() throws Exception {
        HDataNode big = write(null, "big", HDataNode.d);
        for (int i = 0; i < 100; i++) {
            write(big, "file" + i, HDataNode.f);
        }
        HDataNode from = write(null, "from", HDataNode.d);
        HDataNode to = write(null, "to", HDataNode.d);
        HDataNode folder = write(from, "folder", HDataNode.d);
        write(folder, "inside", HDataNode.f);
        // Pages are flushed first so that file.length counts everything written so far; this is
        // the size the file must not exceed at the end.
        buffer.flushAllPages();
        long before = file.length();

        assertTrue(db.remove(big));
        assertTrue(db.move(to, folder));
        assertEquals("", names(from));
        assertEquals("folder", names(to));
        assertEquals("inside", names(folder));
        // as many new entries take the freed pages again
        for (int i = 0; i < 100; i++) {
            write(to, "new" + i, HDataNode.f);
        }

        reopen();
        assertEquals("from to", names(db.rootNode));
        HDataNode movedFolder = db.findNode(db.findNode(db.rootNode, "to"), "folder");
        assertEquals("inside", names(movedFolder));
        // The target folder holds the moved folder plus the 100 new files: 101 children.
        assertEquals(101, db.childCount(db.findNode(db.rootNode, "to")));
        // If the new entries had been appended instead of taking the freed pages, the file would
        // be longer than before.
        assertTrue(file.length() <= before);
    }
}
