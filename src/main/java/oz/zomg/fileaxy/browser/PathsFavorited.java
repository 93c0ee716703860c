package oz.zomg.fileaxy.browser;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import oz.zomg.fileaxy._common.gui.Providers;
import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.factory.GuiFactory;
import oz.zomg.fileaxy._common.gui.factory.JFileChooserFactory;
import oz.zomg.fileaxy._common.inum.EnumNamingConvention;
import oz.zomg.fileaxy._common.io.PathWatcherService;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.io.util.IoUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.util.DelimitUtil;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.PlatformUtil;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy._common.util.Util;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.TheApplication;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.folder.FolderCentral;
import oz.zomg.fileaxy.gui.cell.TableModel_Favorite;
import oz.zomg.fileaxy.gui.menu.JMenu_Fb_Directory;

/**
 * A view of all of the {@link FavoriteDir} folders that I am allowed to import
 * from. Comes from a combination of persisted files and sessional alterations.
 *
 */
public class PathsFavorited
	extends AFBer
{
	private static final PathWatcherService 			_PATH_WATCHER_SERVICE 	= FolderCentral.INSTANCE.getPathWatcherService();
	private static final boolean 						_IS_USE_FOLDER_CENTRAL_PN = true;

	/**
	 * Keyed and valued by the same FavoriteDir, which is a File, so a plain File looks an entry up
	 * by path alone; the flags play no part in equality.
	 */
	private final Map<File, FavoriteDir>				fFile_to_FavoriteMap 	= new HashMap<>();
	/**
	 * Must stay in step with every put and remove of a protected entry, because isProtected skips
	 * all scanning while it is zero.
	 */
	private final AtomicInteger 						fProtectedFavoriteCountAtom = new AtomicInteger(0);	// count number of protected folders
	private TableModel_Favorite 		mTableModel 					= null;
	/**
	 * Lines last read or written; store compares against them and skips the write when they match.
	 */
	private volatile String[]							vInitialLines 			= StrUtil.NO_STRINGS;	// for sake of tracking changes from the persisted file


	/*package*/ PathsFavorited(FilesBrowser filesBrowser) {
		super(filesBrowser);
	}


	public boolean isFavorite(File folder) {
		return fFile_to_FavoriteMap.containsKey(folder);
	}

	/*--- Persistence ---*/

	public synchronized void load(File DirectoryDetriusFile) {
		vInitialLines = IoUtil.readLines(DirectoryDetriusFile, IoUtil.UTF8_CHARSET);
		setAllFavorites(_transform(vInitialLines));
	}

	public synchronized boolean store(File DirectoryDetriusFile) {
		// Sorted so that the same set of favorites always renders to the same lines, whatever the
		// map's iteration order.
		String[] lines = fFile_to_FavoriteMap.values().stream()
			.sorted(FileUtil.CASE_INSENSITVE_PATH_NAME_COMPARATOR)
			.map(FavoriteDir::getPersistString)
			.toArray(StrUtil.ARRAY_FACTORY);
		if (!Arrays.equals(vInitialLines, lines)) {
			// Written only on change; nothing to write also counts as success.
			boolean isWritten = IoUtil.writeLines(DirectoryDetriusFile, "# protected ; auto-sync ; favorite path [UTF-8]", lines);
			if (isWritten)  vInitialLines = lines;
			return isWritten;
		}
		return true;
	}

	synchronized boolean isChangedFromPersisted() {
		String[] lines = fFile_to_FavoriteMap.values().stream()
			.sorted(FileUtil.CASE_INSENSITVE_PATH_NAME_COMPARATOR)
			.map(FavoriteDir::getPersistString)
			.toArray(StrUtil.ARRAY_FACTORY);
		return (!Arrays.equals(vInitialLines, lines));
	}


	public FavoriteDir getFavoriteDir(File folder) {
		return fFile_to_FavoriteMap.get(folder);
	}

	public FavoriteDir[] getFavoriteDirs() {
		return Util.createArray(
			FavoriteDir.class
			, fFile_to_FavoriteMap.values()
			);
	}

	public Stream<FavoriteDir> stream() {
		return fFile_to_FavoriteMap.values().stream();
	}


	public void setAllFavorites(FavoriteDir[] directories) {
		// Only folder identity is compared, so a list naming the same folders with different flags
		// leaves the current entries as they are.
		if (
			directories.length == fFile_to_FavoriteMap.size()	// ...even if some values are changed internally
			&&
			(directories.length == 0
				||
			Stream.of(directories).allMatch(fFile_to_FavoriteMap::containsKey))
			) {
			return;
		}

		// Runs before registering below, so a watcher this browser alone held is released before
		// the new set registers again.
		clear();
		for (FavoriteDir dir : directories) {
			if (dir.isAutoSync())  _PATH_WATCHER_SERVICE.register(dir.toPath());
			if (dir.isProtect())  fProtectedFavoriteCountAtom.getAndIncrement();
			fFile_to_FavoriteMap.put(dir, dir);	// key by folder: an inexpensive comparison
		}
		tableChanged();
	}

	/*--- Table ---*/

	public TableModel_Favorite getTableModel() {
		// Created on first request; until then tableChanged has nothing to refresh.
		if (mTableModel == null) {
			mTableModel = new TableModel_Favorite(this);
			mTableModel.addPopupFactoryListener(
				GuiFactory.EContextMenuGesture.RIGHT_CLICK_ONLY
				, dir -> new JMenu_Fb_Directory(getFilesBrowser(), null, dir, null)
				);
		}
		return mTableModel;
	}

	private void tableChanged() {
		if (mTableModel != null) {
			var dirs = getFavoriteDirs();
			mTableModel.setRows(dirs);
		}
	}


	/*--- Change ----*/

	/**
	 * Complete clear of internal model. <br>
	 * Unregisters with {@linkplain PathWatcherService}. <br>
	 */
	public void clear() {
		// Runs while the map still holds the entries, so this browser counts itself; a count of 1
		// means no other browser still needs the watcher.
		fFile_to_FavoriteMap.values().stream()
			.filter(FavoriteDir::isAutoSync)
			.filter(dir -> _countWatchers(dir) == 1)
			.map(File::toPath)
			.forEach(_PATH_WATCHER_SERVICE::isUnregister);
		fProtectedFavoriteCountAtom.set(0);
		fFile_to_FavoriteMap.clear();
		tableChanged();
	}

	public void removeFavorites(FavoriteDir... dirs) {
		for (var dir : dirs) {
			if (fFile_to_FavoriteMap.containsKey(dir)) {	// File equals()
				// Counted before the remove, for the same reason as in clear.
				if (dir.isAutoSync() && _countWatchers(dir) == 1)  _PATH_WATCHER_SERVICE.isUnregister(dir.toPath());
				if (fFile_to_FavoriteMap.remove(dir).isProtect())  fProtectedFavoriteCountAtom.getAndDecrement();
			}
		}

		// An emptied map goes through clear so the protected count is reset to 0 and the table
		// refreshed.
		if (fFile_to_FavoriteMap.isEmpty())
			clear();
		else
			tableChanged();
	}

	/** @return new entries; entries already existing are left out */
	private FavoriteDir[] addFavorites(File... dirs) {
		return addFavorites(Stream.of(dirs)
			.map(File::getAbsolutePath)
			.toArray(StrUtil.ARRAY_FACTORY));
	}

	/** @return new entries; entries already existing are left out */
	public FavoriteDir[] addFavorites(String... pathNames) {
		// New entries get the default flags: protected only if OS crucial, never auto-sync. The
		// stream runs one element at a time, so a name given twice is put by the first and
		// filtered out at the second.
		var dirs = Stream.of(pathNames)
			.map(FavoriteDir::new)
			.filter(Fn.not(fFile_to_FavoriteMap::containsKey))
			.peek(fav -> fProtectedFavoriteCountAtom.getAndAdd(fav.isProtect() ? 1 : 0))
			.peek(fav -> {
				var prior = fFile_to_FavoriteMap.put(fav, fav);
			})
			.toArray(FavoriteDir[]::new);

		tableChanged();
		return dirs;
	}


	/**
	 * A folder was renamed. If it is a favorite, it is replaced by the new folder
	 * keeping its protect and auto-sync flags.
	 *
	 * @param oldFolder - prior folder
	 * @param newFolder - new folder
	 */
	public void renamedDirectory(File oldFolder, File newFolder) {
		if (!oldFolder.equals(newFolder) && isFavorite(oldFolder)) {
			var oldFav 	= fFile_to_FavoriteMap.get(oldFolder);
			var newFav 	= new FavoriteDir(newFolder.getAbsolutePath(), oldFav.isProtect(), oldFav.isAutoSync());
			removeFavorites(oldFav);
			// Put as is: addFavorites would rebuild it with the default flags.
			if (newFav.isProtect())  fProtectedFavoriteCountAtom.getAndIncrement();
			fFile_to_FavoriteMap.put(newFav, newFav);
			tableChanged();
			// do not alter isAutoSync()
			if (oldFav.isAutoSync())  _PATH_WATCHER_SERVICE.register(newFav.toPath());
		}
	}

	private void updateWith(FavoriteDir newFav) {
		assert(fFile_to_FavoriteMap.containsKey(newFav));
		// Removing first matters: put on an existing equal key keeps the old key object, which
		// would leave key and value different instances.
		if (fFile_to_FavoriteMap.remove(newFav).isProtect())  fProtectedFavoriteCountAtom.getAndDecrement();
		fFile_to_FavoriteMap.put(newFav, newFav);
		if (newFav.isProtect())  	fProtectedFavoriteCountAtom.getAndIncrement();
		// Turning auto-sync on imports the folder's contents straight away.
		if (newFav.isAutoSync()) getFilesBrowser().getCommander().nonrecursiveImport(newFav);

		// initiate or discontinue watcher if needed
		var path = newFav.toPath();
		// Counted after the put, so this browser's new flag is included; the watcher stays while
		// any browser still auto-syncs the folder.
		var isWatcherUsedFor = _countWatchers(newFav) > 0;
		if (isWatcherUsedFor != _PATH_WATCHER_SERVICE.isRegistered(path))  _PATH_WATCHER_SERVICE.toggleRegistration(path);

		tableChanged();
	}


	/*--- Utilities ---*/

	File[] getWatcherDirs() {
		return fFile_to_FavoriteMap.values().stream()
			.filter(FavoriteDir::isAutoSync)
			.toArray(FileUtil.ARRAY_FACTORY);
	}

	/**
	 * Is this folder an auto-sync Favorite? <br>
	 * Exact match.
	 *
	 * @return true if its in my map and auto-synced
	 */
	public boolean isWatcher(File palette) {
		// Exact key match only; a child of an auto-sync favorite is not a watcher.
		return (fFile_to_FavoriteMap.containsKey(palette))
			? fFile_to_FavoriteMap.get(palette).isAutoSync()	// a Favorite folder itself -- not a child of one
			: false;
	}

	public boolean isProtected(File folder) {
		if (folder == null)  return false;
		// Fast path: with no protected favorites nothing can be protected.
		if (fProtectedFavoriteCountAtom.get() < 1)  return false;
		// No exact entry; the path-name check also matches folders below a protected favorite.
		if (!fFile_to_FavoriteMap.containsKey(folder))  return isProtected(folder.getAbsolutePath());
		return fFile_to_FavoriteMap.get(folder).isProtect();
	}

	public boolean isProtected(String pathName) {
		return (
			fProtectedFavoriteCountAtom.get() > 0
			&&
			fFile_to_FavoriteMap.values().stream()
				.filter(FavoriteDir::isProtect)
				.map(FavoriteDir::getPathName)
				.anyMatch(p -> PathNameUtil.isEqualOrChild(p, pathName)));
	}

	/**
	 * Is this Regfi a child of any protected folder/s?
	 * <i>I.E.</i>a protected folder appears in its path.
	 *
	 * @return true if <code>regfi</code> is a child of a protected folder
	 */
	public boolean isResidentOfProtectedFavorite(Regfi regfi) {
		// A file, so its parent folder is what gets matched against protected paths.
		return isProtected(regfi.getParentPathName());	// use "parent" as its a file
	}

	/*--- Actions ---*/

	public void chooserUi_AddFavoritePath(Component owningComponent, boolean isNonCritical) {
		var persistence = TheApplication.INSTANCE.getGlobalPersister();
		var curPath = persistence.recallImportPathName();

		chooserUi_AddFavoritePath(owningComponent, curPath, isNonCritical);
	}

	public void chooserUi_AddFavoritePath(Component owningComponent, String curPath, boolean isNonCritical) {
		var persistence = TheApplication.INSTANCE.getGlobalPersister();

		var filesChosen = JFileChooserFactory.show(
			owningComponent
			, "Choose Favorite Folders (to appear in menus)"
			, "Add Folders"
			, persistence.recallImportScreenRectangle()
			, EnumNamingConvention.AbleName.toEnum(JFileChooserFactory.EHiddenPaths.class, getFilesBrowser().getPersister().isImportingHidden())
			, new File(curPath)
			, JFileChooserFactory.ESelectionChoice.MULTIPLE_FOLDERS
			, (isNonCritical) ? PlatformUtil.NON_CRITICAL_DIRS_FILE_FILTER : null
			);
		if (filesChosen.fIsAccepted && filesChosen.fIsDirsOnly) {
			persistence.setImportPathName(filesChosen.fCurrentPathName);	// chooser returns names
			persistence.setImportScreenRectangle(filesChosen.fFileChooserDialogScreenRect);

			addFavorites(filesChosen.fSelectedFilesOrDirs);
		}
	}


	@Override public String toString(){
		return (PathsFavorited.class.toString()
			+ "  length=" + fFile_to_FavoriteMap.size());
	}


	/** Convert persist-object to local-use object */
	private static FavoriteDir[] _transform(String[] directoryDetriusLines) {
		List<FavoriteDir> buf = new ArrayList<>(directoryDetriusLines.length);

		for (var line : directoryDetriusLines) {	// for each stored row
			// Fewer than 3 parts cannot hold both flags and a path, so the line is dropped.
			var parts = DelimitUtil.fastSplits(line, Constants.INFO_SEPARATOR);	// protect flag ; auto-sync flag ; favorite path
			FavoriteDir fav;

			switch (parts.length) {
				case 0: case 1: case 2:  {
					fav = null;
					break;
				}
				case 3: {
					fav = new FavoriteDir(
						parts[2]	// path name
						, Boolean.parseBoolean(parts[0])	// protect
						, Boolean.parseBoolean(parts[1])	// auto-sync
						);
					break;
				}
				// parseBoolean gives true only for "true" in any case; any other flag text reads
				// as false.
				case 4: {	// just in case they put the separator in pathname again!
					fav = new FavoriteDir(
						parts[2] + Constants.INFO_SEPARATOR + parts[3]	// path name could contain separator
						, Boolean.parseBoolean(parts[0])	// protect
						, Boolean.parseBoolean(parts[1])	// auto-sync
						);
					break;
				}
				default: {
					var pBuf = new StringBuilder(parts[2]);
					// Rejoins every part from index 2 on, e.g. 5 parts become parts[2], separator,
					// parts[3], separator, parts[4].
					for (int ix = 3; (ix < parts.length); ix++)  pBuf.append(Constants.INFO_SEPARATOR).append(parts[ix]);
					fav = new FavoriteDir(
						pBuf.toString()
						, Boolean.parseBoolean(parts[0])
						, Boolean.parseBoolean(parts[1])
						);
					break;
				}
			}
			if (fav != null)  buf.add(fav);
		}
		return Util.createArray(FavoriteDir.class, buf);
	}




	/**
	 * Looks across every browser, not just this one.
	 */
	public static Stream<FilesBrowser> getWatcherStream(File dir){
		return Browsers.stream()
			.map(FilesBrowser::getPathsFavorited)
			.filter(favs -> favs.isWatcher(dir))
			.map(PathsFavorited::getFilesBrowser);
	}


	/**
	 * @return count of {@link FilesBrowser}s watching the directory
	 */
	private static int _countWatchers(File dir) {
		return (int)getWatcherStream(dir).count();
	}


		/*--------------*\
		* Inner Classes  *
		\*--------------*/

	/**
	 * A folder flagged as a Favorite or <em>Protected</em>.
	 */
	public static class FavoriteDir
		extends File
		implements Providers.TipProvidable
	{
		private static final long serialVersionUID = -4990516066521120767L;
		private final boolean 	fIsProtect;
		private final boolean 	fIsAutoSync;	// configures a import to occur via the WatchService
		private final String 	fPathName;

		/** Protected only if OS crucial; not auto-synced */
		private FavoriteDir(String pathName) {
			this(pathName
				 , PlatformUtil.isOsCrucial(pathName)
				 , false	// auto-sync
				);
		}

		private FavoriteDir(String pathName, boolean isProtect, boolean isAutoSync) {
			super(pathName);
			this.fPathName	= FolderCentral.getFolder(pathName).getAbsolutePathName();
			this.fIsProtect = isProtect;
			this.fIsAutoSync 	= isAutoSync;
		}

		public boolean isProtect(){
			return fIsProtect;
		}

		public boolean isAutoSync(){
			return fIsAutoSync;
		}

		public String getPathName() {
			return getAbsolutePath();
		}

		public void toggleProtect(PathsFavorited forFavoritesReference) {
			// Entries are immutable; a toggle builds a replacement with the same path, and
			// updateWith swaps it in under the equal key.
			forFavoritesReference.updateWith(new FavoriteDir(fPathName, !fIsProtect, fIsAutoSync));
		}

		public void toggleAutoSync(PathsFavorited forFavoritesReference) {
			forFavoritesReference.updateWith(new FavoriteDir(fPathName, fIsProtect, !fIsAutoSync));
		}


		@Override
		public String provideTipText() {
			return UiConstants.EFileLabel.ABSOLUTE_PATH_HTML.getText(this);
		}

		private String getPersistString(){
			// Same order that _transform reads back: protect, auto-sync, then path.
			return "" + isProtect() + Constants.INFO_SEPARATOR + isAutoSync() + Constants.INFO_SEPARATOR + getPathName();
		}

		@Override public String toString() {
			return getPathName();
		}

	}//CLASS
}
