/*
 * Detects a stalled Swing event dispatch thread by pairing two timers that share one deadline. A
 * Swing timer on the event dispatch thread ticks every 500 ms and moves vNextBusyMillisec to now
 * plus 1000 ms. A daemon java.util.Timer thread runs this task every 1000 ms; once the clock has
 * passed that deadline, it swaps each showing window's cursor for the wait cursor and remembers
 * the old one. The next keep-alive tick can only run after the stall ends, and it puts the
 * remembered cursors back. Call begin to start both timers and end to stop them; both tick
 * handlers synchronize on the instance, which owns the shared window map.
 */
package oz.zomg.fileaxy._common.gui;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.util.StrUtil;

/**
 * Sets a busy cursor on all showing windows when the event dispatch thread stalls,
 * and restores the previous cursors once the event dispatch thread responds again.
 */
public class TheBusyCursor extends TimerTask implements Design.Service,Design.Singleton {

    // Swing seems to trigger benign chatter
    private final static Set<String> _IGNORE_CONTAINER_METHOD_SET = new HashSet<>(Arrays.asList(
            "add",
            "remove",
            "layout"));

    private final static Set<String> _IGNORE_OGLRENDERQUEUE_METHOD_SET = new HashSet<>(Arrays.asList(
            "flushAndInvokeNow",
            "flushNow"));

    /**
     * Stall threshold, which also serves as the checking task's period: the busy cursor appears
     * only once the keep-alive deadline is more than this far behind the last tick.
     */
    private final static int _STALL_DETECT_MILLISEC = 1000;

    private final static Cursor _BUSY_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);

    /** Singleton. */
    public final static TheBusyCursor INSTANCE = new TheBusyCursor();

    // Change for trouble-shooting
    private final static boolean _IS_SAMPLE_EDT_WHEN_BALK = false;
    private final static boolean _IS_SWITCH_ON_STRING_SYNTAX = true;

    /**
     * Holds the original cursor of each window that was switched to busy; weak keys let a disposed
     * window be collected while its entry waits. Guarded by the instance lock.
     */
    private final Map<Window,Cursor> fWeakWindow_to_CursorMap = new WeakHashMap<>();


    /**
     * The timer thread is a daemon, so on its own it does not keep the JVM running.
     */
    private final Timer fTimer = new Timer(TheBusyCursor.class.getSimpleName(), true);
    // keep-alive timer on the event dispatch thread
    private final javax.swing.Timer fKeepAliveTimer = new javax.swing.Timer(500, this::swingKeepAlive);

    /**
     * Epoch-millisecond deadline written from both threads; volatile so the checker sees the
     * latest keep-alive. It starts at 0, which any current time exceeds.
     */
    private volatile long vNextBusyMillisec = 0L;


    private TheBusyCursor() {}

    public boolean isRunning() {
        return fKeepAliveTimer.isRunning();
    }

    public synchronized void begin() {
        // The deadline is set first because with the initial 0 the first check would report a
        // stall before any keep-alive tick had run.
        reset();

        // Coalescing collapses keep-alive events that pile up while the thread is blocked into
        // one, so a stall ends with a single restore.
        fKeepAliveTimer.setCoalesce(true);
        fKeepAliveTimer.setRepeats(true);
        fKeepAliveTimer.start();
        fTimer.schedule(this, _STALL_DETECT_MILLISEC, _STALL_DETECT_MILLISEC);
    }

    private void reset() {
        vNextBusyMillisec = System.currentTimeMillis() + _STALL_DETECT_MILLISEC;
    }

    public synchronized void end() {
        fWeakWindow_to_CursorMap.clear();
        cancel();
        fTimer.cancel(); // forever discard

        if (fKeepAliveTimer.isRunning()) {
            GuiUtil.removeListeners(fKeepAliveTimer);
            fKeepAliveTimer.stop();
        }
    }

    private volatile Thread vEventDispatchThread = null;

    private synchronized void swingKeepAlive(ActionEvent e) {
        assert SwingUtilities.isEventDispatchThread();

        if (!fWeakWindow_to_CursorMap.isEmpty()) {
            for (Map.Entry<Window,Cursor> entry : fWeakWindow_to_CursorMap.entrySet()) {
                Window key = entry.getKey();
                // Only windows still showing the wait cursor are restored; if something else set a
                // cursor during the stall, that choice is kept.
                if (_BUSY_CURSOR.equals(key.getCursor())) {
                    key.setCursor(entry.getValue());
                }
            }
            // Clearing after restoring means a later stall re-captures whatever cursors are
            // current at that time.
            fWeakWindow_to_CursorMap.clear();
        }

        vEventDispatchThread = Thread.currentThread();
        // Reaching this tick proves the event dispatch thread is responsive, so the deadline moves
        // 1000 ms ahead.
        reset();
    }

    @Override
    public synchronized void run() {
        long now = System.currentTimeMillis();
        // Example: a keep-alive at t=0 sets the deadline to 1000; if the thread then blocks, a
        // check at t=1000 does not fire, but the one near t=2000 sees now > 1000 and sets busy
        // cursors.
        if (now > vNextBusyMillisec) {
            for (Window window : Window.getWindows()) {
                if (window.isShowing()) {
                    Cursor cursor = window.getCursor();
                    // Skipping windows that are already busy stops a repeat firing during one long
                    // stall from saving the wait cursor as a window's original; windows with a
                    // null cursor are left alone.
                    if (cursor != null && !_BUSY_CURSOR.equals(cursor)) {
                        fWeakWindow_to_CursorMap.put(window, cursor);
                        window.setCursor(_BUSY_CURSOR);
                    }
                }
            }
            // Pushing the deadline forward makes this loop run at most once per threshold while
            // the stall lasts, and each run picks up windows shown since the last one.
            reset();
        }
    }

    // Prints the event dispatch thread's stack unless it sits in a known benign spot
    private boolean dumpSwingStackTrace() {
        Thread myThrd = vEventDispatchThread;
        if (myThrd != null) {
            StackTraceElement[] stack = myThrd.getStackTrace();
            if (stack.length != 0) {
                for (StackTraceElement ste : stack) {
                    String clazz = ste.getClassName(),
                           method = ste.getMethodName();

                    switch (clazz) {
                        case "java.awt.Component":
                            if ("<init>".equals(method)) {
                                return true;
                            }
                            break;
                        case "java.awt.Container":
                            if (_IGNORE_CONTAINER_METHOD_SET.contains(method)) {
                                return true; // just updating the visual layout through Swing
                            }
                            break;
                        case "sun.lwawt.macosx.CCursorManager":
                            if ("nativeGetCursorPosition".equals(method)) {
                                return true;
                            }
                            break;
                        case "sun.java2d.opengl.OGLRenderQueue":
                            if (_IGNORE_OGLRENDERQUEUE_METHOD_SET.contains(method)) {
                                return true;
                            }
                            break;
                        case "oz.zomg.fileaxy._common.gui.TheBusyCursor":
                            return true;
                    }
                }

                String SEP = StrUtil.LINE_SEPARATOR;
                StringBuilder sb = new StringBuilder("Sampling EventDispatchThread=")
                        .append(myThrd.getState()).append(", ").append(new Date()).append(SEP);
                for (StackTraceElement ste : stack) {
                    String line = ste.toString();
                    if (line.startsWith("java.awt.EventQueue.dispatchEventImpl")) {
                        break;
                    }
                    sb.append('\t').append(line).append(SEP);
                }
                sb.append(SEP);
                System.out.println(sb.toString());
            }
        }
        return true;
    }

}
