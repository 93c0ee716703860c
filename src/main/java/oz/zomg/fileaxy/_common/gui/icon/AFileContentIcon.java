/*
 * Abstract base for file-backed icons: it stores the parent directory path and file name for
 * IconFileable, and a last-modified time that subclasses compare in isCurrent.
 */
package oz.zomg.fileaxy._common.gui.icon;

import java.io.File;
import java.io.Serializable;

public abstract class AFileContentIcon implements IconFileable, Serializable
{
 private final String fParentPathName, fFileName;
 /**
  * Package-private and volatile, so subclasses in this package can update it and other threads see
  * the new value.
  */
 volatile long vLastModifiedEpochMillisec;

 @Deprecated
 private AFileContentIcon(final File FILE)
 {
  this(FILE.getParent(), FILE.getName(), -1L);
 }

 AFileContentIcon(
  final String DIRECTORY_PATHNAME,
  final String FILENAME,
  final long CURRENT_LAST_MODIFIED_EPOCH_MILLISEC)
 {
  fParentPathName = DIRECTORY_PATHNAME;
  fFileName = FILENAME;
  vLastModifiedEpochMillisec = CURRENT_LAST_MODIFIED_EPOCH_MILLISEC;
 }

 @Override public abstract boolean isCurrent(long EPOCH_MILLISEC);

 @Override public String getParentPathName()
 { return fParentPathName; }

 @Override public String getFileName()
 { return fFileName; }
}
