import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class AboutDialog extends JDialog implements ActionListener
{
    /**
     * Used as parent of the validation dialog and given focus again when this dialog closes.
     */
    JFrame mainFrame;
    /**
     * Read and written by ValidateSignature through its owner reference, under registration.name
     * and registration.signature.
     */
    Properties options;

    JButton validSigButton;
    JButton ok;

    /**
     * Created at field initialisation so setRegLabel can fill it both during construction and
     * after a validation.
     */
    JLabel regLabel = new JLabel();
    /**
     * Owned by the main window; this dialog only changes its text after a validation.
     */
    JLabel statusUnregLabel;

    AboutDialog(JFrame parent, Properties o, JLabel unRegLabel)
    {
        super(parent, "About Disk Indexer", true);
        mainFrame = parent;
        options   = o;

        statusUnregLabel = unRegLabel;

        // set up section 1

        JLabel iconLabel = new JLabel(new ImageIcon("DiskIndexer.gif"));
        // An alignmentY of 1 is bottom alignment, so the icon and version text line up on their
        // bottom edges in the horizontal box.
        iconLabel.setAlignmentY(1);

        JLabel versionNumber = new JLabel("1.0");
        versionNumber.setAlignmentY(1);

        JPanel section1 = new JPanel();
        section1.setLayout(new BoxLayout(section1,BoxLayout.X_AXIS));
        section1.add(iconLabel);
        section1.add(Box.createRigidArea(new Dimension(5,0))); // make a little space
        section1.add(versionNumber);
        // A vertical BoxLayout aligns children by alignmentX, so each section and the notice set
        // left alignment to share one left edge.
        section1.setAlignmentX(Component.LEFT_ALIGNMENT);

        // set up section 2

        JPanel section2 = new JPanel();
        section2.add(new JLabel("(C) 1999-2000 "));
        JTextArea authorName = new JTextArea("Alex Sample <author@mail.example>");
        // Non-editable and transparent, the text area looks like a label but its text can still be
        // selected.
        authorName.setEditable(false);
        authorName.setOpaque(false);
        section2.add(authorName);
        section2.setAlignmentX(Component.LEFT_ALIGNMENT);

        // set up section 3

        // set the label text with the value
        // from the registration

        JPanel section3 = new JPanel();
        section3.setLayout(new FlowLayout(FlowLayout.LEFT));
        section3.setAlignmentX(Component.LEFT_ALIGNMENT);

        section3.add(new JLabel("Registered to: "));
        section3.add(regLabel);

        // Filled before pack() so the packed size allows for the registered name's width.
        setRegLabel();

        // set up section 4

        ok = new JButton("Ok");
        ok.addActionListener(this);
        ok.setMnemonic('O');

        validSigButton = new JButton("Validate Signature...");
        validSigButton.addActionListener(this);
        validSigButton.setMnemonic('V');

        JPanel section4 = new JPanel();
        section4.setLayout(new BoxLayout(section4,BoxLayout.X_AXIS));
        section4.add(ok);
        section4.add(Box.createRigidArea(new Dimension(5,0)));
        section4.add(validSigButton);
        section4.setAlignmentX(Component.LEFT_ALIGNMENT);

        // assemble all the above panels now!

        JPanel contents = new JPanel();
        contents.setLayout(new BoxLayout(contents,BoxLayout.Y_AXIS));
        contents.add(section1);
        contents.add(Box.createRigidArea(new Dimension(0,5)));

        JTextArea shareWareMsg = new JTextArea(
              "This program is Shareware. If you like this program,\n" +
              "you should register.  If used for commercial purposes,\n" +
              "please contact author for arrangements. Thank you!");
        shareWareMsg.setAlignmentX(Component.LEFT_ALIGNMENT);
        shareWareMsg.setEditable(false);
        shareWareMsg.setOpaque(false);

        contents.add(shareWareMsg);
        contents.add(Box.createRigidArea(new Dimension(0,5)));
        contents.add(section2);
        contents.add(Box.createRigidArea(new Dimension(0,20)));
        contents.add(section3);
        contents.add(Box.createRigidArea(new Dimension(0,5)));
        contents.add(section4);
        contents.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

        getContentPane().add(contents);
        pack();
        // Centering after pack() uses the final dialog size.
        setLocationRelativeTo(parent);
    }

    public void actionPerformed(ActionEvent e)
    {
        // A JButton's action command defaults to its text, so ac holds the label of the button
        // pressed.
        String ac = e.getActionCommand();
        if (ac == "Ok") {
            dispose();
            mainFrame.requestFocus();
        } else if (ac == "Validate Signature...") {
            ValidateSignature v = new ValidateSignature(this, mainFrame);
            // The dialog is modal, so this call blocks until it is disposed and rc is final when
            // read below.
            v.setVisible(true);
            // rc is true only after Ok in the validation dialog; Cancel leaves all state
            // unchanged.
            if (v.rc) {
                DiskIndexer.loadRegisteredTo(mainFrame);
                setRegLabel();
                // The main window's status text is cleared when a name is registered and reset to
                // "Unregistered" otherwise.
                if (DiskIndexer.registeredTo == null)
                    statusUnregLabel.setText("Unregistered");
                else
                    statusUnregLabel.setText("");
                DiskIndexer.saveProperties();
            }
        }
    }

    private void setRegLabel()
    {
        // A null value means no registration; any non-null value, even an empty one, is shown as
        // the registered name.
        String rt = DiskIndexer.registeredTo;
        if (rt != null) {
            regLabel.setText(rt);
            regLabel.setForeground(Color.blue);
        } else {
            regLabel.setText("Unregistered");
            regLabel.setForeground(Color.red);
        }
    }

    /**
     * Modal editor for the registration name and signature, reporting through rc whether Ok was
     * pressed.
     */
    static class ValidateSignature extends JDialog implements ActionListener
    {
        private final AboutDialog aboutDialog;
        JTextField  nameField;
        JTextArea   sigField;
        JButton     ok;
        JButton     cancel;
        JPanel      buttonPane;
        /**
         * Starts false and is set only in the Ok branch; the caller reads it after setVisible
         * returns.
         */
        boolean     rc;

        ValidateSignature(AboutDialog owner, JFrame parent)
        {
            super(parent, "Signature Validation", true);
            aboutDialog   = owner;
            nameField    = new JTextField();
            sigField    = new JTextArea(2,25);
            ok          = new JButton("Ok");
            cancel      = new JButton("Cancel");
            buttonPane  = new JPanel();
            rc          = false;

            // Missing keys give null and leave the matching field empty.
            String name = owner.options.getProperty("registration.name");
            String sig  = owner.options.getProperty("registration.signature");

            if (name != null) nameField.setText(name);
            nameField.setAlignmentX(Component.LEFT_ALIGNMENT);

            if (sig != null) sigField.setText(sig);
            sigField.setAlignmentX(Component.LEFT_ALIGNMENT);
            // Line wrap keeps a long signature within the 25 columns the area was given.
            sigField.setLineWrap(true);

            buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
            buttonPane.add(ok);
            buttonPane.add(Box.createRigidArea(new Dimension(5,0))); // some space between buttons
            buttonPane.add(cancel);
            buttonPane.setAlignmentX(Component.LEFT_ALIGNMENT);

            ok.addActionListener(this);
            cancel.addActionListener(this);
            ok.setMnemonic('O');
            cancel.setMnemonic('C');

            JPanel contents = new JPanel();
            contents.setLayout(new BoxLayout(contents,BoxLayout.Y_AXIS));
            contents.add(new JLabel("Name"));
            contents.add(Box.createRigidArea(new Dimension(0,5)));
            contents.add(nameField);
            contents.add(Box.createRigidArea(new Dimension(0,10)));
            contents.add(new JLabel("Signature"));
            contents.add(Box.createRigidArea(new Dimension(0,5)));
            contents.add(sigField);
            contents.add(Box.createRigidArea(new Dimension(0,5)));
            contents.add(buttonPane);
            contents.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

            getContentPane().add(contents);
            pack();
            setLocationRelativeTo(parent);
        }

        public void actionPerformed(ActionEvent e)
        {
            if (e.getActionCommand() == "Ok") {
                // Values are trimmed before storing, so " abc " is saved as "abc".
                aboutDialog.options.put("registration.name", nameField.getText().trim());
                aboutDialog.options.put("registration.signature", sigField.getText().trim());
                rc = true;
            }
            // Both buttons close the dialog; Cancel only skips the store and leaves rc false.
            dispose();
        }
    }

}
