/*
 * Holds static icons read from the current look-and-feel through UIManager, plus standard icon
 * sizes and invisible spacer icons. The UIManager lookups run once, when the class is first
 * loaded, so a later look-and-feel change is not reflected here. A field is null when the
 * look-and-feel has no Icon under that key.
 */
package oz.zomg.fileaxy._common.gui.icon;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.UIManager;

import oz.zomg.fileaxy._common.Design;

/**
 * Default system-icons.
 */
public class IconConstants implements Design.Constant
{
// ALERT
public static final Icon ALERT_ERROR_ICON = UIManager.getIcon("OptionPane.errorIcon");
/**
 * Standard icons used by option panes for each kind of message.
 */
public static final Icon ALERT_INFO_ICON = UIManager.getIcon("OptionPane.informationIcon");
public static final Icon ALERT_QUESTION_ICON = UIManager.getIcon("OptionPane.questionIcon");
public static final Icon ALERT_WARN_ICON = UIManager.getIcon("OptionPane.warningIcon");

// FILE VIEW
public static final Icon FILE_COMPUTER_ICON = UIManager.getIcon("FileView.computerIcon");
/**
 * File-view icons, as used when listing files, folders and drives.
 */
public static final Icon FILE_DIRECTORY_ICON = UIManager.getIcon("FileView.directoryIcon");
public static final Icon FILE_FILE_ICON = UIManager.getIcon("FileView.fileIcon");
public static final Icon FILE_FLOPPY_ICON = UIManager.getIcon("FileView.floppyDriveIcon");
public static final Icon FILE_DRIVE_ICON = UIManager.getIcon("FileView.hardDriveIcon");

// FILE CHOOSER
public static final Icon CHOOSER_HOME_ICON = UIManager.getIcon("FileChooser.homeFolderIcon");
/**
 * Toolbar icons from the file chooser for going home, making a new folder, going up, and switching
 * between detail and list view.
 */
public static final Icon CHOOSER_MKDIR_ICON = UIManager.getIcon("FileChooser.newFolderIcon");
public static final Icon CHOOSER_UP_ICON = UIManager.getIcon("FileChooser.upFolderIcon");
public static final Icon CHOOSER_DETAIL_ICON = UIManager.getIcon("FileChooser.detailsViewIcon");
public static final Icon CHOOSER_LIST_ICON = UIManager.getIcon("FileChooser.listViewIcon");

// TREE
public static final Icon TREE_COLLAPSED_ICON = UIManager.getIcon("Tree.collapsedIcon");
/**
 * Tree icons for the expand and collapse handles, leaves, and closed and open nodes.
 */
public static final Icon TREE_EXPANDED_ICON = UIManager.getIcon("Tree.expandedIcon");
public static final Icon TREE_LEAF_ICON = UIManager.getIcon("Tree.leafIcon");
public static final Icon TREE_CLOSED_ICON = UIManager.getIcon("Tree.closedIcon");
public static final Icon TREE_OPENED_ICON = UIManager.getIcon("Tree.openIcon");

// GENERIC SIZED CONSTANTS
public static final int PIXELS_HxW_MICRO = 7;
/**
 * Square side lengths in pixels for icons of each named size.
 */
public static final int PIXELS_HxW_TINY = 9;
public static final int PIXELS_HxW_SMALL = 13;
public static final int PIXELS_HxW_MEDIUM = 15;
public static final int PIXELS_HxW_LARGE = 19;
public static final int PIXELS_HxW_XL = 36;
public static final int PIXELS_HxW_JUMBO = 48;
public static final int PIXELS_HxW_GRANDE = 72;

// HOST OS
public static final int SMALL_HOST_OS_ICON_PIX = 16;
/**
 * Pixel sizes for the small and large icons of the host operating system.
 */
public static final int LARGE_HOST_OS_ICON_PIX = 32;

/**
 * Paints nothing, but takes up 16 by 16 pixels, so it can pad labels or cells that have no icon
 * and keep them aligned with ones that do.
 */
public static final Icon SPACER_16x16_ICON = new Icon()
{
 @Override
 public void paintIcon(Component component, Graphics graphics, int xOffset, int yOffset)
 { }

 @Override
 public int getIconWidth()
 { return 16; }

 @Override
 public int getIconHeight()
 { return 16; }
};

/**
 * A spacer that reserves horizontal room only.
 */
public static final Icon SPACER_16x1_ICON = new Icon()
{
 @Override
 public void paintIcon(Component component, Graphics graphics, int xOffset, int yOffset)
 { }

 @Override
 public int getIconWidth()
 { return 16; }

 @Override
 public int getIconHeight()
 { return 1; }
};

/**
 * A spacer that reserves vertical room only.
 */
public static final Icon SPACER_1x16_ICON = new Icon()
{
 @Override
 public void paintIcon(Component component, Graphics graphics, int xOffset, int yOffset)
 { }

 @Override
 public int getIconWidth()
 { return 1; }

 @Override
 public int getIconHeight()
 { return 16; }
};

/**
 * Holds only static constants; no instances are made.
 */
private IconConstants() { }
}
