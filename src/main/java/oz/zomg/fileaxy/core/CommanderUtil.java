/*
 * Static entry points that the UI calls to change global display and decoder settings, rename,
 * promote, move, trash, open and view files, and quit. Setting changes do not call GlobalPersister
 * setters directly. They fire GlobalNotification notifiers with the shared GlobalPersister as the
 * source, so every listener sees the same mutation. The file operations first ask for confirmation
 * when a batch passes a size limit, then hand off to Renamer, FileUtil, RfCentral, FolderCentral
 * or the host Desktop. Failures are reported with a beep, a dialog or a false return.
 */
package oz.zomg.fileaxy.core;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.event.Mutator;
import oz.zomg.fileaxy._common.gui.factory.JFileChooserFactory;
import oz.zomg.fileaxy._common.gui.factory.ModalDialogFactory;
import oz.zomg.fileaxy._common.gui.image.ffmpeg.FfmpegUtil;
import oz.zomg.fileaxy._common.gui.image.graphicsmagick.GraphicsMagickUtil;
import oz.zomg.fileaxy._common.gui.image.imagemagick.ImageMagickUtil;
import oz.zomg.fileaxy._common.gui.image.sips.MacSipsUtil;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.gui.window.YDialog;
import oz.zomg.fileaxy._common.io.PathWatcherService;
import oz.zomg.fileaxy._common.io.util.DirectoryUtil;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.set.SetFactory;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.HtmlUtil;
import oz.zomg.fileaxy._common.util.PlatformUtil;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.browser.Browsers;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.UiUtil;
import oz.zomg.fileaxy.core.file.HashBic;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.Renamer;
import oz.zomg.fileaxy.core.file.RfCentral;
import oz.zomg.fileaxy.core.file.RfPredicates;
import oz.zomg.fileaxy.core.file.RfUtil;
import oz.zomg.fileaxy.core.folder.FolderCentral;
import oz.zomg.fileaxy.gui.component.JTabs_FolderChooser;
import oz.zomg.fileaxy.presenter.ThePresenter;
import oz.zomg.fileaxy.task.ABrowserUndoTask;
import oz.zomg.fileaxy.task.TheWorker;
import oz.zomg.fileaxy.task.diff.CancelTask_DirectorySync;

///////////////////////////////////////////////////////////////////////////////////////////////
/**
 * CYA for anything that
 * + updates state of multiple controllable resources, all must be updated
 * + presently exposes an old, clumsy API or other body of yet-to-be-refactored code whose
 * behavior needs to remain constant before refactoring
 * + has multiple external inputs that must hit a common code path to avoid duplication
 */
public class CommanderUtil
        implements Design.Utility
{
    private static final boolean _DEBUG = false;
    /**
     * Batch-size limits: a request larger than the matching count shows a confirmation dialog
     * first, so opening 11 files asks but opening 10 does not.
     */
    private static final int _OPEN_LOTS_OF_FILES_COUNT = 10, _MOVE_LOTS_OF_FILES_COUNT = 50, _COPY_LOTS_OF_FILES_COUNT = 99, _PROMOTE_LOTS_OF_FILES_COUNT = 20;

    /**
     * Both singletons are read once, when the class initialises, so TheApplication.INSTANCE must
     * already be built before any method here is first called.
     */
    private static final GlobalNotification _GLOBAL_NOTIFICATION = TheApplication.INSTANCE.getGlobalNotification();
    private static final GlobalPersister _GLOBAL_PERSISTER = TheApplication.INSTANCE.getGlobalPersister();

    ///////////////////////////////////////////////////////////////////////////////////////////////

    private CommanderUtil() {}

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public static void setFolderChooserTab(JTabs_FolderChooser.EFolderTab eTab)
    {
        // Unlike the other settings here, the folder-chooser tab goes straight into the persister
        // and fires no notification from this class.
        _GLOBAL_PERSISTER.setFolderChooserTab(eTab);
    }

    /**
     * The width is masked with 0x7f0 before it is broadcast, which clears the low four bits and
     * everything above bit 10; for example 200 (0xC8) becomes 192 (0xC0) and 3000 becomes 2992 &
     * 0x7f0 = 944, so the sent value is always a multiple of 16 between 0 and 2032.
     */
    public static void setMenuPreviewHxW(int px)
    {
        final Mutator.Notifier<GlobalPersister, GlobalNotification.EMutation, Integer> notifier = _GLOBAL_NOTIFICATION.getNotifier_IntegerMutation();
        notifier.causeNotification(_GLOBAL_PERSISTER, GlobalNotification.EMutation.MENU_PREVU_HxW_PIXELS, px & 0x7f0);
    }

    /**
     * Common path for every Boolean setting: it fires the shared Boolean notifier with the
     * persister as the source and the given mutation as the key.
     */
    private static void _notifyBooleanChange(boolean isEnabled, GlobalNotification.EMutation eMutation)
    {
        final Mutator.Notifier<GlobalPersister, GlobalNotification.EMutation, Boolean> notifier = _GLOBAL_NOTIFICATION.getNotifier_BooleanMutation();
        notifier.causeNotification(_GLOBAL_PERSISTER, eMutation, isEnabled);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public static void showNames(boolean isOn)
    {
        _notifyBooleanChange(isOn, GlobalNotification.EMutation.DISPLAY_IS_NAMED);
    }

    public static void showParents(boolean isOn)
    {
        _notifyBooleanChange(isOn, GlobalNotification.EMutation.DISPLAY_IS_PARENTED);
    }

    public static void showPartition(boolean isOn)
    {
        _notifyBooleanChange(isOn, GlobalNotification.EMutation.DISPLAY_IS_VOLUMED);
    }

    public static void showSizes(boolean isOn)
    {
        _notifyBooleanChange(isOn, GlobalNotification.EMutation.DISPLAY_IS_SIZED);
    }

    public static void showDates(boolean isOn)
    {
        _notifyBooleanChange(isOn, GlobalNotification.EMutation.DISPLAY_IS_DATED);
    }

    public static void showAges(boolean isOn)
    {
        _notifyBooleanChange(isOn, GlobalNotification.EMutation.DISPLAY_IS_AGED);
    }

    public static void showCreates(boolean isOn)
    {
        // On platforms without creation-date support, a request to switch this on still fires, but
        // it fires false.
        _notifyBooleanChange(isOn && Constants.IS_PLATFORM_CREATION_DATE_AWARE, GlobalNotification.EMutation.DISPLAY_IS_CREATED);
    }

    public static void showOwners(boolean isOn)
    {
        _notifyBooleanChange(isOn, GlobalNotification.EMutation.DISPLAY_IS_OWNED);
    }

    public static void showMimes(boolean isOn)
    {
        // Same platform gating as showCreates: without MIME support the broadcast value is forced
        // to false.
        _notifyBooleanChange(isOn && Constants.IS_PLATFORM_MIME_AWARE, GlobalNotification.EMutation.DISPLAY_IS_MIMED);
    }

    public static void showDimensions(boolean isOn)
    {
        _notifyBooleanChange(isOn, GlobalNotification.EMutation.DISPLAY_IS_DIMENSIONED);
    }

    public static void showMeta(boolean isOn)
    {
        _notifyBooleanChange(isOn, GlobalNotification.EMutation.DISPLAY_IS_META);

    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public static void useAwt(boolean isOn)
    {
        // The AWT decoder is passed true for availability, so its setting is always broadcast.
        _notifyAndThunk(isOn, true, GlobalNotification.EMutation.DECODER_AWT_IS_USED);
    }

    public static void useImageMagick(boolean isOn)
    {
        _notifyAndThunk(isOn, ImageMagickUtil.IS_USABLE, GlobalNotification.EMutation.DECODER_IMAGE_MAGICK_IS_USED);
    }

    public static void useGraphicsMagick(boolean isOn)
    {
        _notifyAndThunk(isOn, GraphicsMagickUtil.IS_USABLE, GlobalNotification.EMutation.DECODER_GRAPHICS_MAGICK_IS_USED);
    }

    public static void useSips(boolean isOn)
    {
        _notifyAndThunk(isOn, MacSipsUtil.IS_USABLE, GlobalNotification.EMutation.DECODER_SIPS_IS_USED);
    }

    public static void useFfmpeg(boolean isOn)
    {
        _notifyAndThunk(isOn, FfmpegUtil.IS_USABLE, GlobalNotification.EMutation.DECODER_FFMPEG_IS_USED);
    }

    public static void useHash(boolean isOn)
    {
        // The hash setting is gated on availability like the decoders, but it does not call
        // Browsers.thunk afterwards.
        if (HashBic.IS_USABLE)
        {
            _notifyBooleanChange(isOn, GlobalNotification.EMutation.DECODER_HASH_IS_USED);
        }
    }

    private static void _notifyAndThunk(boolean isOn, boolean hasDecoder, GlobalNotification.EMutation eMutation)
    {
        // When the decoder is not usable, neither the notification nor Browsers.thunk happens, so
        // the request is silently ignored.
        if (hasDecoder)
        {
            _notifyBooleanChange(isOn, eMutation);
            Browsers.thunk();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public static void tidyAll()
    {
        // Clears the presenter first, then disposes every YDialog, then tidies the remaining UI
        // state.
        ThePresenter.clearAll();
        YDialog.disposeAll();
        UiUtil.tidyAll();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public static void renameFile(String nuName, Regfi mrf)
    {
        // An empty name, or one equal to the current file name, does nothing at all. Only a real
        // change builds a Renamer, and a failed rename just beeps.
        if (!nuName.isEmpty() && !nuName.equals(mrf.getFileName()))
        {
            final Renamer renamer = new Renamer(mrf, nuName);
            if (!renamer.doIt())
            {
                GuiUtil.beep();
            }
        }
    }

    /**
     * Wraps the single file in a one-element array so that it follows the same confirmation and
     * rename path as a batch.
     */
    public static void promoteUi(Component componentOrNull, boolean forPromotion, Regfi mrf)
    {
        promoteUi(componentOrNull, forPromotion, new Regfi[]{ mrf });
    }

    /**
     * Promotes or demotes every given file through one Renamer. Batches over the promotion limit
     * (more than 20) ask first, and any answer other than YES_OK cancels the whole batch.
     */
    public static void promoteUi(Component compOrNull, boolean forPromotion, Regfi[] mrfArr)
    {
        if (mrfArr.length > _PROMOTE_LOTS_OF_FILES_COUNT)
        {
            final String sVerb = forPromotion ? "Promote" : "Demote";
            final String sClause = forPromotion ? "Promotion" : "Demotion";
            final ModalDialogFactory.EUserResponse eResponse = ModalDialogFactory.showConfirmationWarning(compOrNull,
                    Concat.toStr("Confirm ", sClause, "..."),
                    Concat.toStr("<HTML>", sVerb, " <B>", StrUtil.formatCountOf(mrfArr), "</B> files?"));
            if (eResponse != ModalDialogFactory.EUserResponse.YES_OK)
            {
                return;
            }
        }

        final Renamer renamer = new Renamer(forPromotion, mrfArr);
        if (!renamer.doIt())
        {
            GuiUtil.beep();
        }
    }

    public static void chooseTrashUi(Component compOrNull)
    {
        // The chooser opens at the current trash folder and allows only one folder, with hidden
        // paths shown and critical system folders filtered out.
        final File trashDir = _GLOBAL_PERSISTER.getTrashDirectory();
        final JFileChooserFactory.FilesChosen chosenDirOrNull =
                JFileChooserFactory.show(compOrNull,
                        "Choose a 'Trash' Folder", "Here", null,
                        JFileChooserFactory.EHiddenPaths.ENABLE,
                        trashDir,
                        JFileChooserFactory.ESelectionChoice.SINGLE_FOLDER,
                        PlatformUtil.NON_CRITICAL_DIRS_FILE_FILTER);

        // The new path is applied only when the user accepted and the chooser reports a
        // folders-only result. Browsers.thunk runs after setGlobalTrashPath even if that method
        // declined the folder.
        if (chosenDirOrNull.fIsAccepted && chosenDirOrNull.fIsDirsOnly)
        {
            setGlobalTrashPath(chosenDirOrNull.fSelectedFileOrDir);
            Browsers.thunk();
        }
    }

    /**
     * Rejects the folder silently unless it is writable and is neither an OS-crucial nor a
     * volume-crucial directory. An accepted folder is broadcast as a File-valued TRASH_PATH
     * mutation.
     */
    private static void setGlobalTrashPath(File fileOrDirNonNull)
    {
        //notify listeners without hitting GlobalPersister api. confirm criticals here.
        if (Files.isWritable(fileOrDirNonNull.toPath()) &&
             !PlatformUtil.isOsCrucial(fileOrDirNonNull.getAbsolutePath()) &&
             !PlatformUtil.isVolumeCrucialDir(fileOrDirNonNull.toPath()))
        {
            _GLOBAL_NOTIFICATION.getNotifier_DirOrFileMutation()
                    .causeNotification(_GLOBAL_PERSISTER, GlobalNotification.EMutation.TRASH_PATH, fileOrDirNonNull);
        }
    }

    /**
     * Returns the stored trash path only if something exists there. Otherwise it shows an error
     * dialog pointing the user to the options tab and returns null, so callers must check for
     * null.
     */
    public static String getTrashPathNameUi(Component compOrNull)
    {
        final String ret = _GLOBAL_PERSISTER.getTrashPathName();
        if (new File(ret).exists())
        {
            return ret;
        }

        ModalDialogFactory.showError(compOrNull, "Move To Trash",
        "<HTML><FONT size=+0>The Trash folder was not located."+
        "<BR>Use '<U>About/Options</U>' tab to find or create one.");
        return null;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public static void moveFileToTrash(Component compOrNull, Regfi mrf)
    {
        // A null result means the error dialog has already been shown, so nothing is moved.
        final String trash = getTrashPathNameUi(compOrNull);
        if (trash != null)
        {
            // The Regfi references are updated only when the move returned a destination file. The
            // old entry is then mapped to the entry for the same name inside the trash folder.
            final File dstFile = FileUtil.moveFileToDirectory(false, mrf.createFileSpec(), new File(trash));
            if (dstFile != null)
            {
                RfCentral.updateRfReferences(true, new Regfi[]{mrf}, new Regfi[]{RfCentral.getRf(trash, dstFile.getName())});
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public static boolean confirmMoveAcrossFileStoreUi(Component compOrNull, Map<String, Regfi[]> mapDstDirArr)
    {
        // Moves whose destination is the trash folder are excluded from the count, so trashing
        // never triggers this warning.
        final String trashPathName = _GLOBAL_PERSISTER.getTrashPathName();

        int crossPartitionFileCount = 0;
        for (Map.Entry<String, Regfi[]> pathEntry : mapDstDirArr.entrySet())
        {
            final String dstPathName = pathEntry.getKey();
            if (!PathNameUtil.isEqual(dstPathName, trashPathName))
            {
                final Regfi[] mrfArr = pathEntry.getValue();
                // The predicate is negated to select files that are not on the destination's file
                // store. For example, two destinations with 3 and 2 such files give a total of 5.
                final Predicate<Regfi> isCrossPartition = new RfPredicates.SameFileStorePredicator(new File(dstPathName), Stream.of(mrfArr)).negate();
                final int count = (int) Stream.of(mrfArr).filter(isCrossPartition).count();
                crossPartitionFileCount += count;
            }
        }
        // With no cross-store files, no dialog is shown and the move may proceed.
        if (crossPartitionFileCount != 0)
        {
            final String msg = Concat.toStr("<HTML>Insteady of copying, <B>move ",
                    StrUtil.formatWhole(crossPartitionFileCount),
                    "</B> files from one ", Constants.PARTITION, " into another?");

            final ModalDialogFactory.EUserResponse response =
                    ModalDialogFactory.showConfirmationWarning(compOrNull,
                            Concat.toStr("Confirm cross ", Constants.PARTITION, " move..."), msg);
            return response == ModalDialogFactory.EUserResponse.YES_OK;
        }

        return true; //ok to proceed
    }

    /**
     * Asks only above the move limit (more than 50 files). The destination text is HTML-escaped
     * before its newlines become <BR>, so the inserted <BR> tags are not escaped themselves.
     */
    public static boolean confirmMoveFilesUi(Component compOrNull, String dstShortPath, int fileCount)
    {
        if (fileCount > _MOVE_LOTS_OF_FILES_COUNT)
        {
            final String msg = Concat.toStr("<HTML>Move <B>",
                    StrUtil.formatWhole(fileCount),
                    "</B> files to<BR><SMALL>",
                    HtmlUtil.sanitizeToHtml(dstShortPath).replace("\n", "<BR>"),
                    "</SMALL> ?");

            final ModalDialogFactory.EUserResponse eResponse =
                    ModalDialogFactory.showConfirmationQuestion(compOrNull, "Confirm Move...", msg);
            return eResponse == ModalDialogFactory.EUserResponse.YES_OK;
        }
        return true; //ok to proceed
    }

    /**
     * Same as confirmMoveFilesUi but with the higher copy limit: 100 or more files ask, 99 do not.
     */
    public static boolean confirmCopyFilesUi(Component compOrNull, String dstShortPath, int fileCount)
    {
        if (fileCount > _COPY_LOTS_OF_FILES_COUNT)
        {
            final String msg = "<HTML>Copy <B>" + StrUtil.formatWhole(fileCount) + "</B> files to<BR><SMALL>" +
                    HtmlUtil.sanitizeToHtml(dstShortPath).replace("\n", "<BR>") + "</SMALL> ?";

            final ModalDialogFactory.EUserResponse eResponse =
                    ModalDialogFactory.showConfirmationQuestion(compOrNull, "Confirm Copy...", msg);
            return eResponse == ModalDialogFactory.EUserResponse.YES_OK;
        }
        return true; //ok to proceed
    }

    public static boolean confirmPartialAlphanumericUi(Component compOrNull, FileUtil.EPathOperation eOperation, Regfi[] mrfArr)
    {
        // Gathers the alphanumeric series files on disk that relate to the selection, then removes
        // the selected ones, so only the series members left out of the operation are counted.
        final Set<Regfi> owfSet = SetFactory.createHashing(RfUtil.getOnDiskAlphaNumericRfs(mrfArr));
        owfSet.removeAll(Arrays.asList(mrfArr));
        final int count = owfSet.size();
        if (count != 0)
        {
            final String timePunctuation = " currently on drive media.<BR>";
            // The operation's enum name, such as MOVE or COPY, becomes the verb at the start of
            // the question.
            final String tail = eOperation.name() + " the selected files without ";

            final String sMsg;
            // Picks plural or singular wording. For example, a count of 2 gives "Not present are 2
            // related ... without them?", while a count of 1 uses "is a ... file ... it?".
            if (count != 1)
            {
                sMsg = Concat.toStr("<HTML>Not present are <B>", StrUtil.formatWhole(count), "</B> related, alphanumeric series files",
                        timePunctuation, tail, "them?");
            }
            else
            {
                sMsg = Concat.toStr("<HTML>Not present is a related, alphanumeric series file", timePunctuation, tail, "it?");
            }

            final ModalDialogFactory.EUserResponse eResponse =
                    ModalDialogFactory.showConfirmationQuestion(compOrNull, "Confirm partial...", sMsg);
            return eResponse == ModalDialogFactory.EUserResponse.YES_OK;
        }
        return true; //ok to proceed
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public static boolean renameDirectoryUi(Component compOrNull, String oldDirName)
    {
        final File oldDir = new File(oldDirName);

        final Path oldDirPath = oldDir.toPath();
        // Refuses a root (no parent) or a nameless path, OS- or volume-crucial folders, anything
        // that is not a directory, and any directory that is not writable; each of these ends in
        // the beep below.
        if ((oldDir.getParentFile() != null) && (!oldDir.getName().isEmpty()) &&
             !PlatformUtil.isOsCrucial(oldDirName) &&
              !PlatformUtil.isVolumeCrucialDir(oldDirPath) &&
              oldDir.isDirectory() && Files.isWritable(oldDirPath))
        {
            final String message = "Rename " + oldDir.getName();
            final String nuPathName = ModalDialogFactory.showFillInTheBlankQuestion(compOrNull,
                    message, Constants.ICON_FOLDER, null, oldDir.getName());
            // A cancelled or empty answer returns false without a beep.
            if ((nuPathName == null) || nuPathName.isEmpty())
            {
                return false;
            }

            // A visible folder may not be renamed to a name starting with '.', since that would
            // hide it. An already hidden folder may take any name.
            if (FileUtil.isHidden(oldDir) || (nuPathName.charAt(0) != '.'))
            {
                final String safeNuPathName = PathNameUtil.sanitize(nuPathName);

                final PathWatcherService pathWatcherService = FolderCentral.INSTANCE.getPathWatcherService();
                // Whether the watcher would unregister the old path is read before the rename,
                // because afterwards the old path no longer exists.
                final boolean wasSubjectToUnregister = pathWatcherService.isUnregister(oldDirPath);

                final File nuDir = new File(oldDir.getParentFile(), safeNuPathName);
                final boolean didRenameDir = DirectoryUtil.renameDirectory(oldDirPath, nuDir.toPath());
                if (didRenameDir)
                {
                    // FolderCentral is told about the rename directly, and the watcher is pointed
                    // at the new path only if the old one was being tracked that way.
                    FolderCentral.INSTANCE.renamedDirectory(oldDir, nuDir);

                    //we have manually punched the dir change through, so readd it to the watcher...
                    if (wasSubjectToUnregister)
                    {
                        pathWatcherService.register(nuDir.toPath());
                    }
                    return true; //ok
                }
            }
        }

        GuiUtil.beep();
        return false;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public static void reveal(File fileOrDir)
    {
        // Directories are opened as they are, and files open their parent folder. A file with no
        // parent passes null, which openInHostOs ignores.
        openInHostOs(DirectoryUtil.isDirectory(fileOrDir) ? fileOrDir : fileOrDir.getParentFile());
    }

    public static void openInHostOsUi(Regfi... mrfArr)
    {
        // Sorts the caller's array in place, so the files open in Regfi order.
        Arrays.sort(mrfArr);

        if ((mrfArr.length > _OPEN_LOTS_OF_FILES_COUNT) && (ModalDialogFactory.showConfirmationQuestion(ModalDialogFactory.APPLICATION_MODAL,
                "Confirm Open...", Concat.toStr("<HTML>Open <B>", StrUtil.formatCountOf(mrfArr), "</B> files?")) != ModalDialogFactory.EUserResponse.YES_OK))
        {
            return;
        }

        for (Regfi mrf : mrfArr)
        {
            // Program files are skipped unless they are also viewable, so a batch open does not
            // launch executables.
            if (mrf.isViewable() || !PlatformUtil.isProgram(mrf.createPath()))
            {
                openInHostOs(mrf.createFileSpec());
            }
        }
    }

    public static void openInHostOs(File fileOrDir)
    {
        // A null or missing path, or a platform without Desktop support, is ignored silently. An
        // IOException from the open is only printed.
        if ((fileOrDir != null) && fileOrDir.exists())
        {
            if (Desktop.isDesktopSupported())
            {
                try
                {
                    final Desktop desktop = Desktop.getDesktop();
                    desktop.open(fileOrDir);
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public static void viewContent(FilesBrowser bwsrView, Regfi[] mrfArr)
    {
        // Drops every non-viewable file before the presenter sees the array, so the presenter may
        // receive an empty array.
        mrfArr = (Regfi[]) Stream.of(mrfArr)
                .sequential()
                .filter(RfPredicates.RF_VIEWABLE_PREDICATE)
                .toArray(Regfi.ARRAY_FACTORY);

        ThePresenter.viewContent(bwsrView, mrfArr);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public static void quitApplication()
    {
        assert SwingUtilities.isEventDispatchThread();

        // Running undo or directory-sync tasks count as unfinished work that quitting would
        // abandon.
        final boolean isUndoTaskRunning =
                TheWorker.isCurrentlyRunning(ABrowserUndoTask.class) ||
                TheWorker.isCurrentlyRunning(CancelTask_DirectorySync.class);

        // Quits at once when no such task runs. Otherwise it quits only if the user confirms with
        // YES_OK.
        if (!isUndoTaskRunning ||
            (ModalDialogFactory.showConfirmationWarning(ModalDialogFactory.APPLICATION_MODAL,
                    Concat.toStr(Constants.QUIT, " ", "Fileaxy"), "Undo currently running tasks and "+ Constants.QUIT + "?") == ModalDialogFactory.EUserResponse.YES_OK))
        {
            // Every window is hidden first so that the app disappears at once. The end-and-exit
            // step is queued with invokeLater so that events already pending on the dispatch
            // thread run before the JVM exits.
            final Window[] wndwArr = Window.getWindows();
            for (Window iwTop : wndwArr)
            {
                iwTop.setVisible(false);
            }
            SwingUtilities.invokeLater(() ->
            {
                TheApplication.INSTANCE.end();
                System.exit(0);
            });
        }
    }

    public static boolean browseTo(String url)
    {
        // An empty URL counts as success and opens nothing.
        if (url.isEmpty())
        { return true; }

        if (Desktop.isDesktopSupported())
        {
            try
            {
                final URI uri = URI.create(url);
                // URLs starting with "mailto" go to the default mail client and all others go to
                // the default browser. The method returns false when Desktop is unsupported or the
                // launch throws IOException.
                if (url.startsWith("mailto"))
                {
                    Desktop.getDesktop().mail(uri);
                }
                else
                {
                    Desktop.getDesktop().browse(uri);
                }
                return true;
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                return false;
            }
        }
        return false;
    }

    private static void logPropertyChange(PropertyChangeEvent evt)
    {

        final Class valType = (evt.getNewValue() != null) ? evt.getNewValue().getClass() : void.class;
        System.out.println(KeyboardFocusManager.class + "  property changed ==> " + evt.getPropertyName() + "=" + valType.getSimpleName());
    }

}///////////////////////////////////////////////////////////////////////////////////////////////
