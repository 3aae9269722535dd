/*
 * Declares the operations a node store must provide: count, find, read and read the parent of
 * nodes; write, update, move and remove them; and fetch a node's blob. Every operation can throw
 * IOException.
 */
import java.io.IOException;

public interface HDatabaseIO {

   public static final int PAGE_SIZE = 1024;

   public short childCount (HDataNode node) throws IOException;
   public HDataNode findNode (HDataNode node, String name) throws IOException;
   public HDataNode read (HDataNode parent, int index) throws IOException;
   public HDataNode readParent (HDataNode child) throws IOException;
   public boolean remove (HDataNode node) throws IOException;
   public boolean retrieveBlob (HDataNode node) throws IOException;
   public boolean update (HDataNode node, HDataNode data) throws IOException;
   public boolean write (HDataNode child, HDataNode parent) throws IOException;
   public boolean move (HDataNode child, HDataNode node) throws IOException;

} // HDatabaseIO
