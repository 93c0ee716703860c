/*
 * Central lookup and update point for regular file entities. The getRf overloads turn a File, Path
 * or path string into a parent path and a name, then ask the folder's cache for the single entity
 * for that file. The set-based getRf does the find-or-create step under the set's lock, using a
 * lightweight _TokenRf as the lookup key. updateRfReferences takes arrays of old entities and
 * their replacements, matched by index, and passes them first to the caches and entity stores,
 * then on the GUI side to the presenter, the select-similar dialogs and every browser's inventory.
 */
package oz.zomg.fileaxy.core.file;

import java.awt.Container;
import java.io.File;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.gui.window.YDialog;
import oz.zomg.fileaxy._common.gui.window.YWindow;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.set.SetRetrievable;
import oz.zomg.fileaxy._common.util.Util;
import oz.zomg.fileaxy.browser.Browsers;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.Inventory;
import oz.zomg.fileaxy.core.TheApplication;
import oz.zomg.fileaxy.core.folder.Folder;
import oz.zomg.fileaxy.core.folder.FolderCentral;
import oz.zomg.fileaxy.gui.icon.TheFileconCaches;
import oz.zomg.fileaxy.gui.panel.dialog.JPanel_SelectSimilar;
import oz.zomg.fileaxy.gui.window.YDialog_Fb_SelectSimilar;
import oz.zomg.fileaxy.presenter.ThePresenter;

/**
 * Central repository of regular file entities.<br>
 * <br>
 * Flyweight.
 * <br>
 */
public class RfCentral implements Design.Flyweight {

    private static final FolderCentral _FOLDER_CENTRAL = FolderCentral.INSTANCE ;






    /**
     * Has only static members, so instances are not allowed.
     */
    private RfCentral() {
    }




    public static Regfi getRf(
            final File file) {
        return getRf(
                file.getParent(),
                file.getName(),
                null) ;
    }



    public static Regfi getRf(
            final Path path) {
        // A relative path is resolved against the working directory first, so the parent is an
        // absolute path name.
        final Path absolutePath = path.isAbsolute()
                ? path
                : path.toAbsolutePath() ;
        return getRf(
                absolutePath.getParent().toString(),
                absolutePath.getFileName().toString(),
                null) ;
    }



    public static Regfi getRf(
            final String pPathSpec) {

        // split
        final int slashPosition = pPathSpec.lastIndexOf(PathNameUtil.SLASH_CHAR) ;
        // A trailing slash is not allowed, since it would leave an empty file name.
        assert slashPosition != pPathSpec.length() - 1 ;
        final String fileName = pPathSpec.substring(slashPosition + 1) ;


        // "/a/b.txt" gives parent "/a" and name "b.txt"; "/b.txt" has its slash at 0, so the
        // parent becomes the root "/".
        final String parentPathName = slashPosition != 0
                ? pPathSpec.substring(0, slashPosition)
                : PathNameUtil.SLASH_STRING ;
        return getRf(
                parentPathName,
                fileName,
                null) ;
    }








    public static Regfi getRf(
            final String pParentPathName,
            final String pFileName) {
        return getRf(pParentPathName, pFileName, null) ;
    }



    /**
     * Each entity is owned by its folder's cache, so the same parent and name give back the same
     * entity.
     */
    public static Regfi getRf(
            final String pParentPathName,
            final String pFileName,
            final String pExtension) {
        return FolderCentral
                .getFolder(pParentPathName)
                .getRf(pFileName, pExtension) ;
    }






    public static Regfi getRf(
            final SetRetrievable<Regfi> pRfSet,
            final Folder pFolder,
            final String pFileName,
            final String pExtension) {

        // When the set is not yet empty, the key is built outside the lock, which shortens the
        // time the lock is held.
        final boolean isFirst = pRfSet.isEmpty() ;
        final String ppn = pFolder.getAbsolutePathName() ;
        final _TokenRf token = !isFirst
                ? new _TokenRf(ppn, pFileName)
                : null ;

        synchronized (pRfSet) {
            // Emptiness is checked again under the lock; a key is then created here if the set
            // filled up after the first check.
            final Regfi ret0 = !pRfSet.isEmpty()
                    ? pRfSet.has(token != null ? token : new _TokenRf(ppn, pFileName))
                    : null ;
            if (ret0 == null) {
                try {
                    // Created and added while the lock is held, so two threads asking for the same
                    // new file get one entity.
                    final Regfi newRf = RfFactory.create(ppn, pFileName, pExtension) ;

                    // add
                    pRfSet.add(newRf) ;

                    return newRf ;
                }
                catch (final NumberFormatException nfe) {
                    // fall back to a lookup without the extension
                    return getRf(ppn, pFileName, null) ;
                }
            }
            return ret0 ;
        }
    }






    public static Stream<Regfi> stream() {
        final Stream<Regfi> ret ;
        synchronized (_FOLDER_CENTRAL) {
            // The entities are collected into a builder while holding the FolderCentral lock, so
            // the returned stream is a fixed copy, safe to consume after the lock is released.
            final Stream.Builder<Regfi> builder = Stream.builder() ;
            _FOLDER_CENTRAL
                .stream()
                .flatMap(Folder::rfStream)
                .forEach(builder::accept) ;
            ret = builder.build() ;
        }
        return ret ;
    }






    public static Stream<Regfi> getAllBrowsersRfStream() {
        // An entity shown in several browsers appears only once.
        return Browsers
            .stream()
            .map(FilesBrowser::getInventory)
            .flatMap(Inventory::stream)
            .distinct()
            ;
    }





    public static void updateRfReferences(
            final Regfi[] pOls,
            final Regfi[] pNews) {
        updateRfReferences(false, pOls, pNews) ;
    }


    /**
     * Used in renaming.
     */
    public static void updateRfReferences(
            final boolean pIsInventoryRefresh,
            final Regfi[] pOls,
            final Regfi[] pNews) {
        // Index i of pOls is replaced by index i of pNews; arrays of different lengths are not
        // supported.
        assert pOls.length == pNews.length ;

        if (pOls.length == 0) {
            return ;
        }

        // Hashes taken now are compared at the end of the GUI step, to assert that neither array
        // changed in the meantime.
        final long olHash = Util.hash64(pOls) ;
        final long newHash = Util.hash64(pNews) ;

        // invalidly stored existence is queried every repaint time so update this first...
        ContentAccess.withdrawExistCheck(pOls) ;

        // known duplicates
        RfKnownDuplicate.update(pOls, pNews) ;

        // tools
        TheApplication
            .INSTANCE
            .getIconStoresService()
            .update(pOls, pNews) ;
        TheFileconCaches
            .INSTANCE
            .update(pOls, pNews) ;

        // renaming
        Regfi.update(pOls, pNews) ;
        // The Regfi and ContentAccess stores are updated before the GUI work below is queued, so
        // the views see the new entities.
        ContentAccess.update(pOls, pNews) ;

        // gui
        GuiUtil.conditionallyInvokeLater(() -> {
            // The GUI step is handed to GuiUtil.conditionallyInvokeLater, so the presenter,
            // dialogs and browsers are updated in that step, not directly by the caller.
            ThePresenter.update(pOls, pNews) ;
            // Only select-similar panels that are direct children of a select-similar dialog's
            // content pane are updated.
            YWindow
                .streamInstances(YDialog_Fb_SelectSimilar.class)
                .map(YDialog::getContentPane)
                .map(Container::getComponents)
                .flatMap(Stream::of)
                .filter(JPanel_SelectSimilar.class::isInstance)
                .map(JPanel_SelectSimilar.class::cast)
                .forEach(it -> it.update(pOls, pNews)) ;

            // up to each browser to hide filtered or removed...
            Browsers
                .stream()
                .map(FilesBrowser::getInventory)
                .forEach(it -> it.update(pIsInventoryRefresh, pOls, pNews)) ;

            // just do a hash test once at the end...
            assert olHash == Util.hash64(pOls) ;
            assert newHash == Util.hash64(pNews) ;

        }) ;
    }





    /**
     * Marks each file for an existence recheck, then asks every browser to refresh those files,
     * using each file as both its own old and new entity.
     */
    @Deprecated
    public static void updateModificationTime(final Regfi... pRfs) {
        if (pRfs.length == 0) {
            return ;
        }
        for (Regfi rf : pRfs) {
            rf.access().forceRefreshInfoCheck_IsExist() ;
        }

        // The inventories are updated later on the Swing event thread; the recheck above happens
        // at once on the calling thread.
        SwingUtilities.invokeLater(() -> {
            final FilesBrowser[] browsers = Browsers.getFilesBrowsers() ;
            for (final FilesBrowser browser : browsers) {
                browser
                    .getInventory()
                    .update(false, pRfs, pRfs);
            }
        });
    }










    //
    // INNER CLASS
    //

    /**
     * Only for temporary query token.
     */
    private static final class _TokenRf extends Regfi {

        /**
         * A key used only for lookups: it is equal to any entity with the same file name and
         * parent path, and hashes like one.
         */
        private final String fParentPathName ;
        private final String fFileName ;
        /**
         * Computed once by RfFactory.hash, so lookups find entities built from the same parent and
         * name.
         */
        private final int fHashcode ;



        private _TokenRf(
                final String pParentPathName,
                final String pFileName) {
            assert pParentPathName != null && pFileName != null ;
            fParentPathName = pParentPathName ;
            fFileName = pFileName ;
            fHashcode = RfFactory.hash(pParentPathName, pFileName) ;
        }



        @Override
        public boolean equals(final Object obj) {
            if (!(obj instanceof Regfi)) {
                return false ;
            }
            final Regfi that = (Regfi) obj ;

            // File names must match exactly, while parent paths are compared with
            // PathNameUtil.isEqual.
            return this.fFileName.equals(that.getFileName())
                && PathNameUtil.isEqual(this.fParentPathName, that.getParentPathName()) ;
        }



        @Override
        public int hashCode() {
            return fHashcode ;
        }



        @Override
        public String getFileName() {
            return fFileName ;
        }



        @Override
        public String getParentPathName() {
            return fParentPathName ;
        }



        @Override
        public Folder getFolder() {
            // A token has no folder, so it must not be stored or used in place of a real entity.
            return null ;
        }

    }




}
