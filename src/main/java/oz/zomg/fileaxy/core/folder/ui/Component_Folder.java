/*
 * Draws a folder as a small special-folder icon at the left edge, followed by the folder name laid
 * out by the multiline-label superclass and shifted right by a fixed offset. The icon is rebuilt
 * on every paint from the files browser reached through the parent series controller, by combining
 * favorite, protected, trash, home, root, existence and path-association flags into one lookup.
 * The preferred size adds the same offset to the label width and never drops below the assumed
 * icon height. Mouse events are enabled in the constructor so that presses reach mousePressed,
 * which opens a directory popup menu or shows the directory in the scrollery.
 */
package oz.zomg.fileaxy.core.folder.ui;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.Icon;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.gui.MouseEventAdaptable;
import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.impl.Component_MultilineLabel;
import oz.zomg.fileaxy._common.gui.util.AwtAccessorUtil;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.io.util.DirectoryUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.util.DelimitUtil;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.Scrollery;
import oz.zomg.fileaxy.browser.associator.Associator_Path;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.browser.series.SeriesController_Path;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.GlobalPersister;
import oz.zomg.fileaxy.core.MiscUtil;
import oz.zomg.fileaxy.core.TheApplication;
import oz.zomg.fileaxy.core.folder.Folder;
import oz.zomg.fileaxy.core.folder.FolderUtil;
import oz.zomg.fileaxy.gui.menu.JMenu_Fb_Directory;

/**
 * Paints Folder like this:
 *
 * <pre>
 * +--+---------------------------------------------+
 * |<>|long wrapped text that usually does not fit i|
 * +--+---------------------------------------------+
 * </pre>
 */
public class Component_Folder extends Component_MultilineLabel implements DirectoryUtil.Providable,
    Folder.Providable, MouseEventAdaptable, Design.GrUi {

    private final static int _H_MARGIN = 4;
    private final static int _V_MARGIN = 4;
    /**
     * Minimum preferred height, so a single line of text still leaves room for a 16-pixel icon.
     */
    private final static int _ASSUME_ICON_WxH = 16;
    private final static int _LINE_CHAR_COUNT = 48;
    /**
     * Horizontal gap in pixels reserved for the icon, which is drawn at x 0; for example, a
     * 100-pixel-wide label gets a preferred width of 122.
     */
    private final static int _H_SHOVE = 22;
    private final static Font _FONT_FOR_CHILD_FOLDER = Constants.FONT_SERIF_12;
    private final static GlobalPersister _GLOBAL_PERSISTER = TheApplication.INSTANCE.getGlobalPersister();

    // final variables
    private final SeriesController_Path fParentScPath;
    private final Folder fFolder;

    public Component_Folder(SeriesController_Path parentScPath, Folder folder) {
        super(folder.getFolderName(), _LINE_CHAR_COUNT, DelimitUtil.FILE_DELIMITER1, UiConstants.ZERO_INSET,
            null);
        AwtAccessorUtil.selfLocking(this);
        fFolder = folder;
        fParentScPath = parentScPath;
        // No mouse listener is added, so without this mask AWT would not deliver mouse events to
        // processMouseEvent at all.
        enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    }

    /**
     * Nothing is cached: each paint recomputes every flag, so a folder that becomes a favorite,
     * moves to trash or stops existing is shown correctly on the next repaint.
     */
    private Icon getIcon() {
        FilesBrowser fb = fParentScPath.getFilesBrowser();
        String folderPathName = fFolder.getAbsolutePathName();
        File dir = provideDirectory();
        Associator_Path associator = (Associator_Path) fb.getAssociatorCast(EAssociation.PATH);

        boolean isFavorite = fb.getPathsFavorited().isFavorite(dir);
        boolean isTrash = PathNameUtil.isEqual(folderPathName, _GLOBAL_PERSISTER.getTrashPathName());

        boolean isHome = PathNameUtil.isEqual(folderPathName, PathNameUtil.USER_HOME_PATH_NAME);
        // Home is never treated as root; otherwise a folder counts as root when its path equals
        // its partition name, when it is a mounted volume, or when java.io.File reports no parent.
        boolean isRoot = ! isHome &&
            (   folderPathName.equals(PathNameUtil.getPartitionName(folderPathName))
                || DirectoryUtil.isMountedVolume(dir)
                || dir.getParent() == null
            );
        boolean isFolderExist = fFolder.isExists();
        boolean isAssociated = associator.has(dir);

        // The protected flag is checked only for favorites, so a non-favorite is never passed as
        // protected.
        return FolderUtil.getSpecialFolderIcon(fb, dir, isTrash, isHome, isRoot,
            isFavorite && fb.getPathsFavorited().isProtected(folderPathName), isFavorite, isFolderExist,
            isAssociated
        );
    }

    // interface Folder.Providable
    @Override
    public Folder provideFolder() {
        return fFolder;
    }

    @Override
    public File provideDirectory() {
        return fFolder.toDir();
    }


    // java.awt.Component
    @Override
    public Font getFont() {
        return _FONT_FOR_CHILD_FOLDER;
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        return new Dimension(_H_SHOVE + d.width, Math.max(_ASSUME_ICON_WxH, d.height));
    }

    @Override
    public void paint(Graphics g) {
        // Shifting the origin makes the superclass draw its text 22 pixels to the right;
        // translating back restores the origin so the icon lands at 0,0 inside the reserved gap.
        g.translate(_H_SHOVE, 0);
        super.paint(g);
        g.translate(-_H_SHOVE, 0);

        // icon
        getIcon().paintIcon(this, g, 0, 0);
    }

    @Override
    public Color getForeground() {
        // Portal names always get the portal color; other folders are dark gray when they exist
        // and get the non-existent color otherwise.
        if (!FolderUtil.isPortal(fFolder.getFolderName())) {
            return fFolder.isExists() ? Color.DARK_GRAY : Constants.COLOR_NON_EXIST;
        }
        return Constants.COLOR_PORTAL;
    }

    // java.lang.Object
    @Override
    public String toString() {
        return fFolder.getFolderName();
    }


    // never takes keyboard focus
    @Override
    public boolean isFocusable() {
        return false;
    }


    // mouse event
    @Override
    protected void processMouseEvent(MouseEvent e) {
        // The superclass runs first so any registered mouse listeners still receive every event
        // before the press is handled here.
        super.processMouseEvent(e);
        if (e.getID() == MouseEvent.MOUSE_PRESSED) {
            mousePressed(e);
        }
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // The popup trigger is tested first, so a press that is both a trigger and a left button
        // opens the menu instead of navigating; a shifted left press does neither.
        if (GuiUtil.isPopupMenuTrigger(e)) {
            repaint();
            new JMenu_Fb_Directory(fParentScPath.getFilesBrowser(), e, provideDirectory(), MiscUtil.getMoveOrCopy(e))
                .showPopup(this, e);
        }
        else if (! e.isShiftDown() && e.getButton() == MouseEvent.BUTTON1) {
            // plain left click shows this directory in the scrollery
            fParentScPath.getFilesBrowser().getScrollery().show(
                provideDirectory(), Scrollery.EWhenFolderContainsNoFile.DIR_PICKER
            );
        }
    }


}
