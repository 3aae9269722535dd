/*
 * Checks the file-name pattern matcher two ways: through its command-line entry point, whose
 * printed lines are captured and compared, and through a helper that builds one matcher per
 * pattern and tests single names against DOS-style rules for star, question mark and dot, without
 * regard to case.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;

/** Job 15: the FilenameMatch command, and the pattern rules that Search and Open rest on. */
public class FilenameMatchTest {

    @Test
    public void commandListsTheMatchingFilesOfTheCurrentFolder() {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.out is swapped for a buffer so the names printed by main can be read; the finally
        // block restores it even if main throws.
        System.setOut(new PrintStream(out, true));
        try {
            FilenameMatch.main(new String[] { "diskindexer.*" });
        } finally {
            System.setOut(old);
        }
        // Trimming drops the final line break, and sorting makes the check independent of the
        // order in which main prints the names.
        String[] lines = out.toString().trim().split("\n");
        Arrays.sort(lines);
        assertEquals("[DiskIndexer.gif, DiskIndexer.html]", Arrays.toString(lines));
    }

    private static boolean match(String pattern, String name) {
        return new FilenameMatch(pattern).match(name);
    }

    @Test
    public void starQuestionMarkAndDotFollowDosRulesWithoutCase() {
        assertTrue(match("*.txt", "a.txt"));
        assertTrue(match("*.txt", "README.TXT"));
        assertFalse(match("*.txt", "a.txt.bak"));
        assertFalse(match("*.txt", "atxt"));
        assertTrue(match("s*.mp3", "song.mp3"));
        // Text after a star must reach the end of the name: abcd ends in d, not c, so it fails.
        assertFalse(match("a*c", "abcd"));
        assertTrue(match("?.dat", "c.dat"));
        assertFalse(match("?.dat", "cc.dat"));
        assertFalse(match("ab?", "ab"));
        assertTrue(match("*", "noext"));
        assertTrue(match("*.*", "noext"));
        assertFalse(match("*.", "a.b"));
    }
}
