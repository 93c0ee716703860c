/*
 * Supplies reusable tests over Regfi items for filtering, in two kinds: plain predicates that read
 * names, paths and cached state, and BlockingPredicate ones that may reach the disk through
 * access(), the file system or an external command. The nested predicator classes do their
 * expensive work once, usually from a browser's inventory snapshot, into a set or map, and test()
 * is then mostly a lookup, so later inventory changes are not seen. FileNotFoundPredicator defers
 * its scan to the first test() call. MacResourceForkPredicator and DetectAlterationPredicator keep
 * static caches that every instance shares, so results from one browser carry over to the next.
 */
package oz.zomg.fileaxy.core.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.cache.CachedLong;
import oz.zomg.fileaxy._common.gui.image.ImageUtil;
import oz.zomg.fileaxy._common.inum.EnumNamingConvention;
import oz.zomg.fileaxy._common.io.Sha1;
import oz.zomg.fileaxy._common.io.util.DirectoryUtil;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.keyvalue.Histogram32;
import oz.zomg.fileaxy._common.keyvalue.TandemHashMap;
import oz.zomg.fileaxy._common.service.Cancel;
import oz.zomg.fileaxy._common.set.SetFactory;
import oz.zomg.fileaxy._common.store.Retrieval;
import oz.zomg.fileaxy._common.util.CliUtil2;
import oz.zomg.fileaxy._common.util.DelimitUtil;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.PlatformUtil;
import oz.zomg.fileaxy._common.util.TimeUtil;
import oz.zomg.fileaxy.browser.Browsers;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.Inventory;
import oz.zomg.fileaxy.browser.PathsFavorited;
import oz.zomg.fileaxy.browser.Persister;
import oz.zomg.fileaxy.browser.TagWords;
import oz.zomg.fileaxy.core.GlobalPersister;
import oz.zomg.fileaxy.core.MiscUtil;
import oz.zomg.fileaxy.core.TheApplication;
import oz.zomg.fileaxy.core.folder.Folder;
import oz.zomg.fileaxy.core.folder.FolderCentral;

/**
 * Predicates that evaluate {@link Regfi} items.
 * There are two forms; normal {@code Predicate<Regfi>} and
 * {@link BlockingPredicate}
 * for the special cases where we expect the node to block
 * (synchronously read from physical disk).
 */
public class RfPredicates implements Design.NameSpace {

  public enum ENegate implements EnumNamingConvention.AbleName {
    DISABLE,
    ENABLE
  }

  /**
   * Fetched once when the class initialises, so the application singleton must already return its
   * persister by then; RF_TRASHED_PREDICATE binds to this instance, and a null here would make
   * that method reference throw during class initialisation.
   */
  private static final GlobalPersister _GLOBAL_PERSISTER = TheApplication.INSTANCE.getGlobalPersister();

  /**
   * Static members only; no instances are made.
   */
  private RfPredicates() {}

  // Predicates

  public final static Predicate<Regfi> RF_ACCESS_AVAIL_NOW_PREDICATE = Regfi::isAccessAvailableNow;
  public final static Predicate<Regfi> RF_ALPHANUM_PREDICATE = Regfi::isAlphanumSequenced;

  /**
   * Works on UTF-16 units from chars(), so control characters such as tab or newline count, and a
   * supplementary character counts through both of its surrogate units, which are above 126.
   */
  private static boolean _isNonAsciiContained(String i_text) {
    return i_text.chars().anyMatch((i_char) -> i_char > 126 || i_char < 32);
  }

  /**
   * File name and folder path are checked separately, so a plain name inside a folder whose path
   * has an accented letter still matches.
   */
  public final static Predicate<Regfi> RF_NON_ASCII_PATH = (Regfi i_regfi) ->
      _isNonAsciiContained(i_regfi.getFileName()) || _isNonAsciiContained(i_regfi.getFolder().getAbsolutePathName());

  /**
   * Empty text returns early because charAt(length - 1) would throw on it. Example: "a." and "a "
   * match on their last character, and "report?.txt" matches through '?', while "a:b" does not
   * match because a colon is not in the rejected set.
   */
  private static boolean _isNonMsWinContained(String i_text) {
    if (i_text.isEmpty()) { // no chars!
      return false;
    }
    // not allowed: a trailing period or space, chars outside printable ASCII, and | < > " * ?
    char last_chr = i_text.charAt(i_text.length() - 1);
    return (last_chr == '.' || last_chr == ' ') || i_text.chars().anyMatch((i_char) -> {
      if (i_char > 126 || i_char < 32) { // do not allow
        return true;
      }
      switch (i_char) {
        case '|':
        case '<':
        case '>':
        case '"':
        case '*':
        case '?':
          return true;
      }
      return false;
    });
  }

  /**
   * The whole absolute folder path goes through the same check, so its separators and any drive
   * colon pass, since '/', '\\' and ':' are not rejected; a folder whose path ends in a period or
   * space would match.
   */
  public final static Predicate<Regfi> RF_NON_MSWIN_PATH
      = (Regfi i_regfi) -> _isNonMsWinContained(i_regfi.getFileName()) || _isNonMsWinContained(i_regfi.getFolder().getAbsolutePathName());

  /**
   * The parent is judged as a path string, while the file itself is judged through its Path, so
   * either kind of crucial location makes the item match.
   */
  public final static Predicate<Regfi> RF_OS_CRUCIAL_PREDICATE =
      (Regfi i_regfi) -> PlatformUtil.isOsCrucial(i_regfi.getParentPathName()) || PlatformUtil.isVolumeCrucialFile(i_regfi.createPath());

  public final static Predicate<Regfi> RF_PROMOTED_PREDICATE = Regfi::isPromoted;

  /**
   * Whether the {@link Sha1} info is available now.
   * Does NOT imply object is equivalent to some original;
   * e.g. the original <i>file</i> may not exist!
   */
  public final static Predicate<Regfi> RF_SHA1_AVAIL_NOW = (Regfi i_regfi) -> i_regfi.isInfoAvailable(ContentAccess.EAvailable.SHA1);

  /**
   * Delegates to the persister captured at class initialisation rather than looking one up on each
   * call.
   */
  public final static Predicate<Regfi> RF_TRASHED_PREDICATE = _GLOBAL_PERSISTER::isInTrash;
  public final static Predicate<Regfi> RF_VIEWABLE_PREDICATE = Regfi::isViewable;

  // convenience

  public final static Predicate<Regfi> NOT__PROMOTED_PREDICATE = RF_PROMOTED_PREDICATE.negate();
  /**
   * Negation of the trash test, so anything the persister does not report as trashed passes.
   */
  public final static Predicate<Regfi> NOT__TRASHED_PREDICATE = RF_TRASHED_PREDICATE.negate();

  // Blocking Predicates

  public final static BlockingPredicate RF_EDITED_PREDICATE = (Regfi i_regfi) -> MiscUtil.isEdited(i_regfi.access().getFileModificationEpochMillisec(), i_regfi.access().getFileCreationEpochMillisec());
  /**
   * Size is checked first, so readability is only queried for zero-length items; a zero size
   * reported for an unreadable file does not count as empty.
   */
  public final static BlockingPredicate RF_EMPTY_CONTENT_PREDICATE = (Regfi i_regfi) -> (i_regfi.access().getFileContentByteSize() == 0L && i_regfi.access().isReadable());
  public final static BlockingPredicate RF_EXECUTABLE_PREDICATE = (Regfi i_regfi) -> i_regfi.access().isExecutable();
  /**
   * Unlike RF_ACCESS_AVAIL_NOW_PREDICATE, this asks the access layer to poll the disk for
   * existence.
   */
  public final static BlockingPredicate RF_EXISTS_PREDICATE = (Regfi i_regfi) -> i_regfi.access().pollExist();
  /**
   * Is hidden, as in not visible to ordinary systematically
   * controlled access.
   */
  public final static BlockingPredicate RF_HIDDEN_PREDICATE =
      (Regfi i_regfi) -> FileUtil.isHidden(i_regfi.getParentPathName(), i_regfi.getFileName());
  /**
   * Is a viewable, readable image that has an indication it was not properly decoded
   * (damaged or partial-content, not recognized).
   */
  public final static BlockingPredicate RF_IMAGE_DAMAGE_PREDICATE = RfPredicates::_isDamageIndicated;

  /**
   * Indicates that there is a mismatch between the known byte size or modification time of a <i>file</i>,
   * and its actual state.
   */
  public final static BlockingPredicate RF_MISMATCH_PREDICATE = RfPredicates::_isMismatchedMetadata;

  public final static BlockingPredicate RF_READABLE_PREDICATE = (Regfi i_rf_et_al)
      -> i_rf_et_al.access().isReadable();
  public final static BlockingPredicate RF_SYMBOLIC_LINK_PREDICATE
      = (Regfi i_rf_et_al) -> i_rf_et_al.access().isSymbolicLink();
  public final static BlockingPredicate RF_WRITABLE_PREDICATE = (Regfi i_rf_et_al)
      -> i_rf_et_al.access().isWritable();

  /**
   * Compares the size and modification time held by the access layer against a fresh java.io.File.
   * Short-circuiting means items not available now or not existing never count as mismatched, and
   * TEMP_access is assigned inside the condition so access() runs once. A one-byte size difference
   * matches, but time only matches beyond two seconds: recorded 10000 ms against 11500 ms on disk
   * is within tolerance and gives false.
   */
  private static boolean _isMismatchedMetadata(final Regfi i_regfi) {
    final ContentAccess TEMP_access;
    return i_regfi.isAccessAvailableNow()
        && (TEMP_access = i_regfi.access()).pollExist()
        && (TEMP_access.getFileContentByteSize() != i_regfi.createFileSpec().length()
        || !TimeUtil.isWithin2Seconds(TEMP_access.getFileModificationEpochMillisec(),
        i_regfi.createFileSpec().lastModified()));
  }

  /**
   * Viewability and availability are checked before the image dimensions are read, and readability
   * comes last, so only items whose dimensions indicate a failed parse pay for the readability
   * query.
   */
  private static boolean _isDamageIndicated(final Regfi i_regfi) {
    return i_regfi.isViewable() && i_regfi.isAccessAvailableNow() && _isDamageImageIndicated(i_regfi.access())
        && i_regfi.access().isReadable();
  }

  private static boolean _isDamageImageIndicated(final ContentAccess i_access) {
    // The decision about which width and height mean a failed parse is left wholly to ImageUtil.
    return ImageUtil.isFailedParse(i_access.getSourceImageWidth(), i_access.getSourceImageHeight());
  }

  // Compound Predicate Aggregates

  public static boolean anyMatch(final Regfi[] i_Rfs, final Predicate<Regfi> i_predicate) {
    // An empty array gives false here.
    return Stream.of(i_Rfs).anyMatch(i_predicate);
  }

  public static boolean allMatch(final Regfi[] i_Rfs, final Predicate<Regfi> i_predicate) {
    // An empty array gives true here, as Stream.allMatch does for no elements.
    return Stream.of(i_Rfs).allMatch(i_predicate);
  }

  /**
   * Flags items whose file name equals another item's name ignoring case, within the same parent
   * folder only; the set is fixed at construction.
   */
  public static class InsensitiveCasePredicator implements Predicate<Regfi> {

    private final Set<Regfi> fCaseCollisionSet = SetFactory.<Regfi>createHashing(128);

    public InsensitiveCasePredicator(final FilesBrowser i_browser) {
      this(i_browser.getInventory().stream());
    }

    /**
     * Each parent folder's group is sorted so names equal ignoring case sit next to each other,
     * then each neighbouring pair is compared. Example: "A.jpg", "a.jpg", "b.jpg" puts the first
     * two in the set; three names differing only in case are all added, because each adjacent pair
     * matches.
     */
    public InsensitiveCasePredicator(final Stream<Regfi> i_rfs) {
      // compare neighbours within each parent folder after case-insensitive sorting
      for (final var TEMP : RfUtil.createParentPathNameRfsVK(i_rfs).iterateMapEntries()) {
        // The cast assumes each grouped value is a mutable List, because it is sorted in place
        // inside the grouping map.
        final List<Regfi> TEMP_files = (List<Regfi>) TEMP.getValue();
        TEMP_files.sort(RfComparators.FILE_CI_NAME_PARENT_COMPARATOR);
        // Each group is expected to hold at least one item, since get(0) would throw on an empty
        // list.
        Regfi p_Rf = TEMP_files.get(0);
        final int LAST_INDEX = TEMP_files.size() - 1;
        for (int TEMP_index = 1; TEMP_index <= LAST_INDEX; TEMP_index++) {
          Regfi c_Rf = TEMP_files.get(TEMP_index);
          if (p_Rf.getFileName().equalsIgnoreCase(c_Rf.getFileName())) {

            fCaseCollisionSet.add(p_Rf);
            fCaseCollisionSet.add(c_Rf);

          }
          p_Rf = c_Rf;
        }
      }
    }

    @Override
    public boolean test(final Regfi i_Rf) {
      return fCaseCollisionSet.contains(i_Rf);
    }
  }

  /**
   * Flags items whose exact, case-sensitive file name occurs more than once across the stream, in
   * any folder.
   */
  public static class SameNamePredicator implements Predicate<Regfi> {

    private final Set<String> fFileNameCollisionSet;

    public SameNamePredicator(final FilesBrowser i_browser) {
      this(i_browser.getInventory().stream());
    }

    public SameNamePredicator(final Stream<Regfi> i_rfs) {
      // Counts each name, then removeOnesies drops keys seen once. Example: names a, b, a keep
      // only "a", so any item named "a" tests true, even one that was not in the original stream.
      final Histogram32<String> TEMP_histo = new Histogram32<String>(String.class);
      i_rfs.map(Regfi::getFileName).forEach(TEMP_histo::increment);
      TEMP_histo.removeOnesies();
      fFileNameCollisionSet = TEMP_histo.getKeySet();
    }

    @Override
    public boolean test(final Regfi i_Rf) {
      return fFileNameCollisionSet.contains(i_Rf.getFileName());
    }
  }

  /**
   * Accepts items whose parent folder holds at most i_maxAttributedCount items of the stream.
   */
  public static class FolderSizePredicator implements Predicate<Regfi> {

    private final Set<String> fPpnSet;

    public FolderSizePredicator(final FilesBrowser i_browser, final int i_maxAttributedCount) {
      this(i_browser.getInventory().stream(), i_maxAttributedCount);
    }

    public FolderSizePredicator(final Stream<Regfi> i_rfs, final int i_maxAttributedCount) {
      // get a count by ppn
      final Histogram32<String> TEMP_histo = new Histogram32<String>(String.class);
      // Example with a limit of 2: folder X with three items is left out and folder Y with one
      // item is kept. A parent that never appeared in the stream is not in the set, so its items
      // test false even though their count would be zero.
      i_rfs.map(Regfi::getParentPathName).forEach(TEMP_histo::increment);
      this.fPpnSet = TEMP_histo.stream()
          .filter((i_entry) -> i_entry.getValue() <= i_maxAttributedCount)
          .map(Map.Entry::getKey)
          .collect(SetFactory.into());
    }

    @Override
    public boolean test(final Regfi i_Rf) {
      return fPpnSet.contains(i_Rf.getParentPathName());
    }
  }

  public static class FileNotFoundPredicator implements BlockingPredicate {

    private final Cancel.Cancelable fCanceler;

    /**
     * Order matters: the scan walks these alongside fSortedCommonPathNames, advancing through the
     * common paths as it moves from block to block.
     */
    private final String[] fOrderedUniqueParentPathNames;
    /**
     * In path name ordering.
     */
    private final String[] fSortedCommonPathNames;

    /**
     * Parent path names found missing.
     */
    private final Set<String> fMissingParentSet;
    /**
     * Volatile so the unsynchronised check in test() and populateMissingParentSet() sees the value
     * written inside the lock.
     */
    private volatile boolean vIsPopulated;

    public FileNotFoundPredicator(final FilesBrowser i_browser, final Cancel.Cancelable i_canceler) {
      this(i_browser.getInventory().stream(), i_canceler);
    }

    public FileNotFoundPredicator(final Stream<Regfi> i_rfs, final Cancel.Cancelable i_canceler) {
      this.fMissingParentSet = SetFactory.createHashing(128);
      this.vIsPopulated = false;
      // A null canceler is replaced so the scan can call isCanceled() without null checks.
      this.fCanceler = (i_canceler == null ? Cancel.NO_CANCELER : i_canceler);

      this.fOrderedUniqueParentPathNames = RfUtil.gatherParentPathNames(i_rfs);
      fSortedCommonPathNames = PathNameUtil.extractMostCommonPathNames(fOrderedUniqueParentPathNames);
      // With no common path names the scan is skipped and the missing set stays empty, so tests
      // fall back to each item's own existence poll.
      if (this.fSortedCommonPathNames.length == 0) { // nothing to test
        this.vIsPopulated = true;
      }
    }//c

    /**
     * Double-checked locking: a fast volatile check, then a second check under the set's monitor
     * so only one thread runs the scan.
     */
    private void populateMissingParentSet() {
      if (vIsPopulated) {
        return;
      }
      synchronized (fMissingParentSet) {
        if (vIsPopulated) {
          // already computed by another thread
          return;
        }
        // The flag is raised once the scan ends or is cancelled, so a cancelled scan is never
        // retried and later tests rely only on each item's own existence check.
        {

          int TEMP_foundIndex = 0;
          // A start value that matches no parent path, so the first parent path always opens a new
          // block.
          String TEMP_foundPathName = "[START-START]"; // not equal to any PPN
          boolean TEMP_isFound = false;

          // Check through all PPNs

          for (String TEMP_ppn : fOrderedUniqueParentPathNames) {

            // Cancelling discards partial results by clearing the set.
            if (this.fCanceler.isCanceled()) { // time to exit
              this.fMissingParentSet.clear();
              // flag is set on abort too, so the scan is not retried
              vIsPopulated = true;
              return;
            }

            // See if found
            if (!(
                PathNameUtil.isEqualOrChild(TEMP_foundPathName, TEMP_ppn)
                    || PathNameUtil.isEqual_IgnoreCase(TEMP_foundPathName, TEMP_ppn))) {
              // is new block -- check

              if (TEMP_foundIndex < fSortedCommonPathNames.length) {
                TEMP_foundPathName = fSortedCommonPathNames[TEMP_foundIndex];
                TEMP_foundIndex++;
                // The existence result for the common path is also recorded on its Folder, for use
                // beyond this predicate.
                TEMP_isFound = FileUtil.exist(TEMP_foundPathName);
                FolderCentral.getFolder(TEMP_foundPathName).setExist(TEMP_isFound);
              } else {
                TEMP_isFound = true; // no common path left to check, assume present
              }
            }

            // When the common ancestor is missing, the parent path is marked missing without
            // touching the disk; otherwise each parent path is still checked itself.
            if (TEMP_isFound && FileUtil.exist(TEMP_ppn)) {
              final Folder TEMP_ppnFolder = FolderCentral.getFolder(TEMP_ppn);
              TEMP_ppnFolder.setExist(true);
            } else {
              fMissingParentSet.add(TEMP_ppn);
              final Folder TEMP_ppnFolder = FolderCentral.getFolder(TEMP_ppn);
              TEMP_ppnFolder.setExist(false);
            }
          }
          vIsPopulated = true;
        }//
      }//s

    }//m

    @Override
    public boolean test(final Regfi i_Rf) {
      // The first call pays for the full scan. A missing parent, or a failed per-item existence
      // poll, makes the item count as not found.
      if (!vIsPopulated) {
        populateMissingParentSet();
      }
      return fMissingParentSet.contains(i_Rf.getParentPathName()) || !(i_Rf.access().pollExist());
    }
  }//c

  /**
   * Flags items also held by any other browser's inventory. The current browser is excluded by
   * reference identity, and the set is a snapshot taken at construction.
   */
  public static class PolyResidentPredicator implements Predicate<Regfi> {

    private final Set<Regfi> fOtherBrowsersRfSet;

    public PolyResidentPredicator(final FilesBrowser i_browser) {
      this.fOtherBrowsersRfSet =
          Browsers.stream()
              .filter((i_other) -> i_other != i_browser)
              .map(FilesBrowser::getInventory).flatMap(Inventory::stream)
              .collect(SetFactory.into());
    }

    @Override
    public boolean test(final Regfi i_Rf) {
      return this.fOtherBrowsersRfSet.contains(i_Rf);
    }
  }

  public static class InFavoritesPredicator implements Predicate<Regfi> {
    /* quickly discover if a file is in a favorited path */

    private final Set<String> fFavoritePathSet;

    public InFavoritesPredicator(final FilesBrowser i_browser) {
      // Only exact favourite paths are stored, so files in subfolders of a favourite do not match,
      // because test() looks up the item's direct parent path string.
      this.fFavoritePathSet = i_browser.getPathsFavorited().stream().map(PathsFavorited.FavoriteDir::getPathName)
          .collect(SetFactory.into());
    }

    @Override
    public boolean test(final Regfi i_Rf) {
      return fFavoritePathSet.contains(i_Rf.getParentPathName());
    }
  }

  public static class LiteralTermsPredicator implements Predicate<Regfi> {
    /**
     * Whether there are <strong>at least</strong> this amount of {@link #_3_OR_MORE_CHARS_PREDICATE}-satisfying
     * words.
     * Does not consider case or duplicates (same word repeated yields same count, but same word with differing
     * case is counted twice).
     */
    private final int fMinimumCount;
    private final Predicate<String> fTargetPredicate;

    public LiteralTermsPredicator(final int i_minimumCount, final Stream<String> i_words) {
      this.fMinimumCount = i_minimumCount;
      // Targets are trimmed, shorter than three characters are dropped, duplicates removed and
      // stop words filtered. If fewer distinct targets remain than the minimum, no file could
      // reach it, so the predicate is null and every test returns false.
      final Set<String> TEMP_targetWordSet =
          i_words.map(String::trim)
              .filter(_3_OR_MORE_CHARS_PREDICATE)
              .distinct()
              .filter(TagWords.EStopWord.EXCLUDE_MOST)
              .collect(SetFactory.into());
      this.fTargetPredicate = (TEMP_targetWordSet.size() >= i_minimumCount) ? TEMP_targetWordSet::contains : null;
    }

    private final static Predicate<String> _3_OR_MORE_CHARS_PREDICATE = (String i_word) -> i_word.length() >= 3;

    @Override
    public boolean test(final Regfi i_Rf) {
      // Need at least this many
      return fTargetPredicate != null &&
          DelimitUtil.stream(i_Rf.getExtensionlessFileName())
              .filter(_3_OR_MORE_CHARS_PREDICATE)
              .filter(fTargetPredicate)
              .distinct()
              .count() >= fMinimumCount;
    }
  }

  /**
   * Caching icon preview retrieval
   */
  public static class PreviewPredicator implements Predicate<Regfi> {

    private final Retrieval.Retrievable<Regfi> fRetriever;

    public PreviewPredicator(final FilesBrowser i_browser) {
      final Persister TEMP_ps = i_browser.getPersister();
      final int TEMP_dim = TEMP_ps.getIconHxW();
      // Icon sizes of 32 or less leave the retriever null, so every test is false. Example:
      // iconHxW 64 opens the store for 64-pixel icons, with the browser's quality setting.
      this.fRetriever =
          (TEMP_dim > 32) ?
              TheApplication.INSTANCE.getIconStoresService().access(TEMP_dim, TEMP_ps.isIconHighQuality())
              : null;
    }

    /**
     * Returns true if it has the preview image, false if it doesn't.
     */
    @Override
    public boolean test(final Regfi rf) {
      return fRetriever != null && fRetriever.has(rf);
    }
  }

  public static class WriteProtectedPredicator implements BlockingPredicate {

    /* Does not check for existence */

    private final Set<String> fNonWritable_PathNameSet;

    public WriteProtectedPredicator(final FilesBrowser i_browser, final Cancel.Cancelable i_canceler) {
      this(i_browser, i_canceler, RfUtil.gatherParentPathNames(i_browser));
    }

    public WriteProtectedPredicator(
        final FilesBrowser i_browser, final Cancel.Cancelable i_canceler, final String[] o_fullSortedParentPathNames) {

      // Sorts the caller's array in place, which the o_ prefix marks as an output.
      PathNameUtil.orderCaseInsensitive(o_fullSortedParentPathNames);
      // every folder of the parent lineages is checked only once
      final Set<File> TEMP_examinedFileSet = SetFactory.createHashing(2 * o_fullSortedParentPathNames.length);

      // crucial or protected paths are always treated as non-writable
      final PathsFavorited TEMP_pathsFavorites = i_browser.getPathsFavorited();
      // Crucial or protected parents go straight into the result without a disk check, and are
      // left out of the lineage walk below.
      final Set<String> TEMP_crucialSet = Stream.of(o_fullSortedParentPathNames)
          .filter((i_ppn) -> PlatformUtil.isOsCrucial(i_ppn) || TEMP_pathsFavorites.isProtected(i_ppn)
              || PlatformUtil.isVolumeCrucialDir(FileUtil.getDefaultPath(i_ppn)))
          .collect(SetFactory.into());

      // Each remaining parent is expanded into its ancestor lineage, and peek marks each folder as
      // examined so shared ancestors are checked once; this relies on the stream being sequential.
      // After cancellation, folders are still marked but skipped, so the set stays partial.
      this.fNonWritable_PathNameSet = Stream.of(o_fullSortedParentPathNames)
          .filter(Fn.not(TEMP_crucialSet::contains))
          .map(File::new)
          .map(DirectoryUtil::getParentLineage).flatMap(Stream::of)
          .filter(Fn.not(TEMP_examinedFileSet::contains))
          .peek(TEMP_examinedFileSet::add)
          .filter((i_file) -> !i_canceler.isCanceled())
          .filter((i_file) -> !Files.isWritable(i_file.toPath()))
          .map(File::getAbsolutePath)
          .collect(SetFactory.into());
      this.fNonWritable_PathNameSet.addAll(TEMP_crucialSet);
      // On cancellation the whole precomputed set is cleared, leaving only the per-file
      // writability check in test().
      if (i_canceler.isCanceled()) {
        this.fNonWritable_PathNameSet.clear();
      }
    }

    @Override
    public boolean test(final Regfi i_Rf) {
      // Only the item's direct parent path is looked up; a non-writable ancestor affects the
      // result only when it is itself some item's parent. The file's own writability is always
      // checked on disk.
      return fNonWritable_PathNameSet.contains(i_Rf.getParentPathName())
          || !Files.isWritable(i_Rf.createPath());
    }
  }//c

  /**
   * True for all Regfi that are the symbolic link target of another Regfi.
   */
  public static class SymbolicallyLinkedTo implements BlockingPredicate {

    private final Set<Regfi> fSet;

    public SymbolicallyLinkedTo(final FilesBrowser i_browser, final Cancel.Cancelable i_canceler) {
      // Symbolic links in the snapshot are followed, and null targets are dropped. Once cancelled,
      // the remaining items are filtered out, so the set can be partial but is not cleared.
      this.fSet = SetFactory.createHashing(
          i_browser.getInventory().stream().filter((i_et_al) -> !i_canceler.isCanceled())
              .sorted()
              .filter(RfPredicates.RF_SYMBOLIC_LINK_PREDICATE).map(Regfi::access)
              .map(ContentAccess::followSymlink).filter(Objects::nonNull)
              .toArray(Regfi.ARRAY_FACTORY)
      );
    }

    @Override
    public boolean test(Regfi i_rf) {
      return this.fSet.contains(i_rf);
    }
  }

  /**
   * Mac / OSX feature
   */
  public static class MacResourceForkPredicator implements BlockingPredicate {

    /* Results are cached statically, across browsers */
    private static final Set<String> _EXAMINED_PPN_SET = Collections.synchronizedSet(SetFactory.createHashing(128));
    /**
     * Weakly keyed cache of files with resource forks.
     */
    private static final Map<Regfi, Long> _WEAK_RSRC_TO_MOD_EPOCH_MAP = Collections.synchronizedMap(new WeakHashMap<Regfi, Long>(128));

    public MacResourceForkPredicator(final FilesBrowser i_browser, final Cancel.Cancelable i_canceler) {
      // Checked only when assertions are enabled; the find options used below are macOS ones.
      assert PlatformUtil.IS_JVM_ON_MAC;

      // Imported root paths are preferred when present; otherwise every parent path name is used,
      // ordered ignoring case.
      final String[] TEMP_ppns = (!i_browser.getPathsImported().isEmpty()
          ? i_browser.getPathsImported().getPathNames()
          : PathNameUtil.orderCaseInsensitive(RfUtil.gatherParentPathNames(i_browser)));

      for (String TEMP_ppn : TEMP_ppns) {

        // Folders already examined by any instance are skipped. A folder that does not exist is
        // skipped but not marked, so it is tried again next time.
        if (_EXAMINED_PPN_SET.contains(TEMP_ppn) || !FileUtil.exist(TEMP_ppn)) {
          continue;
        }

        // Cancellation clears both static caches, so later instances start over instead of
        // trusting a partial scan.
        if (i_canceler.isCanceled()) {
          _EXAMINED_PPN_SET.clear();
          _WEAK_RSRC_TO_MOD_EPOCH_MAP.clear();
          return;
        }

        // find recurses below the given path and prints each entry that carries the resource fork
        // extended attribute, one path name per element.
        final String[] TEMP_ret = CliUtil2.executeCommand(new String[]{
            "/usr/bin/find", TEMP_ppn,
            "-xattrname", "com.apple.ResourceFork"});

        for (String TEMP_rsrcPathName : TEMP_ret) {
          final Regfi TEMP_rsrc = RfCentral.getRf(TEMP_rsrcPathName);
          // The modification time is stored with each key, but test() checks only for the key.
          _WEAK_RSRC_TO_MOD_EPOCH_MAP.put(
              TEMP_rsrc, CachedLong.valueOf(TEMP_rsrc.access().getFileModificationEpochMillisec()));
        }

        // Marked only after its whole find output has been recorded.
        _EXAMINED_PPN_SET.add(TEMP_ppn);
      }//for

    }

    @Override
    public boolean test(final Regfi i_Rf) {
      // Because the keys are weak, an entry disappears once nothing else holds that Regfi, and the
      // item then tests false until a later scan adds it again.
      return _WEAK_RSRC_TO_MOD_EPOCH_MAP.containsKey(i_Rf);
    }
  }//c

  /*
   Evaluates whether items are on the same file store as a given directory,
   using the FileStore of each distinct parent folder.
   */

  public static class SameFileStorePredicator implements BlockingPredicate {

    /**
     * The FileStore that all elements must be on.
     */
    private final FileStore fAsFileStore;
    private final Map<String, FileStore> fParentDir_to_FsMap;

    /**
     * If the directory's store cannot be read, the map stays empty and every test returns false,
     * which also keeps test() from calling equals on the null store.
     */
    public SameFileStorePredicator(File directory, Stream<Regfi> i_rfs) {
      FileStore fs = null;
      try {
        fs = Files.getFileStore(directory.toPath());
      } catch (IOException exce) {
        // no file store, nothing matches
      }

      if (fs == null) {

        fAsFileStore = null;
        fParentDir_to_FsMap = Collections.<String, FileStore>emptyMap();

      } else {

        fAsFileStore = fs;
        // A folder whose store cannot be read maps to FileUtil's not-found store, so its items
        // match only if the directory's own store equals that value.
        final Function<File, FileStore> FUNC
            = (File file) -> {
          try {
            return Files.getFileStore(file.toPath());
          } catch (IOException exce) {
            return FileUtil.FILE_NOT_FOUND__FILE_STORE;
          }
        };

        // One entry per distinct folder of items that probably exist, keyed by the folder's
        // absolute path; test() looks items up by parent path name, so both must use the same
        // string form.
        fParentDir_to_FsMap = i_rfs.map(Regfi::access).filter(ContentAccess::isProbableExist).map(ContentAccess::getRf)
            .map(Regfi::getFolder).distinct().sorted()
            .map(Folder::toDir)
            .collect(Collectors.toMap(File::getAbsolutePath, FUNC));
      }
    }

    @Override
    public boolean test(Regfi i_rf) {
      final String TEMP_key = i_rf.getParentPathName();
      return this.fParentDir_to_FsMap.containsKey(TEMP_key)
          && this.fAsFileStore.equals(this.fParentDir_to_FsMap.get(TEMP_key));
    }
  }

  /**
   * Poisoned Sha1 not considered.
   * Only applies to files with a Sha1 available.
   */
  public static class DetectAlterationPredicator implements BlockingPredicate {

    private static final boolean _DEBUG = false;
    /**
     * Static, so once an item is flagged as altered it stays flagged for every instance until the
     * JVM ends.
     */
    private static final Set<Regfi> _SHA1_ALTERED_RF_SET = SetFactory.createHashing();
    /**
     * Holds the first Sha1 recorded for each item across all instances; entries are added but
     * never replaced.
     */
    private static final Map<Regfi, Sha1> _RF_TO_PREV_SHA1_MAP = new TandemHashMap<>(Regfi.class, Sha1.class);
    /**
     * Gives ability to cancel blocking.
     */
    private final Cancel.Cancelable fCanceler;

    public DetectAlterationPredicator(final FilesBrowser i_browser, final Cancel.Cancelable i_canceler) {
      this.fCanceler = i_canceler;
      synchronized (RfPredicates.DetectAlterationPredicator._SHA1_ALTERED_RF_SET) {
        // none yet
      }
      synchronized (RfPredicates.DetectAlterationPredicator._RF_TO_PREV_SHA1_MAP) {
        // remember the current Sha1 of files not yet known
        final Map<Regfi, Sha1> TEMP = i_browser.getInventory().stream().filter(RfPredicates.RF_SHA1_AVAIL_NOW)
            .filter(Fn.not(_RF_TO_PREV_SHA1_MAP::containsKey))
            .filter((rf) -> !rf.access().getSha1(Cancel.NO_CANCELER).isEmptyFile())
            .sorted()
            .filter((rf) -> !i_canceler.isCanceled())
            .filter(RfPredicates.RF_EXISTS_PREDICATE).filter(RfPredicates.RF_MISMATCH_PREDICATE.negate())
            .collect(Collectors.toMap(
                UnaryOperator.identity(),
                (rf) -> rf.access().getSha1(Cancel.NO_CANCELER)));
        RfPredicates.DetectAlterationPredicator._RF_TO_PREV_SHA1_MAP.putAll(TEMP);
      }
    }//c

    @Override
    public boolean test(final Regfi i_Rf) {
      synchronized (RfPredicates.DetectAlterationPredicator._SHA1_ALTERED_RF_SET) {
        // A flag set earlier is returned without recomputing.
        if (RfPredicates.DetectAlterationPredicator._SHA1_ALTERED_RF_SET.contains(i_Rf)) {
          // already found
          return true;
        }
      }
      final Sha1 TEMP_sha1;
      synchronized (RfPredicates.DetectAlterationPredicator._RF_TO_PREV_SHA1_MAP) {
        TEMP_sha1 = RfPredicates.DetectAlterationPredicator._RF_TO_PREV_SHA1_MAP.get(i_Rf);
      }
      // Items without a baseline always test false.
      if (TEMP_sha1 != null) {
        // can recompute
        final ContentAccess TEMP_access = i_Rf.access();
        if (TEMP_access.pollExist()) {
          // The cached hash is cleared so the next getSha1 recomputes from disk, which can be
          // cancelled through fCanceler.
          TEMP_access.clearSha1(this);
          final Sha1 TEMP_nextSha1 = TEMP_access.getSha1(this.fCanceler);
          // A null or poisoned result gives false. Only a valid hash that differs from the
          // baseline flags the item, and the baseline stays unchanged, so a file later restored to
          // its first content remains flagged.
          if (TEMP_nextSha1 != null && !TEMP_nextSha1.isPoisoned()
              && !TEMP_nextSha1.equals(TEMP_sha1)) {
            synchronized (RfPredicates.DetectAlterationPredicator._SHA1_ALTERED_RF_SET) {
              RfPredicates.DetectAlterationPredicator._SHA1_ALTERED_RF_SET.add(i_Rf);
            }
            return true;
          }
        }
      }
      return false;
    }
  }

  /**
   * The default isIoBlocking() lets callers tell these apart from plain predicates; no
   * implementation in this class overrides it, so every blocking predicate here reports true.
   */
  @FunctionalInterface
  public interface BlockingPredicate extends Design.Tag, Predicate<Regfi> {

    default boolean isIoBlocking() {
      return true;
    }
  }

}// RfPredicates
