import java.util.EventListener;

/**
 * A class implementing this interface is responsible for managing
 * properties dialogs.
 */
public interface PropertiesStickListener extends EventListener
{
  /**
   * Add a sticking properties window.
   */
  public void addStickDialog(PropertiesDialog pdialog);

  /**
   * Remove a sticking properties window.
   */
  public void removeStickDialog(PropertiesDialog pdialog);
}
