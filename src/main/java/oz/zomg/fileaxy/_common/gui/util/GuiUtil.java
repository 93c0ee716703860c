/*
 * Static Swing helpers, mostly meant for the event dispatch thread. They cover Alt-key visibility
 * toggles, a watchdog that reports stalls of the event thread, window placement and icon setup,
 * popup dismissal, EDT scheduling wrappers, brief visual feedback, modifier-key tests, clipboard
 * copy, client properties keyed by interface, and look-and-feel selection. The feedback helpers
 * change a button's colours or paint a translucent rectangle straight onto a window's glass pane,
 * then undo it through invokeDelayed, the one-shot Swing Timer shared here. beep and beepWarn
 * sound the toolkit bell and send the focused window's root pane through hilite.
 */
package oz.zomg.fileaxy._common.gui.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntFunction;

import javax.swing.AbstractButton;
import javax.swing.FocusManager;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.Border;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.util.PlatformUtil;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy._common.util.TriConsumer;

public class GuiUtil
implements Design.Utility {

    /**
     * When true, hilite schedules a repaint that erases its rectangle; the rectangle is painted
     * outside the normal paint cycle, so without that repaint it stays until something else
     * repaints the area.
     */
    private static final boolean _IS_GLASS_PANE_FLASH = true;

    private static final boolean _IS_SCROLL_THUMB_INVISIBLE = false;

    /**
     * Chooses whether isAltDown(ActionEvent) tests the Alt mask or uses Ctrl in its place.
     */
    private static final boolean _IS_ALT_KEY_AVAILABLE = true;

    /**
     * Hides the source component while Alt is held down.
     */
    public static final KeyAdapter ALT_HIDES_KEY_ADAPTER = new KeyAdapter() {
        // The KeyEvent overload counts the Alt key itself as down, so pressing Alt alone hides the
        // component.
        @Override
        public void keyPressed(final KeyEvent event_) {
            if (isAltDown(event_)) {
                ((Component) event_.getSource()).setVisible(false);
            }
        }

        // The cast selects the InputEvent overload, which checks only the modifier flag; the
        // KeyEvent overload would treat a released VK_ALT key as still down.
        @Override
        public void keyReleased(final KeyEvent event_) {
            if (!isAltDown((InputEvent) event_)) {
                ((Component) event_.getSource()).setVisible(true);
            }
        }
    };

    /**
     * Inverse of ALT_HIDES_KEY_ADAPTER: the source is shown while Alt is held and hidden on
     * release, with the same overload choice on release.
     */
    public static final KeyAdapter ALT_SHOWS_KEY_ADAPTER = new KeyAdapter() {
        @Override
        public void keyPressed(final KeyEvent event_) {
            if (isAltDown(event_)) {
                ((Component) event_.getSource()).setVisible(true);
            }
        }

        @Override
        public void keyReleased(final KeyEvent event_) {
            if (!isAltDown((InputEvent) event_)) {
                ((Component) event_.getSource()).setVisible(false);
            }
        }
    };

    /**
     * How long a hilite rectangle stays on the glass pane before the delayed repaint clears it.
     */
    private static final int _HILITE_DURATION_MILLISEC = 450;

    private static final Color _LT_GRAY_COLOR = new Color(0xEE, 0xEE, 0xEE);

    /**
     * The time by which the watchdog expects its next tick; Long.MAX_VALUE before the first tick
     * means that tick can never report a stall.
     */
    private static final AtomicLong _BALKY_AFTER_MILLISEC_ATOM = new AtomicLong(
        Long.MAX_VALUE);

    private GuiUtil() {
    }

    /**
     * Stops the timer, then detaches every listener so it no longer refers to them; null is
     * ignored.
     */
    public static void removeListeners(final Timer timer_) {
        if (timer_ == null) {
            return;
        }
        if (timer_.isRunning()) {
            timer_.stop();
        }
        for (ActionListener l : timer_.getActionListeners()) {
            timer_.removeActionListener(l);
        }
    }

    /**
     * Starts a watchdog ticking every 1000 ms that tolerates 200 ms of lateness; nothing here ever
     * stops it.
     */
    public static boolean createGuiUnavailableTimer() {
        return createGuiUnavailableTimer(1000, 200);
    }

    /**
     * Each tick stores now plus the interval as the expected next tick. A tick at 10000 expects
     * 11000; if the next one arrives at 11500, then 11500-200 > 11000 and 500 ms is reported.
     * Coalescing merges backed-up ticks, so one long stall gives one report.
     */
    private static boolean createGuiUnavailableTimer(final int clockIntervalMillisec_,
                                                     final int cruxMillisec_) {
        Timer timer = new Timer(clockIntervalMillisec_, event_ -> {
            long nowMillisec = System.currentTimeMillis();
            long balkyAfterMillisec = _BALKY_AFTER_MILLISEC_ATOM.get();
            if ((nowMillisec - cruxMillisec_) > balkyAfterMillisec) {
                String balkyMillisec = StrUtil.formatWhole(nowMillisec - balkyAfterMillisec);
                System.err.println(GuiUtil.class.getSimpleName() +
                    " says we balked Swing for millisec=" + balkyMillisec);
            }
            _BALKY_AFTER_MILLISEC_ATOM.set(nowMillisec + clockIntervalMillisec_);
        });
        timer.setRepeats(true);
        timer.setCoalesce(true);
        timer.start();
        return timer.isRunning();
    }

    /**
     * True only when the component and every ancestor up to the parentless top are visible.
     */
    public static boolean isVisibleRecursively(final Component component_) {
        Container parent = component_.getParent();
        return component_.isVisible() && (parent == null || isVisibleRecursively(parent));
    }

    /**
     * Clears background and opacity on the panel and on each JComponent that
     * ContainerUtil.getChildren returns for it.
     */
    public static void setTransparent(final JPanel panel_) {
       panel_.setBackground(null);
       panel_.setOpaque(false);
       for (JComponent child : ContainerUtil.getChildren(JComponent.class, panel_)) {
           child.setBackground(null);
           child.setOpaque(false);
       }
    }

    /**
     * Ensure component is visible.
     *
     * @param component_ May be in an invalid (not laid out) window.
     */
    public static void scrollTo(final Component component_) {
        // Validating an invalid window first gives the component and its ancestors real locations
        // before the rectangle is built.
        Dimension size = component_.getSize();

        Window window = ContainerUtil.getParentContainer(Window.class, component_);
        if (window != null && !window.isValid()) {
            window.validate();
        }

        // A non-JComponent cannot scroll itself, so its offsets are summed up to the nearest
        // JComponent ancestor and the rectangle is scrolled in that ancestor's coordinates. With
        // no such ancestor, nothing happens.
        if (!(component_ instanceof JComponent)) {
            Point location = new Point();
            Component c = component_;
            do {
                location.translate(c.getX(), c.getY());
                c = c.getParent();
            } while (c != null && !(c instanceof JComponent));
            if (c == null) {
                return;
            }
            Rectangle r = new Rectangle(location, size);
            ((JComponent) c).scrollRectToVisible(r);
            return;
        }
        Rectangle r = new Rectangle(size);
        ((JComponent) component_).scrollRectToVisible(r);
    }

    /**
     * iconFn_ receives the wanted edge in pixels: one 128 px icon on Mac, otherwise 32 and 16 px
     * icons.
     */
    public static void setFrameDecoratorIcons(final Window window_,
                                              final IntFunction<Image> iconFn_) {
        List<Image> iconImageList = new ArrayList<>();
        if (PlatformUtil.IS_JVM_ON_MAC) {
            iconImageList.add(iconFn_.apply(128));
        } else {
            iconImageList.add(iconFn_.apply(32));
            iconImageList.add(iconFn_.apply(16));
        }
        window_.setIconImages(iconImageList);
    }

    /**
     * Pulls the window back inside its screen, shows it and brings it to front; returns whether it
     * had to move.
     */
    public static boolean showWithinScreen(final Window window_) {
        return _placeWithinScreen(window_, true);
    }

    /**
     * Asserted to run on the event dispatch thread. Uses the window's own screen bounds when a
     * graphics configuration exists, else the default screen size.
     */
    private static boolean _placeWithinScreen(final Window window_,
                                              final boolean doShow_) {
        assert SwingUtilities.isEventDispatchThread();
        GraphicsConfiguration graphicsConfig = window_.getGraphicsConfiguration();
        Rectangle screenBounds = graphicsConfig != null
            ? graphicsConfig.getBounds()
            : new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
        Rectangle w = window_.getBounds();
        if (PlatformUtil.IS_JVM_ON_LINUX) {
            // Leave a margin on Linux.
            screenBounds.height -= 24;
            screenBounds.width -= 24;
        }
        // Only overflow past the right or bottom edge moves the window. On a 1920 px wide screen,
        // a 600 px window at x=1500 ends at 2100, so x becomes 1920-600 = 1320. A window wider
        // than the screen is placed at the screen's left edge.
        final int x = w.x + w.width <= screenBounds.x + screenBounds.width
            ? w.x
            : screenBounds.x + screenBounds.width - Math.min(w.width, screenBounds.width);
        final int y = w.y + w.height <= screenBounds.y + screenBounds.height
            ? w.y
            : screenBounds.y + screenBounds.height - Math.min(w.height, screenBounds.height);
        final boolean isLocationMoved = x != w.x || y != w.y;
        // setBounds is used only when the window must also shrink; a mere move uses setLocation.
        if (w.height > screenBounds.height || w.width  > screenBounds.width) {
            window_.setBounds(
                x,
                y,
                Math.min(w.width, screenBounds.width),
                Math.min(w.height, screenBounds.height));
        } else if (isLocationMoved) {
            window_.setLocation(
                x,
                y);
        }
        if (doShow_) {
            window_.setVisible(true);
            window_.toFront();
        }
        return isLocationMoved;
    }

    /**
     * Hide the root popup menu that contains the component.
     */
    public static void hideAllPopupMenus(final Component component_) {
        // Finds the nearest enclosing popup, climbs to the outermost popup of its submenu chain
        // and hides that, which also closes the nested popups.
        JPopupMenu root = _getRootPopupMenu(ContainerUtil.getParentContainer(JPopupMenu.class, component_));
        if (root != null) {
            root.setVisible(false);
        }
    }

    /**
     * Climbs while the popup was invoked by a JMenu sitting inside another JPopupMenu, that is,
     * while it is a submenu. A null invoker fails the third clause, so the climb stops at a popup
     * invoked by any other component or by a menu outside a popup.
     */
    private static JPopupMenu _getRootPopupMenu(JPopupMenu menu_) {
        while (menu_ != null
            && (menu_.getInvoker() == null || menu_.getInvoker() instanceof JMenu)
            && menu_.getInvoker() != null
            && menu_.getInvoker().getParent() != null
            && menu_.getInvoker().getParent() instanceof JPopupMenu) {

            menu_ = (JPopupMenu) menu_.getInvoker().getParent();
        }
        return menu_;
    }

    public static void requestFocusInWindowLater(final /*nullable*/ Component component_) {
        if (component_ != null) {
            // Queued on the event dispatch thread, so the request runs only after events already
            // pending there.
            SwingUtilities.invokeLater(component_::requestFocusInWindow);
        }
    }

    @Deprecated
    public static void conditionallyInvokeLater(final Runnable runnable_) {
        assert runnable_ != null;
        if (SwingUtilities.isEventDispatchThread()) {
            runnable_.run();
        }
        else {
            SwingUtilities.invokeLater(runnable_);
        }
    }

    /**
     * The returned consumer captures its argument and queues the real call on the event dispatch
     * thread, so it returns before the work runs. The two public overloads below do the same for
     * two and three arguments.
     */
    private static <T> Consumer<T> edtWrappedConsumer(final Consumer<T> consumer_) {
        assert consumer_ != null;
        return t_ -> SwingUtilities.invokeLater(() -> consumer_.accept(t_));
    }

    public static <T, U> BiConsumer<T, U> edtWrappedConsumer(final BiConsumer<T, U> biConsumer_) {
        assert biConsumer_ != null;
        return (t_, u_) -> SwingUtilities.invokeLater(() -> biConsumer_.accept(t_, u_));
    }


    public static <T, U, V> TriConsumer<T, U, V> edtWrappedConsumer(final TriConsumer<T, U, V> triConsumer_) {
        assert triConsumer_ != null;
        return (t_, u_, v_) -> SwingUtilities.invokeLater(() -> triConsumer_.accept(t_, u_, v_));
    }

    /**
     * One-shot Swing Timer: the runnable runs once on the event dispatch thread after the delay.
     * No handle is returned, so the run cannot be cancelled.
     */
    public static void invokeDelayed(
        final int delayMillisec_,
        final Runnable runnable_) {
        assert runnable_ != null;
        Timer delay = new Timer(delayMillisec_, event_ -> runnable_.run());
        delay.setRepeats(false);
        delay.setCoalesce(false);
        delay.start();
    }

    /**
     * Only a JComponent can paint synchronously here; any other component just gets a repaint
     * request for later.
     */
    public static void paintImmediately(final Component component_) {
        if (!component_.isValid()) {
            component_.validate();
        }
        if (component_ instanceof JComponent) {
            ((JComponent) component_).paintImmediately(0, 0, component_.getWidth(), component_.getHeight());
        }
        else {
            component_.repaint();
        }
    }

    /**
     * Fills the whole component with a left-to-right gradient from light gray to its background,
     * then restores the previous paint.
     */
    public static void paintHorizFade(final Graphics2D graphics_,
                                      final Component component_) {
        Paint oldPaint = graphics_.getPaint();
        graphics_.setPaint(new GradientPaint(
            0f,
            0f,
            _LT_GRAY_COLOR,
            component_.getWidth(),
            0f,
            component_.getBackground(),
            false));
        graphics_.fillRect(0, 0, component_.getWidth(), component_.getHeight());
        graphics_.setPaint(oldPaint);
    }

    /**
     * Does nothing for a component that is not visible all the way up. The original fill,
     * background and foreground are captured first, shown as white on dark gray, then restored 275
     * ms later.
     */
    public static void flash(final AbstractButton button_) {
        if (!isVisibleRecursively(button_)) {
            return;
        }
        Color orgBackgroundColor = button_.getBackground();
        Color orgForegroundColor = button_.getForeground();
        boolean orgContentAreaFilled = button_.isContentAreaFilled();
        button_.setContentAreaFilled(true);
        button_.setBackground(Color.DARK_GRAY);
        button_.setForeground(Color.WHITE);
        button_.repaint();
        invokeDelayed(275, () -> {
            button_.setContentAreaFilled(orgContentAreaFilled);
            button_.setBackground(orgBackgroundColor);
            button_.setForeground(orgForegroundColor);
            button_.repaint();
        });
    }

    /**
     * Half-transparent yellow (alpha 0x80) is the default highlight.
     */
    public static void hilite(final Component component_) {
        hilite(component_, new Color(0xFF, 0xFF, 0, 0x80));
    }

    /**
     * Paints straight into the glass pane's Graphics rather than through a paint cycle. It
     * converts the component's origin into glass-pane coordinates and disposes the Graphics it
     * obtained. It returns silently if the component is hidden, the window has no root pane or the
     * glass pane yields no Graphics.
     */
    public static void hilite(final Component component_, final Color color_) {
        if (!isVisibleRecursively(component_)) {
            return;
        }
        Window window = SwingUtilities.windowForComponent(component_);
        if (!(window instanceof RootPaneContainer)) {
            return;
        }
        final RootPaneContainer rpc = (RootPaneContainer) window;
        Component glassPane = rpc.getGlassPane();
        Graphics2D g = ((Graphics2D) glassPane.getGraphics());
        if (g == null) {
            return;
        }
        Color oldColor = g.getColor();
        g.setColor(color_);
        Point point = SwingUtilities.convertPoint(component_, 0, 0, glassPane);
        g.fillRect(
            point.x,
            point.y,
            component_.getWidth(),
            component_.getHeight());
        g.setColor(oldColor);
        g.dispose();

        if (_IS_GLASS_PANE_FLASH) {
            GuiUtil.invokeDelayed(_HILITE_DURATION_MILLISEC, () -> {
                component_.repaint();
                rpc.getRootPane().repaint(
                    point.x,
                    point.y,
                    component_.getWidth(),
                    component_.getHeight());
            });
        }
    }

    /**
     * Half-transparent red flash on the focused window.
     */
    public static void beep() {
        _doBeep(new Color(0xaa, 0, 0, 0x80));
    }

    /**
     * Half-transparent teal flash on the focused window.
     */
    public static void beepWarn() {
        _doBeep(new Color(0, 0xaa, 0xaa, 0x80));
    }

    /**
     * Sounds the system beep, then passes the focused window's root pane to hilite with the given
     * half-transparent colour.
     */
    private static void _doBeep(final Color glassPaneColor_) {
        Toolkit.getDefaultToolkit().beep();
        // The bell sounds on the calling thread; finding the focused window and painting happen on
        // the event dispatch thread.
        GuiUtil.conditionallyInvokeLater(() -> {
            final Window w = FocusManager.getCurrentManager().getFocusedWindow();
            if (w instanceof RootPaneContainer) {
                GuiUtil.hilite(((RootPaneContainer) w).getRootPane(), glassPaneColor_);
             }
        });
    }

    private static boolean _isAltDown(final ActionEvent event_) {
        return (event_.getModifiers() & ActionEvent.ALT_MASK) != 0;
    }

    public static boolean isShiftDown(final ActionEvent event_) {
        return (event_.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
    }

    public static boolean isCtrlDown(final ActionEvent event_) {
        return (event_.getModifiers() & ActionEvent.CTRL_MASK) != 0;
    }

    /**
     * Follows _IS_ALT_KEY_AVAILABLE, testing Ctrl in place of Alt when it is false.
     */
    public static boolean isAltDown(final ActionEvent event_) {
        return _IS_ALT_KEY_AVAILABLE ? _isAltDown(event_) : isCtrlDown(event_);
    }

    public static boolean isAltDown(final InputEvent event_) {
        return event_.isAltDown();
    }

    /**
     * True both for the key event of Alt itself and for any key typed with Alt held.
     */
    public static boolean isAltDown(final KeyEvent event_) {
        return event_.getKeyCode() == KeyEvent.VK_ALT || event_.isAltDown();
    }

    public static boolean isPopupMenuTrigger(final MouseEvent event_) {
        // Button 3 counts whether or not the platform reports this press or release as its popup
        // trigger.
        return event_.isPopupTrigger() || event_.getButton() == MouseEvent.BUTTON3;
    }

    public static void clipToHostOS(final String string_) {
        StringSelection ss = new StringSelection(string_);
        Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
        // No clipboard owner is given, so no lost-ownership callback follows.
        cb.setContents(ss, null /*NA*/);
    }

    /**
     * Stores an implementation as a client property keyed by its interface class.
     */
    public static <S, T extends S> void putDuckType(final JComponent component_, final Class<S> ifClass_, final T t_) {
        assert ifClass_ != null;
        assert t_ != null;
        component_.putClientProperty(ifClass_, t_);
    }

    /**
     * Returns null when nothing is stored under that interface; putDuckType's bound keeps stored
     * values castable to the key type.
     */
    public static <S> S getDuckType(final JComponent component_, final Class<S> ifClass_) {
        assert ifClass_ != null;
        return ifClass_.cast(component_.getClientProperty(ifClass_));
    }

    public static void main(final String[] args_) {
    }

    @SuppressWarnings("unused")
    private static void printSimpleName(final String tag_, final Class<?> aClass_) {
        System.out.println(tag_ + " = " + aClass_.getSimpleName());
    }

    @SuppressWarnings("unused")
    private static void putClassOf(final Map<String, Class<?>> map_, final Object k_, final Object v_) {
        Class<?> c = (Class<?>) map_.put(k_.toString(), v_.getClass());
    }

    @SuppressWarnings("unused")
    private static void setPanelBorder(final JPanel panel_, final Border border_) {
        panel_.setBorder(border_);
    }

    /**
     * Names matched against installed look-and-feels, with underscores read as spaces.
     */
    public enum EPlatformLookAndFeel {
        METAL,
        NIMBUS,
        MOTIF,
        WINDOWS,
        WINDOWS_CLASSIC,
        AQUA;

        /**
         * Applies the first installed look-and-feel whose lowercased name contains this constant's
         * lowercased name; WINDOWS_CLASSIC searches for "windows classic". Because this is a
         * substring match, WINDOWS takes whichever installed name containing "windows" comes
         * first. Returns false when nothing matches or installation throws.
         */
        public boolean apply() {
            String find = name().replace('_', ' ').toLowerCase();
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if (info.getName().toLowerCase().contains(find)) {
                    try {
                        UIManager.setLookAndFeel(info.getClassName());
                        return true;
                    } catch ( ClassNotFoundException
                            | IllegalAccessException
                            | InstantiationException
                            | UnsupportedLookAndFeelException e) {
                        e.printStackTrace();
                        return false;
                    }
                }
            }
            return false;
        }
    }
}
