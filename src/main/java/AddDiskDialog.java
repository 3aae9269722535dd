/*
 * Adds a directory tree to the database as a new disk volume node under a chosen tree node, using
 * a modal dialog for the root path, a description and three scan options. Pressing Ok or calling
 * showAutomaticDialog runs addNewDisk, which writes the volume node and starts a worker thread on
 * run. That thread walks the directory with addFiles, which recurses into subdirectories and hands
 * zip archives to addZipFile. The worker and the event thread share addDiskThread: every scan loop
 * continues only while that field still equals the worker's own thread, so Cancel stops the scan
 * by clearing it. GUI changes made from the worker go through SwingUtilities.invokeLater.
 */
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class AddDiskDialog extends JDialog implements ActionListener, Runnable {
    JLabel       message = new JLabel("Root directory of drive:");
    JTextField   rootDir, desc;
    JButton      ok = new JButton("Ok"), 
                 cancel = new JButton("Cancel");
    JPanel       buttonPane = new JPanel();
    JFrame       mainFrame;
    JCheckBox    doZipButton;
    JCheckBox    doID3TagButton;
    JCheckBox    doGIFJPGButton;
    JLabel       status = new JLabel("");
    /**
     * Zip, ID3 tag and GIF/JPG flags, in that index order; filled from the check boxes just before
     * a scan starts and passed to each node copy.
     */
    boolean[]    scanOptions = new boolean[3];
    HDatabase    database;
    DynamicTreeNode parent;
    Properties     options;
    /**
     * Set by the worker only after a complete scan; the static show methods return the volume node
     * only when it is true.
     */
    boolean        success = false;
    /**
     * Holds the running worker thread, or null when idle. Clearing it is the stop signal the scan
     * loops poll, and run treats a null value at the end as cancelled or failed.
     */
    volatile Thread addDiskThread = null;
    /**
     * The volume node written by addNewDisk; if the scan does not complete, run removes it again
     * so no partial volume is left.
     */
    HDataNode      addDiskToNode = null;
    File           addDirectory = null;
    /**
     * One Runnable is reused for every status update, so queued updates that run late all show the
     * most recent path rather than one path each.
     */
    UpdateStatus   updateStatus = new UpdateStatus();
    
    class UpdateStatus implements Runnable {
        /**
         * Volatile because the worker writes it and the event thread reads it.
         */
        volatile String path = null;
        
        public void run() {
            status.setText("Adding " + path);
        }
    }
    
    public AddDiskDialog(JFrame mainFrame, 
                         DynamicTreeNode parent, 
                         HDatabase database, 
                         Properties options) 
    {
        // Modal, so setVisible(true) in the show methods blocks until dispose is called.
        super(mainFrame, true);
        setTitle("Adding a New Disk Volume to \"" + parent + "\"");
        this.mainFrame = mainFrame;
        this.database = database;
        this.parent = parent;
        this.options = options;
        
        // Starting values come from the saved options; a missing key gives null, which leaves the
        // field empty.
        rootDir = new JTextField(options.getProperty("disk.add"));
        desc = new JTextField(options.getProperty("disk.desc"));
	message.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Makes the field five pixels taller than its default; the maximum size set next lets
        // BoxLayout stretch it horizontally while keeping that height.
        rootDir.setPreferredSize(new Dimension(
              rootDir.getPreferredSize().width, 
              rootDir.getPreferredSize().height+5));
        rootDir.setMaximumSize(new Dimension(Short.MAX_VALUE, 
                               rootDir.getPreferredSize().height));
	rootDir.setAlignmentX(Component.LEFT_ALIGNMENT);
        desc.setPreferredSize(new Dimension(
              desc.getPreferredSize().width, 
              desc.getPreferredSize().height+5));
        desc.setMaximumSize(new Dimension(Short.MAX_VALUE, 
                               desc.getPreferredSize().height));
	desc.setAlignmentX(Component.LEFT_ALIGNMENT);
        
        doZipButton = new JCheckBox("Scan Zip Files");
        doZipButton.setMnemonic(KeyEvent.VK_Z);
        // Boolean.valueOf yields true only for the text "true" in any case, so a missing option
        // leaves the box unchecked.
        doZipButton.setSelected(
            (Boolean.valueOf(options.getProperty("disk.dozip"))).
                        booleanValue() );
        doID3TagButton = new JCheckBox("Scan ID3 Tags");
        doID3TagButton.setMnemonic(KeyEvent.VK_3);
        doID3TagButton.setSelected(
            (Boolean.valueOf(options.getProperty("disk.doid3tag"))).
                        booleanValue() );
        doGIFJPGButton = new JCheckBox("Scan GIF and JPG Images");
        doGIFJPGButton.setMnemonic(KeyEvent.VK_I);
        doGIFJPGButton.setSelected(
            (Boolean.valueOf(options.getProperty("disk.dogifjpg"))).
                        booleanValue() );
        
        buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
        buttonPane.add(ok);
        buttonPane.add(Box.createRigidArea(new Dimension(5,0)));
        buttonPane.add(cancel);
        buttonPane.setAlignmentX(Component.LEFT_ALIGNMENT);
        ok.addActionListener(this);
        cancel.addActionListener(this);
        ok.setMnemonic(KeyEvent.VK_O);
        cancel.setMnemonic(KeyEvent.VK_C);
        
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.add(message);
        p.add(Box.createRigidArea(new Dimension(0,5)));
        p.add(rootDir);
        p.add(Box.createRigidArea(new Dimension(0,5)));
        p.add(desc);
        p.add(Box.createRigidArea(new Dimension(0,5)));
        p.add(doZipButton);
        p.add(doID3TagButton);
        p.add(doGIFJPGButton);
        p.add(Box.createRigidArea(new Dimension(0,5)));
        p.add(buttonPane);
        p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        
        
        this.addWindowListener(
            //==== BEGIN Anonymous WindowAdapter
            new WindowAdapter() { 
                // Makes the root directory field take focus only on the first activation, not each
                // time the dialog is reactivated.
                boolean focusSet = false;
                public void windowActivated(WindowEvent e) {
                    if( !focusSet ) {
                        rootDir.requestFocus();
                    }
                    focusSet = true;
                }
                public void windowClosing(WindowEvent e) {
                    dispose();
                    AddDiskDialog.this.mainFrame.requestFocus();
                }
            }
            //==== END Anonymous WindowAdapter
        );
        
        getContentPane().add(p, BorderLayout.CENTER);
        getContentPane().add(status, BorderLayout.SOUTH);
        
        pack();
        setLocationRelativeTo(mainFrame);
    }
    
    public void actionPerformed(ActionEvent e) {
        String action = e.getActionCommand();
        
        // Ok copies the check boxes into scanOptions and disables itself so a second scan can't be
        // started, while Cancel stays enabled to stop the worker.
        if( action == "Ok" ) {
            scanOptions[0] = doZipButton.isSelected();
            scanOptions[1] = doID3TagButton.isSelected();
            scanOptions[2] = doGIFJPGButton.isSelected();
            
            ok.setEnabled(false);
            cancel.setEnabled(true);
            addNewDisk();
        }
        else if( action == "Cancel" ) {
            // With no scan running Cancel just closes the dialog. During a scan it clears
            // addDiskThread, which makes the loops in addFiles and addZipFile stop at their next
            // check and makes run remove the partial volume and re-enable Ok, leaving the dialog
            // open.
            if( addDiskThread == null ) {
                dispose();
                mainFrame.requestFocus();
            }
            else {
                addDiskThread = null;
            }
        }
    }
    
    /**
     * Writes one node per entry of directory under parent in two passes: first every subdirectory,
     * each followed at once by a recursive call so its contents go under its node, then every
     * non-directory. Both passes check thisThread against addDiskThread per entry, so a cancel
     * ends the walk at every recursion depth. IOExceptions propagate to run, which treats them as
     * a failed scan.
     */
    public void addFiles(HDataNode parent, 
                         boolean[] scanOptions,
                         File directory,
                         Thread thisThread)
        throws IOException
    {
        HDataNode node = null;
        ZipFile zipFile = null;
        File aFile = null;
        String[] list = directory.list();
        // The directory's own node was already written by the caller; here it just gets no
        // children.
        if( list == null ) { // unreadable directory
            return;
        }

        // do the directories first
        for(int i = 0; i < list.length && thisThread == addDiskThread; i++) {
            aFile = new File(directory, list[i]);
            node = new HDataNode();
            if( aFile.isDirectory() ) {
                // update GUI
                updateStat(aFile.getPath()); 
                
                // copy directory info
                node.copyFrom(aFile, scanOptions);
                database.write(parent, node); // add node to tree
                addFiles(node, scanOptions, aFile, thisThread);
            }
            
            aFile = null;
            node = null;
        }
            
        // get files only
        updateStat(directory.getPath());
        // Records whether the previous file was scanned as a zip, because that left the zip's path
        // in the status line; the next ordinary file puts the directory path back.
        boolean useParentNode = false;
        for(int i = 0; i < list.length && thisThread == addDiskThread; i++) {
            aFile = new File(directory, list[i]);
            node = new HDataNode();
            if( !aFile.isDirectory() ) {
                // check for zip file
                if( scanOptions[0] ) {
                    try {
                        // With the option on, each file is tried as a zip, and a ZipException from
                        // the constructor is how non-zip files are recognised. Other IOExceptions
                        // from opening are not caught here and end the scan.
                        zipFile = new ZipFile(aFile);
                    
                        // update GUI
                        updateStat(aFile.getPath()); 
                        
                        // copy zip file info
                        node.copyFrom(aFile, scanOptions);
                        // Typed as a zip node; addZipFile writes the archive's entries as its
                        // children.
                        node.type = HDataNode.z; // zip file
                        database.write(parent, node); // add node to tree
                        // add subdirs and files of zip file to tree too
                        addZipFile(node, zipFile, thisThread);
                        useParentNode = true;
                    } catch( ZipException ze ) {
                        // not a zipfile, scan like a normal file;
                        // restore the directory status after a zip file
                        if( useParentNode ) {
                            updateStat(directory.getPath());
                        }
                        node.copyFrom(aFile, scanOptions);
                        database.write(parent, node);
                        useParentNode = false;
                    } finally {
                        // Closes the archive whether or not its entries were written, and resets
                        // zipFile so the next file starts from null.
                        if( zipFile != null ) {
                            zipFile.close();
                            zipFile = null;
                        }
                    }
                }
                else {
                    // just add regular file to tree
                    node.copyFrom(aFile, scanOptions);
                    database.write(parent, node); // add node to tree
                }
            }
            
            aFile = null;
            node = null;
        }
        
        list = null;
    }
    
    /**
     * Returns false without starting anything if a scan is already running or the root text is not
     * an existing directory, re-enabling Ok in the latter case. Otherwise writes a volume node
     * with length 0 and the current time under the tree node's HDataNode, records it and the
     * directory for run, and starts the worker. It returns true even when that write throws, after
     * showing an error and closing the dialog.
     */
    protected boolean addNewDisk() {
        HDataNode node;
        
        // already adding a disk dir?
        if( addDiskThread != null ) {
            return false;
        }
        
        // is dir an actual directory?
        File dir = new File(rootDir.getText());
        if( !dir.isDirectory() ) {
            JOptionPane.showMessageDialog(mainFrame, 
                                          "Error " + rootDir.getText() + 
                                          " is not a valid directory",
                                          "Error",
                                          JOptionPane.ERROR_MESSAGE);
            ok.setEnabled(true);
            return false;
        }
        
        // let's do it
        try {
            node = new HDataNode(); 
            node.fileName =  rootDir.getText();
            node.desc = desc.getText();
            node.type = HDataNode.v; // disk volume
            node.length = 0;
            node.dateModified = System.currentTimeMillis();
            node.scanOptions = scanOptions;
            // The volume is written before the thread starts so addFiles has a parent node to
            // write under.
            database.write((HDataNode)parent.getUserObject(), node);
            addDiskToNode = node;
            addDirectory = dir;
            // Assigning the field before start means the worker's first loop check finds its own
            // thread there.
            addDiskThread = new Thread(this, "Adding");
            addDiskThread.start();
        } catch( IOException ioe ) {
            JOptionPane.showMessageDialog(this,
                    "Error trying to add new disk volume: Could not write to database.",
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
            dispose();
            mainFrame.requestFocus();
        }
        
        return true;
    }
    
    
    /**
     * Mirrors a zip archive's layout under zipNode in two passes over the entries, first directory
     * entries and then file entries. Intermediate directories that appear only inside entry paths
     * are created on demand after a findNode lookup, so each path component gets one node.
     * Consecutive entries in the same directory keep parentNode and skip the path walk.
     */
    public void addZipFile(HDataNode zipNode, 
                           ZipFile zipFile, 
                           Thread thisThread) 
        throws IOException
    {
        ZipEntry       zipEntry;
        HDataNode      newNode, parentNode, foundNode, dirNode;
        Enumeration    entries = zipFile.entries();
        String[]       path;
        String         dir, previousDir;
        int            x;
        
        // first write out all directories
        dir = null;
        previousDir = null;
        parentNode = zipNode;
        while( entries.hasMoreElements() && thisThread == addDiskThread ) {
            zipEntry = (ZipEntry)entries.nextElement();
            newNode = new HDataNode();
            
            if( !zipEntry.isDirectory() ) {
                continue;
            }
            
            // build list of dir and subdirs this entry belongs to
            dir = zipEntry.getName();
            // Directory names end with '/', so the search starts before that final slash. For
            // "a/b/" (length 4) it starts at index 2, finds '/' at 1 and the parent is "a"; for
            // "a/" it finds none and the entry goes directly under the zip node.
            int p = dir.lastIndexOf('/', dir.length()-2);
            if( p == -1 ) {
                dir = null;
                parentNode = zipNode;
            }
            else {
                dir = dir.substring(0, p);
            }
            
            // if this dir or subdirs don't match prev && not null, 
            // write out dir and subdir
            if( dir != null && !dir.equals(previousDir) ) {
                path = splitPath(dir);
            
                // Walks from the zip node down the components, reusing a node that findNode
                // returns or writing a new directory node, so parentNode ends at the entry's
                // parent. For "a/b" splitPath gives ["a","b"], so the entry goes under b, which is
                // under a.
                for(x = 0, parentNode = zipNode;  
                    x < path.length;  
                    x++)
                {
                    // has this node been written already?
                    foundNode = 
                        database.findNode(parentNode, path[x]);
                    if( foundNode == null ) {
                        // create new node, write to db
                        dirNode = new HDataNode();
                        dirNode.fileName = path[x];
                        dirNode.type = HDataNode.d; // directory
                        dirNode.length = 0;
                        dirNode.dateModified = System.currentTimeMillis();
                        database.write(parentNode, dirNode);
                        parentNode = dirNode;
                        dirNode = null;
                    } else {
                        parentNode = foundNode;
                    }
                }
            } // if( dir != previousDir )
            
            newNode.copyFrom(zipEntry);
        
            // if zip is trying to add same file again, just update date
            // and length
            foundNode = database.findNode(parentNode, newNode.fileName);
            if( foundNode != null ) {
                HDataNode oldNode = (HDataNode)foundNode.clone();
                foundNode.length = newNode.length;
                foundNode.dateModified = newNode.dateModified;
                database.update(oldNode, foundNode);
            }
            else {
                database.write(parentNode, newNode);
            }
            
            // Remembered so the next entry with the same parent skips the path walk and keeps
            // parentNode.
            previousDir = dir;
            newNode = null;
        } // while( entries has more
        
        //==================================================================
        // write out all files now
        //==================================================================
        
        entries = zipFile.entries();
        // The second pass restarts the enumeration and the remembered directory, since parentNode
        // left by the first pass may point anywhere in the archive.
        dir = null;
        previousDir = null;
        parentNode = zipNode;
        while( entries.hasMoreElements() && thisThread == addDiskThread ) {
            zipEntry = (ZipEntry)entries.nextElement();
            newNode = new HDataNode();
            
            if( zipEntry.isDirectory() ) {
                continue;
            }
            
            // build list of dir and subdirs this entry belongs to
            dir = zipEntry.getName();
            // File names have no trailing slash, so the last '/' separates the directory:
            // "a/b/c.txt" gives p = 3 and dir "a/b".
            int p = dir.lastIndexOf('/');
            if( p == -1 ) {
                dir = null;
                parentNode = zipNode;
            }
            else {
                dir = dir.substring(0, p);
            }
            
            // if this dir or subdirs don't match prev && not null, 
            // write out dir and subdir
            if( dir != null && !dir.equals(previousDir) ) {
                path = splitPath(dir);
            
                for(x = 0, parentNode = zipNode;  
                    x < path.length;  
                    x++)
                {
                    // has this node been written already?
                    foundNode = 
                        database.findNode(parentNode, path[x]);
                    if( foundNode == null ) {
                        // create new node, write to db
                        dirNode = new HDataNode();
                        dirNode.fileName = path[x];
                        dirNode.type = HDataNode.d; // directory
                        dirNode.length = 0;
                        dirNode.dateModified = System.currentTimeMillis();
                        database.write(parentNode, dirNode);
                        parentNode = dirNode;
                        dirNode = null;
                    } else {
                        parentNode = foundNode;
                    }
                }
            } // if( dir != previousDir )
            
            previousDir = dir;
            
            newNode.copyFrom(zipEntry);
            // Files are written without a findNode check, unlike directory entries in the first
            // pass.
            database.write(parentNode, newNode);
        } // while( entries has more
    }
    
    /**
     * Body of the worker thread started by addNewDisk. After scanning it judges success by whether
     * addDiskThread is still set: if so, the options are saved and the dialog closed; if Cancel or
     * an IOException cleared it, the volume node is removed and Ok re-enabled. GUI work is queued
     * with invokeLater because this runs off the event thread.
     */
    public void run() {
        try {
            Thread thisThread = Thread.currentThread();
            updateStat(addDirectory.getPath());
            addFiles(addDiskToNode, scanOptions, addDirectory, thisThread);
        } catch( IOException ioe ) {
            addDiskThread = null; // remove the partial volume below
            // The error dialog is queued before the cleanup branch queues its status reset, so it
            // shows first.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    status.setText("");
                    ok.setEnabled(true);
                    JOptionPane.showMessageDialog(mainFrame,
                            "Error: Could not add the complete Disk Volume. Database corrupted?",
                            "Error",
                            JOptionPane.ERROR_MESSAGE);
                    dispose();
                    mainFrame.requestFocus();
                }
            });
        }
        
        if( addDiskThread != null ) {
            success = true;
            addDiskThread = null;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    status.setText("");
                    ok.setEnabled(true);
                    // Only a completed scan stores the entered values as defaults for the next
                    // dialog.
                    options.put("disk.add", rootDir.getText());
                    options.put("disk.desc", desc.getText());
                    options.put("disk.dozip", String.valueOf(doZipButton.isSelected()));
                    options.put("disk.doid3tag", String.valueOf(doID3TagButton.isSelected()));
                    options.put("disk.dogifjpg", String.valueOf(doGIFJPGButton.isSelected()));
                    dispose();
                    DiskIndexer.saveProperties();
                    mainFrame.requestFocus();
                }
            });
        }
        else {
            try {
                if( addDiskToNode != null ) {
                    database.remove(addDiskToNode);
                }
                addDiskToNode = null;
            } catch( IOException ioe ) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        JOptionPane.showMessageDialog(mainFrame,
                                "Database corrupted. Could not Delete all nodes added.",
                                "Error",
                                JOptionPane.ERROR_MESSAGE);
                    }
                });
            }
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    status.setText("");
                    ok.setEnabled(true);
                }
            });
        }
    }
    
    /**
     * Runs a scan without user input: fills the fields and scan options from the arguments, starts
     * the worker, then shows the modal dialog, which blocks until it is disposed by run on success
     * or error or by Cancel. A null scanOptions leaves all three options false. An empty
     * Properties is used, so the fields start blank before being set. Returns the volume node only
     * on success, otherwise null.
     */
    public static HDataNode showAutomaticDialog( JFrame mainFrame, 
                                       DynamicTreeNode parent, 
                                       HDatabase database, 
                                       String rootDir, 
                                       String description,
                                       boolean[] scanOptions )

    {
        AddDiskDialog    d = new AddDiskDialog(mainFrame, parent, database, new Properties());
        
        d.rootDir.setText(rootDir);
        d.desc.setText(description);
        
        if( scanOptions != null ) {
            d.doZipButton.setSelected(scanOptions[0]);
            d.doID3TagButton.setSelected(scanOptions[1]);
            d.doGIFJPGButton.setSelected(scanOptions[2]);
            d.scanOptions[0] = scanOptions[0];
            d.scanOptions[1] = scanOptions[1];
            d.scanOptions[2] = scanOptions[2];
        }
        
        d.ok.setEnabled(false);
        d.cancel.setEnabled(true);
        d.addNewDisk();
        d.setVisible(true);
        return d.success ? d.addDiskToNode : null;
    }
    
    /**
     * Shows the dialog for user input and blocks until it closes; returns the new volume node only
     * if a scan completed, otherwise null.
     */
    public static HDataNode showDialog( JFrame mainFrame, 
                              DynamicTreeNode parent, 
                              HDatabase database, 
                              Properties options )
    {
        AddDiskDialog    d = new AddDiskDialog(mainFrame, parent, database, options);

        d.setVisible(true);
        return d.success ? d.addDiskToNode : null;
    }
    
    /**
     * Splits on every '/' and keeps empty pieces: "a/b" gives ["a","b"], "a//b" gives
     * ["a","","b"], and a string without '/' gives a one-element array holding the whole string.
     */
    public static String[] splitPath(String path) {
        Vector   v = new Vector(10);
        
        int index = path.indexOf('/');
        int lastindex = -1;
        
        while( index != -1 ) { 
            v.addElement(path.substring(lastindex+1, index));
            lastindex = index;
            index = path.indexOf('/', index+1);
        }
        
        v.addElement(path.substring(lastindex+1));
        
        String[]   a = new String[v.size()];
        v.copyInto(a);
        return a;
    }
    
    /**
     * Called from the worker; sets the shared path, then queues the single UpdateStatus instance
     * on the event thread.
     */
    private void updateStat(String path) {
        updateStatus.path = path;
        SwingUtilities.invokeLater(updateStatus);    
    }
}
