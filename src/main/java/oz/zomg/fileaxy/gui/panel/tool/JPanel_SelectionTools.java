/*
 * Lays out the button row under the selection lane and handles all three buttons in one listener:
 * View opens the selected files, None clears the selection or, with Alt held, inverts it, and the
 * middle button flips the splitter orientation. View and None are passed to the browser's
 * notifications, which tie their enabled state to the inventory selection. The buttons must be
 * added before the two passes that enumerate the panel's buttons, because those passes find only
 * buttons already present.
 */
package oz.zomg.fileaxy.gui.panel.tool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;

import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.factory.GuiFactory;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.gui.util.ContainerUtil;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy.browser.CommandKeys;
import oz.zomg.fileaxy.browser.Commander;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.gui.panel.AJPanel_Fb;

/**
 * Selection tools.
 */
@SuppressWarnings("SameParameterValue")
class JPanel_SelectionTools extends AJPanel_Fb implements ActionListener {

    /**
     * Names the select-none mnemonic and says that option-click inverts instead, which matches the
     * Alt test in actionPerformed.
     */
    private static final String _DESELECT_ALL_TIP =
            Concat.toStr("<HTML>Deselect all  <TT>", CommandKeys.MNEMONIC_SELECT_NONE, "</TT><HR>", Constants.OPT_CLICK , " to invert selection");

    private final AbstractButton ab_DeselectAll = new ButtonUtil.JButton_(
            "None",
            _DESELECT_ALL_TIP,
            Constants.ICON_CLOSE, Constants.DISABLE_ICON_CLOSE);

    private final AbstractButton ab_Selection_View = new ButtonUtil.JButton_(
            "View...",
            Concat.toStr("<HTML>Slideshow presentation of selected image files  <TT>", CommandKeys.MNEMONIC_SELECTION_PRESENT, "</TT>"),
            Constants.ICON_VIEW, Constants.DISABLE_ICON_VIEW);
    /**
     * Its text is a single glyph picked by orientation, set by the constructor and again on each
     * click.
     */
    private final AbstractButton ab_OrientSelector = new JButton();


    JPanel_SelectionTools(final FilesBrowser browser, final boolean isVert) {
        super(browser, null);
        setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
        {
            ab_Selection_View.setMnemonic('S');
            ab_OrientSelector.setText((isVert) ? Character.toString((char)0x2195) : Character.toString((char)0x2194));
            ab_OrientSelector.setToolTipText("Change Selector orientation");
            ab_OrientSelector.setPreferredSize(Constants.SMALL_BUTTON_DIMENSION);
            ab_OrientSelector.setMaximumSize(Constants.SMALL_BUTTON_DIMENSION);
            add(GuiFactory.createGap()).add(ab_Selection_View).add(Box.createHorizontalGlue())
                    .add(ab_OrientSelector).add(Box.createHorizontalGlue())
                    .add(ab_DeselectAll).add(GuiFactory.createGap());
            // Runs after the adds so every button in the row is reached: none takes keyboard focus
            // and all get zero margins.
            for (final AbstractButton b : ContainerUtil.getAbstractButtons(this)) {
                b.setFocusable(false);
                b.setMargin(UiConstants.ZERO_INSET);
            }
        }
        {
            browser.getNotifications().enableWhenInventorySelection(ab_Selection_View);
            browser.getNotifications().enableWhenInventorySelection(ab_DeselectAll);
            // Registers this panel on every button found, so actionPerformed tells them apart by
            // event source.
            ButtonUtil.addActionListener(this, ContainerUtil.getAbstractButtons(JPanel_SelectionTools.this));
        }
    }

    @Override public void actionPerformed(final ActionEvent e) {
        final Object source = e.getSource();
        final FilesBrowser browser = getFilesBrowser();
        final Commander commander = browser.getCommander();
        if (source == ab_DeselectAll) {
            if (!GuiUtil.isAltDown(e)) {
                commander.selectNone();
            } else {
                commander.selectInverse();
            }
        } else if (source == ab_Selection_View) {
            commander.viewContent(browser.getInventory().copySelectedRfs());
        } else if (source == ab_OrientSelector) {
            // The orientation is read back from the persister on each click rather than kept here.
            // If it reads vertical, the button gets the glyph the constructor uses for horizontal,
            // and the UI is asked to switch to horizontal.
            final boolean isVertical = browser.getPersister().recallIsSplitterBarVertical();
            ab_OrientSelector.setText((!isVertical) ? Character.toString((char) 0x2195) : Character.toString((char) 0x2194));
            browser.getUi().setSplitterBarOrientation(!isVertical);
        }
    }
}
