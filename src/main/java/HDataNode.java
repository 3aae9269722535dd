import encoder.jpeg.JpegEncoder;

import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.ZipEntry;

import javax.swing.tree.TreePath;

/**
 * Represents a node in a junjo tree that holds all references to data.
 */
public class HDataNode implements Cloneable {


    /**
     * Stored as the platform default charset bytes, with a short length prefix.
     */
    String fileName = null;


    String desc = null;


    ID3Tag id3tag = null;



    /**
     * One of d, f, v, c or z. -1 means unset.
     */
    byte type = -1;


    /** Directory. */
    public static final byte d = (byte) 'd';


    /** File. */
    public static final byte f = (byte) 'f';


    /** Virtual node, shown by its description. */
    public static final byte v = (byte) 'v';


    /** Container. */
    public static final byte c = (byte) 'c';


    public static final byte z = (byte) 'z';


    long length = -1L;


    long dateModified = -1L;


    short width = -1;


    short height = -1;


    /**
     * Primary page of the first child.
     */
    int childPointer = -1;


    /**
     * Primary page of this node's BLOB chain, set by HBufferManager.createBlobPage. -1 means none.
     */
    int blobPointer = -1;


    /**
     * Three flags stored as bits 1, 2 and 4 of one byte. If no bit is set, the field reads back as
     * null.
     */
    boolean scanOptions[] = null;


    Image thumbnail = null;


    /**
     * Fixed part of a record: three 2-byte prefixes, type 1, length 8, date 8, width 2, height 2,
     * child 4, blob 4, options 1. That totals 36.
     */
    public static final short infoSize = 36;


    // Pointers for DataPage headers.
    int primaryPointer = -1;

    int myPointer = -1;

    int parentPointer = -1;

    int index = -1;


    // Dynamic stuff. Path to the node including the node itself and pointer to all
    // UI TreePath references in the tree model.

    /**
     * The path to the node indexed by the TreeModel used in Junjo.
     */
    TreePath treePath = null;

    /**
     * The path to the node usable by the UI or scripts.
     */
    String path = null;


    /**
     * This dummy component exists only to build the shared MediaTracker. All loads use tracker ID
     * 0, so each use locks the tracker.
     */
    protected static final Component component = new Component() {
    };
    protected static final MediaTracker tracker = new MediaTracker(component);
    protected static final Toolkit toolkit = Toolkit.getDefaultToolkit();

    /**
     * Constructor for cloning, just initializes the object.
     */
    public HDataNode() { }

    /**
     * Constructor that creates an instance from a java.io.File.
     *
     * @param file    java.io.File object
     */
    public HDataNode(File file) {
        copyFrom(file);
    }

    /** Resets all non transient instance variables. */
    public void clear() {
        fileName = null;
        desc = null;
        id3tag = null;

        type = -1;

        length = -1;
        dateModified = -1;
        width = -1;
        height = -1;
        // Primary page of the first child.
        childPointer = -1;
        blobPointer = -1;
        // Pointers for DataPage headers.
        primaryPointer = -1;
        myPointer = -1;
        parentPointer = -1;
        index = -1;
        flushThumbnail();
        // Dynamic stuff. Path to the node including the node itself.
        treePath = null;
        path = null;
    }

    /** Returns a copy of this node. */
    public Object clone() {
        try {
            // super.clone already copies every field shallowly. Only id3tag gets its own copy.
            // scanOptions, thumbnail and treePath are shared with the original.
            HDataNode idx = (HDataNode) super.clone();
            idx.fileName = fileName;
            idx.desc = desc;
            if (id3tag != null) {
              idx.id3tag = (ID3Tag) id3tag.clone();
            }
            idx.type = type;
            idx.length = length;
            idx.dateModified = dateModified;
            idx.width = width;
            idx.height = height;
            idx.childPointer = childPointer;
            idx.blobPointer = blobPointer;
            idx.primaryPointer = primaryPointer;
            idx.myPointer = myPointer;
            idx.parentPointer = parentPointer;
            idx.index = index;
            // Will point to the same object!!!!
            idx.thumbnail = thumbnail;
            // Dynamic stuff. Path to the node including the node itself.
            idx.treePath = treePath;
            idx.path = path;
            return idx;
        }
        catch (CloneNotSupportedException x) {
        	// Not reached while this class implements Cloneable.
        	return null;
        }
    }

    /**
     * Initializes the object from a file.  Does not analyze contents.
     *
     * @param file  java.io.File object.
     */
    public void copyFrom(File file) {
        // All flags false, so no ID3 tag or thumbnail is read. Arrays passed here need at least 3
        // elements.
        copyFrom(file, new boolean[3]);
    }

    /**
     * Initializes the object from a file and analyzes the contents as requested.
     *
     * @param file  java.io.File object.
     * @param scanTypes  an array of boolean flags on what to extract:
     *                   scanTypes[1] id3tag, scanTypes[2] image thumbnail.
     */
    public void copyFrom(File file, boolean[] scanTypes) {
        // Clears first, so pointers and data from earlier use reset to -1 or null.
        clear();
        dateModified = file.lastModified();
        length = file.length();
        if (file.isDirectory()) {
            type = d;
        } else {
            type = f;
        }
        fileName = file.getName();

        // Now check content.
        if (scanTypes[1]) {
            try {
                id3tag = new ID3Tag();
                // A file without a readable tag keeps id3tag null.
                if (!id3tag.read(file.getPath())) {
                  id3tag = null;
                }
            } catch(IOException x) {
              id3tag = null;
            }
        } else {
          id3tag = null;
        }

        if (scanTypes[2]) {
          // Image file?
          try {
              Image src = toolkit.getImage(file.getPath());
              // Add, wait and remove stay under one lock, so no thread waits on another thread's
              // image under the shared ID 0.
              synchronized (tracker) {
                  tracker.addImage(src, 0);
                  tracker.waitForID(0);
                  tracker.removeImage(src, 0);
              }
              flushThumbnail();
              // A size of -1 means the file did not load as an image. Width and height then stay
              // -1.
              if ((src.getHeight(null) != -1) && (src.getWidth(null) != -1)) {
                  // Width -1 keeps the aspect ratio at 90 pixels high, e.g. 1600x1200 gives
                  // 120x90.
                  thumbnail = src.getScaledInstance(-1, 90, Image.SCALE_SMOOTH);
                  // Wait for the scaled image.
                  synchronized (tracker) {
                      tracker.addImage(thumbnail, 0);
                      tracker.waitForID(0);
                      tracker.removeImage(thumbnail, 0);
                  }
                  // The short cast wraps dimensions above 32767.
                  width = (short) src.getWidth(null);
                  height = (short) src.getHeight(null);
              }
              src.flush();
              src = null;
          } catch(InterruptedException xxx) {
              flushThumbnail();
          }
        } else {
          flushThumbnail();
        }
    }

    /**
     * Initializes the object from a ZipEntry.
     *
     * @param zipEntry the entry to create the virtual object from.
     */
    public void copyFrom(ZipEntry zipEntry) {
    	clear();
        dateModified = zipEntry.getTime();
        // ZipEntry reports -1 when the size is unknown, and getTime above does the same when the
        // time is unknown.
        length = zipEntry.getSize();
        fileName = zipEntry.getName();

        if (zipEntry.isDirectory()) {
            type = d;
            // Directory names end in '/', so the search starts before it. "a/b/c/" and "c/" both
            // give "c".
            fileName = fileName.substring(fileName.lastIndexOf('/',
                                          fileName.length() - 2) + 1,
                                          fileName.length() - 1);
        } else {
            type = f;
            // "a/b/x.txt" gives "x.txt".
            fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
        }
    }

    /**
     Return true if nodes equal in logical context (primaryPointer, TYPE,
     toString() and dateModified).
    */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof HDataNode)) {
            return false;
        }
        if (primaryPointer != ((HDataNode) obj).primaryPointer) {
            return false;
        }
        if (type != ((HDataNode) obj).type) {
            return false;
        }
        // Compares the shown names: desc for virtual nodes, fileName otherwise. Two nulls count as
        // equal.
        if (toString() == null ? obj.toString() != null : !toString().equals(obj.toString())) {
            return false;
        }
        if (!(dateModified == ((HDataNode) obj).dateModified)) {
            return false;
        }
        return true;
    }

    /** Equal nodes share their primaryPointer. */
    public int hashCode() {
        // Changing primaryPointer while the node is a key in a hash collection makes the node
        // unreachable there.
        return primaryPointer;
    }

    /** Finalizer. */
    protected void finalize() throws Throwable {
        fileName = null;
        desc = null;
        flushThumbnail();
        super.finalize();
    }

    /** Flushes the thumbnail for the file. */
    private void flushThumbnail() {
      if (thumbnail != null) {
        thumbnail.flush();
      }
      thumbnail = null;
    }

    /**
     * Returns the thumnail as jpeg data to write in the blob data space.
     *
     * @return byte array with encoded BLOB data.
     */
    public byte[] getBlobData() {
        if (thumbnail == null) {
            return null;
        }
        // Initial buffer size guess.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(3 *
                                   thumbnail.getHeight(null) * thumbnail.getWidth(null) / 4);
        JpegEncoder je = new JpegEncoder(thumbnail, 75, baos);
        je.Compress();
        return baos.toByteArray();
    }

    /**
     * Reads a file node from a random access file.
     *
     * @param raf Object to use
     * @return  true for success
     */
    public boolean readFrom(RandomAccessFile raf) throws IOException {
        // Field order must match writeTo and skip exactly, or every later node in the page is
        // misread.
        short size = raf.readShort();
        if (size <= 0) {
            fileName = null;
    	} else {
            byte[] fileNameB = new byte[size];
            raf.read(fileNameB);
            fileName = new String(fileNameB);
        }
        size = raf.readShort();
        if (size <= 0) {
            desc = null;
    	} else {
            byte[] descB = new byte[size];
            raf.read(descB);
            desc = new String(descB);
        }
        size = raf.readShort();
        if (size <= 0) {
            id3tag = null;
    	} else {
    	    // Only 128-byte tags are parsed. Other sizes are skipped so the rest of the record
    	    // stays aligned.
    	    if (size == 128) {
                id3tag = new ID3Tag(raf);
    	    } else {
    	    	// Skip unknown format.
    	    	id3tag = null;
    	    	raf.skipBytes(size);
    	    }
    	}
        type = raf.readByte();
        length = raf.readLong();
        dateModified = raf.readLong();
        width = raf.readShort();
        height = raf.readShort();
        childPointer = raf.readInt();
        blobPointer = raf.readInt();
        byte options = raf.readByte();
        if (options == 0) {
            scanOptions = null;
        } else {
            // Restore options from byte flag!
            if (scanOptions == null) {
                scanOptions = new boolean[3];
            }
            // The bits match the ones writeTo sets.
            scanOptions[0] = ((options & 1) == 1);
            scanOptions[1] = ((options & 2) == 2);
            scanOptions[2] = ((options & 4) == 4);
        }
        // The thumbnail is not part of the record. It comes from BLOB data through setBlobData.
        flushThumbnail();
        return true;
    }

    /**
     * Sets the thumbnail for BLOB data read from a file.
     *
     * @param data  jpeg data.
     * @return true if the image could be loaded.
     */
    public boolean setBlobData(byte[] data) {
        flushThumbnail();
        // createImage decodes asynchronously, so the tracker wait below is needed before the size
        // is read.
        thumbnail = toolkit.createImage(data);
        try {
            synchronized (tracker) {
                tracker.addImage(thumbnail, 0);
                tracker.waitForID(0);
                tracker.removeImage(thumbnail, 0);
            }
        }
        catch(InterruptedException x) {
        }
        // A size of -1 means the bytes did not decode as an image.
        if ((thumbnail.getHeight(null) == -1) || (thumbnail.getWidth(null) == -1)) {
            System.out.println("NOT!!");
            flushThumbnail();
            return false;
        }
        return true;
    }

    /**
     * Estimates the size of the data node in a buffered readable format.
     *
     * @return the size of the node
     */
    public short size() {
        // Must equal the bytes writeTo produces, e.g. name "a.mp3" with no desc or tag gives 5 +
        // 36 = 41. The short sum wraps above 32767.
        short size = 0;
        if (fileName != null) {
            size += fileName.getBytes().length;
        }
        if (desc != null) {
            size += desc.getBytes().length;
        }
        if (id3tag != null) {
            size += 128;
        }
        size += infoSize;
        return size;
    }

    /**
     * Skips the file node in a RandomAccessFile.
     *
     * @param raf Object to use.
     */
    public static void skip(RandomAccessFile raf) throws IOException {
        raf.skipBytes(raf.readShort());
        raf.skipBytes(raf.readShort());
        raf.skipBytes(raf.readShort());
        // 30 is infoSize minus the three 2-byte length prefixes already read.
        raf.skipBytes(30);
    }

    /**
     * Returns a string suitable for showing the user in his GUI.
     */
    public String toString() {
        // Virtual nodes are shown by their description.
        if (type == v) {
            return desc;
        } else {
            return fileName;
        }
    }

    /**
     * Writes a file node to random access file.
     *
     * @param raf Object to use.
     * @return  true for success.
     */
    public boolean writeTo(RandomAccessFile raf) throws IOException {
        byte[] fileNameB = null;
        if (fileName == null) {
            // Zero length stands for null. readFrom maps it back to null, so an empty name also
            // comes back as null.
            raf.writeShort(0);
        } else {
            fileNameB = fileName.getBytes();
            raf.writeShort(fileNameB.length);
            raf.write(fileNameB);
        }
        byte[] descB = null;
        if (desc == null) {
            raf.writeShort(0);
        } else {
            descB = desc.getBytes();
            raf.writeShort(descB.length);
            raf.write(descB);
        }
        if (id3tag == null) {
           raf.writeShort(0);
        } else {
            // readFrom parses a tag only when this prefix is 128.
            raf.writeShort(128);
            id3tag.write(raf);
        }
        raf.writeByte(type);
        raf.writeLong(length);
        raf.writeLong(dateModified);
        raf.writeShort(width);
        raf.writeShort(height);
        raf.writeInt(childPointer);
        raf.writeInt(blobPointer);
        // Pack the boolean array into a single byte.
        byte options = 0;
        if (scanOptions != null) {
            if (scanOptions[0]) {
                options |= 1;
            }
            if (scanOptions[1]) {
                options |= 2;
            }
            if (scanOptions[2]) {
                options |= 4;
            }
        }
        raf.writeByte(options);
        return true;
    }

}
