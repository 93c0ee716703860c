/*
 * Creates JPanel_ instances preset with common layout managers and exposes those layouts as shared
 * constants. GridLayout and FlowLayout compute placement from the container they are asked to lay
 * out, so one instance can serve every panel. BoxLayout and BorderLayout are instead created per
 * panel, because they are tied to a single target or remember their components. createPanelForMenu
 * wraps a single component in a gap-free, left-aligned transparent panel.
 */
package oz.zomg.fileaxy._common.gui.factory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.LayoutManager;

import javax.swing.BoxLayout;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.gui.impl.JPanel_;
import oz.zomg.fileaxy._common.gui.layout.VerticalFlowLayout;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;

/**
 * Factory for JPanel creation
 *
 * Constants also provide OK-default Layout managers
 */
public class JPanelFactory implements Design.Factory {
    /**
     * Not instantiable; every member is static.
     */
    private JPanelFactory() { }


    /**
     * The no-argument GridLayout puts every child in one row with equal widths, so a single child
     * fills the whole panel.
     */
    public static final LayoutManager SINGLETON_MAXI_LAYOUT   = new GridLayout( );  // Default col and row
    /**
     * One row with as many columns as children.
     */
    public static final LayoutManager LINE_GRID_LAYOUT        = new GridLayout(1, 0);
    /**
     * One column with as many rows as children.
     */
    public static final LayoutManager PAGE_GRID_LAYOUT        = new GridLayout(0, 1);
    public static final LayoutManager HORIZONTAL_LEFT_FLOW_LAYOUT
                                                              = new FlowLayout(FlowLayout.LEFT);
    public static final LayoutManager   HORIZONTAL_CENTER_FLOW_LAYOUT
                                                              = new FlowLayout (FlowLayout   .CENTER);
    public static final LayoutManager   HORIZONTAL_RIGHT_FLOW_LAYOUT
                                                              = new FlowLayout (FlowLayout   .RIGHT);
    public static final LayoutManager VERTICAL_TOP_FLOW_LAYOUT= new VerticalFlowLayout(1);
    public static final LayoutManager VERTICAL_BOT_FLOW_LAYOUT= new VerticalFlowLayout(3);


    /**
     * BoxLayout needs its target panel when constructed, so the panel is created without a layout
     * first and then given a fresh BoxLayout.
     */
    public static JPanel_ createPageBoxedJPanel() { JPanel_ p = new JPanel_(null); p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS)); return p; }
    public static JPanel_ createLineBoxedJPanel() { JPanel_ p = new JPanel_(null); p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS)); return p; }
    public static JPanel_ createPageGridJPanel()  { return new JPanel_(PAGE_GRID_LAYOUT); }
    public static JPanel_ createLineGridJPanel()  { return new JPanel_(LINE_GRID_LAYOUT); }
    public static JPanel_ createSingletonPanel()  { return new JPanel_(SINGLETON_MAXI_LAYOUT); }
    /**
     * BorderLayout records which component occupies each region, so each panel gets its own
     * instance instead of a shared constant.
     */
    public static JPanel_ createBorderPanel()     { return new JPanel_(new BorderLayout()); }
    public static JPanel_ createLeftFlowJPanel()  { return new JPanel_(HORIZONTAL_LEFT_FLOW_LAYOUT); }
    public static JPanel_ createCenterFlowJPanel(){ return new JPanel_(HORIZONTAL_CENTER_FLOW_LAYOUT); }
    public static JPanel_ createRightFlowJPanel() { return new JPanel_(HORIZONTAL_RIGHT_FLOW_LAYOUT); }
    public static JPanel_ createTopFlowJPanel()   { return new JPanel_(VERTICAL_TOP_FLOW_LAYOUT); }
    public static JPanel_ createBottomFlowJPanel(){ return new JPanel_(VERTICAL_BOT_FLOW_LAYOUT); }

    /**
     * Wraps a menu element in a transparent panel using a left {@link FlowLayout} with
     * 0px horizontal and vertical gaps.
     *
     * @param menuElement A normal MenuItem
     * @return            A transparent JPanel holding the element
     */
    public static JPanel_ createPanelForMenu(Component menuElement) {
        // Zero gaps keep the element flush with the panel edges.
        JPanel_ menuPanel = new JPanel_(_0_0_LEFT_FLOW_LAYOUT);
        menuPanel.  add(menuElement);
        GuiUtil.setTransparent(menuPanel);

        return menuPanel;
    }

    /**
     * Shared by every menu panel, like the public flow layouts above.
     */
    private static final LayoutManager _0_0_LEFT_FLOW_LAYOUT = new FlowLayout(FlowLayout.LEFT, 0, 0);
    /** Same as {@link #createCenterFlowJPanel()}. */
    public static JPanel_ create           ()  { return createCenterFlowJPanel(); }
}
