/*
 * Base FileVisitor that continues past every entry and failure. When not following links, it stops
 * at entries the walk reports as symbolic links. Subclasses override single callbacks and keep
 * this default behaviour for the rest.
 */
package oz.zomg.fileaxy._common.io;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

public class FilePathVisitAdapter implements FileVisitor<Path> {
	private final boolean fIsFollowingSymlink;

	/**
	 *
	 * @param linkFollow = Does the visit follow links and traverse symbolic links to directories encountered
	 */
	public FilePathVisitAdapter( final boolean linkFollow ) {
		fIsFollowingSymlink = linkFollow;
	}

	@Override
	public FileVisitResult preVisitDirectory( final Path file, final BasicFileAttributes attrs ) throws IOException {
		// A symbolic link to a directory has its contents skipped unless links are being followed.
		if (!fIsFollowingSymlink  &&  attrs.isSymbolicLink()) {
			return FileVisitResult.SKIP_SUBTREE;
		}
		return FileVisitResult.CONTINUE;
	}

	@Override
	public FileVisitResult visitFile( final Path file, final BasicFileAttributes attrs ) throws IOException {
		if (!fIsFollowingSymlink  &&  attrs.isSymbolicLink()) {
			// For a non-directory entry, SKIP_SUBTREE acts the same as CONTINUE in a file tree
			// walk.
			return FileVisitResult.SKIP_SUBTREE;
		}
		return FileVisitResult.CONTINUE;
	}

	@Override
	public FileVisitResult visitFileFailed( final Path file, final IOException exc ) throws IOException {
		// Failures to read an entry are swallowed, so the walk keeps going.
		return FileVisitResult.CONTINUE;
	}

	@Override
	public FileVisitResult postVisitDirectory( final Path dir, final IOException exc ) throws IOException {
		return FileVisitResult.CONTINUE;
	}

}
