/*
 * Presents another container's components, parent, layout, size, bounds, insets, visibility and
 * size hints as its own by forwarding each overridden query to the wrapped container. It differs
 * in one way: it always reports itself as showing, whatever the wrapped container's state. Queries
 * not overridden, such as its location, come from this otherwise empty Container.
 */
package oz.zomg.fileaxy._common.gui.impl;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JMenu;

import oz.zomg.fileaxy._common.gui.util.AwtAccessorUtil;

// A Container facade (like a 'shadow') to another Container
public class ShadowContainer extends Container {

    /**
     * Must be non-null, since every forwarded query dereferences it.
     */
    private final Container fShadowedContainer;

    public ShadowContainer(final Container shadowedContainer) {
        super();
        // A JMenu is rejected here only when assertions are enabled.
        assert (!(shadowedContainer instanceof JMenu));
        AwtAccessorUtil.selfLocking(this);
        fShadowedContainer = shadowedContainer;
    }

    // always just call the ShadowedContainer...

    @Override
    public int getComponentCount() {
        return fShadowedContainer.getComponentCount();
    }

    @Override
    public Component getComponent(final int n) {
        return fShadowedContainer.getComponent(n);
    }

    @Override
    public Component[] getComponents() {
        return fShadowedContainer.getComponents();
    }

    @Override
    public Container getParent() {
        return fShadowedContainer.getParent();
    }

    @Override
    public LayoutManager getLayout() {
        return fShadowedContainer.getLayout();
    }

    @Override
    public boolean isVisible() {
        return fShadowedContainer.isVisible();
    }

    // ...but we are always showing

    @Override
    public boolean isShowing() {
        // Unlike the forwarded queries, this ignores the shadowed container's state and always
        // reports true.
        return true;
    }

    @Override
    public Insets getInsets() {
        return fShadowedContainer.getInsets();
    }
    
    @Override
    public int getWidth() {
        return fShadowedContainer.getWidth();
    }

    @Override
    public int getHeight() {
        return fShadowedContainer.getHeight();
    }

    @Override
    public Dimension getSize() {
        return fShadowedContainer.getSize();
    }

    @Override
    public Rectangle getBounds() {
        return fShadowedContainer.getBounds();
    }

    @Override
    public Dimension getMinimumSize() {
        return fShadowedContainer.getMinimumSize();
    }

    @Override
    public Dimension getMaximumSize() {
        return fShadowedContainer.getMaximumSize();
    }

    @Override
    public Dimension getPreferredSize() {
        return fShadowedContainer.getPreferredSize();
    }
}
