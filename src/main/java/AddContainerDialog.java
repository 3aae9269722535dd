/*
 * Asks, in a modal dialog, for the description of a new container to be added under a given tree
 * node. showDialog builds the dialog, blocks while it is shown and then returns the typed text.
 * That text is set only by Ok, so Cancel or closing the window yields null. The field starts with
 * the "container.add" option and receives focus the first time the window is activated.
 */
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class AddContainerDialog extends JDialog
                         implements ActionListener
{
    JLabel message      = new JLabel("Enter container description:");
    JTextField descField;
    JButton ok          = new JButton("Ok");
    JButton cancel      = new JButton("Cancel");
    JPanel buttonPane   = new JPanel();
    JFrame mainFrame;

    /**
     * Stays null unless Ok is pressed; Ok on an empty field gives an empty string.
     */
    String newContainerDesc = null;

    public AddContainerDialog(
        JFrame     parent,
        DynamicTreeNode nodeToAppend,
        Properties options)
    {
        super(parent, true);

        // The node is appended through its toString, so the title shows the node's text in quotes.
        setTitle(new StringBuffer ("Adding a New Container to \"")
                        .append(nodeToAppend).append("\"").toString());

        mainFrame = parent;
        // When "container.add" is absent, getProperty returns null and the field starts empty.
        descField = new JTextField(options.getProperty("container.add"));

        message.setAlignmentX(Component.LEFT_ALIGNMENT);
        // prevent the TextField from getting too large...
        descField.setMaximumSize(
            new Dimension(Short.MAX_VALUE,
                          descField.getPreferredSize().height +5));
        descField.setAlignmentX(Component.LEFT_ALIGNMENT);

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
        contents.add(message);
        contents.add(Box.createRigidArea(new Dimension(0,5)));
        contents.add(descField);
        contents.add(Box.createRigidArea(new Dimension(0,5)));
        contents.add(buttonPane);
        contents.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        addWindowListener(new WindowAdapter() {
            // Focus is requested only on the first activation, so returning to the window later
            // does not move the caret back.
            boolean focusSet = false;
            public void windowActivated(WindowEvent e) {
                if (!focusSet) descField.requestFocus();
                focusSet = true;
            }
            // Closing the window behaves like Cancel: newContainerDesc stays null.
            public void windowClosing(WindowEvent e) {
                dispose();
                mainFrame.requestFocus();
            }
        });

        getContentPane().add(contents);
        pack();
        setLocationRelativeTo(parent);
    }

    public void actionPerformed(ActionEvent e)
    {
        String ac = e.getActionCommand();
        if (ac == "Ok") {
            // The raw text is kept without trimming, so surrounding spaces reach the caller.
            newContainerDesc = descField.getText();
            dispose();
            mainFrame.requestFocus();
        } else if (ac == "Cancel") {
            dispose();
            mainFrame.requestFocus();
        }
    }

    public static String showDialog(JFrame parent,
                DynamicTreeNode nodeToAppend, Properties options)
    {
        AddContainerDialog dlg =
            new AddContainerDialog(parent, nodeToAppend, options);
        // The dialog is modal, so this returns only after dispose and the result is final.
        dlg.setVisible(true);
        return dlg.newContainerDesc;
    }


}
