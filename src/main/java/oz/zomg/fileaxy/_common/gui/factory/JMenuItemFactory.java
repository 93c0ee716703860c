/*
 * Builds pre-configured Swing menu items through static methods only. The kinds are disabled
 * information and title rows, and date and age rows that hide themselves when the timestamp is
 * unset or too small. There is also an item whose listener fires on mouse press, and a truncator
 * item that replaces the rest of a long list of items. When clicked, the truncator gathers the
 * enabled, visible items of that list into a sorted multiple-choice dialog. It then activates the
 * chosen item through Receivers.Actionable, the press-invoker's action(), or doClick(), in that
 * order of preference.
 */
package oz.zomg.fileaxy._common.gui.factory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import javax.swing.Icon;
import javax.swing.JMenuItem;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.gui.Receivers;
import oz.zomg.fileaxy._common.gui.util.AwtAccessorUtil;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy._common.util.TimeUtil;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.MiscUtil;

public class JMenuItemFactory implements Design.Factory {
    private static final Font _SANS_13_BOLD_FONT = Font.decode("SansSerif BOLD 13");
    private static final Font _SANS_13_BOLD_ITALIC_FONT = Font.decode("SansSerif BOLDITALIC 13");
    private static final Font _TRUNCATED_FONT = _SANS_13_BOLD_ITALIC_FONT;

    /**
     * Not instantiable; every member is static.
     */
    private JMenuItemFactory() { }



    /**
     * Create a disabled, non-focusable information item in {@link #_SANS_13_BOLD_ITALIC_FONT}.
     */
    public static JMenuItem createJMenuItem_Info() { return createJMenuItem_Info(null, null); }

    /**
     * Same as the two-argument form with a null action command, so the item still gets the bold
     * italic font.
     */
    public static JMenuItem createJMenuItem_Info(String text) { return createJMenuItem_Info(text, null); }

    /**
     * Create a disabled, non-focusable information item in {@link #_SANS_13_BOLD_ITALIC_FONT}.
     */
    public static JMenuItem createJMenuItem_Info(String text, String actionCommand) { return createJMenuItem_Info(text, actionCommand, _SANS_13_BOLD_ITALIC_FONT); }

    /**
     * Create a disabled, non-focusable information item; the font is applied only when non-null.
     */
    public static JMenuItem createJMenuItem_Info(String text, String actionCommand ,Font font ) {
        final JMenuItem item = new ButtonUtil.JItem(text, actionCommand);

        // A null font leaves the item with the font it was constructed with.
        if (font != null) { item.setFont(font); }

        // Disabling it and turning off focus and rollover keeps the row from being armed by hover
        // or reached by keyboard, so it only displays text.
        item.setEnabled(false);
        item.setFocusable(false);
        item.setRolloverEnabled(false);

        return item;
    }


    /**
     * Create a disabled title item for menu groups. Will be served in {@link Color#DARK_GRAY} with
     * {@link #_SANS_13_BOLD_FONT}.
     */
    public static JMenuItem createJMenuItem_Title(Icon icon, String title) {
        final JMenuItem item = new JMenuItem(title, icon);
                        // The disabled icon is set to the same icon so the title shows it as
                        // given, not as the dimmed version Swing would otherwise derive, because
                        // the item is disabled below.
                        item.setDisabledIcon(icon);
                        item.setForeground(Color.DARK_GRAY);
        item.setFont(_SANS_13_BOLD_FONT);

        item.setEnabled(false);
        item.setFocusable(false);
        item.setRolloverEnabled(false);
        return item;
    }


    /**
     * The given listener is invoked directly on mouse press.
     */
    public static JMenuItem createJMenuItem_ActionInvoker(
        Icon ico, String cap, String ac, ActionListener l)
    { return new _JMenuItem_ActionInvoker(ico, cap, ac, l); }
    /**
     * The listener is kept in a field rather than added with addActionListener. action() is the
     * path that calls it, used both by the mouse-press handler and by the truncator.
     */
    private static class _JMenuItem_ActionInvoker extends JMenuItem {
        private final ActionListener fMousePressInvokesActionListener;

        private _JMenuItem_ActionInvoker(
            Icon icon,
            String text,
            String actionCommand,
            ActionListener mousePressInvokesActionListener)
        {
            super(text, icon);

            AwtAccessorUtil.nilContainer(this);

            AwtAccessorUtil.selfLocking(this);

            // Must be non-null, since action() calls it without a check.
            this.fMousePressInvokesActionListener = mousePressInvokesActionListener;

            setActionCommand(actionCommand);
        }

        private void action() {
            // The event carries this item as source, an id of -1 and the item's current action
            // command.
            final ActionEvent actionEvent = new ActionEvent(this, -1, getActionCommand());
                              fMousePressInvokesActionListener.actionPerformed(actionEvent);
        }

        /**
         * A disabled item drops every mouse event without passing it to super. An enabled one gets
         * the default handling first, and then the listener only for MOUSE_PRESSED, so it fires
         * once per press, before any release.
         */
        @Override protected void processMouseEvent(MouseEvent e) {
            if (isEnabled()) {
                super.processMouseEvent(e);
                if (e.getID() == MouseEvent.MOUSE_PRESSED) action();
            }
        }
    }



    /**
     * The item is always returned, but it is visible only when the platform reports creation
     * dates, the modify time is above the threshold and MiscUtil.isEdited reports true. Callers
     * can therefore add it unconditionally.
     */
    public static JMenuItem createJMenuItem_CreatedInfo(long fileCreateMillis, long fileModifyMillis, String actionCommand) {
        final String  creationText = MiscUtil.getCreationDateText(fileCreateMillis, fileModifyMillis, true);
        final JMenuItem item = new ButtonUtil.JItem (creationText, actionCommand);
                              item.setEnabled(false);

        final boolean visibility =
            Constants.IS_PLATFORM_CREATION_DATE_AWARE &&
            fileModifyMillis > 347_133_600_000L &&    // 11 years since 1970
            MiscUtil.isEdited(fileCreateMillis,
                              fileModifyMillis);
                              item.setVisible(visibility);

        return item;
    }
    public static JMenuItem createJMenuItem_DateTimeInfo(long fileCreateTime, String actionCommand) {
        final String text = TimeUtil.humanizeDateTime(fileCreateTime);
        final JMenuItem item = new ButtonUtil.JItem(text, actionCommand);
                              item.setEnabled(false);

        // 0 and -1 are treated as "no timestamp" and hide the row.
        final boolean showMenuItem = fileCreateTime != 0 && fileCreateTime != -1;
                              item.setVisible(showMenuItem);

        return item;
    }
    public static JMenuItem createJMenuItem_AgeInfo(long lastModifiedMillis, String actionCommand) {
        // The age is the current time minus lastModifiedMillis; a timestamp later than now gives a
        // negative difference to humanizeAge.
        final String modifyText = Concat.toStr("Modified ", TimeUtil.humanizeAge(System.currentTimeMillis() - lastModifiedMillis));
        final JMenuItem item = new ButtonUtil.JItem (modifyText, actionCommand);
                              item.setEnabled(false);

        item.setVisible(lastModifiedMillis > 347_133_600_000L);  // 11 years since 1970

        return item;
    }


    public static JMenuItem createJMenuItem_Truncated() {
        final JMenuItem item = new JMenuItem("TRUNCATED...");
                              item.setEnabled(false);
                              item.setFont(_TRUNCATED_FONT);
        return item;
    }
    /**
     * Returns an item to place after the first firstFilteredIndex entries of menuItems. Its click
     * offers every enabled, visible item of the whole array, not only the hidden tail.
     */
    public static JMenuItem createJMenuItem_Truncator(
        Component  filterParent,
        String     filterTitle,
        int        firstFilteredIndex,
        JMenuItem[] menuItems)
    {
        // With 120 items and firstFilteredIndex 50, the caption counts 70 more items.
        final String       truncatedText =
            Concat.toStr("SHOW ", StrUtil.formatWhole(menuItems.length - firstFilteredIndex), " MORE...");
        final JMenuItem    truncatedItem = new JMenuItem(truncatedText);
                                          truncatedItem.setFont(_TRUNCATED_FONT);

        // ANY-ENABLED is contextual to the parameterized list and not other requirements for dimming.
        final JMenuItem anyEnabledAndVisible =
            Stream.of(menuItems).filter(i->i.isEnabled()).filter(i->i.isVisible()).findAny().orElse(null);
        // Enabled or visible state is checked here only to decide whether to attach the listener.
        // The listener reads that state again on each click, so changes made after creation are
        // seen.
        if (anyEnabledAndVisible != null) {
            truncatedItem.addActionListener(ae->{
                // This Map will collect {Text, Item} entries when the closure is invoked.
                final Map<String, JMenuItem> mChoices = new HashMap<>(128);

                // The map is keyed by item text, so items with duplicate text collapse to the last
                // one in array order.
                for (JMenuItem menuItem : menuItems) {
                    if (menuItem.isEnabled() && menuItem.isVisible()) { mChoices.put(menuItem.getText(), menuItem); }
                }

                // The keys are Strings sorted by their natural ordering, which is case-sensitive
                // with uppercase before lowercase.
                final Object[]cMatches = mChoices.keySet().toArray();  // Prepare for Selectable representation...
                Arrays.sort               (cMatches);                  // ...and sort it beforehand

                // Use the first filtered item as initial selection
                final Object selected = ModalDialogFactory.showMultipleChoiceQuestion
                    (filterParent, filterTitle, null, menuItems[Math.min(menuItems.length - 1, firstFilteredIndex)].getText(), cMatches);

                // Null means dialog was cancelled
                if (selected != null) {
                    // Actionable and press-invoker items run action() directly; any other item is
                    // activated through doClick().
                    final JMenuItem chosen = mChoices.get(selected);
                    if (chosen instanceof Receivers.Actionable) { ((Receivers.Actionable) chosen).action(); }
                    else if (chosen instanceof _JMenuItem_ActionInvoker) { ((_JMenuItem_ActionInvoker) chosen).action(); }
                    else { chosen.  doClick(); }
                }
            });
        } else {
            // No listener is attached in this branch, so the item stays inert even if some listed
            // item is enabled later.
            truncatedItem.setEnabled(false);
        }

        return truncatedItem;
    }
}
