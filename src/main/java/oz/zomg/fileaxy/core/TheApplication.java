/*
 * Singleton that starts and stops the desktop browser application. Its static instance is built at
 * class load; that sets the exception handler and look-and-feel, loads global persisted settings
 * and registers a JVM shutdown hook. begin opens browsers restored from persisted folders or from
 * command-line files, then wakes a waiting caller. end stops services and then persists state, and
 * the shutdown hook runs the same end. keepHouse frees caches only while no browser holds
 * inventory. Uncaught exceptions go to stderr and, outside shutdown, to the active frame's title.
 */
package oz.zomg.fileaxy.core;

import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.gui.TheBusyCursor;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.io.MsWinDriveUnMount;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.service.TheQuitter;
import oz.zomg.fileaxy._common.service.TheTimerService;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.PlatformUtil;
import oz.zomg.fileaxy._common.util.TimeUtil;
import oz.zomg.fileaxy._common.util.Util;
import oz.zomg.fileaxy.browser.BrowserFactory;
import oz.zomg.fileaxy.browser.Browsers;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.Inventory;
import oz.zomg.fileaxy.browser.PersisterUtil;
import oz.zomg.fileaxy.browser.UiUtil;
import oz.zomg.fileaxy.core.file.HashBic;
import oz.zomg.fileaxy.core.file.RfKnownDuplicate;
import oz.zomg.fileaxy.core.file.TheFileRanger;
import oz.zomg.fileaxy.core.folder.FolderCentral;
import oz.zomg.fileaxy.gui.icon.IconStoresService;
import oz.zomg.fileaxy.gui.icon.RfThumbnailIcon;
import oz.zomg.fileaxy.gui.icon.TheFileconCaches;
import oz.zomg.fileaxy.gui.pixel.TheArgbPixelizer;
import oz.zomg.fileaxy.task.TheWorker;

public class TheApplication implements Design.Service, Design.Singleton {

    public static final TheApplication INSTANCE;

    /**
     * Epoch millis after which the rate-limited handler may report again; it starts at 0, so the
     * first failure is always reported.
     */
    private static final AtomicLong _STORE_FAILED_NEXT_EPOCH_ATOM = new AtomicLong();


    static {
        // The constructor's helpers assert they run on the event dispatch thread, so with
        // assertions enabled this class must first be touched on that thread.
        INSTANCE = new TheApplication();
    }


    private static final boolean _IS_MAC_PLAF_SLOW = true;

    private static final boolean _IS_UI_BALK_DETECTION = true;

    private static final boolean _IS_NOTIFY_APPLICATION_BEGUN = true;

    private static final boolean _BENCHMARK = false;

    private static final boolean _DEBUG = false;

    /**
     * Machines with this many processors or fewer get the Metal look-and-feel in _conformPlaf.
     */
    private static final int _SAD_CORES = 1;


    /**
     * Kept so isInShutdown can tell when code is running on the hook thread itself.
     */
    private final Thread fShutdownHookThread;

    //

    private final GlobalPersister fGlobalPersister;

    private final GlobalNotification fGlobalNotification;

    //

    private final IconStoresService fIconStoresService;


    /**
     * Order matters here: the notification object exists before the persister that takes it, and
     * the exception handler is set before look-and-feel and window work. The hook is registered
     * last, so end() finds every field assigned.
     */
    private TheApplication() {
        super();

        fShutdownHookThread =
                new Thread(this::run, TheApplication.class.getSimpleName() + "-shutdown");

        fGlobalNotification = new GlobalNotification();

        // Icon store failures go through the rate-limited handler, so a burst of them prints one
        // report per 10 seconds at most.
        fIconStoresService = new IconStoresService(this::uncaughtExceptionRateLimited);

        // An existing default handler is kept; ours is set only when none is present.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            _setDefaultUncaughtExceptionHandler(this::uncaughtException);
        }

        _conformPlaf();

        // Makes ImageIO keep stream data in memory instead of temporary files on disk.
        ImageIO.setUseCache(false);

        _ubuntuX11Kludge();

        fGlobalPersister = new GlobalPersister(fGlobalNotification);
        fGlobalPersister.load();

        Runtime.getRuntime().addShutdownHook(fShutdownHookThread);
    }// ctor


    /**
     * Returns true if able to set, false otherwise.
     */
    private static boolean _setDefaultUncaughtExceptionHandler(Thread.UncaughtExceptionHandler usurper) {
        // A security manager may refuse the change; that is turned into false instead of an
        // exception.
        try {
            Thread.setDefaultUncaughtExceptionHandler(usurper);

            return true;
        } catch (SecurityException e) {
            return false;
        }
    }


    /**
     * On Linux only, shows a 32x8 window with no owner and disposes it at once, before any browser
     * window opens.
     */
    private static void _ubuntuX11Kludge() {
        if (PlatformUtil.IS_JVM_ON_LINUX) {
            assert SwingUtilities.isEventDispatchThread();

            Window xKludge = new Window(null);
            xKludge.setSize(32, 8);
            xKludge.setVisible(true);

            xKludge.dispose();
        }
    }

    private static void _conformPlaf() {
        assert SwingUtilities.isEventDispatchThread();

        // Popup menus are heavyweight.
        JPopupMenu.setDefaultLightWeightPopupEnabled(false);

        // With _SAD_CORES at 1, only a single-processor machine gets Metal; every other machine
        // reaches a Nimbus branch.
        if (_SAD_CORES >= Runtime.getRuntime().availableProcessors()) {
            // Single-core machines use Metal.
            GuiUtil.EPlatformLookAndFeel.METAL.apply();

        } else if (_IS_MAC_PLAF_SLOW && PlatformUtil.IS_JVM_ON_MAC) {
            GuiUtil.EPlatformLookAndFeel.NIMBUS.apply();

        } else {
            GuiUtil.EPlatformLookAndFeel.NIMBUS.apply();
        }

    }// ()


    /**
     * True while the hook thread runs end(), even before that call reaches TheQuitter.quit();
     * uncaughtException uses this to skip UI work during shutdown.
     */
    public final boolean isInShutdown() {
        return TheQuitter.hasQuit() || Thread.currentThread().equals(fShutdownHookThread);
    }

    public GlobalNotification getGlobalNotification() {
        return fGlobalNotification;
    }

    public GlobalPersister getGlobalPersister() {
        return fGlobalPersister;
    }

    public IconStoresService getIconStoresService() {
        return fIconStoresService;
    }


    /**
     * allMatch is also true when there are no browsers at all, so with zero browsers every store,
     * cache and registry is reset.
     */
    public synchronized void keepHouse() {
        if (Browsers.stream().map(FilesBrowser::getInventory).allMatch(Inventory::isEmpty)) {

            fIconStoresService.closeAll();

            TheFileconCaches.INSTANCE.flushCaches();

            RfThumbnailIcon.reset();
            RfKnownDuplicate.reset();
            TheFileRanger.INSTANCE.reset();
            FolderCentral.INSTANCE.reset();
        }
    }// ()


    /**
     * With no arguments, reopens one browser per persisted folder whose name parses as a UUID. If
     * none opened, it creates a default browser. With arguments, it opens one browser for those
     * naming existing files. The finally block wakes anyone waiting on pLock even if startup
     * throws.
     */
    public void begin(final String[] pArgs, final Object pLock, final Object[] pVars) {
        try {
            final long xEpoch_start = _BENCHMARK ? System.currentTimeMillis() : 0;

            if (pArgs.length == 0) {
                List<FilesBrowser> xBrowserList = new ArrayList<>();

                final File[] xPersistedUuidDirs = PersisterUtil.getAllPersistedBrowserDirs();

                if (Util.isOneOrMore(xPersistedUuidDirs)) {
                    UUID xUuid;

                    for (File eDir : xPersistedUuidDirs) {
                        try {
                            xUuid = UUID.fromString(eDir.getName());

                            // Every browser receives the total count of persisted folders,
                            // including ones that fail to open.
                            FilesBrowser xFb = BrowserFactory.create(xUuid, xPersistedUuidDirs.length);
                            xBrowserList.add(xFb);
                        } catch (IllegalArgumentException e) {
                            // A folder name that is not a UUID makes UUID.fromString throw
                            // IllegalArgumentException. That and any creation failure are printed
                            // and the folder is skipped, so one bad entry does not stop the rest.
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    UiUtil.display(xBrowserList);
                }

                // Also covers having no persisted folders at all, since the list then stays empty.
                if (xBrowserList.isEmpty()) {
                    BrowserFactory.create();
                }// xBrowserList.size()

            } else {
                // For example, arguments " a.txt ", "" and "gone" yield just a.txt if it exists;
                // if nothing survives the filters, an empty array is still passed.
                BrowserFactory.create(
                        Stream.of(pArgs).map(String::trim).filter(Fn.NOT_EMPTY_STRING).map(File::new)
                                .filter(File::exists).toArray(FileUtil.ARRAY_FACTORY));
            }

            if (_IS_UI_BALK_DETECTION) {
                // Creating the timer inside assert means it exists only when assertions are
                // enabled.
                assert GuiUtil.createGuiUnavailableTimer();
            }

            TheBusyCursor.INSTANCE.begin();

        } finally {
            // signal caller
            if (pLock != null) {
                // notifyAll needs the monitor of pLock, hence the synchronized block.
                synchronized (pLock) {
                    pLock.notifyAll();
                }
            }

        }


    }// ()


    /**
     * Skipped once TheQuitter reports having quit. Timers, drive unmount and path watching stop
     * first and worker tasks are cancelled, then caches, folders, browsers and global settings are
     * written, global settings last. Synchronized, so a direct call and the shutdown hook cannot
     * interleave.
     */
    public synchronized void end() {
        long xContextTime = 0L;

        if (! TheQuitter.hasQuit()) {
            TheQuitter.quit();

            TheTimerService.INSTANCE.end();

            MsWinDriveUnMount.INSTANCE.end();

            FolderCentral.INSTANCE.getPathWatcherService().end();

            // Watch out for leaks
            Browsers.unleak();

            TheWorker.INSTANCE.cancelAll();

            TheFileconCaches.INSTANCE.writeCacheToMedia();

            getIconStoresService().end();

            // Thumbnail state is reset only when HashBic reports it is usable.
            if (HashBic.IS_USABLE) {
                RfThumbnailIcon.reset();
            }

            RfKnownDuplicate.reset();

            TheArgbPixelizer.INSTANCE.stop();

            FolderCentral.INSTANCE.store();

            System.gc();

            PersisterUtil.persistAll(false);

            getGlobalPersister().store();
        }

    }// ()


    /**
     * The hook is registered inside the constructor, before INSTANCE is assigned, so a shutdown in
     * that window finds null and skips end().
     */
    private void run() {
        // Shutdown hook.
        if (TheApplication.INSTANCE != null) {
            end();
        }

    }


    /**
     * For example, a failure at 1000 ms is reported and moves the next allowed time to 11000.
     * Failures up to 11000 are dropped, and one at 11001 is reported.
     */
    private void uncaughtExceptionRateLimited(Thread pThread, Throwable pEx) {
        long xNow = System.currentTimeMillis();

        if (xNow > _STORE_FAILED_NEXT_EPOCH_ATOM.get()) {
            uncaughtException(pThread, pEx);

            _STORE_FAILED_NEXT_EPOCH_ATOM.set(xNow + 10_000L);
        }
    }


    /**
     * Always prints the thread class, name, time and stack trace to stderr. Outside shutdown, it
     * also builds a one-line message, prints it, puts it in the active frame's title and beeps.
     */
    private void uncaughtException(Thread pThread, Throwable pThrowable) {

        final long xEpoch = System.currentTimeMillis();

        PrintStream xErr = System.err;

        xErr.print(">>>  ");
        xErr.print(pThread.getClass().getName());
        xErr.print(" = ");
        xErr.print(pThread.getName());
        xErr.print(" died @ ");
        xErr.print(TimeUtil.humanizeDateTime(xEpoch));
        xErr.print("  >>>  ");

        pThrowable.printStackTrace();

        if (! isInShutdown()) {

            try {
                String xUi;

                // On OutOfMemoryError, browser views are reinitialized, then garbage collection is
                // requested and worker tasks are cancelled to free memory.
                if (pThrowable instanceof OutOfMemoryError) {
                    xUi =
                            "OUT OF MEMORY!  Relaunch with 'java -Xms1024m -jar Fileaxy.jar' (or more)";

                    System.out.println(xUi);

                    Browsers.reinitializeViews(_DEBUG);

                    System.gc();
                    TheWorker.INSTANCE.cancelAll();

                } else {
                    // An empty stack trace makes this index throw, which the catch below prints.
                    StackTraceElement xStes = pThrowable.getStackTrace()[0];

                    xUi = Concat.toStr(">_<  ", TimeUtil.humanizeTime(xEpoch), "  ", pThrowable.toString(),
                            " @ ", xStes.toString());
                }

                xErr.println(xUi);

                Window fw = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();

                // Only a Frame has a title; with a dialog or no active window, the title and
                // GuiUtil beep are skipped but the toolkit beep still sounds.
                if (fw instanceof Frame) {
                    ((Frame) fw).setTitle(xUi);
                    GuiUtil.beep();
                }

                Toolkit.getDefaultToolkit().beep();
            } catch (Throwable t) { // defensive
                t.printStackTrace();
            }
        }

    }// uncaughtException

}// EOC
