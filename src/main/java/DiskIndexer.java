/*
 * Runs the main window of a catalogue of indexed disks, holding its entries in an index file. The
 * constructor loads options from a properties file in the user's home directory and opens the
 * index through BufferedRandomAccessFile, HBufferManager and HDatabase. It then builds the menus
 * and a shared popup and sends every menu command to actionPerformed by its action-command string.
 * The table and tree listeners fill nodesForAction and treeNodesForAction just before the popup
 * shows. PickUp commands fill the picked-up vectors, which dropMoveToTreeNode empties, and
 * setDragMenuState enables Drop and Cancel Drag while anything is held. executeAssoc maps an
 * indexed entry to a real file through configured mount points, extracts it from a ZIP if needed,
 * and launches the program associated with it.
 */
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public 
class DiskIndexer extends JFrame implements ActionListener, PropertiesChangeListener
{
    /**
     * Holds the directory tree, the file table and their models. It is built only after the
     * database opens, because its constructor receives that database.
     */
    FileManagerPanel fileManagerPanel ;

    JMenuBar      menuBar ;

    JMenu         fileMenu ;
    JMenu         dirMenu ;
    JMenu         driveMenu ;
    JMenu         containerMenu ;
    JMenu         optionsMenu ;
    JMenu         helpMenu ;

    /**
     * File-menu items get no explicit action command, so actionPerformed matches them by their
     * label text, e.g. "Open" or "Search...".
     */
    MyJMenuItem   openItem ;
    MyJMenuItem   proItem ;
    MyJMenuItem   deleteItem ;
    MyJMenuItem   exitItem ;
    MyJMenuItem   pickUpItem ;
    MyJMenuItem   dropItem ;
    /**
     * All five Cancel Drag items, this one included, keep the default command "Cancel Drag", so
     * one branch of actionPerformed serves them all.
     */
    MyJMenuItem   cancelDragItem ;
    MyJMenuItem   searchItem ;

    /**
     * Directory-menu items carry commands ending in "2", so the same labels reach handlers that
     * work on the tree selection instead of the table selection.
     */
    MyJMenuItem   open2Item ;
    MyJMenuItem   pro2Item ;
    MyJMenuItem   delete2Item ;
    MyJMenuItem   search2Item ;
    MyJMenuItem   pickUp2Item ;
    MyJMenuItem   cancelDrag2Item ;
    MyJMenuItem   drop2Item ;

    /**
     * Disk-menu items use commands ending in "3"; their handlers act on the node of type
     * HDataNode.v that fileManagerPanel.getFirstOfType returns.
     */
    MyJMenuItem   open3Item ;
    MyJMenuItem   pro3Item ;
    MyJMenuItem   delete3Item ;
    MyJMenuItem   search3Item ;
    MyJMenuItem   pickUp3Item ;
    MyJMenuItem   cancelDrag3Item ;
    MyJMenuItem   drop3Item ;
    MyJMenuItem   addItem ;
    MyJMenuItem   reScanItem ;

    /**
     * Container-menu items use commands ending in "4"; their handlers act on the node of type
     * HDataNode.c that getFirstOfType returns.
     */
    MyJMenuItem   pro4Item ;
    MyJMenuItem   delete4Item ;
    MyJMenuItem   search4Item ;
    MyJMenuItem   pickUp4Item ;
    MyJMenuItem   cancelDrag4Item ;
    MyJMenuItem   drop4Item ;
    MyJMenuItem   add2Item ;

    /**
     * The Options items each open OptionsDialog, with a third argument of 0, 1 or 2.
     */
    MyJMenuItem   assocItem ;
    MyJMenuItem   mountItem ;
    MyJMenuItem   generalItem ;

    MyJMenuItem   docItem ;
    MyJMenuItem   aboutItem ;

    /**
     * One popup serves both the table and the tree. Its commands act on nodesForAction and
     * treeNodesForAction, which the listeners set when the popup opens, not on whatever is
     * selected later.
     */
    JPopupMenu    popMenu ;

    MyJMenuItem   openPop ;
    MyJMenuItem   proPop ;
    MyJMenuItem   deletePop ;
    MyJMenuItem   pickUpPop ;
    MyJMenuItem   cancelDragPop ;
    MyJMenuItem   dropPop ;
    MyJMenuItem   searchPop ;
    MyJMenuItem   addDiskPop ;
    MyJMenuItem   addContainerPop ;
    MyJMenuItem   reScanPop ;

    /**
     * Entries held by a PickUp and waiting for a Drop. Entries that have a tree node go into
     * pickedUpTreeNodes; table rows without one go into pickedUpTableNodes. A drop or Cancel Drag
     * empties both.
     */
    Vector        pickedUpTreeNodes = new Vector(10) ;
    Vector        pickedUpTableNodes = new Vector(10) ;

    /**
     * Targets of the open popup. nodesForAction holds table entries of type HDataNode.f and
     * treeNodesForAction holds tree nodes. Both are cleared and refilled by popthis on each popup
     * trigger.
     */
    Vector        nodesForAction = new Vector(10) ;
    Vector        treeNodesForAction = new Vector(10) ;

    /**
     * Path of the table the picked-up table rows came from. While it is set, pickUpTableNodes
     * refuses rows from any other table. A drop or Cancel Drag resets it to null.
     */
    TreePath      pathToPickedUpTableNodes = null ;

    /**
     * Opened read-write on DATABASE_FILE in the constructor and closed in finalize.
     */
    RandomAccessFile dataFile ;

    /**
     * bufferManager caches pages of dataFile and database reads and writes through it. The buffer
     * size is reset after each options dialog, and Exit flushes the pages before quitting.
     */
    HBufferManager bufferManager ;
    HDatabase      database ;

    public static final String sep = System.getProperty("file.separator");

    /**
     * Not final, so main can replace it with a command-line argument before the constructor opens
     * the file.
     */
    public static
    String DATABASE_FILE = "diskindexer.index" ;
    public static
    final String PROPERTIES_FILE ;
    static // The properties file lives in the user's home directory.
    {
        String  dir = System.getProperty("user.home");

        // Adds a separator only when the home directory lacks a trailing one. For example
        // "/home/u" gives "/home/u/.diskindexer", while "C:\" gives "C:\.diskindexer".
        PROPERTIES_FILE = dir + ((dir.endsWith(sep) || dir.endsWith("/"))?"":sep) + ".diskindexer" ;
    }
    /**
     * Static so the static helpers executeAssoc, execKludge, loadRegisteredTo and saveProperties
     * can read it. It stays null until the first constructor runs.
     */
    public static
    Properties    options ;
    public static
    final         String  VERSION = "1.0" ;
    /**
     * Set only by loadRegisteredTo: the verified registration name, or null.
     */
    public static
    String        registeredTo = null ;

    /**
     * Default constructor.
     */
    public
    DiskIndexer()
    {
        // Uses "Disk Indexer" as the window title.
        this("Disk Indexer");
    }

    /**
     * Constructor to set the Frame title.
     */
    public
    DiskIndexer(String title)
    {
        super(title);

        // These defaults sit under the loaded options, so getProperty falls back to them for any
        // key the file lacks. diskindexer.width, diskindexer.height and diskindexer.divider.x have
        // no default, so main leaves pack's size and the divider alone until values have been
        // saved.
        Properties  defaults = new Properties();
        defaults.put("disk.add", "d:\\");
        defaults.put("disk.desc", "New Drive");
        defaults.put("disk.dozip", "false");
        defaults.put("disk.doid3tag", "false");
        defaults.put("disk.dogifjpg", "false");
        defaults.put("container.add", "New Container");
        defaults.put("search.pattern", "*");
        defaults.put("search.realTimeStatus", "true");
        defaults.put("diskindexer.x", "10");
        defaults.put("diskindexer.y", "10");
        defaults.put("search.x", "20");
        defaults.put("search.y", "20");
        defaults.put("temporaryDirectory", ".");
        defaults.put("memoryBufferSize", "1024");
        options = new Properties(defaults);

        // A missing or unreadable properties file, as on a first run, is only reported on the
        // console; the defaults carry on.
        try
        {
            FileInputStream fin = new FileInputStream(PROPERTIES_FILE);
            options.load(fin); 
            fin.close();
            fin = null;
        }
        catch(IOException e)
        {
            System.out.println("Could not load: "+PROPERTIES_FILE);
            System.out.println(e.getMessage());
        }

        try
        {
            // memoryBufferSize counts kilobytes: the default "1024" becomes 1024*1024 = 1,048,576
            // bytes for HBufferManager.
            dataFile = new BufferedRandomAccessFile(DATABASE_FILE, "rw");
            bufferManager = new HBufferManager(dataFile, Integer.parseInt(options.getProperty("memoryBufferSize"))*1024);
            database = new HDatabase(bufferManager);
        }
        catch(IOException e)
        {
            System.out.println(e.getMessage());
            // Failing to open the index ends the program with status 1, since the panel and every
            // command need the database.
            JOptionPane.showMessageDialog(this, "Could not open the index file \""+DATABASE_FILE+"\".\n"+e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }

        // Each listener gets this frame, so it can fill the action vectors and show popMenu.
        fileManagerPanel = new FileManagerPanel(this, database);

        fileManagerPanel.addTableMouseListener(new TableMouseListener(this));
        fileManagerPanel.addTreeMouseListener(new TreeMouseListener(this));
        fileManagerPanel.addTableKeyListener(new TableKeyListener(this));

        // Must come after options are loaded, because the registration name and signature are read
        // from options.
        loadRegisteredTo(this);

        // The panel's unregLabel reads "Unregistered" unless loadRegisteredTo verified a name.
        if ( registeredTo == null )
            fileManagerPanel.unregLabel.setText("Unregistered");
        else 
            fileManagerPanel.unregLabel.setText("");

	openItem      = new MyJMenuItem("Open", 'o');
	openItem.addActionListener(this);
        proItem       = new MyJMenuItem("Properties", 'p'); 
	proItem.addActionListener(this);
        deleteItem    = new MyJMenuItem("Delete", 'e'); 
	deleteItem.addActionListener(this);
        exitItem      = new MyJMenuItem("Exit", 'x'); 
        exitItem.addActionListener(this);
        pickUpItem    = new MyJMenuItem("PickUp", 'i'); 
        pickUpItem.addActionListener(this);
        cancelDragItem= new MyJMenuItem("Cancel Drag", 'c'); 
        cancelDragItem.addActionListener(this);
        dropItem      = new MyJMenuItem("Drop", 'd'); 
        dropItem.addActionListener(this);
        searchItem    = new MyJMenuItem("Search...", 's'); 
        searchItem.addActionListener(this);

	fileMenu = new JMenu("File");
        fileMenu.setMnemonic('f');
	fileMenu.add(openItem);
	fileMenu.add(proItem);
	fileMenu.add(new JSeparator());
	fileMenu.add(deleteItem);
        fileMenu.add(pickUpItem);
        fileMenu.add(cancelDragItem);
        fileMenu.add(dropItem);
        fileMenu.add(new JSeparator());
        fileMenu.add(searchItem);
        fileMenu.add(new JSeparator());
        fileMenu.add(exitItem);

	// The Directory-menu Cancel Drag item below gets no command of its own, unlike its neighbours.
	open2Item      = new MyJMenuItem("Open", 'o'); 
	open2Item.addActionListener(this);
        open2Item.setActionCommand("Open2");
        pro2Item       = new MyJMenuItem("Properties", 'p'); 
	pro2Item.addActionListener(this);
        pro2Item.setActionCommand("Properties2");
        delete2Item    = new MyJMenuItem("Delete", 'e'); 
	delete2Item.addActionListener(this);
        delete2Item.setActionCommand("Delete2");
        pickUp2Item    = new MyJMenuItem("PickUp", 'i'); 
        pickUp2Item.addActionListener(this);
        pickUp2Item.setActionCommand("PickUp2");
        cancelDrag2Item= new MyJMenuItem("Cancel Drag", 'c'); 
        cancelDrag2Item.addActionListener(this);
        drop2Item      = new MyJMenuItem("Drop", 'd'); 
        drop2Item.addActionListener(this);
        drop2Item.setActionCommand("Drop2");
        search2Item    = new MyJMenuItem("Search...", 's'); 
        search2Item.addActionListener(this);
        search2Item.setActionCommand("Search2...");

	dirMenu = new JMenu("Directory");
        dirMenu.setMnemonic('i');
	dirMenu.add(open2Item);
	dirMenu.add(pro2Item);
	dirMenu.add(new JSeparator());
	dirMenu.add(delete2Item);
        dirMenu.add(pickUp2Item);
        dirMenu.add(cancelDrag2Item);
        dirMenu.add(drop2Item);
        dirMenu.add(new JSeparator());
        dirMenu.add(search2Item);

	// Disk-menu items; addItem and reScanItem keep their label commands "Add..." and "Rescan".
	open3Item      = new MyJMenuItem("Open", 'o'); 
	open3Item.addActionListener(this);
        open3Item.setActionCommand("Open3");
        pro3Item       = new MyJMenuItem("Properties", 'p'); 
	pro3Item.addActionListener(this);
        pro3Item.setActionCommand("Properties3");
        delete3Item    = new MyJMenuItem("Delete", 'e'); 
	delete3Item.addActionListener(this);
        delete3Item.setActionCommand("Delete3");
        pickUp3Item    = new MyJMenuItem("PickUp", 'i'); 
        pickUp3Item.addActionListener(this);
        pickUp3Item.setActionCommand("PickUp3");
        cancelDrag3Item= new MyJMenuItem("Cancel Drag", 'c'); 
        cancelDrag3Item.addActionListener(this);
        drop3Item      = new MyJMenuItem("Drop", 'd'); 
        drop3Item.addActionListener(this);
        drop3Item.setActionCommand("Drop3");
        search3Item    = new MyJMenuItem("Search...", 's'); 
        search3Item.addActionListener(this);
        search3Item.setActionCommand("Search3...");
        addItem        = new MyJMenuItem("Add...", 'a'); 
        addItem.addActionListener(this);
        reScanItem        = new MyJMenuItem("Rescan", 'r'); 
        reScanItem.addActionListener(this);

	driveMenu = new JMenu("Disk");
        driveMenu.setMnemonic('d');
	driveMenu.add(open3Item);
	driveMenu.add(pro3Item);
	driveMenu.add(new JSeparator());
	driveMenu.add(delete3Item);
        driveMenu.add(pickUp3Item);
        driveMenu.add(cancelDrag3Item);
        driveMenu.add(drop3Item);
        driveMenu.add(new JSeparator());
        driveMenu.add(search3Item);
        driveMenu.add(new JSeparator());
        driveMenu.add(addItem);
        driveMenu.add(reScanItem);

        // The Container menu has no Open item; Add... here uses the command "Add2...", which
        // creates a container, not a disk.
        pro4Item       = new MyJMenuItem("Properties", 'p'); 
	pro4Item.addActionListener(this);
        pro4Item.setActionCommand("Properties4");
        delete4Item    = new MyJMenuItem("Delete", 'e'); 
	delete4Item.addActionListener(this);
        delete4Item.setActionCommand("Delete4");
        pickUp4Item    = new MyJMenuItem("PickUp", 'i'); 
        pickUp4Item.addActionListener(this);
        pickUp4Item.setActionCommand("PickUp4");
        cancelDrag4Item= new MyJMenuItem("Cancel Drag", 'c'); 
        cancelDrag4Item.addActionListener(this);
        drop4Item      = new MyJMenuItem("Drop", 'd'); 
        drop4Item.addActionListener(this);
        drop4Item.setActionCommand("Drop4");
        search4Item    = new MyJMenuItem("Search...", 's'); 
        search4Item.addActionListener(this);
        search4Item.setActionCommand("Search4...");
        add2Item        = new MyJMenuItem("Add...", 'a'); 
        add2Item.addActionListener(this);
        add2Item.setActionCommand("Add2...");

	containerMenu = new JMenu("Container");
        containerMenu.setMnemonic('c');
	containerMenu.add(pro4Item);
	containerMenu.add(new JSeparator());
	containerMenu.add(delete4Item);
        containerMenu.add(pickUp4Item);
        containerMenu.add(cancelDrag4Item);
        containerMenu.add(drop4Item);
        containerMenu.add(new JSeparator());
        containerMenu.add(search4Item);
        containerMenu.add(new JSeparator());
        containerMenu.add(add2Item);

        assocItem   = new MyJMenuItem("Associations...", 'a'); 
        assocItem.addActionListener(this); 
        mountItem      = new MyJMenuItem("Mount Points...", 'm'); 
        mountItem.addActionListener(this);
        generalItem = new MyJMenuItem("General...", 'g'); 
        generalItem.addActionListener(this);

	optionsMenu = new JMenu("Options");
        optionsMenu.setMnemonic('o');
	optionsMenu.add(assocItem);
	optionsMenu.add(mountItem);
	optionsMenu.add(generalItem);
	
        docItem    = new MyJMenuItem("Help", 'h'); 
	docItem.addActionListener(this);
        aboutItem = new MyJMenuItem("About", 'a'); 
	aboutItem.addActionListener(this);

	helpMenu = new JMenu("Help");
        helpMenu.setMnemonic('h');
        helpMenu.add(docItem);
        helpMenu.add(aboutItem);

	// Menu order on the bar: File, Directory, Disk, Container, Options, Help.
	menuBar = new JMenuBar();
	menuBar.add(fileMenu);
	menuBar.add(dirMenu);
	menuBar.add(driveMenu);
	menuBar.add(containerMenu);
	menuBar.add(optionsMenu);
	menuBar.add(helpMenu);
        setJMenuBar(menuBar);

        setContentPane(fileManagerPanel);

	// Popup items get commands ending in "Pop". The one exception is cancelDragPop, which shares
	// "Cancel Drag".
	popMenu = new JPopupMenu();
        openPop = new MyJMenuItem("Open", 'o'); 
	openPop.addActionListener(this);
        openPop.setActionCommand("OpenPop");
        proPop = new MyJMenuItem("Properties", 'p'); 
	proPop.addActionListener(this);
        proPop.setActionCommand("PropertiesPop");
        deletePop = new MyJMenuItem("Delete", 'e'); 
	deletePop.addActionListener(this);
        deletePop.setActionCommand("DeletePop");
        // Labelled "Pickup", with command "PickupPop"; the matching branch in actionPerformed uses
        // this exact spelling.
        pickUpPop = new MyJMenuItem("Pickup", 'i');
	pickUpPop.addActionListener(this);
        pickUpPop.setActionCommand("PickupPop");
        cancelDragPop = new MyJMenuItem("Cancel Drag", 'c'); 
	cancelDragPop.addActionListener(this);
        dropPop = new MyJMenuItem("Drop", 'd'); 
	dropPop.addActionListener(this);
        dropPop.setActionCommand("DropPop");
        searchPop = new MyJMenuItem("Search...", 's'); 
	searchPop.addActionListener(this);
        searchPop.setActionCommand("SearchPop");
        // Add Disk and Add Container are enabled by the listeners only when every targeted entry
        // has type HDataNode.c.
        addDiskPop = new MyJMenuItem("Add Disk", 'k');
	addDiskPop.addActionListener(this);
        addDiskPop.setActionCommand("AddDiskPop");
        addContainerPop = new MyJMenuItem("Add Container", 'c');
	addContainerPop.addActionListener(this);
        addContainerPop.setActionCommand("AddContainerPop");
        reScanPop = new MyJMenuItem("Rescan", 'r');
	reScanPop.addActionListener(this);
        reScanPop.setActionCommand("RescanPop");

        popMenu.add(openPop);
        popMenu.add(proPop);
        popMenu.addSeparator();
        popMenu.add(deletePop);
        popMenu.add(pickUpPop);
        popMenu.add(cancelDragPop);
        popMenu.add(dropPop);
        popMenu.addSeparator();
        popMenu.add(searchPop);
        popMenu.addSeparator();
        popMenu.add(addDiskPop);
        popMenu.add(addContainerPop);
        popMenu.add(reScanPop);

        // Nothing is picked up at start, so every Drop and Cancel Drag item starts disabled.
        setDragMenuState(false);
    }

    /**
     * Dispatches on the action command. The plain commands act on the table selection, "2" on the
     * tree selection, "3" on the node getFirstOfType finds for HDataNode.v, "4" on the one it
     * finds for HDataNode.c, and "Pop" on the targets recorded when the popup opened.
     */
    public
    void actionPerformed(ActionEvent e)
    {
        String  cmd ;

        cmd = e.getActionCommand();

        if ( cmd == "Open" ) 
        {
            int[]                   rows ;

            // Each selected row index is turned into its HDataNode through tableModel. All rows
            // share the table's own tree path as their parent path.
            rows = fileManagerPanel.listTable.getSelectedRows();
            for (int i = 0 ; i != rows.length ; i++ ) 
            {
                HDataNode  fnode = fileManagerPanel.tableModel.getNode(rows[i]);

                // The ".." row leads to the parent and is not itself an entry, so it is skipped.
                if ( fnode.toString() != ".." ) 
                {
                    executeAssoc(fnode, fileManagerPanel.tableModel.getPathToTable(), this);
                }
                fnode = null ;
            }

            rows = null ;
        }
        else if ( cmd == "Properties" ) {
            int[]                   rows ;

            rows = fileManagerPanel.listTable.getSelectedRows();
            for (int i = 0 ; i != rows.length ; i++ ) 
            {
                HDataNode  fnode = fileManagerPanel.tableModel.getNode(rows[i]);

                if ( fnode.toString() != ".." ) {
                    DynamicTreeNode  treeNode = fileManagerPanel.tableModel.getAssocTreeNode(rows[i]);
                    // Opens one properties dialog per selected row, passing this frame as the
                    // final argument; nodeChanged is this class's PropertiesChangeListener method.
                    PropertiesDialog.showDialog(this, fnode, fileManagerPanel.tableModel.getPathToTable(), database, fileManagerPanel, this);

                    fnode = null ;
                }
                fnode = null ;
            }

            rows = null ;
        }
        else if ( cmd == "Delete" ) {
            int[]                   rows ;
            HDataNode               nodes[] ;

            rows = fileManagerPanel.listTable.getSelectedRows();
            nodes = fileManagerPanel.tableModel.getNodes(rows);
            // Nothing is removed unless the confirmation dialog returns true.
            if (DeleteConfirmDialog.showDialog(this, nodes))
                deleteTableNodes(nodes);

            rows = null ;
            nodes = null ;
        }
        else if ( cmd == "PickUp" ) {
            int[]                   rows ;
            HDataNode               n, nodes[] ;
            int                     j ;

            rows = fileManagerPanel.listTable.getSelectedRows();
            // Selected rows come in ascending order, so a selected ".." can only be row 0. In that
            // case the array is one shorter, and the loop's ".." skip fills it exactly. For
            // example rows {0,3,4} with row 0 as ".." give an array of 2, and j ends at 2.
            if ( rows.length > 0 && rows[0] == 0 && fileManagerPanel.tableModel.getNode(0).toString() == ".." )
                nodes = new HDataNode[rows.length - 1];
            else 
                nodes = new HDataNode[rows.length];
            j = 0 ;
            for (int i = 0 ; i != rows.length ; i++ ) 
            {
                n = fileManagerPanel.tableModel.getNode(rows[i]);
                if ( n.toString() != ".." )
                    nodes[j++] = n ;
                n = null ;
            }
            pickUpTableNodes(nodes);

            n = null ;
            rows = null ;
            nodes = null ;
        }
        else if ( cmd == "Drop" ) {
            int                     row ;
            DefaultMutableTreeNode  node ;

            // Only the first selected row is the drop target, and it must have a tree node. A
            // plain file row has none and gets the error dialog.
            row = fileManagerPanel.listTable.getSelectedRow();
            if ( row != -1 ) 
            {
                node = fileManagerPanel.tableModel.getAssocTreeNode(row);
                if ( node != null )
                    dropMoveToTreeNode((DynamicTreeNode)node);
                else 
                    JOptionPane.showMessageDialog(this, "You can only drop to Containers, Folders and Disk Volumes.", "Error", JOptionPane.ERROR_MESSAGE); 
                node = null ;
            }
        }
        else if ( cmd == "Search..." ) {
            SearchDialog            d ;
            int                     row ;
            DefaultMutableTreeNode  node ;

            row = fileManagerPanel.listTable.getSelectedRow();
            if ( row != -1 ) 
            {
                node = fileManagerPanel.tableModel.getAssocTreeNode(row);
                if ( node != null ) {
                    // The search starts at the tree path of the selected row's tree node.
                    d = new SearchDialog(this, new TreePath(fileManagerPanel.treeModel.getPathToRoot(node)), database, options, fileManagerPanel);
                    d.setVisible(true);
                    d = null ;
                }
                else 
                    JOptionPane.showMessageDialog(this, "You can only search in Containers, Folders and Disk Volumes.", "Error", JOptionPane.ERROR_MESSAGE); 
                node = null ;
            }
        }
        else if ( cmd == "Open2" ) {
            TreePath[]                paths ;
            DefaultMutableTreeNode    node ;
            HDataNode                 n ;

            // getSelectionPaths returns null when nothing is selected in the tree, so the handler
            // stops there.
            paths = fileManagerPanel.dirTree.getSelectionPaths();
            if ( paths == null )
                return ;
            for (int i = 0 ; i != paths.length ; i++ )
            {
                node = (DynamicTreeNode)paths[i].getLastPathComponent();
                n = (HDataNode)(node.getUserObject());
                // Passes the parent path because executeAssoc builds the file path from the path's
                // components and then appends the node's own name.
                executeAssoc(n, paths[i].getParentPath(), this);
                n = null ;
                node = null ;
            }

            paths = null ;
        }
        else if ( cmd == "Properties2" ) {
            TreePath[]                paths ;
            HDataNode                 n ;
            DefaultMutableTreeNode    node ;

            paths = fileManagerPanel.dirTree.getSelectionPaths();
            if ( paths == null )
                return ;
            for (int i = 0 ; i != paths.length ; i++ )
            {
                node = (DefaultMutableTreeNode)paths[i].getLastPathComponent();
                n = (HDataNode)(node.getUserObject());
                PropertiesDialog.showDialog(this, n, paths[i].getParentPath(), database, fileManagerPanel, this);
                n = null ;
                node = null ;
            }
            paths = null ;
        }
        else if ( cmd == "Delete2" ) {
            TreePath[]                paths ;
            DynamicTreeNode           d[] ;
            Vector                    v ;
            boolean                   needToAdd ;

            // Keeps only the top-most selected paths. paths[j].isDescendant(paths[i]) is true when
            // i lies under j. With /A and /A/B selected, /A/B is dropped, so /A's subtree is not
            // deleted twice.
            paths = fileManagerPanel.dirTree.getSelectionPaths();
            if ( paths == null )
                return ;
            v = new Vector(paths.length);
            for (int i = 0 ; i != paths.length ; i++ )
            {
                needToAdd = true ;
                for (int j = 0 ; j != paths.length && needToAdd != false ; j++ )
                {
                    if ( i != j && paths[j].isDescendant(paths[i]))
                        needToAdd = false ;
                }
                if ( needToAdd != false )
                    v.addElement(paths[i].getLastPathComponent());
            }

            d = new DynamicTreeNode[v.size()];
            v.copyInto(d);
            if (DeleteConfirmDialog.showDialog(this, d))
                deleteTreeNodes(d);

            paths = null ;
            v = null ;
            d = null ;
        }
        else if ( cmd == "PickUp2" ) {
            TreePath[]                paths ;
            DynamicTreeNode           d[] ;
            boolean                   needToAdd ;
            Vector                    v ;

            // Uses the same top-most filter as Delete2, so picking up a folder and its child holds
            // only the folder.
            paths = fileManagerPanel.dirTree.getSelectionPaths();
            if ( paths == null )
                return ;
            v = new Vector(paths.length);
            for (int i = 0 ; i != paths.length ; i++ )
            {
                needToAdd = true ;
                for (int j = 0 ; j != paths.length && needToAdd != false ; j++ )
                {
                    if ( i != j && paths[j].isDescendant(paths[i]))
                    {
                        needToAdd = false ;
                    }
                }
                if ( needToAdd != false )
                    v.addElement(paths[i].getLastPathComponent());
            }

            d = new DynamicTreeNode[v.size()];
            v.copyInto(d);
            pickUpTreeNodes(d);

            paths = null ;
            v = null ;
            d = null ;
        }
        else if ( cmd == "Drop2" ) {
            // Acts only while the tree has a lead selection. The drop target is what
            // getFirstOfType returns for the argument -1.
            if ( fileManagerPanel.dirTree.getLeadSelectionPath() != null )
                dropMoveToTreeNode(fileManagerPanel.getFirstOfType(-1));
        }
        else if ( cmd == "Search2..." ) {
            SearchDialog            d ;
            TreePath                path ;

            // The search is rooted at the tree's lead selection path; with nothing selected the
            // command does nothing.
            path = fileManagerPanel.dirTree.getLeadSelectionPath();
            if ( path == null )
                return ;
            d = new SearchDialog(this, path, database, options, fileManagerPanel);
            d.setVisible(true);
            d = null ;
            path = null ;
        }
        else if ( cmd == "Open3" ) {
            TreePath                  path ;
            DefaultMutableTreeNode    node ;

            // Builds the root path of the node found for HDataNode.v, then opens its association
            // with the parent part of that path.
            path = new TreePath(fileManagerPanel.treeModel.getPathToRoot(fileManagerPanel.getFirstOfType(HDataNode.v)));
            node = (DefaultMutableTreeNode)path.getLastPathComponent();

            executeAssoc((HDataNode)(node.getUserObject()), path.getParentPath(), this);

            path = null ;
            node = null ;
        }
        else if ( cmd == "Properties3" ) {
            TreePath                  path ;
            DefaultMutableTreeNode    node ;

            path = new TreePath(fileManagerPanel.treeModel.getPathToRoot(fileManagerPanel.getFirstOfType(HDataNode.v)));
            node = (DefaultMutableTreeNode)path.getLastPathComponent();

            PropertiesDialog.showDialog(this, (HDataNode)(node.getUserObject()), path.getParentPath(), database, fileManagerPanel, this);

            path = null ;
            node = null ;
        }
        else if ( cmd == "Delete3" ) {
            DynamicTreeNode    node[] ;

            node = new DynamicTreeNode[1];
            // Wraps the single node in a one-element array, so the confirmation and
            // deleteTreeNodes paths used for multiple selections also serve here.
            node[0] = fileManagerPanel.getFirstOfType(HDataNode.v);
            if (DeleteConfirmDialog.showDialog(this, node))
                deleteTreeNodes(node);

            node = null ;
        }
        else if ( cmd == "PickUp3" ) {
            DynamicTreeNode  nodes[] ;

            nodes = new DynamicTreeNode[1];
            nodes[0] = fileManagerPanel.getFirstOfType(HDataNode.v);
            pickUpTreeNodes(nodes);

            nodes = null ;
        }
        else if ( cmd == "Drop3" ) {
            dropMoveToTreeNode(fileManagerPanel.getFirstOfType(HDataNode.v));
        }
        else if ( cmd == "Search3..." ) {
            SearchDialog            d ;
            DefaultMutableTreeNode  node ;

            node = fileManagerPanel.getFirstOfType(HDataNode.v);
            if ( node != null ) {
                d = new SearchDialog(this, new TreePath(fileManagerPanel.treeModel.getPathToRoot(node)), database, options, fileManagerPanel);
                d.setVisible(true);
                d = null ;
            }
            node = null ;
        }
        else if ( cmd == "Add..." ) 
        {
            DynamicTreeNode     node ;
	    HDataNode       dataNode ;

            // The new entry goes under the node found for HDataNode.c. The dialog receives the
            // database and returns null when nothing is added, so the panel changes only for a
            // returned node.
            node = fileManagerPanel.getFirstOfType(HDataNode.c);
	    dataNode = AddDiskDialog.showDialog(this, node, database, options);
            if ( dataNode != null ) 
                fileManagerPanel.addNewNode(node, dataNode);

            node = null ;
            dataNode = null ;
        }
        else if ( cmd == "Rescan" ) {
            DynamicTreeNode    drive ;

            // rescanDrive itself rejects any node whose type isn't HDataNode.v.
            drive = fileManagerPanel.getFirstOfType(HDataNode.v);
            rescanDrive(drive);

            drive = null ;
        }
        else if ( cmd == "Properties4" ) {
            TreePath                  path ;
            DefaultMutableTreeNode    node ;

            // Properties of the node found for HDataNode.c, with its parent path so nodeChanged
            // can update it in place.
            path = new TreePath(fileManagerPanel.treeModel.getPathToRoot(fileManagerPanel.getFirstOfType(HDataNode.c)));
            node = (DefaultMutableTreeNode)path.getLastPathComponent();

            PropertiesDialog.showDialog(this, (HDataNode)(node.getUserObject()), path.getParentPath(), database, fileManagerPanel, this);

            path = null ;
            node = null ;
        }
        else if ( cmd == "Delete4" ) {
            DynamicTreeNode    node[] ;

            node = new DynamicTreeNode[1];
            node[0] = fileManagerPanel.getFirstOfType(HDataNode.c);
            if (DeleteConfirmDialog.showDialog(this, node))
                deleteTreeNodes(node);

            node = null ;
        }
        else if ( cmd == "PickUp4" ) {
            DynamicTreeNode    nodes[] ;

            nodes = new DynamicTreeNode[1];
            nodes[0] = fileManagerPanel.getFirstOfType(HDataNode.c);
            pickUpTreeNodes(nodes);

            nodes = null ;
        }
        else if ( cmd == "Drop4" ) {
            dropMoveToTreeNode(fileManagerPanel.getFirstOfType(HDataNode.c));
        }
        else if ( cmd == "Search4..." ) {
            SearchDialog            d ;
            DefaultMutableTreeNode  node ;

            node = fileManagerPanel.getFirstOfType(HDataNode.c);
            if ( node != null ) {
                d = new SearchDialog(this, new TreePath(fileManagerPanel.treeModel.getPathToRoot(node)), database, options, fileManagerPanel);
                d.setVisible(true);
                d = null ;
            }
            node = null ;
        }
        else if ( cmd == "Add2..." ) 
        {
            DynamicTreeNode     node ;
	    String          sr ;
	    HDataNode       dataNode ;

            // AddContainerDialog returns the entered name, or null to add nothing.
            node = fileManagerPanel.getFirstOfType(HDataNode.c);
	    sr = AddContainerDialog.showDialog(this, node, options);
            if ( sr != null ) {
                try {
                    // The entered name becomes the "container.add" option, which serves as the
                    // dialog's default for the next time.
                    options.put("container.add", sr);
                    dataNode = new HDataNode();
		    dataNode.type = HDataNode.c ;
		    dataNode.fileName = sr ;
		    dataNode.length = 0 ;
		    dataNode.dateModified = System.currentTimeMillis();
		    // The new node has type HDataNode.c, length 0 and the current time. It is written
		    // under the parent's HDataNode before the panel changes, so a failed write leaves the
		    // tree as it was.
		    database.write((HDataNode)(node.getUserObject()), dataNode);

                    fileManagerPanel.addNewNode(node, dataNode);

                    dataNode = null ;
                } catch (IOException ee) { 
                    JOptionPane.showMessageDialog(this, "Error writing to database: Could not add new Container.", "Error", JOptionPane.ERROR_MESSAGE);
                }
            }

            node = null ;
            sr = null ;
        }
        else if ( cmd == "Associations..." ) {
            // OptionsDialog with argument 0. Whichever options dialog is used, memoryBufferSize is
            // read again once setVisible returns and is passed to the buffer manager in bytes
            // (kilobytes * 1024).
            OptionsDialog d = new OptionsDialog(this, options, 0);
            d.setVisible(true);
            d = null ;
            bufferManager.setBufferMaxSize(Integer.parseInt(options.getProperty("memoryBufferSize"))*1024);
        }
        else if ( cmd == "Mount Points..." ) {
            OptionsDialog d = new OptionsDialog(this, options, 1);
            d.setVisible(true);
            d = null ;
            bufferManager.setBufferMaxSize(Integer.parseInt(options.getProperty("memoryBufferSize"))*1024);
        }
        else if ( cmd == "General..." ) {
            OptionsDialog d = new OptionsDialog(this, options, 2);
            d.setVisible(true);
            d = null ;
            bufferManager.setBufferMaxSize(Integer.parseInt(options.getProperty("memoryBufferSize"))*1024);
        }
        else if ( cmd == "Exit" ) {
            // Saves window position, size and divider location so main can restore them on the
            // next start.
            options.put("diskindexer.x", new Integer(getLocation().x).toString());
            options.put("diskindexer.y", new Integer(getLocation().y).toString());
            options.put("diskindexer.width", new Integer(getSize().width).toString());
            options.put("diskindexer.height", new Integer(getSize().height).toString());
            options.put("diskindexer.divider.x", new Integer(fileManagerPanel.splitPanel.getDividerLocation()).toString());
            // Pages still held in memory are written to the index file before the options are
            // saved and the process exits.
            bufferManager.flushAllPages();
            saveProperties();
            System.exit(0);
        }
        else if ( cmd == "Cancel Drag" ) {
            // Clears the held tree nodes, the held table rows and their origin path together, then
            // disables the drag items.
            pickedUpTreeNodes.removeAllElements();
            pickedUpTableNodes.removeAllElements();
            pathToPickedUpTableNodes = null ;
            setDragMenuState(false);
        }
        else if ( cmd == "Help" ) {
            new HelpDialog(this).setVisible(true);
        }
        else if ( cmd == "About" ) {
            // The About dialog gets unregLabel and the options, so it can change the registration
            // label.
            new AboutDialog(this, options, fileManagerPanel.unregLabel).setVisible(true);
        }
        else if ( cmd == "OpenPop" ) 
        {
            DynamicTreeNode   tnode ;
            HDataNode         fnode ;

            // Tree targets are opened first, each with the parent of its path to the root. Table
            // targets follow, all with the table's path.
            for (int i = 0 ; i != treeNodesForAction.size() ; i++ ) 
            {
                tnode = (DynamicTreeNode)treeNodesForAction.elementAt(i);
                fnode = (HDataNode)tnode.getUserObject();
                TreeNode[]  nodes = fileManagerPanel.treeModel.getPathToRoot((DefaultMutableTreeNode)tnode);
                executeAssoc(fnode, new TreePath(nodes).getParentPath(), this);

                tnode = null ;
                fnode = null ;
                nodes = null ;
            }

            for (int i = 0 ; i != nodesForAction.size() ; i++ ) 
            {
                executeAssoc((HDataNode)nodesForAction.elementAt(i), fileManagerPanel.tableModel.getPathToTable(), this);
            }
        }
        else if ( cmd == "PropertiesPop" ) {
            DynamicTreeNode   tnode ;
            HDataNode         fnode ;
            TreePath          parentpath ;

            for (int i = 0 ; i != treeNodesForAction.size() ; i++ ) 
            {
                tnode = (DynamicTreeNode)treeNodesForAction.elementAt(i);
                fnode = (HDataNode)tnode.getUserObject();
                TreeNode[]  nodes = fileManagerPanel.treeModel.getPathToRoot((DefaultMutableTreeNode)tnode);
                // A root node's path has one component and no parent, so null is passed;
                // nodeChanged ignores changes with a null path.
                if ( nodes.length > 1 )
                    parentpath = new TreePath(nodes).getParentPath();
                else 
                    parentpath = null ;
                PropertiesDialog.showDialog(this, fnode, parentpath, database, fileManagerPanel, this);

                tnode = null ;
                fnode = null ;
                nodes = null ;
                parentpath = null ;
            }

            for (int i = 0 ; i != nodesForAction.size() ; i++ ) 
            {
                fnode = (HDataNode)nodesForAction.elementAt(i);
                DynamicTreeNode  treeNode = fileManagerPanel.tableModel.getAssocTreeNode(fnode);
                PropertiesDialog.showDialog(this, fnode, fileManagerPanel.tableModel.getPathToTable(), database, fileManagerPanel, this);

                fnode = null ;
            }
        }
        else if ( cmd == "DeletePop" ) {
            DynamicTreeNode  tnode[] ;
            HDataNode        fnode[] ;
            Object           tmp[] ;

            // Tree nodes and table entries are joined, tree nodes first, so a single confirmation
            // covers both kinds before each is deleted its own way.
            tnode = new DynamicTreeNode[treeNodesForAction.size()];
            fnode = new HDataNode[nodesForAction.size()];
            treeNodesForAction.copyInto(tnode);
            nodesForAction.copyInto(fnode);
            tmp = new Object[tnode.length + fnode.length];
            System.arraycopy(tnode, 0, tmp, 0, tnode.length);
            System.arraycopy(fnode, 0, tmp, tnode.length, fnode.length);

            if (DeleteConfirmDialog.showDialog(this, tmp)) {
                deleteTreeNodes(tnode);
                deleteTableNodes(fnode);
            }

            fnode = null ;
            tnode = null ;
            tmp = null ;
        }
        else if ( cmd == "PickupPop" ) {
            DynamicTreeNode    tnode[] ;
            HDataNode          fnode[] ;

            // Tree targets go through pickUpTreeNodes, which refuses the root. Table targets go
            // through pickUpTableNodes, which enforces a single source table.
            tnode = new DynamicTreeNode[treeNodesForAction.size()];
            treeNodesForAction.copyInto(tnode);
            pickUpTreeNodes(tnode);

            fnode = new HDataNode[nodesForAction.size()];
            nodesForAction.copyInto(fnode);
            pickUpTableNodes(fnode);

            tnode = null ;
            fnode = null ;
        }
        else if ( cmd == "DropPop" ) {
            // Only the first tree target counts; the listeners disable Drop whenever more than one
            // tree node is targeted.
            dropMoveToTreeNode((DynamicTreeNode)treeNodesForAction.elementAt(0));
        }
        else if ( cmd == "SearchPop" ) {
            SearchDialog            d ;

            // Searches from the first tree target. The table listener disables this item for any
            // row of type HDataNode.f, which are the only rows that yield no tree target.
            d = new SearchDialog(this, new TreePath(fileManagerPanel.treeModel.getPathToRoot((DynamicTreeNode)treeNodesForAction.elementAt(0))), database, options, fileManagerPanel);
            d.setVisible(true);
            d = null ;
        }
        else if ( cmd == "AddDiskPop" ) {
            DynamicTreeNode     node ;
	    HDataNode       dataNode ;

            // The first tree target becomes the new entry's parent; the listeners enable this item
            // only when every target has type HDataNode.c.
            node = (DynamicTreeNode)treeNodesForAction.elementAt(0);
	    dataNode = AddDiskDialog.showDialog(this, node, database, options);
            if ( dataNode != null ) 
                fileManagerPanel.addNewNode(node, dataNode);

            node = null ;
            dataNode = null ;
        }
        else if ( cmd == "AddContainerPop" ) {
            DynamicTreeNode     node ;
	    String          sr ;
	    HDataNode       dataNode ;

            // Same steps as "Add2...", with the popup's first tree target as the parent.
            node = (DynamicTreeNode)treeNodesForAction.elementAt(0);
	    sr = AddContainerDialog.showDialog(this, node, options);
            if ( sr != null ) {
                try {
                    options.put("container.add", sr);
                    dataNode = new HDataNode();
		    dataNode.type = HDataNode.c ;
		    dataNode.fileName = sr ;
		    dataNode.length = 0 ;
		    dataNode.dateModified = System.currentTimeMillis();
		    database.write((HDataNode)(node.getUserObject()), dataNode);

                    fileManagerPanel.addNewNode(node, dataNode);

                    dataNode = null ;
                } catch (IOException ee) { 
                    JOptionPane.showMessageDialog(this, "Error writing to database: Could not add new Container.", "Error", JOptionPane.ERROR_MESSAGE);
                }
            }

            node = null ;
            sr = null ;
        }
        else if ( cmd == "RescanPop" ) {
            // Rescans each tree target in turn; each gets its own confirmation, and targets of
            // another type get an error.
            for (int i = 0 ; i != treeNodesForAction.size() ; i++ ) 
                rescanDrive((DynamicTreeNode)treeNodesForAction.elementAt(i));
        }
    }

    /**
     * Checks one move and shows an error dialog for a refused one. Types f, d and z need a
     * destination with an ancestor of type HDataNode.v; types c and v need a destination whose own
     * type is HDataNode.c. Any other type passes.
     */
    protected
    boolean   checkValidMove(DynamicTreeNode toMoveTo, HDataNode toBeMoved)
    {
        if ( toBeMoved.type == HDataNode.f ||
             toBeMoved.type == HDataNode.d ||
             toBeMoved.type == HDataNode.z) {
           if ( !fileManagerPanel.hasAncestorOfType(toMoveTo, HDataNode.v)) {
               JOptionPane.showMessageDialog(this, "You can only move "+ toBeMoved + " in a drive.", "Error", JOptionPane.ERROR_MESSAGE); 
               return  false ;
           }
        }
        else if ( toBeMoved.type == HDataNode.c ||
                  toBeMoved.type == HDataNode.v ) {
            // Reads the destination's own HDataNode type, not an ancestor's.
            if ( ((HDataNode)(toMoveTo.getUserObject())).type != HDataNode.c ) {
                JOptionPane.showMessageDialog(this, "You can only move "+ toBeMoved + " in a container.", "Error", JOptionPane.ERROR_MESSAGE); 
                return  false ;
            }
            else
                toMoveTo = null ;
        }

        return  true ;
    }

    /**
     * Delete the given nodes from the database and the table.
     */
    protected
    void deleteTableNodes(HDataNode[] nodes) 
    {
        // Entries leave the database one by one. The panel is updated only after all of them
        // succeed, so an IOException part-way leaves earlier removals in the database while the
        // table still shows every row.
        try {
            for (int i = 0 ; i != nodes.length ; i++ ) 
            {
                database.remove(nodes[i]);
            }
            fileManagerPanel.deleteTableNodes(nodes);
        } catch (IOException e) { 
            JOptionPane.showMessageDialog(this, "Database corrupted, could not delete all nodes.", "Error", JOptionPane.ERROR_MESSAGE); 
        }
    } 

    /**
     * Delete the given nodes from the database and the tree.
     */
    protected
    void deleteTreeNodes(DynamicTreeNode[] nodes) 
    {
        // An empty array returns early, before any database work.
        if ( nodes.length == 0 )
            return ;

        try 
        {
            for (int i = 0 ; i != nodes.length ; i++ ) 
            {
                // The root is refused with a dialog, but the loop goes on with the remaining
                // nodes.
                if ( nodes[i] == (DynamicTreeNode)fileManagerPanel.treeModel.getRoot())
                    JOptionPane.showMessageDialog(this, "You cannot delete the root.", "Error", JOptionPane.ERROR_MESSAGE); 
                else {
                    // The database comes first, then the panel. If remove throws, the loop stops
                    // and nodes already done stay removed from both.
                    database.remove((HDataNode)nodes[i].getUserObject());
                    fileManagerPanel.deleteTreeNode(nodes[i]);
                }
            }
        } catch (IOException e) { 
            JOptionPane.showMessageDialog(this, "Database corrupted, could not delete all nodes.", "Error", JOptionPane.ERROR_MESSAGE); 
        }
    } 

    /**
     * Move the picked up nodes into the given tree node.
     */
    protected
    void dropMoveToTreeNode(DynamicTreeNode dnode) 
    {
        DefaultMutableTreeNode    tree ;
        HDataNode                 node ;
        int                       i ;
        DefaultMutableTreeNode    parentForRemove ;

        // The destination's HDataNode is the new parent passed to every database.move call.
        node = (HDataNode)dnode.getUserObject();
        dnode.getChildCount(); // load the tree's children before the moved ones are written
        // The tree node the table is showing now. Whenever a drop touches it, it is reselected at
        // the end so the table reflects the move.
        parentForRemove = (DefaultMutableTreeNode)fileManagerPanel.tableModel.getPathToTable().getLastPathComponent();
        tree = null ;

        try {
            // A drop into the folder the table shows must refresh the table even if nothing moved
            // came from it.
            if ( dnode == parentForRemove )
                tree = parentForRemove ;

            for (i = 0 ; i != pickedUpTreeNodes.size() ; i++ ) 
            {
                DynamicTreeNode     c ; 
                HDataNode  n ;

                c = (DynamicTreeNode)pickedUpTreeNodes.elementAt(i);
                n = (HDataNode)(c.getUserObject());

                // isNodeAncestor(c) is true when c is dnode itself or one of its ancestors, so
                // that node would end up inside itself; it is skipped with an error.
                if ( dnode.isNodeAncestor(c) )
                    JOptionPane.showMessageDialog(this, "You cannot move "+ n + " inside itself.", "Error", JOptionPane.ERROR_MESSAGE);
                else if ( checkValidMove(dnode, n)) {
                    // The database moves first. The tree node is then detached from its old parent
                    // and appended to dnode, and sortChildren afterwards restores order among
                    // dnode's children.
                    database.move(node, n);

                    // Moving a node out of the folder the table shows changes that table too, so
                    // it is marked for refresh.
                    if ( c.getParent() == parentForRemove )
                        tree = parentForRemove ;
                    fileManagerPanel.deleteTreeNode(c);
                    fileManagerPanel.treeModel.insertNodeInto(c, dnode, dnode.getChildCount());

                    c = null ;
                    n = null ;
                }
            }
            fileManagerPanel.treeModel.sortChildren(dnode);
            pickedUpTreeNodes.removeAllElements();

            // Table rows without a tree node only need the database move; their rows reload with
            // their table.
            for (i = 0 ; i != pickedUpTableNodes.size() ; i++ ) 
            {
                HDataNode  n ;

                n = (HDataNode)pickedUpTableNodes.elementAt(i);

                if ( checkValidMove(dnode, n)) {
                    database.move(node, n);
                    n = null ;
                }
            }

            // If the table rows were picked up from the table now on screen, that table has lost
            // entries and is refreshed.
            if ( pathToPickedUpTableNodes != null &&
                 parentForRemove == (DefaultMutableTreeNode)pathToPickedUpTableNodes.getLastPathComponent())
                tree = parentForRemove ;
            pickedUpTableNodes.removeAllElements();
            pathToPickedUpTableNodes = null ;

            if ( tree != null ) {
                TreePath   path ;
                path = new TreePath(fileManagerPanel.treeModel.getPathToRoot(tree));

                // Clearing first makes the following selection a real change even when that path
                // was already selected, so selection listeners are notified.
                fileManagerPanel.dirTree.clearSelection();
                fileManagerPanel.dirTree.setSelectionPath(path);
                fileManagerPanel.dirTree.scrollPathToVisible(path);

                path = null ;
            }
            // Reached only when no IOException occurs. After a failure the drag items stay
            // enabled, and whatever is still held can be dropped again or cancelled.
            setDragMenuState(false);
        } catch (IOException e) { 
            JOptionPane.showMessageDialog(this, "Database corrupted, could not move all nodes.", "Error", JOptionPane.ERROR_MESSAGE); 
        } finally {
            node = null ;
            parentForRemove = null ;
            tree = null ;
        }
    }

    /**
     * Starts a process from args. When the "ibmjdkkludge" option is "true", every argument after
     * the executable is wrapped in double quotes first, changing the caller's array in place. For
     * example {"viewer", "a b.txt"} becomes {"viewer", "\"a b.txt\""}. When the option is missing,
     * Boolean.valueOf gives false and nothing is quoted.
     */
    public static
    Process execKludge(String[] args) throws IOException 
    {
        if ( (Boolean.valueOf(options.getProperty("ibmjdkkludge"))).booleanValue() ) {
            for (int i = 1 ; i < args.length ; i++ ) {
                args[i] = new StringBuffer().append('\"').append(args[i]).append('\"').toString() ;
            }
        }

        return  Runtime.getRuntime().exec(args);
    }

    /**
     * Opens an indexed entry with its configured program. It rebuilds the real path from the tree
     * path, finds a mount point where that path exists, and extracts the entry to the temporary
     * directory first when it lies inside a ZIP. Errors are shown in dialogs on parent rather than
     * thrown.
     */
    public static
    void  executeAssoc(HDataNode node, TreePath  path, Component parent)
    {
        Process       proc ;
        String        sep = System.getProperty("file.separator");
        String        extention, executable, filePath, saveFilePath ;
        HDataNode     mainNode = null ;
        boolean       insideZip = false ;
        String        zipEntryName = "" ;
        FilenameMatch match ;
        Vector        v = new Vector(10);

        filePath = "" ;
        saveFilePath = null ;
        executable = null ;

        try
        {
            // Walks the path from the root. Components before the first one of type HDataNode.v
            // are ignored, and that component's name is not appended either. After it, names join
            // filePath with the separator until a component of type HDataNode.z appears; from then
            // on they join zipEntryName with '/'.
            if ( node.type != HDataNode.v ) 
            {
                for (int i = 0 ; i != path.getPathCount(); i++)
                {
                    HDataNode  userObject = (HDataNode)(((DefaultMutableTreeNode)path.getPathComponent(i)).getUserObject());

                    // Example with "/" as separator: for ..., V(v), docs, a.zip(z), sub and node
                    // x.txt, the result is filePath "/docs/a.zip" and zipEntryName "sub/x.txt".
                    if ( mainNode != null ) {
                        if ( userObject.type == HDataNode.z ) {
                            insideZip = true ; 
                            filePath += sep + userObject.fileName ;
                        }
                        else {
                            if ( insideZip != false )
                                zipEntryName += userObject.fileName + '/' ;
                            else 
                                filePath += sep + userObject.fileName ;
                        }
                    }

                    if ( userObject.type == HDataNode.v ) 
                        mainNode = userObject ;
                    else 
                        userObject = null ;
                }
                // The node's own name finishes either the ZIP entry name or the file path.
                if ( insideZip != false )
                    zipEntryName += node.fileName ;
                else
                    filePath += sep + node.fileName ;
            }
            else 
                mainNode = node ;
            // With no component of type HDataNode.v on the path there is no root to resolve
            // against, so the method returns without a message.
            if ( mainNode == null ) {
                node = null ;
                path = null ;
                saveFilePath = null ;
                v = null ;
                return ;
            }

            match = null ;

            // Candidate roots start with the fileName of the HDataNode.v node, followed by its
            // configured mount points.
            v.addElement(mainNode.fileName);

            // Find mount points for drive "node"
            int  count = 0 ;
            // Mount points are read from mountpoint.N for the name and mountpoint.N.M for the
            // directories. For example, mountpoint.0=D1 and mountpoint.0.0=/mnt/cd give candidates
            // ["D1", "/mnt/cd"]. Each scan stops at the first missing index, so numbering must run
            // on from 0 without gaps.
            String name = options.getProperty("mountpoint."+count);
            while ( name != null ) 
            {
                if ( name.equals(mainNode.fileName)) {
                    int count2 = 0 ;
                    name = options.getProperty("mountpoint."+count+"."+count2);
                    while ( name != null ) 
                    {
                        v.addElement(name);

                        name = options.getProperty("mountpoint."+count+"."+(++count2));
                        match = null ;
                    }
                    match = null ;
                }
                name = null ;
                name = options.getProperty("mountpoint."+(++count));
            }

            // Look for the file under each mount point; if none has it, ask the user to mount the disk and retry.
            boolean  foundMP = false ;
            String   lastmp = null ;
            while (foundMP == false ) 
            {
                count = 0 ;
                while ( true )
                {
                    // One trailing separator is dropped from the candidate before filePath, which
                    // begins with a separator, is appended. "/mnt/cd/" and "/mnt/cd" thus both
                    // give "/mnt/cd/docs/a.zip".
                    String    tmps = (String)v.elementAt(count);
                    if ( tmps.endsWith(sep) || tmps.endsWith("/")) 
                        saveFilePath = tmps.substring(0, tmps.length() - 1) + filePath ;
                    else 
                        saveFilePath = tmps + filePath ;
                    // The first candidate's full path is kept for the not-found message.
                    if ( count == 0 )
                        lastmp = saveFilePath ;
                    File  f = new File(saveFilePath);
                    ++count ;
                    if ( f.exists() ) {
                        foundMP = true ;
                        break ;
                    }
                    // After every candidate fails, the user chooses whether to retry. No returns.
                    // Yes, or closing the dialog (which is not NO_OPTION), breaks out so the outer
                    // loop checks all candidates again from the first.
                    if ( count >= v.size() ) {
                        String  mountPoints = "" ;
                        for (int k = 0 ; k != v.size() ; k++ )
                            mountPoints += " \"" + v.elementAt(k) + "\"" ;
                        if ( JOptionPane.showConfirmDialog(parent,
                                "\"" + lastmp + "\" does not exists.\n" +
                                "Please mount \"" + mainNode.desc + "\" in " + mountPoints + ". Retry?",
                                "File Not Found", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION )
                            return ;
                        break ;
                    }
                    tmps = null ;
                    f = null ;
                }
            }

            if ( insideZip != false ) 
            {
                ZipFile               zipFile = null ;
                try {
                    // Inside a ZIP, saveFilePath now names the archive. The entry is copied to
                    // temporaryDirectory under the node's own file name, without its folders
                    // inside the archive, and saveFilePath is switched to that copy.
                    zipFile = new ZipFile(saveFilePath);
                    ZipEntry              entry = zipFile.getEntry(zipEntryName);

                    String                tmps = options.getProperty("temporaryDirectory");
                    if ( entry != null ) 
                    {
                        FileOutputStream  out = null ;

                        try {
                            InputStream       in = zipFile.getInputStream(entry);
                            int               len ;
                            byte[]            readBuffer = new byte[2048];
                            String            tmpPath ;

                            // With the default temporaryDirectory ".", an entry x.txt is written
                            // to "./x.txt".
                            if ( tmps.endsWith(sep) || tmps.endsWith("/")) 
                                tmpPath = tmps + node.fileName ;
                            else 
                                tmpPath = tmps + sep + node.fileName ;
                            out = new FileOutputStream(tmpPath);

                            // Copies in 2048-byte chunks until read returns -1.
                            while ((len = in.read(readBuffer)) != -1) 
                                out.write(readBuffer, 0, len);

                            in.close();
                            out.close();
                            saveFilePath = tmpPath ;
                            in = null ;
                            out = null ;
                            readBuffer = null ;
                        } catch (IOException e) { 
                                javax.swing.JOptionPane.showMessageDialog(parent, 
                                        "Could not extract \""+zipEntryName +
                                        "\" from \"" + saveFilePath + "\" into " + 
                                        "\"" +tmps + "\".","Error",
                                        javax.swing.JOptionPane.ERROR_MESSAGE);
                            return ;
                        } finally {
                            try {
                                if ( out != null )
                                    out.close();
                            } catch (IOException e) { }
                            out = null ;
                        }
                    } 
                    else 
                    {
                        // When getEntry finds no entry under that name, the message shows the
                        // archive's path relative to its root.
                        javax.swing.JOptionPane.showMessageDialog(parent, 
                                "Could not find \""+zipEntryName+"\" in \""+filePath+"\".","Error",
                                javax.swing.JOptionPane.ERROR_MESSAGE);
                        return ;
                    }

                    zipFile.close();
                    zipFile = null ;
                    entry = null ;
                    tmps = null ;
                } catch (ZipException e) { 
                    javax.swing.JOptionPane.showMessageDialog(parent, 
                            "Could not open \""+saveFilePath+"\".  Not a ZIP file.","Error",
                            javax.swing.JOptionPane.ERROR_MESSAGE);
                        return ;
                } catch (IOException e) { 
                    javax.swing.JOptionPane.showMessageDialog(parent, 
                            "Could not read \""+saveFilePath+"\".","Error",
                            javax.swing.JOptionPane.ERROR_MESSAGE);
                        return ;
                } finally {
                    try {
                        if ( zipFile != null )
                            zipFile.close();
                    } catch (IOException e) { }
                }

            }

            try 
            {
                // Types d and v open with the single "assocation.directory.executable" option, a
                // key spelled exactly as it must appear in the properties file.
                if ( node.type == HDataNode.d ||
                        node.type == HDataNode.v ) {
                    executable = options.getProperty("assocation.directory.executable");

                    if ( executable == null ) {
                        JOptionPane.showMessageDialog(parent, 
                                "No associations for mount points/directories is defined.", 
                                "Error", JOptionPane.ERROR_MESSAGE);
                        return ;
                    }
                    // A trailing backslash is removed from the directory path before launching.
                    if ( saveFilePath.endsWith("\\"))
                        saveFilePath = saveFilePath.substring(0, saveFilePath.length() - 1);

                    proc = execKludge(new String[] { executable, saveFilePath });
                    return ;
                }
                else 
                {
                    int          a = 0 ;
                    boolean      found_extension = false ;
                    String       assocStr = null ;

                    // Scans association.extention.N and association.executable.N from 0 until
                    // either key is missing. A "*" entry becomes the fallback and the scan
                    // continues; the first FilenameMatch hit takes over and ends the scan. With
                    // 0="*"→notepad and 1="*.mp3"→player, "a.mp3" gets player and "a.txt" gets
                    // notepad.
                    extention = options.getProperty("association.extention."+a);
                    executable = options.getProperty("association.executable."+a);
                    while ( extention != null &&
                            executable != null &&
                            found_extension != true ) {
                        if ( extention.equals("*")) {
                            assocStr = executable ;
                        }
                        else {
                            match = new FilenameMatch(extention);
                            if ( match.match(node.fileName)) {

                                assocStr = executable ;
                                found_extension = true ;
                            }
                            match = null ;
                        }
                        ++a ;
                        extention = null ;
                        executable = null ;
                        extention = options.getProperty("association.extention."+a);
                        executable = options.getProperty("association.executable."+a);
                    }
                    // the matching association, else the "*" one
                    {
                        if ( assocStr != null ) 
                        {
                            executable = assocStr ;
                            // A copy extracted from a ZIP is launched on its own thread, which
                            // waits for the program to exit and then deletes the copy. Plain files
                            // are launched directly and left alone.
                            if ( insideZip != false ) {
                                new Thread (
                                        new DeleteAfterProcess(executable, saveFilePath),
                                        "Waiting after" + executable + saveFilePath).start();
                            }
                            else {
                                proc = execKludge(new String[] { executable,
                                        saveFilePath });
                            }
                        }
                        else {
                            // Shown when no pattern matches and no "*" entry exists.
                            javax.swing.JOptionPane.showMessageDialog(parent, 
                                    "Found no matching association for \""+node.fileName+"\".","Error",
                                    javax.swing.JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
            } catch (IOException e) { 
                javax.swing.JOptionPane.showMessageDialog(parent, 
                        "Could not execute \""+executable+"\"" + saveFilePath + "\"" + "\"",
                        "Error", javax.swing.JOptionPane.ERROR_MESSAGE);
            }
        } finally {
            node = null ;
            path = null ;
            saveFilePath = null ;
            v = null ;
        }
    }

    protected
    void finalize() throws Throwable 
    {
        // Closes the index file when the frame is collected.
        database = null ;
        dataFile.close();
        dataFile = null ;
        super.finalize();
    }

    /**
     * Verifies the stored registration and sets registeredTo, which it also returns. Both
     * "registration.name" and "registration.signature" must be present. The signature is Base64,
     * and the public key is a serialized PublicKey read from DiskIndexer.pubkey in the working
     * directory.
     */
    public static
    final String loadRegisteredTo(JFrame parent) 
    {
        String   name = options.getProperty("registration.name");
        String   regSig = options.getProperty("registration.signature");

        // Without either option the frame counts as unregistered, and no key file is read.
        if ( regSig == null || name == null ) 
        {
            registeredTo = null ;
            return  null ;
        }

        byte[]  sig = Base64.decode(regSig);

        FileInputStream       fileIn = null ;
        ObjectInputStream     objIn = null ;
        PublicKey             key = null ;

        try {
            fileIn = new FileInputStream("DiskIndexer.pubkey");
            objIn = new ObjectInputStream(fileIn);

            key = (PublicKey)objIn.readObject();
        } catch (IOException e) { 
            JOptionPane.showMessageDialog(parent, "Could not read DiskIndexer.pubkey,\ncannot validate registration signature.", "Error", JOptionPane.ERROR_MESSAGE); 
            registeredTo = null ;
        } catch (ClassNotFoundException e) {
            JOptionPane.showMessageDialog(parent, "DiskIndexer.pubkey is corrupted,\ncannot validate registration signature.", "Error", JOptionPane.ERROR_MESSAGE); 
            registeredTo = null ;
        } finally {
            try {
                if ( objIn != null )
                    objIn.close();
                if ( fileIn != null )
                    fileIn.close();
            } catch (IOException e) { }
        }

        Signature sigService ;

        try {
            // Checks the signature, with algorithm "SHA/DSA", over the text "Disk Indexer "
            // followed by the name; only a passing verify sets registeredTo to the name.
            sigService = Signature.getInstance("SHA/DSA");
            sigService.initVerify(key);
            sigService.update(("Disk Indexer "+name).getBytes());
            if ( sigService.verify(sig) )
                registeredTo = name ;
            else 
                registeredTo = null ;
            sig = null ;
            sigService = null ;
        } catch (NoSuchAlgorithmException e) {
        } catch (InvalidKeyException e) { 
            JOptionPane.showMessageDialog(parent, "DiskIndexer.pubkey is corrupted,\ncannot validate registration signature.", "Error", JOptionPane.ERROR_MESSAGE); 
            registeredTo = null ;
        } catch (SignatureException e) { 
            JOptionPane.showMessageDialog(parent, "Invalid signature format,\ncannot validate registration signature.", "Error", JOptionPane.ERROR_MESSAGE); 
            registeredTo = null ;
        }

        name = null ;
        regSig = null ;
        sig = null ;
        // A NoSuchAlgorithmException leaves registeredTo as it was before this call.
        return  registeredTo ;
    }

    /**
     * Reads the command line, builds the frame, restores the saved size, position and divider,
     * then shows it. Arguments must be handled before the constructor, because the constructor
     * opens DATABASE_FILE.
     */
    public static
    void main(String[] args) 
    {
        for (int  i = 0 ; i != args.length ; i++ ) 
        {
            // Arguments starting with '/' or '-' are flags, matched on their second letter in
            // lower case; letters other than 'p' are ignored.
            if ( args[i].charAt(0) == '/' || args[i].charAt(0) == '-' )
            {
                switch (Character.toLowerCase(args[i].charAt(1)))
                {
                    case    'p' :
                        // The -p flag consumes the next argument as the proxy setting.
                        i++ ;
                        String                  proxyString ;
                        Hashtable               hash = java.lang.System.getProperties();
                        int                     colon ;

                        proxyString = args[i];

                        hash.put("proxySet", "true");
                        // Splits host and port at the last colon. "proxy.local:8080" gives host
                        // "proxy.local" and port "8080"; with no colon the port is "80".
                        colon = proxyString.lastIndexOf(':');
                        if ( colon >= 0 ) {
                            hash.put("proxyHost", proxyString.substring(0,colon));
                            hash.put("proxyPort", proxyString.substring(colon + 1));
                        }
                        else {
                            hash.put("proxyHost", proxyString);
                            hash.put("proxyPort", "80");
                        }

                        hash = null ;
                        proxyString = null ;
                        break ;
                }
            }
            else {
                // Any other argument names the index file; if several are given, the last one
                // wins.
                DATABASE_FILE = args[i];
            }
        }

        DiskIndexer indexer = new DiskIndexer();
        indexer.addWindowListener(new DiskIndexerClosure(indexer));
        //Cause indexer to be laid out at its preferred size.
        indexer.pack(); 

        // Size applies only when both width and height were saved; otherwise the packed size
        // stays.
        String    width = options.getProperty("diskindexer.width");
        String    height = options.getProperty("diskindexer.height");

        if ( width != null && height != null ) 
            indexer.setSize(Integer.parseInt(width), Integer.parseInt(height));

        // Position falls back to the defaults 10,10 when nothing was saved.
        indexer.setLocation(Integer.parseInt(options.getProperty("diskindexer.x")), Integer.parseInt(options.getProperty("diskindexer.y")));

        String    dividerLocation = options.getProperty("diskindexer.divider.x");
        if ( dividerLocation != null ) {
            indexer.fileManagerPanel.splitPanel.setDividerLocation(Integer.parseInt(dividerLocation));
            dividerLocation = null ;
        }

        indexer.setVisible(true);
    }

    /**
     * Applies an edited entry from the properties dialog: the database first, then the tree node
     * at path, then the table when it shows that same path.
     */
    public 
    void nodeChanged(HDataNode oldValue, final HDataNode newValue, final TreePath path)
    {
        // An unchanged object means nothing was edited.
        if ( newValue == oldValue )
            return ;
        // the root has no parent path, and the index keeps no name or description for it
        if ( path == null )
            return ;

        try {
            database.update(oldValue, newValue);
            fileManagerPanel.replaceNode(oldValue, newValue, path);
            // The table reloads from the tree node only when it shows the folder at this exact
            // path, the parent path passed in.
            if ( fileManagerPanel.tableModel.getPathToTable().equals(path))
                fileManagerPanel.tableModel.loadTable((DynamicTreeNode)path.getLastPathComponent());
        }
        catch(IOException   e)
        {
            JOptionPane.showMessageDialog(this, "Database corrupted, could not update \""+oldValue+"\" node.", "Error", JOptionPane.ERROR_MESSAGE); 
        }
    }

    /**
     * OK now we have a bunch of nodes(files) to pickup, e take them
     * and keep the old path as a refernance.  If the user trys to pickup other files
     * from a different directory/container/none at all. We barf.
     * As we also loook through the torrent of data we also want to know if we have this nodes
     * associated DataNode in the tree so we can easy refferance it.
     */
    protected
    void pickUpTableNodes(HDataNode[] nodes) 
    {
        DynamicTreeNode   tnode ;

        // The first pickup records its source table. Later pickups must come from a table showing
        // the same tree node, or they are refused with nothing added.
        if ( pathToPickedUpTableNodes == null )
            pathToPickedUpTableNodes = fileManagerPanel.tableModel.getPathToTable();
        else {
            if ( pathToPickedUpTableNodes.getLastPathComponent() != fileManagerPanel.tableModel.getPathToTable().getLastPathComponent()) {
                JOptionPane.showMessageDialog(this, "You cannot Pickup entries from different tables.", "Error", JOptionPane.ERROR_MESSAGE);
                return ;
            }
        }

        for (int  i = 0 ; i != nodes.length ; i++ ) 
        {
            // Rows that have a tree node are held as tree nodes, so a drop moves them in the tree
            // as well as in the database. Duplicates are ignored in both vectors.
            tnode = fileManagerPanel.tableModel.getAssocTreeNode(nodes[i]);
            if ( tnode != null ) 
            {
                if ( !pickedUpTreeNodes.contains(tnode))
                    pickedUpTreeNodes.addElement(tnode);
            }
            else {
                if ( !pickedUpTableNodes.contains(nodes[i]))
                    pickedUpTableNodes.addElement(nodes[i]);
            }
            tnode = null ;
        }
        // Drag items are enabled even when every row was a duplicate.
        setDragMenuState(true);
    }

    protected
    void pickUpTreeNodes(DynamicTreeNode[] nodes) 
    {
        for (int  i = 0 ; i != nodes.length ; i++ ) 
        {
            // The root cannot be moved; it is refused with a dialog, the other nodes are still
            // picked up, and duplicates are skipped.
            if ( nodes[i] == (DynamicTreeNode)fileManagerPanel.treeModel.getRoot())
                JOptionPane.showMessageDialog(this, "You cannot move the root", "Error", JOptionPane.ERROR_MESSAGE); 
            else 
                if ( !pickedUpTreeNodes.contains(nodes[i])) 
                    pickedUpTreeNodes.addElement(nodes[i]);
        }
        setDragMenuState(true);
    }

    /**
     * Replaces an indexed entry of type HDataNode.v with a fresh scan, after a confirmation. The
     * new scan goes under the same parent and reuses the stored fileName, desc and scanOptions.
     */
    public 
    void rescanDrive(DynamicTreeNode node)
    {
        HDataNode          newNode ;
        DynamicTreeNode    parent ;
        HDataNode   dnode ;

        dnode = (HDataNode)(node.getUserObject());

        if ( dnode.type != HDataNode.v ) {
            JOptionPane.showMessageDialog(this, "Error: No disk to Rescan found.", "Error", JOptionPane.ERROR_MESSAGE);
        } else {
            if (JOptionPane.showConfirmDialog(this, "Are you sure you want to replace \"" + node 
                    + "\" contents with \"" + dnode.fileName + "\" contents?", 
                    "Rescan disk", JOptionPane.YES_NO_OPTION)
                    == JOptionPane.YES_OPTION) 
            {
                parent = (DynamicTreeNode)node.getParent();

                newNode = AddDiskDialog.showAutomaticDialog(this, parent, database, dnode.fileName, dnode.desc, dnode.scanOptions);
                // The old node is deleted only when the scan returns a node, so a cancelled or
                // failed scan keeps the old contents.
                if ( newNode != null ) {
                    deleteTreeNodes(new DynamicTreeNode[] { node });
                    fileManagerPanel.addNewNode(parent, newNode);
                }
                newNode = null ;
                parent = null ;
            }
        }

    }

    /**
     * Writes options to the properties file with a "Disk Indexer 1.0" header. Properties.save
     * writes only this table's own entries, not the defaults beneath it, so unchanged defaults
     * stay out of the file.
     */
    public static
    void  saveProperties()
    {
        try {
            FileOutputStream    fout = new FileOutputStream(PROPERTIES_FILE);
            options.save(fout, "Disk Indexer "+VERSION) ;
            fout.close();
            fout = null ;
        }
        catch(IOException e)
        {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Enables or disables all five Drop items and all five Cancel Drag items together, one of each
     * per menu plus the popup.
     */
    protected 
    void  setDragMenuState(boolean state)
    {
        dropItem.setEnabled(state);
        drop2Item.setEnabled(state);
        drop3Item.setEnabled(state);
        drop4Item.setEnabled(state);
        dropPop.setEnabled(state);

        cancelDragItem.setEnabled(state);
        cancelDrag2Item.setEnabled(state);
        cancelDrag3Item.setEnabled(state);
        cancelDrag4Item.setEnabled(state);
        cancelDragPop.setEnabled(state);
    }

    /**
     * Mouse handling for the file table. A double left-click opens a file or selects the matching
     * tree folder; a popup trigger records the clicked rows and shows popMenu.
     */
    public static 
    class   TableMouseListener extends MouseAdapter
    {

        private final DiskIndexer     diskIndexer ;

        public
        TableMouseListener(DiskIndexer indexer)
        {
            diskIndexer = indexer ;
        }

        public
        void   mouseClicked(MouseEvent e) 
        {
            // Double left-click: entries of type HDataNode.f are opened; any other entry has its
            // tree path selected and scrolled into view, when one exists.
            if ( e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e))
            {
                final JTable     table = (JTable)e.getComponent();
                final TableSorter model = (TableSorter)table.getModel();
                int row = table.rowAtPoint(new Point(e.getX(), e.getY()));
                if ( row != -1 ) 
                {
                    final HDataNode  node = model.getNode(row);
                    if ( node.type == HDataNode.f )
                        DiskIndexer.executeAssoc(node, model.getPathToTable(), diskIndexer);
                    else 
                    {
                        TreePath   path = model.getAssocTreePath(row);
                        if ( path != null ) {
                            diskIndexer.fileManagerPanel.dirTree.setSelectionPath(path);
                            diskIndexer.fileManagerPanel.dirTree.scrollPathToVisible(path);
                        }
                        path = null ;
                    }
                }
            }
        }

        public
        void mousePressed(MouseEvent  e)
        {
            // Both pressed and released are checked because platforms differ on which of them is
            // the popup trigger.
            popthis(e);
        }

        public 
        void mouseReleased(MouseEvent  e)
        {
            popthis(e);
        }

        public 
        void popthis(MouseEvent  e)
        {
            if ( e.isPopupTrigger() )
            {
                final JTable     table = (JTable)e.getComponent();
                final TableSorter model = (TableSorter)table.getModel();
                int           row ;
                int[]         rows ;

                row = table.rowAtPoint(new java.awt.Point(e.getX(), e.getY()));
                if ( row != -1 ) {
                    // Every popup item is enabled first; then each targeted row disables the items
                    // that don't suit its type.
                    for (int i = 0 ; i != diskIndexer.popMenu.getComponentCount(); i++)
                        diskIndexer.popMenu.getComponent(i).setEnabled(true);

                    diskIndexer.nodesForAction.removeAllElements();
                    diskIndexer.treeNodesForAction.removeAllElements();

                    // Right-clicking a selected row targets the whole selection; an unselected row
                    // is targeted alone.
                    if ( table.isRowSelected(row) )
                        rows = table.getSelectedRows();
                    else 
                        rows = new int[] { row };

                    diskIndexer.nodesForAction.ensureCapacity(rows.length);
                    diskIndexer.treeNodesForAction.ensureCapacity(rows.length);
                    for (int i = 0 ; i != rows.length ; i++ )
                    {
                        HDataNode  userObject = model.getNode(rows[i]);

                        // The ".." row is never a target, so a popup over it alone doesn't show.
                        if ( userObject.toString() != ".." ) {
                            if ( userObject.type != HDataNode.f ) {
                                diskIndexer.treeNodesForAction.addElement(model.getAssocTreeNode(rows[i]));
                            }
                            else 
                                diskIndexer.nodesForAction.addElement(userObject);

                            // Per-type limits: d and z can't be rescanned; c can't be opened or
                            // rescanned; f can't be a drop target, searched or rescanned.
                            switch ( userObject.type ) {
                                case  HDataNode.d :
                                    diskIndexer.reScanPop.setEnabled(false);
                                    break ;
                                case  HDataNode.z :
                                    diskIndexer.reScanPop.setEnabled(false);
                                    break ;
                                case  HDataNode.c :
                                    diskIndexer.openPop.setEnabled(false);
                                    diskIndexer.reScanPop.setEnabled(false);
                                    break ;
                                case  HDataNode.f : 
                                    diskIndexer.dropPop.setEnabled(false);
                                    diskIndexer.searchPop.setEnabled(false);
                                    diskIndexer.reScanPop.setEnabled(false);
                                    break ;
                            }
                            // Add Disk and Add Container stay enabled only when every targeted row
                            // has type HDataNode.c.
                            if ( userObject.type != HDataNode.c ) {
                                diskIndexer.addDiskPop.setEnabled(false);
                                diskIndexer.addContainerPop.setEnabled(false);
                            }

                            // Drop needs exactly one tree target and something held; Cancel Drag
                            // needs something held.
                            if ( ((diskIndexer.treeNodesForAction.size() > 1 ) ||
                                        (diskIndexer.pickedUpTableNodes.size() == 0 && diskIndexer.pickedUpTreeNodes.size() == 0 ))
                                    ) {
                                diskIndexer.dropPop.setEnabled(false);
                            }

                            if ( diskIndexer.pickedUpTableNodes.size() == 0 && diskIndexer.pickedUpTreeNodes.size() == 0 )
                                diskIndexer.cancelDragPop.setEnabled(false);
                        }
                    }
                    // Shown only when at least one non-".." row was targeted.
                    if ( diskIndexer.treeNodesForAction.size() > 0 || diskIndexer.nodesForAction.size() > 0 )
                        diskIndexer.popMenu.show(table, e.getX(), e.getY());

                    rows = null ;
                }
            }
        }
    }

    /**
     * Enter on the file table does what a double-click on the selected row does.
     */
    public static
    class   TableKeyListener extends KeyAdapter
    {

        private final DiskIndexer     diskIndexer ;

        public
        TableKeyListener(DiskIndexer indexer)
        {
            diskIndexer = indexer ;
        }

        public 
        void   keyPressed(KeyEvent  e) 
        {
            if ( e.getKeyCode() == KeyEvent.VK_ENTER )
            {
                final JTable     table = (JTable)e.getComponent();
                final TableSorter model = (TableSorter)table.getModel();
                final int     row = table.getSelectedRow();
                final HDataNode  node = model.getNode(row);
                if ( node.type == HDataNode.f )
                    DiskIndexer.executeAssoc(node, model.getPathToTable(), diskIndexer);
                else 
                {
                    TreePath   path = model.getAssocTreePath(row);
                    if ( path != null ) {
                        diskIndexer.fileManagerPanel.dirTree.setSelectionPath(path);
                        diskIndexer.fileManagerPanel.dirTree.scrollPathToVisible(path);
                    }
                    path = null ;
                }
                // Consumed so the table doesn't also act on Enter.
                e.consume();
            }
        }
    }

    /**
     * Popup handling for the directory tree. It records the top-most selected nodes as popup
     * targets and enables only the items that suit them.
     */
    public static
    class   TreeMouseListener extends MouseAdapter
    {

        private final DiskIndexer     diskIndexer ;

        public
        TreeMouseListener(DiskIndexer indexer)
        {
            diskIndexer = indexer ;
        }

        public
        void mousePressed(MouseEvent  e)
        {
            popthis(e);
        }

        public 
        void mouseReleased(MouseEvent  e)
        {
            popthis(e);
        }

        public 
        void popthis(MouseEvent  e)
        {
            if ( e.isPopupTrigger() )
            {
                final JTree     tree = (JTree)e.getComponent();
                TreePath      path ;
                DefaultMutableTreeNode  node ;
                TreePath[]    selPaths ;
                boolean       needToAdd ;

                // A trigger away from any node shows nothing.
                path = tree.getPathForLocation(e.getX(), e.getY());
                if ( path != null ) {
                    for (int i = 0 ; i != diskIndexer.popMenu.getComponentCount(); i++)
                        diskIndexer.popMenu.getComponent(i).setEnabled(true);

                    diskIndexer.nodesForAction.removeAllElements();
                    diskIndexer.treeNodesForAction.removeAllElements();

                    // Right-clicking inside the selection targets every selected path; outside it,
                    // only the clicked path.
                    if (tree.isPathSelected(path) )
                        selPaths = tree.getSelectionPaths();
                    else 
                        selPaths = new TreePath[] { path };

                    diskIndexer.treeNodesForAction.ensureCapacity(selPaths.length);
                    // Keeps only top-most paths, as in Delete2, so a node and its descendant are
                    // not both targeted.
                    for (int i = 0 ; i != selPaths.length ; i++ )
                    {
                        needToAdd = true ;
                        for (int j = 0 ; j != selPaths.length && needToAdd != false ; j++ )
                        {
                            if ( i != j && selPaths[j].isDescendant(selPaths[i]))
                                needToAdd = false ;
                        }
                        if ( needToAdd != false )
                        {
                            node = (DynamicTreeNode)(selPaths[i].getLastPathComponent());
                            HDataNode  userObject = (HDataNode)(node.getUserObject());

                            diskIndexer.treeNodesForAction.addElement(node);

                            // Per-type limits match the table popup's, except that tree nodes
                            // never have type HDataNode.f here.
                            switch ( userObject.type ) {
                                case HDataNode.d :
                                case HDataNode.z : 
                                    diskIndexer.reScanPop.setEnabled(false);
                                    break ;
                                case  HDataNode.c :
                                    diskIndexer.openPop.setEnabled(false);
                                    diskIndexer.reScanPop.setEnabled(false);
                                    break ;
                            }

                            if ( userObject.type != HDataNode.c ) {
                                diskIndexer.addDiskPop.setEnabled(false);
                                diskIndexer.addContainerPop.setEnabled(false);
                            }

                            if ( ((diskIndexer.treeNodesForAction.size() > 1 ) ||
                                        (diskIndexer.pickedUpTableNodes.size() == 0 && diskIndexer.pickedUpTreeNodes.size() == 0 ))
                                    ) {
                                diskIndexer.dropPop.setEnabled(false);
                            }

                            if ( diskIndexer.pickedUpTableNodes.size() == 0 && diskIndexer.pickedUpTreeNodes.size() == 0 )
                                diskIndexer.cancelDragPop.setEnabled(false);

                            node = null ;
                        }
                    }
                    // Shown only when at least one node was targeted.
                    if ( diskIndexer.treeNodesForAction.size() > 0 )
                        diskIndexer.popMenu.show(tree, e.getX(), e.getY());
                    path = null ;
                    node = null ;
                    selPaths = null ;
                }
                path = null ;
                node = null ;
            }
        }
    }

    /**
     * Runs a program on an extracted temporary file and deletes the file once the program exits.
     */
    public static
    class   DeleteAfterProcess implements Runnable
    {
        String    executable ;
        String    filePath ;

        DeleteAfterProcess(String e, String p)
        {
            executable = e ;
            filePath = p ;
        }

        protected
        void finalize() throws Throwable 
        {
            filePath = null ;
            executable = null ;
            super.finalize();
        }

        public
        void run()
        {
            try {
                // Goes through execKludge, so the ibmjdkkludge quoting applies here too.
                Process    p = DiskIndexer.execKludge(new String[] { executable, filePath });
                // Blocks this worker thread, not the Swing thread, until the program exits.
                p.waitFor();

                File   f = new File(filePath);
                // Deletes the extracted copy once the program has exited.
                f.delete();
                f = null ;
            } catch (InterruptedException e) { 
            } catch (IOException e) {
                // If the launch fails, the copy is deleted right away and the error dialog is
                // shown on the Swing event thread.
                new File(filePath).delete();
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        JOptionPane.showMessageDialog(null, "Could not execute \""+executable+"\" \""+filePath+"\"", "Error", JOptionPane.ERROR_MESSAGE);
                    }
                });
            }
        }
    }
}
