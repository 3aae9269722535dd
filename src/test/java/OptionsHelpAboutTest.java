/*
 * Drives the Options, Help and About dialogs of the main window without showing them, pressing
 * their buttons through actionPerformed with the command strings they handle. The options test
 * seeds two file associations, edits the dialog and then reads the saved properties file to see
 * which keys were written, including the numbering after a delete. The help test builds its dialog
 * on the event thread and waits on a latch for the page to load before following a link within it.
 * The about test checks the unregistered state and the registration form.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.MediaTracker;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import org.junit.Test;

/** Jobs 11, 12 and 13: Options, Help, About and registration. */
public class OptionsHelpAboutTest extends IndexerTestCase {

    private static void press(OptionsDialog d, String command) {
        // The event's source is the dialog itself; only the command string chooses the action.
        d.actionPerformed(new ActionEvent(d, 0, command));
    }

    @Test
    public void optionsAreSavedAndTheBufferSizeApplied() throws Exception {
        DiskIndexer.options.put("association.extention.0", "*.old");
        DiskIndexer.options.put("association.executable.0", "oldviewer");
        DiskIndexer.options.put("association.extention.1", "*.gone");
        DiskIndexer.options.put("association.executable.1", "goneviewer");

        OptionsDialog d = new OptionsDialog(indexer, DiskIndexer.options, 0);
        assertEquals("*.old", d.extField.getText());
        // Deleting the entry at index 1 removes *.gone and leaves *.old, so the association added
        // next is saved as number 1 and nothing remains at number 2.
        d.appList.setSelectedIndex(1);
        press(d, "Delete");
        d.extField.setText("*.txt");
        d.exeField.setText("/usr/bin/editor");
        press(d, "Add");
        d.dirAssocField.setText("/usr/bin/files");
        d.mlField.setText("d:\\");
        press(d, "mlAdd");
        d.mrField.setText("/mnt/cdrom");
        press(d, "mrAdd");
        d.tempDirField.setText("/tmp/di");
        d.bufferField.setText("64");
        d.kludgeButton.setSelected(true);
        press(d, "Ok");
        // what Options > ... does when the dialog closes
        indexer.bufferManager.setBufferMaxSize(Integer.parseInt(DiskIndexer.options.getProperty("memoryBufferSize")) * 1024);

        Properties saved = savedOptions();
        assertEquals("*.old", saved.getProperty("association.extention.0"));
        assertEquals("*.txt", saved.getProperty("association.extention.1"));
        assertEquals("/usr/bin/editor", saved.getProperty("association.executable.1"));
        assertNull(saved.getProperty("association.extention.2"));
        assertEquals("/usr/bin/files", saved.getProperty("assocation.directory.executable"));
        assertEquals("d:\\", saved.getProperty("mountpoint.0"));
        assertEquals("/mnt/cdrom", saved.getProperty("mountpoint.0.0"));
        assertEquals("/tmp/di", saved.getProperty("temporaryDirectory"));
        assertEquals("true", saved.getProperty("ibmjdkkludge"));
        // The dialog asked for 64; 64 * 1024 = 65536 is passed to setBufferMaxSize, and
        // bufferMaxSize is expected to read 64.
        assertEquals(64, indexer.bufferManager.bufferMaxSize);

        // the next dialog offers them again; Cancel keeps them as they are
        d = new OptionsDialog(indexer, DiskIndexer.options, 1);
        // Two associations remain, *.old and *.txt, and the new dialog lists both.
        assertEquals(2, d.appListModel.getSize());
        assertEquals("/mnt/cdrom", d.mountRightListModel.get(0));
        d.tempDirField.setText("");
        // Cancel must discard the emptied temporary-directory field, so the value saved by Ok
        // stays.
        press(d, "Cancel");
        assertEquals("/tmp/di", DiskIndexer.options.getProperty("temporaryDirectory"));
    }

    @Test
    public void helpShowsThePageAndFollowsItsLinks() throws Exception {
        final HelpDialog[] d = new HelpDialog[1];
        // The latch opens on the first change of the pane's page property, which is when its page
        // has been set.
        final CountDownLatch loaded = new CountDownLatch(1);
        // made on the event thread, as Help > Help does, where the pane also says when its page is loaded
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                d[0] = new HelpDialog(indexer);
                d[0].editorPane.addPropertyChangeListener("page", new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent e) {
                        loaded.countDown();
                    }
                });
            }
        });
        // The wait is bounded so that a page which never loads fails the test instead of hanging
        // it.
        assertTrue(loaded.await(10, TimeUnit.SECONDS));

        // One-element arrays let the anonymous Runnables hand values back, since they may only use
        // final locals.
        final String[] text = new String[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    text[0] = d[0].editorPane.getDocument().getText(0, d[0].editorPane.getDocument().getLength());
                    // The link is resolved against the current page, so it names the same document
                    // with the options anchor.
                    URL link = new URL(d[0].editorPane.getPage(), "#options");
                    d[0].hyperlinkUpdate(new HyperlinkEvent(d[0].editorPane, HyperlinkEvent.EventType.ACTIVATED, link));
                } catch (Exception e) {
                    // Checked exceptions are wrapped so they come out of invokeAndWait and fail
                    // the test.
                    throw new RuntimeException(e);
                }
            }
        });
        assertTrue(text[0].contains("Mount Points..."));
        // The location field shows the followed link's address, anchor included.
        assertTrue(d[0].location.getText().endsWith("DiskIndexer.html#options"));
        assertEquals("options", d[0].editorPane.getPage().getRef());
    }

    /**
     * Searches depth-first for the first label carrying an icon; a child container that holds one
     * is searched twice, once to test and once to return it.
     */
    private static JLabel iconLabel(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof JLabel && ((JLabel) child).getIcon() != null) {
                return (JLabel) child;
            }
            if (child instanceof Container && iconLabel((Container) child) != null) {
                return iconLabel((Container) child);
            }
        }
        return null;
    }

    @Test
    public void aboutShowsTheVersionPictureAndThatItIsUnregistered() throws Exception {
        assertNull(DiskIndexer.loadRegisteredTo(indexer));
        AboutDialog d = new AboutDialog(indexer, DiskIndexer.options, indexer.fileManagerPanel.unregLabel);
        assertEquals("Unregistered", d.regLabel.getText());
        ImageIcon picture = (ImageIcon) iconLabel(d.getContentPane()).getIcon();
        // COMPLETE shows the picture's image data actually loaded, not only that an icon object
        // exists.
        assertEquals(MediaTracker.COMPLETE, picture.getImageLoadStatus());

        AboutDialog.ValidateSignature v = new AboutDialog.ValidateSignature(d, indexer);
        // The spaces around the name are dropped before it is saved, as the last assertion shows.
        v.nameField.setText(" Some Body ");
        v.sigField.setText("MC0CFQCH\nbase64==");
        v.actionPerformed(new ActionEvent(v.ok, 0, "Ok"));
        assertTrue(v.rc);
        assertEquals("Some Body", DiskIndexer.options.getProperty("registration.name"));
    }
}
