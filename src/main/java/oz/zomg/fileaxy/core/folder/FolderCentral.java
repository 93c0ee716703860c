/*
 * Keeps one shared cache from absolute path name to Folder, backed by a weak map, and keeps it in
 * step with the file system. getFolder and the other entry points lock the singleton and create a
 * Folder on first request. load reads the saved directory list at startup and wakes any thread
 * blocked in waitUntilLoaded. store writes the union of imported, favorited and inventory folders,
 * but only when it differs from what was loaded. Create, delete, rename and modify events come
 * from the path watcher, the drive-unmount publisher and Elementor; they are handled on the Swing
 * event thread, which updates the folder tree, file references, series controllers and browsers.
 */
package oz.zomg.fileaxy.core.folder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.event.Elementor;
import oz.zomg.fileaxy._common.gui.TheBusyCursor;
import oz.zomg.fileaxy._common.io.MsWinDriveUnMount;
import oz.zomg.fileaxy._common.io.PathWatcherService;
import oz.zomg.fileaxy._common.io.util.DirectoryUtil;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.io.util.IoUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.set.SetFactory;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.PlatformUtil;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy._common.util.Util;
import oz.zomg.fileaxy.browser.Browsers;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.Inventory;
import oz.zomg.fileaxy.browser.PathsFavorited;
import oz.zomg.fileaxy.browser.PathsImported;
import oz.zomg.fileaxy.browser.Ui;
import oz.zomg.fileaxy.browser.UiUtil;
import oz.zomg.fileaxy.browser.associator.Associator_Path;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.browser.series.ASeriesController;
import oz.zomg.fileaxy.browser.series.SeriesController_Path;
import oz.zomg.fileaxy.core.PathConst;
import oz.zomg.fileaxy.core.file.ContentAccess;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfCentral;
import oz.zomg.fileaxy.core.file.RfUtil;

/**
 * Central hub for a map of weakly held {@link Folder}(s).
 */
public class FolderCentral
        implements PathWatcherService.Listenable, Elementor.Listenable<File>,
        Design.Flyweight, Design.Singleton {
	private static final boolean _IS_PROPAGATING_EXIST_CHECK = true;
	
	private static final boolean _IS_FOLDER_BUILDER_2 = false;
	
	private static final boolean _DEBUG = false;
	
	private static final File _ALL_BROWSED_DIRS_FILE_PATH
			= new File(PathConst.BROWSERS_PATH_NAME, "all-browser.dirs");
	private static final File _DRIVES_LAST_SEEN_FILE_PATH
			= new File(PathConst.BROWSERS_PATH_NAME, "all-drives.dirs");
	
	private static final Function<String, Folder> _PATH_NAME_FF = Folder::new;

	public static final FolderCentral INSTANCE = new FolderCentral();
	/**
	 * Keys are held weakly, so an entry can vanish once its path string is no longer strongly
	 * reachable. WeakHashMap is not thread-safe, so every access is made while holding this
	 * instance's monitor.
	 */
	private final Map<String, Folder> fWeakPathName_to_FolderMap
			= new WeakHashMap<>(128);
	private final PathWatcherService fPathWatcherService = new PathWatcherService(true);
	/**
	 * On MS-Windows this holds every drive root from A:\ to Z:\. Elsewhere it holds only the mount
	 * directories that the watcher agreed to register.
	 */
	private final Set<Path> fMountPointPathSet;
	/**
	 * Hash of the lines read by load. store compares against it to skip rewriting an unchanged
	 * list.
	 */
	private volatile long vInitialPathNamesHash = 0L;
	/**
	 * Handed out once by waitUntilLoaded and then cleared.
	 */
	private volatile Folder[] vLoadedFolders = null;
	private volatile boolean vIsLoaded = false;
	
	private FolderCentral()
	{
		String[] mountPointNames;
		if (PlatformUtil.IS_JVM_ON_MAC) {
			mountPointNames = new String[] { "/Volumes/" };
		} else if (PlatformUtil.IS_JVM_ON_LINUX) {
			mountPointNames = new String[] { "/mnt/",
					Concat.toStr("/media/", PathNameUtil.USER_NAME),
					Concat.toStr("/run/media/", PathNameUtil.USER_NAME)
			};
		} else if (PlatformUtil.IS_JVM_ON_MSWIN) {
			mountPointNames = IntStream.rangeClosed('A', 'Z')
					.mapToObj(i -> Character.toString((char) i))
					.map(s -> Concat.toStr(s, ":\\"))
					.toArray(StrUtil.ARRAY_FACTORY);
		} else {
			mountPointNames = StrUtil.NO_STRINGS;
		}
		boolean isMsWin = PlatformUtil.IS_JVM_ON_MSWIN;
		// On MS-Windows, drive changes arrive from MsWinDriveUnMount instead, so no directory is
		// registered with the watcher and every drive root is kept.
		Predicate<Path> predicate
			= !isMsWin ? fPathWatcherService::register : Fn.truePredicate();
		fMountPointPathSet = Stream.of(mountPointNames)
				.map(FileUtil::getDefaultPath)
				.filter(predicate)
				.collect(SetFactory.into());
		if (isMsWin) {
			MsWinDriveUnMount.INSTANCE.getPublisher().addListener(this);
		}
		fPathWatcherService.getPublisher().addListener(this);
	}

	/**
	 * Drops all cached Folders, so later lookups build new instances.
	 */
	public synchronized void reset()
	{
		fWeakPathName_to_FolderMap.clear();
	}
	
	/**
	 * The values are copied into an array under the lock, so the returned stream can be used after
	 * the lock is released.
	 */
	public synchronized Stream<Folder> stream()
	{
		return Stream.of(this.fWeakPathName_to_FolderMap.values().toArray(Folder.NO_FOLDERS));
	}
	
	public PathWatcherService getPathWatcherService()
	{
		return fPathWatcherService;
	}

	/**
	 * Polls every 300 ms and is also woken by load's notifyAll. The folders are returned to the
	 * first caller only, because the reference is cleared; a later call returns null.
	 */
	public synchronized Folder[] waitUntilLoaded() throws InterruptedException
	{
		while (!vIsLoaded) {
			wait(300L);
		}
		Folder[] vLoadedFolders = this.vLoadedFolders;
		this.vLoadedFolders = null;
		return vLoadedFolders;
	}

	/**
	 * Returns true only when the saved list had at least one line.
	 */
	public synchronized boolean load()
	{
		try {
			if (MsWinDriveUnMount.IS_DRIVE_LAST_SEEN) {
				MsWinDriveUnMount.INSTANCE.load(_DRIVES_LAST_SEEN_FILE_PATH);
			}
			String[] pathNames = IoUtil.readLines(_ALL_BROWSED_DIRS_FILE_PATH,
					IoUtil.UTF8_CHARSET);
			this.vInitialPathNamesHash = Util.hash64(pathNames);
			long init = 0;
			// Builds Folders for every saved path in a separate map, then adds them to the shared
			// cache in one step.
			Map<String, Folder> pathName_to_FolderMap
					= new FoldersBuilder(pathNames).getPathName_to_FolderMap();
			this.fWeakPathName_to_FolderMap.putAll(pathName_to_FolderMap);
			this.vLoadedFolders = pathName_to_FolderMap.values().stream()
					.peek(Folder::getParent)
					.toArray(Folder.ARRAY_FACTORY);
			return pathNames.length != 0;
		} finally {
			vIsLoaded = true;
			this.notifyAll();
		}
	}
	
	/**
	 * When a lock is given, the caller must not hold it elsewhere. This waits on it until the busy
	 * cursor runs. It then collects the paths of imported folders that no longer exist and passes
	 * them to UiUtil.minimize.
	 */
	public static void checkExistingImported(Object lock) throws InterruptedException
	{
		if (lock != null) {
			synchronized (lock) {
				while (!TheBusyCursor.INSTANCE.isRunning()) {
					lock.wait(300L);
				}
			}
		}
		UiUtil.minimize(
				Browsers.stream()
						.map(FilesBrowser::getPathsImported)
						.flatMap(PathsImported::stream)
						.map(FolderCentral::getFolder)
						.distinct()
						.sorted()
						.filter(Fn.not(Folder::isExists))
						.map(Folder::getAbsolutePathName)
						.collect(SetFactory.into())
		);
	}

	/**
	 * Not synchronized; the lock is taken only by each getFolder call.
	 */
	public boolean store()
	{
		if (MsWinDriveUnMount.IS_DRIVE_LAST_SEEN) {
			MsWinDriveUnMount.INSTANCE.store(_DRIVES_LAST_SEEN_FILE_PATH);
		}
		// A raw array is used because Java cannot create an array of a generic type.
		Stream<Folder>[] folderStreams = new Stream[] {
				Browsers.stream()
						.map(FilesBrowser::getPathsImported)
						.map(PathsImported::getPathNames)
						.flatMap(Stream::of)
						.map(FolderCentral::getFolder),
				Browsers.stream()
						.map(FilesBrowser::getPathsFavorited)
						.map(PathsFavorited::getFavoriteDirs)
						.flatMap(Stream::of)
						.map(FolderCentral::getFolder),
				Browsers.stream()
						.map(FilesBrowser::getInventory)
						.flatMap(Inventory::stream)
						.map(Regfi::getFolder)
		};
		// flatMap with identity concatenates the three streams, and distinct drops a folder listed
		// by more than one source.
		String[] pathNames = Stream.of(folderStreams)
				.flatMap(UnaryOperator.identity())
				.distinct()
				.map(Folder::getAbsolutePathName)
				.toArray(StrUtil.ARRAY_FACTORY);
		// Sorting makes the order match what a previous store wrote. An unchanged set then hashes
		// the same as the loaded lines and no write happens.
		PathNameUtil.orderCaseInsensitive(pathNames);
		if (vInitialPathNamesHash == Util.hash64(pathNames)) {
			return false;
		}
		return IoUtil.writeLines(_ALL_BROWSED_DIRS_FILE_PATH,
				"# Parent path name on line number index [UTF-8]", pathNames);
	}
	
	public synchronized boolean isPresent(String pathName)
	{
		return fWeakPathName_to_FolderMap.containsKey(pathName);
	}
	
	/**
	 * Locks the same monitor as the synchronized instance methods.
	 */
	public static Folder getFolder(String pathName)
	{
		Folder folder;
		synchronized (FolderCentral.INSTANCE) {
			folder = FolderCentral.INSTANCE.doGetPutFolder(pathName);
		}
		return folder;
	}
	
	public static Folder getFolder(File file)
	{
		Folder folder;
		synchronized (FolderCentral.INSTANCE) {
			folder = FolderCentral.INSTANCE.doGetPutFolder(file.getAbsolutePath());
		}
		return folder;
	}
	
	/**
	 * The caller must hold this instance's monitor. On a miss it constructs a Folder from the path
	 * name and caches it.
	 */
	private Folder doGetPutFolder(String pathName)
	{
		return fWeakPathName_to_FolderMap.computeIfAbsent(pathName, _PATH_NAME_FF);
	}

	/**
	 * Names are grouped by parent path. For a parent P with child names b and c, the Folders
	 * P+SLASH_CHAR+b and P+SLASH_CHAR+c are fetched or created, and then merged into P's Folder.
	 */
	public void mergeImported(String[] pathNames)
	{
		if (Util.isNullOrEmpty(pathNames)) return;
		PathNameUtil.orderCaseInsensitive(pathNames);
		Map<String, String[]> parentPathName_to_ChildFolderNamesMap =
				FoldersBuilder.createParentPathName_to_ChildFolderNamesMap(pathNames);
		if (!parentPathName_to_ChildFolderNamesMap.isEmpty()) {
			// A scratch set reused for each parent. It is cleared after every merge so that
			// entries do not carry over to the next parent.
			Set<Folder> folderSet = new HashSet<>(63);
			StringBuilder builder = new StringBuilder(128);
			synchronized (this) {
			for (Map.Entry<String, String[]> parentEntry 
					: parentPathName_to_ChildFolderNamesMap.entrySet()) {
				String parentPathName = parentEntry.getKey();
				String[] childFolderNames = parentEntry.getValue();
				Folder[] childFolders = childFolderNames.length != 0
						? new Folder[childFolderNames.length] : Folder.NO_FOLDERS;
				for (int i = 0; i < childFolderNames.length; i++) {
					builder.append(parentPathName).append(PathNameUtil.SLASH_CHAR)
							.append(childFolderNames[i]);
					String pathName = builder.toString();
					// Resetting the builder lets it be reused for the next child path.
					builder.setLength(0);
					childFolders[i] = doGetPutFolder(pathName);
				}
				Folder folder = doGetPutFolder(parentPathName);
				folder.mergeChildFolders(childFolders, folderSet);
				folderSet.clear();
			}
			}
		}
	}
	
	/**
	 * A child is attached only when its parent Folder is already cached; an uncached parent is
	 * never created here. getFolder re-enters the same monitor.
	 */
	private synchronized void doAdd(File parent, File child)
	{
		assert !parent.equals(child) && DirectoryUtil.isEqualOrChild(parent, child);
		String parentPath = parent.getAbsolutePath();
		if (this.fWeakPathName_to_FolderMap.containsKey(parentPath)) {
			this.fWeakPathName_to_FolderMap.get(parentPath).doAddChild(getFolder(child));
		}
	}
	
	/**
	 * First removes the whole cached subtree, then detaches the top Folder from its parent.
	 */
	private void doRemove(String pathName)
	{
		Folder folder = doRemoveRecursion(pathName);
		if (folder != null) {
			Folder parent = folder.getParent();
			if (parent != null) {
				parent.doRemoveChild(folder);
			}
		}
	}
	
	/**
	 * Returns the removed Folder, or null if the path was not cached; in that case no children are
	 * visited.
	 */
	private synchronized Folder doRemoveRecursion(String pathName)
	{
		Folder folder = this.fWeakPathName_to_FolderMap.remove(pathName);
		if (folder != null) {
			Folder[] orderedChildFolders = folder.getOrderedChildFolders();
			if (orderedChildFolders != null) {
				for (Folder childFolder : orderedChildFolders) {
					doRemoveRecursion(childFolder.getAbsolutePathName());
				}
			}
		}
		return folder;
	}
	
	/**
	 * Renames every cached descendant by swapping the old path for the new one. With old
	 * /x/photos, new /x/pics and common prefix /x/p, oldPathLength is 9, so the child
	 * /x/photos/2020 keeps the suffix /2020 and becomes /x/pics/2020. It returns the old folders'
	 * file records so the caller can map each one to a new record.
	 */
	private Regfi[] doRenamedDirectory(File oldFile, File newFile) {
		String oldPath = oldFile.getAbsolutePath();
		String newPath = newFile.getAbsolutePath();
		String commonPrefix = StrUtil.getCommonPrefix(oldPath, newPath);
		int prefixLength = commonPrefix.length();
		String oldSuffix = oldPath.substring(prefixLength);
		String newSuffix = newPath.substring(prefixLength);
		int oldPathLength = prefixLength + oldSuffix.length();
		Regfi[] oldChildRegfis;
		synchronized (this) {
			String[] oldChildPathNames = fWeakPathName_to_FolderMap.keySet().stream()
					.filter(n -> PathNameUtil.isEqualOrChild(oldPath, n))
					.sorted(PathNameUtil.SLASH_AWARE_CI_PATH_NAME_COMPARATOR)
					.toArray(StrUtil.ARRAY_FACTORY);
			// The file records must be gathered before the old keys are removed, because they are
			// reached through the cached Folders.
			oldChildRegfis = Stream.of(oldChildPathNames)
					.map(fWeakPathName_to_FolderMap::get)
					.flatMap(Folder::rfStream)
					.sorted()
					.toArray(Regfi.ARRAY_FACTORY);
			fWeakPathName_to_FolderMap.keySet().removeAll(
					Arrays.asList(oldChildPathNames));
			StringBuilder buff = new StringBuilder(63);
			for (int i = 0; i < oldChildPathNames.length; i++) {
				String oldChildPathName = oldChildPathNames[i];
				String oldChildSuffix = oldChildPathName.substring(oldPathLength);
				String newChildPathName = buff.append(commonPrefix).append(newSuffix)
						.append(oldChildSuffix).toString();
				buff.setLength(0);
				oldChildPathNames[i] = newChildPathName;
			}
			// New Folders are built for the renamed paths instead of moving the old Folder
			// objects.
			Map<String, Folder> pathName_to_FolderMap 
					= new FoldersBuilder(oldChildPathNames).getPathName_to_FolderMap();
			fWeakPathName_to_FolderMap.putAll(pathName_to_FolderMap);
			String oldParentPath = oldFile.getParent();
			// If the old parent is cached, it swaps its child entry for the renamed Folder.
			if (fWeakPathName_to_FolderMap.containsKey(oldParentPath)) {
				getFolder(oldParentPath).doRenamedChild(oldPath, getFolder(newPath));
			}
		}
		return oldChildRegfis;
	}
	
	/**
	 * Returns false when the two paths are equal. Otherwise it always performs a recursive rename
	 * with a null source.
	 */
	public boolean renamedDirectory(File oldFile, File newFile) {
		if (PathNameUtil.isEqual(oldFile.getAbsolutePath(), newFile.getAbsolutePath())) {
			return false;
		}
		renamed(null, true, oldFile, newFile); 
		return true;
	}
	
	@Override
	public void renamed(Object source, boolean isRecursive, File oldFile, File newFile) {
		assert SwingUtilities.isEventDispatchThread();
		if (PathNameUtil.isEqual(oldFile.getAbsolutePath(), newFile.getAbsolutePath())) {
			return;
		}
		if (isRecursive) {
			File sourceFile = oldFile;
			File targetFile = newFile;
			String oldPath = sourceFile.getAbsolutePath();
			String newPath = targetFile.getAbsolutePath();
			Regfi[] oldChildRegfis = doRenamedDirectory(sourceFile, targetFile);
			Browsers.stream()
					.map(FilesBrowser::getPathsFavorited)
					.filter(pf -> pf.isFavorite(sourceFile))
					.forEach(pf -> pf.renamedDirectory(sourceFile, targetFile));
			// Importers are selected before removePath below changes what isImported reports.
			PathsImported[] pis = Browsers.stream()
					.map(FilesBrowser::getPathsImported)
					.filter(pi -> pi.isImported(oldPath))
					.toArray(PathsImported[]::new);
			int oldChildrenCount = oldChildRegfis.length;
			if (oldChildrenCount != 0) {
				Regfi[] newChildRegfis = new Regfi[oldChildrenCount];
				for (int i = 0; i < oldChildrenCount; i++) {
					Regfi ocrf = oldChildRegfis[i];
					// The record's parent with the old directory prefix cut off, e.g.
					// /x/photos/2020 under /x/photos gives /2020, so the new parent is
					// /x/pics/2020 with the same file name.
					String subPath = ocrf.getParentPathName().substring(oldPath.length());
					String newParentPath = Concat.toStr(newPath, subPath);
					newChildRegfis[i] = RfCentral.getRf(newParentPath, ocrf.getFileName());
				}
				RfCentral.updateRfReferences(oldChildRegfis, newChildRegfis);
			}
			for (PathsImported pi : pis) {
				pi.removePath(oldPath);
				pi.addPath(newPath);
				FilesBrowser filesBrowser = pi.getFilesBrowser();
				Associator_Path assoc = (Associator_Path)
						filesBrowser.getAssociatorCast(EAssociation.PATH);
				assoc.add(newPath);
			}
			File oldParent = sourceFile.getParentFile();
			if (oldParent != null) {
				FolderUtil.conformApplicableScpChildFolders(oldParent);
			}
			// Series controllers that apply to the old directory are reset after the parent's
			// child folders are brought into line.
			FolderUtil.getApplicableScpStream(sourceFile)
					.forEach(SeriesController_Path::reset);
		} else {
			if (Files.isDirectory(newFile.toPath(), FileUtil.NO__FOLLOW_LINK_OPTIONS)) {
				renamed(source, true, oldFile, newFile);
			} else {
				RfCentral.updateRfReferences(new Regfi[] { RfCentral.getRf(oldFile) },
						new Regfi[] { RfCentral.getRf(newFile) });
			}
		}
	}
	
	public void createdDirectory(File file) {
		created(null, true, new File[] { file });
	}
	
	@Override
	public void created(Object source, boolean isRecursive, File[] files)
	{
		assert SwingUtilities.isEventDispatchThread();
		if (files.length == 0) {
			return;
		}
		if (isRecursive) {
			boolean wasMountingFound = false;
			for (File file : files) {
				if (isInMountPoint(file)) {
					Folder folder = getFolder(file);
					String absolutePathName = folder.getAbsolutePathName();
					// Collected into a set and streamed again, which drops duplicates. The
					// underlying stream() is a snapshot, so setExist runs outside the lock.
					Regfi[] recoups = stream()
							.filter(
									f -> PathNameUtil.isEqualOrChild(absolutePathName,
											f.getAbsolutePathName())
							)
							.collect(SetFactory.into())
							.stream()
							.peek(Folder::setExist)
							.flatMap(Folder::rfStream)
							.toArray(Regfi.ARRAY_FACTORY);
					ContentAccess.setExist(recoups);
					Browsers.stream()
							.map(FilesBrowser::getPathsImported)
							.filter(pi -> pi.isImported(file))
							.map(PathsImported::getFilesBrowser)
							.map(FilesBrowser::getUi)
							.filter(Ui::isMinimized)
							.forEach(Ui::showBrowser);
					wasMountingFound = true;
				}
				File parentFile = file.getParentFile();
				if (parentFile != null) {
					doAdd(parentFile, file);
				}
			}
			// Only watcher events clear the mounted-directory state.
			if (wasMountingFound && source instanceof PathWatcherService) {
				DirectoryUtil.unsetMountedDirs();
			}
			File[] orderedParentDirs = DirectoryUtil.getOrderedParentDirs(files);
			for (File file : orderedParentDirs) {
				FolderUtil.conformApplicableScpChildFolders(file);
				if (source instanceof PathWatcherService) {
					// Favorited browsers watching this parent reimport the created files.
					PathsFavorited.getWatcherStream(file)
							.map(FilesBrowser::getCommander)
							.forEach(cmdr -> cmdr.recursiveImport(files));
				}
			}
		} else {
			// The parent of the first file is used for every file in a non-recursive event.
			File parentFile = files[0].getParentFile();
			if (source instanceof PathWatcherService) { // Directory watcher change event.
				PathsFavorited.getWatcherStream(parentFile)
				.map(FilesBrowser::getCommander)
				.forEach(cmdr -> cmdr.nonrecursiveImport(files));
			} else {
				FolderUtil.getApplicableScpStream(parentFile)
						.map(ASeriesController::getFilesBrowser)
						.map(FilesBrowser::getCommander)
						.forEach(cmdr -> cmdr.nonrecursiveImport(files));
			}
		}
		UiUtil.repaintAll();
	}
	
	/**Whether the file lies directly within a known mount point; on MS-Windows,
	 * whether it is a drive root.*/
	private boolean isInMountPoint(File file) {
		File parentFile = file.getParentFile();
		return !PlatformUtil.IS_JVM_ON_MSWIN ? parentFile != null
				&& fMountPointPathSet.contains(parentFile.toPath())
				: parentFile == null;
	}
	
	/**
	 * Repaints each browser that imports the given file.
	 */
	private static void _repaintPathsImported(File file) {
		Browsers.stream()
				.map(FilesBrowser::getPathsImported)
				.filter(pi -> pi.isImported(file))
				.map(PathsImported::getFilesBrowser)
				.map(FilesBrowser::getUi)
				.forEach(Ui::repaintBrowser);
	}
	
	public void deletedDirectory(File file) {
		deleted(null, true, new File[] { file });
	}
	
	@Override
	public void deleted(Object source, boolean isRecursive, File[] files)
	{
		assert SwingUtilities.isEventDispatchThread();
		if (files.length == 0) {
			return;
		}
		if (FolderUtil.isAnyRegularFile(isRecursive, files)) {
			Regfi[] rfs = RfUtil.transformToRfs(files);
			if (source instanceof PathWatcherService) { // Directory watcher change event.
				// Watcher events go only to favorited browsers watching the first file's parent.
				// Other callers reach every browser whose inventory holds any of the records.
				PathsFavorited.getWatcherStream(files[0].getParentFile())
						.map(FilesBrowser::getCommander)
						.forEach(cmdr -> cmdr.remove(rfs));
			} else {
				Browsers.stream()
						.filter(b -> b.getInventory().containsAny(rfs))
						.map(FilesBrowser::getCommander)
						.forEach(cmdr -> cmdr.remove(rfs));
			}
		} else { // isDirectory
			for (File file : files) {
				if (isInMountPoint(file)) {
					// A vanished mount root stays cached and is only marked missing, so created
					// can mark it as existing again when it reappears.
					Folder folder = getFolder(file);
					folder.setExist(false);
					if (source instanceof PathWatcherService) {
						DirectoryUtil.unsetMountedDirs(); // see isInMountPoint()
					}
				} else {
					// Only an explicit call, one with a null source, removes a non-mount directory
					// from the cache, series controllers and imports. Watcher events skip this
					// step.
					if (source == null) {
						String absolutePath = file.getAbsolutePath();
						doRemove(absolutePath);
						FolderUtil.getApplicableScpStream(file)
								.peek(SeriesController_Path::removeChildren)
								.forEach(SeriesController_Path::reset);
						Browsers.stream()
								.map(FilesBrowser::getPathsImported)
								.forEach(pi -> pi.removePath(absolutePath));
					}
				}
			}
			File[] orderedParentDirs = DirectoryUtil.getOrderedParentDirs(files);
			for (File file : orderedParentDirs) {
				FolderUtil.conformApplicableScpChildFolders(file);
			}
		}
		UiUtil.repaintAll();
	}
	
	@Override
	public void modified(Object source, boolean isRecursive, File[] files)
	{
		assert SwingUtilities.isEventDispatchThread();
		if (files.length == 0) {
			return;
		}
		if (isRecursive) {
			for (File file : files) {
				FolderUtil.conformApplicableScpChildFolders(file);
			}
		}
	}
	
	@Override // Interface Elementor.Listenable
	public void notify(Elementor.EElemental state, File[] files) {
		if (files.length == 0) {
			return;
		}
		if (SwingUtilities.isEventDispatchThread()) {
			switch (state) {
			case DELETED:
				deleted(null, true, files);
				break;
			case CREATED:
				created(null, true, files);
				break;
			default:
				break;
			}
		} else {
			SwingUtilities.invokeLater(() -> notify(state, files));
		}
	}
}
