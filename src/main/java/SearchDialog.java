/*
 * Searches the database subtree under one tree node for entries whose names match a pattern, on a
 * background thread, and lists the matches in a sortable table. Pressing Search resets the results
 * and starts a thread that runs run(). run() builds a slash-separated location string and walks
 * the subtree through searchNode, and matches and status text reach Swing only through
 * invokeLater. The volatile searchThread field is the shared stop signal: closeDialog clears it,
 * and the walk ends at its next loop check. The pattern, the status option and the position are
 * read from the options Properties at construction and written back on close.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

public class SearchDialog extends JDialog implements ActionListener, Runnable {
    JLabel         message = new JLabel("Search for:");
    JTextField     patternField;
    JCheckBox      realTimeButton = new JCheckBox("Real time status");
    JButton        search = new JButton("Search"),
                   close = new JButton("Close");
    JPanel         buttonPane = new JPanel();
    JLabel         status = new JLabel(" ");
    JTable         resultTable;
    HDataTableModel resultModel;
    TableSorter    resultSorter;
    JFrame         mainFrame;
    TreePath       path;
    HDatabase      database;
    Properties     options;
    /**
     * Non-null only while a search runs; searchNode compares it with its own thread on each step,
     * so replacing or clearing it stops the walk.
     */
    volatile Thread searchThread = null;
    FilenameMatch  match = null;
    /**
     * Copied from the checkbox when a search starts, so toggling the box during a search has no
     * effect on that search.
     */
    boolean        realTimeStatus;
    int            found = 0;

    public SearchDialog(JFrame mainFrame,
                        TreePath path,
                        HDatabase database,
                        Properties options,
                        FileManagerPanel panel)
    {
        super(mainFrame, "Search in \"" + path.getLastPathComponent() + "\"", false);
        this.mainFrame = mainFrame;
        this.path = path;
        this.database = database;
        this.options = options;

        // A missing search.pattern gives null, which JTextField shows as an empty field; likewise
        // Boolean.valueOf(null) below gives false.
        patternField = new JTextField(options.getProperty("search.pattern"));
        realTimeButton.setSelected(
            (Boolean.valueOf(options.getProperty("search.realTimeStatus"))).
                        booleanValue() );
        realTimeButton.setMnemonic(KeyEvent.VK_R);

        buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
        buttonPane.add(message);
        buttonPane.add(Box.createRigidArea(new Dimension(5,0)));
        buttonPane.add(patternField);
        buttonPane.add(Box.createRigidArea(new Dimension(5,0)));
        buttonPane.add(search);
        buttonPane.add(Box.createRigidArea(new Dimension(5,0)));
        buttonPane.add(close);
        buttonPane.add(Box.createRigidArea(new Dimension(5,0)));
        buttonPane.add(realTimeButton);
        search.addActionListener(this);
        close.addActionListener(this);
        search.setMnemonic(KeyEvent.VK_S);
        close.setMnemonic(KeyEvent.VK_C);
        getRootPane().setDefaultButton(search);

        resultModel = new HDataTableModel(HDataTableModel.PATH, panel.dirTree, database);
        resultSorter = new TableSorter(resultModel);
        resultTable = new JTable(resultSorter);
        resultSorter.addMouseListenerToHeaderInTable(resultTable);
        resultTable.setShowVerticalLines(false);
        resultTable.setShowHorizontalLines(false);
        resultTable.getColumnModel().getColumn(0).setMaxWidth(30);
        JScrollPane scrollTable = new JScrollPane(resultTable);
        scrollTable.setPreferredSize(new Dimension(550, 250));

        JPanel p = new JPanel(new BorderLayout(5, 5));
        p.add(buttonPane, BorderLayout.NORTH);
        p.add(scrollTable, BorderLayout.CENTER);
        p.add(status, BorderLayout.SOUTH);
        p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Closing by the window frame also goes through closeDialog, so the options are saved and
        // a running search stops.
        this.addWindowListener(
            //==== BEGIN Anonymous WindowAdapter
            new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    closeDialog();
                }
            }
            //==== END Anonymous WindowAdapter
        );

        getContentPane().add(p, BorderLayout.CENTER);

        pack();
        // search.x and search.y must be present and hold integers, or Integer.parseInt throws and
        // the dialog is never built.
        setLocation(Integer.parseInt(options.getProperty("search.x")),
                    Integer.parseInt(options.getProperty("search.y")));
    }

    public void actionPerformed(ActionEvent e) {
        String action = e.getActionCommand();

        if( action == "Search" ) {
            // a new search clears the old results
            resultModel.clearTable();
            match = new FilenameMatch(patternField.getText());
            realTimeStatus = realTimeButton.isSelected();
            found = 0;

            // Search stays disabled until run() re-enables it on the event thread, so the button
            // cannot start a second search while one runs.
            search.setEnabled(false);
            searchThread = new Thread(this, "Searching");
            searchThread.start();
        }
        else if( action == "Close" ) {
            closeDialog();
        }
    }

    /** Stops a running search, keeps the options and closes the dialog. */
    protected void closeDialog() {
        // Clearing the field ends the loop in searchNode after its current read; run() then leaves
        // the field alone because its thread no longer matches.
        searchThread = null;
        options.put("search.pattern", patternField.getText());
        options.put("search.realTimeStatus", String.valueOf(realTimeButton.isSelected()));
        options.put("search.x", String.valueOf(getLocation().x));
        options.put("search.y", String.valueOf(getLocation().y));
        dispose();
        mainFrame.requestFocus();
    }

    public void run() {
        Thread thisThread = Thread.currentThread();
        String where = "";

        // Each component's text is prefixed with a slash, so a path of root R and child D gives
        // "/R/D".
        for( int i = 0; i < path.getPathCount(); i++ ) {
            where = where + "/" + path.getPathComponent(i);
        }

        String result;
        try {
            searchNode((HDataNode)((DynamicTreeNode)path.getLastPathComponent()).getUserObject(),
                       where, thisThread);
            result = found + " found";
        } catch( IOException ioe ) {
            result = "Error reading database, " + found + " found";
        }

        final String text = result;
        // status and search are Swing components, so they are changed only on the event thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                status.setText(text);
                search.setEnabled(true);
            }
        });
        // The re-enabled button may already have started a newer search whose thread is now in the
        // field; this check keeps that thread's marker.
        if( thisThread == searchThread ) {
            searchThread = null;
        }
    }

    /**
     * Adds each entry beneath parent whose name matches to the results,
     * going down into containers, disks, folders and zip files.
     *
     * @param where  the path of parent, as the Properties dialog shows it.
     */
    protected void searchNode(HDataNode parent, String where, Thread thisThread)
        throws IOException
    {
        if( realTimeStatus ) {
            updateStat("Searching " + where);
        }

        int count = database.childCount(parent);
        // The thread check runs before each child, so a cleared or replaced searchThread stops the
        // walk at this level and, through the same check, at every level above it.
        for( int i = 0; i < count && thisThread == searchThread; i++ ) {
            final HDataNode node = database.read(parent, i);

            if( match.match(node.toString()) ) {
                found++;
                // The match's path is set to its parent's location before the node is handed to
                // the table.
                node.path = where;
                // node is final so the Runnable can add it later on the event thread, while found
                // is counted here on the search thread.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        resultModel.addNode(node);
                    }
                });
            }
            // Recursion happens only for nodes whose childPointer is not -1, with the location
            // extended by the node's name, e.g. "/R/D" becomes "/R/D/sub".
            if( node.childPointer != -1 ) {
                searchNode(node, where + "/" + node, thisThread);
            }
        }
    }

    private void updateStat(final String text) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                status.setText(text);
            }
        });
    }
}
