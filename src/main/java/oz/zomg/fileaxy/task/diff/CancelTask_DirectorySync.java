/*
 * Applies a precomputed synchronization plan from a source tree onto a destination tree and then
 * refreshes the browser UI. The constructor takes the Fods to apply for each sync operation, a map
 * from destination files to be moved or renamed to their source counterparts, and saved directory
 * modification times keyed by relative path. run performs each operation in the plan map's
 * iteration order through a helper that does the file-system work and, on success, removes the
 * path from a shared fail collection. It then restores directory times, queues updateUi on the
 * Swing event thread, and reports success and the remaining failures through the callbacks.
 * Helpers swallow IOException, so a failure shows only as a path left in the fail collection.
 */
package oz.zomg.fileaxy.task.diff;

import java.io.File;
import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.service.Tasklette;
import oz.zomg.fileaxy._common.set.SetFactory;
import oz.zomg.fileaxy._common.util.CliUtil2;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.PlatformUtil;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy._common.util.TriConsumer;
import oz.zomg.fileaxy._common.util.Util;
import oz.zomg.fileaxy.browser.Browsers;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.UiUtil;
import oz.zomg.fileaxy.browser.associator.Associator_Path;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfCentral;
import oz.zomg.fileaxy.core.folder.FolderCentral;
import oz.zomg.fileaxy.gui.window.YDialog_Fb_DestPathSync.ESyncOp;
import oz.zomg.fileaxy.task.ABrowserCancelTask;

public class CancelTask_DirectorySync extends ABrowserCancelTask implements Tasklette.Writable {

	/**
	 * Used only by overwriteFile. Unlike the FileUtil options used for fresh copies, it includes
	 * REPLACE_EXISTING, so an existing target is replaced instead of making the copy throw.
	 */
	private static final CopyOption[] _REPLACE_EXISTING_COPY_ATTRIBUTES_NO_FOLLOW_LINK_OPTIONS = {
			StandardCopyOption.REPLACE_EXISTING,
			StandardCopyOption.COPY_ATTRIBUTES,
			LinkOption.NOFOLLOW_LINKS
	};

	private static final boolean _DEBUG = false;

	private final Path fFromParentPath;
	private final Path fIntoParentPath;
	/**
	 * Directory modification times in epoch milliseconds, keyed by path relative to both roots;
	 * only restoreDirModificationEpoch reads it.
	 */
	private final Map<Path, Long> fRelDir_to_ModifEpochMs_Map;
	/**
	 * Keyed by the Fod currently at the destination that must move; the value is the source Fod
	 * whose relative path gives the new location under the destination root.
	 */
	private final Map<Fod, Fod> fMoveRename_AtDest_to_SrcFodMap;
	/**
	 * The iteration order of this map is the order in which run applies the operations.
	 */
	private final Map<ESyncOp, Fod[]> fSyncOp_to_ApplyFods_OrderedMap;
	/**
	 * Starts with every path in the plan and shrinks as operations succeed; whatever remains when
	 * run ends is reported as failed.
	 */
	private final Collection<Path> fFailSet;
	private final TriConsumer<FilesBrowser, Path, Path> fSuccessTriConsumer;
	private final BiConsumer<FilesBrowser, Path[]> fFailBiConsumer;
	private final Progression<Fod> fProgression;

	public CancelTask_DirectorySync(FilesBrowser filesBrowser,
			Path fromParentPath, Path intoParentPath,
			Map<Fod, Fod> moveRenameAtDestToSrcFodMap,
			Map<Path, Long> relDir_to_ModifEpochMs_Map,
			Map<ESyncOp, Fod[]> syncOp_to_ApplyFods_OrderedMap,
			final TriConsumer<FilesBrowser, Path, Path> successTriConsumer,
			final BiConsumer<FilesBrowser, Path[]> failBiConsumer
	) {
		super("Synchronizing", filesBrowser);
		fFromParentPath = fromParentPath;
		fIntoParentPath = intoParentPath;
		fMoveRename_AtDest_to_SrcFodMap = moveRenameAtDestToSrcFodMap;
		fRelDir_to_ModifEpochMs_Map = relDir_to_ModifEpochMs_Map;
		fSyncOp_to_ApplyFods_OrderedMap = syncOp_to_ApplyFods_OrderedMap;
		fSuccessTriConsumer = successTriConsumer;
		fFailBiConsumer = failBiConsumer;
		// Seeds the fail collection with the absolute path of every Fod across all operations. For
		// example, two copies and one delete give three entries, and each helper removes its entry
		// only after its operation succeeds.
		fFailSet = syncOp_to_ApplyFods_OrderedMap.values().stream().flatMap(Stream::of).map(Fod::getAbsolutePath).collect(SetFactory.into());
		// The total sums array lengths, so a Fod listed under two operations counts twice.
		final int numTotal = syncOp_to_ApplyFods_OrderedMap.values().stream().mapToInt(Fn.ARRAY_LENGTH).sum();
		fProgression = new Progression<>(numTotal);
	}


	/**
	 * Files.delete throws if the file is missing or is a non-empty directory. The exception is
	 * dropped and the path stays in the fail collection.
	 */
	private void deleteFile(final Stream<Fod> applyFileFodStream) {
		applyFileFodStream.map(Fod::getAbsolutePath).forEach(path -> {
			try {
				Files.delete(path);
				fFailSet.remove(path);
			} catch (final IOException e) {
			}
		});
	}

	/**
	 * Creates each source directory at the same relative location under the destination root.
	 * createDirectories also succeeds when the directory already exists, so an existing one counts
	 * as done; the source path removed here matches what the constructor seeded.
	 */
	private void copyDir(final Stream<Fod> applyDirFodStream) {
		applyDirFodStream.forEach(srcFod -> {
			final Path destinationPath = fIntoParentPath.resolve(srcFod.getRelativePath());
			try {
				Files.createDirectories(destinationPath);
				fFailSet.remove(srcFod.getAbsolutePath());
			} catch (final IOException e) {
			}
		});
	}

	/**
	 * Copies each source file to the same relative location under the destination root, creating
	 * missing parents first. Without REPLACE_EXISTING, Files.copy throws
	 * FileAlreadyExistsException when the target exists, so the source path then stays in the fail
	 * collection.
	 */
	private void copyFile(final Stream<Fod> applyFileFodStream) {
		applyFileFodStream.forEach(srcFod -> {
			final Path srcPath = srcFod.getAbsolutePath();
			final Path destPath = fIntoParentPath.resolve(srcFod.getRelativePath());
			final Path destParentPath = destPath.getParent();
			try {
				if (destParentPath != null)
					Files.createDirectories(destParentPath);
				UiUtil.hiliteAll(srcPath);
				if (!PlatformUtil.isMacResourceForked(srcPath)) {
					Files.copy(srcPath, destPath, FileUtil.COPY_ATTRIBUTES_NO_FOLLOW_LINK_OPTIONS);
				} else {
					// Resource-forked files are copied with the system cp, using -p to keep
					// attributes and -n to not clobber. The command's outcome is not inspected, so
					// success is judged afterwards by the destination existing.
					CliUtil2.executeCommand(new String[]{"/bin/cp", "-p", "-n", "-v", srcPath.toString(), destPath.toString()});
					if (!Files.exists(destPath, FileUtil.NO__FOLLOW_LINK_OPTIONS)) {
						throw new IOException("copy Mac resource fork failed");
					}
				}
				fFailSet.remove(srcPath);
			} catch (final IOException e) {
			}
		});
	}

	/**
	 * Works on destination Fods; ones no longer present are skipped and stay as failures. The
	 * source is found by resolving the destination's relative path against the source root, so
	 * /D/a/b.txt with relative path a/b.txt reads /S/a/b.txt.
	 */
	private void overwriteFile(final Stream<Fod> applyFileFodStream) {
		applyFileFodStream
			.filter(destFod -> Files.exists(destFod.getAbsolutePath(), FileUtil.NO__FOLLOW_LINK_OPTIONS))
			.forEach(destFod -> {
				final Path srcPath = fFromParentPath.resolve(destFod.getRelativePath());
				final Path destPath = destFod.getAbsolutePath();
				try {
					UiUtil.hiliteAll(srcPath);
					if (!PlatformUtil.isMacResourceForked(srcPath)) {
						Files.copy(srcPath, destPath, _REPLACE_EXISTING_COPY_ATTRIBUTES_NO_FOLLOW_LINK_OPTIONS);
					} else {
						// The copy goes to a new temporary sibling first, so success is judged by
						// that file existing afterwards; it then replaces the target.
						final Path tmpDestPath = destPath.resolveSibling(Concat.toStr(Util.nextId(), "-", Long.toHexString(System.currentTimeMillis()), "-", destFod.getName()));
						CliUtil2.executeCommand(new String[]{"/bin/cp", "-p", "-f", "-v", srcPath.toString(), tmpDestPath.toString()});
						if (!Files.exists(tmpDestPath, FileUtil.NO__FOLLOW_LINK_OPTIONS)) {
							throw new IOException("overwrite Mac resource fork failed");
						}
						Files.move(tmpDestPath, destPath, StandardCopyOption.REPLACE_EXISTING);
					}
					fFailSet.remove(destPath);
				} catch (final IOException e) {
				}
			});
	}

	/**
	 * Moves happen in two passes. Each file first goes to a temporary sibling of its final
	 * location, recorded in tmpDestPathMap, and the temporaries are renamed to their targets only
	 * after the first pass ends. This lets files swap names, e.g. a to b and b to a, without one
	 * overwriting the other.
	 */
	private void moveRenameFile(final Stream<Fod> applyFileFodStream) {
		final Map<Path, Path> tmpDestPathMap = new TreeMap<>();
		for (final Iterator<Fod> it = applyFileFodStream.iterator(); it.hasNext(); ) {
			final Fod destFod = it.next();
			final Path destInitialPath = destFod.getAbsolutePath();
			final Fod srcFod = fMoveRename_AtDest_to_SrcFodMap.get(destFod);
			final Path relDestPath = srcFod.getRelativePath();
			final Path destPath = fIntoParentPath.resolve(relDestPath);
			// A file whose name already matches, and whose target already exists, counts as done
			// without moving.
			if (destInitialPath.getFileName().toString().equals(destPath.getFileName().toString()) && Files.exists(destPath, FileUtil.NO__FOLLOW_LINK_OPTIONS)) {
				fFailSet.remove(destInitialPath);
				continue;
			}
			// first move to a unique temporary sibling, so renames among each other do not collide
			final Path tmpDestPath = destPath
					.resolveSibling(Concat.toStr(Util.nextId(), "-", Long.toHexString(System
							.currentTimeMillis()), "-", destFod.getName()));
			final Path destParentPath = destPath.getParent();
			try {
				if (destParentPath != null)
					Files.createDirectories(destParentPath);
				// File.renameTo is tried first; Files.move is the fallback when it returns false,
				// and its exceptions land in the catches below.
				if (destInitialPath.toFile().renameTo(tmpDestPath.toFile()) || Files.move(destInitialPath, tmpDestPath) != null) {
					tmpDestPathMap.put(tmpDestPath, destPath);
				} else {
					continue;
				}
				fFailSet.remove(destInitialPath);
			} catch (final UnsupportedOperationException e) {
				// This exception stops the first pass, but temporaries already recorded are still
				// renamed below.
				e.printStackTrace();
				break;
			} catch (final IOException e) {
			}
		}
		// The final renames always run, even after a cancel, so files already moved do not
		// keep their temporary sibling names.
		for (final Entry<Path, Path> entry : tmpDestPathMap.entrySet()) {
			final Path tmpDestPath = entry.getKey();
			final Path destPath = entry.getValue();
			// Files.move without REPLACE_EXISTING fails when the target exists. The temporary path
			// is then added to the fail collection, so a file left under its temporary name gets
			// reported.
			if (!tmpDestPath.toFile().renameTo(destPath.toFile())) {
				try {
					Files.move(tmpDestPath, destPath);
				} catch (final IOException e) {
					fFailSet.add(tmpDestPath);
				}
			}
		}
	}

	/**
	 * Keep entries need no work; they count as successful when the destination file still exists.
	 */
	private void retainFile(final Stream<Fod> applyFileFodStream) {
		applyFileFodStream.map(Fod::getAbsolutePath)
			.filter(destPath -> Files.exists(destPath, FileUtil.NO__FOLLOW_LINK_OPTIONS))
			.forEach(fFailSet::remove);
	}

	private void deleteDir(final Stream<Fod> applyDirFodStream) {
		// Reverse lexicographic order puts /D/a/b before /D/a, so children are attempted before
		// their parents. partitioningBy splits the paths by PlatformUtil.deleteDirectory's result.
		final Map<Boolean, List<Path>> deletedPathListMap = applyDirFodStream.map(Fod::getAbsolutePath)
			.sorted(Comparator.reverseOrder())
			.collect(Collectors.partitioningBy(PlatformUtil::deleteDirectory));
		fFailSet.removeAll(deletedPathListMap.get(Boolean.TRUE));
		// Maps each destination parent directory of a moved file to its source's parent directory.
		// When several moved files share a destination parent, the first entry met in the move
		// map's iteration wins.
		final Map<Path, Path> destPathToFromParentPathMap = new HashMap<>();
		for (final Entry<Fod, Fod> entry : fMoveRename_AtDest_to_SrcFodMap.entrySet()) {
			final Path destParentPath = entry.getKey().getAbsolutePath().getParent();
			if (destParentPath != null && !destPathToFromParentPathMap.containsKey(destParentPath)) {
				destPathToFromParentPathMap.put(destParentPath, entry.getValue().getAbsolutePath().getParent());
			}
		}
		// directories that could not be deleted are renamed to match their source counterparts
		for (final Path destPath : deletedPathListMap.get(Boolean.FALSE)) {
			// Walks the relative source path and the destination path upward in step, renaming
			// each level whose names differ. Example: roots /S and /D, source parent /S/new/x and
			// undeletable /D/old/x. At level x the names match; one level up, /D/old is renamed to
			// /D/new, and then the relative path runs out.
			if (destPathToFromParentPathMap.containsKey(destPath) && !FileUtil.isSameFile(fIntoParentPath, destPath)) {
				final Path fromPath = destPathToFromParentPathMap.get(destPath);
				Path relDirPath = fFromParentPath.relativize(fromPath);
				Path intoDirPath = fIntoParentPath.resolve(relDirPath);
				Path alreadyDirPath = destPath;
				while (relDirPath != null) {
					if (!relDirPath.getFileName().toString().equals(alreadyDirPath.getFileName().toString())) {
						if (Files.isWritable(alreadyDirPath)) {
							if (alreadyDirPath.toFile().renameTo(intoDirPath.toFile())) {
								fFailSet.remove(destPath);
							}
						}
					}
					relDirPath = relDirPath.getParent();
					intoDirPath = intoDirPath.getParent();
					alreadyDirPath = alreadyDirPath.getParent();
				}
			}
		}
	}

	/**
	 * A missing operation yields an empty stream, so callers can concatenate without checks.
	 */
	private Stream<Fod> streamOf(final ESyncOp syncOp) {
		return fSyncOp_to_ApplyFods_OrderedMap.containsKey(syncOp) ? Stream.of(
				fSyncOp_to_ApplyFods_OrderedMap.get(syncOp)
		) : Stream.empty();
	}

	/**
	 * Runs after all file operations because adding, removing or renaming entries changes a
	 * directory's modification time; the saved times are put back afterwards.
	 */
	private void restoreDirModificationEpoch() {
		final Stream<Path> applyDirRelPathStream = Stream.of(
				streamOf(ESyncOp.TO_DELETE_FILE),
				streamOf(ESyncOp.COPY_FILE_FROM),
				streamOf(ESyncOp.TO_MOVE_RENAME_FILE)
		).flatMap(UnaryOperator.identity()).map(Fod::getRelativePath).map(Path::getParent).filter(Objects::nonNull).distinct();
		// Affected directories are the parents of deleted, copied and moved files, the new parents
		// of moved files, the parents of deleted directories, and the copied directories
		// themselves. Only those with a saved time are touched, in sorted order.
		final Path[] applyDirRelPaths = Stream.of(
				applyDirRelPathStream,
				streamOf(ESyncOp.TO_MOVE_RENAME_FILE).map(fMoveRename_AtDest_to_SrcFodMap::get).filter(Objects::nonNull).map(Fod::getRelativePath)
					.map(Path::getParent).filter(Objects::nonNull),
				streamOf(ESyncOp.TO_DELETE_DIR).map(Fod::getRelativePath).map(Path::getParent).filter(Objects::nonNull),
				streamOf(ESyncOp.COPY_DIR_FROM).map(Fod::getRelativePath)
		).flatMap(UnaryOperator.identity()).distinct()
			.filter(fRelDir_to_ModifEpochMs_Map::containsKey)
			// skip epochs from before about the start of 1981
			.filter(p -> fRelDir_to_ModifEpochMs_Map.get(p) > 347133600000L)
			.sorted().toArray(Path[]::new);
		for (final Path relDirPath : applyDirRelPaths) {
			if (isCanceled())
				break;
			final Path destDirPath = fIntoParentPath.resolve(relDirPath);
			// Directories that are not writable, including ones that no longer exist, are skipped.
			if (Files.isWritable(destDirPath)) {
				long modifEpochMs = fRelDir_to_ModifEpochMs_Map.get(relDirPath);
				destDirPath.toFile().setLastModified(modifEpochMs);
			}
		}
	}

	////
	//// ^^:  run-phase
	//// vv:  updateUI-phase
	////

	private void updateUi() {
		// Runs on the Swing event thread after run. It tells the file and folder registries and
		// every open browser what changed, one operation kind at a time.
		final File intoDir = fIntoParentPath.toFile();
		final String intoDirPath = intoDir.getAbsolutePath(); // cache
		if (fSyncOp_to_ApplyFods_OrderedMap.containsKey(ESyncOp.TO_DELETE_FILE)) {
			final Regfi[] rfsToDeleteFile = streamOf(ESyncOp.TO_DELETE_FILE)
					.map(Fod::getAbsolutePath)
					.map(RfCentral::getRf)
					.peek(Regfi::fileContentsChanged)
					.toArray(Regfi.ARRAY_FACTORY);
			Browsers.stream()
				.map(FilesBrowser::getCommander)
				.forEach(commander -> commander.remove(rfsToDeleteFile));
		}
		if (fSyncOp_to_ApplyFods_OrderedMap.containsKey(ESyncOp.TO_DELETE_DIR)) {
			// Only directories that are actually gone are reported as deleted.
			final File[] notExistingDirFilesToDelete = streamOf(ESyncOp.TO_DELETE_DIR)
				.map(Fod::getAbsolutePath)
				.map(Path::toFile)
				.filter(Fn.not(File::exists))
				.toArray(FileUtil.ARRAY_FACTORY);
			FolderCentral.INSTANCE.deleted(null, true, notExistingDirFilesToDelete);
		}
		if (fSyncOp_to_ApplyFods_OrderedMap.containsKey(ESyncOp.TO_OVERWRITE_FILE)) {
			streamOf(ESyncOp.TO_OVERWRITE_FILE)
				.map(Fod::getAbsolutePath)
				.map(RfCentral::getRf)
				.forEach(Regfi::fileContentsChanged);
		}
		if (fSyncOp_to_ApplyFods_OrderedMap.containsKey(ESyncOp.TO_MOVE_RENAME_FILE)) {
			// fromRegfis and intoRegfis are index-aligned, pairing each file's old entry with its
			// new one for updateRfReferences.
			final Fod[] fods = fSyncOp_to_ApplyFods_OrderedMap.get(ESyncOp.TO_MOVE_RENAME_FILE);
			final int n = fods.length;
			final Regfi[] fromRegfis = new Regfi[n];
			final Regfi[] intoRegfis = new Regfi[n];
			for (int i = 0; i < n; i++) {
				final Fod destFod = fods[i];
				final Fod fromFod = fMoveRename_AtDest_to_SrcFodMap.get(destFod);
				final Path intoRelPath = fromFod.getRelativePath();
				fromRegfis[i] = RfCentral.getRf(destFod.getAbsolutePath());
				intoRegfis[i] = RfCentral.getRf(fIntoParentPath.resolve(intoRelPath));
			}
			RfCentral.updateRfReferences(fromRegfis, intoRegfis);
		}
		final String[] modifiedDirsPathArray;
		if (fSyncOp_to_ApplyFods_OrderedMap.containsKey(ESyncOp.COPY_FILE_FROM)) {
			// The modified directories are the destination root plus each distinct parent of a
			// copied file. They are held as strings for comparison with imported path names.
			modifiedDirsPathArray = Stream.concat(
					Stream.of(intoDirPath),
					streamOf(ESyncOp.COPY_FILE_FROM)
							.map(Fod::getRelativePath)
							.map(Path::getParent)
							.filter(Objects::nonNull)
							.distinct()
							.map(fIntoParentPath::resolve)
							.map(Path::toString)
			).toArray(StrUtil.ARRAY_FACTORY);
			// Each browser rescans, non-recursively, every modified directory related by
			// isEqualOrChild to one of its imported paths.
			for (final FilesBrowser filesBrowser : Browsers.getFilesBrowsers()) {
				final List<File> dirOfFileFilesList = new ArrayList<>();
				final String[] importedDirPathArray = filesBrowser.getPathsImported().getPathNames();
				for (final String importedDirPath : importedDirPathArray) {
					for (final String modifiedDirPath : modifiedDirsPathArray) {
						if (PathNameUtil.isEqualOrChild(importedDirPath, modifiedDirPath))
							dirOfFileFilesList.add(new File(modifiedDirPath));
					}
				}
				filesBrowser.getCommander().nonrecursiveImport(FileUtil.toFiles(dirOfFileFilesList));
			}
		}
		if (fSyncOp_to_ApplyFods_OrderedMap.containsKey(ESyncOp.COPY_DIR_FROM)) {
			// Reported as created: the copied directories plus the parents of copied files.
			Stream<Path> modifiedSubDirRelPathStream = streamOf(ESyncOp.COPY_FILE_FROM)
					.map(Fod::getRelativePath)
					.map(Path::getParent)
					.filter(Objects::nonNull);
			modifiedSubDirRelPathStream = Stream.concat(
					streamOf(ESyncOp.COPY_DIR_FROM).map(Fod::getRelativePath),
					modifiedSubDirRelPathStream
			);
			File[] createdDirsFiles = modifiedSubDirRelPathStream
					.map(fIntoParentPath::resolve)
					.map(Path::toFile)
					.toArray(FileUtil.ARRAY_FACTORY);
			FolderCentral.INSTANCE.created(null, true, createdDirsFiles);
		}
		// The destination root's view in this task's browser is refreshed only if the root is
		// imported there and has a path associator entry.
		if (provideFilesBrowser().getPathsImported().isImported(intoDirPath)) {
			final Associator_Path biasociator = (Associator_Path)provideFilesBrowser().getAssociatorCast(EAssociation.PATH);
			if (biasociator.has(intoDir))
				biasociator.get(intoDir).refreshSubirectoriesAndFiles();
		}
	}

	////
	//// ^^:  updateUI-phase
	//// vv:  [filesBrowser,"canceltask"]-interface
	////

	@Override
	public void run() {
		for (final Entry<ESyncOp, Fod[]> entry : fSyncOp_to_ApplyFods_OrderedMap.entrySet()) {
			final ESyncOp syncOp = entry.getKey();
			final Fod[] applyFods = entry.getValue();
			fFailSet.size();
			// Each Fod passes fProgression's test before its helper sees it. Helpers consume the
			// stream lazily, so the test runs as each item is reached.
			final Stream<Fod> applyFodStream = Stream.of(applyFods).filter(fProgression);
			switch (syncOp) {
				case KEEP_FILE:
					retainFile(applyFodStream);
					break;
				case TO_DELETE_FILE:
					deleteFile(applyFodStream);
					break;
				case TO_OVERWRITE_FILE:
					overwriteFile(applyFodStream);
					break;
				case TO_MOVE_RENAME_FILE:
					moveRenameFile(applyFodStream);
					break;
				case COPY_FILE_FROM:
					copyFile(applyFodStream);
					break;
				case COPY_DIR_FROM:
					copyDir(applyFodStream);
					break;
				case TO_DELETE_DIR:
					deleteDir(applyFodStream);
					break;
			}
		}
		restoreDirModificationEpoch();
		// UI work is handed to the event thread; the callbacks below do not wait for it.
		SwingUtilities.invokeLater(CancelTask_DirectorySync.this::updateUi);
		// Success is reported only for an uncanceled run, even if some paths failed. Failures are
		// reported regardless, as a sorted array that may be empty.
		if (fSuccessTriConsumer != null && !isCanceled())
			fSuccessTriConsumer.accept(provideFilesBrowser(), fFromParentPath, fIntoParentPath);
		if (fFailBiConsumer != null) {
			final Path[] failPathArray = fFailSet.stream().sorted().toArray(Path[]::new);
			fFailBiConsumer.accept(provideFilesBrowser(), failPathArray);
		}
	}

}
