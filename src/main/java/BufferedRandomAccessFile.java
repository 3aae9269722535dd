/*
 * Wraps RandomAccessFile with a single byte buffer used for either reading or writing, with mode
 * recording which. Reads are served from the buffer and refilled from the file, while writes
 * collect in the buffer until it fills, the direction switches, a seek happens or the file is
 * closed. Switching direction first repositions the underlying file to the logical position, so
 * getFilePointer, length and seek report and act on positions as if no buffering occurred.
 */
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class BufferedRandomAccessFile extends RandomAccessFile {
    /**
     * In READ mode, buffer[bufferPosition..bufferFilled) holds bytes read from the file but not
     * yet returned; in WRITE mode, buffer[0..bufferPosition) holds pending writes.
     */
    protected int     bufferPosition = 0;
    protected int     bufferFilled = 0;
    protected byte[]  buffer = null;
    protected final static int WRITE = 0;
    protected final static int READ = 1;
    /**
     * Starts in READ with an empty buffer, so the first position reported matches the underlying
     * file.
     */
    protected int     mode=READ;
    
    BufferedRandomAccessFile(File file, String mode)
        throws IOException 
    {
        super(file, mode);
        // Default buffer of 2048 bytes; the other constructors take a size.
        buffer = new byte[2048];
    }

    BufferedRandomAccessFile(File file, String mode, int bufferSize) 
        throws IOException
    {
        super(file, mode);
        buffer = new byte[bufferSize];
    }

    BufferedRandomAccessFile(String name, String mode) 
        throws IOException
    {
        super(name, mode);
        buffer = new byte[2048];
    }
    
    BufferedRandomAccessFile(String name, String mode, int bufferSize) 
        throws IOException
    {
        super(name, mode);
        buffer = new byte[bufferSize];
    }
    
    protected void fillBuffer() throws IOException {
        if( mode == WRITE ) {
            flushBuffer();
        }
        mode = READ;
        // Reloads only when all buffered bytes are consumed; at end of file bufferFilled becomes
        // 0, so callers see an empty buffer rather than -1.
        if( bufferPosition >= bufferFilled ) {
            bufferFilled = super.read(buffer);
            if( bufferFilled < 0 ) { // EOF
                bufferFilled = 0;
            }
            bufferPosition = 0;
        }
    }
    
    public void flushBuffer() throws IOException {
        if( mode == READ ) {
            // Moves the file pointer back from the end of the read-ahead to the logical position
            // and drops the read buffer before writing there.
            seek(getFilePointer());
        }
        mode = WRITE;
        if( bufferPosition > 0 ) {
            super.write(buffer, 0, bufferPosition);
        }
        bufferFilled = 0;
        bufferPosition = 0;
    }
    
    public long getFilePointer() throws IOException {
        if( mode == READ ) {
            // Example: a read filled 2048 bytes starting at 0 and 100 were consumed; the file
            // pointer is 2048, so the logical position is 2048 - (2048 - 100) = 100.
            return super.getFilePointer() - (bufferFilled - bufferPosition);
        }
        else if( mode == WRITE ) {
            // Pending writes are not yet in the file, so they advance the logical position past
            // the real pointer.
            return super.getFilePointer() + bufferPosition;
        }
        return super.getFilePointer();
    }
    
    public long length() throws IOException {
        if( mode == WRITE ) {
            // Counts pending bytes only where they reach past the end: length 1000, pointer 990
            // and 20 pending gives 1000 + max(0, 990 - 1000 + 20) = 1010.
            return super.length() + Math.max(0,
                                    super.getFilePointer() - 
                                    super.length() + bufferPosition);
        }
        return super.length();
    }
    
    public void close() throws IOException {
        if( mode == WRITE ) {
            flushBuffer();
        }
        super.close();
    }
    
    public int read() throws IOException {
        fillBuffer();
        if( bufferPosition < bufferFilled ) {
            // Masking with 0xff returns 0 to 255, keeping -1 free for end of file.
            return buffer[bufferPosition++] & 0xff;
        }
        else { // EOF
            return -1;
        }
    }
    
    public int read(byte[] b) throws IOException {
        return readBuffered(b, 0, b.length);
    }
    
    public int read(byte[] b, int off, int len) throws IOException {
        return readBuffered(b, off, len);
    }
    
    protected int readBuffered(byte[] b, int off, int len) 
        throws IOException 
    {
        if( mode == WRITE ) {
            flushBuffer();
        }
        mode = READ;
        // Copies what is left in the buffer, then reads the rest straight into b without
        // refilling; the buffer is then fully consumed, so the logical position stays correct.
        // With 30 buffered bytes and len 100, 30 come from the buffer and up to 70 from the file.
        int  bufferLeft = bufferFilled-bufferPosition;
        
        if( len <= bufferLeft ) {
            System.arraycopy(buffer, bufferPosition, b, off, len);
            bufferPosition += len;
            return len;
        }
        else {
            System.arraycopy(buffer, bufferPosition, b, off, bufferLeft);
            bufferPosition += bufferLeft;
            int count = super.read(b, off+bufferLeft, len-bufferLeft);
            if( count == -1 ) {
                // EOF: report only the bytes taken from the buffer
                return bufferLeft > 0 ? bufferLeft : -1;
            }
            return count + bufferLeft;
        }
    }
    
    public void seek(long newPosition) throws IOException {
        if( mode == WRITE ) {
            flushBuffer();
        } else if( mode == READ ) {
            // Buffered read bytes belong to the old position, so they are discarded.
            bufferFilled = 0;
            bufferPosition = 0;
        }
        
        super.seek(newPosition);
    }
    
    public void write(int b) throws IOException {
        if( mode == READ ) {
            // Repositioning to the logical position discards the read buffer and resets
            // bufferPosition to 0 before write buffering begins.
            seek(getFilePointer());
            mode = WRITE;
        } else if( mode == WRITE ) {
            if( bufferPosition >= buffer.length ) {
                flushBuffer();
            }
        }
        
        buffer[bufferPosition++] = (byte)b;
    }
    
    public void write(byte[] b) throws IOException {
        writeBuffered(b, 0, b.length);
    }
    
    public void write(byte[] b, int off, int len) throws IOException {
        writeBuffered(b, off, len);
    }
    
    // called by write to put bytes in buffer
    protected void writeBuffered(byte[] b, int off, int len) 
        throws IOException 
    {
        if( mode == READ ) {
            seek(getFilePointer());
            mode = WRITE;
        } 
        else if( mode == WRITE ) {
            if( (buffer.length-bufferPosition) < len ) {
                flushBuffer();
            }
        }
        
        // After a flush the buffer is empty, so this holds only when len exceeds the whole buffer,
        // and such writes go straight to the file. With a 2048-byte buffer, 5000 bytes go
        // directly, while 100 bytes at position 2000 trigger a flush and are then buffered.
        if( (buffer.length-bufferPosition) < len ) {
            super.write(b, off, len);
        }
        else {
            System.arraycopy(b, off, buffer, bufferPosition, len);
            bufferPosition += len;
        }
    }
}
