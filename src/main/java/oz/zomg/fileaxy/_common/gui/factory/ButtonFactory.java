/*
 * Builds Swing buttons and menu items by reflection from a class object, then applies a common
 * setup: text, tooltip, primary and disabled icons, a zero margin, no focus, and the
 * AwtAccessorUtil calls. The createItem overloads pass JMenuItem.class and the typeless
 * createButton overloads pass JButton.class; every overload fills missing arguments with null and
 * ends in the six-argument createButton. createButtons turns each constant of an enum set into
 * such a button tagged with its constant. conformDefault makes an existing JButton answer Enter,
 * through its root pane when it has one, so it belongs after the button is placed in a window.
 */
package oz.zomg.fileaxy._common.gui.factory;

import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.cache.CachedEmptyArray;
import oz.zomg.fileaxy._common.gui.ActsOn;
import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.util.AwtAccessorUtil;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;

public class ButtonFactory
        implements Design.Factory
{
    private ButtonFactory() { /* NOP */ }

    //<editor-fold defaultstate="collapsed" desc="Item">
    private static AbstractButton createItem(
            String text,
            String tooltipText,
            Icon primaryIcon) {

        return createButton(JMenuItem.class,
                text, tooltipText, primaryIcon, null, (ActionListener) null);
    }

    private static AbstractButton createItem(
            String text,
            String tooltipText,
            Icon primaryIcon,
            ActionListener actionListener) {

        return createButton(JMenuItem.class,
                text, tooltipText, primaryIcon, null, actionListener);
    }

    private static AbstractButton createItem(
            String text,
            String tooltipText,
            Icon primaryIcon,
            Icon disabledIcon) {

        return createButton(JMenuItem.class,
                text, tooltipText, primaryIcon, disabledIcon, (ActionListener) null);
    }

    private static AbstractButton createItem(
            String text,
            String tooltipText,
            Icon primaryIcon,
            Icon disabledIcon,
            ActionListener actionListener) {

        return createButton(JMenuItem.class,
                text, tooltipText, primaryIcon, disabledIcon, actionListener);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Button">
    private static AbstractButton createButton(
            String text,
            String tooltipText,
            Icon primaryIcon) {

        return createButton(JButton.class,
                text, tooltipText, primaryIcon, null, (ActionListener) null);
    }

    private static AbstractButton createButton(
            String text,
            String tooltipText,
            Icon primaryIcon,
            ActionListener actionListener) {

        return createButton(JButton.class,
                text, tooltipText, primaryIcon, null, actionListener);
    }

    /**
     * This is the only public createButton shortcut: a JButton with both icons and no listener.
     */
    public static AbstractButton createButton(
            String text,
            String tooltipText,
            Icon primaryIcon,
            Icon disabledIcon) {

        return createButton(JButton.class,
                text, tooltipText, primaryIcon, disabledIcon, (ActionListener) null);
    }

    private static AbstractButton createButton(
            String text,
            String tooltipText,
            Icon primaryIcon,
            Icon disabledIcon,
            ActionListener actionListener) {

        return createButton(JButton.class,
                text, tooltipText, primaryIcon, disabledIcon, actionListener);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="AbstractButton">
    private static AbstractButton createButton(
            Class< ? extends AbstractButton > type,
            String text,
            String tooltipText,
            Icon primaryIcon) {

        return createButton(type,
                text, tooltipText, primaryIcon, null, (ActionListener) null);
    }

    private static AbstractButton createButton(
            Class< ? extends AbstractButton > type,
            String text,
            String tooltipText,
            Icon primaryIcon,
            ActionListener actionListener) {

        return createButton(type,
                text, tooltipText, primaryIcon, null, actionListener);
    }

    private static AbstractButton createButton(
            Class< ? extends AbstractButton > type,
            String text,
            String tooltipText,
            Icon primaryIcon,
            Icon disabledIcon) {

        return createButton(type,
                text, tooltipText, primaryIcon, disabledIcon, (ActionListener) null);
    }

    private static AbstractButton createButton(
            Class< ? extends AbstractButton > type,
            String text,
            String tooltipText,
            Icon primaryIcon,
            Icon disabledIcon,
            ActionListener actionListener) {

        try {
            // Builds any AbstractButton subclass that has a public constructor matching
            // CachedEmptyArray.NO_CLASSES. Reflection failures, such as an abstract type or a
            // missing constructor, are printed and give null, so callers of this path can receive
            // null.
            final AbstractButton b = type
                    .getConstructor(CachedEmptyArray.NO_CLASSES)
                    .newInstance(CachedEmptyArray.NO_OBJECTS);

            b.setText(text);
            b.setToolTipText(tooltipText);
            b.setIcon(primaryIcon);
            // With a null disabled icon, Swing derives a grayed form of the primary icon when the
            // button is disabled.
            b.setDisabledIcon(disabledIcon);
            b.setMargin(UiConstants.ZERO_INSET);

            // eliminate unnecessary baggage
            b.setFocusable(false);
            AwtAccessorUtil.nilContainer(b);
            AwtAccessorUtil.selfLocking(b);

            // A null listener leaves the button without one, so the caller can attach one later.
            if (actionListener != null) {
                b.addActionListener(actionListener);
            }

            return b;

        } catch (InvocationTargetException 
                | NoSuchMethodException 
                | InstantiationException 
                | IllegalAccessException e) {
            e.printStackTrace();
            return null;
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Factory Method">
    
    public static <E extends Enum< E >> Map< E,AbstractButton > createButtons(
            final Class< ? extends AbstractButton > buttonClass,
            final Set< E > eset,
            final ActionListener actionListener) {
        
        // Every button shows its constant's toString, has no tooltip or icons, shares the one
        // listener, and is tagged through GuiUtil.putDuckType under the enum's declaring class.
        Function< E,AbstractButton > act = 
                value -> {
                    final AbstractButton button = createButton(buttonClass,
                            value.toString(),
                            null, // no tooltip
                            null, // no primary icon
                            null, // no disabled icon
                            actionListener);

                    GuiUtil.putDuckType(button, value.getDeclaringClass(), value);

                    return button;
                };
                
        // Keys are the set's own constants, so toMap never meets a duplicate key.
        return eset.stream().collect(Collectors.toMap(UnaryOperator.identity(), act));
    }
    //</editor-fold>

    public static AbstractButton conformDefault(AbstractButton button)
    {
        // A non-JButton fails this assert, or fails the cast below when assertions are off.
        assert (button instanceof JButton);
        
        return conformDefault((JButton) button);
    }

    public static AbstractButton conformDefault(final JButton jb)
    {
        // Allows the root pane to accept the button as its default.
        jb.setDefaultCapable(true);

        // This is null until the button has been added to a window hierarchy, and that decides
        // which of the two Enter paths below is taken.
        final JRootPane rootPane = SwingUtilities.getRootPane(jb);

        if (rootPane != null)
        {
            rootPane.setDefaultButton(jb);

            // Enter in the focused window clicks the button for CLICK_DURATION_MILLISEC and then
            // disables it, so a further Enter no longer clicks it.
            new ActsOn(rootPane, ActsOn.EWhere.COMPONENT_WINDOW_HAS_FOCUS)
                    .when(KeyEvent.VK_ENTER)
                    .what(actionEvent -> { jb.doClick(UiConstants.CLICK_DURATION_MILLISEC); jb.setEnabled(false); });

        } else {
            // no root pane yet, so the button listens for Enter itself
            jb.setFocusable(true);
            // Key events reach only the focused component, which is why focus, switched off in
            // createButton, is switched back on just before. On release of Enter the same
            // click-then-disable happens as on the root-pane path.
            jb.addKeyListener(new KeyAdapter() {
                @Override public void keyReleased(KeyEvent e)
                {
                    // Fires only on Enter.
                    if (e.getKeyCode() == KeyEvent.VK_ENTER) 
                    {
                        jb.doClick(UiConstants.CLICK_DURATION_MILLISEC);
                        jb.setEnabled(false);
                    }
                }
            });
            
            // Reports the button's text on standard error as a default button that had no root
            // pane.
            System.err.println(">>> PARENTLESS DEFAULT BUTTON="+jb.getText());
        }
        return jb;
    }
}
