/*
 * Binds enum constants pairwise to buttons in a new ButtonGroup, so at most one of them can be
 * selected. Each button is tagged with its constant through GuiUtil.putDuckType and preselected
 * when that constant is the selected one. It is also added, in array order, to the container if
 * one is given.
 */
package oz.zomg.fileaxy._common.gui.factory;

import java.awt.Container;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;

public class ButtonGroupFactory
        implements Design.Factory
{
    private ButtonGroupFactory() { /* NOP */ }

    public static < E extends Enum< E > >
    ButtonGroup enumifyButtonGroup(
                E[] enumConstants,
                E  selected,
                Container container,
                AbstractButton...buttons) {

        // Lengths must match here; the truncated variant below pairs only up to the shorter array.
        assert enumConstants.length == buttons.length;

        return enumifyTruncatedButtonGroup(enumConstants, selected, container, buttons);
    }

    public static < E extends Enum< E > >
    ButtonGroup enumifyTruncatedButtonGroup(
                final E[] enumConstants,
                final E   selected,
                final Container container,
                final AbstractButton...buttons) {

        // The enum class is taken from the first constant, so an empty constants array throws
        // ArrayIndexOutOfBoundsException.
        final Class< E > enumType = enumConstants[0].getDeclaringClass();

        final ButtonGroup bg = new ButtonGroup();

        final int minconstants = Math.min(enumConstants.length, buttons.length);

        for (int i = 0; i < minconstants; ++i) {
            final E enumConstant = enumConstants[i];
            final AbstractButton button = buttons[i];
            GuiUtil.putDuckType(button, enumType, enumConstant);

            bg.add(button);

            // Identity comparison suits enum constants; a null selected selects no button here.
            if (enumConstant == selected) {
                button.setSelected(true);
            }

            if (container != null) {
                container.add(button);
            }
        }

        return bg;
    }
}
