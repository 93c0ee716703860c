/*
 * Models one directory, identified by its absolute path name, and lazily caches its name,
 * partition name, parent, sorted child folders, and tri-state existence and writability flags.
 * Instances come from FolderCentral.getFolder, so a parent and its children point at shared Folder
 * objects. The FolderCentral singleton is the lock for child arrays and the modification time, and
 * each change replaces the whole array under it. Existence set on one folder spreads down to
 * descendants and up to ancestors. Child lists come from disk through
 * doRefreshChildFoldersFromMedia, either called directly or on a worker task whose result is
 * posted on the Swing event thread.
 */
package oz.zomg.fileaxy.core.folder;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.IntFunction;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.set.HashedRetrieverSet2;
import oz.zomg.fileaxy._common.set.SetRetrievable;
import oz.zomg.fileaxy._common.util.OrderedUtil;
import oz.zomg.fileaxy._common.util.PlatformUtil;
import oz.zomg.fileaxy._common.util.TimeUtil;
import oz.zomg.fileaxy._common.util.Util;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfCentral;
import oz.zomg.fileaxy.task.TheWorker;

/**
 * Model for file system folder.
 */
public final
class Folder implements Comparable<Folder>
{
	private static final boolean _IS_DRIVE_NAME_AVAIL_FROM_FILE_STORE = false;
	private static final boolean _DEBUG												   = false;
	
	/**
	 * Sentinels meaning "not read yet": -1 for counts and sizes, and a null child array for
	 * children not yet known, which differs from NO_FOLDERS (known to have none).
	 */
	private static final int  _UNKNOWN             = -1;
	private static final long _UNKNOWN_L           = -1L;
	private static final Folder[] _UNKNOWN_FOLDERS = null;
	
	public static final Folder[] NO_FOLDERS = new Folder[0];
	
	/**
	 * A size of zero yields the shared NO_FOLDERS instance instead of a new empty array.
	 */
	public static final IntFunction<Folder[]> ARRAY_FACTORY =
		i -> i != 0 ? new Folder[i] : NO_FOLDERS;
	
	public static final Folder NONE = new Folder(".");
	
	/**
	 * Precondition for DirectoryStream.<br>
	 */
	private static final DirectoryStream.Filter<Path> _NO_SYMB_DIRECTORIES_PATH_FILTER =
		(Path path) -> Files.isDirectory(path, FileUtil.NO__FOLLOW_LINK_OPTIONS) &&
				!Files.isSymbolicLink(path);
	
	/**
	 * The FolderCentral singleton serves as the monitor for every read and write of
	 * vCiOrderedChildFolders and for refresh decisions.
	 */
	private static final FolderCentral _FOLDER_CENTRAL = FolderCentral.INSTANCE;
	
	// -------------------------------------------------------

	@FunctionalInterface
	public interface Providable
	{
		Folder provideFolder();
	}
	
	// -------------------------------------------------------

	private final String                fPathName;
	/**
	 * Holds the Regfi entries for files in this folder; RfCentral.getRf looks them up or adds them
	 * through this set.
	 */
	private final SetRetrievable<Regfi> fRfSet = new HashedRetrieverSet2<>( 8);
	
	/**
	 * Both names stay null until the first getter call computes them.
	 */
	private volatile String vFolderName            = null;
	private volatile String vVolumeName            = null;
	
	/**
	 * Apart from holding a timestamp, any value other than -1 means the child folders were listed
	 * from disk (see isFromDisk).
	 */
	private volatile long vModificationEpochMillisec = _UNKNOWN_L;
	private volatile long vRegularFileSizeTotal      = _UNKNOWN_L;
	private volatile long vHiddenFileSizeTotal       = _UNKNOWN_L;
	private volatile long vSymbolicFileSizeTotal     = _UNKNOWN_L;
	
	private volatile Folder  vParent            = null;
	/**
	 * Null while children are unknown; otherwise sorted by compareTo, that is case-insensitive and
	 * slash-aware.
	 */
	private volatile Folder[] vCiOrderedChildFolders;
	
	private volatile int	   vRegularFileCount = _UNKNOWN;
	private volatile int	   vHiddenFileCount  = _UNKNOWN;
	private volatile int	   vSymbolicFileCount = _UNKNOWN;

	/**
	 * Tri-state caches: UNKNOWN makes the next query consult the disk, while TRUE or FALSE is
	 * returned as is.
	 */
	private volatile Util.ETriState vExisting =
		Util.ETriState.UNKNOWN;
	private volatile Util.ETriState vWritable =
		Util.ETriState.UNKNOWN;
	
	// -------------------------------------------------------
	/** Folder with child-folders not yet known. */
	Folder(String pathName)
	{
		fPathName = pathName;
		vCiOrderedChildFolders = _UNKNOWN_FOLDERS;
	}
	
	/** Folder with given CI ordered child-folders. */
	Folder(String pathName, Folder[] ciOrderedChildFolders)
	{
		fPathName = pathName;
		vCiOrderedChildFolders = ciOrderedChildFolders;
	}
	
	// -------------------------------------------------------

	public String getFolderName()
	{
		// Unlocked lazy init: two threads may both compute the name, but they store the same
		// interned string, and the volatile field publishes it.
		String folderName = vFolderName;
		
		if (folderName == null)
		{
			vFolderName = (folderName = PathNameUtil.getName(fPathName).intern());
		}
		
		return folderName;
	}
	
	public String getPartitionName()
	{
		String partitionName = vVolumeName;

		if (partitionName == null)
		{
			// The first call returns the computed string, and later calls return the interned
			// copy, which has equal content.
			partitionName = PathNameUtil.getPartitionName(fPathName);
			vVolumeName = partitionName.intern();
		}

		return partitionName;
	}
	
	public String getAbsolutePathName()
	{
		return fPathName;
	}

	Folder getParent()
	{
		Folder parent = vParent;

		if (parent == null)
		{
			// When there is no parent path name, nothing is cached, so every call repeats this
			// lookup and returns null.
			String parentPathName = PathNameUtil.getParentPathName(fPathName);

			if (parentPathName != null)
			{
				// Resolving through FolderCentral reuses the shared instance for that path, so
				// parent state changes are seen by all holders.
				parent = FolderCentral.getFolder(parentPathName);
				
				vParent = parent;
			}
		}

		return parent;
	}

	/** CI sorted. */
	public Folder[] getOrderedChildFolders()
	{
		final Folder[] ciOrderedFolders;

		// The array is returned without copying, so callers must not modify it.
		synchronized (_FOLDER_CENTRAL)
		{
			// Reading under the same lock that writers hold gives a consistent array reference.
			ciOrderedFolders = vCiOrderedChildFolders;
		}

		return ciOrderedFolders;
	}

	public boolean isParentOfChildFolder()
	{
		// False both when children are unknown (null) and when they are known to be empty.
		return !Util.isNullOrEmpty(getOrderedChildFolders());
	}

	private Regfi getRf(String fileName) { return getRf(fileName, null); }
	
	public Regfi getRf(String fileName, String alias)
	{
		return RfCentral.getRf(fRfSet, this, fileName, alias);
	}

	public boolean isParentOfRf()
	{
		return !fRfSet.isEmpty();
	}

	public Stream<Regfi> rfStream()
	{
		synchronized (fRfSet) { return fRfSet.stream(); }
	}

	@Deprecated
	private Stream<Regfi> rfStream(boolean recursive)
	{
		if (!recursive) { return rfStream(); }

		return _FOLDER_CENTRAL
			.stream()
			.filter(folder -> PathNameUtil.isEqualOrChild(fPathName, folder.fPathName))
			.flatMap(Folder::rfStream);
	}

	@Deprecated // not called
	private void clearCache()
	{
		synchronized (_FOLDER_CENTRAL)
		{
			vCiOrderedChildFolders = _UNKNOWN_FOLDERS;
			vModificationEpochMillisec = _UNKNOWN_L;
		}
	}

	// --- Folder-Central business

	void doRemoveChild(Folder folder)
	{
		synchronized (_FOLDER_CENTRAL)
		{
			Folder[] children = vCiOrderedChildFolders;

			if (children != _UNKNOWN_FOLDERS)
			{
				vCiOrderedChildFolders = OrderedUtil.withdraw(folder, children);
			}
		}
	}

	void doAddChild(Folder folder)
	{
		synchronized (_FOLDER_CENTRAL)
		{
			Folder[] children = vCiOrderedChildFolders;

			vCiOrderedChildFolders = (children != _UNKNOWN_FOLDERS)
				? OrderedUtil.combine(folder, children) : new Folder[]{ folder };
		}
	}

	void doRenamedChild(String oldPathName, Folder folder)
	{
		synchronized (_FOLDER_CENTRAL)
		{
			Folder[] children = vCiOrderedChildFolders;

			if (children != _UNKNOWN_FOLDERS)
			{
				// The array is cloned because the current one may already have been handed out by
				// getOrderedChildFolders. It is re-sorted because the new name can change its
				// position: children [a, c] with c renamed to b become [a, b].
				children = children.clone();

				for (int i = 0; i < children.length; i++)
				{
					if (PathNameUtil.isEqual(oldPathName, children[i].fPathName))
					{
						children[i] = folder;
						break;
					}
				}

				Arrays.sort(children);

				vCiOrderedChildFolders = children;
			}
			else
			{
				// doAddChild takes the same monitor again, which Java allows because monitors are
				// reentrant.
				doAddChild(folder);
			}
		}
	}

	// --- 

	public boolean makeNewSubdirectory(String newSubFolderName)
	{
		final File subFolder = new File(fPathName, newSubFolderName);
		
		// An existing directory yields false without any change; mkdirs also creates missing
		// intermediate folders.
		if (!subFolder.exists() && subFolder.mkdirs())
		{
			// The new folder is marked existing first, which also marks its ancestors, and only
			// then is FolderCentral told about it.
			FolderCentral.getFolder(subFolder).setExist();
			_FOLDER_CENTRAL.createdDirectory(subFolder);

			return true;
		}
		
		return false;
	}
	
	public File toDir()
	{
		return new File(fPathName);
	}
	
	private Path getPath()
	{
		try
		{
			// Symbolic links are resolved to the real path. On failure, a relative placeholder
			// path under "." is returned instead, so callers always get a non-null Path.
			return FileUtil
				.getDefaultPath(fPathName)
				.toRealPath(FileUtil.FOLLOW_LINK_OPTIONS);
		}
		catch (IOException | InvalidPathException e)
		{
			return FileSystems.getDefault().getPath(".", "[[InvalidPathException]]");
		}
	}

	public boolean isModifiable(FilesBrowser browser)
	{
		Path path = getPath();

		// All four conditions must hold. The disk writability check comes last, so it runs only
		// when the name-based protections pass.
		return !PlatformUtil.isOsCrucial(fPathName)      &&
				!PlatformUtil.isVolumeCrucialDir(path)    &&
				!(browser.getPathsFavorited().isProtected(fPathName)) &&
				Files.isWritable(path)
			;
	}

	public boolean isWritable()
	{
		// Computed from disk once; after that, only thunks changes the cached value.
		if (vWritable == Util.ETriState.UNKNOWN)
		{
			vWritable = Util.ETriState.valueOf(Files.isWritable(getPath()));
		}

		return (vWritable == Util.ETriState.TRUE);
	}

	public boolean isExists()
	{
		if (vExisting == Util.ETriState.UNKNOWN)
		{
			Folder parent = getParent();
			// A parent known to be missing makes this folder missing without touching the disk.
			// The recursion climbs until it reaches a folder with no parent or one with a known
			// state.
			boolean parentExists = ((parent != null) ? parent.isExists() : true);

			// propagateExist stores the result here and pushes it into known descendants.
			propagateExist(parentExists && Files.exists(getPath(), FileUtil.NO__FOLLOW_LINK_OPTIONS));
		}

		return (vExisting == Util.ETriState.TRUE);
	}

	private boolean isProbableExist()
	{
		// Uses no disk access: only a FALSE state on this folder or any ancestor gives false, and
		// UNKNOWN counts as probably existing.
		if (vExisting == Util.ETriState.FALSE) { return false; }

		Folder parent = getParent();
		
		return parent != null ? parent.isProbableExist() : true;
	}
	
	private void assignExist(Util.ETriState state)
	{
		vExisting = state;
	}

	// ---------------------------------------------------------------------------------------

	private void propagateExist(boolean exists)
	{		
		assignExist(Util.ETriState.valueOf(exists));
		
		Folder[] ciOrderedChildFolders = vCiOrderedChildFolders;

		if (ciOrderedChildFolders != null)
		{
			for (Folder child : ciOrderedChildFolders)
			{
				// Re-links each child to this instance while walking down.
				child.vParent = this;

				// Ensure parent and children have the same (or valid) state
				switch (child.vExisting)
				{
					// FALSE children keep their state. UNKNOWN children take the parent's value
					// recursively, so a whole unknown subtree becomes TRUE without disk checks. A
					// TRUE child turns FALSE only when the parent is missing: a parent set to
					// false flips a TRUE child and its TRUE descendants to FALSE.
					case FALSE: break;// just leave it alone
					case UNKNOWN:
						child.propagateExist(exists); break;
					case TRUE: if (!exists) { child.propagateExist(false); }
				}
			}
		}
	}

	private void unsetExist()
	{
		assignExist(Util.ETriState.UNKNOWN);
		
		Folder[] children = vCiOrderedChildFolders;

		if (children != null)
		{
			for (Folder child : children)
			{
				child.unsetExist();
			}
		}
	}

	public void thunks(boolean exists, boolean writable)
	{
		// In every case vWritable equals writable afterwards: it is assigned when unknown or
		// different, and when equal it already holds that value.
		if ((vWritable == Util.ETriState.UNKNOWN) ||
				(writable != isWritable())
			)
		{
			vWritable = Util.ETriState.valueOf(writable);
		}

		setExist(exists);
	}

	public void setExist(boolean exists)
	{
		if (exists)
		{
			// mark the parent as existing.
			Folder parent = this;

			// Walks up and marks ancestors TRUE without propagating to their other children. It
			// stops at the first ancestor already TRUE, because the ones above it are taken as
			// marked.
			while (((parent = parent.getParent()) != null) &&
					  (parent.vExisting != Util.ETriState.TRUE)
				  )
			{
				parent.assignExist(Util.ETriState.TRUE);
			}
		}
		
		// When the state is already known, isExists only returns the cache, so propagation runs
		// only on first assignment or on a change. Setting true on a TRUE folder does nothing.
		if ((vExisting == Util.ETriState.UNKNOWN) || (exists != isExists()))
		{
			propagateExist(exists);

			if (exists)
			{
				// propagateExist(true) leaves FALSE children alone, so they are reset to UNKNOWN
				// here, and their next isExists call checks the disk again.
				Folder[] ciChildFolders = vCiOrderedChildFolders;
				
				if (ciChildFolders != _UNKNOWN_FOLDERS)
				{
					for (Folder folder : ciChildFolders)
					{
						if (folder.vExisting == Util.ETriState.FALSE)
						{
							folder.assignExist(Util.ETriState.UNKNOWN);
						}
					}
				}
			}
		}
	}

	public void setExist()
	{
		setExist(true);
	}

	// ---------------------------------------------------------------------------------------

	public File[] listChildFolders(FileFilter filter)
	{
		File dir = toDir();
		// File.isDirectory follows symbolic links, unlike the filter used when refreshing from
		// disk. listFiles returns null when the directory cannot be read.
		File[] folders = dir
			.listFiles(File::isDirectory);

		if (folders == null)
		{
			vCiOrderedChildFolders = _UNKNOWN_FOLDERS;

			return null;
		}

		if (folders.length == 0)
		{
			vCiOrderedChildFolders = Folder.NO_FOLDERS;

			return FileUtil.NO_FILES;
		}

		// A non-empty listing proves this folder exists.
		this.setExist();

		synchronized (_FOLDER_CENTRAL)
		{
			// Each listed child is linked to this parent, marked existing, and sorted. The filter
			// argument affects only the returned files; the cached child array is unfiltered.
			vCiOrderedChildFolders = Stream
				.of(folders)
				.map(FolderCentral::getFolder)
				.peek(folder -> folder.vParent = this)
				.peek(Folder::setExist)
				.sorted()
				.toArray(Folder.ARRAY_FACTORY);
		}

		return Stream
			.of(folders)
			.filter(filter::accept)
			.toArray(FileUtil.ARRAY_FACTORY);
	}

	@Deprecated
	private File getDirIfExists()
	{
		File dir = new File(fPathName);
		
		return dir.exists() ? dir : null;
	}
	
	boolean isHidden()
	{
		// A folder counts as hidden when its name starts with a dot.
		return ((getFolderName()).charAt(0) == '.');
	}

	private boolean isFromDisk()
	{
		// Becomes true once doRefreshChildFoldersFromMedia has recorded a timestamp, or when
		// getModificationEpoch has read one.
		return vModificationEpochMillisec != _UNKNOWN_L;
	}
	
	@Deprecated
	private long getModificationEpoch()
	{
		long modificationEpoch = vModificationEpochMillisec;
		File fileDir           = null;

		if (	(modificationEpoch == _UNKNOWN_L) &&
				((fileDir = getDirIfExists()) != null)
			)
		{
			vModificationEpochMillisec = (modificationEpoch = fileDir.lastModified());
		}

		return modificationEpoch;
	}
	
	@Deprecated
	private boolean isContainingAnything(FilesBrowser browser)
	{
		return	(FolderUtil.filterFolders(browser, vCiOrderedChildFolders).length != 0) ||
				(getRegularFileCount(browser) > 0)
			;
	}
	
	@Deprecated
	private synchronized int getRegularFileCount(FilesBrowser browser)
	{
		int regularFileCount  = vRegularFileCount;
		int hiddenFileCount   = vHiddenFileCount;
		int symbolicFileCount = vSymbolicFileCount;
		long hiddenFileSizeTotal = 0L, symbolicFileSizeTotal = 0L;

		if (regularFileCount == _UNKNOWN)
		{
			Path folderPath = getPath();

			if (!Files.exists(folderPath, FileUtil.NO__FOLLOW_LINK_OPTIONS))
			{
				return _UNKNOWN;
			}
			else
			{
				try
				{
					if (Files.isSymbolicLink(folderPath))
					{
						folderPath = folderPath.resolveSibling(Files.readSymbolicLink(folderPath));
					}
	
					long regularFileSizeTotal = 0L;
					
					regularFileCount  = 0;
					hiddenFileCount   = 0;
					symbolicFileCount = 0;
	
					try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(folderPath,
							path -> !Files.isDirectory(path, FileUtil.NO__FOLLOW_LINK_OPTIONS)
						))
					{
						for (Path entry : dirStream)
						{
							if (FileUtil.isHidden(entry))
							{
								hiddenFileCount++;
								
								try
								{
									hiddenFileSizeTotal += Files.size(entry);
								}
								catch (IOException e)
								{ // size unknown, skipped
								}
							}
							else if (Files.isSymbolicLink(entry))
							{
								symbolicFileCount++;
	
								try
								{
									symbolicFileSizeTotal +=
										Files.size(entry.resolveSibling(Files.readSymbolicLink(entry)));
								}
								catch (IOException e)
								{ // size unknown, skipped
								}
							}
							else
							{
								regularFileCount++;
								
								try
								{
									regularFileSizeTotal += Files.size(entry);
								}
								catch (IOException e)
								{ // size unknown, skipped
								}
							}
						}
					}
	
					vRegularFileCount = regularFileCount;
					
					vHiddenFileCount = hiddenFileCount;
					vSymbolicFileCount = symbolicFileCount;
	
					vRegularFileSizeTotal = regularFileSizeTotal;
					vHiddenFileSizeTotal = hiddenFileSizeTotal;
					vSymbolicFileSizeTotal = symbolicFileSizeTotal;
	
					if (!isFromDisk())
					{
						doRefreshChildFoldersFromMedia();
					}
				}
				catch (DirectoryIteratorException | IOException x)
				{
					return _UNKNOWN;// No permission, etc.
				}
			}
		}

		return (
				regularFileCount +
				((browser != null) && !browser.getPersister().isImportingHidden() ? 0 : hiddenFileCount) +
				((browser != null) && !browser.getPersister().isFollowingSymLink() ? 0 : symbolicFileCount)
			);
	}
	
	@Deprecated
	private long getRegularFileSizeTotals(FilesBrowser browser)
	{
		long fileSizeTotal = vRegularFileSizeTotal;

		return ((fileSizeTotal == _UNKNOWN_L) && (getRegularFileCount(browser)
				== _UNKNOWN)) ?
					_UNKNOWN_L :
						(vRegularFileSizeTotal +
						((browser != null) && !browser.getPersister().isImportingHidden() ? 0 : vHiddenFileSizeTotal) +
						((browser != null) && !browser.getPersister().isFollowingSymLink() ? 0 : vSymbolicFileSizeTotal)
					);
	}

	// --------------------------------------------------------------------------------------------

	/**
	 * Merges the given CI ordered child-folders into the current ones,
	 * unless the child-folders were already read from disk.
	 */
	void mergeChildFolders(Folder[] compactCiOrderedChildFolders, Set<Folder> commingFolders)
	{
		// A disk listing takes precedence, so incoming children are ignored once this folder was
		// read from disk.
		if (!isFromDisk())
		{
			synchronized (_FOLDER_CENTRAL)
			{
				Folder[] resultSortedFolders;
				boolean commingEmpty = Util.isNullOrEmpty(compactCiOrderedChildFolders);
				Folder[] partialSortedFolders = this.getOrderedChildFolders();
	
				// Current non-empty and incoming different: the union is built through the
				// caller's set, which removes duplicates via equals and also keeps anything the
				// set already held, then sorted. For example, [a, b] merged with [b, c] gives [a,
				// b, c]. Current empty or unknown: the incoming array is taken as is. Incoming
				// empty: the current children are kept.
				if (!Util.isNullOrEmpty(partialSortedFolders))
				{
					// Merge both child lists through the set, then sort.
					if (!commingEmpty &&
							!Arrays.equals(partialSortedFolders, compactCiOrderedChildFolders)
						)
					{
						commingFolders.addAll(Arrays.asList(partialSortedFolders));
						commingFolders.addAll(Arrays.asList(compactCiOrderedChildFolders));
						resultSortedFolders = new Folder[commingFolders.size()];
						
						commingFolders.toArray(resultSortedFolders);
						Arrays.sort(resultSortedFolders);

						this.vCiOrderedChildFolders = resultSortedFolders;
					}
				}
				else if (!commingEmpty)
				{
					// No current children: take the incoming ones as they are.
					this.vCiOrderedChildFolders = compactCiOrderedChildFolders;
				}
			}
		}
	}
	
	boolean hasChanged()
	{
		// The existence check happens before the lock is taken. A folder that vanished after being
		// listed from disk drops its timestamp and counts and reports a change.
		File dir = this.getDirIfExists();

		synchronized (_FOLDER_CENTRAL)
		{
			if (dir == null)
			{
				if (isFromDisk())
				{
					vModificationEpochMillisec = _UNKNOWN_L;
					vRegularFileCount = _UNKNOWN;
					vHiddenFileCount = _UNKNOWN;
					vSymbolicFileCount = _UNKNOWN;

					return true;
				}

				return false;
			}

			long lastModified = dir.lastModified();

			// A modification time that moved by more than the 2-second window triggers a
			// re-listing and reports a change.
			if (!TimeUtil.isWithin2Seconds(vModificationEpochMillisec, lastModified))
			{
				doRefreshChildFoldersFromMedia();

				return true;
			}

			return false;
		}
	}

	private Folder[] doRefreshChildFoldersFromMedia()
	{
		final Path folderPath = getPath();
		
		if (Files.exists(folderPath, FileUtil.NO__FOLLOW_LINK_OPTIONS))
		{
			try
			{
				final long modifiedEpochMillisec =
					Files
						.getLastModifiedTime(folderPath)
						.toMillis();

				synchronized(_FOLDER_CENTRAL)
				{
					// Re-lists when children are unknown or the folder's time has moved beyond the
					// window; otherwise the cached array is returned unchanged.
					if ((vCiOrderedChildFolders == _UNKNOWN_FOLDERS) ||
						!TimeUtil.isWithin2Seconds(vModificationEpochMillisec, modifiedEpochMillisec)
					)
					{
						// Re-list the sub-folders.
						try (
							DirectoryStream<Path> dirStream = Files.newDirectoryStream(
								folderPath,_NO_SYMB_DIRECTORIES_PATH_FILTER)
						)
						{
							// The path filter keeps only directories that are not symbolic links.
							final Stream.Builder<Path> ciFolderPathsBuilder = Stream.builder();
							
							dirStream.forEach(ciFolderPathsBuilder::accept);
							
							// Absolute path strings are mapped through FolderCentral, so each
							// child is the shared instance for its path.
							vCiOrderedChildFolders = ciFolderPathsBuilder
								.build()
								.map(Path::toAbsolutePath)
								.map(Path::toString)
								.map(FolderCentral::getFolder)
								.sorted()
								.toArray(Folder.ARRAY_FACTORY);
							
							// Recording the time makes isFromDisk true, and the next call skips
							// re-listing while the time stays within the window.
							vModificationEpochMillisec = modifiedEpochMillisec;
							
							setExist();
							
							return vCiOrderedChildFolders;
						}
						catch (DirectoryIteratorException | IOException x)
						{
						}
					}

					// Reached when nothing changed or the listing failed; in both cases the
					// previous array is kept.
					return vCiOrderedChildFolders;
				}
			}
			catch (IOException ex)
			{
			}
		}
		else
		{
			// A missing folder marks itself and its known TRUE or UNKNOWN descendants as not
			// existing.
			setExist(false);
		}
		
		return vCiOrderedChildFolders;// exception or non-exists.
	}

	void refreshChildFoldersTask(BiConsumer<Folder, Folder[]> startedCallback)
	{
		// On a TheWorker task, the body passes this folder and the refreshed child array to the
		// callback that TheWorker supplies.
		TheWorker.offerTask("Listing sub-folders",
			startedCallback,
			callback -> callback.accept(this, doRefreshChildFoldersFromMedia())
		);
	}

	public void refreshChildFolders()
	{
		// The result is delivered on the Swing event thread to each scp that FolderUtil finds
		// applicable to this directory.
		refreshChildFoldersTask((Folder comingFolder, Folder[] partialSortedFolders) ->
				SwingUtilities.invokeLater(
					() ->
						FolderUtil
							.getApplicableScpStream(comingFolder.toDir())
							.forEach(scp -> scp.setChildFolders(partialSortedFolders))
				)
		);
	}

	// --------------------------------------------------------------------------------------------

	/** Slash aware, case-insensitive path-name order. */
	@Override
	public int compareTo(Folder other)
	{
		// Ordering uses the full path name, so folders sort first by parent path and then by name.
		if (this == other) return 0;
			
		return
			PathNameUtil.SLASH_AWARE_CI_PATH_NAME_COMPARATOR
				.compare(fPathName, other.fPathName);
	}

	@Override
	public boolean equals(Object other)
	{
		if (this == other) return true;
			
		// Comparing hash codes first rejects most non-equal objects before the path comparison
		// runs.
		if ((other == null) || (other.hashCode() != hashCode()) || (other.getClass() != this.getClass())) return false;
		
		return
				PathNameUtil.isEqual(this.fPathName, ((Folder)other).fPathName);
	}
	
	@Override
	public int hashCode() { return fPathName.hashCode(); }

	@Override
	public String toString()
	{
		// Gives only the last path segment, not the full path.
		return getFolderName();
	}
	
	// -------------------------------------------------------------------------------
	
	@Deprecated
	private static long _getDirModifiedEpoch(Path path)
	{
		try
		{
			return
				Files
					.getLastModifiedTime(path, FileUtil.NO__FOLLOW_LINK_OPTIONS)
					.toMillis();
		}
		catch (IOException e)
		{
			return _UNKNOWN_L;
		}
	}
}
