/*
 * Stores a tree of HDataNode records in pages served by HBufferManager. A node's children live in
 * a chain of pages linked by nextBrother, starting at its childPointer; each page's startAt is the
 * list index of its first node, so indexed reads walk the chain and inserts or removals shift
 * startAt on later pages. Blob bytes are split across their own chain starting at blobPointer.
 * Public mutators lock rootNode and, when they change data, start the buffer's lazy write timer.
 */
import java.io.IOException;
import java.io.RandomAccessFile;

public class HDatabase implements HDatabaseIO {
    protected HBufferManager dataBuffer = null;

    public static final int DATABASE_VERSION = 1;
    public int databaseVersion = DATABASE_VERSION;

    public static final int PAGE_SIZE = 1024;

    public HDataNode rootNode = null;

    static int numline = 0;

    /**
     * Depth of nested remove calls; only the outermost call, at level 1, detaches the node and
     * trims the file.
     */
    protected int removeRecursionLevel = 0;

    public HDatabase(HBufferManager s) {
	dataBuffer = s;
	rootNode = s.rootNode;
	databaseVersion = s.databaseVersion;
    }

    /**
     * Null means the root. Sums amount over the child chain, e.g. pages holding 5 and 3 nodes give
     * 8; childPointer -1 means no children.
     */
    public short childCount(HDataNode n) throws IOException {
	if (n == null) {
	    n = rootNode;
	}

	if (n.childPointer == -1) {
	    return 0;
	}

	HDataPage dp = dataBuffer.getPage(n.childPointer);

	short in = 0;

	in += dp.amount;

	while (dp.nextBrother != -1) {
	    dp = dataBuffer.getPage(dp.nextBrother);
	    in += dp.amount;
	}

	return in;
    }

    protected void finalize() throws Throwable {
	dataBuffer = null;
	rootNode = null;

	super.finalize();
    }

    public final HDataNode findNode(HDataNode parent, String name) throws IOException {
	int chCount = childCount(parent);
	HDataNode dat = new HDataNode();

	for (int i = 0; i < chCount; i++) {
	    dat = read(parent, i);

	    if (name.equals(dat.fileName)) {
		return dat;
	    }
	}

	return null;
    }

    public synchronized boolean move(HDataNode prevParent, HDataNode dat) throws IOException {
	synchronized (rootNode) {
	    removeFromPage(dat);

	    write(prevParent, dat);

	    dataBuffer.startLazyWriteTimer();
	}

	return true;
    }

    /**
     * Skips pages until index falls below startAt + amount: with pages of 5 and 3 nodes (startAt 0
     * and 5), index 6 lands on the second page at slot 1. An index past the last page returns
     * null.
     */
    public HDataNode read(HDataNode parent, int index) throws IOException {
	HDataPage dp = dataBuffer.getPage(parent.childPointer);

	while (index >= dp.startAt + dp.amount) {
	    if (dp.nextBrother == -1) {
		return null;
	    }

	    dp = dataBuffer.getPage(dp.nextBrother);
	}

	return dp.getNode(index - dp.startAt);
    }

    /**
     * Two passes over the blob chain: one totals the chunk lengths, the next copies each chunk in
     * order into one array handed to the node.
     */
    protected boolean readBlob(HDataNode n) throws IOException {
	if (n.blobPointer == -1) {
	    return false;
	}

	int totalSize = 0;

	HDataPage dp = dataBuffer.getPage(n.blobPointer);
	int nextBrother = dp.nextBrother;

	totalSize += dp.blobData.length;

	while (nextBrother != -1) {
	    dp = dataBuffer.getPage(nextBrother);

	    nextBrother = dp.nextBrother;

	    totalSize += dp.blobData.length;
	}

	byte[] data = new byte[totalSize];
	int startAt = 0;

	dp = dataBuffer.getPage(n.blobPointer);
	nextBrother = dp.nextBrother;

	System.arraycopy(dp.blobData, 0, data, startAt, dp.blobData.length);

	startAt += dp.blobData.length;

	while (nextBrother != -1) {
	    dp = dataBuffer.getPage(nextBrother);
	    nextBrother = dp.nextBrother;

	    System.arraycopy(dp.blobData, 0, data, startAt, dp.blobData.length);

	    startAt += dp.blobData.length;
	}

	return n.setBlobData(data);
    }

    /**
     * Parent pointer 0 means the root; otherwise the parent is the node on the parent page whose
     * childPointer equals the child's page.
     */
    public HDataNode readParent(HDataNode child) throws IOException {
	HDataNode parent = new HDataNode();

	if (child.parentPointer == 0) {
	    return rootNode;
	} else {
	    HDataPage dp = dataBuffer.getPage(child.parentPointer);

	    int maxCount = dp.getNodeSize();

	    for (int i = 0; i < maxCount; i++) {
		parent = dp.getNode(i);

		if (parent.childPointer == child.primaryPointer) {
		    return parent;
		}
	    }
	}

	return null;
    }

    public boolean remove(HDataNode n) throws IOException {
	synchronized (rootNode) {
	    removeRecursionLevel++;
	    try {

	    removeBlob(n);

	    if (n.childPointer != -1) {
		int chCount = childCount(n);

		// Nested calls only free blobs and child pages and leave entries of this child list in
		// place, which keeps read(n, i) indexing stable during the loop.
		for (int i = 0; i < chCount; i++) {
		    remove(read(n, i));
		}

		HDataPage dp = dataBuffer.getPage(n.childPointer);
		dataBuffer.removePage(n.childPointer);

		int nextBrother = dp.nextBrother;

		while (nextBrother != -1) {
		    dp = dataBuffer.getPage(nextBrother);
		    dataBuffer.removePage(nextBrother);

		    nextBrother = dp.nextBrother;
		}
	    }

	    if (removeRecursionLevel == 1) {
		removeFromPage(n);

		dataBuffer.trimFile();

		dataBuffer.startLazyWriteTimer();
	    }

	    } finally {
		removeRecursionLevel--;
	    }
	}

	return true;
    }

    protected boolean removeBlob(HDataNode n) throws IOException {
	if (n.blobPointer == -1) {
	    return false;
	}

	HDataPage dp = dataBuffer.getPage(n.blobPointer);
	int nextBrother = dp.nextBrother;

	dataBuffer.removePage(dp.myPointer);

	while (nextBrother != -1) {
	    dp = dataBuffer.getPage(nextBrother);

	    nextBrother = dp.nextBrother;

	    dataBuffer.removePage(dp.myPointer);
	}

	dataBuffer.startLazyWriteTimer();

	return true;
    }

    /**
     * Also lowers startAt by one on each later brother page so indexed reads stay consistent.
     */
    protected boolean removeFromPage(HDataNode n) throws IOException {
	HDataPage dp = dataBuffer.getPage(n.myPointer);
	int which = dp.getIndexOf(n);

	if (which != -1) {
	    dp.removeNode(which);

	    int nextBrother = dp.nextBrother;

	    while (nextBrother != -1) {
		dp = dataBuffer.getPage(nextBrother);

		dp.setStartAt(--dp.startAt);

		nextBrother = dp.nextBrother;
	    }

	    return true;
	} else {
	    return false;
	}
    }

    /**
     * A non-null thumbnail counts as already loaded, so no pages are read.
     */
    public synchronized boolean retrieveBlob(HDataNode n) throws IOException {
	if (n.thumbnail != null) {
	    return true;
	}

	return (readBlob(n));
    }

    /**
     * Replaces o in place when n fits. Otherwise n is appended to the chain; if it lands on
     * another page and has children, each child page's parentPointer is repointed before o is
     * removed. Returns false when o is not on its page.
     */
    public boolean update(HDataNode o, HDataNode n) throws IOException {
	synchronized (rootNode) {
	    HDataPage dp = dataBuffer.getPage(o.myPointer);
	    int which = dp.getIndexOf(o);

	    if (which != -1) {
		boolean flag = dp.setNode(n, which);

		if (flag) {
		    dataBuffer.startLazyWriteTimer();

		    return true;
		} else {
		    writeToPage(n);

		    if ((n.myPointer != o.myPointer) && (n.childPointer != -1)) {
			dp = dataBuffer.getPage(n.childPointer);

			dp.setParentPointer(n.myPointer);

			int nextBrother = dp.nextBrother;

			while (nextBrother != -1) {
			    dp = dataBuffer.getPage(nextBrother);

			    dp.setParentPointer(n.myPointer);

			    nextBrother = dp.nextBrother;
			}
		    }

		    removeFromPage(o);

		    dataBuffer.startLazyWriteTimer();

		    return true;
		}
	    }

	    return false;
	}
    }

    /**
     * Null parent means the root. A childless parent first gets a child page; that changes its
     * childPointer, so a non-root parent's stored record is replaced via update, found through the
     * clone taken beforehand.
     */
    public synchronized boolean write(HDataNode parent, HDataNode child) throws IOException {
	synchronized (rootNode) {
	    if (parent == null) {
		parent = rootNode;
	    }

	    if (parent.childPointer == -1) {
		HDataNode ownParent = (HDataNode) parent.clone();

		dataBuffer.createChildPage(parent);

		if (parent != rootNode) {
		    update(ownParent, parent);
		}
	    }

	    child.primaryPointer = parent.childPointer;

	    writeToPage(child);

	    writeBlob(child);

	    dataBuffer.startLazyWriteTimer();
	}

	return true;
    }

    /**
     * Zeros go out in blocks of up to 2048 bytes, then the rest byte by byte: 5000 gives two
     * blocks and 904 single bytes.
     */
    public static final boolean writeBlanks(RandomAccessFile raf, int amount) throws IOException {
	byte[] bytes = new byte[(amount > 2048 ? 2048 : amount)];

	for (int i = 0; i < (amount / bytes.length); i++) {
	    raf.write(bytes);
	}

	for (int i = 0; i < (amount % bytes.length); i++) {
	    raf.writeByte(0);
	}

	return true;
    }

    /**
     * Only for nodes without blob pages and with data. Chunks hold at most 1002 bytes, so 2500
     * bytes fill three linked pages of 1002, 1002 and 496.
     */
    protected boolean writeBlob(HDataNode n) throws IOException {
	if (n.blobPointer != -1) {
	    return false;
	}

	byte[] data = n.getBlobData();

	if (data == null) {
	    return false;
	}

	HDataPage dp = dataBuffer.createBlobPage(n);

	int startAt = 0;
	short chunkSize = (short) Math.min(data.length - startAt, PAGE_SIZE - HDataPage.headerSize);

	dp.setBlobData(data, startAt, chunkSize);

	startAt += chunkSize;

	chunkSize = (short) Math.min(data.length - startAt, PAGE_SIZE - HDataPage.headerSize);

	while (chunkSize > 0) {
	    dp = dataBuffer.createBrotherPage(dp);

	    dp.setBlobData(data, startAt, chunkSize);

	    startAt += chunkSize;
	    chunkSize = (short) Math.min(data.length - startAt, PAGE_SIZE - HDataPage.headerSize);
	}

	dataBuffer.startLazyWriteTimer();

	return true;
    }

    protected void writeToPage(HDataNode dat) throws IOException {
	HDataPage dp = dataBuffer.getPage(dat.primaryPointer);

	// walk the brother pages until one has room, appending a new one at the end if needed
	while (!dp.addNode(dat)) {
	    int nextBrother = dp.nextBrother;

	    if (nextBrother == -1) {
		dp = dataBuffer.createBrotherPage(dp);
	    } else {
		dp = dataBuffer.getPage(nextBrother);
	    }
	}

	// Every page after the one that took the node shifts its first index up by one.
	int nextBrother = dp.nextBrother;

	while (nextBrother != -1) {
	    dp = dataBuffer.getPage(nextBrother);

	    dp.setStartAt(++dp.startAt);

	    nextBrother = dp.nextBrother;
	}
    }
}
