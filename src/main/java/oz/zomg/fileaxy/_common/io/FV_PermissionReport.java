package oz.zomg.fileaxy._common.io;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CancellationException;

import oz.zomg.fileaxy._common.io.util.DirectoryUtil;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.service.Cancel;
import oz.zomg.fileaxy._common.util.Util;

/**
 * Walks a tree without following links and records each directory or file missing a required read
 * or write permission. Counts and the content size include only permitted paths. The set and
 * counters accumulate across walks.
 */
public class FV_PermissionReport extends SimpleFileVisitor<Path> {
	private final Set<Path> fLacksPermissionSet = new HashSet<>( 128 );
	private final Path fVisitDirPath;
	private final Cancel.Cancelable fCanceler;
	private final boolean fIsAllReadble;
	private final boolean fIsAllWritable;

	private int mDirCount = 0;
	private int mFileCount = 0;
	private long mFileContentSize = 0;

	/**
	 *
	 * @param fileOrDir root of tree to visit
	 * @param mustBeReadable
	 * @param mustBeWriteable
	 * @param cancelable
	 */
	public FV_PermissionReport( final Path fileOrDir, final boolean mustBeReadable, final boolean mustBeWriteable, final Cancel.Cancelable cancelable ) {
		fVisitDirPath = fileOrDir;
		fIsAllReadble = mustBeReadable;
		fIsAllWritable = mustBeWriteable;
		fCanceler = cancelable;
	}

	/**
	 * @return true if the walk completed uncanceled and no path lacks permission
	 */
	public boolean isTreePermissionVerified() {
		try {
			// Cancelling mid-walk throws from preVisitDirectory and yields false. The isCanceled()
			// check catches a cancel that comes after the last directory.
			DirectoryUtil.walkFileTree_NoFollowLinks( fVisitDirPath, this );
			return  !fCanceler.isCanceled()  &&  fLacksPermissionSet.isEmpty();
		} catch (IOException|CancellationException caught) {
			return false;
		}
	}

	public boolean isLackingPermission( final Path p ) {
		return fLacksPermissionSet.contains( p );
	}

	public Path[] getLackPermissionPaths() {
		return Util.createArray( Path.class, fLacksPermissionSet );
	}

	public int getLackPermissionCount() {
		return fLacksPermissionSet.size();
	}

	/**
	 * Sum of only traversed reachable regular files' content
	 */
	public long getFileContentSize() {
		return mFileContentSize;
	}

	public int getDirCount() {
		return mDirCount;
	}

	public int getFileCount() {
		return mFileCount;
	}

	/**
	 * @param path
	 * @return false, after recording the path, if a required read or write permission is missing
	 */
	private boolean isPermissionGranted( final Path path ) {
		// && binds before ||: the path fails if write access is required and missing, or if read
		// access is required and missing.
		if (fIsAllWritable  &&  !Files.isWritable( path )  ||  //
				fIsAllReadble  &&  !Files.isReadable( path )) {
			fLacksPermissionSet.add( path );
			return false;
		}

		return true;
	}

	//
	// ==========================================================

	@Override
	public FileVisitResult preVisitDirectory( final Path dirPath, final BasicFileAttributes attr ) throws IOException {
		if (fCanceler.isCanceled()) {
			throw new CancellationException();
		}

		// A denied directory still returns CONTINUE, so its children are visited and checked
		// individually; it is only left out of the count.
		if (isPermissionGranted( dirPath )) {
			++mDirCount;
			return FileVisitResult.CONTINUE;
		} else {
			return FileVisitResult.CONTINUE;
		}
	}

	@Override
	public FileVisitResult visitFile( final Path filePath, final BasicFileAttributes attr ) throws IOException {
		if (isPermissionGranted( filePath )) {
			++mFileCount;
			mFileContentSize += attr.size();
		}

		return FileVisitResult.CONTINUE;
	}

	/**
	 * @param visitingPath
	 * @param caught
	 * @return SKIP_SUBTREE for an access denied directory, otherwise CONTINUE on access denied
	 * @throws IOException any other failure is rethrown
	 */
	@Override
	public FileVisitResult visitFileFailed( final Path visitingPath, final IOException caught ) throws IOException {
		// An access-denied directory is recorded and its subtree skipped. An access-denied file is
		// neither recorded nor counted. The directory test follows links even though the walk does
		// not.
		if (caught instanceof AccessDeniedException) {
			if (Files.isDirectory( visitingPath, FileUtil.FOLLOW_LINK_OPTIONS )) {
				fLacksPermissionSet.add( visitingPath );
				return FileVisitResult.SKIP_SUBTREE;
			} else {
				return FileVisitResult.CONTINUE;
			}
		} else {
			// Any other IOException ends the walk, and isTreePermissionVerified() returns false.
			throw caught;
		}
	}
}
