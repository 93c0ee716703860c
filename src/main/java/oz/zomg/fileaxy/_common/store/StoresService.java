/*
 * Keeps one MutableStore per storage name, each in its own subdirectory of a base directory, all
 * sharing one LoadStoreMultiplexor. access opens a store on first use and returns it after that,
 * or the empty store when opening failed or the service has ended; close and delete remove it.
 * With auto-commit on major GC, the service listens to TheGrouch from the first store opened to
 * the last closed and then commits stores with large pending data. I/O errors go to the given
 * handler instead of being thrown, and the public methods synchronize on the service.
 */
package oz.zomg.fileaxy._common.store;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.event.Mutator;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.service.TheGrouch;
import oz.zomg.fileaxy._common.util.PlatformUtil;
import oz.zomg.fileaxy._common.util.StrUtil;

public class StoresService implements Mutator.Listenable<TheGrouch, Mutator.Mutable, Long>, Design.Service {
    /**
     * Holds only stores that opened, so its key set is the set of open names.
     */
    private final Map<String, MutableStore<?>> fName_to_StoreMap = new HashMap<>();

    private final Set<Retrieval.EAutoCommit> fAutoCommitSet;
    private final LoadStoreMultiplexor fLoadStoreMultiplexor;

    private final Path fBaseDirectoryPath;

    private final Thread.UncaughtExceptionHandler fUncaughtExceptionHandler;

    /**
     * Set once by end; from then on access opens no new store.
     */
    private volatile boolean vIsDone = false;


    ////////////////////////////////////////////////////////////////////////////////
    public StoresService(String baseDirectoryPath, Set<Retrieval.EAutoCommit> autoCommitSet, boolean maintenanceSleepFlag, Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        fUncaughtExceptionHandler = uncaughtExceptionHandler;

        fLoadStoreMultiplexor = new LoadStoreMultiplexor(autoCommitSet, maintenanceSleepFlag);
        fAutoCommitSet = autoCommitSet;

        Path path = FileUtil.getDefaultPath(baseDirectoryPath);
        if (Files.exists(path)) {
            try {
                // If resolving fails, the unresolved path is kept and the error reported.
                path = path.toRealPath(FileUtil.FOLLOW_LINK_OPTIONS);
            } catch (IOException ioe) {
                reportException(ioe);
            }
        }
        fBaseDirectoryPath = path;
        // An existing non-directory is rejected; a path that does not exist yet is accepted.
        if (Files.exists(path)) {
            if (!Files.isDirectory(path)) {
                throw new IllegalArgumentException("Not a directory: " + path);
            }
        }
    }

    private void reportException(Exception e) {
        fUncaughtExceptionHandler.uncaughtException(Thread.currentThread(), e);
    }


    ////////////////////////////////////////////////////////////////////////////////
    public Path getBaseDirectoryPath() {
        return fBaseDirectoryPath;
    }

    public Path getStorageDirectoryPath(String storageName) {
        // A storage named "notes" lives in base/notes.
        return fBaseDirectoryPath.resolve(storageName);
    }


    ////////////////////////////////////////////////////////////////////////////////
    public synchronized String[] getOpenStorageNames() {
        return StrUtil.toStrings(fName_to_StoreMap.keySet());
    }

    public synchronized boolean isOpen(String storageName) {
        return fName_to_StoreMap.containsKey(storageName);
    }


    ////////////////////////////////////////////////////////////////////////////////
    @SuppressWarnings("unchecked")
    public synchronized <K> Retrieval.Storable<K> access(String storageName, Retrieval.Keyable<K> keyer) {
        if (!vIsDone && !fName_to_StoreMap.containsKey(storageName)) {
            // register for GC at first storage
            if (fName_to_StoreMap.isEmpty()) {
                if (fAutoCommitSet.contains(Retrieval.EAutoCommit.WHEN_MAJOR_GC)) {
                    TheGrouch.INSTANCE.getPublisher().addListener(this);
                }
            }

            try {
                MutableStore<K> store = new MutableStore<>(storageName, getStorageDirectoryPath(storageName), fLoadStoreMultiplexor, keyer);
                fName_to_StoreMap.put(storageName, store);
            } catch (IOException ioe) {
                // When the first store fails to open, the registration made above is undone, and
                // the empty store is returned below.
                if (fName_to_StoreMap.isEmpty() && fAutoCommitSet.contains(Retrieval.EAutoCommit.WHEN_MAJOR_GC)) {
                    TheGrouch.INSTANCE.getPublisher().removeListener(this);
                }
                reportException(ioe);
            }
        }
        // The cast is unchecked, so a later access with another key type gets the same store
        // object.
        return (fName_to_StoreMap.containsKey(storageName))
                ? (Retrieval.Storable<K>) fName_to_StoreMap.get(storageName)
                : Retrieval.getEmptyStore();
    }


    ////////////////////////////////////////////////////////////////////////////////
    public synchronized void close(String storageName, Retrieval.EChanges uncommittedChangesFlag) {
        if (isOpen(storageName)) {
            MutableStore<?> store = fName_to_StoreMap.get(storageName);

            assert !store.isClosed();
            try {
                // The store leaves the map even if closing throws.
                store.close(uncommittedChangesFlag == Retrieval.EChanges.KEEP);
            } catch (IOException ioe) {
                reportException(ioe);
            }
            fName_to_StoreMap.remove(storageName);

            // unregister from GC when no storage is left
            if (fName_to_StoreMap.isEmpty()) {
                if (fAutoCommitSet.contains(Retrieval.EAutoCommit.WHEN_MAJOR_GC)) {
                    TheGrouch.INSTANCE.getPublisher().removeListener(this);
                }
            }
        }
    }

    public synchronized void end(Retrieval.EChanges uncommittedChangesFlag) {
        // Marking done and cancelling the multiplexor before closing stops new stores and loads
        // from starting meanwhile.
        vIsDone = true;
        fLoadStoreMultiplexor.cancel();

        // Loops over a name array rather than the map's key set while close removes entries.
        for (String storageName : getOpenStorageNames()) {
            close(storageName, uncommittedChangesFlag);
        }
    }


    ////////////////////////////////////////////////////////////////////////////////
    public synchronized void delete(String storageName) {
        try {
            if (isOpen(storageName)) {
                // Changes are discarded, since the files are about to be deleted.
                close(storageName, Retrieval.EChanges.LOSE);
            }

            Path directoryPath = getStorageDirectoryPath(storageName);
            if (Files.exists(directoryPath)) {
                try (Stream<Path> children = Files.list(directoryPath)) {
                    // Only regular files whose names start with the storage name are deleted, each
                    // failure ignored; then PlatformUtil removes the directory.
                    children.filter(Files::isRegularFile)
                            .filter(path -> path.getFileName().toString().startsWith(storageName))
                            .forEach(path -> {
                                try {
                                    Files.delete(path);
                                } catch (IOException ignore) {
                                }
                            });

                    PlatformUtil.deleteDirectory(directoryPath);
                }
            }
        } catch (IOException ioe) {
            reportException(ioe);
        }
    }


    ////////////////////////////////////////////////////////////////////////////////
    // commits every store holding more than 1 MiB of uncommitted changes
    @Override
    public synchronized void notify(TheGrouch source, Mutator.Mutable mutator, Long memoryLongByTotal) {
        // Each store is tested alone, so one with 1,048,577 bytes pending is committed, while many
        // stores just under the limit are not, whatever their total.
        fName_to_StoreMap.values().stream()
                .filter(store -> store.getSizeOfUncommittedChanges() > 1048576L)
                .forEach(MutableStore::commit);
    }
}
