/*
 * A toggle button that opens a popup menu, built by a caller-supplied function each time it opens,
 * either on a click or after the pointer rests on the button for _HOVER_MILLISEC. The button stays
 * selected while its menu shows; closing the menu clears that through the ancestor listener. When
 * the pointer leaves the button, one static timer shared by all instances waits
 * _AUTO_DISMISS_MILLISEC and then calls dwell on the last popper left, which hides its menu unless
 * the pointer is over some popup menu in any window. showMenu can also open the menu without the
 * pointer and highlight one entry by its label.
 */
package oz.zomg.fileaxy._common.gui.impl;

import java.awt.Color;
import java.awt.Component;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.FocusManager;
import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.gui.Animate;
import oz.zomg.fileaxy._common.gui.MouseEventAdaptable;
import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.util.AwtAccessorUtil;
import oz.zomg.fileaxy._common.gui.util.ContainerUtil;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.util.Concat;

// Just a JButton but 'toggle' latches popups
public class JToggle_Popper extends JToggleButton
        implements MouseEventAdaptable, AncestorListener, Design.GrUi {

    private static final int _HOVER_MILLISEC = 75;
    private static final int _AUTO_DISMISS_MILLISEC = 1_000;
    /**
     * Holds the popper whose menu is waiting for the dismissal check; a later exit from another
     * popper overwrites it, so only the most recent one is checked.
     */
    private static final AtomicReference<JToggle_Popper> _CURRENT_POPPER_ATOM = new AtomicReference<>();
    /**
     * Shared single-shot timer; on firing it checks the waiting popper once and clears the slot,
     * so a second firing does nothing.
     */
    private static final Timer _DWELL_STAND_OFF_TIMER = new Timer(_AUTO_DISMISS_MILLISEC,
            e -> {
                final JToggle_Popper tp = _CURRENT_POPPER_ATOM.get();
                if (tp != null) {
                    tp.dwell();
                    _CURRENT_POPPER_ATOM.set(null);
                }
            });
    static {
        // Without this the timer would keep re-checking every second.
        _DWELL_STAND_OFF_TIMER.setRepeats(false);
        _DWELL_STAND_OFF_TIMER.setCoalesce(true);
    }

    /**
     * Called on every opening with the triggering event; returning null means no menu is shown.
     */
    private final Function<MouseEvent, JMenu_> fJMenuFactoryFn;

    /**
     * Pending hover delay, or null when none is running.
     */
    private Timer mMouseHoveredTimer = null;
    /**
     * Non-null exactly while this button has a menu open, set by showMenu and cleared by
     * resetMenu.
     */
    private JPopupMenu mShowingPopupMenu = null;
    /**
     * Set when a click opens the menu, so the next exit from the button does not start the
     * dismissal timer.
     */
    private boolean mIsStickyClicky = false;

    public JToggle_Popper(final Function<MouseEvent, JMenu_> jMenuPopulater) {
        this(null, null, null, null, jMenuPopulater);
    }

    public JToggle_Popper(final Icon icon, final String toolTip, final Function<MouseEvent, JMenu_> jMenuPopulater) {
        this(icon, null, null, toolTip, jMenuPopulater);
    }

    public JToggle_Popper(final Icon icon, final Icon disabledIcon, final String toolTip, final Function<MouseEvent, JMenu_> jMenuPopulater) {
        this(icon, disabledIcon, null, toolTip, jMenuPopulater);
    }

    public JToggle_Popper(final String text, final String toolTip, final Function<MouseEvent, JMenu_> jMenuPopulater) {
        this(null, null, text, toolTip, jMenuPopulater);
    }

    public JToggle_Popper(final Icon icon, final Icon disabledIcon, final String text, final String toolTip,
            final Function<MouseEvent, JMenu_> jMenuPopulater) {
        super(text, icon);
        AwtAccessorUtil.nilContainer(this);
        AwtAccessorUtil.selfLocking(this);
        setDisabledIcon(disabledIcon);
        setToolTipText(toolTip);
        setMargin(UiConstants.ZERO_INSET);
        setFocusable(false);
        // Checked only when assertions are enabled; a null function would fail on the first
        // opening.
        assert (jMenuPopulater != null);
        fJMenuFactoryFn = jMenuPopulater;
        addMouseListener(this);
    }

    private static JPopupMenu _getComponentPopupMenu(final MouseEvent event, final Function<MouseEvent, JMenu_> factoryFn) {
        final JMenu_ popupMenu = factoryFn.apply(event);
        return (popupMenu != null) ? popupMenu.getPopupMenu() : null;
    }

    /**
     * The synthetic press carries the label in its paramString override; showMenu reads it there
     * to find the entry to highlight, and an empty label highlights nothing.
     */
    public void showMenu(final int mousePressedToButtonNum, final String selectButtonLabel) {
        // phone in a synthetic mouse-event; best-guess 'selectButtonLabel' to highlight in wizard'd menu
        showMenu(new MouseEvent(this, 0, System.currentTimeMillis(),
                mousePressedToButtonNum, 0, 0, 1, true) {
            @Override public String paramString() {
                return selectButtonLabel;
            }
        }, true);
    }

    private void showMenu(final MouseEvent event, final boolean isForceShow) {
        final JPopupMenu popupMenu = _getComponentPopupMenu(event, fJMenuFactoryFn);
        // Forced opens skip the hover test; pointer opens need the pointer still over the button
        // when the delay ends or the click lands.
        if ((popupMenu != null) && (isForceShow || isMouseHovering())) {
            if (isForceShow && !event.paramString().isEmpty()) {
                _wizardHilightButton(popupMenu, event.paramString());
            }
            setSelected(true);
            mShowingPopupMenu = popupMenu;
            // The menu opens at y = height - 1, so it overlaps the button's bottom row and the
            // pointer can move onto it without leaving both.
            popupMenu.show(JToggle_Popper.this, 0, getHeight() - 1);
            // The listener lets ancestorRemoved reset this button when the popup leaves its
            // component hierarchy.
            popupMenu.addAncestorListener(this);
        }
    }

    private static void _wizardHilightButton(final JPopupMenu popupMenu, final String btnLabelOld) {
        // Only the first button whose text contains the label is changed, because of the break.
        for (final AbstractButton ab : ContainerUtil.getAbstractButtons(popupMenu)) {
            if ((ab.getText() != null)
                && ab.getText().contains(btnLabelOld)) {
                // The HTML prefix makes Swing render the existing text bold and underlined.
                ab.setText(Concat.toStr("<HTML><FONT size=+0><B><U>", ab.getText()));
                Animate.animateForeColorExchanger(ab, 10_000*2, 2, Color.WHITE);
                break;
            }
        }
    }

    /**
     * Hides the menu, then resets state; resetMenu alone leaves a shown menu on screen.
     */
    private void hideMenu() {
        if (mShowingPopupMenu != null) {
            mShowingPopupMenu.setVisible(false);
        }
        resetMenu();
    }

    private void resetMenu() {
        if (mShowingPopupMenu != null) {
            mShowingPopupMenu.removeAncestorListener(this);
            mShowingPopupMenu = null;
        }
        // Deselects even with no menu recorded, so the button never stays latched.
        setSelected(false);
    }

    /**
     * getMousePosition gives null when the pointer is outside the window, so this returns null for
     * that window; otherwise it asks ContainerUtil.getImplementorInstance for a JPopupMenu from
     * the component under the pointer.
     */
    private static JPopupMenu _findPopupMenu(final Window thisWindow) {
        if (thisWindow == null) {
            return null;
        }
        final Point pt_ = thisWindow.getMousePosition();
        final Component component = (pt_ != null)
                ? thisWindow.findComponentAt(pt_)
                : null;
        return ContainerUtil.getImplementorInstance(JPopupMenu.class, component);
    }

    /**
     * Runs from the shared timer a second after the pointer left the button; a menu already closed
     * is left alone.
     */
    private void dwell() {
        // prevent fleeting menu, if mouse is hovering elsewhere
        if ((mShowingPopupMenu != null) && mShowingPopupMenu.isVisible()) {
            final Window thisWindow = FocusManager.getCurrentManager().getFocusedWindow();
            JPopupMenu popupMenu = _findPopupMenu(thisWindow);
            if (popupMenu == null) {
                // multi-window hover..?
                final java.awt.Point mousePt_ = MouseInfo.getPointerInfo().getLocation();
                // A popup that extends past its owner can be shown in its own window, so every
                // showing window under the pointer is searched when the focused one has no menu
                // under it.
                popupMenu = Stream.of(Window.getWindows()) //in all windows, which..?
                        .filter(Window::isShowing)
                        .filter(w -> w.getBounds().contains(mousePt_))
                        .map(JToggle_Popper::_findPopupMenu)
                        .filter(Objects::nonNull)
                        .findAny() //unlikely multi
                        .orElse(null);
            }
            if (popupMenu == null) {
                // nothing found; mouse [pointer] is the wide world; so abandon shown menu
                hideMenu();
            }
        }
    }

    //<editor-fold defaultstate="collapsed" desc="MouseEventAdaptable">
    @Override
    public void removeNotify() { //cabinet this component
        // Stops a pending hover so it cannot open a menu for a button no longer in the hierarchy.
        if (mMouseHoveredTimer != null) {
            mMouseHoveredTimer.stop();
            mMouseHoveredTimer = null;
        }
        super.removeNotify();
    }

    @Override
    public void mousePressed(final MouseEvent ignoredEvent) {
        // A press toggles: it closes an open menu or opens a new one; a disabled button ignores
        // presses.
        if (isEnabled()) {
            if (mShowingPopupMenu != null) {
                hideMenu(); //->resetMenu()
            } else {
                showMenu(ignoredEvent, false);
                mIsStickyClicky = true; //-> hover=hide
            }
        }
    }

    @Override
    public void mouseEntered(final MouseEvent ignoredEvent) {
        // Hover only arms when no menu is open, the button is enabled and its window has focus.
        if ((mShowingPopupMenu == null)
            && isEnabled()
            && getTopLevelAncestor().equals(FocusManager.getCurrentManager().getFocusedWindow())) {
            // A repeated enter replaces the pending hover timer; the earlier one is passed to
            // GuiUtil.removeListeners first.
            GuiUtil.removeListeners(mMouseHoveredTimer); //repetition
            mMouseHoveredTimer = new Timer(_HOVER_MILLISEC,
                    hovered -> {
                        mMouseHoveredTimer = null;
                        // Rechecked after the delay, so a quick pass over the button opens
                        // nothing; a successful hover also cancels any pending dismissal of
                        // another menu.
                        if (isMouseHovering()) {
                            _CURRENT_POPPER_ATOM.set(null);
                            _DWELL_STAND_OFF_TIMER.stop();
                            showMenu(ignoredEvent, false);
                        }
                    });
            mMouseHoveredTimer.setRepeats(false); //one only!
            mMouseHoveredTimer.start();
        }
    }

    /**
     * Bounds are in parent coordinates, so the screen point is converted into the parent: with the
     * parent at screen (100,50) and bounds (10,0,30,20), a pointer at (115,60) becomes (15,10),
     * which is inside.
     */
    private boolean isMouseHovering() {
        final Point mousePt_ = MouseInfo.getPointerInfo().getLocation();
        SwingUtilities.convertPointFromScreen(mousePt_, getParent());
        return getBounds().contains(mousePt_);
    }

    @Override
    public void mouseExited(final MouseEvent ignoredEvent) {
        if (ignoredEvent.getSource() == JToggle_Popper.this) {
            if (isEnabled()) {
                // The exit after a click-open is skipped once, leaving the clicked menu open;
                // later exits start the dismissal as usual.
                if (mIsStickyClicky) {
                    mIsStickyClicky = false;
                } else {
                    if (mMouseHoveredTimer != null) {
                        mMouseHoveredTimer.stop();
                        mMouseHoveredTimer = null;
                    }
                    //order now>then!!
                    {
                        // The slot is set before the timer restarts, so the timer reads this
                        // popper when it fires.
                        _CURRENT_POPPER_ATOM.set(JToggle_Popper.this);
                        _DWELL_STAND_OFF_TIMER.restart(); //wait then hide shown-menu
                    }
                }
            }
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="AncestorListener">
    @Override public void ancestorAdded(final AncestorEvent ignoredEvent) {
    }

    @Override public void ancestorMoved(final AncestorEvent ignoredEvent) {
    }

    /**
     * Clears the latched state when the open menu is removed from its ancestors, as happens when
     * it is closed.
     */
    @Override public void ancestorRemoved(final AncestorEvent ignoredEvent) {
        resetMenu();
    }
    //</editor-fold>
}
