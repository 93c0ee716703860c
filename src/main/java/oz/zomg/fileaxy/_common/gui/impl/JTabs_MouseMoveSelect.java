/*
 * Selects tabs as the pointer moves over them, with no click, by acting inside the tooltip lookup
 * that Swing makes on mouse movement over the pane.
 */
package oz.zomg.fileaxy._common.gui.impl;

import java.awt.event.MouseEvent;

import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

// A tabbed-pane implementation that 'selects' tabs when mouseover
public class JTabs_MouseMoveSelect extends JTabbedPane {

    public JTabs_MouseMoveSelect() {
        this(SwingConstants.TOP);
    }

    public JTabs_MouseMoveSelect(final int tabPlacement) {
        super(tabPlacement);
        // Any tooltip text, even empty, registers the pane with ToolTipManager, which is what
        // makes it call the override below.
        setToolTipText(""); //req. for -getToolTipText()
        setFocusable(false);
    }

    @Override // JComponent
    public String getToolTipText(final MouseEvent event) {
        final int ixTab = indexAtLocation(event.getX(), event.getY());
        if (ixTab != -1)
        if (isEnabledAt(ixTab)) {
            setSelectedIndex(ixTab);
            return super.getToolTipText(event);
        }
        // A pointer over no tab (index -1) or over a disabled tab changes nothing and shows no
        // tooltip.
        return null;
    }
}
