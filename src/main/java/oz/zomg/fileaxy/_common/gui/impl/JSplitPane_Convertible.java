/*
 * Lets a split pane hide one of its two sides and later bring back the same split. Hiding saves
 * the current divider position in mSplitAtPixel, hides the chosen side and collapses the divider
 * to zero width at the far end. Showing again restores the saved divider width and position and
 * makes both sides visible. getConvertibleSplitPixel reports the live divider position while both
 * sides show, and the saved one while a side is hidden.
 */
package oz.zomg.fileaxy._common.gui.impl;

import java.awt.Component;

import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.gui.util.GuiUtil;

// A JSplitPane that can hide one of its sides and later restore the split
public class JSplitPane_Convertible extends JSplitPane {

    /**
     * Chosen once at construction, so the same side is always the one hidden.
     */
    private final boolean fIsRightBottomTheHiddenOne;
    /**
     * Divider width captured before any hide, because hiding sets it to 0 and showing must put it
     * back.
     */
    private final int fDividerPixelSize;

    /**
     * Last split position in pixels: set from the constructor, overwritten on every hide, and read
     * back on show and by getConvertibleSplitPixel.
     */
    private int mSplitAtPixel = 0;


    public JSplitPane_Convertible(final Component leftOrTop, final Component rightOrBottom,
            final int splitAtPixel, final boolean isDisplayVertically,
            final boolean isInvokeHide, final boolean isRightOrBottomToHide, final boolean isResizeWeighted) {
        // A true isDisplayVertically gives HORIZONTAL_SPLIT, which places the two components side
        // by side with a vertical divider.
        super(isDisplayVertically ? JSplitPane.HORIZONTAL_SPLIT : JSplitPane.VERTICAL_SPLIT, false, leftOrTop, rightOrBottom);
        fDividerPixelSize = getDividerSize();
        fIsRightBottomTheHiddenOne = isRightOrBottomToHide;
        mSplitAtPixel = splitAtPixel;
        setDividerLocation(splitAtPixel);
        setOneTouchExpandable(true);
        setBorder(null);
        if (isInvokeHide) {
            // The initial hide is queued on the event thread and then waits a further 1_000
            // through GuiUtil.invokeDelayed, so the pane first appears split; when this branch
            // runs, no resize weight is set.
            SwingUtilities.invokeLater(() -> {
                    GuiUtil.invokeDelayed(1_000, () -> {setBothSidesOfSplitVisible(false);});});
        }
        else if (isResizeWeighted) {
            // A weight of 1.0 gives all extra space from resizing to the left or top component.
            setResizeWeight(1.0);
        }
    }

    public final void setBothSidesOfSplitVisible(final boolean isVisible) {
        // Both sides count as visible only when both components are visible, so repeated calls
        // with the same value do nothing.
        if (isVisible != areBothSidesVisible()) {
            if (isVisible) {
                setDividerSize(fDividerPixelSize);
                setDividerLocation(mSplitAtPixel);
                getRightComponent().setVisible(true);
                getLeftComponent().setVisible(true);
            }
            else {
                // Saved before hiding so that a later show returns the divider to where the user
                // left it.
                mSplitAtPixel = getDividerLocation();
                (fIsRightBottomTheHiddenOne ? getRightComponent() : getLeftComponent()).setVisible(false);
                setDividerSize(0);
                // The proportional location 1.0 moves the zero-width divider to the right or
                // bottom end.
                setDividerLocation(1d);
            }
        }
    }

    public int getConvertibleSplitPixel() {
        return areBothSidesVisible() ? getDividerLocation() : mSplitAtPixel;
    }

    private boolean areBothSidesVisible() {
        return getRightComponent().isVisible()
               && getLeftComponent().isVisible();
    }
}
