import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.MediaTracker;
import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.event.HyperlinkEvent;

import org.junit.Test;

/** Jobs 11, 12 and 13: Options, Help, About and registration. */
public class OptionsHelpAboutTest extends IndexerTestCase {

    private static void press(OptionsDialog d, String command) {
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
        assertEquals(64, indexer.bufferManager.bufferMaxSize);

        // the next dialog offers them again; Cancel keeps them as they are
        d = new OptionsDialog(indexer, DiskIndexer.options, 1);
        assertEquals(2, d.appListModel.getSize());
        assertEquals("/mnt/cdrom", d.mountRightListModel.get(0));
        d.tempDirField.setText("");
        press(d, "Cancel");
        assertEquals("/tmp/di", DiskIndexer.options.getProperty("temporaryDirectory"));
    }

    @Test
    public void helpShowsThePageAndFollowsItsLinks() throws Exception {
        HelpDialog d = new HelpDialog(indexer);
        String text = "";
        for (int i = 0; i < 100 && !text.contains("Right-click"); i++) {
            Thread.sleep(50);
            text = d.editorPane.getDocument().getText(0, d.editorPane.getDocument().getLength());
        }
        assertTrue(text.contains("Mount Points..."));

        URL link = new URL(d.editorPane.getPage(), "#options");
        d.hyperlinkUpdate(new HyperlinkEvent(d.editorPane, HyperlinkEvent.EventType.ACTIVATED, link));
        assertTrue(d.location.getText().endsWith("DiskIndexer.html#options"));
        assertEquals("options", d.editorPane.getPage().getRef());
    }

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
        assertEquals(MediaTracker.COMPLETE, picture.getImageLoadStatus());

        AboutDialog.ValidateSignature v = new AboutDialog.ValidateSignature(d, indexer);
        v.nameField.setText(" Some Body ");
        v.sigField.setText("MC0CFQCH\nbase64==");
        v.actionPerformed(new ActionEvent(v.ok, 0, "Ok"));
        assertTrue(v.rc);
        assertEquals("Some Body", DiskIndexer.options.getProperty("registration.name"));
    }
}
