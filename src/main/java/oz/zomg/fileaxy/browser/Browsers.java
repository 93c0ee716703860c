/*
 * Gives static access to the FilesBrowsers that UiUtil tracks through AWT, mostly as a stream. It
 * runs bulk operations over them: re-adding inventories, resetting associators, and unleaking. It
 * also answers queries such as the smallest icon size, the best browser for a set of files, and
 * every imported directory.
 */
package oz.zomg.fileaxy.browser;

import java.io.File;
import java.util.Comparator;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.stream.Stream;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.event.Reseter;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy.browser.associator.Associatable;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.gui.component.JTabs_Thumbler;
import oz.zomg.fileaxy.gui.window.YFrame_FilesBrowser;

public class Browsers implements Design.Utility {

  public static final FilesBrowser[] NO_FBS = new FilesBrowser[0];
  /**
   * A size of 0 returns the shared NO_FBS rather than a new empty array.
   */
  public static final IntFunction<FilesBrowser[]> ARRAY_FACTORY = size -> size != 0 ? new FilesBrowser[size] : NO_FBS;

  private Browsers() {}

  /**
   * Counts the browsers that remain tracked.
   */
  public static int countRemaining() {

    // Passes false to getAwtTrackedFilesBrowsers, whereas getFilesBrowsers and every stream here
    // pass true.
    return UiUtil.getAwtTrackedFilesBrowsers(false).length;
  }

  /**
   * Inspect each {@link Inventory} and (re)add it.
   */
  public static void thunk() {

    // For each browser, the search tab is shown unless the About tab is up. Paths, files and
    // selection are snapshotted, then selection and files are cleared. Files are re-added before
    // the selection is reapplied, and the saved paths are restored last.
    for (final FilesBrowser filesBrowser : Browsers.getFilesBrowsers()) {
      final Commander commander = filesBrowser.getCommander();
      {
        final JTabs_Thumbler.EView searchTab = filesBrowser.getUi().getSelectedTab();
        if (searchTab != JTabs_Thumbler.EView.ABOUT_TAB) {
          commander.viewTab(JTabs_Thumbler.EView.SEARCH_TAB);
        }
      }

      // Recall old state
      final String[] xDirPaths = filesBrowser.getPathsImported().getPathNames();
      final Inventory inventory = filesBrowser.getInventory();
      final Regfi[] rFiles = inventory.copyRfs();
      final Regfi[] selections = inventory.copySelectedRfs();
      // Reset state
      commander.selectNone();
      commander.removeAll();
      // Reinitialize state
      inventory.doAdd(rFiles);
      commander.select(true, selections);
      filesBrowser.getPathsImported().setPathNames(xDirPaths);
    }
  }

  /**
   * Resets the associators of every browser, optionally sparing the one currently selected.
   */
  public static void reinitializeViews(final boolean allIncludingUiShown) {

    // The whole reset runs through conditionallyInvokeLater, so the associators and UI are touched
    // on the event thread.
    GuiUtil.conditionallyInvokeLater(() -> {

      for (final FilesBrowser filesBrowser : Browsers.getFilesBrowsers()) {
        final Associatable clicked = filesBrowser.getUi().getSelectedAssociator();
        // With allIncludingUiShown false, the associator currently selected in the UI is filtered
        // out. Of the rest, only those implementing Reseter.Resetable are reset.
        final Predicate<Associatable> filter = allIncludingUiShown ? Fn.truePredicate() : a -> a != clicked;         // Do not reset what the user touched last.
        Stream.of(EAssociation.ENUMS).map(filesBrowser::getAssociator)
                                  .filter(filter)
                                  .filter(Reseter.Resetable.class::isInstance)
                                  .map(Reseter.Resetable.class::cast)
                                  .forEach(Reseter.Resetable::reset);
        // Selection and search hits are cleared for every browser, whatever the flag.
        filesBrowser.getCommander().selectNone();
        filesBrowser.getUi().clearSearchHits();
      }
    });
  }

  public static void unleak() {

    // PreviousFilesBrowser is unleaked before each tracked browser is.
    PreviousFilesBrowser.unleak();
    stream().forEach(FilesBrowser::unleak);
  }

  public static Stream<FilesBrowser> stream() {

    return Stream.of(getFilesBrowsers());
  }

  public static FilesBrowser[] getFilesBrowsers() {

    return UiUtil.getAwtTrackedFilesBrowsers(true);
  }

  /**
   * Only icon sizes above 32 count. For sizes 16, 48 and 64 the result is 48; when none exceed 32,
   * max is returned.
   */
  public static int getSmallestThumbnailHxW(final int max) {

    return stream().map(FilesBrowser::getPersister)
                   .mapToInt(Persister::getIconHxW)
                   .filter(i -> i > 32)
                   .min()
                   .orElse(max);
  }

  /**
   * Prefers the largest-count browser whose inventory contains all the given files. Otherwise it
   * falls back to the largest browser overall, and returns null when no browsers are tracked.
   */
  public static FilesBrowser getMostPopulatedFilesBrowser(final Regfi[] rFiles) {

    final FilesBrowser appropriateBrowser = stream().map(FilesBrowser::getInventory)
                                                    .filter(i -> i.containsAll(rFiles))
                                                    .max(Comparator.comparingInt(Inventory::getCount))
                                                    .map(AFBer::getFilesBrowser)
                                                    .orElse(null);
    if (appropriateBrowser != null) return appropriateBrowser;

    return getMostPopulatedFilesBrowser();
  }

  private static FilesBrowser getMostPopulatedFilesBrowser() {

    return stream().map(FilesBrowser::getInventory)
                   .max(Comparator.comparingInt(Inventory::getCount))
                   .map(AFBer::getFilesBrowser)
                   .orElse(null);
  }

  /**
   * @return The top browser.
   */
  public static FilesBrowser getTopFilesBrowser() {

    return YFrame_FilesBrowser.getTopFilesBrowser();
  }

  /**
   * Collects the imported paths and the parent directories of all inventoried files, sorted case-insensitively.
   */
  public static File[] getImportedDirs() {

    // Unites the imported path strings with the parent path of every inventoried file. Duplicates
    // are removed on the strings before they become Files, which are then sorted
    // case-insensitively.
    return Stream.concat(
                          stream().map(FilesBrowser::getPathsImported)
                                  .flatMap(PathsImported::stream),
                          stream().map(FilesBrowser::getInventory) // Any dir in Inventory
                                  .flatMap(Inventory::stream)
                                  .map(Regfi::getParentPathName)).distinct()
                 .map(File::new)
                 .sorted(FileUtil.CASE_INSENSITVE_PATH_NAME_COMPARATOR)
                 .toArray(FileUtil.ARRAY_FACTORY);
  }
}
