/*
 * Shows one directory as a series: its files plus a head panel that holds the wrapped path, a
 * Mini/Maxi button, the select button, an info label and an optional panel of child folders. The
 * constructor resolves the shared Folder for the path, builds a tail panel ordered by the
 * comparator and places the head inside it. Operations on child directories go to the
 * ChildDirectoryActionable, keyed by this path. setChildFolders creates or refills the
 * child-folder panel on the event thread. A refresh re-reads the child folders and then runs a
 * task whose callback removes the files it reports and re-imports the directory.
 */
package oz.zomg.fileaxy.browser.series;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Comparator;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.factory.JPanelFactory;
import oz.zomg.fileaxy._common.gui.impl.AJButton_Mute;
import oz.zomg.fileaxy._common.gui.impl.Component_MultilineLabel;
import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.util.DelimitUtil;
import oz.zomg.fileaxy._common.util.Util;
import oz.zomg.fileaxy.browser.Commander;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.PathsFavorited;
import oz.zomg.fileaxy.browser.Ui;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.GlobalPersister;
import oz.zomg.fileaxy.core.MiscUtil;
import oz.zomg.fileaxy.core.TheApplication;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfPredicates;
import oz.zomg.fileaxy.core.file.ui.FileControllable;
import oz.zomg.fileaxy.core.folder.BrowserFolderAttributes;
import oz.zomg.fileaxy.core.folder.ChildDirectoryActionable;
import oz.zomg.fileaxy.core.folder.Folder;
import oz.zomg.fileaxy.core.folder.FolderCentral;
import oz.zomg.fileaxy.gui.menu.series.JMenu_Series_Path;
import oz.zomg.fileaxy.task.CancelTask_FileNotFound;

@SuppressWarnings("WeakerAccess")
public class SeriesController_Path extends ASeriesController {

    /**
     * Always true, so both the constructor and setChildFolders build or update the child-folder
     * panel.
     */
    @SuppressWarnings("PointlessBooleanExpression") private static final boolean _IS_POPULATING_WITH_IMPLIED_FOLDERS = true;
    @SuppressWarnings("PointlessBooleanExpression") private static final boolean _IS_SUBDIRS_RECHECK_UPON_CONSTRUCTION = false;

    /**
     * Wrap width passed to the multiline path label along with the directory delimiter.
     */
    private static final int _FOLDER_NAME_WRAP_AT = 32;

    /** Display string. */
    private static final String _HIDE = "Mini";

    /** Display string. */
    private static final String _SHOW = "Maxi";

    /**
     * Shared instance looked up by path name from FolderCentral, not created here.
     */
    private final Folder fFolder;

    /**
     * getComponent and getContainer both return this panel, so series content is added to the same
     * panel that holds the head.
     */
    private final JPanel jPanel_tail;
    private final _JPanel_PathSC_Head jPanel_head;

    private final String fParentPathName;

    /**
     * Every child method below passes fParentPathName as the key, so results depend on what that
     * helper has registered for this path.
     */
    private final ChildDirectoryActionable fChildDirActionable;

    public SeriesController_Path(FilesBrowser filesBrowser,
                                 String parentPathName,
                                 ChildDirectoryActionable assoc,
                                 Comparator<Component> comparator) {
        super(filesBrowser);

        // The folder must be resolved before the head panel is built, because the head reads its
        // ordered child folders.
        fFolder = FolderCentral.getFolder(parentPathName);
        fParentPathName = parentPathName;
        fChildDirActionable = assoc;

        jPanel_tail = new JPanel_SeriesController_Tail(this, comparator);
        jPanel_head = new _JPanel_PathSC_Head(this, fFolder, parentPathName);

        // The head goes in first; reset re-adds it after clearing the container so it is not lost.
        jPanel_tail.add(jPanel_head);
    }

    public Folder getFolder() {
        return fFolder;
    }

    public int countChildren() {
        return fChildDirActionable.countChildrenFCs(fParentPathName);
    }

    public Regfi[] getChildRfs() {
        return fChildDirActionable.getChildRfs(fParentPathName);
    }

    public void removeChildren() {
        fChildDirActionable.removeChildrenFCs(fParentPathName);
    }

    public void minimizeChildren() {
        fChildDirActionable.minimizeChildrenFCs(fParentPathName);
    }

    public void selectChildren() {
        fChildDirActionable.selectChildrenFCs(fParentPathName);
    }

    /**
     * Must run on the event dispatch thread. An existing panel just receives the new list.
     * Otherwise a panel is created only for a non-empty array, and it may still come back null, in
     * which case nothing is added. Example: a first call with an empty array adds nothing; a later
     * call with three folders creates, stores and appends the panel.
     */
    public void setChildFolders(Folder[] childFoldersUnordered) {
        assert SwingUtilities.isEventDispatchThread();

        if (_IS_POPULATING_WITH_IMPLIED_FOLDERS) {
            JPanel_OrderedChildFolders jPanel_vChildFolders = jPanel_head.vChildFoldersPanel;

            if (jPanel_vChildFolders != null) {
                jPanel_vChildFolders.setUnfiltered(childFoldersUnordered);
            } else if (Util.isOneOrMore(childFoldersUnordered)) {
                jPanel_vChildFolders = JPanel_OrderedChildFolders.create(this, childFoldersUnordered);
                if (jPanel_vChildFolders != null) {
                    jPanel_head.vChildFoldersPanel = jPanel_vChildFolders;
                    jPanel_head.add(jPanel_vChildFolders);
                }
            }

            if (jPanel_vChildFolders != null) {
                //  Force head panel to be recalculated so that label appears.
                if (!jPanel_vChildFolders.isValid()) {
                    // Validation starts from the tail, which contains the head, so both are laid
                    // out again in one pass.
                    jPanel_head.invalidate();
                    jPanel_tail.invalidate();
                    jPanel_tail.validate();
                }
            }

        }
    }

    public void refreshSubirectoriesAndFiles() {
        // Child folders are refreshed before the file task is built, and getChildRfs supplies the
        // files to check.
        getFolder().refreshChildFolders();

        final CancelTask_FileNotFound task = new CancelTask_FileNotFound("Refreshing Path", getFilesBrowser(),
                                                                         RfPredicates.ENegate.DISABLE,
                                                                         getChildRfs(),
                                                                         GuiUtil.edtWrappedConsumer((filesBrowser,regfis) -> {
                                                                             final Commander commander = filesBrowser.getCommander();
                                                                             commander.remove(regfis);
                                                                             commander.recursiveImport(new File(fParentPathName));
                                                                         }));

        task.offer();
    }

    /**
     * Toggles auto-sync of this path, making it a favorite first if it is not one yet.
     */
    public void watch() {
        final PathsFavorited pathsFavorited = getFilesBrowser().getPathsFavorited();

        // addFavorites gets a single path, so element 0 is its new entry; an existing favorite is
        // looked up by directory instead; either way auto-sync is toggled on that entry.
        final File dir = fFolder.toDir();
        ((!pathsFavorited.isFavorite(dir))
                ? pathsFavorited.addFavorites(fParentPathName)[0]
                : pathsFavorited.getFavoriteDir(dir))
                .toggleAutoSync(pathsFavorited);
    }

    @Override
    public void reset() {
        // Restores the head's initial texts, then empties the shared container and puts back only
        // the head.
        jPanel_head.jLabel_seriesInfo.setText("");
        jPanel_head.ab_seriesSelectDeselect.setText("Select");
        jPanel_head.ab_seriesShowHide.setText(_HIDE);
        this.getContainer().removeAll();
        this.getContainer().add(jPanel_head);
        super.reset();
    }

    @Override
    public void refreshDescriptiveText() {
        jPanel_head.refreshDescriptiveText();
    }

    /**
     * The head's button label is updated before the base applies the minimize state to the series.
     */
    @Override public void minimizeSeries(boolean isMinimize) {
        jPanel_head.setMinimizeSeries(isMinimize);
        super.minimizeSeries(isMinimize);
    }

    @Override public void selectSeries(boolean isSelect) {
        jPanel_head.setSelectSeries(isSelect);
        super.selectSeries(isSelect);
    }

    @Override
    public Component getComponent() {
        return jPanel_tail;
    }

    @Override
    public Container getContainer() {
        return jPanel_tail;
    }

    @Override
    public JMenu_ createContextMenu(MouseEvent mouseEvent) {
        // Folder attributes are built from this controller, and the move-or-copy mode is derived
        // from the triggering mouse event.
        final BrowserFolderAttributes browserFolderAttributes = new BrowserFolderAttributes(this);
        return new JMenu_Series_Path(this, browserFolderAttributes, mouseEvent, MiscUtil.getMoveOrCopy(mouseEvent));
    }

    @Override
    public EAssociation getPurpose() { return EAssociation.PATH; }

    @Override
    public String toString() { return fParentPathName; }

    //  ---------------------------------------------------------------------------------------------------------------
    //  S U B
    //  ---------------------------------------------------------------------------------------------------------------

    @SuppressWarnings("UnusedAssignment")
    private static class _JPanel_PathSC_Head extends JPanel_SeriesController_Head {

        /**
         * Fetched once from the application singleton when the class loads; used only for the
         * trash path.
         */
        private static final GlobalPersister _GLOBAL_PERSISTER = TheApplication.INSTANCE.getGlobalPersister();

        private final AbstractButton ab_seriesShowHide;
        /**
         * Null until a child-folder panel exists; both the constructor and setChildFolders write
         * it.
         */
        private volatile JPanel_OrderedChildFolders vChildFoldersPanel = null;

        _JPanel_PathSC_Head(SeriesController_Path parent, Folder folder, String parentPathName) {
            super(parent, JPanelFactory.HORIZONTAL_LEFT_FLOW_LAYOUT, true);

            // Exact string match against the persisted trash path; the trash path label gets a
            // pink background instead of the path colour.
            final boolean isTrashcan = _GLOBAL_PERSISTER.getTrashPathName().equals(parentPathName);

            final JPanel jp = new JPanel(NON_HORIZ_EXPANDING_VERTICAL_FLOW_LAYOUT);
            jp.setBackground(SC_HEADER_COLOR);

            final Component_MultilineLabel jl_fileSeries = new Component_MultilineLabel(parentPathName, _FOLDER_NAME_WRAP_AT, DelimitUtil.DIRECTORY_DELIMITER1, UiConstants.GAP_INSET, Color.BLACK);
            jl_fileSeries.setFont(MEDIUM_FONT);
            jl_fileSeries.setForeground(Color.GRAY);
            jl_fileSeries.setBackground(!isTrashcan ? Constants.COLOR_PATH : Color.PINK);

            // The field is assigned as the button is added; the select button and the info label
            // come from the base head panel.
            jp.add(ab_seriesShowHide          = new _HideButton(parent));
            jp.add(ab_seriesSelectDeselect);
            jp.add(jLabel_seriesInfo);

            add(jp);
            add(jl_fileSeries);

            if (_IS_POPULATING_WITH_IMPLIED_FOLDERS) {
                // create may return null, in which case no child-folder panel is stored or shown.
                final JPanel_OrderedChildFolders jPanel_vChildFolders =
                        JPanel_OrderedChildFolders.create(parent, folder.getOrderedChildFolders());

                if (jPanel_vChildFolders != null) {
                    this.vChildFoldersPanel = jPanel_vChildFolders;
                    this.add(jPanel_vChildFolders);
                }
            }

        }

        /**
         * Labels the show/hide button according to whether the series is minimized.
         */
        @Override void setMinimizeSeries(boolean isMinimize) {
            // A minimized series offers Maxi to expand it; otherwise the button offers Mini.
            final String display = isMinimize ? _SHOW : _HIDE;
            ab_seriesShowHide.setText(display);
        }

    } //  ***********************************************************************

    /**
     * Mini/Maxi button that also unregisters a path left with no files and no subdirectories.
     */
    private static class _HideButton extends AJButton_Mute {

        private final SeriesController_Path fSeriesController_Path;

        private _HideButton(SeriesController_Path seriesController_Path) {
            super(_HIDE, null);
            fSeriesController_Path = seriesController_Path;
            setPreferredSize(BUTTON_DIM);
        }

        @Override protected void processMouseEvent(MouseEvent mouseEvent) {
            super.processMouseEvent(mouseEvent);

            if (mouseEvent.getID() == MouseEvent.MOUSE_PRESSED) {
                // A popup shown for this press consumes it, and no toggle happens.
                final boolean isConsumed = Ui.showPopupIfNecessary(mouseEvent, fSeriesController_Path);
                if (isConsumed) return;
                final SeriesController_Path spc = fSeriesController_Path;
                final boolean seriesIsEmpty = spc.isEmpty();
                final boolean noSubdirectories = spc.countChildren() == 0;
                // Example: no files and zero child directories hides the series and removes the
                // path from the imported paths; otherwise the press toggles minimizing.
                final boolean doUnregisterPath = seriesIsEmpty && noSubdirectories;

                if (doUnregisterPath) {
                    spc.getComponent().setVisible(false);
                    spc.getFilesBrowser().getPathsImported().removePath(spc.fParentPathName);

                } else {
                    // Minimizes unless every file is already minimized, so a mixed series
                    // minimizes fully; child directories are minimized only when minimizing, not
                    // when expanding.
                    final boolean isMinimize = !spc.allMatch(FileControllable::isMinimized);
                    spc.minimizeSeries(isMinimize);
                    if (isMinimize)
                        spc.minimizeChildren();

                }
            }
        }
    } //  ***********************************************************************

} //  ***************************************************************************
