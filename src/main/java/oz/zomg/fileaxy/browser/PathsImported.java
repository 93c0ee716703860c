/*
 * Holds a browser's imported folder path names as an array sorted case-insensitively, loaded from
 * and stored to a line file. A 64-bit hash of the loaded lines lets store and
 * isChangedFromPersisted detect edits without keeping the old array. Mutators assign a whole new
 * value to the volatile field under the object lock. Additions pass through a most-common-path
 * reduction and are then re-sorted. A reset notification empties the list.
 */
package oz.zomg.fileaxy.browser;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

import oz.zomg.fileaxy._common.event.Reseter;
import oz.zomg.fileaxy._common.io.util.IoUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.util.OrderedUtil;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy._common.util.Util;
import oz.zomg.fileaxy.browser.series.SeriesController_Path;
import oz.zomg.fileaxy.core.TheApplication;
import oz.zomg.fileaxy.core.folder.Folder;
import oz.zomg.fileaxy.core.folder.FolderCentral;

/**
 * Paths of my catalog, kept in case-insensitive order.
 * <p>
 * Conveniently paths and pathnames are used interchangeably due to {@linkplain FolderCentral}
 * use!
 * <p>
 */
public final class PathsImported
	extends AFBer
	implements Comparable<PathsImported>, Reseter.Resetable
{
	private static final Comparator<String> 	_PN_COMPARATOR 			= PathNameUtil.SLASH_AWARE_CI_PATH_NAME_COMPARATOR;
	private static final boolean 				_IS_USE_FOLDER_CENTRAL_PN 	= true;


	private volatile String[] 					vOrderedPathNames 			= StrUtil.NO_STRINGS;
	private volatile long 						vInitialPathNamesHash 	 	= 0;


	PathsImported(FilesBrowser filesBrowser) {
		super(filesBrowser);
		filesBrowser.getNotifications().getPublisher_Reset().addListenerWeakly(this);
	}


	/*--- Persistence ---*/

	/**
	 * Maintains a case-insensitive sorted order.
	 * All of these are converted to {@link FolderCentral} naming convention.
	 */
	synchronized void load(File uriStore) {
		var foldersUris 	= IoUtil.readLines(uriStore, IoUtil.UTF8_CHARSET);
		PathNameUtil.orderCaseInsensitive(foldersUris);	// sorted

		// The hash is taken from the sorted raw lines before FolderCentral conversion, so a
		// conversion that changes any name makes the next store see a difference and rewrite.
		vInitialPathNamesHash 	= Util.hash64(foldersUris);
		vOrderedPathNames 	= Stream.of(foldersUris)
			.map(FolderCentral::getFolder)
			.map(Folder::getAbsolutePathName)
			.toArray(StrUtil.ARRAY_FACTORY);
	}

	synchronized boolean store(File catalogStoreFile) {
		var pathNames = getPathNames();
		// An unchanged list skips the write and still reports success.
		if (vInitialPathNamesHash != Util.hash64(pathNames)) {
			boolean isWritten = IoUtil.writeLines(catalogStoreFile, "# imported paths [UTF-8]", pathNames);
			// The hash is recorded only after a successful write, so a failed write is tried again
			// on the next store.
			if (isWritten)  vInitialPathNamesHash = Util.hash64(pathNames);
			return isWritten;
		}
		return true;
	}

	public synchronized String[] getRootPathNames() {
		// Keeps only names equal to their own partition name, i.e. partition roots.
		return Stream.of(vOrderedPathNames)
			.filter(p -> PathNameUtil.isEqual(p, PathNameUtil.getPartitionName(p)))
			.toArray(StrUtil.ARRAY_FACTORY);
	}

	synchronized boolean isChangedFromPersisted() {
		var pathNames = getPathNames();
		return (vInitialPathNamesHash != Util.hash64(pathNames));
	}


	/*--- Mutable  ---*/

	public boolean isImported(File folder) {
		return isImported(folder.getPath());
	}

	public synchronized boolean isImported(String pathName) {
		// The binary search needs the array sorted by this same comparator; a negative result
		// means absent.
		return (Arrays.binarySearch(vOrderedPathNames, pathName, _PN_COMPARATOR) >= 0);
	}


	public synchronized String[] getPathNames(){
		// Returns the held array itself, not a copy.
		return vOrderedPathNames;
	}


	public Stream<String> stream() {
		// Reads without the lock; the volatile field still yields the latest assigned array.
		return Stream.of(vOrderedPathNames);
	}

	private synchronized void clear() {
		vOrderedPathNames = StrUtil.NO_STRINGS;
	}

	public synchronized boolean isEmpty() {
		return (vOrderedPathNames.length == 0);
	}

	/*package*/ void setPath(SeriesController_Path path) {
		setPathNames(path.toString());
	}

	/**
	 * Replaces all path names with an ordered copy; none given clears.
	 */
	/*package*/ synchronized void setPathNames(String... pathNames) {
		if (pathNames.length != 0) {
			// Cloning keeps the caller's array apart from the one held here.
			vOrderedPathNames = PathNameUtil.orderCaseInsensitive(pathNames.clone());	// storing a copy is safest from future nefarious deeds
		}
		else  clear();
	}

	public synchronized void addPath(String pathName) {
		// prevent trash paths from entering the fold
		if (TheApplication.INSTANCE.getGlobalPersister().getTrashPathName().equals(pathName))  return;
		// combine merges the name into the sorted array, the common-path extraction reduces the
		// result, and setPathNames sorts it again.
		setPathNames(PathNameUtil.extractMostCommonPathNames(OrderedUtil.combine(pathName, vOrderedPathNames, _PN_COMPARATOR)));
	}

	public synchronized void addPaths(String... pathNames) {
		// distinct drops exact duplicates before the reduction.
		setPathNames(PathNameUtil.extractMostCommonPathNames(Stream.concat(Stream.of(vOrderedPathNames), Stream.of(pathNames)).distinct().toArray(StrUtil.ARRAY_FACTORY)));
	}

	public synchronized void removePath(String pathName) {
		vOrderedPathNames = OrderedUtil.withdraw(pathName, vOrderedPathNames, _PN_COMPARATOR);
	}


	/*--- Reset ---*/

	/** a reset will clear */
	@Override public void reset() {
		clear();
	}

	/*--- Util ---*/

	/**
	 * Fall back on number of regfis in catalog for identical catalog-paths.
	 */
	@Override
	public synchronized int compareTo(PathsImported o) {
		if (this == o)  return 0;
		// An empty list sorts after a non-empty one: this empty and the other not gives
		// Boolean.compare(true, false), which is 1.
		if (vOrderedPathNames.length == 0 || o.vOrderedPathNames.length == 0)  return Boolean.compare(vOrderedPathNames.length == 0, o.vOrderedPathNames.length == 0);
		int c = _PN_COMPARATOR.compare(vOrderedPathNames[0], o.vOrderedPathNames[0]);
		// The arguments are swapped, so on equal first names the browser with the larger inventory
		// count sorts first.
		if (c == 0) c = Integer.compare(o.getFilesBrowser().getInventory().getCount(), getFilesBrowser().getInventory().getCount());
		return c;
	}

	@Override
	public int hashCode() {
		// A sum of element hashes gives equal arrays equal hashes, matching equals.
		int hash = 0;
		for (var pathName : vOrderedPathNames)
			hash += pathName.hashCode();
		return hash;
	}

	@Override public boolean equals(Object o) {
		if (this == o)  return true;
		// The hash check is a cheap early exit before the element-by-element comparison.
		if ((o == null) || (o.hashCode() != hashCode()) || (o.getClass() != getClass()))  return false;
		PathsImported pi = (PathsImported)o;
		return Arrays.equals(this.vOrderedPathNames, pi.vOrderedPathNames);
	}


	@Override
	public String toString() {
		return PathsImported.class.toString()
			+ "  length=" + vOrderedPathNames.length;
	}

}
