/*
 * Helpers that map between Regfi entries, Files and Paths. They describe a file's type, replace
 * entries whose name no longer matches the case on disk, gather parent paths and extensions, and
 * find alphanumeric siblings on disk. replaceObsolete drives the replacement: it asks
 * getReplacementRf for each sibling's on-disk entry and updates RfCentral references through
 * _updateObsolete. It then removes the old entries from the browser and reimports the collected
 * files. getReplacementRf returns its list of affected entries through an AtomicReference, which
 * the caller reads right after each call.
 */
package oz.zomg.fileaxy.core.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.filechooser.FileSystemView;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.io.util.ExtensionsUtil;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.keyvalue.ValuesKeyable;
import oz.zomg.fileaxy._common.keyvalue.ValuesKeyedSets;
import oz.zomg.fileaxy._common.keyvalue.ValuesKeyedSpines;
import oz.zomg.fileaxy._common.set.SetFactory;
import oz.zomg.fileaxy._common.util.CliUtil2;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.DelimitUtil;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.PlatformUtil;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy._common.util.Util;
import oz.zomg.fileaxy.browser.Browsers;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.Inventory;
import oz.zomg.fileaxy.browser.PathsFavorited;
import oz.zomg.fileaxy.browser.series.SeriesControllable;
import oz.zomg.fileaxy.browser.series.SeriesController_Path;
import oz.zomg.fileaxy.core.folder.Folder;

public class RfUtil implements Design.Utility {
	
	public static final boolean IS_REPLACE_CASE_CHANGED_RF = true;
	public static final boolean IS_REPLACE_SIBLINGS_AS_NEEDED = true;
	
	
	private RfUtil() {}
	
	
	//-----------------------------------------------------------------------------------------------------------------
	
	public static String getHostOsPurpose(final Regfi inRf) {
		// Platform descriptions are tried only when the folder exists. Otherwise, or when they
		// yield nothing usable, the code falls back to the MIME type and then to the extension.
		if (inRf.getFolder().isExists()) {
			if (PlatformUtil.IS_JVM_ON_MSWIN) {
				final File ioFileSpec = inRf.createFileSpec();
				
				if (ioFileSpec.exists()) {
					final FileSystemView view = FileSystemView.getFileSystemView();
					final String fileSystemTypeDescription = view.getSystemTypeDescription(ioFileSpec);
					
					if (fileSystemTypeDescription != null) {
						return fileSystemTypeDescription;
					}
				}
			} else if (PlatformUtil.IS_JVM_ON_LINUX || PlatformUtil.IS_JVM_ON_MAC) {
				final String absolutePathName = inRf.getAbsolutePathName();
				final String[] arguments = {"file", "--brief", absolutePathName};
				// Runs the Unix file command in brief mode, which prints only the type description
				// for the path.
				final String[] stdout = CliUtil2.executeCommand(arguments);
				
				final String firstLine = StrUtil.firstLine(stdout);
				
				// Empty output and file's "empty" verdict for zero-length files skip to the MIME
				// fallback.
				if (!firstLine.isEmpty() && !"empty".equals(firstLine)) {
					final String[] comma_deliminations = DelimitUtil.fastSplits(firstLine, ',');
					
					final String possiblyShortenedFiletypeDetail;
					
					// Keeps at most the first two comma-separated fields joined by a comma, so "A,
					// B, C" is cut to its A and B fields.
					switch (comma_deliminations.length) {
					case 0:
					case 1:
						possiblyShortenedFiletypeDetail = firstLine;
						break;
					default:
						possiblyShortenedFiletypeDetail = Concat.toStr(comma_deliminations[0], ",", comma_deliminations[1]);
					}
					
					// Descriptions over 80 characters are dropped in favor of the fallbacks below.
					if (possiblyShortenedFiletypeDetail.length() <= 80) {
						return possiblyShortenedFiletypeDetail;
					}
				}
			}
		}
		
		final String result = inRf.access().getMime();
		
		// "Mime?" marks an unknown type. The extension is then upper-cased, so "tar" gives "TAR
		// File".
		if (!"Mime?".equals(result)) {
			return result;
		}
		
		final String fileExtension = inRf.getExtension();
		return Concat.toStr(fileExtension.toUpperCase(), " File");
	}
	
	
	//-----------------------------------------------------------------------------------------------------------------
	
	private static File _updateObsolete(final Regfi inObsoleteRf, final Regfi[] inReplacementRfs) {
		// Fills a same-length array with the one entry so that each element of inReplacementRfs is
		// paired by index with it in RfCentral.updateRfReferences. The entry's File is returned
		// for reimport.
		final Regfi[] repeatedRfs = new Regfi[inReplacementRfs.length];
		Arrays.fill(repeatedRfs, inObsoleteRf);
		RfCentral.updateRfReferences(inReplacementRfs, repeatedRfs);
		
		return inObsoleteRf.createFileSpec();
	}
	
	
	/**
	 *  @param inBrowser At (maybe) a new parentPathName.
	 *  @param inRf Entire set of <code>inReplacementRfs</code> anyway.
	 *  @param inReplacementRfs There is no way for user to single-select which obsolete <code>Regfi</code> to be replaced.  By design, it is assumed that all <code>inReplacementRfs</code> must be replaced antecedent to this operation.  This method is not case-sensititve with regards to the inReplacementRf argument.
	 */
	public static void replaceObsolete(final FilesBrowser inBrowser, final Regfi inRf, final Regfi[] inReplacementRfs) {
		// A null entry makes the whole operation a no-op.
		if (inRf != null) {
			final List<File> ioReplacements = new ArrayList<>();
			ioReplacements.add(_updateObsolete(inRf, inReplacementRfs));
			
			final String parentPathName = inRf.getParentPathName();
			Predicate<Regfi> parentPathNameCompare = null;
			
			{
				// Siblings are matched by exact parent path only when every replacement already
				// shares inRf's path exactly. Otherwise case is ignored, so a folder whose name
				// changed only in case still finds its siblings.
				boolean isCaseMatched = Stream.of(inReplacementRfs)
						.map(Regfi::getParentPathName)
						.allMatch(ppn -> PathNameUtil.isEqual(ppn, parentPathName));
				
				if (isCaseMatched) {
					parentPathNameCompare = r -> PathNameUtil.isEqual(r.getParentPathName(), parentPathName);
				} else {
					parentPathNameCompare = r -> PathNameUtil.isEqual_IgnoreCase(r.getParentPathName(), parentPathName);
				}
			}
			
			// Carries the list that getReplacementRf computes for each element to the following
			// map step. This relies on the stream being sequential, so each value is read before
			// the next element overwrites it.
			final AtomicReference<Regfi[]> hold = new AtomicReference<>();
			// Opens a fresh inventory stream on every call, because a stream can be consumed only
			// once.
			UnaryOperator<Regfi> replacer = r -> getReplacementRf(r, inBrowser.getInventory().stream(), hold);
			
			Stream<File> fs_paired = inBrowser.getInventory().stream()
					.filter(r -> (r != inRf))
					.filter(parentPathNameCompare)
					.sorted()
					.sequential()
					.map(replacer)
					.filter(Objects::nonNull)
					.map(r -> _updateObsolete(r, hold.get()))
					;
			
			// Non-null results are entries whose on-disk name differs, and each contributes the
			// File of its on-disk entry.
			final File[] fs_siblings = fs_paired.toArray(FileUtil.ARRAY_FACTORY);
			ioReplacements.addAll(Arrays.asList(fs_siblings));
			
			// The old entries are removed before the files are imported without recursion.
			inBrowser.getCommander().remove(inReplacementRfs);
			inBrowser.getCommander().nonrecursiveImport(FileUtil.toFiles(ioReplacements));
			
			inBrowser.getScrollery().scrollTo(inRf);
		}
	}
	
	
	// ----------------------------------------------------------------------------------------------------------------
	
	public static Regfi getReplacementRf(final Regfi inObsoleteRf, final Stream<Regfi> inInventoryStream, final AtomicReference<Regfi[]> ioHold) {
		// Cleared first, so a null return always leaves the hold empty.
		ioHold.set(null);
		final Path path = inObsoleteRf.createPath();
		final Path diskPathN = FileUtil.toActualMediaPath(path);
		
		final String fileName = inObsoleteRf.getFileName();
		
		// Case-sensitive comparison. A name that already matches the disk means nothing needs
		// replacing, so null is returned.
		if (!fileName.equals(diskPathN.getFileName().toString())) {
			final String parentPathName = inObsoleteRf.getParentPathName();
			final Regfi diskRf = RfCentral.getRf(diskPathN);
			
			// Collects inventory entries with the same name and parent, ignoring case, that
			// resolve to the same file on disk.
			final List<Regfi> itinerary = inInventoryStream
					.filter((r) -> fileName.equalsIgnoreCase(r.getFileName()))
					.filter((r) -> PathNameUtil.isEqual_IgnoreCase(r.getParentPathName(), parentPathName))
					.filter((r) -> FileUtil.isSameFile(r.createPath(), path))
					.collect(Collectors.toList());
			
			// Drops the on-disk entry and moves the obsolete entry to the end of the list.
			itinerary.remove(diskRf);
			itinerary.remove(inObsoleteRf);
			itinerary.add(inObsoleteRf);
			
			ioHold.set(createArray(itinerary));
			
			return diskRf;
		}
		
		return null;
	}
	
	
	// ----------------------------------------------------------------------------------------------------------------
	
	public static ValuesKeyable<String, Regfi> createParentPathNameRfsVK(final Stream<Regfi> inStream) {
		ValuesKeyable<String, Regfi> result = new ValuesKeyedSpines<>();
		
		// Groups the streamed entries by parent path name.
		return ValuesKeyable.populateVK(result, inStream, Regfi::getParentPathName);
	}
	
	@Deprecated
	private static String[] _getAllParentPathNames(final boolean isFromBrowserOrFromCentral) {
		final Stream<Regfi> rfStream = (isFromBrowserOrFromCentral ? Browsers.stream().map(FilesBrowser::getInventory).flatMap(Inventory::stream) : RfCentral.stream());
		return gatherParentPathNames(rfStream);
	}
	
	public static String[] gatherParentPathNames(final Stream<Regfi> inRfStream) {
		// distinct runs on Folder objects before mapping to path names. Order follows first
		// appearance.
		return inRfStream
				.map(Regfi::getFolder)
				.distinct()
				.map(Folder::getAbsolutePathName)
				.toArray(StrUtil.ARRAY_FACTORY);
	}
	
	public static String[] gatherParentPathNames(final FilesBrowser inBrowser) {
		return gatherParentPathNames(inBrowser.getInventory().stream());
	}
	
	public static String[] gatherParentPathNames(final Regfi[] inSeriesRfs) {
		return gatherParentPathNames(Stream.of(inSeriesRfs));
	}
	
	public static String[] gatherParentPathNames(final SeriesControllable inSeries) {
		if (inSeries instanceof SeriesController_Path) {
			// A path-based series reports its single folder through toString.
			return Util.createArrayWrapper(inSeries.toString());
		}
		
		return gatherParentPathNames(inSeries.stream());
	}
	
	public static String[] gatherNonProtectedParentPathNames(final PathsFavorited pathsFavorited, final Regfi[] inSeriesRfs) {
		// Leaves out paths that are OS-crucial, protected as favorites, or crucial to their
		// volume.
		return Stream.of(inSeriesRfs)
				.map(Regfi::getFolder)
				.distinct()
				.map(Folder::getAbsolutePathName)
				.filter(Fn.not(PlatformUtil::isOsCrucial))
				.filter(Fn.not(pathsFavorited::isProtected))
				.filter((absPathName) -> !PlatformUtil.isVolumeCrucialDir(FileUtil.getDefaultPath(absPathName)))
				.toArray(StrUtil.ARRAY_FACTORY);
	}
	
	
	// ----------------------------------------------------------------------------------------------------------------
	
	@SuppressWarnings("deprecation")
	public static Regfi[] getOnDiskAlphaNumericRfs(final Regfi... inRfs) {
		// Collects every on-disk path whose name starts with an input entry's alpha prefix.
		// Entries that are not alphanumeric-sequenced contribute nothing.
		final Stream.Builder<Path> builder = Stream.builder();
		
		switch (inRfs.length) {
		case 0:
			break;
		case 1: {
			Regfi rf = inRfs[0];
			
			if (rf.isAlphanumSequenced()) {
				final Path parent = rf.createPath().getParent();
				
				if (Files.exists(parent, FileUtil.NO__FOLLOW_LINK_OPTIONS)) {
					final String alphaPrefix = rf.getAlphaPrefix();
					final String alphaPrefixAsGlob = FileUtil.sanitizeToGlob(alphaPrefix);
					final String onDiskGlob = Concat.toStr(alphaPrefixAsGlob, '*');
					
					// Globs the prefix, with glob characters escaped, followed by '*'. An
					// unreadable directory contributes no siblings.
					try (final DirectoryStream<Path> onDiskStream = Files.newDirectoryStream(parent, onDiskGlob);) {
						onDiskStream.forEach(builder::accept);
					} catch (DirectoryIteratorException | IOException e) {
						// an unreadable directory simply contributes no siblings
					}
					
				}
			}
			break;
		}
		default:
			// Groups prefixes by directory so that each directory is listed only once.
			ValuesKeyable<Path, String> vk_directoryToAlphaPrefix = new ValuesKeyedSets<>(ValuesKeyable.EOrdering.COMPARABLE, String.class);
			
			for (Regfi rf : inRfs) {
				if (!rf.isAlphanumSequenced()) {
					continue;
				}
				
				final Path parent = rf.createPath().getParent();
				final String alphaPrefix = rf.getAlphaPrefix();
				
				vk_directoryToAlphaPrefix.addMulti(parent, alphaPrefix);
			}
			
			for (Map.Entry<Path, Collection<String>> entry : vk_directoryToAlphaPrefix.iterateMapEntries()) {
				final Path directory = entry.getKey();
				
				if (!Files.exists(directory, FileUtil.NO__FOLLOW_LINK_OPTIONS)) {
					continue;
				}
				 
				final Collection<String> groupedPrefixes = entry.getValue();
				final String alphaPrefixGrouping = Concat.separateWith(",", groupedPrefixes.stream().map(FileUtil::sanitizeToGlob).toArray(StrUtil.ARRAY_FACTORY));
				// Combines one directory's prefixes into a single brace glob, so prefixes "img"
				// and "scan" give "{img,scan}*".
				final String onDiskGlob = Concat.toStr("{", alphaPrefixGrouping, "}", "*");
				
				try (final DirectoryStream<Path> onDiskStream = Files.newDirectoryStream(directory, onDiskGlob);) {
					onDiskStream.forEach(builder::accept);
				} catch (DirectoryIteratorException | IOException e) {
					// an unreadable directory simply contributes no siblings
				}
			}
			
			break;
		}
		
		// A glob like "img*" also matches names with longer prefixes, so results are kept only
		// when their own prefix equals one of the inputs.
		final Set<String> alphaPrefixes = Stream.of(inRfs).filter(RfPredicates.RF_ALPHANUM_PREDICATE).map(Regfi::getAlphaPrefix).collect(SetFactory.into());
		
		// Paths are made absolute before RfCentral lookup. distinct removes duplicates, and the
		// input entries are included when present on disk.
		return builder.build()
				.map(Path::toAbsolutePath)
				.map(RfCentral::getRf)
				.distinct()
				.filter(rf -> alphaPrefixes.contains(rf.getAlphaPrefix()))
				.toArray(Regfi.ARRAY_FACTORY);
	}
	
	
	// ----------------------------------------------------------------------------------------------------------------
	
	public static File[] transformToFiles(final Regfi[] inSourceRfs) {
		switch (inSourceRfs.length) {
		case 0:
			// Empty input returns the shared empty constant instead of a new array.
			return FileUtil.NO_FILES;
		default:
			return Stream.of(inSourceRfs).map(Regfi::createFileSpec).toArray(FileUtil.ARRAY_FACTORY);
		}
	}
	
	public static Regfi[] transformToRfs(final File[] inFiles) {
		return transformToRfs(inFiles, Fn.truePredicate());
	}
	
	public static Regfi[] transformToRfs(final File[] inFiles, final Predicate<File> fileFilter) {
		switch (inFiles.length) {
		case 0:
			return Regfi.NO_RFS;
		default:
			// The filter runs before lookup, so rejected files never reach RfCentral.
			return Stream.of(inFiles).filter(fileFilter).map(RfCentral::getRf).toArray(Regfi.ARRAY_FACTORY);
		}
	}
	
	
	//-----------------------------------------------------------------------------------------------------------------
	
	public static Regfi[] createArray(final Collection<Regfi> inItineraryRfs) {
		return Util.createArray(Regfi.class, inItineraryRfs);
	}
	
	
	// ----------------------------------------------------------------------------------------------------------------
	
	/**
	 * @return Already interned.
	 */
	public static String[] gatherFileExtensions(final Stream<Regfi> inStream) {
		// Empty extensions are dropped, and duplicates are removed before the conformity check.
		return inStream.map(Regfi::getExtension)
				.filter(Fn.NOT_EMPTY_STRING)
				.distinct()
				.filter(ExtensionsUtil::isConforming)
				.map(String::intern)
				.toArray(StrUtil.ARRAY_FACTORY);
	}
	
}
