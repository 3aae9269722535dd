/*
 * Window listener for the main DiskIndexer window. On first activation it focuses the directory
 * tree, and on closing it stores the window's position, size and split divider location in the
 * options, flushes all buffered database pages and saves the properties before exiting.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class DiskIndexerClosure extends WindowAdapter {
        
    private final DiskIndexer mainWindow;
    boolean focusSet;
    
    DiskIndexerClosure(final DiskIndexer mainWindow) {
        this.mainWindow = mainWindow;
        this.focusSet = false;
    }
    
    public void windowActivated(WindowEvent e) {
        if( !focusSet ) {
            mainWindow.fileManagerPanel.dirTree.requestFocus();
        }
        focusSet = true;
    }
    
    public void windowClosing(WindowEvent e) {
        // update preferences values
        DiskIndexer.options.put("diskindexer.x", 
                  String.valueOf(mainWindow.getLocation().x));
        DiskIndexer.options.put("diskindexer.y", 
                  String.valueOf(mainWindow.getLocation().y));
        DiskIndexer.options.put("diskindexer.width", 
                  String.valueOf(mainWindow.getSize().width));
        DiskIndexer.options.put("diskindexer.height", 
                  String.valueOf(mainWindow.getSize().height));
        DiskIndexer.options.put("diskindexer.divider.x", 
                  String.valueOf(mainWindow.fileManagerPanel.splitPanel.getDividerLocation()));
        
        // flush database
        mainWindow.bufferManager.flushAllPages();
        DiskIndexer.saveProperties();
        System.exit(0);
    }
}
