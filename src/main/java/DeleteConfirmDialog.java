/*
 * Modal dialog asking the user to confirm deletion of the listed items and everything they
 * contain. showDialog blocks in setVisible until a button or the window close calls dispose, then
 * returns rc, which is true only when Ok was pressed.
 */
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class DeleteConfirmDialog extends JDialog implements ActionListener {
    JTextArea    message = new JTextArea("Are you sure you want to delete the following\n" +
                                         "files/directories and all they contain?");
    JList        objectList;
    JScrollPane  scrollList;
    JButton      ok = new JButton("Ok"), 
                 cancel = new JButton("Cancel");
    JPanel       buttonPane = new JPanel();
    /**
     * Stays false unless Ok is pressed, so closing the window counts as a refusal.
     */
    boolean      rc = false;
    JFrame       mainFrame;
    
    public DeleteConfirmDialog(JFrame mainFrame, Object[] list) {
        super(mainFrame, "Delete Confirmation", true);
        this.mainFrame = mainFrame;
        
        // A transparent, read-only text area shows the two-line message like a label.
        message.setOpaque(false);
        message.setEditable(false);
        objectList = new JList(list);
        scrollList = new JScrollPane(objectList);
        
        buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
        buttonPane.add(ok);
        buttonPane.add(Box.createRigidArea(new Dimension(5,0)));
        buttonPane.add(cancel);
        ok.addActionListener(this);
        cancel.addActionListener(this);
        ok.setMnemonic(KeyEvent.VK_O);
        cancel.setMnemonic(KeyEvent.VK_C);
        
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.add(message);
        p.add(Box.createRigidArea(new Dimension(0,5)));
        p.add(scrollList);
        p.add(Box.createRigidArea(new Dimension(0,5)));
        p.add(buttonPane);
        p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        
        
        this.addWindowListener(
            //==== BEGIN Anonymous WindowAdapter
            new WindowAdapter() { 
                boolean focusSet = false;
                public void windowActivated(WindowEvent e) {
                    if( !focusSet ) {
                        // Focus starts on Cancel, the choice that deletes nothing, and only on the
                        // first activation.
                        cancel.requestFocus();
                        focusSet = true;
                    }
                }
                public void windowClosing(WindowEvent e) {
                    dispose();
                    DeleteConfirmDialog.this.mainFrame.requestFocus();
                }
            }
            //==== END Anonymous WindowAdapter
        );
        
        getContentPane().add(p);
        
        pack();
        setLocationRelativeTo(mainFrame);
    }
    
    /**
     * Any command other than Ok sets rc to false; both paths close the dialog and hand focus back
     * to the main window.
     */
    public void actionPerformed(ActionEvent e) {
        String action = e.getActionCommand();
        
        if( action == "Ok" ) {
            rc = true;
        }
        else {
            rc = false;
        }
        
        dispose();
        mainFrame.requestFocus();
    }
    
    public static boolean showDialog( JFrame mainFrame, Object[] list ) {
        DeleteConfirmDialog   d = new DeleteConfirmDialog(mainFrame, list);
        
        d.setVisible(true);
        return d.rc;
    }

}
