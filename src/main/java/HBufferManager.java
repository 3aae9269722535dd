import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.Timer;

/**
 * Buffers data pages between disk and memory.
 * The page size is 1024 bytes.
 */
public class HBufferManager implements ActionListener {


    /**
     * Page cache keyed by Integer page pointer, holding HDataPage objects. It never holds more
     * than bufferMaxSize entries before a put.
     */
    Hashtable buffer = null;

    /**
     * Capacity of the cache in pages. setBufferMaxSize keeps it at 10 or more, so bufferMaxSize /
     * 10 is at least 1.
     */
    int bufferMaxSize = 0;

    Timer timer;

    RandomAccessFile dataFile = null;

    /**
     * The database version.
     */
    public static final int DATABASE_VERSION = 1;

    public int databaseVersion = DATABASE_VERSION;

    /**
     * -1 means no known free page below the end of the file, so new pages are appended. -2 means
     * scan from page 1. Any other value is where the free-page scan starts.
     */
    protected int firstFreePage = -1;

    /**
     * Here the root node of the tree is kept.
     */
    public HDataNode rootNode = null;

    /**
     * Written over every page released by removePage. Its -2 pointers are what trimFile looks for.
     */
    HDataPage templateFreePage;

    /**
     * Constructor that associates this buffer with a file.
     *
     * @param targetFile  RandomAccessFile to read from write to.
     * @param maxMemory   maximal memory size for buffer in bytes.
     */
    public HBufferManager(RandomAccessFile targetFile, int maxMemory) {
        dataFile = targetFile;
        setBufferMaxSize(maxMemory);
        // Sized at 4/3 of the page limit so the expected entries fit the 0.75 load factor, e.g. 10
        // pages give capacity 14.
        buffer = new Hashtable(4 * bufferMaxSize / 3 + 1, 0.75f);
        timer = new Timer(2000, this);
        // One-shot timer: each start yields a single flushAllPages two seconds later.
        timer.setRepeats(false);
        // Must run before templateFreePage is built, because it creates the rootNode that pages
        // and all locks use.
        readHeader();
        templateFreePage = new HDataPage(rootNode);
        // -2 marks a free page.
        templateFreePage.primaryPointer = -2;
        // -2 is also used for the parent pointer.
        templateFreePage.parentPointer = -2;
        templateFreePage.prevBrother = -1;
        templateFreePage.nextBrother = -1;
        // A free page is empty: only the header is counted as used.
        templateFreePage.used = HDataPage.headerSize;
        templateFreePage.startAt = 0;
        templateFreePage.amount = 0;
    }

    /**
     * Called to update all pending disk writes.
     *
     * @param ev  ActionEvent.
     */
    public void actionPerformed(ActionEvent ev) {
        flushAllPages();
    }

    /**
     * Creates a BLOB node stored in pages.
     *
     * @param node DataNode to create the blob for.
     * @return Primary BLOB Page Object.
     * @throws IOException dataFile exceptions.
     */
    public HDataPage createBlobPage(HDataNode node) throws IOException {
        HDataPage pp = new HDataPage(rootNode);
        // A primary page is its own primary. The node's blobPointer now names it.
        pp.myPointer = pp.primaryPointer = node.blobPointer = getFreePagePointer();
        pp.parentPointer = node.myPointer;
        pp.prevBrother = -1;
        pp.nextBrother = -1;
        pp.used = HDataPage.headerSize;
        pp.startAt = 0;
        // amount -1 marks a BLOB page. createBrotherPage copies that marker to every page in the
        // chain.
        pp.amount = -1;
        pp.timestamp = System.currentTimeMillis();
        pp.needUpdateOnDisk = true;
        putInBuffer(pp.myPointer, pp);
        // The page holding the node is dirty because blobPointer changed. getPage may read it from
        // disk and evict other pages.
        getPage(node.myPointer).needUpdateOnDisk = true;
        return pp;
    }

    /**
     * Creates a brother page.
     * primaryPointer of brother == primaryPointer
     * parentPointer of brother == parentPointer
     * prevBrother of brother == myPointer
     * nextBrother of page == myPointer of brother
     *
     * @param pg page to which to create the brother.
     * @return the new brother page.
     * @throws IOException dataFile exceptions.
     */
    public HDataPage createBrotherPage(HDataPage pg) throws IOException {
        HDataPage nbrb = new HDataPage(rootNode);
        nbrb.primaryPointer = pg.primaryPointer;
        nbrb.parentPointer = pg.parentPointer;
        nbrb.prevBrother = pg.myPointer;
        nbrb.nextBrother = -1;
        nbrb.used = HDataPage.headerSize;
        if (pg.amount == -1) {
            // BLOB page.
            nbrb.startAt = 0;
            nbrb.amount = -1;
        } else {
            // The brother continues the entry numbering, e.g. startAt 0 with amount 12 gives 12.
            // The short cast wraps above 32767.
            nbrb.startAt = (short) (pg.startAt + pg.amount);
            nbrb.amount = 0;
        }
        nbrb.myPointer = getFreePagePointer();
        nbrb.timestamp = System.currentTimeMillis();
        nbrb.needUpdateOnDisk = true;
        pg.setNextBrother(nbrb.myPointer);
        // Re-buffers pg, whose nextBrother changed, even if it had been evicted in the meantime.
        putInBuffer(pg.myPointer, pg);
        putInBuffer(nbrb.myPointer, nbrb);
        return nbrb;
    }

    /**
     * Creates the child DataPage for a DataNode.
     *
     * @param node  DataNode to create the Page for.
     * @return  New DataPage.
     * @throws IOException dataFile exceptions.
     */
    public HDataPage createChildPage(HDataNode node) throws IOException {
        HDataPage cp = new HDataPage(rootNode);
        // Same chaining as createBlobPage, but it sets childPointer instead.
        cp.myPointer = cp.primaryPointer = node.childPointer = getFreePagePointer();
        cp.parentPointer = node.myPointer;
        cp.prevBrother = -1;
        cp.nextBrother = -1;
        cp.used = HDataPage.headerSize;
        cp.startAt = 0;
        cp.amount = 0;
        cp.timestamp = System.currentTimeMillis();
        cp.needUpdateOnDisk = true;
        putInBuffer(cp.myPointer, cp);
        // The root node has no page. Its childPointer is saved in the file header by writeHeader.
        if (node != rootNode) {
            getPage(node.myPointer).needUpdateOnDisk = true;
        }
        return cp;
    }

    /**
     * Flushes all buffers to disk.
     */
    public void flushAllPages() {
        synchronized (rootNode) {
            // The final flushBuffer needs dataFile to be a BufferedRandomAccessFile. Any other
            // type throws ClassCastException, which is not caught here.
            try {
                writeHeader();
                for (Enumeration e = buffer.elements() ; e.hasMoreElements() ;) {
                    HDataPage pg = (HDataPage) e.nextElement();
                    if (pg.needUpdateOnDisk) {
                        pg.writePage(dataFile);
                    }
                }
                ((BufferedRandomAccessFile) dataFile).flushBuffer();
            }
            catch (IOException e) {
                // Errors are reported and swallowed, since this also runs from the Swing timer,
                // which cannot take checked exceptions.
                System.out.println("error: " + e);
                JOptionPane.showMessageDialog(null, "Could not write the index file: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Returns the next free page.
     */
    protected int getFreePagePointer() throws IOException {
        synchronized (rootNode) {
            // Page count rounded up. With 1024-byte pages: 2048 bytes give 2, 2049 give 3, and an
            // empty file gives 1.
            int eop = (int) (((dataFile.length() - 1) / HDatabase.PAGE_SIZE) + 1);
            int ffp = -1;
            HDataPage dpc = new HDataPage(rootNode);
            // Skips pointers already taken by buffered pages that are not yet written past the end
            // of the file.
            while (buffer.get(new Integer(eop)) != null) {
                eop++;
            }
            if (firstFreePage == -1) {
                // Page 0 holds the header and is never handed out.
                ffp = Math.max(1, eop);
            } else {
                int i;
                if (firstFreePage == -2) {
                    i = 1;
                } else {
                    i = firstFreePage;
                }
                for ( ; i < eop && ffp == -1 ; i++) {
                    // A candidate must not be buffered and must read as free on disk.
                    if ((buffer.get(new Integer(i)) == null) && (dpc.checkFreePage(dataFile, i))) {
                        firstFreePage = i;
                        ffp = i;
                    }
                }
                // No free page below the end, so append and stop scanning until removePage records
                // a free page.
                if (ffp == -1) {
                    ffp = eop;
                    firstFreePage = -1;
                }
            }
            return ffp;
        }
    }

    /**
     * Return the DataPage for a pointer.
     */
    public HDataPage getPage(int pointer) throws IOException {
        HDataPage pg = (HDataPage) buffer.get(new Integer(pointer));
        if (pg == null) {
            pg = readPage(pointer);
        }
        return pg;
    }

    /**
     * Buffers the object. Makes room if necessary.
     */
    protected Object putInBuffer(int pointer, Object obj) throws IOException {
        Object rc = null;
        synchronized (rootNode) {
            // When full, evicts the bufferMaxSize / 10 pages with the oldest timestamps, e.g. 1
            // page for a 10-page cache.
            if (buffer.size() >= bufferMaxSize) {
                // Make room!
                Vector sortedBuffer = new Vector(this.bufferMaxSize / 10 + 1);
                for (Enumeration e = this.buffer.elements() ; e.hasMoreElements() ;) {
                    HDataPage bpg = (HDataPage) e.nextElement();
                    boolean inserted = false;
                    // Insertion sort by ascending timestamp, so only the oldest candidates stay in
                    // the list.
                    for (int i = 0 ; (i < sortedBuffer.size()) && !inserted ; i++) {
                        if (bpg.timestamp < ((HDataPage) sortedBuffer.elementAt(i)).timestamp) {
                            sortedBuffer.insertElementAt(bpg, i);
                            inserted = true;
                        }
                    }
                    if (!inserted && (sortedBuffer.size() < this.bufferMaxSize / 10)) {
                        sortedBuffer.addElement(bpg);
                    }
                    if (sortedBuffer.size() > this.bufferMaxSize / 10) {
                        sortedBuffer.setSize(this.bufferMaxSize / 10);
                    }
                }
                for (int i = 0 ; i < sortedBuffer.size() ; i++) {
                    HDataPage dpc = (HDataPage) sortedBuffer.elementAt(i);
                    // Dirty pages are written before removal so their changes are not lost.
                    if (dpc.needUpdateOnDisk) {
                        dpc.writePage(dataFile);
                    }
                    this.buffer.remove(new Integer(dpc.myPointer));
                }
            }
            // Returns the previous page mapped to this pointer, or null.
            rc = buffer.put(new Integer(pointer), obj);
        }
        return rc;
    }

    /**
     * Reads the file header.
     * <p/>
     * rootNode.fileName     : "root"
     * rootNode.type         : 'c'
     * rootNode.length       : 0 (number of elements)
     * rootNode.myPointer    : 0
     * rootNode.primaryPointer: 0
     * <p/>
     */
    protected void readHeader() {
        // A new root object is made here, and every other method locks on it. The root always
        // lives at pointer 0.
        rootNode = new HDataNode();
        synchronized (rootNode) {
            rootNode.fileName = "root";
            rootNode.type = HDataNode.c;
            rootNode.length = 0;
            rootNode.myPointer = 0;
            rootNode.primaryPointer = 0;
            try {
                // Header layout at offset 0: int version, long dateModified, int childPointer, int
                // firstFreePage. This is the same order writeHeader uses.
                dataFile.seek(0);
                databaseVersion = dataFile.readInt();
                rootNode.dateModified = dataFile.readLong();
                rootNode.childPointer = dataFile.readInt();
                firstFreePage = dataFile.readInt();
            }
            catch (IOException x) {
                // When reading fails, for example on an empty file, the root starts fresh with no
                // child. Values read before the failure stay.
                rootNode.dateModified = System.currentTimeMillis();
                rootNode.childPointer = -1;
            }
        }
    }

    /**
     * Reads a DataPage from the underlying file at the specified position.
     * @param  pos        position in the file.
     * @return the page read.
     * @throws IOException dataFile exceptions
     */
    protected HDataPage readPage(int pos) throws IOException {
        HDataPage dp;
        synchronized (rootNode) {
            dp = new HDataPage(rootNode);
            dp.readPage(dataFile, pos);
            // Pages read from disk are cached, which may evict others.
            putInBuffer(pos, dp);
        }
        return dp;
    }

    /**
     * Removes and mark a page as free.
     */
    public void removePage(int pointer) throws IOException {
        synchronized (rootNode) {
            // The cached copy is dropped unwritten, so pending changes to it are discarded.
            buffer.remove(new Integer(pointer));
            // The template is shared, so the pointer is set and written under the lock.
            templateFreePage.myPointer = pointer;
            // Keeps the lowest known free page. A value of -2 stays as it is, because no pointer
            // is below -2.
            if ((firstFreePage == -1) || (pointer < firstFreePage)) {
                firstFreePage = pointer;
            }
            templateFreePage.writePage(dataFile);
        }
    }

    /**
     * Sets buffer size in kilobytes.
     */
    public void setBufferMaxSize(int maxMemory) {
        // maxMemory is divided by 1024 to give a page count, e.g. 1048576 gives 1024 pages.
        // Anything under 10240 gives 10.
        if (maxMemory < 10 * 1024) {
            bufferMaxSize = 10;
        } else {
            bufferMaxSize = maxMemory / 1024;
        }
    }

    /**
     * Trigger disk write in 2 Seconds.
     */
    public void startLazyWriteTimer() {
        // A burst of calls yields one flush, two seconds after the first call.
        if (!timer.isRunning()) {
            timer.start();
        }
    }

    /**
     * Trims the file to keep only used blocks.
     * This method consumes time, so call it only
     * on exit or if it's really necessary!
     */
    public void trimFile() throws IOException {
        synchronized (rootNode) {
            // Index of the last whole page, e.g. 5120 bytes give 4.
            int eop = (int) ((dataFile.length() / HDatabase.PAGE_SIZE) - 1);
            for (Enumeration e = buffer.keys() ; e.hasMoreElements() ;) {
                int ptr = ((Integer) e.nextElement()).intValue();
                // Buffered pages at or past the end may not be on disk yet, so the file is left as
                // it is.
                if (ptr >= eop) {
                    return;
                }
            }
            HDataPage dpc = new HDataPage(rootNode);
            dpc.readPage(dataFile, eop--);
            // Walks back over free, unbuffered pages. For pages 0 to 5 with 4 and 5 free, it stops
            // with eop 2 and keeps pages 0 to 3.
            while ((eop > 0) && (dpc.primaryPointer == -2) && (buffer.get(new Integer(eop + 1)) == null)) {
                dpc.readPage(dataFile, eop--);
            }
            try {
                dataFile.setLength(HDatabase.PAGE_SIZE * (eop + 2));
            }
            catch (NoSuchMethodError nsmx) {
                // setLength may be missing at runtime; the file stays untrimmed.
            }
        }
    }

    /**
     * Writes the file header: database version,
     * rootNode.dateModified, rootNode.childPointer and firstFreePage.
     *
     * @throws IOException dataFile exceptions
     */
    public synchronized boolean writeHeader() throws IOException {
        synchronized (rootNode) {
            dataFile.seek(0);
            dataFile.writeInt(databaseVersion);
            dataFile.writeLong(rootNode.dateModified);
            dataFile.writeInt(rootNode.childPointer);
            dataFile.writeInt(firstFreePage);
        }
        return false;
    }

}
