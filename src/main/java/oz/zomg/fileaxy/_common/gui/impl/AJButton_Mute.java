/*
 * A JButton base that is always enabled, never focusable and never shows rollover, and that
 * installs one model shared by every instance. That model ignores all listener registration, so
 * the button's own change, action and item handlers are never wired to it. Mouse events are still
 * processed, and each is followed by an explicit repaint.
 */
package oz.zomg.fileaxy._common.gui.impl;

import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;

import javax.swing.ButtonModel;
import javax.swing.DefaultButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.event.ChangeListener;

import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.util.AwtAccessorUtil;

@SuppressWarnings("serial")
public abstract class AJButton_Mute extends JButton {

    /**
     * Because this one model is shared, its pressed and armed state is common to all instances.
     */
    private static final ButtonModel _MUTE_SHARED_BM = new DefaultButtonModel() {

        private static final long serialVersionUID = 1L;

        @Override public void addActionListener(ActionListener l) {
            return; // Intentionally blocking
        }

        @Override public void addChangeListener(ChangeListener l) {
            return; // Intentionally blocking
        }

        @Override public void addItemListener(ItemListener l) {
            return; // Intentionally blocking
        }

        @Override public void removeActionListener(ActionListener l) {
            return; // Intentionally blocking
        }

        @Override public void removeChangeListener(ChangeListener l) {
            return; // Intentionally blocking
        }

        @Override public void removeItemListener(ItemListener l) {
            return; // Intentionally blocking
        }
    };


    /**
     * Text-only instantiator
     * @param txt
     */
    public AJButton_Mute(final String txt) {
        this(txt, null);
    }

    /**
     * Text and icon instantiator
     * @param atxt
     * @param icon
     */
    public AJButton_Mute(final String atxt, final Icon icon) {
        super(atxt, icon);

        AwtAccessorUtil.nilContainer(this);
        AwtAccessorUtil.selfLocking(this);

        setMargin(UiConstants.ZERO_INSET);

        setFocusable(false);
        setRolloverEnabled(false);

        // setModel normally attaches the button's handlers at this point; the blocked methods turn
        // that into a no-op.
        setModel(_MUTE_SHARED_BM);
    }

    /**
     * These overrides hold the values even if a setter is called later.
     */
    @Override public boolean isFocusable() { return false; }
    @Override public boolean isRolloverEnabled() { return false; }
    @Override public boolean isEnabled() { return true; }

    @Override
    protected void processMouseEvent(final MouseEvent err) {
        // isEnabled always returns true here, so every mouse event is processed; the repaint
        // replaces the change-listener repaint that the muted model never triggers.
        if (isEnabled()) {
            super.processMouseEvent(err);
            repaint();
        }
    }
}
