/*
 * Builds one browser's helpers, restores its saved state and picks the tab shown first. Each
 * helper is built with a reference back to this browser. Associators are created lazily, one per
 * EAssociation. The UUID constructor reads favorites, imports and the saved inventory through a
 * Persister. It then queues the import of watched directories and a rerun of the saved search on
 * the Swing event thread. The copying constructor only clones another browser's Persister. close()
 * raises vIsClosing before tearing the collaborators down.
 */
package oz.zomg.fileaxy.browser;

import java.io.File;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.browser.associator.Associatable;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.core.TheApplication;
import oz.zomg.fileaxy.gui.component.JTabs_Thumbler;

/**
 * A personality of collective members working in concert to present a browsable view of FILEs,
 * SEARCHes, etc.
 */
public class FilesBrowser {
  /**
   * Because this is true, an inventory larger than _STARTUP_SEARCH_COUNT always opens on the
   * search tab unless startMode is 1.
   */
  private static final boolean _IS_PERSISTED_HIGH_INVENTORY_SELECTS_SEARCH_TAB = true;
  /**
   * Read once, when the class loads, from the global persister.
   */
  private static final int _STARTUP_SEARCH_COUNT = TheApplication.INSTANCE.getGlobalPersister()
      .recallStartupSearchCount();

  /**
   * Filled on demand by getAssociator, so it holds only the associations requested so far.
   */
  private final Map<EAssociation, Associatable> fPurpose_to_AssociatorMap =
      new EnumMap<>(EAssociation.class);
  /**
   * These helpers are built by field initializers before the constructor body runs, while
   * fPersister and fUi are still null, so their constructors cannot use getPersister() or getUi().
   */
  private final NotificationHolder fNotificationHolder = new NotificationHolder(this);
  private final Inventory fInventory = new Inventory(this);
  private final PrevSelection fPrevSelection = new PrevSelection(this);
  private final NapReducer fNapReducer = new NapReducer(this);
  private final FsCommand fFsCommand = new FsCommand(this);
  private final Commander fCommander = new Commander(this);
  private final Searcher fSearcher = new Searcher(this);
  private final Scrollery fScrollery = new Scrollery(this);
  private final PathsImported fPathsImported = new PathsImported(this);
  private final PathsFavorited fPathsFavorited = new PathsFavorited(this);
  private final Persister fPersister;
  private final Ui fUi;

  /**
   * Volatile so that threads polling isClosing() see close() take effect.
   */
  private volatile boolean vIsClosing = false;

  FilesBrowser() {
    // Passes whatever browser Browsers reports as top; the copying constructor also accepts null.
    this(Browsers.getTopFilesBrowser());
  }

  FilesBrowser(UUID uuid, final int startMode)
      throws IOException {
    this.fPersister = new Persister(this, uuid);
    // Favorites.
    fPersister.readFavoriteInfos();
    // Imports.
    fPersister.readImportedPaths();
    // Ui
    this.fUi = new Ui(this);
    // Files/SEARCHes.
    {
      // The inventory is read only after the Ui exists, so adding it can reach the Ui.
      final PersisterUtil.ParentsFilesAndSupplementals fs = fPersister.readInventory();
      fInventory.doAdd(fs, true);
    }
    // Restore display view.
    JTabs_Thumbler.EView view = null;
    // Example: with a threshold of 500, a count of 501 forces SEARCH_TAB and a count of 500 falls
    // through to the saved tab.
    if (startMode != 1) {
      final int count = fInventory.getCount();
      final boolean isHighCount = count > _STARTUP_SEARCH_COUNT;
      if (isHighCount && _IS_PERSISTED_HIGH_INVENTORY_SELECTS_SEARCH_TAB) {
        view = JTabs_Thumbler.EView.SEARCH_TAB;
      }
    }
    if (view == null) {
      view = fPersister.recallSelectedTabEnum();
    }
    fUi.showTab(view);
    // Import watched directories later on the EDT.
    SwingUtilities.invokeLater(() -> {
      final File[] directories = fPathsFavorited.getWatcherDirs();
      if (directories.length != 0) {
        fCommander.nonrecursiveImport(directories);
        final String[] directoryPathNames = Stream.of(directories)
            .map(File::getAbsolutePath)
            .toArray(StrUtil.ARRAY_FACTORY);
        fPathsImported.addPaths(directoryPathNames);
      }
    });
    // Last search.
    doInitialSearch();
  }

  private void doInitialSearch() {
    // Deferred to the event thread; it is skipped when the saved search text is empty or the
    // inventory holds nothing.
    SwingUtilities.invokeLater(() -> {
      final String searchWhatText = fPersister.recallSearchWhatText();
      if (!searchWhatText.isEmpty() && !fInventory.isEmpty()) {
        fCommander.search(searchWhatText, fPersister.recallSearchWhereEnum());
      }
    });
  }

  private FilesBrowser(
      FilesBrowser copyOrNull) {
    // Clonal state transfer from the previous browser's persister.
    final Persister cop = copyOrNull != null ? copyOrNull.fPersister : null;
    // Only persisted state is cloned; favorites, imports and inventory are not read here, unlike
    // the UUID constructor.
    this.fPersister = new Persister(this, cop);
    {// Now read most all from Persister.
      this.fUi = new Ui(this);
      JTabs_Thumbler.EView view = fPersister.recallSelectedTabEnum();
      // A saved REORDER_TAB is replaced by ABOUT_TAB, and SEARCH_TAB also queues the saved search;
      // any other tab is shown as saved.
      switch (view) {
        case REORDER_TAB:
          view = JTabs_Thumbler.EView.ABOUT_TAB;
          break;
        case SEARCH_TAB:
          doInitialSearch();
          break;
      }
      fUi.showTab(view);
    }
  }

  public boolean isClosing() {
    return vIsClosing;
  }

  ///////////// MAINTANCE /////////////

  void unleak() {
    getPrevSelection().clearAll();
    getUi().unleak();
    // Going through getAssociator creates any associator not yet made before unleaking it.
    Stream.of(EAssociation.ENUMS)
        .map(this::getAssociator)
        .forEach(Associatable::unleak);
  }

  public void close() {
    // Raised first so that work checking isClosing() stops before teardown. The Ui is disposed
    // last, after the persisted information is deleted.
    vIsClosing = true;
    PreviousFilesBrowser.closed(this);
    getCommander().removeAll();
    getPathsFavorited().clear();
    getNotifications().clearAllListeners();
    getPersister().deleteInformation();
    getScrollery().end();
    getUi().disposeBrowser();
  }

  @Override
  public String toString() {
    return Objects.toString(fUi);
  }

  ///////////// ASSOCIATIONS /////////////

  public <T extends Associatable> T getAssociatorCast(EAssociation option) {
    // Unchecked: the caller picks T, and a wrong choice fails with ClassCastException where the
    // result is assigned.
    return (T) getAssociator(option);
  }

  public Associatable getAssociator(EAssociation option) {
    if (option == null)
      return null;
    // A null option yields null; otherwise each option gets exactly one associator per browser,
    // created by ea.create(this) on first request.
    return fPurpose_to_AssociatorMap.computeIfAbsent(option, ea -> ea.create(this));
  }

  ///////////// ACCESSORS /////////////

  public NotificationHolder getNotifications() {
    return fNotificationHolder;
  }

  public Inventory getInventory() {
    return fInventory;
  }

  public PrevSelection getPrevSelection() {
    return fPrevSelection;
  }

  public NapReducer getNapReducer() {
    return fNapReducer;
  }

  public FsCommand getFsCommand() {
    return fFsCommand;
  }

  public Commander getCommander() {
    return fCommander;
  }

  public Searcher getSearcher() {
    return fSearcher;
  }

  public Scrollery getScrollery() {
    return fScrollery;
  }

  public PathsImported getPathsImported() {
    return fPathsImported;
  }

  public PathsFavorited getPathsFavorited() {
    return fPathsFavorited;
  }

  public Persister getPersister() {
    return fPersister;
  }

  public Ui getUi() {
    return fUi;
  }

  ///////////// NESTED TYPES /////////////

  @FunctionalInterface
  public interface Providable {
    FilesBrowser provideFilesBrowser();
  }

  /**
   * Attaches a browser to an object with client properties, keyed by FilesBrowser.class;
   * provideFilesBrowser returns null if set was never called.
   */
  public interface Provider extends Providable {
    void putClientProperty(Object key, Object value);

    Object getClientProperty(Object key);

    @Override
    default FilesBrowser provideFilesBrowser() {
      return (FilesBrowser) getClientProperty(FilesBrowser.class);
    }

    default void set(FilesBrowser focusFilesBrowser) {
      assert focusFilesBrowser != null;
      putClientProperty(FilesBrowser.class, focusFilesBrowser);
    }
  }

}
