/*
 * Shows a non-modal help window that loads DiskIndexer.html from the working directory into a
 * read-only HTML pane. The pane lets the user follow the page's links. The constructor builds the
 * file URL, loads the page, registers the dialog as the pane's hyperlink listener and lays out a
 * location field, the scrolling pane and a status label. If the first load fails, it reports the
 * error and disposes the dialog. hyperlinkUpdate keeps the location field in step with each
 * clicked link.
 */
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.io.IOException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

public class HelpDialog extends JDialog implements HyperlinkListener
   {
   JEditorPane editorPane = new JEditorPane ();
   JScrollPane editorScrollPane = new JScrollPane (editorPane);
   JTextField location = new JTextField ();
   JLabel status = new JLabel ();
   HelpDialog (JFrame owner)
      {
      // The false argument makes the dialog non-modal, so the owner frame stays usable while help
      // is open.
      super (owner,"Help",false);
      editorPane.setEditable(false);
      // For example, with user.dir set to /home/u and a separator of "/", page becomes
      // "file:/home/u/DiskIndexer.html".
      String page="file:"
         +System.getProperty("user.dir")+System.getProperty ("file.separator")
         +"DiskIndexer.html";
      try
         {
	 URL url = new URL (page);
         // If the file can't be read, setPage throws IOException, which skips the listener and
         // layout below and goes to the error dialog.
         editorPane.setPage(url);
         editorPane.addHyperlinkListener (this);
         editorScrollPane.setVerticalScrollBarPolicy (JScrollPane
            .VERTICAL_SCROLLBAR_ALWAYS);
	 editorScrollPane.setPreferredSize(new Dimension(400, 300));
         // create the top box for the "Location:" JLabel and display URL JTextField
         location.setText (page);
	 Container top = new JPanel ();
	 top.setLayout (new BoxLayout (top, BoxLayout.X_AXIS));
	 top.add (new JLabel ("Location:"));
	 top.add (Box.createRigidArea (new Dimension (5, 0)));
	 top.add (location);
	 JPanel contentPane = new JPanel (new BorderLayout (5, 5));
	 contentPane.add (top, BorderLayout.NORTH);
	 contentPane.add (editorScrollPane, BorderLayout.CENTER);
	 contentPane.add (status, BorderLayout.SOUTH);
	 contentPane.setBorder (BorderFactory.createEmptyBorder(5, 5, 5, 5));
	 getContentPane() .add (contentPane);
	 pack ();
	 setLocationRelativeTo (owner);
         }
      catch (IOException e)
         {
	 JOptionPane.showMessageDialog(owner, "Could not load "+page,
            "Error", JOptionPane.ERROR_MESSAGE);
         // When loading fails, nothing has been added to the content pane before the dialog is
         // released.
         dispose ();
	 }
      }
   public void hyperlinkUpdate (HyperlinkEvent event)
      {
      // Only ACTIVATED events (clicks) are handled; ENTERED and EXITED events from hovering are
      // ignored.
      if (event.getEventType () == HyperlinkEvent.EventType.ACTIVATED)
         {
	 JEditorPane pane = (JEditorPane)event.getSource ();
         // get the new URL and display it
         location.setText (event.getURL ().toString ());
         // links that target a frame are handled by the HTML document itself
         if (event instanceof HTMLFrameHyperlinkEvent)
            {
            HTMLFrameHyperlinkEvent evt = (HTMLFrameHyperlinkEvent)event;
            HTMLDocument doc = (HTMLDocument)pane.getDocument();
            doc.processHTMLFrameHyperlinkEvent (evt);
            }
         else
            {
            try
               {
               pane.setPage (event.getURL ());
               }
            catch (Throwable t)
               {
	       t.printStackTrace ();
               // The field was already set to the failed URL above, so it is reset to the page
               // still shown. String.valueOf turns a null page into "null".
               location.setText (String.valueOf (pane.getPage ()));
               JOptionPane.showMessageDialog(this, "Could not load "+event.getURL (),
                  "Error", JOptionPane.ERROR_MESSAGE);
               }
	    }
         }
      }
   }
