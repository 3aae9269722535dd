/*
 * Shows a modeless tabbed dialog with one node's properties: general file details, ID3 tag fields
 * and a thumbnail read through the database. The constructor builds the tabs and fills them from
 * the node with loadGeneral, loadID3Tag and loadThumbnail. loadNode can later refill the same
 * dialog for another node and path. On Ok, the edited fields are compared with the original node,
 * and any difference is written into a clone held in newNode. That clone is passed, with the
 * original node and its tree path, to registered change listeners. Closing the dialog or toggling
 * the stick checkbox notifies registered stick listeners through the shared EventListenerList.
 */
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.EventListenerList;
import javax.swing.tree.TreePath;

/**
 * Listens to its own Ok, Cancel and stick controls, and actionPerformed tells them apart by action
 * command.
 */
public class PropertiesDialog extends JDialog implements ActionListener
{
  // Button components
  JButton ok = new JButton("Ok");
  JButton cancel = new JButton("Cancel");
  JPanel buttonPane = new JPanel();
  JCheckBox stickButton = new JCheckBox("Stick with selection");

  // Tabbed panes components
  JTabbedPane tabbedPane = new JTabbedPane();

  // General pane components
  JPanel dialog1Pane;
  /**
   * The node as loaded, used as the baseline that the fields are compared against on Ok.
   */
  HDataNode aNode;
  TreePath aPath;
  JTextField fileNameField;
  JTextField descField;
  JTextField dateField;
  JTextField lengthField;
  JTextField typeField;
  JTextField pathField;

  // ID3 Tag pane components
  JPanel dialog2Pane;
  JTextField titleField;
  JTextField artistField;
  JTextField albumField;
  JTextField yearField;
  JTextField commentField;
  JComboBox genreList;

  // Thumbnail pane components
  JPanel dialog3Pane;
  ImageIcon thumbnail;
  JLabel thumbnailLabel;

  /**
   * Used only to fetch the thumbnail for the current node.
   */
  HDatabase database;

  // Reference to main frame for positioning
  JFrame mainFrame;

  /**
   * Working copy that equals aNode until the first detected change on Ok replaces it with a clone,
   * so newNode != aNode means something was edited.
   */
  HDataNode newNode;

  // Listener support
  EventListenerList eventListeners = new EventListenerList();

  public PropertiesDialog(JFrame mainFrame,
                          HDataNode newNode,
                          TreePath aPath,
                          HDatabase database)
  {
    // The false flag makes the dialog modeless, so the main frame stays usable while it is open.
    // The title uses the node's string form.
    super(mainFrame, newNode + " - Properties", false);

    // store passed in items
    this.mainFrame = mainFrame;
    this.newNode = newNode;
    this.aNode = newNode;
    this.aPath = aPath;
    this.database = database;

    JPanel labelPanel = new JPanel();
    JPanel fieldPanel = new JPanel();

    // Zero rows lets GridLayout add as many rows as needed in one column. Each label and its field
    // are added in the same order, so row n of both panels lines up.
    labelPanel.setLayout(new GridLayout(0, 1, 5, 5));
    fieldPanel.setLayout(new GridLayout(0, 1, 5, 5));

    labelPanel.add(new JLabel("Filename"));
    fileNameField = new JTextField();
    fieldPanel.add(fileNameField);

    labelPanel.add(new JLabel("Description"));
    descField = new JTextField();
    fieldPanel.add(descField);

    labelPanel.add(new JLabel("Last Modified"));
    dateField = new JTextField();
    fieldPanel.add(dateField);
    // Date, length, type and path are derived from the node and are read-only. Only the filename
    // and description are written back on Ok.
    dateField.setEditable(false);

    labelPanel.add(new JLabel("Length"));
    lengthField = new JTextField();
    fieldPanel.add(lengthField);
    lengthField.setEditable(false);

    labelPanel.add(new JLabel("Type"));
    typeField = new JTextField();
    fieldPanel.add(typeField);
    typeField.setEditable(false);

    labelPanel.add(new JLabel("Path"));
    pathField = new JTextField();
    fieldPanel.add(pathField);
    pathField.setEditable(false);

    // Must run after all six fields exist, since it writes into each of them.
    loadGeneral();

    dialog1Pane = new JPanel();

    dialog1Pane.setLayout(new BorderLayout(10,10));
    dialog1Pane.add(labelPanel, BorderLayout.WEST);
    dialog1Pane.add(fieldPanel, BorderLayout.CENTER);
    dialog1Pane.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

    tabbedPane.addTab("General", dialog1Pane);

    labelPanel = new JPanel();
    fieldPanel = new JPanel();

    labelPanel.setLayout(new GridLayout(0, 1, 5, 5));
    fieldPanel.setLayout(new GridLayout(0, 1, 5, 5));

    labelPanel.add(new JLabel("Title"));
    titleField = new JTextField();
    fieldPanel.add(titleField);

    labelPanel.add(new JLabel("Artist"));
    artistField = new JTextField();
    fieldPanel.add(artistField);

    labelPanel.add(new JLabel("Album"));
    albumField = new JTextField();
    fieldPanel.add(albumField);

    labelPanel.add(new JLabel("Year"));
    yearField = new JTextField();
    fieldPanel.add(yearField);

    labelPanel.add(new JLabel("Comment"));
    commentField = new JTextField();
    fieldPanel.add(commentField);

    labelPanel.add(new JLabel("Genre"));

    genreList = new JComboBox(newNode.id3tag.GENRES);
    fieldPanel.add(genreList);
    // The last genre index is the default and is treated as no genre: on Ok, a node without a tag
    // gets one only if some field is filled or the genre differs from this index.
    genreList.setSelectedIndex(newNode.id3tag.GENRES.length - 1);

    // Runs after genreList exists and replaces the default selection when the node has a tag with
    // an in-range genre.
    loadID3Tag();

    dialog2Pane = new JPanel();

    dialog2Pane.setLayout(new BorderLayout(10,10));
    dialog2Pane.add(labelPanel, BorderLayout.WEST);
    dialog2Pane.add(fieldPanel, BorderLayout.CENTER);
    dialog2Pane.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

    tabbedPane.addTab("ID3 Tag", dialog2Pane);

    dialog3Pane = new JPanel();
    dialog3Pane.setLayout(new FlowLayout(FlowLayout.LEFT));

    thumbnailLabel = new JLabel();
    thumbnailLabel.setVerticalAlignment(SwingConstants.TOP);
    thumbnailLabel.setHorizontalAlignment(SwingConstants.LEFT);
    thumbnailLabel.setVerticalTextPosition(SwingConstants.TOP);

    dialog3Pane.add(thumbnailLabel);

    loadThumbnail();

    tabbedPane.addTab("Thumbnail", dialog3Pane);

    addWindowListener(new WindowAdapter()
      {
        // Per-window flag, so focus moves to Cancel only on the first activation and not every
        // time the dialog regains focus.
        boolean focusSet = false;

        public void windowActivated(WindowEvent we)
        {
          if (!focusSet)
          {
            cancel.requestFocus();
          }
          focusSet = true;
        }

        public void windowClosing(WindowEvent e)
        {
          // Closing from the window frame counts as leaving the dialog, so stick listeners drop it
          // just as they do on Ok or Cancel.
          fireRemoveStickDialog();
          dispose();
          mainFrame.requestFocus();
        }
      }
    );

    buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
    buttonPane.add(ok); // Add ok button
    buttonPane.add(Box.createRigidArea(new Dimension(5, 0))); // Add horizontal strut
    buttonPane.add(cancel); // Add cancel button
    buttonPane.add(Box.createRigidArea(new Dimension(5, 0))); // Add horizontal strut
    buttonPane.add(stickButton); // Add stick checkbox

    buttonPane.setAlignmentX(JDialog.LEFT_ALIGNMENT);

    ok.addActionListener(this);
    cancel.addActionListener(this);
    stickButton.addActionListener(this);

    ok.setMnemonic('O');
    cancel.setMnemonic('C');
    stickButton.setMnemonic('S');

    Container contentPane = getContentPane();
    contentPane.setLayout(new BorderLayout(5, 5));
    contentPane.add(tabbedPane, BorderLayout.CENTER);
    contentPane.add(buttonPane, BorderLayout.SOUTH);

    // pack fixes the final size first, so that setLocationRelativeTo can center the dialog over
    // the main frame.
    pack();
    setLocationRelativeTo(mainFrame);
  }

  public void actionPerformed(ActionEvent e)
  {
    // No action commands are set, so each command is the control's own text: Ok, Cancel or the
    // checkbox label.
    String action = e.getActionCommand();

    if (action == "Ok")
    {
      // A null filename or description counts as changed only if its field is non-empty, and a
      // non-null one counts as changed if the text differs. For example, desc null with an empty
      // field is no change, while desc "old" with the field set to "new" is a change.
      if ((aNode.fileName == null) && (fileNameField.getText().length() != 0) ||
          (aNode.desc == null) && (descField.getText().length() != 0) ||
          (aNode.fileName != null) && (!fileNameField.getText().equals(aNode.fileName)) ||
          (aNode.desc != null) && (!descField.getText().equals(aNode.desc)))
      {
        // The first detected edit replaces newNode with a clone of aNode. Later branches then see
        // newNode != aNode and keep writing to that same clone.
        if (newNode == aNode)
        {
          newNode = (HDataNode) aNode.clone();
        }

        newNode.fileName = fileNameField.getText();
        newNode.desc = descField.getText();
      }
      // Without an existing tag, a new ID3Tag is built only when some text field is non-empty or
      // the genre is not the default last index. Otherwise the node stays without a tag.
      if (aNode.id3tag == null)
      {
        if ((titleField.getText().length() != 0) ||
            (artistField.getText().length() != 0) ||
            (albumField.getText().length() != 0) ||
            (yearField.getText().length() != 0) ||
            (commentField.getText().length() != 0) ||
            (genreList.getSelectedIndex() != newNode.id3tag.GENRES.length - 1))
        {
          if (newNode == aNode)
          {
            newNode = (HDataNode) aNode.clone();
          }

          newNode.id3tag = new ID3Tag();

          newNode.id3tag.title = titleField.getText();
          newNode.id3tag.artist = artistField.getText();
          newNode.id3tag.album = albumField.getText();
          newNode.id3tag.year = yearField.getText();
          newNode.id3tag.comment = commentField.getText();
          newNode.id3tag.genre = genreList.getSelectedIndex();
        }
      }
      else if ((!titleField.getText().equals(aNode.id3tag.title)) ||
               (!artistField.getText().equals(aNode.id3tag.artist)) ||
               (!albumField.getText().equals(aNode.id3tag.album)) ||
               (!yearField.getText().equals(aNode.id3tag.year)) ||
               (!commentField.getText().equals(aNode.id3tag.comment)) ||
               (genreList.getSelectedIndex() != aNode.id3tag.genre))
      {
        // An existing tag is updated when any field or the genre index differs from it, and all
        // six values are copied, not only the changed ones.
        if (newNode == aNode)
        {
          newNode = (HDataNode) aNode.clone();
        }
        newNode.id3tag.title = titleField.getText();
        newNode.id3tag.artist = artistField.getText();
        newNode.id3tag.album = albumField.getText();
        newNode.id3tag.year = yearField.getText();
        newNode.id3tag.comment = commentField.getText();
        newNode.id3tag.genre = genreList.getSelectedIndex();
      }
      // Listeners hear about the edit only when a clone was made. They receive the original node,
      // the edited copy and the tree path.
      if (newNode != aNode)
      {
        fireNodeChanged();
      }
      dispose();
      fireRemoveStickDialog();
      mainFrame.requestFocus();
    }
    else if (action == "Cancel")
    {
      dispose();
      fireRemoveStickDialog();
      mainFrame.requestFocus();
    }
    else if (action == "Stick with selection")
    {
      // Checked means stick and unchecked means unstick, so each click sends one notification that
      // matches the new state.
      if (stickButton.isSelected())
      {
        // Stick the dialog
        fireAddStickDialog();
      }
      else
      {
        // Unstick the dialog
        fireRemoveStickDialog();
      }
    }
  }

  /**
   * Adds a property change listener to the collection.
   */
  public void addPropertiesChangeListener(PropertiesChangeListener pcl)
  {
    eventListeners.add(PropertiesChangeListener.class, pcl);
  }

  /**
   * Adds a property stick listener to the collection.
   */
  public void addPropertiesStickListener(PropertiesStickListener psl)
  {
    eventListeners.add(PropertiesStickListener.class, psl);
  }

  /**
   * Drops the references to the node, path, database and listener list before the superclass
   * finalizer runs.
   */
  protected void finalize() throws Throwable
  {
    aNode = null;
    aPath = null;
    database = null;
    newNode = null;
    eventListeners = null;

    super.finalize();
  }

  /**
   * Notifies all listeners of the addition of a properties dialog.
   */
  protected void fireAddStickDialog()
  {
    // Guaranteed to return a non-null array
    Object[] listeners = eventListeners.getListenerList();

    // Process the listeners last to first, notifying
    // all interested stick listeners.
    for (int i = listeners.length - 2; i >= 0; i -= 2)
    {
      // EventListenerList stores the class and the listener in alternating slots, so stepping by
      // two from the end visits each pair newest first. With two listeners the array has four
      // entries and i takes 2, then 0.
      if (listeners[i] == PropertiesStickListener.class)
      {
        ((PropertiesStickListener)listeners[i + 1]).addStickDialog(this);
      }
    }
  }

  /**
   * Fire a property change to all listeners of the collection.
   */
  protected void fireNodeChanged()
  {
    // Guaranteed to return a non-null array
    Object[] listeners = eventListeners.getListenerList();

    // Process the listeners last to first, notifying
    // all interested property change listeners.
    for (int i = listeners.length - 2; i >= 0; i -= 2)
    {
      // Only change listeners match here; stick listeners in the same list are skipped by the
      // class check.
      if (listeners[i] == PropertiesChangeListener.class)
      {
        ((PropertiesChangeListener)listeners[i + 1]).nodeChanged(aNode, newNode, aPath);
      }
    }
  }

  /**
   * Notifies all listeners of the removal of a properties dialog.
   */
  protected void fireRemoveStickDialog()
  {
    // Guaranteed to return a non-null array
    Object[] listeners = eventListeners.getListenerList();

    // Process the listeners last to first, notifying
    // all interested stick listeners.
    for (int i = listeners.length - 2; i >= 0; i -= 2)
    {
      // Also called on Ok, Cancel and window closing, so a stick listener can be told to remove a
      // dialog it never added.
      if (listeners[i] == PropertiesStickListener.class)
      {
        ((PropertiesStickListener)listeners[i + 1]).removeStickDialog(this);
      }
    }
  }

  protected void loadGeneral()
  {
    // JTextField shows null text as empty, so a missing filename appears blank.
    fileNameField.setText(aNode.fileName);

    if (aNode.desc == null)
    {
      descField.setText("");
    }
    else
    {
      descField.setText(aNode.desc);
    }

    // Uses the FULL date and time style of the default locale, built from the millisecond
    // timestamp in dateModified.
    dateField.setText(DateFormat.getDateTimeInstance(
                      DateFormat.FULL,
                      DateFormat.FULL).format(new Date(aNode.dateModified)));
    // Formatted with the locale's grouping; for example, 1234567 shows as 1,234,567 in an English
    // locale.
    lengthField.setText(NumberFormat.getInstance().format(aNode.length));

    String typeStr = null;

    // Type codes outside these five leave typeStr null, which shows as an empty field.
    switch (aNode.type)
    {
      case 'c': typeStr = "Container";
                break;

      case 'd': typeStr = "Disk Directory";
                break;

      case 'f': typeStr = "Data File";
                break;

      case 'v': typeStr = "Disk Volume";
                break;

      case 'z': typeStr = "Zip File";
                break;
    }

    typeField.setText(typeStr);

    String pathStr = "";

    // Each component's string form gets a leading slash, so a path of Root, Music, a.mp3 gives
    // /Root/Music/a.mp3. A null path shows just /.
    if (aPath != null)
    {
      for (int i = 0; i < aPath.getPathCount(); i++)
      {
        pathStr = pathStr + "/" + aPath.getPathComponent(i);
      }
    }
    else
    {
      pathStr = "/";
    }
    pathField.setText(pathStr);
  }

  protected void loadID3Tag()
  {
    if (aNode.id3tag != null)
    {
      titleField.setText(aNode.id3tag.title);
      artistField.setText(aNode.id3tag.artist);
      albumField.setText(aNode.id3tag.album);
      yearField.setText(aNode.id3tag.year);
      commentField.setText(aNode.id3tag.comment);

      // A stored genre index past the end of GENRES falls back to the last, default entry, so
      // setSelectedIndex stays in range.
      if (aNode.id3tag.genre >= newNode.id3tag.GENRES.length)
      {
        genreList.setSelectedIndex(newNode.id3tag.GENRES.length - 1);
      }
      else
      {
        genreList.setSelectedIndex(aNode.id3tag.genre);
      }
    }
    else
    {
      // Clears every field, so values from a previously loaded node do not carry over into a
      // reused dialog.
      titleField.setText("");
      artistField.setText("");
      albumField.setText("");
      yearField.setText("");
      commentField.setText("");
      genreList.setSelectedIndex(newNode.id3tag.GENRES.length - 1);
    }
  }

  /**
   * Updates the dialog with the new node and path.
   */
  public void loadNode(HDataNode newNode, TreePath newPath)
  {
    setTitle(newNode + " - Properties");

    // Setting both aNode and newNode to the new node discards any clone left over from before.
    // Every tab is then refilled for that node and path.
    this.newNode = newNode;
    this.aNode = newNode;
    this.aPath = newPath;

    loadGeneral();
    loadID3Tag();
    loadThumbnail();
  }

  protected void loadThumbnail()
  {
    try
    {
      // retrieveBlob reports whether a thumbnail is available for the node. When it is, the node's
      // thumbnail becomes the icon and its width and height form the caption, for example 160x120.
      if (database.retrieveBlob(aNode))
      {
        thumbnailLabel.setIcon(new ImageIcon(aNode.thumbnail));
        thumbnailLabel.setText(aNode.width + "x" + aNode.height);
      }
      else
      {
        thumbnailLabel.setIcon(null);
        thumbnailLabel.setText("No thumbnail.");
      }
    }
    catch (IOException ioe)
    {
      // A read failure is shown in the label rather than thrown, so the dialog still opens.
      thumbnailLabel.setIcon(null);
      thumbnailLabel.setText("No thumbnail. Error reading database.");
    }
  }

  /**
   * Removes a property change listener from the collection.
   */
  public void removePropertiesChangeListener(PropertiesChangeListener pcl)
  {
    eventListeners.remove(PropertiesChangeListener.class, pcl);
  }

  /**
   * Removes a properties stick listener from the collection.
   */
  public void removePropertiesStickListener(PropertiesStickListener psl)
  {
    eventListeners.remove(PropertiesStickListener.class, psl);
  }

  /**
   * Static method to create the properties dialog, add a stick listener,
   * a change listener, and show the dialog.
   */
  public static void showDialog(JFrame mainFrame,
                                HDataNode newNode,
                                TreePath aPath,
                                HDatabase database,
                                PropertiesStickListener psl,
                                PropertiesChangeListener pcl )
  {
    // Both listeners are registered before the dialog becomes visible. Because the dialog is
    // modeless, this method returns right after showing it.
    PropertiesDialog dialog = new PropertiesDialog(mainFrame, newNode, aPath, database);
    dialog.addPropertiesStickListener(psl);
    dialog.addPropertiesChangeListener(pcl);
    dialog.setVisible(true);
  }
}
