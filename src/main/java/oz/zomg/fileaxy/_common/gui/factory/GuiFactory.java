/*
 * Collects small Swing helpers: fixed-size rigid-area spacers, a mouse listener that opens a
 * context menu built for each press, a read-only list model over a copied array, and a tree that
 * shows grouped collections under a hidden root.
 */
package oz.zomg.fileaxy._common.gui.factory;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Map;
import java.util.function.Function;

import javax.swing.AbstractListModel;
import javax.swing.Box;
import javax.swing.JTree;
import javax.swing.ListModel;
import javax.swing.tree.DefaultMutableTreeNode;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.gui.EventConsumer;
import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;

public class GuiFactory
        implements Design.Factory
{
    public enum EContextMenuGesture {
        RIGHT_CLICK_ONLY, LEFT_OR_RIGHT_CLICK;
    }

    /**
     * Fixed 8 by 8 pixel size used by createSlop.
     */
    private static final Dimension _SLOP_DIMENSION = new Dimension(8, 8);

    private GuiFactory() { /* NOP */ }

    public static Component createGap() {
        return Box.createRigidArea(UiConstants.SMALL_DIM);
    }

    public static Component createSlop() {
        return Box.createRigidArea(_SLOP_DIMENSION);
    }

    public static void addPopupFactoryListener(
            Component component,
            Function< MouseEvent,JMenu_ > menu) {

        addPopupFactoryListener(EContextMenuGesture.RIGHT_CLICK_ONLY, component, menu);
    }

    public static void addPopupFactoryListener(
            EContextMenuGesture gesture,
            Component component,
            Function< MouseEvent,JMenu_ > menu) {

        assert menu != null;

        // The menu function runs on each qualifying press, so the menu can depend on the event,
        // and a null result shows nothing. Presses on a disabled component are ignored.
        component.addMouseListener(EventConsumer.mousePressed(
                e -> {
                    if (!component.isEnabled()) {
                        return;
                    }

                    // LEFT_OR_RIGHT_CLICK opens the menu on any mouse press; RIGHT_CLICK_ONLY
                    // defers to GuiUtil.isPopupMenuTrigger.
                    if (gesture == EContextMenuGesture.LEFT_OR_RIGHT_CLICK || GuiUtil.isPopupMenuTrigger(e)) {
                        final JMenu_ popup = menu.apply(e);

                        if (popup != null) {
                            popup.showPopup(component, e);
                        }
                    }
                }));
    }

    /**
     * List model over a private copy of the given array.
     */
    public static < E > ListModel< E > createImmutableListModel(E[] elements) {
        final Object[] copy;

        if (elements != null) {
            // The array clone is shallow: later writes to the caller's array do not show, but the
            // element objects are shared. The model fires no change events because its contents
            // cannot change.
            copy = elements.clone();
        } else {
            copy = null;
        }

        return new AbstractListModel< E >() {
            @Override
            public int getSize() {
                // A null array gives an empty model.
                return copy != null ? copy.length : 0;
            }

            @SuppressWarnings("unchecked")
            @Override
            public E getElementAt(int index) {
                return (E) copy[index];
            }
        };
    }

    private static <K,C extends Collection< ? >> JTree
    createJTree(boolean expand, Map< K,C > categorizedCollections) {

        final DefaultMutableTreeNode root = new DefaultMutableTreeNode();

        for (Map.Entry< K,C > e : categorizedCollections.entrySet()) {
            final K category = e.getKey();
            final C elements = e.getValue();

            // Categories with empty collections are left out. The others become branch nodes, and
            // their elements become leaves that disallow children.
            if (!elements.isEmpty()) {
                final DefaultMutableTreeNode group = new DefaultMutableTreeNode(category, true);

                root.add(group);

                for (Object element : elements) {
                    group.add(new DefaultMutableTreeNode(element, false));
                }
            }
        }

        final JTree tree = new JTree(root);

        tree.setRootVisible(false);

        if (expand) {
            // getRowCount is read on every pass because expanding a group inserts its leaves as
            // new rows. With the root hidden, the rows are only groups and leaves, so every group
            // ends up expanded in the map's iteration order.
            for (int i = 0; i < tree.getRowCount(); ++i) {
                tree.expandRow(i);
            }
        }

        return tree;
    }
}
