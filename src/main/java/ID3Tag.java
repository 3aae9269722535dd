import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * An MP3 ID3v1 tag: the 128-byte record at the end of the file.
 * Layout: "TAG", title 30, artist 30, album 30, year 4, comment 30, genre 1.
 */
public class ID3Tag implements Cloneable {

    String title = "";

    String artist = "";

    String album = "";

    String year = "";

    String comment = "";

    int genre = 255;

    /** Size of the record in bytes. */
    public static final int SIZE = 128;

    /** The ID3v1 genre names by genre number, then "Unknown". */
    static final String[] GENRES = {
        "Blues", "Classic Rock", "Country", "Dance", "Disco", "Funk", "Grunge",
        "Hip-Hop", "Jazz", "Metal", "New Age", "Oldies", "Other", "Pop", "R&B",
        "Rap", "Reggae", "Rock", "Techno", "Industrial", "Alternative", "Ska",
        "Death Metal", "Pranks", "Soundtrack", "Euro-Techno", "Ambient",
        "Trip-Hop", "Vocal", "Jazz+Funk", "Fusion", "Trance", "Classical",
        "Instrumental", "Acid", "House", "Game", "Sound Clip", "Gospel", "Noise",
        "AlternRock", "Bass", "Soul", "Punk", "Space", "Meditative",
        "Instrumental Pop", "Instrumental Rock", "Ethnic", "Gothic", "Darkwave",
        "Techno-Industrial", "Electronic", "Pop-Folk", "Eurodance", "Dream",
        "Southern Rock", "Comedy", "Cult", "Gangsta", "Top 40", "Christian Rap",
        "Pop/Funk", "Jungle", "Native American", "Cabaret", "New Wave",
        "Psychadelic", "Rave", "Showtunes", "Trailer", "Lo-Fi", "Tribal",
        "Acid Punk", "Acid Jazz", "Polka", "Retro", "Musical", "Rock & Roll",
        "Hard Rock", "Unknown"
    };

    public ID3Tag() { }

    /**
     * Reads the 128-byte record that write() wrote.
     */
    public ID3Tag(RandomAccessFile raf) throws IOException {
        byte[] b = new byte[SIZE];
        raf.readFully(b);
        parse(b);
    }

    /** Returns a copy of this tag. */
    public Object clone() {
        try {
            return super.clone();
        }
        catch (CloneNotSupportedException x) {
            return null;
        }
    }

    private static String field(byte[] b, int off, int len) throws IOException {
        int end = off + len;
        while ((end > off) && ((b[end - 1] == 0) || (b[end - 1] == ' '))) {
            end--;
        }
        return new String(b, off, end - off, "ISO-8859-1");
    }

    private void parse(byte[] b) throws IOException {
        title = field(b, 3, 30);
        artist = field(b, 33, 30);
        album = field(b, 63, 30);
        year = field(b, 93, 4);
        comment = field(b, 97, 30);
        genre = b[127] & 0xff;
    }

    private static void put(byte[] b, String s, int off, int len) throws IOException {
        if (s != null) {
            byte[] t = s.getBytes("ISO-8859-1");
            System.arraycopy(t, 0, b, off, Math.min(t.length, len));
        }
    }

    /**
     * Reads the tag from the last 128 bytes of a file.
     *
     * @param path  the file's path.
     * @return false when the file has no ID3v1 tag.
     */
    public boolean read(String path) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(path, "r");
        try {
            if (raf.length() < SIZE) {
                return false;
            }
            byte[] b = new byte[SIZE];
            raf.seek(raf.length() - SIZE);
            raf.readFully(b);
            if ((b[0] != 'T') || (b[1] != 'A') || (b[2] != 'G')) {
                return false;
            }
            parse(b);
            return true;
        }
        finally {
            raf.close();
        }
    }

    /**
     * Writes the tag as exactly 128 bytes in ID3v1 layout.
     */
    public void write(RandomAccessFile raf) throws IOException {
        byte[] b = new byte[SIZE];
        put(b, "TAG", 0, 3);
        put(b, title, 3, 30);
        put(b, artist, 33, 30);
        put(b, album, 63, 30);
        put(b, year, 93, 4);
        put(b, comment, 97, 30);
        b[127] = (byte) genre;
        raf.write(b);
    }
}
