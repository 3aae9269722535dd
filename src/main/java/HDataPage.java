/*
 * Holds one fixed-size page of the database file in memory and moves it to and from a
 * RandomAccessFile. Each page starts with a 22-byte header and then holds either a list of
 * HDataNode records or, when amount is -1, one raw blob chunk. Mutators keep used within
 * PAGE_SIZE, stamp each node with the page's pointers and slot index, and set needUpdateOnDisk,
 * which only writePage clears. Most reads and edits lock the node passed to the constructor.
 */
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

public class HDataPage {
    /**
     * Pointers are page numbers, not byte offsets; a page's byte position is its number times
     * PAGE_SIZE. A primaryPointer of -2 marks a free page, as checkFreePage and readPage test.
     */
    int primaryPointer = -1;
    int parentPointer = -1;
    int prevBrother = -1;
    int nextBrother = -1;
    /**
     * used counts the header bytes too, as setBlobData shows; startAt is the list index of this
     * page's first node within its brother chain.
     */
    short used = -1;
    short startAt = -1;
    short amount = -1;
    /**
     * Four 4-byte ints plus three 2-byte shorts: 16 + 6 = 22, the exact length writeHeader emits
     * and readHeader consumes.
     */
    public static final short headerSize = 22;

    int myPointer = -1;

    long timestamp = System.currentTimeMillis();

    boolean needUpdateOnDisk = false;

    Vector nodes = new Vector(10, 0);

    HDataNode rootNode = null;

    byte[] blobData = null;

    public HDataPage(HDataNode r) {
	rootNode = r;
    }

    /**
     * Rejects the node when it would push used past PAGE_SIZE, e.g. used 1000 plus a 30-byte node
     * gives 1030 > 1024, and the caller must try another page. On success the node learns its slot
     * and this page's pointers.
     */
    public boolean addNode(HDataNode n) {
	synchronized (rootNode) {
	    short tmp = (short) (used + n.size());

	    if (tmp > HDatabase.PAGE_SIZE) {
		return false;
	    }

	    used = tmp;

	    amount++;

	    n.index = nodes.size();

	    n.primaryPointer = primaryPointer;
	    n.myPointer = myPointer;
	    n.parentPointer = parentPointer;

	    nodes.addElement(n);

	    timestamp = System.currentTimeMillis();
	    needUpdateOnDisk = true;
	}

	return true;
    }

    /**
     * Reads only the header of page pOffset and reports whether it is marked free; myPointer stays
     * set to pOffset either way.
     */
    public boolean checkFreePage(RandomAccessFile raf, int pOffset) throws IOException {
	synchronized (rootNode) {
	    myPointer = pOffset;

	    raf.seek(pOffset * HDatabase.PAGE_SIZE);

	    readHeader(raf);

	    if (primaryPointer == -2) {
		return true;
	    }
	}

	return false;
    }

    protected void finalize() throws Throwable {
	nodes = null;
	rootNode = null;
	blobData = null;

	super.finalize();
    }

    public int getIndexOf(HDataNode n) {
	timestamp = System.currentTimeMillis();
	return nodes.indexOf(n);
    }

    public HDataNode getNode(int pos) {
	timestamp = System.currentTimeMillis();

	return (HDataNode) nodes.elementAt(pos);
    }

    public int getNodeSize() {
	timestamp = System.currentTimeMillis();

	return nodes.size();
    }

    protected boolean readHeader(RandomAccessFile raf) throws IOException {
	synchronized (rootNode) {
	    primaryPointer = raf.readInt();
	    parentPointer = raf.readInt();
	    prevBrother = raf.readInt();
	    nextBrother = raf.readInt();
	    used = raf.readShort();
	    startAt = raf.readShort();
	    amount = raf.readShort();
	}

	return true;
    }

    /**
     * Must run right after readHeader so the file pointer sits at the first node record.
     */
    protected boolean readNodes(RandomAccessFile raf) throws IOException {
	synchronized (rootNode) {
	    HDataNode dat = null;

	    nodes.ensureCapacity(amount);

	    for (int i = 0; i < amount; i++) {
		dat = new HDataNode();

		dat.readFrom(raf);

		dat.primaryPointer = primaryPointer;
		dat.myPointer = myPointer;
		dat.index = i;
		dat.parentPointer = parentPointer;

		nodes.addElement(dat);
	    }
	}

	return true;
    }

    /**
     * Page 3 starts at byte 3072. Free pages stop after the header; blob pages read used -
     * headerSize bytes, e.g. used 522 gives 500; otherwise amount nodes are read.
     */
    public boolean readPage(RandomAccessFile raf, int pOffset) throws IOException {
	synchronized (rootNode) {
	    timestamp = System.currentTimeMillis();

	    myPointer = pOffset;

	    raf.seek(pOffset * HDatabase.PAGE_SIZE);

	    readHeader(raf);

	    if (primaryPointer == -2) {
		return true;
	    }

	    if (amount == -1) {
		blobData = new byte[used - headerSize];

		raf.read(blobData);
	    } else {
		readNodes(raf);
	    }
	}

	return true;
    }

    /**
     * Later nodes shift down one slot, but their stored index fields are not renumbered.
     */
    public boolean removeNode(int which) {
	synchronized (rootNode) {
	    timestamp = System.currentTimeMillis();
	    needUpdateOnDisk = true;

	    HDataNode dat = (HDataNode) nodes.elementAt(which);

	    if (dat != null) {
		nodes.removeElementAt(which);

		used -= dat.size();
		amount--;
	    }
	}

	return true;
    }

    /**
     * A chunk may fill at most PAGE_SIZE - headerSize = 1002 bytes; length 500 sets used to 522
     * and amount to -1, turning this into a blob page.
     */
    public boolean setBlobData(byte[] dat, int offset, int length) {
	if (length > (HDatabase.PAGE_SIZE - headerSize)) {
	    return false;
	}

	needUpdateOnDisk = true;

	blobData = new byte[length];
	used = (short) (headerSize + length);
	startAt = 0;
	amount = -1;

	System.arraycopy(dat, offset, blobData, 0, length);

	return true;
    }

    public void setNextBrother(int pointer) {
	needUpdateOnDisk = true;

	nextBrother = pointer;
    }

    /**
     * The check uses the size difference between old and new node; on failure nothing changes.
     */
    public boolean setNode(HDataNode dat, int where) {
	synchronized (rootNode) {
	    HDataNode tmp = (HDataNode) nodes.elementAt(where);

	    short usch = (short) (used - tmp.size() + dat.size());

	    if (usch > HDatabase.PAGE_SIZE) {
		return false;
	    }

	    used = usch;

	    dat.primaryPointer = primaryPointer;
	    dat.myPointer = myPointer;
	    dat.index = where;
	    dat.parentPointer = parentPointer;

	    nodes.setElementAt(dat, where);

	    timestamp = System.currentTimeMillis();
	    needUpdateOnDisk = true;
	}

	return true;
    }

    public void setParentPointer(int pointer) {
	needUpdateOnDisk = true;

	parentPointer = pointer;
    }

    public void setPrevBrother(int pointer) {
	needUpdateOnDisk = true;

	prevBrother = pointer;
    }

    public void setStartAt(short pos) {
	needUpdateOnDisk = true;

	startAt = pos;
    }

    public String toString() {
	return primaryPointer + " " + parentPointer + " " + prevBrother + " " + nextBrother + " " + used + " " + startAt + " " + amount + " " + myPointer + " " + timestamp + " " + needUpdateOnDisk + " NODES: " + nodes;
    }

    protected boolean writeHeader(RandomAccessFile raf) throws IOException {
	synchronized (rootNode) {
	    raf.writeInt(primaryPointer);
	    raf.writeInt(parentPointer);
	    raf.writeInt(prevBrother);
	    raf.writeInt(nextBrother);
	    raf.writeShort(used);
	    raf.writeShort(startAt);
	    raf.writeShort(amount);
	}

	return true;
    }

    /**
     * Zero bytes pad the page out to PAGE_SIZE, e.g. used 300 gives 724 blanks, so the next page
     * starts on its boundary.
     */
    protected boolean writeNodes(RandomAccessFile raf) throws IOException {
	synchronized (rootNode) {
	    for (int i = 0; i < nodes.size(); i++) {
		((HDataNode) nodes.elementAt(i)).writeTo(raf);
	    }

	    if ((HDatabase.PAGE_SIZE - used) > 0) {
		HDatabase.writeBlanks(raf, (HDatabase.PAGE_SIZE - used));
	    }
	}

	return true;
    }

    /**
     * If seeking fails, zeros are written from the file's end up to the page's byte offset first.
     * The header always goes first, then blob bytes or nodes depending on amount.
     */
    public boolean writePage(RandomAccessFile raf) throws IOException {
	synchronized (rootNode) {
	    try {
		raf.seek(myPointer * HDatabase.PAGE_SIZE);
	    } catch (IOException e) {
		raf.seek(raf.length());

		HDatabase.writeBlanks(raf, (int) (((long) myPointer * HDatabase.PAGE_SIZE) - raf.length()));
	    }

	    writeHeader(raf);

	    if (amount == -1) {
		raf.write(blobData);
	    } else {
		writeNodes(raf);
	    }

	    needUpdateOnDisk = false;
	}

	return true;
    }
}
