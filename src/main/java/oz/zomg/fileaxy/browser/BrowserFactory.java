/*
 * Builds and shows FilesBrowser windows from several sources: nothing, one or more directories, a
 * UUID with a start mode, a set of Regfi files, a clicked path series, a filtered series, or the
 * merged contents of every tracked browser. Each factory creates a fresh FilesBrowser, sets its
 * user note, then fills its inventory, imported paths, favorites and selection. Most variants end
 * in _nudgeAndShow. Directories on a UNC server are not imported; the note carries the warning
 * from _getUncServerWarn instead. The directory variants queue their recursive import with
 * invokeLater after the window is shown.
 */
package oz.zomg.fileaxy.browser;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.stream.Stream;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.gui.factory.ModalDialogFactory;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.PlatformUtil;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.browser.associator.Associator_Path;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.browser.series.SeriesControllable;
import oz.zomg.fileaxy.browser.series.SeriesController_Path;
import oz.zomg.fileaxy.core.file.Regfi;

public class BrowserFactory implements Design.Factory {

  private BrowserFactory() {}

  /**
   * The default browser gets an empty note and is shown without the nudge that _nudgeAndShow adds.
   */
  public static FilesBrowser create() { // Default

    final FilesBrowser filesBrowser = new FilesBrowser();
    filesBrowser.getCommander().setUserNote("");
    filesBrowser.getUi().showBrowser();
    return filesBrowser;
  }

  public static FilesBrowser create(final File[] dirs) {

    // When FileUtil.isAnyUncServer reports true, the whole array is swapped for FileUtil.NO_FILES.
    // So with two local dirs and one UNC dir, nothing is imported and only the warning note
    // appears.
    final boolean isUnc = FileUtil.isAnyUncServer(dirs);
    final String warn = _getUncServerWarn(isUnc);
    final File[] filesOrNone = !isUnc ? dirs : FileUtil.NO_FILES; // Do not iterate over UNC paths

    final FilesBrowser filesBrowser = new FilesBrowser();
    filesBrowser.getCommander().setUserNote(warn);
    filesBrowser.getUi().showBrowser();
    // The import is queued behind the show, as in create(File), so its notices reach the shown
    // window on the event thread.
    filesBrowser.getUi().invokeLater(filesOrNone, (fb, fs) -> fb.getCommander().recursiveImport(fs));
    return filesBrowser;
  }

  /**
   * Opens a browser on a single directory, unless it is on a UNC server.
   */
  public static FilesBrowser create(final File dir) {

    final boolean isUnc = FileUtil.isAnyUncServer(dir);
    final String warn = _getUncServerWarn(isUnc);

    final FilesBrowser filesBrowser = new FilesBrowser();
    filesBrowser.getCommander().setUserNote(warn);

    // Only a non-UNC directory is recorded as an imported path and added to the PATH associator
    // before the window is shown. A UNC directory yields a shown, empty browser whose note holds
    // the warning.
    if(!isUnc) {

      final String dirPath = dir.getAbsolutePath();
      filesBrowser.getPathsImported().setPathNames(dirPath);
      ((Associator_Path)filesBrowser.getAssociatorCast(EAssociation.PATH)).add(dirPath);
    }
    _nudgeAndShow(filesBrowser);
    // The import is queued behind the show, so its notices reach the shown window on the event
    // thread instead of racing the caller's first tab change from the worker.
    if(!isUnc) filesBrowser.getUi().invokeLater(dir, (fb, d) -> fb.getCommander().recursiveImport(d));
    return filesBrowser;
  }

  /**
   * Builds the browser through the FilesBrowser constructor, which may throw IOException. This
   * variant sets no note and does not show or nudge the window.
   */
  public static FilesBrowser create(final UUID uuid, final int startMode) throws IOException {

    return new FilesBrowser(uuid, startMode);
  }

  public static FilesBrowser create(final String userNote, final Regfi[] rFiles) {

    final FilesBrowser clone = new FilesBrowser();
    clone.getCommander().setUserNote(userNote);
    clone.getInventory().doAdd(rFiles);
    return _nudgeAndShow(clone);
  }

  /**
   * Same as the two-argument variant, but also restores the imported path names and favorite
   * directories before showing.
   */
  public static FilesBrowser create(final String userNote, final Regfi[] rFiles, final String[] pathNames, final PathsFavorited.FavoriteDir[] fDirs) {

    final FilesBrowser clone = new FilesBrowser();
    clone.getCommander().setUserNote(userNote);
    clone.getInventory().doAdd(rFiles);
    clone.getPathsImported().setPathNames(pathNames);
    clone.getPathsFavorited().setAllFavorites(fDirs);
    return _nudgeAndShow(clone);
  }

  /**
   * Creates a browser with the child {@link Regfi}s of the clicked {@link EAssociation#PATH},
   * importing the directory recursively when it has no children yet.
   */
  public static FilesBrowser create(final SeriesController_Path pathController) {

    final String dirPath = pathController.toString();
    final Regfi[] childRfs = pathController.getChildRfs();
    // The selection for the new browser is computed by the source browser's nap reducer from the
    // child files, so it reflects what was selected there.
    final Regfi[] filteredRfs = pathController.getFilesBrowser().getNapReducer().querySelected(childRfs);

    final FilesBrowser filesBrowser = new FilesBrowser();
    filesBrowser.getCommander().setUserNote(""); // Empty note on load
    filesBrowser.getInventory().doAdd(childRfs);
    filesBrowser.getPathsImported().setPath(pathController);
    filesBrowser.getCommander()
                .select(true, filteredRfs);
    ((Associator_Path)filesBrowser.getAssociatorCast(EAssociation.PATH)).add(dirPath);

    // A path with no known children is imported recursively. Unlike create(File), this call runs
    // directly, before the window is shown, rather than through invokeLater.
    if (childRfs.length == 0) {
      final File dir = new File(dirPath);
      filesBrowser.getCommander().recursiveImport(dir);
    }
    return _nudgeAndShow(filesBrowser);
  }

  /**
   * Clones the files of the controller together with its selected files.
   */
  public static FilesBrowser create(final SeriesControllable filterController) {

    final Regfi[] rFiles = filterController.copyRfs();
    // Selections are queried from the source browser before the clone exists, then applied after
    // doAdd so the selected files are already in the clone's inventory.
    final Regfi[] selections = filterController.getFilesBrowser().getNapReducer().querySelected(filterController);

    final FilesBrowser clone = new FilesBrowser();

    final String oldUserNote = filterController.getFilesBrowser().getPersister().recallUserNote();
    // With an empty old note the result is "Clone of X"; with note "Y" it is "Clone of X from Y".
    // recallUserNote must not return null, because isEmpty is called on it.
    final String userNote = oldUserNote.isEmpty() ? Concat.toStr("Clone of ", filterController.toString()) : Concat.toStr("Clone of ", filterController.toString(), " from ", oldUserNote);
    clone.getCommander().setUserNote(userNote);
    clone.getInventory().doAdd(rFiles);
    clone.getCommander()
         .select(true, selections);

    return _nudgeAndShow(clone);
  }

  /**
   * Merges the files, selections, imported paths and favorite directories of all browsers into a new one.
   */
  public static FilesBrowser create(final FilesBrowser[] oldBrowsers) {

    // Favorites are gathered from every browser returned by Browsers.stream() and deduplicated
    // with distinct, which relies on FavoriteDir equality.
    final PathsFavorited.FavoriteDir[] xFavorites = Browsers.stream()
                                             .map(FilesBrowser::getPathsFavorited)
                                             .map(PathsFavorited::getFavoriteDirs)
                                             .flatMap(Stream::of)
                                             .distinct()
                                             .toArray(PathsFavorited.FavoriteDir[]::new);

    final String[] xDirPaths = Browsers.stream()
                                       .map(FilesBrowser::getPathsImported)
                                       .flatMap(PathsImported::stream)
                                       .distinct()
                                       .toArray(StrUtil.ARRAY_FACTORY);
    // The distinct imported paths are reduced by extractMostCommonPathNames, and only that result
    // is set as the new browser's imported paths.
    final String[] folders = PathNameUtil.extractMostCommonPathNames(xDirPaths);

    // Inventory files are not passed through distinct, unlike the selections below, so a file held
    // by two browsers reaches doAdd twice.
    final Regfi[] xRfs = Browsers.stream()
                                 .map(FilesBrowser::getInventory)
                                 .flatMap(Inventory::stream)
                                 .toArray(Regfi.ARRAY_FACTORY);

    final Regfi[] xRfsSelected = Browsers.stream()
                                         .map(FilesBrowser::getInventory)
                                         .flatMap(Inventory::streamSelected)
                                         .distinct()
                                         .toArray(Regfi.ARRAY_FACTORY);

    final FilesBrowser newBrowser = new FilesBrowser();
    newBrowser.getCommander().setUserNote("All");
    newBrowser.getInventory().doAdd(xRfs);
    newBrowser.getPathsImported().setPathNames(folders);
    newBrowser.getPathsFavorited().setAllFavorites(xFavorites);
    newBrowser.getCommander()
              .select(true, xRfsSelected);

    return _nudgeAndShow(newBrowser);
  }

  /**
   * The nudge is applied before showBrowser; every variant that returns through here shares this
   * order.
   */
  private static FilesBrowser _nudgeAndShow(final FilesBrowser targetBrowser) {

    targetBrowser.getUi().nudgeBrowser();
    targetBrowser.getUi().showBrowser();
    return targetBrowser;
  }

  private static String _getUncServerWarn(final boolean isUnc) {

    // Returns an empty string for non-UNC input. Otherwise the advice text depends on whether the
    // JVM runs on MS-Windows.
    return !isUnc ? "" : PlatformUtil.IS_JVM_ON_MSWIN ? "To access this server, please Map Network Drive from MS-Windows" : "To access this server, please mount it on your file system";
  }

  /**
   * Does nothing for an empty array. Otherwise it asks for confirmation, through
   * conditionallyInvokeLater, and only on OK opens create(contents). That sets the note to the tab
   * name, replacing any UNC warning, and turns on name display.
   */
  public static void showErrorUi(final Component parent, final String tabName, final String errorStr, final File[] contents) {

    if (contents.length == 0) return;

    GuiUtil.conditionallyInvokeLater(() -> {
      final ModalDialogFactory.EUserResponse choice = ModalDialogFactory.showConfirmation(parent, tabName, ModalDialogFactory.EPurpose.ERROR, errorStr, ModalDialogFactory.EChoices.OK_CANCEL);

      if (choice == ModalDialogFactory.EUserResponse.YES_OK) {
        final FilesBrowser filesBrowser = create(contents);
        filesBrowser.getCommander().setUserNote(tabName);
        filesBrowser.getCommander().showNames(true);
      }
    });
  }
}
