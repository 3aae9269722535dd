import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.event.MenuKeyEvent;

public class MyJMenuItem extends JMenuItem
   {
   /**
    * Creates a <code>JMenuItem</code> with no set text or icon.
    */
   public MyJMenuItem () { super (); };

   /**
    * Creates a <code>JMenuItem</code> with text.
    *
    * @param text  the text of the <code>JMenuItem</code>
    */
   public MyJMenuItem (String text) { super (text); };

   /**
    * Creates a <code>JMenuItem</code> with text and a mnemonic.
    *
    * @param text      the text of the <code>JMenuItem</code>
    * @param mnemonic  the keyboard char that is the mnemonic for the button
    */
   public MyJMenuItem (String text, int mnemonic) { super (text, mnemonic); };

   /**
    * Creates a <code>JMenuItem</code> with text and an icon.
    *
    * @param text  the text of the <code>JMenuItem</code>
    * @param icon  the icon of the <code>JMenuItem</code>
    */
   public MyJMenuItem (String text, Icon icon) { super (text, icon); };

   /**
    * Creates a <code>JMenuItem</code> with no text and the specified icon.
    *
    * @param icon  the icon of the <code>JMenuItem</code>
    */
   public MyJMenuItem (Icon icon) { super (icon); };

   // Alt plus the owning menu's mnemonic is ignored here instead of being
   // handed to the menu items as a menu key event
   public void processKeyEvent (KeyEvent event, MenuElement path[],
      MenuSelectionManager manager)
      {
      // the popup menu's items have no JMenu above them
      Object invoker = ((JPopupMenu)getParent()).getInvoker();
      // Only a popup opened from a JMenu has a mnemonic to check.
      JMenu menu = (invoker instanceof JMenu) ? (JMenu)invoker : null;
      // The mnemonic is held as an upper-case key code, so a lower-case key is also matched by
      // subtracting 32: 'f' (102) gives 'F' (70).
      if (menu != null && ((char)menu.getMnemonic() == event.getKeyChar()
         || (char)menu.getMnemonic() == event.getKeyChar()-32)
         && ((event.getModifiers() & KeyEvent.ALT_MASK) > 0))
         {
         // Returning here means the key is never turned into a menu key event for this item.
         return;
         }
      else
         {
         MenuKeyEvent menuKeyEvent = new MenuKeyEvent(event.getComponent(),
               event.getID(), event.getWhen(), event.getModifiers(),
               event.getKeyCode(), event.getKeyChar(), path, manager);
         processMenuKeyEvent(menuKeyEvent);
         // Consuming the original key event keeps it from being processed further once a listener
         // has handled it.
         if (menuKeyEvent.isConsumed())
            event.consume();
         }
      }
   }
