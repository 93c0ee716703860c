/*
 * Remembers files that failed to yield an image, keyed by absolute path with the file's
 * last-modified time, so subclasses can skip them until the file changes. setFailed records the
 * time, isFailure compares it with the current one, and clearFailed forgets the path; the
 * concurrent map lets threads share one creator.
 */
package oz.zomg.fileaxy._common.gui.image;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractBuffImageCreator implements BuffImageCreatable {
    //////////////////////////////////////////////////////////////////////////////////////
    protected static final boolean DEBUG = false;
    //////////////////////////////////////////////////////////////////////////////////////

    // Many repeated failures to parse dimensions and/or create thumbnails - skip
    private final Map<String, Long> fFailPathName_to_EpochMap = new ConcurrentHashMap<>();

    protected AbstractBuffImageCreator() {
    }

    @Override
    public boolean isFailure(File f) {
        String pathName = f.getAbsolutePath();
        Long failEpoch = fFailPathName_to_EpochMap.get(pathName);
        if (failEpoch != null) {
            // Already failed before - is this a new copy/version - lastModified changed?
            if (f.lastModified() <= failEpoch)
                return true;
            // A later modification, e.g. 2000 against a recorded 1000, means a new version: the
            // entry is dropped so the file gets tried again.
            fFailPathName_to_EpochMap.remove(pathName);
            return false;
        } else
            return false;
    }
    @Override
    public void setFailed(File f) {
        fFailPathName_to_EpochMap.put(f.getAbsolutePath().intern(), f.lastModified());
    }

    @Override
    public void clearFailed(File f) {
        fFailPathName_to_EpochMap.remove(f.getAbsolutePath());
    }

}
