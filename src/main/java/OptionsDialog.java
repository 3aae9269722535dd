/*
 * Builds a modal options dialog with three tabs. It loads file-extension associations, a directory
 * association, mount-point mappings and general settings from a shared Properties object into
 * Swing lists and fields, lets the user edit them, and writes them back when Ok is pressed. The
 * constructor reads numbered keys such as "association.extention.N", "mountpoint.N" and
 * "mountpoint.N.M" into list models. actionPerformed handles every button by its action command,
 * and valueChanged copies the selected list entry into the edit fields. On Ok the old numbered
 * keys are cleared, rewritten from the models, and DiskIndexer.saveProperties is called before the
 * dialog is disposed.
 */
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class OptionsDialog extends JDialog
                    implements ActionListener, ListSelectionListener {

    /**
     * These buttons set no action command, so they send their labels "Ok" and "Cancel", which
     * actionPerformed matches on.
     */
    JButton ok = new JButton("Ok");
    JButton cancel = new JButton("Cancel");

    /* Members for the Extention Association Dialog box */
    JPanel dialog1Pane = new JPanel();
    JPanel buttonPane = new JPanel();
    /**
     * Holds ExtAssoc entries in list order; on Ok, entry i is written back as
     * "association.extention.i" and "association.executable.i".
     */
    DefaultListModel appListModel;
    JList appList;
    JScrollPane scrollList;
    /**
     * valueChanged fills this field and extField from the selected association, and Add and Change
     * read both fields back.
     */
    JTextField exeField = new JTextField();
    JTextField extField = new JTextField();
    /**
     * Holds the executable for directories and disks, saved under the key
     * "assocation.directory.executable"; an empty field removes that key on Ok.
     */
    JTextField dirAssocField = new JTextField();
    /**
     * The labels of these three buttons also serve as their action commands "Add", "Change" and
     * "Delete".
     */
    JButton addApp = new JButton("Add");
    JButton changeApp = new JButton("Change");
    JButton delApp = new JButton("Delete");
    JButton browseExe = new JButton("Browse");
    /**
     * This button has the same label as browseExe, so the constructor gives it the command
     * "Browse2" to tell the two apart.
     */
    JButton browse2Exe = new JButton("Browse");
    /**
     * Both Browse buttons share one chooser, so the second one opens in whichever directory the
     * chooser last showed.
     */
    JFileChooser exeChooser = new JFileChooser();

    /* Members for the Mount Points Dialog box */
    JPanel dialog2Pane = new JPanel();
    /**
     * Each element is a MountPoints that owns its own vector of system mount point strings.
     */
    DefaultListModel mountLeftListModel;
    /**
     * Shows a copy of currentLeftSelection.sysMountPoints and is rebuilt on every left selection
     * change; the right-side buttons update both the copy and the vector so their indexes stay
     * aligned.
     */
    DefaultListModel mountRightListModel;
    JList mountLeftList;
    JList mountRightList;
    JScrollPane mountLeftScrollList;
    JScrollPane mountRightScrollList;
    /**
     * The left and right buttons share the labels Add/Change/Delete with the Associations tab, so
     * each gets an explicit "ml…" or "mr…" action command in the constructor.
     */
    JButton mlAdd = new JButton("Add");
    JButton mlChange = new JButton("Change");
    JButton mlDelete = new JButton("Delete");
    JButton mrAdd = new JButton("Add");
    JButton mrChange = new JButton("Change");
    JButton mrDelete = new JButton("Delete");
    JTextField mlField = new JTextField();
    JTextField mrField = new JTextField();

    // Utility Dialog
    JPanel dialog3Pane = new JPanel();
    JTextField tempDirField = new JTextField();
    JTextField bufferField = new JTextField();
    JCheckBox kludgeButton =
        new JCheckBox("Use kludge for IBM JDK's Runtime.exec()");

    JTabbedPane tabbedPane = new JTabbedPane();

    /**
     * Gets the focus back after the dialog is disposed by Ok or Cancel.
     */
    JFrame mainFrame = null;
    /**
     * Edited in place, but only when Ok is pressed; Cancel and closing the window leave it
     * unchanged.
     */
    Properties options = null;

    /**
     * The left-list entry whose vector the right list shows and edits. valueChanged sets it to
     * null when nothing is selected on the left, and then mrAdd does nothing.
     */
    MountPoints currentLeftSelection = null;


    /**
     * page picks the tab shown first and the field focused first. Only 0, 1 and 2 match a tab;
     * tabbedPane.setSelectedIndex throws for any other value.
     */
    public OptionsDialog(final JFrame parent, final Properties options, 
                         final int page) {

        super(parent, "Options", true);
        mainFrame = parent;
        this.options = options;

        /* Create all the GUI elements for the file association dialog */
        /*************************************************************/

        // Create the default list and read the list of associations.
        appListModel = new DefaultListModel();

        int index = 0;
        ExtAssoc ea = new ExtAssoc(options.getProperty(
                     "association.extention." + index),
                                   options.getProperty(
                        "association.executable." + index));

        // Loading stops at the first index where either key is missing. For example, with complete
        // pairs at 0 and 1 and only an extension at 2, two entries are loaded and any pairs after
        // 2 are ignored.
        while ( ea.ext != null && ea.exe != null ) {
            appListModel.addElement(ea);
            ea = new ExtAssoc(options.getProperty("association.extention."
                                                          + ++index),
                              options.getProperty("association.executable."
                                                          + index));
        }


        // Create a list in a scroll.
        appList = new JList(appListModel);
        // The listener is registered before setSelectedIndex(0) below, so that selection fires
        // valueChanged and fills extField and exeField from the first entry.
        appList.getSelectionModel().addListSelectionListener(this);
        scrollList = new JScrollPane(appList);
        scrollList.setPreferredSize(new Dimension(75, 
                    scrollList.getPreferredSize().height));

        if ( ! appListModel.isEmpty() )
            appList.setSelectedIndex(0);

        // Create the three buttons next to the Scrolllist
        JPanel assocButtons = new JPanel(new GridLayout(0, 1, 5, 5));
        assocButtons.add(addApp);
        assocButtons.add(changeApp);
        assocButtons.add(delApp);
        // Capping the GridLayout column at the Change button's preferred size stops the Y-axis
        // BoxLayout from stretching the three equal-sized buttons to the column width.
        assocButtons.setMaximumSize(changeApp.getPreferredSize());
        assocButtons.setAlignmentX(Container.LEFT_ALIGNMENT);
        addApp.addActionListener(this);
        changeApp.addActionListener(this);
        delApp.addActionListener(this);
        addApp.setMnemonic(KeyEvent.VK_A);
        changeApp.setMnemonic(KeyEvent.VK_H);
        delApp.setMnemonic(KeyEvent.VK_D);

        Container twoColumn = new JPanel();
        twoColumn.setLayout(new BoxLayout(twoColumn, BoxLayout.Y_AXIS));

        twoColumn.add(assocButtons);
        twoColumn.add(Box.createRigidArea(new Dimension(0, 10)));

        // Create Labels and TextFields to the right
        JComponent label = new JLabel("Extension:");
        label.setAlignmentX(Container.LEFT_ALIGNMENT);
        twoColumn.add(label);
        twoColumn.add(Box.createRigidArea(new Dimension(0, 5)));

        extField.setAlignmentX(Container.LEFT_ALIGNMENT);
        twoColumn.add(extField);
        twoColumn.add(Box.createRigidArea(new Dimension(0, 10)));

        label = new JLabel("Executable:");
        label.setAlignmentX(Container.LEFT_ALIGNMENT);
        twoColumn.add(label);
        twoColumn.add(Box.createRigidArea(new Dimension(0, 5)));

        exeField.setAlignmentX(Container.LEFT_ALIGNMENT);
        twoColumn.add(exeField);
        twoColumn.add(Box.createRigidArea(new Dimension(0, 5)));

        browseExe.setAlignmentX(Container.LEFT_ALIGNMENT);
        browseExe.setMnemonic(KeyEvent.VK_B);
        browseExe.addActionListener(this);
        twoColumn.add(browseExe);

        JPanel threeColumn = new JPanel();
        threeColumn.setLayout(new BoxLayout(threeColumn, BoxLayout.X_AXIS));
        threeColumn.add(scrollList);
        threeColumn.add(Box.createRigidArea(new Dimension(5, 0)));
        threeColumn.add(twoColumn);


        JComponent dialog1Label =
            new JLabel("Directory and Disk association:");
        dialog1Label.setAlignmentX(Container.LEFT_ALIGNMENT);

        dirAssocField.setAlignmentX(Container.LEFT_ALIGNMENT);

        JPanel dialog1LowerPart = new JPanel();
        dialog1LowerPart.setLayout(
                new BoxLayout(dialog1LowerPart, BoxLayout.Y_AXIS));
        dialog1LowerPart.add(dialog1Label);
        dialog1LowerPart.add(Box.createRigidArea(new Dimension(0, 5)));
        dialog1LowerPart.add(dirAssocField);
        dialog1LowerPart.add(Box.createRigidArea(new Dimension(0, 5)));

        // Gives this button its own command so actionPerformed sends the chosen path to
        // dirAssocField rather than exeField.
        browse2Exe.setActionCommand("Browse2");
        browse2Exe.setAlignmentX(Container.LEFT_ALIGNMENT);
        browse2Exe.setMnemonic(KeyEvent.VK_R);
        browse2Exe.addActionListener(this);
        dialog1LowerPart.add(browse2Exe);

        // This key spelling must match the one used in actionPerformed, or the saved value will
        // not load back.
        String tmpStr = options.getProperty("assocation.directory.executable");
        if ( tmpStr != null )
            dirAssocField.setText(tmpStr);


        // Create the Panel in which all other components are then put into.
        dialog1Pane.setLayout(new BorderLayout(10, 10));
        dialog1Pane.add(threeColumn, BorderLayout.CENTER);
        dialog1Pane.add(dialog1LowerPart, BorderLayout.SOUTH);
        dialog1Pane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        tabbedPane.addTab("Associations", dialog1Pane);

        /* Create all the GUI elements for the mount points dialog */
        /***********************************************************/

        // First create the dialog for the mount points from left to right,
        // starting with the buttons.

        final JPanel mountLeftButtons = new JPanel(new GridLayout(0, 1, 5, 5));
        mountLeftButtons.add(mlAdd);
        mountLeftButtons.add(mlChange);
        mountLeftButtons.add(mlDelete);
        mountLeftButtons.add(mlField);
        mlField.setAlignmentX(Container.LEFT_ALIGNMENT);
        // The width is the Change button's and the height is the panel's own, so the buttons and
        // mlField keep their size while the scroll list takes the spare width.
        mountLeftButtons.setMaximumSize(new Dimension(
                                                    mlChange.getPreferredSize().width,
                                                    mountLeftButtons.getPreferredSize().height));
        mountLeftButtons.setAlignmentX(Container.LEFT_ALIGNMENT);
        mountLeftButtons.setAlignmentY(Container.TOP_ALIGNMENT);
        mlAdd.setMnemonic(KeyEvent.VK_A);
        mlAdd.setActionCommand("mlAdd");
        mlAdd.addActionListener(this);

        mlChange.setMnemonic(KeyEvent.VK_H);
        mlChange.setActionCommand("mlChange");
        mlChange.addActionListener(this);

        mlDelete.setMnemonic(KeyEvent.VK_D);
        mlDelete.setActionCommand("mlDelete");
        mlDelete.addActionListener(this);


        mountLeftListModel = new DefaultListModel();

        index=0;
        // Example: "mountpoint.0"="/a", "mountpoint.0.0"="/dev/x", "mountpoint.0.1"="/dev/y" and
        // no "mountpoint.1" give one MountPoints "/a" holding two system mount points. Each inner
        // loop stops at the first missing sub-index.
        String tmp0 = options.getProperty("mountpoint." + index);
        String tmp1;
        while ( tmp0 != null ) {
            MountPoints mp;
            mountLeftListModel.addElement(mp = new MountPoints(tmp0));
            int index1=0;
            tmp1 = options.getProperty("mountpoint." + index + "." + index1);
            while ( tmp1 != null ) {
                mp.sysMountPoints.addElement(tmp1);
                tmp1 = options.getProperty("mountpoint." + index + "."
                                                     + ++index1);
            }
            tmp0 = options.getProperty("mountpoint." + ++index);
        }

        mountLeftList = new JList(mountLeftListModel);
        mountLeftList.getSelectionModel().addListSelectionListener(this);
        mountLeftScrollList = new JScrollPane(mountLeftList);
        mountLeftScrollList.setPreferredSize(new Dimension(75,
                        mountLeftScrollList.getPreferredSize().height));

        final JPanel mountLeftPane = new JPanel();
        mountLeftPane.setLayout(new BoxLayout(mountLeftPane, BoxLayout.X_AXIS));
        mountLeftPane.add(Box.createRigidArea(new Dimension(5, 0)));
        mountLeftPane.add(mountLeftScrollList);
        mountLeftPane.add(Box.createRigidArea(new Dimension(5, 0)));
        mountLeftPane.add(mountLeftButtons);
        mountLeftPane.add(Box.createRigidArea(new Dimension(5, 0)));
        mountLeftPane.setBorder(BorderFactory.createTitledBorder("Associate ..."));

        // And now make the dialog for the rigth side of the mount point
        // association mappings.

        final JPanel mountRightButtons = new JPanel(new GridLayout(0, 1, 5, 5));
        mountRightButtons.add(mrAdd);
        mountRightButtons.add(mrChange);
        mountRightButtons.add(mrDelete);
        mountRightButtons.add(mrField);
        mrField.setAlignmentX(Container.LEFT_ALIGNMENT);
        mountRightButtons.setMaximumSize(
                            new Dimension(mrChange.getPreferredSize().width,
                            mountRightButtons.getPreferredSize().height));
        mountRightButtons.setAlignmentX(Container.LEFT_ALIGNMENT);
        mountRightButtons.setAlignmentY(Container.TOP_ALIGNMENT);
        mrAdd.setMnemonic(KeyEvent.VK_A);
        mrAdd.setActionCommand("mrAdd");
        mrAdd.addActionListener(this);

        mrChange.setMnemonic(KeyEvent.VK_H);
        mrChange.setActionCommand("mrChange");
        mrChange.addActionListener(this);

        mrDelete.setMnemonic(KeyEvent.VK_D);
        mrDelete.setActionCommand("mrDelete");
        mrDelete.addActionListener(this);


        // Starts empty; valueChanged fills it once a left entry is selected.
        mountRightListModel = new DefaultListModel();
        mountRightList = new JList(mountRightListModel);
        mountRightList.getSelectionModel().addListSelectionListener(this);
        mountRightScrollList = new JScrollPane(mountRightList);
        mountRightScrollList.setPreferredSize(new Dimension(75,
                        mountRightScrollList.getPreferredSize().height));

        final JPanel mountRightPane = new JPanel();
        mountRightPane.setLayout(new BoxLayout(mountRightPane, 
                                                    BoxLayout.X_AXIS));
        mountRightPane.add(Box.createRigidArea(new Dimension(5, 0)));
        mountRightPane.add(mountRightScrollList);
        mountRightPane.add(Box.createRigidArea(new Dimension(5, 0)));
        mountRightPane.add(mountRightButtons);
        mountRightPane.add(Box.createRigidArea(new Dimension(5, 0)));
        mountRightPane.setBorder(BorderFactory.createTitledBorder("System Mount Point"));

        dialog2Pane.setLayout(new BoxLayout(dialog2Pane, BoxLayout.X_AXIS));
        dialog2Pane.add(mountLeftPane);
        dialog2Pane.add(Box.createRigidArea(new Dimension(5, 0)));
        dialog2Pane.add(mountRightPane);

        dialog2Pane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        tabbedPane.addTab("Mount Points", dialog2Pane);

        // The left list is selected only after the right model and list exist, because the
        // resulting valueChanged writes into mountRightListModel.
        if ( ! mountLeftListModel.isEmpty() )
            mountLeftList.setSelectedIndex(0);


        /* Now create all the GUI elements for the Utilities Dialog */
        /***********************************************************/

        label = new JLabel("Temporary Directory:");
        label.setAlignmentX(Container.LEFT_ALIGNMENT);
        tempDirField.setAlignmentX(Container.LEFT_ALIGNMENT);
        String tempDir = options.getProperty("temporaryDirectory");
        tempDirField.setText(tempDir);
        tempDirField.setPreferredSize(new Dimension(200,
                        tempDirField.getPreferredSize().height));

        Container packBox = Box.createHorizontalBox();
        packBox.add(label);
        packBox.add(tempDirField);

        label = new JLabel("Memory Buffer Size (kB):");
        label.setAlignmentX(Container.LEFT_ALIGNMENT);
        bufferField.setAlignmentX(Container.LEFT_ALIGNMENT);
        // tempDir is reused here to hold the buffer size text.
        tempDir = options.getProperty("memoryBufferSize");
        bufferField.setText(tempDir);
        bufferField.setPreferredSize(new Dimension(200,
                        bufferField.getPreferredSize().height));

        Container packBox0 = Box.createHorizontalBox();
        packBox0.add(label);
        packBox0.add(bufferField);

        kludgeButton.setAlignmentX(Container.LEFT_ALIGNMENT);
        kludgeButton.setMnemonic(KeyEvent.VK_K);
        // Boolean.valueOf yields true only for the text "true" in any letter case, so a missing
        // key leaves the box unchecked.
        boolean kludge =
            Boolean.valueOf(options.getProperty("ibmjdkkludge")).booleanValue();
        kludgeButton.setSelected(kludge);
        Container packBox1 = Box.createHorizontalBox();
        packBox1.add(kludgeButton);
        packBox1.add(Box.createGlue());
        
        Container packBox2 = Box.createVerticalBox();
        packBox2.add(packBox);
        packBox2.add(Box.createRigidArea(new Dimension(0, 5)));
        packBox2.add(packBox0);
        packBox2.add(Box.createRigidArea(new Dimension(0, 5)));
        packBox2.add(packBox1);
        dialog3Pane.add(packBox2);
        
        tabbedPane.addTab("General", dialog3Pane);


        // Initialisation done. Now create the Button Ok and Cancel
        // to the buttom of the screen and add action listeners.
        buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
        buttonPane.add(ok);
        buttonPane.add(Box.createRigidArea(new Dimension(5, 0)));
        buttonPane.add(cancel);
        buttonPane.setAlignmentX(Container.LEFT_ALIGNMENT);

        ok.addActionListener(this);
        cancel.addActionListener(this);
        ok.setMnemonic(KeyEvent.VK_O);
        cancel.setMnemonic(KeyEvent.VK_C);

        /* Set the focus of the startup dialog to the dedicated screen */
        addWindowListener (new WindowAdapter() {

            // Makes sure the focus is set on the first activation only, so that returning from the
            // file chooser or another window does not move it again.
            boolean focusSet = false;

            public void windowActivated(final WindowEvent e) {
                if ( ! focusSet ) {
                    // Case 0 focuses the Associations tab, case 1 the Mount Points tab and case 2
                    // the General tab, matching the order of the addTab calls.
                    switch (page) {
                        case 0:
                            extField.requestFocus();
                            break;
                        case 1:
                            mlField.requestFocus();
                            break;
                        case 2:
                            tempDirField.requestFocus();
                            break;
                    }
                    focusSet = true;
                }
            }

            // Closing the window disposes the dialog without saving, just as Cancel does.
            public void windowClosing(final WindowEvent e) {
                dispose();
                parent.requestFocus();
            }
        });


        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout(5, 5));
        contentPane.add(tabbedPane, BorderLayout.CENTER);
        contentPane.add(buttonPane, BorderLayout.SOUTH);
        // pack runs before setLocationRelativeTo so the final size is known when the dialog is
        // centred on the parent.
        pack();
        tabbedPane.setSelectedIndex(page);
        setLocationRelativeTo(parent);
    }

    // implementation of ActionListener
    public void actionPerformed(final ActionEvent e) {

        String command = e.getActionCommand();

        if ( command == "Ok" ) {

            // Clean up first
            int index = 0;
            String ext = options.getProperty("association.extention." + index);
            String exe =
                options.getProperty("association.executable." + index);

            // The cleanup goes on while either key of a pair exists, so a lone leftover key is
            // removed too. Without it, a list that shrank from three entries to two would leave a
            // stale pair at index 2 that is loaded again next time.
            while ( ext != null || exe != null ) {
                options.remove("association.extention." + index);
                options.remove("association.executable." + index);
                ext = options.getProperty("association.extention."
                                                  + ++index);
                exe = options.getProperty("association.executable." + index);
            }

            // Now add the list from the GUI in the properties
            for ( int i=0; i<appListModel.getSize(); i++ ) {
                ExtAssoc e1 = (ExtAssoc) appListModel.elementAt(i);
                options.put("association.extention." + i,
                            e1.ext);
                options.put("association.executable." + i,
                            e1.exe);
            }

            // An empty field removes the property
            try {
                // If the field is empty the key is removed rather than stored as an empty string.
                String tmpStr = dirAssocField.getText();
                if ( ! tmpStr.equals("") )
                    options.put("assocation.directory.executable", tmpStr);
                else
                    options.remove("assocation.directory.executable");
            } catch (final NullPointerException e1) {
                // do not save it
            }

            // Clean up first
            index = 0;
            String tmp0 = options.getProperty("mountpoint." + index);
            // Removes each "mountpoint.N" together with all of its "mountpoint.N.M" sub-keys
            // before the list is rewritten, for the same stale-index reason as the association
            // cleanup.
            while ( tmp0 != null ) {
                String tmp1;
                options.remove("mountpoint." + index);
                int index1=0;
                tmp1 = options.getProperty("mountpoint." + index + "."
                                                     + index1);
                while ( tmp1 != null ) {
                    options.remove("mountpoint." + index + "." + index1);
                    tmp1 = options.getProperty("mountpoint." + index + "."
                                                         + ++index1);
                }
                tmp0 = options.getProperty("mountpoint." + ++index);
            }

            // And add the whole list of mount associations to the
            // propertie list.
            for ( int i=0; i<mountLeftListModel.getSize(); i++ ) {
                MountPoints mp =
                    (MountPoints) mountLeftListModel.elementAt(i);
                // mp.toString() returns the association text, so this stores what the left list
                // displays.
                options.put("mountpoint." + i, mp.toString());
                for ( int j=0; j<mp.sysMountPoints.size(); j++ ) {
                    options.put("mountpoint." + i + "." + j,
                                mp.sysMountPoints.elementAt(j).toString());
                }
            }

            // An empty field removes the property
            String tmpStr = tempDirField.getText();
            if ( tmpStr.equals("") )
                options.remove("temporaryDirectory");
            else
                options.put("temporaryDirectory", tmpStr);

            // Same here
            tmpStr = bufferField.getText();
            if ( tmpStr.equals("") )
                options.remove("memoryBufferSize");
            else
                options.put("memoryBufferSize", tmpStr);

            // Stored as the text "true" or "false", which Boolean.valueOf in the constructor reads
            // back.
            options.put("ibmjdkkludge", String.valueOf(kludgeButton.isSelected()));

            // save it to File
            DiskIndexer.saveProperties();

            // finally dispose the dialog
            dispose();
            // The method returns after Ok, so none of the later branches are tested.
            mainFrame.requestFocus();
            return;

        } else if ( command == "Cancel" ) {

            dispose();
            mainFrame.requestFocus();

        } else if ( command == "Add" ) {

            // Add an item and set the focus to it
            ExtAssoc ea = new ExtAssoc(extField.getText(), exeField.getText());
            // The entry is appended even if either field is empty. Selecting it fires
            // valueChanged, which writes the same texts back into the fields.
            appListModel.addElement(ea);
            appList.setSelectedIndex(appListModel.getSize()-1);
        } else if ( command == "Change" ) {

            // Change the item at the selected index
            int index = appList.getSelectedIndex();
            // Builds a new ExtAssoc and stores it with set so the model tells the list to repaint
            // that row.
            if ( index > -1 && ! appListModel.isEmpty() ) {
                ExtAssoc ea =
                    new ExtAssoc(extField.getText(), exeField.getText());
                appListModel.set(index, ea);
            }
        } else if ( command == "Delete" ) {

            // Delete item at the selected index
            int index = appList.getSelectedIndex();
            // After a delete the previous row is selected (deleting row 2 selects row 1; deleting
            // row 0 selects the new row 0). Only when the list becomes empty are the fields
            // cleared.
            if ( index > -1 && ! appListModel.isEmpty() ) {
                appListModel.remove(index);
                if ( index == 0 && appListModel.isEmpty() ) {
                    extField.setText("");
                    exeField.setText("");
                } else
                    appList.setSelectedIndex(Math.max(0, index - 1));
            }
        } else if ( command == "Browse" ) {

            // "Choose" replaces the text of the chooser's approve button; the field changes only
            // if the user approves.
            int returnVal = exeChooser.showDialog(OptionsDialog.this, "Choose");
            if ( returnVal == JFileChooser.APPROVE_OPTION ) {
                File file = exeChooser.getSelectedFile();
                exeField.setText(file.getPath());
            }

        } else if ( command == "Browse2" ) {

            int returnVal = exeChooser.showDialog(OptionsDialog.this, "Choose");
            if ( returnVal == JFileChooser.APPROVE_OPTION ) {
                File file = exeChooser.getSelectedFile();
                dirAssocField.setText(file.getPath());
            }

        } else if (command == "mlAdd" ) {

            // Add an item and set the focus
            MountPoints mp =new MountPoints(mlField.getText());
            // Starts with an empty system mount vector; selecting it below empties the right list
            // to match.
            mountLeftListModel.addElement(mp);
            mountLeftList.setSelectedIndex(mountLeftListModel.getSize()-1);

        } else if ( command == "mlChange" ) {

            // Change the item at the selected index
            int index = mountLeftList.getSelectedIndex();
            if ( index > -1 && ! mountLeftListModel.isEmpty() ) {
                MountPoints mp =
                    (MountPoints) mountLeftListModel.get(index);
                // Changes the existing object in place, so it keeps its system mount points. set
                // re-stores the same object so the row is repainted with the new text.
                mp.association = mlField.getText();
                mountLeftListModel.set(index, mp);
            }

        } else if ( command == "mlDelete" ) {

            // Delete item at the selected index
            int index = mountLeftList.getSelectedIndex();
            // Removing the last left entry also empties mlField and the right list, since no left
            // entry is left to show.
            if ( index > -1 && ! mountLeftListModel.isEmpty() ) {
                mountLeftListModel.remove(index);
                if ( index == 0 && mountLeftListModel.isEmpty() ) {
                    mlField.setText("");
                    mountRightListModel.clear();
                } else
                    mountLeftList.setSelectedIndex(Math.max(0, index - 1));
            }
        } else if ( command == "mrAdd" ) {

            // Appends to both the owning vector and the displayed model, which keeps the two
            // aligned by index for mrChange and mrDelete.
            if ( currentLeftSelection != null ) {
              currentLeftSelection.sysMountPoints.addElement(mrField.getText());
              mountRightListModel.addElement(mrField.getText());
              mountRightList.setSelectedIndex(mountRightListModel.getSize()-1);
            }

        } else if ( command == "mrChange" ) {

            // Change the item at the selected index
            int index = mountRightList.getSelectedIndex();
            if ( index > -1 && ! mountRightListModel.isEmpty() ) {
                // currentLeftSelection shall be always referencing to
                // the correct object and we shall not need to set it here.
                currentLeftSelection.sysMountPoints.setElementAt(mrField.getText(),index);
                // The same index is written in the vector and the model, which relies on
                // valueChanged having built the model from that same vector.
                mountRightListModel.set(index, mrField.getText());
            }

        } else if ( command == "mrDelete" ) {

            // Delete item at the selected index
            int index = mountRightList.getSelectedIndex();
            if ( index > -1 && ! mountRightListModel.isEmpty() ) {
                // currentLeftSelection shall be always referencing to
                // the correct object and we shall not need to set it here.
                currentLeftSelection.sysMountPoints.removeElementAt(index);
                // The vector element is removed first and then the model row, at the same index in
                // both, so they stay aligned.
                mountRightListModel.remove(index);
                if ( index == 0 && mountRightListModel.isEmpty() ) {
                    mrField.setText("");
                } else
                    mountRightList.setSelectedIndex(Math.max(0, index - 1));
            }

        }

    }

    public void valueChanged(final ListSelectionEvent evt) {

        // Events fired while the selection is still being dragged are skipped; only the final
        // selection is handled.
        if ( evt.getValueIsAdjusting() )
            return;

        DefaultListSelectionModel lsm =
            (DefaultListSelectionModel) evt.getSource();

        // The source is matched by identity against each list's selection model to find which list
        // changed.
        if ( lsm == appList.getSelectionModel() ) {

            // Make sure that there is not an empty list and the selection
            // is at least 0.
            int index = appList.getSelectedIndex();
            if ( index >= 0 && ! appListModel.isEmpty() ) {
                ExtAssoc ea = (ExtAssoc) appListModel.get(index);
                extField.setText(ea.ext);
                exeField.setText(ea.exe);
            }

        } else if ( lsm == mountLeftList.getSelectionModel() ) {

            // Put the right selection mounted devices into the
            // right mount list, when the value from the left
            // list changes; clear it when nothing is selected.
            int index = mountLeftList.getSelectedIndex();
            if ( index >= 0 && ! mountLeftListModel.isEmpty() ) {
                // Besides filling mlField, this rebuilds the right list from the newly selected
                // entry's vector, so right-side edits now go to that entry.
                currentLeftSelection =
                    (MountPoints) mountLeftListModel.get(index);
                mlField.setText(currentLeftSelection.toString());
                mountRightListModel.clear();
                mountRightListModel.ensureCapacity(
                            currentLeftSelection.sysMountPoints.size());
                int i=0;
                for ( ;i<currentLeftSelection.sysMountPoints.size();i++ ) {
                    mountRightListModel.addElement(
                              currentLeftSelection.sysMountPoints.elementAt(i));
                }
                if ( i>0 ) {
                    // Clearing the prototype makes the list size its cells from the actual
                    // entries, and the first system mount point is selected to fill mrField.
                    mountRightList.setPrototypeCellValue(null);
                    mountRightList.setSelectedIndex(0);
                }
            } else {
                // With no left selection the right list is emptied and currentLeftSelection is set
                // to null, which turns mrAdd into a no-op.
                mountRightListModel.clear();
                currentLeftSelection = null;
            }

        } else if ( lsm == mountRightList.getSelectionModel() ) {

            // Make sure that there is not an empty list and the selection
            // is at least 0.
            int index = mountRightList.getSelectedIndex();
            if ( index >= 0 && ! mountRightListModel.isEmpty() ) {
                mrField.setText(mountRightListModel.get(index).toString());
            }

        }

    }


    // internal class for the selection dialog box.
    public class ExtAssoc {
        /**
         * Loaded entries always have both strings set because the loader stops at the first
         * missing key; entries added in the dialog take the field texts as they are.
         */
        String ext = null;
        String exe = null;

        ExtAssoc(final String ext, final String exe) {
            this.ext = ext;
            this.exe = exe;
        }

        public String toString() {
            // The list shows only the extension; the executable appears in exeField when the entry
            // is selected.
            return ext;
        }
    }

    public class MountPoints {
        /**
         * Holds the system mount point strings in display order; index j is saved as
         * "mountpoint.N.j".
         */
        Vector sysMountPoints = new Vector(10);
        String association = null;

        MountPoints(final String association) {
            this.association = association;
        }

        public String toString() {
            // Serves both as the left list's display text and as the value saved under
            // "mountpoint.N".
            return association;
        }
    }
}
