/*
 * Builds the browser's Import From... menu. The constructor adds an Importer item, disables the
 * menu and offers a task to `TheWorker`, which adds the home folder, mounted volumes and favourite
 * folders, plus a manage-favourites item. Only after that does it enable the menu and invalidate
 * it for relayout. `_createImportComponent` turns each folder into a single `JMenuItem_File` when
 * it has no matching child folders, or otherwise into a submenu. That submenu has a header item, a
 * scrolling list of sorted child folders and a Select Imports checkbox. Clicks on `JMenuItem_File`
 * items come to `actionPerformed`, which infers the checkbox state from the item's parent
 * container. Clicks in the scrolling lists use their own callbacks, which read their checkbox
 * directly.
 */
package oz.zomg.fileaxy.gui.menu;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.factory.JPanelFactory;
import oz.zomg.fileaxy._common.gui.impl.JMenuItem_File;
import oz.zomg.fileaxy._common.gui.impl.JMenuItem_Partition;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.gui.util.ContainerUtil;
import oz.zomg.fileaxy._common.io.util.DirectoryUtil;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.Util;
import oz.zomg.fileaxy.browser.Commander;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.folder.FolderCentral;
import oz.zomg.fileaxy.gui.cell.JList_MC_Foldery;
import oz.zomg.fileaxy.gui.component.JTabs_Secondary;
import oz.zomg.fileaxy.gui.factory.MenuItemFactory;
import oz.zomg.fileaxy.task.TheWorker;

/**
 * Generates and maintains the 'Import From...' menu
 *    within a File Browser window.
 */
class JMenu_Fb_Import
    extends JMenu_Fb
    implements ActionListener {

  private static final boolean
        _IS_STANDARD_PARTITION_INFO_ITEM =
      false
        ;

  /**
   * HTML tooltip for the Importer item; the line break and underline need the HTML prefix.
   */
  private static final String
        _IMPORTER_TIP
      = "<HTML>Examine a single folder and its<BR>sub-folders using '<U>Importer</U>'";

  /**
   * Opens the Importer secondary tab rather than a chooser; it is the only item the constructor
   * wires directly.
   */
  private final AbstractButton
      jItem_ViewImporter =
            new ButtonUtil.JItem(
                                "Folder...",
                                _IMPORTER_TIP,
                                Constants.ICON_FOLDER)
      ;


  /**
   * The menu stays disabled from here until the worker task finishes adding its items.
   */
  JMenu_Fb_Import(final FilesBrowser filesBrowser) {
    super(filesBrowser, "Import From...", Constants.ICON_VERT_SPACER);


    //  Disable this menu until the menu-items are 'loaded'.
    //
    this.setEnabled(false);


    //  Put custom menu-items at top:
    //    Directory Chooser
    //    ----
    //
    this.add(this.jItem_ViewImporter)
        .addSlop()
        ;

    // The task receives this menu as `jmfi` and builds everything through it. Every folder
    // component is given `jmfi` as its action listener, so those clicks return to
    // `actionPerformed`.
    TheWorker.offerTask(
            "Gathering Folders",
            this,
            (jmfi) -> {
              final FilesBrowser
                  filesBrowserT =
                    jmfi.provideFilesBrowser()
                    ;


              //  1.  Add 'user.home'.
              //
              if (          DirectoryUtil.USER_HOME_DIR.exists()) {
                  // Home is treated as a non-root folder, so it gets a path tooltip and no usage
                  // bar.
                  jmfi.add(
                        _createImportComponent(
                                filesBrowserT,
                                false,
                                Constants.ICON_HOME,
                                Constants.DISABLE_ICON_FOLDER,
                                DirectoryUtil.USER_HOME_DIR,
                                jmfi));
              }


              //  2.  Add all FS partitions.
              //
              final File[]
                  roots       = DirectoryUtil.getMountedVolumes(true);

              // Volumes are listed only when there are fewer than 25; with 25 or more, none are
              // added. Read-only volumes get a protect icon, and each is treated as a root with a
              // partition header and a usage bar.
              if (roots.length  <  25)
                for(final File root : roots)
                  jmfi.add(
                        _createImportComponent(
                                filesBrowserT,
                                true,
                                !DirectoryUtil.isReadOnlyFileSystem(root)
                                  ? Constants.ICON_DRIVE         : Constants.ICON_DRIVE_PROTECT,
                                Constants.DISABLE_ICON_DRIVE,
                                root,
                                jmfi));


              //  3.  Add all 'favorited' folders.
              //      Split into a sub-menu when there would be more than 25 components.
              //
              final File[]
                  pathsFavorited = filesBrowserT.getPathsFavorited()
                                      .stream()
                                      .filter(Fn.not(DirectoryUtil::isMountedVolume))
                                      .sorted(FileUtil.CASE_INSENSITVE_FILE_NAME_COMPARATOR)
                                      .toArray(FileUtil.ARRAY_FACTORY);

              // Favourites exclude mounted volumes and are sorted case-insensitively by name. If
              // the components already present plus the favourites would exceed 25, they go into
              // one scrolling Favorites... submenu. For example, 10 existing components and 16
              // favourites give 26, so the submenu is used; 15 favourites would be listed inline.
              if      ((  jmfi.getComponentCount()
                          + pathsFavorited.length
                        )
                        >
                        25
                      )
                {
                  // Submenu holding the favourites when there are too many to list inline.
                  final JMenu_Fb
                      fclose_FavoriteFolders =
                        new JMenu_Fb(
                              filesBrowserT,
                              "Favorites...",
                              Constants.ICON_FOLDER_FAVORITE);

                  final JCheckBox
                      jcb_SelectImportedFiles = _createSelectImportedJcb ();

                  // Each favourite in the list imports through the clicked browser's chooser,
                  // reading this submenu's checkbox at click time.
                  JList_MC_Foldery
                      .embedScrollingFoldery(
                            filesBrowserT,
                            fclose_FavoriteFolders,
                            2,
                            Constants.ICON_FOLDER,
                            pathsFavorited,
                            UiConstants.EEnableWhen
                              .CONTAINS_ANYTHING
                              .createCachedPredicateOfDirContext(),
                            (Bfc, dir) -> Bfc.getCommander().chooserUi_Imports(jcb_SelectImportedFiles.isSelected(), dir.getAbsolutePath()));

                  // The checkbox panel sits at the bottom of the favourites list, below a
                  // separator.
                  fclose_FavoriteFolders
                      .addJSeparator()
                      .add(JPanelFactory.createPanelForMenu(jcb_SelectImportedFiles));

                  jmfi.add(fclose_FavoriteFolders);
                }
              else
                if (pathsFavorited.length  !=  0) {
                  // Inline favourites are set off by a separator and built like the home folder,
                  // so a favourite with child folders becomes its own submenu.
                  jmfi.addSeparator();

                  for(final File populatedDir : pathsFavorited)
                    jmfi.add(
                          _createImportComponent(
                                filesBrowserT,
                                false,
                                Constants.ICON_FOLDER_FAVORITE,
                                Constants.DISABLE_ICON_FOLDER,
                                populatedDir,
                                jmfi));
                }


              //  4.  Manage Favorites menu-item.
              //
              jmfi.addGap()
                  .add(
                      MenuItemFactory.createJMenuItem_ManageFavorites(
                          filesBrowserT));


              //  5.  Enable this menu, now that the sub-menu-items are built.
              jmfi.setEnabled(true);


              //  6.  Lay out the menu again with its new items.
              //
              jmfi.invalidate();
            });


    // -- Register listeners.
    this.jItem_ViewImporter.addActionListener(this);
  }



  //
  //  -- ActionListener  ---------------------------------------------
  //

  @Override
  public void actionPerformed(final ActionEvent actionEvent) {
    // Resolves the commander on every click, so actions go to the browser that currently provides
    // this menu.
    final Object
        src         = actionEvent.getSource();

    final Commander
        commander   = this.provideFilesBrowser().getCommander();


    // Importer item: switches the browser to its Importer tab.
    if      (src == this.jItem_ViewImporter) {
      commander.viewSecondaryTab(JTabs_Secondary.ESecondaryTab.Importer);
    }

    else if (src instanceof JMenuItem_File) {
      // Any `JMenuItem_File` whose listener is this menu lands here, whether it is a header inside
      // a folder submenu or a childless folder item at the top level.
      final JMenuItem_File
          jmif =  (JMenuItem_File)src;

      // Any selected `JCheckBox` found anywhere under the item's parent counts as Select Imports
      // being checked.
      final Container
          parentZ = jmif.getParent();

      // Select imported files when a sibling 'Select Imports' checkbox is checked.
      final boolean
          selectImportedFiles =
              ContainerUtil.deepChildStream(
                                JCheckBox.class,
                                parentZ)
                  .anyMatch(
                      AbstractButton::isSelected);

      // Starts the import of the item's folder, selecting the imported files only if a checked box
      // was found.
      commander.chooserUi_Imports(selectImportedFiles, jmif.getAbsolutePathName());
    }
  }






  //
  //  -- Convenience  ------------------------------------------------
  //

  private static Component _createImportComponent(
          final FilesBrowser  filesBrowser,
          final boolean       isFsRoot,
          final Icon          icon,
          final Icon          disabledIcon,
          final File          ofParentDir,
          final ActionListener actionListener) {

    // A listener is required because every component built here routes clicks back through it.
    assert actionListener != null;


    //  List the child folders passing the persisted directory filter.
    final File[]
        populatedDirs = _getChildDirs(ofParentDir, filesBrowser.getPersister().recallDirectoryFF());

    // With no child folders that pass the persisted directory filter, a plain item is returned. It
    // is enabled only if the folder contains any files, since `EEnableWhen` switches between
    // ALWAYS and NEVER.
    if(populatedDirs.length  ==  0)  {
      if (   DirectoryUtil.isContainingAnyFiles(ofParentDir))  {
        return new JMenuItem_File   (
                                ofParentDir,
                                UiConstants.EFileLabel.LEAF_NAME,
                                icon,
                                disabledIcon,
                                UiConstants.EEnableWhen.ALWAYS,
                                actionListener);
      }
      else {
        return new JMenuItem_File   (
                                ofParentDir,
                                UiConstants.EFileLabel.LEAF_NAME,
                                icon,
                                disabledIcon,
                                UiConstants.EEnableWhen.NEVER,
                                actionListener);
      }
    }

    else {
      // Folders with child folders become a submenu titled with the folder's leaf name.
      final String
          ofDirLcName = PathNameUtil.getName(ofParentDir);

      // The tooltip is computed on demand: a partition summary for roots, the HTML absolute path
      // otherwise.
      final JMenu_Fb
          fMenu = new JMenu_Fb(filesBrowser, ofDirLcName, icon) {
                      @Override
                      public String getToolTipText(final MouseEvent event) {
                        return
                            !isFsRoot
                              ? UiConstants.EFileLabel.ABSOLUTE_PATH_HTML.getText(ofParentDir)
                              : JMenuItem_Partition.getPartitionTipText(ofParentDir);
                      }
                    };

      fMenu.setDisabledIcon(disabledIcon);
      // Swing shows tooltips only for components with non-null tooltip text, so the placeholder
      // registers the menu and lets the override supply the real text.
      fMenu.setToolTipText ("...");
      fMenu.setFont        (Constants.FONT_FOR_FOLDER);


      final JCheckBox
          jcb_SelectImportedFiles = _createSelectImportedJcb();

      final AbstractButton
          jItem_Header;

      // Roots get a partition header and a 0–100 progress bar showing how full the volume is.
      if (isFsRoot) {
        // Show how much of the partition is in use.
        final JMenuItem_Partition
            jItem_FsRootStp = new JMenuItem_Partition(ofParentDir, icon, disabledIcon, actionListener);

        final JProgressBar
            jpbStp =
              new JProgressBar(0, 100) {
                // As with the submenu, the placeholder text lets this override supply the
                // partition summary.
                @Override
                public String getToolTipText(final MouseEvent event) {
                  return JMenuItem_Partition.getPartitionTipText(ofParentDir);
                }
              }
              ;

        jpbStp.setToolTipText("...");

        fMenu   .add     (jItem_FsRootStp)
                .add     (jpbStp)
                .addGap  ();

        // The space queries are deferred with `invokeLater` until after the menu is built. Adding
        // 1 to `total` avoids division by zero when a volume reports no size. For example, total
        // 1000 and free 250 give 750/1001 × 100 ≈ 74.9, shown as 74.
        SwingUtilities.invokeLater(
                          () -> {
                            final long
                                total     = ofParentDir.getTotalSpace(),
                                free      = ofParentDir.getFreeSpace(),
                                inUse     = total - free;

                            final double
                                inUsePercentage = 100.0F * ((double)inUse / (double)(total + 1L));

                            // The bar is disabled when no free space is reported, whether the
                            // volume is full or its size is unknown.
                            jpbStp.setEnabled(free  !=  0L);
                            jpbStp.setValue  ((int)inUsePercentage);
                          });
        jItem_Header = jItem_FsRootStp;
      }
      else {
        // For non-roots, the header imports the folder itself and is enabled when the folder
        // contains anything.
        final AbstractButton
            jItem_Id =
              new JMenuItem_File   (
                    ofParentDir,
                    UiConstants.EFileLabel.LEAF_NAME,
                    icon,
                    disabledIcon,
                    UiConstants.EEnableWhen.CONTAINS_ANYTHING,
                    actionListener);


        fMenu   .add     (jItem_Id)
                .addJSeparator();
        jItem_Header = jItem_Id;
      }

      // The padding sets the header item off from the child list below it.
      jItem_Header.setBorder(
        BorderFactory.createEmptyBorder(5, 1, 5, 10));


      // Child folders are sorted case-insensitively by name before being shown.
      Arrays.sort(populatedDirs, FileUtil.CASE_INSENSITVE_FILE_NAME_COMPARATOR);

      // Each child folder in the scrolling list imports through the clicked browser, reading this
      // submenu's own checkbox at click time.
      JList_MC_Foldery
        .embedScrollingFoldery(
              filesBrowser,
              fMenu,
              5,
              Constants.ICON_FOLDER,
              populatedDirs,
              UiConstants.EEnableWhen.CONTAINS_ANYTHING.createCachedPredicateOfDirContext(),
              (browser, ofDir) -> browser.getCommander().chooserUi_Imports(jcb_SelectImportedFiles.isSelected(), ofDir.getAbsolutePath())
              );

      // Each submenu has its own checkbox, which is what `actionPerformed` finds by searching the
      // header item's parent.
      fMenu.addJSeparator()
           .add(JPanelFactory.createPanelForMenu(jcb_SelectImportedFiles));

      return fMenu;
    }
  }


  /**
   * Lists child folders through `FolderCentral` using the given filter. Any result that
   * `Util.isOneOrMore` rejects becomes `FileUtil.NO_FILES`, so callers can test the length
   * directly.
   */
  private static File[] _getChildDirs(
          final File       ofParentDir,
          final FileFilter fileFilterExpressionMatchAll) {
    final File[]
        populatedDirs_ =
          FolderCentral
              .getFolder(
                ofParentDir)
              .listChildFolders(
                fileFilterExpressionMatchAll);

    return
        Util.isOneOrMore(populatedDirs_)
             ?   populatedDirs_
             : FileUtil.NO_FILES;
  }


  /**
   * Builds a fresh Select Imports checkbox each time, so each submenu's setting is independent; it
   * is non-focusable and uses the menu inset for spacing.
   */
  private static JCheckBox _createSelectImportedJcb () {
    final JCheckBox jcb_SelectImportedFiles =
        new ButtonUtil.JCheck("Select Imports", "Select the imported files");

    jcb_SelectImportedFiles.setFocusable(false);
    jcb_SelectImportedFiles.setMargin   (UiConstants.MENU_INSET);

    return jcb_SelectImportedFiles;
  }
}
